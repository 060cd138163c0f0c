/*
 * Emulates the floppy controller at register level. The CPU reaches it through readRegister and
 * writeRegister; a command written to register 0 either moves a drive's head or prepares a sector
 * in buffer, whose bytes then pass one by one through register 3 while DRQ is set. Each disk is
 * held whole in memory, and a written sector goes both into that copy and into its file at once.
 * headTrack is where each drive's head really is, while track, sector and side are what the
 * program set; a sector is found only when track matches headTrack.
 */
package NKC.hardware;

import NKC.Constants;
import NKC.Controller;
import NKC.Hardware;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import javax.swing.SwingUtilities;

/**
 * Floppy-Baugruppe FLO2: Controller im Stil des WD1793 für vier Laufwerke.
 * <p>
 * Disketten sind .IMG-Dateien: reine Sektorabzüge, Spur für Spur, je Spur erst Seite 0, dann
 * Seite 1, Sektoren ab 1. Das Format ergibt sich aus der Dateigrösse (GEOMETRIES).
 * Register (Offset zur Basis): 0 Kommando/Status, 1 Spur, 2 Sektor, 3 Daten,
 * 4 Auswahl (Bit 0-3 Laufwerk 0-3, Bit 4 Seite).
 */
public class FLO2 implements Hardware {

    // -----------------------------------------------------------------------------------------
    //  Konstanten
    // -----------------------------------------------------------------------------------------
    public static final int DEFAULT_ADDR = -64;
    /**
     * Drive numbers 0-3 index every per-drive array.
     */
    public static final int DRIVES = 4;

    /** Unterstützte Formate: Spuren, Seiten, Sektoren je Spur, Bytes je Sektor. */
    public static final int[][] GEOMETRIES = {
        {80, 2, 5, 1024},                                                                         // 800 KByte
        {80, 2, 16, 256},                                                                         // 640 KByte
        {80, 1, 5, 1024},                                                                         // 400 KByte
        {40, 2, 16, 256},                                                                         // 320 KByte
        {40, 1, 16, 256},                                                                         // 160 KByte
        {77, 1, 26, 128},                                                                         // 8 Zoll SD
    };

    /**
     * Status bits; NOT_READY is added on each status read while the selected drive is empty.
     */
    private static final int BUSY = 0x01, DRQ = 0x02, TRACK0 = 0x04, NOT_FOUND = 0x10,
            HEAD_LOADED = 0x20, WRITE_PROTECT = 0x40, NOT_READY = 0x80;

    // -----------------------------------------------------------------------------------------
    //  Instanz-Variablen
    // -----------------------------------------------------------------------------------------
    private final Controller controller;
    private final File[] files = new File[DRIVES];
    private final byte[][] images = new byte[DRIVES][];
    private final int[][] geometry = new int[DRIVES][];
    /**
     * Head position per drive, kept when another drive is selected; the track register is shared
     * by all drives.
     */
    private final int[] headTrack = new int[DRIVES];
    private int drive, side;
    private int status, track, sector, data;
    /**
     * Direction of the last step, +1 toward higher tracks or -1 toward lower; a plain Step repeats
     * it.
     */
    private int stepDirection = 1;
    private byte[] buffer;                                                                      // aktueller Sektor
    private int bufferPos;
    /**
     * writing and multiple record the running command; bufferPos is the next byte in buffer.
     */
    private boolean writing, multiple;
    private int baseaddr;

    public FLO2(Controller control) {
        controller = control;
    }

    // -----------------------------------------------------------------------------------------
    //  Disketten
    // -----------------------------------------------------------------------------------------

    /**
     * Legt eine Diskette ein.
     * @param path Pfad der .IMG-Datei; ein relativer Pfad gilt unterhalb von ~/NKCEmu
     * @param drive Laufwerk 0-3
     */
    public void loadFile(String path, int drive) {
        File file = new File(path);
        if (!file.isAbsolute()) {
            file = new File(System.getProperty("user.home") + File.separator + Constants.USER_DATA_FOLDER, path);
        }
        try {
            byte[] image = Files.readAllBytes(file.toPath());
            // The format is chosen by exact file size, first match wins; 80 * 2 * 5 * 1024 =
            // 819200 bytes picks the first row.
            for (int[] g : GEOMETRIES) {
                if (g[0] * g[1] * g[2] * g[3] == image.length) {
                    files[drive] = file;
                    images[drive] = image;
                    geometry[drive] = g;
                    updateUI();
                    return;
                }
            }
            // On an unknown size or a read error the drive keeps whatever it held before.
            System.err.println("FLO2: unbekanntes Diskettenformat " + file);
        } catch (IOException e) {
            System.err.println("#### Fehler beim Lesen von " + file);
        }
    }

