/*
 * Forwards each access in its window of five addresses to FLO2, using the offset 0 to 4 as the
 * register number, so reads and writes map straight onto readRegister and writeRegister.
 */
package NKC.hardware;

import NKC.memory.MemoryHandler;

/**
 * Treiber der FLO2: +0 Kommando/Status, +1 Spur, +2 Sektor, +3 Daten, +4 Laufwerk/Seite.
 */
public class FLO2_Driver extends MemoryHandler {

    private final FLO2 flo;

    public FLO2_Driver(FLO2 flo, MemoryHandler[] handlers) {
        super(handlers, 5);
        this.flo = flo;
    }

    @Override
    protected int read(int offset) {
        return flo.readRegister(offset);
    }

    @Override
    protected void write(int offset, int value) {
        flo.writeRegister(offset, value);
    }
}
