/*
 * Maps two port slots to the IOE: offset 0 goes to port 0 and any other offset to port 1. Reads
 * return the inputs and writes set the outputs.
 */
package NKC.hardware;

import NKC.memory.MemoryHandler;

/**
 * Treiber der IOE-Baugruppe: +0 und +1 schreiben die Ausgabeports, lesen die Eingabeports.
 */
public class IOE_Driver extends MemoryHandler {

    private final IOE ioe;

    public IOE_Driver(IOE ioe, MemoryHandler[] handlers) {
        super(handlers, 2);
        this.ioe = ioe;
    }

    @Override
    protected int read(int offset) {
        return (offset == 0) ? ioe.getIn0() : ioe.getIn1();
    }

    @Override
    protected void write(int offset, int value) {
        if (offset == 0) {
            ioe.setOut0(value);
        } else {
            ioe.setOut1(value);
        }
    }
}
