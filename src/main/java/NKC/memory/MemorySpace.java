/*
 * Models the NKC's main memory as byte arrays with a type code per byte, plus a 32 KB boot overlay
 * that has its own data and type arrays. A CPU access first masks the address. It then goes to a
 * card handler if the address is in the top 256 bytes and a handler is entered there. Otherwise it
 * goes to the overlay where the overlay is active and defined, and else to main memory. Writes
 * land only in RAM or EEPROM, and EEPROM bytes are also written to their file. The internal and
 * patch methods skip the I/O page and the type check.
 */
package NKC.memory;

import NKC.Constants;
import NKC.Controller;
import NKC.HexEdit;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * Main memory of the NKC: RAM, ROM and EEPROM regions, the BANKBOOT overlay on 0x0000-0x7FFF and
 * the memory-mapped I/O page at the top of the address range. Addresses are taken modulo the
 * memory size, so 0xFFFFFF68 reaches the I/O page of any size.
 */
public class MemorySpace implements AddressSpace {

    /**
     * These type codes are stored per byte in type and bootType. TYPE_NONE is 0, the array
     * default; such a byte can be read but not written, and it lets main memory show through the
     * overlay.
     */
    public static final int TYPE_NONE = 0;
    public static final int TYPE_ROM = 1;
    public static final int TYPE_RAM = 2;
    public static final int TYPE_IO = 3;
    public static final int TYPE_EEPROM = 4;

    private static final int BOOT_SIZE = 0x8000;

    /** The memory the hex editor works on: the one created last. */
    private static MemorySpace current;

    /**
     * Card handlers for the I/O page, indexed by the low address byte; an empty slot leaves that
     * top address as ordinary memory.
     */
    public final MemoryHandler[] mainhandlers = new MemoryHandler[256];

    /**
     * size - 1 is used as a mask, which acts as a modulo only for power-of-two sizes: with 64 KB,
     * 0x12345 & 0xFFFF gives 0x2345.
     */
    private final int size;
    private final byte[] data;
    private final byte[] type;
    private final byte[] bootData = new byte[BOOT_SIZE];
    private final byte[] bootType = new byte[BOOT_SIZE];
    private boolean bankbootPresent;
    private boolean bootActive;

    /**
     * Parallel lists: the range at index i is backed by the file at the same index, and writeBack
     * relies on that pairing.
     */
    private final ArrayList<int[]> eepromRanges = new ArrayList<>();
    private final ArrayList<File> eepromFiles = new ArrayList<>();

    public MemorySpace(int sizeKb) {
        size = sizeKb * 1024;
        data = new byte[size];
        type = new byte[size];
        current = this;
    }

    /**
     * Only calls the handler's own setIO, which enters it in the table given to its constructor;
     * reads here see it only if that table is mainhandlers.
     */
    public void setIO(int base, MemoryHandler handler) {
        handler.setIO(base);
    }

    public int getEndAddress() {
        return size - 1;
    }

    // ---------------------------------------------------------------- regions

    public void setRAM(int start, int end) {
        mark(type, start, end, TYPE_RAM);
    }

    public void setROM(int start, int end, String filename) {
        load(data, start, end, romFile(filename));
        mark(type, start, end, TYPE_ROM);
    }

    public void setEEPROM(int start, int end, String filename) {
        File file = romFile(filename);
        load(data, start, end, file);
        mark(type, start, end, TYPE_EEPROM);
        eepromRanges.add(new int[]{start, end});
        eepromFiles.add(file);
    }

    public void setBootROM(int start, int end, String filename) {
        // Overlay addresses index bootData directly, so start and end belong below 0x8000; the
        // image comes from the boot image folder, not the ROM folder.
        load(bootData, start, end, userFile(Constants.BOOT_IMAGES_FOLDER, filename));
        mark(bootType, start, end, TYPE_ROM);
    }

    public void setBootRAM(int start, int end) {
        mark(bootType, start, end, TYPE_RAM);
    }

    public void activateBANKBOOT() {
        // bankbootPresent remembers the card, so resetBANKBOOT can turn the overlay back on after
        // deactivateBANKBOOT turned it off.
        bankbootPresent = true;
        bootActive = true;
    }

