package NKC.hardware;

/**
 * Registeranzeige der GDP64K: X, Y, CSIZE, CTRL1, CTRL2, DELTAX, DELTAY, Seitenregister und das
 * letzte Kommando.
 */
public class GDP64K_Frame extends CPU_Frame {

    private GDP64K gdp;

    public GDP64K_Frame() {
        super(11);
    }

    /**
     * Setzen der GDP-Referenz
     * @param gdp die GDP64K
     */
    public void attachGDP(GDP64K gdp) {
        this.gdp = gdp;
    }

    @Override
    public void updateDisplay() {
        // Rebuilds the 12-bit position from the register halves, e.g. 0x01 and 0xA3 -> 0x1A3.
        int x = (gdp.readRegister(8) << 8) | gdp.readRegister(9);
        int y = (gdp.readRegister(10) << 8) | gdp.readRegister(11);
        showText(String.format(" X      %03X    Y      %03X%n CTRL1  %02X     CTRL2  %02X%n"
                + " DELTAX %02X     DELTAY %02X%n CSIZE  %02X     PAGE   %02X%n CMD    %02X",
                x, y, gdp.readRegister(1), gdp.readRegister(2), gdp.readRegister(5), gdp.readRegister(7),
                gdp.readRegister(3), gdp.getPage(), gdp.getLastCommand()));
    }
}