    public void ejectDisk(int drive) {
        files[drive] = null;
        images[drive] = null;
        geometry[drive] = null;
        updateUI();
    }

    /** @return der Dateiname der Diskette im Laufwerk oder null */
    public String getFileName(int drive) {
        return (files[drive] == null) ? null : files[drive].getName();
    }

    public int getHeadTrack(int drive) {
        return headTrack[drive];
    }

    public int getSector() {
        return sector;
    }

    // -----------------------------------------------------------------------------------------
    //  Register
    // -----------------------------------------------------------------------------------------

    public int readRegister(int reg) {
        switch (reg) {
            case 0:
                // NOT_READY is computed on each read, so ejecting a disk shows at once.
                return status | ((images[drive] == null) ? NOT_READY : 0);
            case 1:
                return track;
            case 2:
                return sector;
            case 3:
                // A byte is taken from buffer only during a read transfer; otherwise the last data
                // value is returned again. With 256-byte sectors the 256th read ends the sector.
                if ((status & DRQ) != 0 && !writing) {
                    data = buffer[bufferPos++] & 0xFF;
                    if (bufferPos == buffer.length) {
                        sectorDone();
                    }
                }
                return data;
            default:
                return 0xFF;
        }
    }

    public void writeRegister(int reg, int value) {
        switch (reg) {
            case 0:
                command(value);
                break;
            case 1:
                track = value;
                break;
            case 2:
                sector = value;
                break;
            case 3:
                data = value;
                // data is stored in any case, as it is also the target of Seek.
                if ((status & DRQ) != 0 && writing) {
                    buffer[bufferPos++] = (byte) value;
                    if (bufferPos == buffer.length) {
                        // writeSector must run before sectorDone, which advances the sector
                        // register that the file offset is computed from.
                        writeSector();
                        sectorDone();
                    }
                }
                break;
            case 4:
                // The lowest set bit among 0-3 picks the drive; OR-ing 0x10 caps the count at 4,
                // which & 3 turns into drive 0 when no drive bit is set. Example: 0x14 selects
                // drive 2, side 1.
                drive = Integer.numberOfTrailingZeros(value | 0x10) & 0x03;
                side = (value >> 4) & 1;
                break;
            default:
                break;
        }
    }

    // -----------------------------------------------------------------------------------------
    //  Kommandos
    // -----------------------------------------------------------------------------------------

    private void command(int cmd) {
        // Force Interrupt works even while busy and ends any transfer by replacing status with one
        // without BUSY and DRQ.
        if ((cmd & 0xF0) == 0xD0) {                                                                // Force Interrupt
            status = typeOneStatus();
            return;
        }
        if ((status & BUSY) != 0) {
            return;                                                                                // nur Force Interrupt bricht ab
        }
        if (cmd < 0x80) {
            typeOne(cmd);
        } else if (images[drive] == null) {
            status = NOT_READY;
        } else if ((cmd & 0xE0) == 0x80) {
            // Bit 4 asks for several sectors in a row.
            startTransfer(false, (cmd & 0x10) != 0);                                                // Read Sector
        } else if ((cmd & 0xE0) == 0xA0) {
            startTransfer(true, (cmd & 0x10) != 0);                                                 // Write Sector
        } else if ((cmd & 0xF0) == 0xC0) {
            readAddress();
        }
        updateUI();
    }

    /** Restore, Seek, Step, Step-In, Step-Out (mit Spur-Aktualisierung bei gesetztem Bit 4). */
    private void typeOne(int cmd) {
        switch (cmd >> 4) {
            case 0:                                                                                 // Restore
                headTrack[drive] = 0;
                track = 0;
                break;
            case 1:                                                                                 // Seek
                // The head moves by the distance from the track register to the target in data,
                // not below 0: head 5, track 5, data 20 moves it to 20.
                headTrack[drive] = Math.max(0, headTrack[drive] + data - track);
                track = data;
                break;
            default:                                                                                // Step
                // 0x60-0x7F steps out (-1), 0x40-0x5F steps in (+1), 0x20-0x3F keeps the last
                // direction.
                if (cmd >= 0x60) {
                    stepDirection = -1;
                } else if (cmd >= 0x40) {
                    stepDirection = 1;
                }
                headTrack[drive] = Math.max(0, headTrack[drive] + stepDirection);
                if ((cmd & 0x10) != 0) {
                    // Bit 4 also steps the track register, kept to 8 bits.
                    track = (track + stepDirection) & 0xFF;
                }
                break;
        }
        status = typeOneStatus();
        // Verify: die Spur muss auf der Diskette existieren
        if ((cmd & 0x04) != 0 && (images[drive] == null || track != headTrack[drive] || track >= geometry[drive][0])) {
            status |= NOT_FOUND;
        }
    }

