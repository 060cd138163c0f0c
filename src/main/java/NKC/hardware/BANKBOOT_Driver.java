package NKC.hardware;

import NKC.memory.MemoryHandler;

/**
 * Treiber der BANKBOOT-Baugruppe: jeder Zugriff auf den Port schaltet das Boot-Overlay ab.
 */
public class BANKBOOT_Driver extends MemoryHandler {

    private final BANKBOOT bankboot;

    public BANKBOOT_Driver(BANKBOOT bankboot, MemoryHandler[] handlers) {
        // One port; a read or a write there both switch the overlay off.
        super(handlers, 1);
        this.bankboot = bankboot;
    }

    @Override
    protected int read(int offset) {
        bankboot.disable();
        // Reads give 0xFF; only the side effect matters.
        return 0xFF;
    }

    @Override
    protected void write(int offset, int value) {
        bankboot.disable();
    }
}
