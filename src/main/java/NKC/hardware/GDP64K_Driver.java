/*
 * Connects 16 register slots to the GDP64K and passes every access except the page-register offset
 * to readRegister or writeRegister.
 */
package NKC.hardware;

import NKC.memory.MemoryHandler;

/**
 * Treiber der GDP64K: Register des EF9366 ab Basis +0..+0x0F, Seitenregister bei Basis - 0x10.
 */
public class GDP64K_Driver extends MemoryHandler {

    private static final int PAGE_OFFSET = 0xF0;                                              // Basis - 0x10

    private final GDP64K gdp;

    public GDP64K_Driver(GDP64K gdp, MemoryHandler[] handlers) {
        super(handlers, 16);
        this.gdp = gdp;
    }

    @Override
    public void setIO(int base) {
        super.setIO(base);
        // Also claims the slot one 16-byte block below the base. Within 8 bits that slot lies 0xF0
        // above the base, which is the offset that read and write compare with.
        handlers[(base - 0x10) & 0xFF] = this;
    }

    @Override
    protected int read(int offset) {
        return (offset == PAGE_OFFSET) ? gdp.getPage() : gdp.readRegister(offset);
    }

    @Override
    protected void write(int offset, int value) {
        if (offset == PAGE_OFFSET) {
            gdp.setPage(value);
        } else {
            gdp.writeRegister(offset, value);
        }
    }
}
