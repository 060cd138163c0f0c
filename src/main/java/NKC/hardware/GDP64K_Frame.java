package NKC.hardware;

import NKC.Frame;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * Registeranzeige der GDP64K: X, Y, CSIZE, CTRL1, CTRL2, DELTAX, DELTAY, Seitenregister und das
 * letzte Kommando.
 */
public class GDP64K_Frame extends JPanel implements Frame {

    private GDP64K gdp;
    private Thread thread;
    private final JTextArea text = new JTextArea();

    public GDP64K_Frame() {
        super(new BorderLayout());
        setBackground(Color.WHITE);
        text.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 11));
        text.setEditable(false);
        text.setFocusable(false);
        add(text, BorderLayout.CENTER);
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
        int x = (gdp.readRegister(8) << 8) | gdp.readRegister(9);
        int y = (gdp.readRegister(10) << 8) | gdp.readRegister(11);
        text.setText(String.format(" X      %03X    Y      %03X%n CTRL1  %02X     CTRL2  %02X%n"
                + " DELTAX %02X     DELTAY %02X%n CSIZE  %02X     PAGE   %02X%n CMD    %02X",
                x, y, gdp.readRegister(1), gdp.readRegister(2), gdp.readRegister(5), gdp.readRegister(7),
                gdp.readRegister(3), gdp.getPage(), gdp.getLastCommand()));
    }

    @Override
    public void setThread(Thread thread) {
        this.thread = thread;
    }

    @Override
    public void startThread() {
        thread.start();
    }

    @Override
    public void stopThread() {
        thread.interrupt();
    }

    @Override
    public void setFrameRate(int ms) {
        ((CPU_Frame_Thread) thread).setFrameRate(ms);
    }

    @Override
    public int getMinWidth() {
        return 512;
    }

    @Override
    public int getMaxWidth() {
        return 512;
    }

    @Override
    public int getAktWidth() {
        return getWidth();
    }

    @Override
    public int getMinHeight() {
        return 256;
    }

    @Override
    public int getMaxHeight() {
        return 256;
    }

    @Override
    public int getAktHeight() {
        return getHeight();
    }
}
