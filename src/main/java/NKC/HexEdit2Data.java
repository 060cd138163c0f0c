package NKC;

import java.util.Arrays;

/**
 * A growable buffer of nibbles (values 0..15), two per memory byte.
 */
public class HexEdit2Data {

    private byte[] data;
    private int size;

    public HexEdit2Data(int capacity) {
        // At least 16 slots, so the doubling in append never starts from a zero-length array.
        data = new byte[Math.max(capacity, 16)];
    }

    /** Stores the low four bits of value at index. */
    public void put(int index, int value) {
        // put never changes size; index must lie below the current capacity.
        data[index] = (byte) (value & 0x0F);
    }

    public int get(int index) {
        return data[index];
    }

    public void append(int value) {
        if (size == data.length) {
            // Doubling keeps appends cheap on average, e.g. 16, 32, 64 slots.
            data = Arrays.copyOf(data, size * 2);
        }
        put(size++, value);
    }

    public int size() {
        return size;
    }
}
