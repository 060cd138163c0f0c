/*
 * Checks that the hex editor on a 64 KB Z80 machine holds two nibbles per byte, follows a byte
 * that a running program stores, shows word and long edits high byte first, and writes nibble and
 * ASCII edits back to memory.
 */
package NKC;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class HexEditTest {

    /**
     * Joins the two nibbles of byte addr, with the high nibble at index 2*addr and the low one at
     * 2*addr+1; for 0xFFFF these are indexes 0x1FFFE and 0x1FFFF.
     */
    private static int shown(int addr) {
        return (HexEdit2.nibbleData.get(2 * addr) << 4) | HexEdit2.nibbleData.get(2 * addr + 1);
    }

    @Test
    void theEditorShowsMemoryFollowsTheCpuAndWritesEditsBack() throws Exception {
        Controller c = TestMachine.start("HEXT", "CPU Z80\nRAM 0 0xFFFF\nNOAUTOSTART\n");
        c.mem.internalWriteByte(0xFFFF, 0x99);
        SwingUtilities.invokeAndWait(() -> c.showHexEdit(true));
        assertTrue(c.isHexEditVisible());
        assertEquals(2 * 0x10000, HexEdit2.nibbleData.size());
        assertEquals(0x99, shown(0xFFFF));

        TestMachine.run(c, "3e5a323412" + "76");                   // ld a,5Ah; ld (1234h),a; halt
        assertEquals(0x5A, shown(0x1234));

        c.mem.internalWriteLong(0x2000, 0x12345678);
        HexEdit.writeWord(0x2000, 0x1234);
        HexEdit.writeLong(0x2002, 0x56789ABC);
        HexEdit.writeByte(0x2006, 0xDE);
        StringBuilder view = new StringBuilder();
        for (int a = 0x2000; a < 0x2007; a++) {
            view.append(String.format("%02X", shown(a)));
        }
        assertEquals("123456789ABCDE", view.toString());

        // The edit calls take a nibble index, so 2*0x3001+1 still selects byte 0x3001.
        HexEdit.rewriteNibble(2 * 0x3000, 0xA);
        HexEdit.rewriteNibble(2 * 0x3000 + 1, 0x5);
        HexEdit.rewriteASCII(2 * 0x3001 + 1, (byte) 'K');
        assertEquals(0xA5, c.mem.readByte(0x3000));
        assertEquals('K', c.mem.readByte(0x3001));
    }
}
