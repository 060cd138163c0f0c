package NKC.memory;

/**
 * Port space of a Z80: each port is served by the driver entered in iohandlers; an unused port
 * reads 0xFF.
 */
public class InOutHandler implements InOutSpace {

    public final MemoryHandler[] iohandlers;

    /**
     * Only the low byte of a port selects a slot, so at most 256 entries are used.
     */
    public InOutHandler(int ports) {
        iohandlers = new MemoryHandler[ports];
    }

    public void setIO(int base, MemoryHandler handler) {
        // The handler enters itself into the table it was constructed with, which the tests build
        // from iohandlers.
        handler.setIO(base);
    }

    @Override
    public int readPort(int port) {
        // The full port number, upper byte included, is still passed on to readIO.
        MemoryHandler h = iohandlers[port & 0xFF];
        // An empty slot reads 0xFF.
        return (h == null) ? 0xFF : h.readIO(port);
    }

    @Override
    public void writePort(int port, int value) {
        MemoryHandler h = iohandlers[port & 0xFF];
        // A write to an empty slot is dropped.
        if (h != null) {
            h.writeIO(port, value);
        }
    }
}
