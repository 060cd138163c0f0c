/*
 * Tests the GDP64K graphics card through ports 0x70-0x7B and the page register at 0x60. Most tests
 * use a standalone card reached via a private port table; one runs a Z80 program in a full
 * machine. Results are checked by counting nonzero bytes in a displayed page, which has one byte
 * per pixel, WIDTH to a row, and by reading back the X and Y registers.
 */
package NKC;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import NKC.hardware.GDP64K;
import NKC.hardware.GDP64K_Driver;
import NKC.memory.InOutHandler;

import org.junit.jupiter.api.Test;

class GDP64KTest {

    /** Clears, draws a vector (10,10)+(200,100), a short vector +3, "NKC 123" at (20,150) CSIZE 22h, then '2' into page 2 and shows it. */
    static final String PICTURE = "3100f0afd3603e07cd59003e03d3713e0ad379d37b3ec8d3753e64d3773e11cd59003ee0cd59003e22d373"
            + "3e14d3793e96d37b2164007eb72806cd59002318f63e10d3603e04cd59003e64d379d37b3e32cd59003e50d36076f5db70e60428faf1"
            + "d370c94e4b432031323300";

    private final GDP64K gdp = new GDP64K();
    private final InOutHandler io = new InOutHandler(256);

    GDP64KTest() {
        io.setIO(0x70, new GDP64K_Driver(gdp, io.iohandlers));
    }

    private static boolean lit(byte[] page, int x, int y) {
        return page[y * GDP64K.WIDTH + x] != 0;
    }

