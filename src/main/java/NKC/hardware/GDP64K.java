/*
 * Emulates the graphics processor's registers, its command set and four 512 x 256 pages that store
 * one point per byte. A write to register 0 goes to command, which decodes the byte as a short
 * vector, a character, a long vector or a control code. These draw into the page chosen by bits
 * 4-5 of the page register, using the pen bit, the CTRL2 line pattern and the CSIZE scale. The
 * 12-bit pen position may lie outside the page, where plot drops the points. getDisplayPage hands
 * the page chosen by bits 6-7, or by a fixed override, to the screen window.
 */
package NKC.hardware;

import NKC.Hardware;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 * GDP64K: Grafikprozessor EF9366 mit 64 KByte Bildspeicher, vier Seiten zu 512 x 256 Punkten
 * (Ursprung links unten).
 * <p>
 * Register (Offset zur Basis): 0 Kommando/Status, 1 CTRL1, 2 CTRL2, 3 CSIZE, 5 DELTAX, 7 DELTAY,
 * 8/9 X, A/B Y. Das Seitenregister (Basis - 0x10) wählt mit Bit 4-5 die Schreibseite und mit
 * Bit 6-7 die angezeigte Seite.
 * <p>
 * Richtungscode der Vektoren (Bit 0-2), gegen den Uhrzeigersinn ab +X: 0 +X, 1 +X+Y, 2 +Y,
 * 3 -X+Y, 4 -X, 5 -X-Y, 6 -Y, 7 +X-Y.
 */
public class GDP64K implements Hardware {

    // -----------------------------------------------------------------------------------------
    //  Konstanten
    // -----------------------------------------------------------------------------------------
    public static final int DEFAULT_ADDR = -144;
    public static final int WIDTH = 512;
    public static final int HEIGHT = 256;
    public static final int PAGES = 4;

    /**
     * Step for each direction code, indexed by command bits 0-2. Y grows upward because row 0 of a
     * page is the bottom line.
     */
    private static final int[] DIR_X = {1, 1, 0, -1, -1, -1, 0, 1};
    private static final int[] DIR_Y = {0, 1, 1, 1, 0, -1, -1, -1};
    /**
     * 16-bit dash masks read from the most significant bit on, one bit per plotted step. For
     * example, 0xCCCC gives two points on, then two off.
     */
    private static final int[] LINE_PATTERN = {0xFFFF, 0xCCCC, 0xF0F0, 0xFF18};                 // CTRL2 Bit 0-1
    private static final int STATUS_READY = 0x04;
    private static final int STATUS_VBLANK = 0x02;

    // -----------------------------------------------------------------------------------------
    //  Instanz-Variablen
    // -----------------------------------------------------------------------------------------
    private final byte[][] pages = new byte[PAGES][WIDTH * HEIGHT];
    /** Zeichensätze 0 (Standard, Kleinbuchstaben als Grossbuchstaben) und 1 (Kleinbuchstaben), je 96 Zeichen 5 x 8. */
    private final boolean[][][] glyphs = new boolean[2][96][];
    private int charSet;
    /**
     * Value that CSIZE returns to on reset and on control code 0x07. The default 0x11 means scale
     * 1 in both directions.
     */
    private int csize0 = 0x11;
    /**
     * X and Y are 12-bit pen coordinates (0-0xFFF). CTRL1 bit 0 lowers the pen, and bit 1 selects
     * pen (1) or eraser (0).
     */
    private int ctrl1, ctrl2, csize, deltax, deltay, x, y;
    private int page;
    private int lastCommand;
    /**
     * -1 means the displayed page follows the page register. Any other value is a byte offset that
     * fixes the displayed page.
     */
    private int readBaseOverride = -1;
    private int baseaddr;

    public GDP64K() {
        makeGlyphs();
        reset();
    }

    // -----------------------------------------------------------------------------------------
    //  Register
    // -----------------------------------------------------------------------------------------