    private int typeOneStatus() {
        // The head always counts as loaded; write protection follows whether the file can be
        // written.
        return HEAD_LOADED | (headTrack[drive] == 0 ? TRACK0 : 0)
                | ((images[drive] != null && !files[drive].canWrite()) ? WRITE_PROTECT : 0);
    }

    /** @return Dateiposition des Sektors oder -1, wenn er nicht existiert */
    private int sectorOffset() {
        int[] g = geometry[drive];
        int t = headTrack[drive];
        // Sectors count from 1, and the side must exist on the disk.
        if (track != t || t >= g[0] || side >= g[1] || sector < 1 || sector > g[2]) {
            return -1;
        }
        // Example at 640 KB (80, 2, 16, 256): track 3, side 1, sector 5 gives ((3 * 2 + 1) * 16 +
        // 4) * 256 = 29696.
        return ((t * g[1] + side) * g[2] + sector - 1) * g[3];
    }

    private void startTransfer(boolean write, boolean multi) {
        writing = write;
        multiple = multi;
        // Write protection is checked on the file at each write command, so a file made read-only
        // later is refused.
        if (write && !files[drive].canWrite()) {
            status = WRITE_PROTECT;
            return;
        }
        loadSector();
    }

    private void loadSector() {
        int offset = sectorOffset();
        if (offset < 0) {
            status = NOT_FOUND;
            return;
        }
        int size = geometry[drive][3];
        buffer = new byte[size];
        // For a write the buffer starts zeroed and the CPU fills it through register 3.
        if (!writing) {
            System.arraycopy(images[drive], offset, buffer, 0, size);
        }
        bufferPos = 0;
        // BUSY blocks all commands but Force Interrupt until the last byte has passed.
        status = BUSY | DRQ;
    }

    /** Ende eines Sektors: bei Mehrfachbefehlen folgt der nächste, sonst ist der Befehl fertig. */
    private void sectorDone() {
        // Clearing status ends the command unless multiple is set; then loadSector either starts
        // the next sector or, past the last one, sets NOT_FOUND.
        status = 0;
        if (multiple) {
            sector++;
            loadSector();                                                                          // Ende der Spur: Sektor nicht gefunden
        }
        updateUI();
    }

    private void writeSector() {
        int offset = sectorOffset();
        System.arraycopy(buffer, 0, images[drive], offset, buffer.length);
        try (RandomAccessFile raf = new RandomAccessFile(files[drive], "rw")) {
            raf.seek(offset);
            raf.write(buffer);
        } catch (IOException e) {
            System.err.println("#### Fehler beim Schreiben von " + files[drive]);
        }
    }

    /** Read Address: Spur, Seite, Sektor, Längencode und zwei CRC-Bytes. */
    private void readAddress() {
        int[] g = geometry[drive];
        // Size code from bytes per sector: 128 gives 0, 256 gives 1, 1024 gives 3 (1024 >> 7 = 8,
        // three trailing zeros).
        int length = Integer.numberOfTrailingZeros(g[3] >> 7);
        // Sector field fixed at 1 and both CRC bytes zero.
        buffer = new byte[]{(byte) headTrack[drive], (byte) side, 1, (byte) length, 0, 0};
        sector = headTrack[drive];
        bufferPos = 0;
        writing = false;
        multiple = false;
        status = BUSY | DRQ;
    }

    /**
     * Hilfmethode zum Aktualisieren der Anzeige, falls das Fenster existiert.
     */
    private void updateUI() {
        if (controller.FLO2_Frame != null) {
            SwingUtilities.invokeLater(controller.FLO2_Frame::updateDisplay);
        }
    }

    @Override
    public void setBaseAddr(int addr) {
        baseaddr = addr;
    }

    @Override
    public int getBaseAddr() {
        return baseaddr;
    }

    @Override
    public void reset() {
        // Disks, head positions and the step direction survive a reset.
        status = 0;
        track = 0;
        sector = 1;
        drive = 0;
        side = 0;
    }
}
