/*
 * Starts the program with no remembered configuration and checks the first start. A missing
 * Z80.TXT must be created in the user folder, an edited 68008_IO.TXT must be kept, and ROMS must
 * exist. A 68008 machine must come up running, with its windows, memory map and about box. The
 * other tests check that a FRAMES entry for a card the configuration lacks gets no panel, and that
 * cancelling the warnings of a newly chosen configuration keeps the remembered one.
 */
package NKC;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import m68k.MC68008;

import org.junit.jupiter.api.Test;

class StartTest {

    @Test
    void startCopiesTheUserFilesAndBuildsTheDefaultMachine() throws Exception {
        // Z80.TXT is deleted so that its presence later proves it was written, and 68008_IO.TXT
        // gets a marker line that must survive; LastConfiguration is removed so the constructor
        // finds none.
        Files.createDirectories(TestMachine.userPath("CONFIG"));
        Files.deleteIfExists(TestMachine.userPath("CONFIG", "Z80.TXT"));
        Files.writeString(TestMachine.userPath("CONFIG", "68008_IO.TXT"), "CPU 68008\n* mine\n");
        Preferences.userNodeForPackage(Controller.class).remove("LastConfiguration");
        Controller[] box = new Controller[1];
        SwingUtilities.invokeAndWait(() -> box[0] = new Controller());
        Controller c = box[0];

        assertTrue(Files.readString(TestMachine.userPath("CONFIG", "Z80.TXT")).contains("CPU Z80"));
        assertEquals("CPU 68008\n* mine\n", Files.readString(TestMachine.userPath("CONFIG", "68008_IO.TXT")));
        assertTrue(Files.isDirectory(TestMachine.userPath("ROMS")));
        assertTrue(c.cpu instanceof MC68008);
        assertNotNull(c.CPU_Frame);
        assertNotNull(c.GDP_Frame);
        assertTrue(c.isScreenVisible());
        assertTrue(c.isRunning());
        assertEquals("68008_IO", c.toolbar.configDropdown.getItemAt(0));

        // the 68008 stand-in runs and stops; a step shows its word in the trace
        SwingUtilities.invokeAndWait(c::doStop);
        int pc = c.cpu.getPC();
        SwingUtilities.invokeAndWait(c::doStep);
        // The 68008 core used here reads one word per step and advances PC by 2.
        assertEquals(pc + 2, c.cpu.getPC());

        SwingUtilities.invokeAndWait(() -> {
            c.showMemMap(true);
            Controller.showAboutDialog();
        });
        assertTrue(c.isMemMapVisible());
        assertTrue(Controller.about.isVisible());
        // 1 MB in 16 bars of 64 KB: the last bar ends at the last address
        MemMap map = (MemMap) Arrays.stream(Window.getWindows()).filter(w -> w instanceof MemMap).findFirst().get();
        assertEquals("Memory Map 1024 kByte", map.getTitle());
        // Component 15 of the first panel is the end label of the sixteenth bar: 16 × 0x10000 − 1
        // = 0x0FFFFF.
        assertEquals("0FFFFF", ((JLabel) ((JPanel) map.getContentPane().getComponent(0)).getComponent(15)).getText());
    }

    @Test
    void framesSkipThePanelOfACardThatIsNotThere() throws Exception {
        // GDP is named in FRAMES but no GDP card is configured, so no GDP frame is expected.
        Controller c = TestMachine.start("NOGDP", "CPU Z80\nRAM 0 0xFFFF\nFRAMES GDP Z80\nNOAUTOSTART\n");
        assertNull(c.GDP_Frame);
        assertNotNull(c.Z80_Frame);
    }

    @Test
    void cancellingTheWarningsKeepsTheRunningConfiguration() throws Exception {
        Controller c = TestMachine.z80();
        Preferences prefs = Preferences.userNodeForPackage(Controller.class);
        String running = prefs.get("LastConfiguration", "DEFAULT");
        // KEY 0x10 is expected to raise a warning dialog; selectConfig is queued with invokeLater
        // so the test thread stays free to find and click the Abbruch button.
        Files.writeString(TestMachine.userPath("CONFIG", "WARNT.TXT"), "CPU Z80\nKEY 0x10\n");
        SwingUtilities.invokeLater(() -> c.selectConfig("WARNT"));
        JButton[] cancel = new JButton[1];
        TestMachine.waitFor(() -> (cancel[0] = button(Window.getWindows(), "Abbruch")) != null);
        SwingUtilities.invokeAndWait(cancel[0]::doClick);
        // After the cancel, the remembered configuration must still be the one the shared machine
        // was started with.
        assertEquals(running, prefs.get("LastConfiguration", "DEFAULT"));
    }

    /**
     * Searches depth first through the given components and all nested containers for the first
     * JButton with exactly this text, and returns null if none matches.
     */
    private static JButton button(Component[] parts, String text) {
        for (Component part : parts) {
            if (part instanceof JButton && text.equals(((JButton) part).getText())) {
                return (JButton) part;
            }
            JButton inside = part instanceof Container ? button(((Container) part).getComponents(), text) : null;
            if (inside != null) {
                return inside;
            }
        }
        return null;
    }
}
