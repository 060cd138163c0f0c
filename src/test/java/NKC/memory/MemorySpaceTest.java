/*
 * Exercises 64 KB and 1 MB memory spaces directly. It covers ROM loaded from a file under ROMS,
 * plain RAM, writes to unmapped space, EEPROM written back to its file, and the boot overlay
 * switched on, off and by reset. It also covers code patches and NOP fills for both CPU kinds, a
 * memory-mapped I/O page near the top of the address range, and the port space of InOutHandler.
 * Probe acts as a device, so a test can see which register offset and value a dispatch delivered.
 */
package NKC.memory;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

class MemorySpaceTest {

    /**
     * Writes the content to NKCEmu/folder/name under the user's home and creates the folders as
     * needed, because the setters below are given only the file name.
     */
    private static Path userFile(String folder, String name, byte[] content) throws IOException {
        Path p = Paths.get(System.getProperty("user.home"), "NKCEmu", folder, name);
        Files.createDirectories(p.getParent());
        Files.write(p, content);
        return p;
    }

    /** A driver that records the last access: port number as value, offset as register. */
    static class Probe extends MemoryHandler {
        /**
         * Both fields start at -1, so a test can tell "no access yet" apart from an access at
         * offset or value 0.
         */
        int lastOffset = -1, lastValue = -1;

        Probe(MemoryHandler[] handlers, int ports) {
            super(handlers, ports);
        }

        @Override
        protected int read(int offset) {
            lastOffset = offset;
            // A read returns 0x40 plus the offset, so 0x41 identifies register 1 and 0x42 register
            // 2.
            return 0x40 + offset;
        }

        @Override
        protected void write(int offset, int value) {
            lastOffset = offset;
            lastValue = value;
        }
    }

    @Test
    void romIsLoadedAndGuardedRamIsWritableUnmappedIsNot() throws IOException {
        userFile("ROMS", "T1.BIN", new byte[]{0x12, 0x34});
        MemorySpace mem = new MemorySpace(64);
        // The ROM spans four bytes but the file holds only two, so byte 2 is expected to read
        // 0xFF.
        mem.setROM(0x0000, 0x0003, "T1.BIN");
        mem.setRAM(0x1000, 0x1FFF);
        assertEquals(0x1234, mem.readWord(0));
        assertEquals(0xFF, mem.readByte(2));          // past the file's end
        mem.writeByte(0, 0x99);
        assertEquals(0x12, mem.readByte(0));
        mem.writeLong(0x1000, 0xCAFEBABE);
        assertEquals(0xCAFEBABE, mem.readLong(0x1000));
        assertEquals(0xBA, mem.readByte(0x1002));      // big-endian
        // 0x3000 lies in neither mapped region, so the write is expected to be dropped and the
        // internal read to give 0.
        mem.writeByte(0x3000, 0x55);
        assertEquals(0, mem.internalReadByte(0x3000));
        assertEquals(MemorySpace.TYPE_ROM, mem.getType(0));
        assertEquals(MemorySpace.TYPE_RAM, mem.getType(0x1FFF));
        assertEquals(MemorySpace.TYPE_NONE, mem.getType(0x2000));
        // A 64 KB space ends at 0xFFFF, whatever is mapped into it.
        assertEquals(0xFFFF, mem.getEndAddress());
    }

    @Test
    void eepromWritesGoBackToItsFile() throws IOException {
        Path file = userFile("ROMS", "EE.BIN", new byte[]{1, 2, 3, 4});
        MemorySpace mem = new MemorySpace(64);
        // A write here is expected to appear both in memory and in EE.BIN at the same offset;
        // address 0x2002 is byte 2 of the file.
        mem.setEEPROM(0x2000, 0x2003, "EE.BIN");
        assertEquals(MemorySpace.TYPE_EEPROM, mem.getType(0x2001));
        mem.writeByte(0x2002, 0x77);
        assertEquals(0x77, mem.readByte(0x2002));
        assertArrayEquals(new byte[]{1, 2, 0x77, 4}, Files.readAllBytes(file));
    }

