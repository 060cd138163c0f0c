/*
 * Checks the keyboard, printer, cassette, I/O, clock, EPROM programmer and BANKBOOT cards in an
 * emulated Z80 machine from TestMachine. Some tests run short Z80 programs and read their results
 * from 9000h upwards. Others feed key events or clipboard text on the Swing event thread and read
 * the keyboard card directly.
 */
package NKC;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.time.LocalDateTime;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class CardsTest {

    /** Reads KEY +0 to 9000h, +1 to 9001h, +0 to 9002h, takes it with +1, +0 to 9003h. */
    static final String READ_KEYS = "db68320090db69320190db68320290db69db6832039076";

    @Test
    void keysFromTheConfigurationReachTheProgram() throws Exception {
        Controller c = TestMachine.start("KEYT", "CPU Z80\nRAM 0 0xFFFF\nKEY\nKEYS A CR\nNOAUTOSTART\n");
        // KEYS A CR: 'A' waits (bit 7 clear), the switch reads E7 and takes it, then CR waits
        TestMachine.run(c, READ_KEYS);
        // 0x8D is the CR (0x0D) with bit 7 set, which shows the key after the program has taken
        // it.
        assertArrayEquals(new int[]{0x41, 0xE7, 0x0D, 0x8D}, new int[]{c.mem.internalReadByte(0x9000),
            c.mem.internalReadByte(0x9001), c.mem.internalReadByte(0x9002), c.mem.internalReadByte(0x9003)});
    }

    private static void press(Controller c, int id, int code, char ch, int modifiers) {
        // The controller is the event source, so the event goes through whatever dispatcher
        // enableKeyDispatcher installed.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().dispatchEvent(
                new KeyEvent(c, id, System.currentTimeMillis(), modifiers, code, ch));
    }

    @Test
    void theDispatcherConvertsArrowsEscapeAndLineFeed() throws Exception {
        Controller c = TestMachine.z80();
        c.key.reset();
        // Dispatching on the event thread inside invokeAndWait ensures that all five events are
        // delivered before the loop reads the card.
        SwingUtilities.invokeAndWait(() -> {
            Controller.enableKeyDispatcher();
            press(c, KeyEvent.KEY_PRESSED, KeyEvent.VK_UP, KeyEvent.CHAR_UNDEFINED, 0);
            press(c, KeyEvent.KEY_PRESSED, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED, 0);
            press(c, KeyEvent.KEY_TYPED, KeyEvent.VK_UNDEFINED, '\n', 0);
            press(c, KeyEvent.KEY_TYPED, KeyEvent.VK_UNDEFINED, '\n', KeyEvent.CTRL_DOWN_MASK);
            press(c, KeyEvent.KEY_TYPED, KeyEvent.VK_UNDEFINED, 'x', 0);
        });
        StringBuilder got = new StringBuilder();
        // Each readSwitch takes the current key so the next one comes up; the five events give six
        // codes, and the last, 78, is the 'x' passed through unchanged.
        for (int i = 0; i < 6; i++) {
            got.append(String.format("%02X ", c.key.readKey()));
            c.key.readSwitch();
        }
        assertEquals("05 0B 58 0D 0A 78 ", got.toString());
    }

    @Test
    void pastedTextTurnsLineEndsIntoEnter() throws Exception {
        Controller c = TestMachine.z80();
        c.key.reset();
        // The test overwrites the system clipboard's contents.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("A\r\nB\nC\r"), null);
        SwingUtilities.invokeAndWait(c::pasteClipboard);
        StringBuilder got = new StringBuilder();
        for (int i = 0; i < 7; i++) {
            got.append(String.format("%02X ", c.key.readKey()));
            c.key.readSwitch();
        }
        assertEquals("41 20 0D 42 0D 43 0D ", got.toString());
        // After seven keys are taken, readKey still shows the last CR, now with bit 7 set.
        assertEquals(0x8D, c.key.readKey());
    }

    @Test
    void centCasIoeAndUhrWorkThroughTheirPorts() throws Exception {
        Controller c = TestMachine.z80();
        c.cas.ejectTape();
        SwingUtilities.invokeAndWait(c.CENT_Frame::updateDisplay);
        // The counter is read before the run, so the check below needs exactly one more entry,
        // whatever earlier tests left.
        int printed = Integer.parseInt(c.CENT_Frame.getBufferLabel().getText());
        c.ioe.setIn1(0x3C);
        TestMachine.run(c, "3e48d348afd3493cd3493e41d3cb3cd3cbdbca3200903ea5d330db313201903e02d3fedbff32029076");
        // The empty task waits until display updates already queued on the event thread have run,
        // so the label is current.
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals(printed + 1, Integer.parseInt(c.CENT_Frame.getBufferLabel().getText()));
        assertEquals(2, c.cas.getBufferSize());
        assertEquals(0x03, c.mem.internalReadByte(0x9000));          // CAS status
        assertEquals(0xA5, c.ioe.getOut0());
        assertEquals(0x3C, c.mem.internalReadByte(0x9001));
        int hour = LocalDateTime.now().getHour();
        // The clock is read as BCD: at hour 14 the expected byte is 1 * 16 + 4 = 0x14.
        assertEquals((hour / 10) * 16 + hour % 10, c.mem.internalReadByte(0x9002));

        // the tape is saved and read back in order
        File tape = TestMachine.userPath("CAS", "T.CAS").toFile();
        c.cas.saveCAS(tape);
        assertArrayEquals(new byte[]{0x41, 0x42}, Files.readAllBytes(tape.toPath()));
        c.cas.loadCAS(tape);
        TestMachine.run(c, "dbcb320090dbcb32019076");
        assertEquals(0x41, c.mem.internalReadByte(0x9000));
        assertEquals(0x42, c.mem.internalReadByte(0x9001));
    }

    @Test
    void centClearButtonTakesTheClickAtItsCentreAndEmptiesTheBuffer() throws Exception {
        Controller c = TestMachine.z80();
        TestMachine.run(c, "3e48d348afd3493cd34976");
        JButton clear = null;
        for (Component part : c.CENT_Frame.getComponents()) {
            if (Controller.bundle.getString("CENT_DELETE_TTT").equals(((JComponent) part).getToolTipText())) {
                clear = (JButton) part;
            }
        }
        // The hit test at the centre must return the button itself, so no other component covers
        // it.
        Component atCentre = c.CENT_Frame.getComponentAt(clear.getX() + clear.getWidth() / 2, clear.getY() + clear.getHeight() / 2);
        assertSame(clear, atCentre);
        SwingUtilities.invokeAndWait(clear::doClick);
        assertEquals("0", c.CENT_Frame.getBufferLabel().getText());
    }

    @Test
    void promerProgramsAByteAndReadsItBack() throws Exception {
        Controller c = TestMachine.z80();
        c.promer.eraseEPROM();
        // data 5A, address 1234 (CE low, output off), CE high: programs; status; CE low, output on; read;
        // address 1235: read erased cell
        TestMachine.run(c, "3e5ad3803e34d3813e92d3823eb2d382db813200903e92d3823e12d382db803201903e35d381db8032029076");
        assertEquals(1, c.mem.internalReadByte(0x9000));             // busy while CE is high
        assertEquals(0x5A, c.mem.internalReadByte(0x9001));
        assertEquals(0xFF, c.mem.internalReadByte(0x9002));
        File bin = TestMachine.userPath("PROMER", "T.BIN").toFile();
        c.promer.saveEPROM(bin);
        byte[] saved = Files.readAllBytes(bin.toPath());
        // The saved image is 8 KB, so offset 0x1234 lies inside it.
        assertEquals(0x2000, saved.length);
        assertEquals(0x5A, saved[0x1234]);
        saved[0x1235] = (byte) 0xC3;
        Files.write(bin.toPath(), saved);
        // After the edited image is reloaded, the same program reads 0xC3 at 0x1235 instead of the
        // erased 0xFF.
        c.promer.loadEPROM(bin);
        TestMachine.run(c, "3e5ad3803e34d3813e92d3823eb2d382db813200903e92d3823e12d382db803201903e35d381db8032029076");
        assertEquals(0xC3, c.mem.internalReadByte(0x9002));
    }

    @Test
    void bankbootSwitchesTheOverlayOffAtItsPortAndResetTurnsItOn() throws Exception {
        Controller c = TestMachine.z80();
        SwingUtilities.invokeAndWait(c::doReset);
        // ld a,77h; ld (4000h),a (boot RAM); in a,(0C8h); ld a,(4000h) (main RAM); ld (9000h),a
        TestMachine.run(c, "3e77320040dbc83a004032009076");
        // 0 shows that after the port access the read of 4000h reached main RAM, not the 77h just
        // written.
        assertEquals(0, c.mem.internalReadByte(0x9000));
        SwingUtilities.invokeAndWait(c::doReset);
        // After the reset the overlay is on again, so the CPU view of 4000h shows the boot RAM
        // byte once more.
        assertEquals(0x77, c.mem.readByte(0x4000));
    }
}
