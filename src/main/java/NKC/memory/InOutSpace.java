package NKC.memory;

/**
 * The port bus of a CPU with a separate I/O space (Z80).
 */
public interface InOutSpace {

    /**
     * Port numbers are ints; InOutHandler selects the handler by their low byte only.
     */
    public int readPort(int port);

    public void writePort(int port, int value);
}
