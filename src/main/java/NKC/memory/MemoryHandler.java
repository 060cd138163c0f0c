package NKC.memory;

/**
 * Base of the card drivers: turns an access to one of the card's ports into the card's methods.
 * The handler table is either the port table of an InOutHandler or the I/O page table of a
 * MemorySpace; both have 256 entries, indexed by the low byte of the address.
 */
public abstract class MemoryHandler {

    /**
     * This table is shared with the other cards; setIO overwrites any earlier entry at the same
     * slot.
     */
    protected final MemoryHandler[] handlers;
    private final int ports;
    private int base;

    protected MemoryHandler(MemoryHandler[] handlers, int ports) {
        this.handlers = handlers;
        this.ports = ports;
    }

    /**
     * Enters this handler in its table at each port it serves, from base upwards.
     */
    public void setIO(int base) {
        this.base = base;
        for (int i = 0; i < ports; i++) {
            // Slots wrap at 256: base 0xFE with 4 ports fills FE, FF, 00 and 01.
            handlers[(base + i) & 0xFF] = this;
        }
    }

    public int readIO(int addr) {
        // Example: base 0xC0 and port 0xC3 give offset 3; the result is cut to one byte.
        return read((addr - base) & 0xFF) & 0xFF;
    }

    public void writeIO(int addr, int value) {
        // The card only ever sees a value in 0..255.
        write((addr - base) & 0xFF, value & 0xFF);
    }

    /**
     * @param offset port number less the base address (0..255)
     */
    protected abstract int read(int offset);

    protected abstract void write(int offset, int value);
}