    public int readRegister(int reg) {
        switch (reg) {
            case 0:
                // Microseconds within a 20 ms frame. The first 1600 µs count as vertical blanking,
                // so a frame time of 1500 yields status 0x06 and 1700 yields 0x04. READY is always
                // set because every command completes inside writeRegister.
                long frameTime = (System.nanoTime() / 1000) % 20000;                             // 50 Hz
                return STATUS_READY | (frameTime < 1600 ? STATUS_VBLANK : 0);
            case 1: return ctrl1;
            case 2: return ctrl2;
            case 3: return csize;
            case 5: return deltax;
            case 7: return deltay;
            // Coordinates are read back split into a high nibble and a low byte.
            case 8: return (x >> 8) & 0x0F;
            case 9: return x & 0xFF;
            case 10: return (y >> 8) & 0x0F;
            case 11: return y & 0xFF;
            default: return 0;
        }
    }

    public void writeRegister(int reg, int value) {
        switch (reg) {
            case 0: command(value); break;
            case 1: ctrl1 = value; break;
            case 2: ctrl2 = value; break;
            case 3: csize = value; break;
            case 5: deltax = value; break;
            case 7: deltay = value; break;
            case 8: x = ((value & 0x0F) << 8) | (x & 0xFF); break;
            // A low-byte write keeps the high nibble written through register 8 or 10, and the
            // high write keeps the low byte, so the two halves can come in either order.
            case 9: x = (x & 0xF00) | value; break;
            case 10: y = ((value & 0x0F) << 8) | (y & 0xFF); break;
            case 11: y = (y & 0xF00) | value; break;
            default: break;
        }
    }

    public int getPage() {
        return page;
    }

    public void setPage(int value) {
        page = value;
    }

    public int getLastCommand() {
        return lastCommand;
    }

    // -----------------------------------------------------------------------------------------
    //  Kommandos
    // -----------------------------------------------------------------------------------------

    private void command(int cmd) {
        lastCommand = cmd;
        // Ranges are tested from the top down: 0x80-0xFF is a short vector, 0x20-0x7F a character,
        // 0x18-0x1F a vector with both lengths from DELTAX, 0x10-0x17 a vector with DELTAX and
        // DELTAY, and anything lower a control code. For example, 0xA1 is a short vector with dX =
        // 1, dY = 0 and direction 1.
        if (cmd >= 0x80) {
            // Kurzvektor: Bit 5-6 dX, Bit 3-4 dY, Bit 0-2 Richtung
            vector((cmd >> 5) & 3, (cmd >> 3) & 3, cmd & 7);
        } else if (cmd >= 0x20) {
            drawChar(cmd);
        } else if (cmd >= 0x18) {
            // Spezialvektor: dY = dX
            vector(deltax, deltax, cmd & 7);
        } else if (cmd >= 0x10) {
            vector(deltax, deltay, cmd & 7);
        } else {
            control(cmd);
        }
    }

    private void control(int cmd) {
        switch (cmd) {
            // Codes 0x00-0x03 only change CTRL1 bits, so they affect later drawing but move
            // nothing.
            case 0x00: ctrl1 |= 0x02; break;                                                      // Schreibstift
            case 0x01: ctrl1 &= ~0x02; break;                                                     // Radierer
            case 0x02: ctrl1 |= 0x01; break;                                                      // Stift ab
            case 0x03: ctrl1 &= ~0x01; break;                                                     // Stift hoch
            case 0x04: fill(0); break;                                                            // Bildschirm löschen
            case 0x05: x = 0; y = 0; break;                                                       // X, Y = 0
            case 0x06: x = 0; y = 0; fill(0); break;                                              // X, Y = 0 und löschen
            // A full reset clears the write page and the drawing registers, but leaves the page
            // register, the other pages and the character set unchanged.
            case 0x07: fill(0); ctrl1 = 0; ctrl2 = 0; deltax = 0; deltay = 0; x = 0; y = 0;
                csize = csize0; break;                                                            // alles zurücksetzen
            case 0x0A: block(5, 8); break;                                                        // 5 x 8 Block
            case 0x0B: block(4, 4); break;                                                        // 4 x 4 Block
            // Fills with the current pen value: all 1 in pen mode, all 0 in eraser mode.
            case 0x0C: fill(pen()); break;                                                        // Bildschirm füllen
            case 0x0D: x = 0; break;
            case 0x0E: y = 0; break;
            default: break;                                                                       // Lichtgriffel, DMA
        }
    }

    /**
     * Returns 1 when CTRL1 bit 1 selects the pen and 0 for the eraser. This is the value plot
     * writes into each point.
     */
    private int pen() {
        return (ctrl1 & 0x02) >> 1;
    }

