/*
 * Maps three port slots to the PROMER. Reads return the data byte, the status or 0xFF. Writes go
 * to the data, the low address byte, or the high byte with control bits.
 */
package NKC.hardware;

import NKC.memory.MemoryHandler;

/**
 * Treiber des PROMER: +0 Daten, +1 LSB (schreiben) / Status (lesen), +2 MSB und Steuerbits.
 */
public class PROMER_Driver extends MemoryHandler {

    private final PROMER promer;

    public PROMER_Driver(PROMER promer, MemoryHandler[] handlers) {
        super(handlers, 3);
        this.promer = promer;
    }

    @Override
    protected int read(int offset) {
        switch (offset) {
            case 0:
                // The data is cut to 8 bits here, while the status is passed on as returned.
                return promer.readDATA() & 0xFF;
            case 1:
                return promer.readSTATUS();
            default:
                return 0xFF;
        }
    }

    @Override
    protected void write(int offset, int value) {
        switch (offset) {
            case 0:
                promer.writeDATA(value);
                break;
            case 1:
                promer.writeLSB(value);
                break;
            // Offset 2, and any offset other than 0 and 1, reaches writeMSB.
            default:
                promer.writeMSB(value);
                break;
        }
    }
}
