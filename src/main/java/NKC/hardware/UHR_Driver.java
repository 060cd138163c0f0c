/*
 * Exposes the clock on two slots: a write to offset 0 selects the register and a read of offset 1
 * returns it. Other reads give 0xFF and other writes are dropped.
 */
package NKC.hardware;

import NKC.memory.MemoryHandler;

/**
 * Treiber der Uhr: +0 Registernummer schreiben, +1 das Register lesen.
 */
public class UHR_Driver extends MemoryHandler {

    private final UHR uhr;

    public UHR_Driver(UHR uhr, MemoryHandler[] handlers) {
        super(handlers, 2);
        this.uhr = uhr;
    }

    @Override
    protected int read(int offset) {
        return (offset == 1) ? uhr.readRegister() : 0xFF;
    }

    @Override
    protected void write(int offset, int value) {
        if (offset == 0) {
            uhr.selectRegister(value);
        }
    }
}