    private void fill(int value) {
        java.util.Arrays.fill(writePage(), (byte) value);
    }

    /**
     * Bits 4-5 of the page register pick the page that every drawing operation writes. For
     * example, 0x20 selects page 2.
     */
    private byte[] writePage() {
        return pages[(page >> 4) & 3];
    }

    /**
     * Clips point by point: coordinates outside 0-511 or 0-255 are ignored, so vectors and
     * characters may run partly off the page.
     */
    private void plot(byte[] target, int px, int py, int value) {
        if (px >= 0 && px < WIDTH && py >= 0 && py < HEIGHT) {
            target[py * WIDTH + px] = (byte) value;
        }
    }

    /** Vektor von (X,Y) um (dx,dy) in Richtung dir; gezeichnet wird nur mit abgesenktem Stift. */
    private void vector(int dx, int dy, int dir) {
        // The end point is kept unmasked so that line can clip negative coordinates, and only the
        // stored position wraps to 12 bits. For example, X = 5 moved 10 in direction 4 draws
        // toward -5 and leaves X = 0xFFB.
        int x1 = x + DIR_X[dir] * dx;
        int y1 = y + DIR_Y[dir] * dy;
        // With the pen raised, nothing is drawn but the position still moves.
        if ((ctrl1 & 0x01) != 0) {
            line(x, y, x1, y1);
        }
        x = x1 & 0xFFF;
        y = y1 & 0xFFF;
    }

    /**
     * Bresenham line that plots both end points. The step counter covers every point, so the dash
     * pattern continues along the whole line.
     */
    private void line(int x0, int y0, int x1, int y1) {
        byte[] target = writePage();
        int value = pen();
        int pattern = LINE_PATTERN[ctrl2 & 3];
        int sx = Integer.signum(x1 - x0), sy = Integer.signum(y1 - y0);
        int ax = Math.abs(x1 - x0), ay = Math.abs(y1 - y0);
        // err tracks the distance from the ideal line. Each step moves in X, in Y or diagonally,
        // depending on how 2*err compares with -ay and ax.
        int err = ax - ay;
        for (int step = 0; ; step++) {
            if ((pattern & (0x8000 >> (step & 15))) != 0) {
                plot(target, x0, y0, value);
            }
            if (x0 == x1 && y0 == y1) {
                break;
            }
            int e2 = 2 * err;
            if (e2 > -ay) {
                err -= ay;
                x0 += sx;
            }
            if (e2 < ax) {
                err += ax;
                y0 += sy;
            }
        }
    }

    private int scaleX() {
        // The high nibble of CSIZE is the horizontal factor, with 0 standing for 16. CSIZE 0x23
        // gives a width factor of 2.
        int s = (csize >> 4) & 0x0F;
        return (s == 0) ? 16 : s;
    }

    private int scaleY() {
        // The low nibble is the vertical factor, with 0 again meaning 16. CSIZE 0x23 gives a
        // height factor of 3.
        int s = csize & 0x0F;
        return (s == 0) ? 16 : s;
    }

