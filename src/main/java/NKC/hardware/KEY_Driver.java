package NKC.hardware;

import NKC.memory.MemoryHandler;

/**
 * Treiber der Tastatur: +0 Tastencode (Bit 7 = 0: neue Taste), +1 DIL-Schalter und Quittung.
 */
public class KEY_Driver extends MemoryHandler {

    private final KEY key;

    public KEY_Driver(KEY key, MemoryHandler[] handlers) {
        super(handlers, 2);
        this.key = key;
    }

    @Override
    protected int read(int offset) {
        // Reading offset 1 has a side effect: it takes the waiting key out of the queue.
        return (offset == 0) ? key.readKey() : key.readSwitch();
    }

    @Override
    protected void write(int offset, int value) {
    }
}
