/*
 * Passes accesses in a two-address window to the CENT card: offset 0 reads and writes the data,
 * offset 1 reads the status but writes the strobe, so its meaning depends on direction.
 */
package NKC.hardware;

import NKC.memory.MemoryHandler;

/**
 * Treiber der CENT-Baugruppe: +0 Daten, +1 Strobe (schreiben) / Status (lesen).
 */
public class CENT_Driver extends MemoryHandler {

    private final CENT cent;

    public CENT_Driver(CENT cent, MemoryHandler[] handlers) {
        super(handlers, 2);
        this.cent = cent;
    }

    @Override
    protected int read(int offset) {
        return (offset == 0) ? cent.getData() : cent.getStatus();
    }

    @Override
    protected void write(int offset, int value) {
        if (offset == 0) {
            cent.setData(value);
        } else {
            cent.setStrobe(value);
        }
    }
}
