/*
 * Checks the configuration checker. Each case writes a text to CT.TXT in the user's NKCEmu/CONFIG
 * folder, has a new Config read and analyse it, and compares the German error or warning text.
 * Invalid lines must give error text, while questionable but usable lines give only warnings.
 */
package NKC;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

class ConfigTest {

    private static Config analyse(String text) throws IOException {
        // Every call overwrites this one file, so the cases depend on running one after another.
        Path p = Paths.get(System.getProperty("user.home"), "NKCEmu", "CONFIG", "CT.TXT");
        Files.createDirectories(p.getParent());
        Files.writeString(p, text);
        Config config = new Config(null);
        // The name is given without the .TXT extension.
        config.readConfigFile("CT");
        config.analyseConfig();
        return config;
    }

    @Test
    void aValidConfigurationHasNeitherErrorsNorWarnings() throws IOException {
        // Comment lines starting with '*' and '//' comments at a line's end must both be accepted
        // without warnings.
        Config c = analyse("* comment\nCPU Z80   // line end comment\nROM 0 0x0FFF P.BIN\nRAM 0x1000 0xFFFF\n"
                + "KEY\nGDP64K\nFLO2 -64\nBP 0x10 0x20\n");
        assertFalse(c.hasErrors(), c.getErrorText());
        assertFalse(c.hasWarnings(), c.getWarnText());
    }

    @Test
    void errorsStopAConfiguration() throws IOException {
        // With no CPU line the whole error text is this single line.
        assertEquals("CPU - Keine Prozessor-Definition vorhanden\n", analyse("RAM 0 0xFFFF\n").getErrorText());
        assertTrue(analyse("CPU 6502\n").getErrorText().startsWith("CPU - Keine gültiger Prozessor"));
        assertTrue(analyse("CPU Z80\nCPU 68008\n").getErrorText().startsWith("CPU - Nur eine"));
        assertTrue(analyse("CPU Z80\nMEMORY 100\n").getErrorText().startsWith("MEMORY"));
        assertTrue(analyse("CPU Z80\nMEMORY 4\n").getErrorText().startsWith("MEMORY"));
        assertTrue(analyse("CPU Z80\nMEMORY\n").getErrorText().startsWith("MEMORY"));
        assertTrue(analyse("CPU 8\n").getErrorText().startsWith("CPU - Keine gültiger Prozessor"));
        assertTrue(analyse("CPU Z80\nRAM 0x2000 0x1000\n").getErrorText().startsWith("RAM - ungültiger"));
        assertTrue(analyse("CPU Z80\nROM 0 P.BIN\n").getErrorText().startsWith("ROM - genau 3"));
        assertTrue(analyse("CPU Z80\nPATCHBYTE 0x10 zz\n").getErrorText().startsWith("PATCHBYTE - ungültige"));
        assertTrue(analyse("CPU Z80\nKEY 1 2\n").getErrorText().startsWith("KEY - maximal 1"));
        assertTrue(analyse("CPU Z80\nGDP64K 5 1\n").getErrorText().startsWith("GDP64K - ungültige Auflösung"));
        assertTrue(analyse("CPU Z80\nGDP64K 1 2 3 4\n").getErrorText().startsWith("GDP64K - maximal 3"));
        // The end 0x9000 lies beyond the overlay's 0x0000-0x7FFF range.
        assertTrue(analyse("CPU Z80\nBANKBOOT\nBOOTROM 0 0x9000 B.BIN\n").getErrorText().startsWith("BOOTROM - Adressen"));
        // every line that activateConfig reads as a number or a file is checked first
        assertTrue(analyse("CPU Z80\nBOOTROM 0 zz B.BIN\n").getErrorText().startsWith("BOOTROM - ungültiger"));
        assertTrue(analyse("CPU Z80\nEEPROM 0 zz E.BIN\n").getErrorText().startsWith("EEPROM - ungültiger"));
        assertTrue(analyse("CPU Z80\nPATCHBOOTBYTE 0x10\n").getErrorText().startsWith("PATCHBOOTBYTE - genau 2"));
        assertTrue(analyse("CPU Z80\nUHR zz\n").getErrorText().startsWith("UHR - ungültige"));
        assertTrue(analyse("CPU Z80\nKEYSWITCH zz\n").getErrorText().startsWith("KEYSWITCH - Ungültige"));
        assertTrue(analyse("CPU Z80\nDISK 0\n").getErrorText().startsWith("DISK - Laufwerk"));
        assertTrue(analyse("CPU Z80\nBP 0x10 zz\n").getErrorText().startsWith("BP - ungültige"));
    }

    @Test
    void warningsOnlyAsk() throws IOException {
        Config c = analyse("CPU Z80\nROM 0x1000 0x1FFF P.BIN\n");
        assertFalse(c.hasErrors());
        assertEquals("ROM - kein ausführbarer Code ab Adresse 0x0000\n", c.getWarnText());
        // BOOTROM without BANKBOOT is only a warning, not an error.
        assertEquals("BOOTROM - benötigt die Baugruppe BANKBOOT\n", analyse("CPU Z80\nBOOTROM 0 0x0FFF B.BIN\n").getWarnText());
        assertEquals("BOOTRAM - RAM ab Adresse 0x0000 macht keinen Sinn\n",
                analyse("CPU Z80\nBANKBOOT\nBOOTRAM 0 0x0FFF\n").getWarnText());
        // The base address is shown as eight hex digits.
        assertEquals("KEY - Basisadresse = 00000010\n", analyse("CPU Z80\nKEY 0x10\n").getWarnText());
        // With BANKBOOT present, ROM that does not start at 0x0000 gives no warning.
        assertFalse(analyse("CPU Z80\nBANKBOOT\nROM 0x1000 0x1FFF P.BIN\n").hasWarnings());
    }
}