    /**
     * Counts lit pixels in the half-open rectangle x0..x1-1 by y0..y1-1.
     */
    private static int litIn(byte[] page, int x0, int y0, int x1, int y1) {
        int n = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                n += lit(page, x, y) ? 1 : 0;
            }
        }
        return n;
    }

    /**
     * X is a 16-bit register, with the high byte at 0x78 and the low byte at 0x79; Y uses 0x7A and
     * 0x7B the same way.
     */
    private int x() {
        return (io.readPort(0x78) << 8) | io.readPort(0x79);
    }

    private int y() {
        return (io.readPort(0x7A) << 8) | io.readPort(0x7B);
    }

    private void moveTo(int x, int y) {
        // Ports keep only the low 8 bits, so x >> 8 and x give the two register bytes.
        io.writePort(0x78, x >> 8);
        io.writePort(0x79, x);
        io.writePort(0x7A, y >> 8);
        io.writePort(0x7B, y);
    }

    @Test
    void aProgramDrawsTextVectorsAndChoosesThePage() throws Exception {
        Controller c = TestMachine.z80();
        TestMachine.run(c, PICTURE);
        byte[] shown = c.gdp.getDisplayPage();
        assertTrue(litIn(shown, 100, 100, 112, 116) > 5);              // '2' on page 2
        assertEquals(0, litIn(shown, 0, 0, 512, 99));
        c.fixScreen("1");
        byte[] first = c.gdp.getDisplayPage();
        // The vector from (10,10) by (200,100) passes (110,60) and ends at (210,110); the short +3
        // vector reaches 213.
        assertTrue(lit(first, 10, 10) && lit(first, 110, 60) && lit(first, 210, 110) && lit(first, 213, 110));
        // 84 pixels for seven characters is 12 each, a 6-pixel cell doubled; the height of 16 is 8
        // doubled.
        assertTrue(litIn(first, 20, 150, 104, 166) > 40);              // seven characters, 2 x 2
        assertEquals(0, litIn(first, 104, 150, 512, 256));
        c.fixScreen("AUTO");
        // AUTO returns to the page the program chose, the same array as before.
        assertTrue(c.gdp.getDisplayPage() == shown);
    }

    @Test
    void controlCommandsClearHomeAndReset() {
        gdp.setCSize0(0x21);
        io.writePort(0x71, 0x03);
        io.writePort(0x73, 0x44);
        moveTo(5, 6);
        io.writePort(0x70, 0x80);                                       // a dot
        assertTrue(lit(gdp.getDisplayPage(), 5, 6));
        assertEquals(0x04, io.readPort(0x70) & 0x04);                   // ready
        io.writePort(0x70, 0x04);
        assertEquals(0, litIn(gdp.getDisplayPage(), 0, 0, 512, 256));
        assertEquals(5, x());
        io.writePort(0x70, 0x05);
        assertEquals(0, x() + y());
        io.writePort(0x70, 0x0C);                                       // fill with the pen
        assertTrue(lit(gdp.getDisplayPage(), 511, 255));
        moveTo(7, 8);
        io.writePort(0x70, 0x06);
        // The three values are never negative, so a zero sum proves X, Y and the lit count are all
        // 0.
        assertEquals(0, x() + y() + litIn(gdp.getDisplayPage(), 0, 0, 512, 256));
        io.writePort(0x70, 0x07);
        // Reset restores CSIZE to the value given by setCSize0, not the 0x44 written to the port.
        assertEquals(0x21, io.readPort(0x73));
        assertEquals(0, io.readPort(0x71));
    }

    @Test
    void vectorsGoInTheirEightDirections() {
        int[][] ends = {{4, 0}, {4, 2}, {0, 2}, {-4, 2}, {-4, 0}, {-4, -2}, {0, -2}, {4, -2}};
        io.writePort(0x75, 4);
        io.writePort(0x77, 2);
        for (int dir = 0; dir < 8; dir++) {
            moveTo(100, 100);
            io.writePort(0x70, 0x10 + dir);
            assertEquals(100 + ends[dir][0], x(), "x, direction " + dir);
            assertEquals(100 + ends[dir][1], y(), "y, direction " + dir);
        }
        moveTo(100, 100);
        io.writePort(0x70, 0x18 + 5);                                   // special vector: dY = dX
        assertEquals(96, x());
        assertEquals(96, y());
        // 0xC9: bits 5-6 hold the X length 2, bits 3-4 hold the Y length 1, and direction 1 steps
        // +X,+Y from (96,96).
        io.writePort(0x70, 0x80 | (2 << 5) | (1 << 3) | 1);             // short vector +2,+1
        assertEquals(98, x());
        assertEquals(97, y());
    }

    @Test
    void penUpMovesOnlyAndTheEraserClears() {
        io.writePort(0x75, 50);
        moveTo(10, 10);
        io.writePort(0x70, 0x10);                                       // pen up after reset
        assertEquals(0, litIn(gdp.getDisplayPage(), 0, 0, 512, 256));
        io.writePort(0x70, 0x00);
        io.writePort(0x70, 0x02);
        moveTo(10, 10);
        io.writePort(0x70, 0x10);
        // A length of 50 lights 51 pixels, from x 10 to 60, both ends included.
        assertEquals(51, litIn(gdp.getDisplayPage(), 0, 10, 512, 11));
        io.writePort(0x70, 0x01);
        moveTo(20, 10);
        io.writePort(0x70, 0x10);
        // Erasing from 20 to 70 clears 20..60 of the line and leaves 10..19, 10 pixels.
        assertEquals(10, litIn(gdp.getDisplayPage(), 0, 10, 512, 11));
        io.writePort(0x72, 0x01);                                       // dotted
        io.writePort(0x70, 0x00);
        moveTo(10, 20);
        io.writePort(0x70, 0x10);
        // The dotted line lights 26 of its 51 positions.
        assertEquals(26, litIn(gdp.getDisplayPage(), 0, 20, 512, 21));
    }

    @Test
    void charactersAreScaledByCsizeAndGoToTheWritePage() {
        io.writePort(0x71, 0x03);
        io.writePort(0x73, 0x31);                                       // 3 wide, 1 high
        moveTo(40, 40);
        io.writePort(0x70, 'H');
        // The cell is 6 pixels times width 3, so X moves from 40 to 58.
        assertEquals(58, x());
        assertTrue(litIn(gdp.getDisplayPage(), 40, 40, 55, 48) > 10);
        assertEquals(0, litIn(gdp.getDisplayPage(), 0, 48, 512, 256));
        io.writePort(0x60, 0x20);                                       // write page 3, show page 1
        io.writePort(0x70, 'H');
        assertEquals(0, litIn(gdp.getDisplayPage(), 58, 0, 512, 256));
        assertEquals(0x20, io.readPort(0x60));
        gdp.setReadBaseOverride(0x8000);
        // Reading from base 0x8000 shows the write page, where the second H starts at 58 and the
        // first H is absent.
        assertTrue(litIn(gdp.getDisplayPage(), 58, 40, 73, 48) > 10);
        assertFalse(lit(gdp.getDisplayPage(), 45, 44));
    }
}