    /** Zeichen 0x20-0x7F in der 5 x 8 Matrix, vergrössert nach CSIZE; X rückt um 6 Punkte weiter. */
    private void drawChar(int code) {
        // command passes only 0x20-0x7F, so the index stays within the 96 glyphs.
        boolean[] glyph = glyphs[charSet][code - 0x20];
        byte[] target = writePage();
        int value = pen();
        int sx = scaleX(), sy = scaleY();
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 5; col++) {
                // Only set matrix points are plotted, so the background keeps whatever the page
                // already holds.
                if (glyph[row * 5 + col]) {
                    for (int i = 0; i < sx; i++) {
                        for (int j = 0; j < sy; j++) {
                            // Glyph row 0 is the top line, but the page origin is bottom-left, so
                            // row r is drawn (7 - r) * sy above Y.
                            plot(target, x + col * sx + i, y + (7 - row) * sy + j, value);
                        }
                    }
                }
            }
        }
        // Advancing six cells leaves one blank column. At scale 2, X grows by 12.
        x = (x + 6 * sx) & 0xFFF;
    }

    private void block(int w, int h) {
        byte[] target = writePage();
        int value = pen();
        // The block covers w x h cells scaled by CSIZE, starting at X, Y and growing up and to the
        // right. X then moves one extra cell, for example 6 points for the 5 x 8 block at scale 1.
        for (int i = 0; i < w * scaleX(); i++) {
            for (int j = 0; j < h * scaleY(); j++) {
                plot(target, x + i, y + j, value);
            }
        }
        x = (x + (w + 1) * scaleX()) & 0xFFF;
    }

    /**
     * Zeichnet die Zeichen 0x20-0x7F einmal mit der Monospace-Schrift des Rechners in ein
     * 20 x 32 Raster (Versalhöhe 7 Zeilen, Breite des 'M' 5 Spalten) und verkleinert sie auf die
     * 5 x 8 Matrix.
     */
    private void makeGlyphs() {
        final int scale = 4;
        BufferedImage img = new BufferedImage(5 * scale, 8 * scale, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        Font font = new Font(Font.MONOSPACED, Font.PLAIN, 100);
        FontRenderContext frc = g.getFontRenderContext();
        // The cap height of 'H' and the box of 'M' measure the font once, so every character uses
        // the same transform.
        Rectangle2D cap = font.createGlyphVector(frc, "H").getVisualBounds();
        Rectangle2D wide = font.createGlyphVector(frc, "M").getVisualBounds();
        AffineTransform fit = new AffineTransform();
        // The transforms act on each point in reverse order of the calls. First the left edge of
        // 'M' moves to 0, then the scale maps the M width to 20 and the cap height to 28 pixels.
        // Finally the baseline moves down to y = 28, leaving the bottom 4-pixel row for
        // descenders.
        fit.translate(0, 7 * scale);
        fit.scale(5 * scale / wide.getWidth(), 7 * scale / cap.getHeight());
        fit.translate(-wide.getX(), 0);
        for (int set = 0; set < 2; set++) {
            for (int code = 0x20; code < 0x80; code++) {
                // Set 0 draws lowercase codes with the uppercase shape.
                char c = (set == 0) ? Character.toUpperCase((char) code) : (char) code;
                g.setColor(Color.BLACK);
                g.fillRect(0, 0, img.getWidth(), img.getHeight());
                g.setColor(Color.WHITE);
                g.fill(fit.createTransformedShape(font.createGlyphVector(frc, String.valueOf(c)).getOutline()));
                boolean[] glyph = new boolean[40];
                for (int row = 0; row < 8; row++) {
                    for (int col = 0; col < 5; col++) {
                        int lit = 0;
                        for (int i = 0; i < scale; i++) {
                            for (int j = 0; j < scale; j++) {
                                // Counts the bright pixels of each 4 x 4 cell through the blue
                                // channel, since glyphs are drawn white on black. A cell is set
                                // when at least 7 of its 16 pixels are lit.
                                lit += ((img.getRGB(col * scale + i, row * scale + j) & 0xFF) > 127) ? 1 : 0;
                            }
                        }
                        glyph[row * 5 + col] = lit >= 7;
                    }
                }
                glyphs[set][code - 0x20] = glyph;
            }
        }
        g.dispose();
    }

    // -----------------------------------------------------------------------------------------
    //  Anzeige
    // -----------------------------------------------------------------------------------------

    /**
     * @return die Punkte der angezeigten Seite (oder der fest gewählten), Zeile 0 unten
     */
    public byte[] getDisplayPage() {
        // The override offset divided by 0x4000 gives page 0-3, so 0x8000 shows page 2. Without an
        // override, bits 6-7 of the page register decide: 0x40 shows page 1 while drawing may go
        // to another page.
        int shown = (readBaseOverride >= 0) ? readBaseOverride / 0x4000 : (page >> 6) & 3;
        return pages[shown];
    }

    /**
     * @param offset -1 für die vom Programm gewählte Seite, sonst 0x0000, 0x4000, 0x8000 oder 0xC000
     */
    public void setReadBaseOverride(int offset) {
        readBaseOverride = offset;
    }

    public void setCharSet(int set) {
        charSet = set;
    }

    public void setCSize0(int value) {
        // Sets both the reset value and the current CSIZE, so the change takes effect immediately.
        csize0 = value;
        csize = value;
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
        // Clears the registers and the page register, but not the page contents, the character set
        // or the display override.
        ctrl1 = 0;
        ctrl2 = 0;
        deltax = 0;
        deltay = 0;
        x = 0;
        y = 0;
        csize = csize0;
        page = 0;
        lastCommand = 0;
    }
}