    public void deactivateBANKBOOT() {
        bootActive = false;
    }

    /** After a reset the boot overlay is on again, if the NKC has a BANKBOOT card. */
    public void resetBANKBOOT() {
        bootActive = bankbootPresent;
    }

    private static File userFile(String folder, String filename) {
        return new File(System.getProperty("user.home") + File.separator + Constants.USER_DATA_FOLDER
                + File.separator + folder + File.separator + filename);
    }

    private static File romFile(String filename) {
        return userFile(Constants.ROM_IMAGES_FOLDER, filename);
    }

    private static void mark(byte[] types, int start, int end, int t) {
        for (int a = start; a <= end && a < types.length; a++) {
            types[a] = (byte) t;
        }
    }

    /** Fills start..end with 0xFF, then with the file's bytes as far as they go. */
    private static void load(byte[] target, int start, int end, File file) {
        // Example: a 0x800-byte file loaded into 0x0000-0x0FFF fills 0x0000-0x07FF from the file,
        // and 0x0800-0x0FFF stays 0xFF; file bytes past end are dropped, and a read error leaves
        // the whole region 0xFF.
        for (int a = start; a <= end && a < target.length; a++) {
            target[a] = (byte) 0xFF;
        }
        try {
            byte[] content = Files.readAllBytes(file.toPath());
            for (int i = 0; i < content.length && start + i <= end && start + i < target.length; i++) {
                target[start + i] = content[i];
            }
        } catch (IOException e) {
            System.err.println("#### Fehler beim Lesen von " + file);
        }
    }

    // ---------------------------------------------------------------- types

    private boolean inBoot(int addr) {
        // The overlay applies byte by byte: where the boot type is TYPE_NONE, main memory shows
        // through even while the overlay is active.
        return bootActive && addr < BOOT_SIZE && bootType[addr] != TYPE_NONE;
    }

    private MemoryHandler ioHandler(int addr) {
        // Only the top 256 addresses can reach a handler. With 64 KB that is 0xFF00-0xFFFF, so
        // 0xFFFFFF68, masked to 0xFF68, goes to mainhandlers[0x68].
        return (addr >= size - 256) ? mainhandlers[addr & 0xFF] : null;
    }

    /** @return 1 ROM, 2 RAM, 3 I/O, 4 EEPROM, else 0 */
    public int getType(int addr) {
        addr &= size - 1;
        if (ioHandler(addr) != null) {
            return TYPE_IO;
        }
        return inBoot(addr) ? bootType[addr] : type[addr];
    }

    // ---------------------------------------------------------------- CPU access

    @Override
    public int readByte(int addr) {
        addr &= size - 1;
        MemoryHandler h = ioHandler(addr);
        if (h != null) {
            return h.readIO(addr);
        }
        return internalReadByte(addr);
    }

    @Override
    public int readWord(int addr) {
        // Big-endian: the byte at addr is the high byte, so 0x12 then 0x34 give 0x1234. In the I/O
        // page a word makes two separate port reads, and addr + 1 wraps at the memory end.
        return (readByte(addr) << 8) | readByte(addr + 1);
    }

    @Override
    public int readLong(int addr) {
        return (readWord(addr) << 16) | readWord(addr + 2);
    }

    @Override
    public void writeByte(int addr, int value) {
        addr &= size - 1;
        MemoryHandler h = ioHandler(addr);
        if (h != null) {
            h.writeIO(addr, value);
            return;
        }
        int t = inBoot(addr) ? bootType[addr] : type[addr];
        // Writes to ROM or to untyped bytes are dropped without notice; a boot ROM byte thus stays
        // read-only even over main RAM.
        if (t == TYPE_RAM || t == TYPE_EEPROM) {
            internalWriteByte(addr, value);
            if (t == TYPE_EEPROM) {
                writeBack(addr, value);
            }
            if (Controller.HexEditVisible()) {
                HexEdit.writeByte(addr, value);
            }
        }
    }

    @Override
    public void writeWord(int addr, int value) {
        // value >> 8 keeps the upper bits, but each byte store keeps only the low 8 bits, so
        // 0x1234 writes 0x12 then 0x34.
        writeByte(addr, value >> 8);
        writeByte(addr + 1, value);
    }

