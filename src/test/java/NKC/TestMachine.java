package NKC;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HexFormat;
import java.util.function.BooleanSupplier;
import java.util.prefs.Preferences;

import javax.swing.SwingUtilities;

/**
 * Starts the program as a user would, with a configuration of the test's, in the test home.
 */
final class TestMachine {

    /**
     * NOAUTOSTART leaves the CPU stopped so each test starts its own run. BP 0x0100 is the
     * breakpoint that aBreakpointEndsTheRun reaches, and z80() writes T0.IMG before this loads.
     */
    static final String Z80_CONFIG = "CPU Z80\nRAM 0 0xFFFF\nBANKBOOT\nBOOTRAM 0x4000 0x4FFF\nKEY\nGDP64K 1 1\nFLO2\nDISK 0 T0.IMG\n"
            + "CAS\nCENT\nPROMER\nIOE\nUHR\nBP 0x0100\nFRAMES Z80 GDP FLO2 CAS CENT PROMER IOE\nNOAUTOSTART\n";
    /** 40 tracks, 1 side, 16 sectors of 256 bytes: byte i of the image holds i / 256. */
    static final int DISK_SIZE = 40 * 16 * 256;

    private static Controller z80;

    private TestMachine() {
    }

    static Path userPath(String first, String... more) {
        // Files go into the real home folder and remain after the tests.
        return Paths.get(System.getProperty("user.home"), "NKCEmu").resolve(Paths.get(first, more));
    }

    static Controller start(String name, String config) throws Exception {
        Files.createDirectories(userPath("CONFIG"));
        Files.writeString(userPath("CONFIG", name + ".TXT"), config);
        // The remembered name makes the new Controller load this configuration.
        Preferences.userNodeForPackage(Controller.class).put("LastConfiguration", name);
        Controller[] c = new Controller[1];
        SwingUtilities.invokeAndWait(() -> c[0] = new Controller());
        SwingUtilities.invokeAndWait(() -> c[0].showTrace(false));
        return c[0];
    }

    /** The Z80 machine with every card, shared by the tests. */
    static synchronized Controller z80() throws Exception {
        if (z80 == null) {
            // The image has to exist before the configuration that names it is loaded.
            writeDisk("T0.IMG");
            z80 = start("Z80T", Z80_CONFIG);
        }
        return z80;
    }

    /** Writes a disk image into DISKS whose byte i holds i / 256. */
    static void writeDisk(String name) throws Exception {
        byte[] disk = new byte[DISK_SIZE];
        for (int i = 0; i < disk.length; i++) {
            // The cast keeps the low 8 bits: byte 65536 holds 0 again, and the last block, 639,
            // holds 0x7F.
            disk[i] = (byte) (i / 256);
        }
        Files.createDirectories(userPath("DISKS"));
        Files.write(userPath("DISKS", name), disk);
    }

    /** Puts a program at 0 and resets the CPU. */
    static void load(Controller c, String hex) {
        byte[] code = HexFormat.of().parseHex(hex);
        for (int i = 0; i < code.length; i++) {
            c.mem.internalWriteByte(i, code[i]);
        }
        // The reset puts PC back at 0, where the program starts.
        c.cpu.reset();
    }

    /** Loads a program and runs it on the emulation's CPU thread up to its HALT. */
    static void run(Controller c, String hex) throws Exception {
        load(c, hex);
        SwingUtilities.invokeAndWait(() -> {
            c.showTrace(false);
            c.doRun();
        });
        // Done when PC rests on a HALT opcode, 0x76.
        waitFor(() -> c.mem.internalReadByte(c.cpu.getPC()) == 0x76);
        SwingUtilities.invokeAndWait(c::doStop);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 500 polls 10 ms apart, about 5 s. It returns without failing either way.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
    }
}