    @Test
    void bootOverlayIsOnOffAndOnAgainAfterReset() throws IOException {
        userFile("BOOT", "B.BIN", new byte[]{(byte) 0xAA});
        MemorySpace mem = new MemorySpace(64);
        mem.setRAM(0, 0xFFFF);
        mem.internalWriteByte(0, 0x11);
        // The boot ROM from BOOT/B.BIN covers 0 to 0x0FFF and the boot RAM covers 0x4000 to
        // 0x4FFF. patchByteBoot fills byte 1, which lies past the one-byte file, so once BANKBOOT
        // is active the word at 0 reads AA BB.
        mem.setBootROM(0, 0x0FFF, "B.BIN");
        mem.setBootRAM(0x4000, 0x4FFF);
        mem.patchByteBoot(0x0001, 0xBB);
        mem.activateBANKBOOT();
        assertEquals(0xAABB, mem.readWord(0));
        mem.writeByte(0, 0x22);                        // boot ROM: ignored
        mem.writeByte(0x4000, 0x33);                   // boot RAM
        assertEquals(0xAA, mem.readByte(0));
        assertEquals(MemorySpace.TYPE_ROM, mem.getType(0));
        // With the overlay off, main RAM shows again: 0x11 at address 0, and 0 at 0x4000, because
        // the 0x33 went to boot RAM.
        mem.deactivateBANKBOOT();
        assertEquals(0x11, mem.readByte(0));
        assertEquals(0, mem.readByte(0x4000));
        // Since BANKBOOT was activated before, reset is expected to switch the overlay back on,
        // and boot RAM still holds 0x33.
        mem.resetBANKBOOT();
        assertEquals(0x33, mem.readByte(0x4000));
    }

    @Test
    void resetLeavesTheOverlayOffWithoutBankboot() {
        MemorySpace mem = new MemorySpace(64);
        mem.setRAM(0, 0xFFFF);
        mem.setBootRAM(0, 0x7FFF);
        // No activateBANKBOOT is called here, so reset is expected to leave boot RAM out of the
        // map and a write at 0 to reach main RAM.
        mem.resetBANKBOOT();
        mem.writeByte(0, 0x44);
        assertEquals(0x44, mem.internalReadByte(0));
        assertEquals(MemorySpace.TYPE_RAM, mem.getType(0));
    }

    @Test
    void patchesWriteRomAndNopsFitTheCpu() {
        MemorySpace mem = new MemorySpace(64);
        // No file named MISSING.BIN is written by these tests, so every unpatched byte is expected
        // to read 0xFF.
        mem.setROM(0, 0x0FFF, "MISSING.BIN");
        mem.patchLong(0x10, 0x01020304);
        mem.patchWord(0x14, 0x0506);
        mem.patchByte(0x16, 0x07);
        // Three Z80 NOPs (0x00) go to 0x20 through 0x22, and two 68000 NOP words 0x4E71 go to 0x30
        // through 0x33; the byte just after each fill must stay 0xFF.
        mem.patchNOPMainZ80(0x20, 3);
        mem.patchNOPMain68K(0x30, 2);
        assertEquals(0x01020304, mem.readLong(0x10));
        // The word and byte patches sit next to each other at 0x14 to 0x16; reading a long there
        // and shifting out the 0xFF from 0x17 leaves 0x050607.
        assertEquals(0x050607, mem.readLong(0x14) >>> 8);
        assertEquals(0, mem.readByte(0x22));
        assertEquals(0xFF, mem.readByte(0x23));
        assertEquals(0x4E714E71, mem.readLong(0x30));
        assertEquals(0xFF, mem.readByte(0x34));
    }

    @Test
    void ioPageDispatchesToItsHandlersAtTheTopOfMemory() {
        // A 1024 KB space ends at 0xFFFFF, so the address 0xFFFFFF68 given to setIO is expected to
        // fold to 0xFFF68, and a read at 0xFFFFFF69 reaches register 1 of the same device.
        MemorySpace mem = new MemorySpace(1024);
        mem.setRAM(0, mem.getEndAddress());
        // The probe covers two bytes, 0xFFF68 and 0xFFF69, and 0xFFF6A just beyond it stays RAM.
        Probe probe = new Probe(mem.mainhandlers, 2);
        mem.setIO(0xFFFFFF68, probe);
        assertEquals(0x41, mem.readByte(0xFFFFFF69));
        assertEquals(1, probe.lastOffset);
        // The value 0x1AB is expected to reach the device cut down to its low byte, 0xAB.
        mem.writeByte(0xFFF68, 0x1AB);
        assertEquals(0, probe.lastOffset);
        assertEquals(0xAB, probe.lastValue);
        assertEquals(MemorySpace.TYPE_IO, mem.getType(0xFFF69));
        assertEquals(MemorySpace.TYPE_RAM, mem.getType(0xFFF6A));
        mem.writeByte(0xFFF6A, 5);
        assertEquals(5, mem.readByte(0xFFF6A));
    }

    @Test
    void portSpaceDispatchesByTheLowByteAndUnusedPortsReadFF() {
        // The probe takes three ports starting at 0x80; readPort(0x182) is expected to use only
        // the low byte 0x82, which is register 2, and so returns 0x42.
        InOutHandler io = new InOutHandler(256);
        Probe probe = new Probe(io.iohandlers, 3);
        io.setIO(0x80, probe);
        assertEquals(0x42, io.readPort(0x182));
        io.writePort(0x81, 0x12);
        assertEquals(1, probe.lastOffset);
        assertEquals(0x12, probe.lastValue);
        // Port 0x83 lies past the probe's three ports, and an unused port reads 0xFF.
        assertEquals(0xFF, io.readPort(0x83));
    }
}
