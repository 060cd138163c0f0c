package NKC.memory;

/**
 * The memory bus as a CPU sees it; words and longs are big-endian.
 */
public interface AddressSpace {

    public int readByte(int addr);

    /**
     * Big-endian: the byte at addr is the high byte.
     */
    public int readWord(int addr);

    public int readLong(int addr);

    public void writeByte(int addr, int value);

    public void writeWord(int addr, int value);

    public void writeLong(int addr, int value);
}