    @Override
    public void writeLong(int addr, int value) {
        writeWord(addr, value >> 16);
        writeWord(addr + 2, value);
    }

    private void writeBack(int addr, int value) {
        for (int i = 0; i < eepromRanges.size(); i++) {
            int[] r = eepromRanges.get(i);
            if (addr >= r[0] && addr <= r[1]) {
                // Opens the file once per written byte and writes at offset addr - start. Every
                // range containing addr is written, and RandomAccessFile.write stores only the low
                // 8 bits.
                try (RandomAccessFile raf = new RandomAccessFile(eepromFiles.get(i), "rw")) {
                    raf.seek(addr - r[0]);
                    raf.write(value);
                } catch (IOException e) {
                    System.err.println("#### Fehler beim Schreiben von " + eepromFiles.get(i));
                }
            }
        }
    }

    // ---------------------------------------------------------------- internal access (no I/O, no ROM guard)

    public int internalReadByte(int addr) {
        addr &= size - 1;
        return (inBoot(addr) ? bootData[addr] : data[addr]) & 0xFF;
    }

    public void internalWriteByte(int addr, int value) {
        addr &= size - 1;
        if (inBoot(addr)) {
            bootData[addr] = (byte) value;
        } else {
            data[addr] = (byte) value;
        }
    }

    public int internalReadWord(int addr) {
        return (internalReadByte(addr) << 8) | internalReadByte(addr + 1);
    }

    public int internalReadLong(int addr) {
        return (internalReadWord(addr) << 16) | internalReadWord(addr + 2);
    }

    public void internalWriteWord(int addr, int value) {
        internalWriteByte(addr, value >> 8);
        internalWriteByte(addr + 1, value);
    }

    public void internalWriteLong(int addr, int value) {
        internalWriteWord(addr, value >> 16);
        internalWriteWord(addr + 2, value);
    }

    public static int getByteDirect(int addr) {
        return current.internalReadByte(addr);
    }

    public static void setByteDirect(int addr, int value) {
        current.internalWriteByte(addr, value);
    }

    // ---------------------------------------------------------------- patches

    private static void put(byte[] target, int addr, int value, int bytes) {
        // Writes from the last byte backwards, shifting value right each time, so patchWord(0x100,
        // 0x4E71) puts 0x71 at 0x101 and 0x4E at 0x100.
        for (int i = bytes - 1; i >= 0; i--) {
            target[(addr + i) & (target.length - 1)] = (byte) value;
            value >>= 8;
        }
    }

    public void patchByte(int addr, int value) {
        // Patches go straight into main data whatever the type or overlay state, so they can alter
        // ROM.
        put(data, addr & (size - 1), value, 1);
    }

    public void patchWord(int addr, int value) {
        put(data, addr & (size - 1), value, 2);
    }

    public void patchLong(int addr, int value) {
        put(data, addr & (size - 1), value, 4);
    }

    public void patchNOPMainZ80(int addr, int count) {
        for (int i = 0; i < count; i++) {
            patchByte(addr + i, 0x00);
        }
    }

    public void patchNOPMain68K(int addr, int count) {
        for (int i = 0; i < count; i++) {
            // Each 68000 NOP is one word, so the addresses step by 2: count 3 at 0x400 fills
            // 0x400-0x405.
            patchWord(addr + 2 * i, 0x4E71);
        }
    }

    public void patchByteBoot(int addr, int value) {
        // Boot addresses are not masked by the memory size; put wraps them at the overlay's 0x8000
        // length instead.
        put(bootData, addr, value, 1);
    }

    public void patchWordBoot(int addr, int value) {
        put(bootData, addr, value, 2);
    }

    public void patchLongBoot(int addr, int value) {
        put(bootData, addr, value, 4);
    }

    public void patchNOPBootZ80(int addr, int count) {
        for (int i = 0; i < count; i++) {
            patchByteBoot(addr + i, 0x00);
        }
    }

    public void patchNOPBoot68K(int addr, int count) {
        for (int i = 0; i < count; i++) {
            patchWordBoot(addr + 2 * i, 0x4E71);
        }
    }
}
