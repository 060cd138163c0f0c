/*
 * Maps a two-address window onto the CAS card: offset 0 reads status and writes control, offset 1
 * reads and writes data, so offset 0 means different registers by direction.
 */
package NKC.hardware;

import NKC.memory.MemoryHandler;

/**
 * Treiber der CAS-Baugruppe: +0 Status / Steuerregister, +1 Daten.
 */
public class CAS_Driver extends MemoryHandler {

    private final CAS cas;

    public CAS_Driver(CAS cas, MemoryHandler[] handlers) {
        super(handlers, 2);
        this.cas = cas;
    }

    @Override
    protected int read(int offset) {
        return (offset == 0) ? cas.readStatus() : cas.readData();
    }

    @Override
    protected void write(int offset, int value) {
        if (offset == 0) {
            cas.writeControl(value);
        } else {
            cas.writeData(value);
        }
    }
}
