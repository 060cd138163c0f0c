/*
 * Holds two output and two input port values for the IOE board. Writing an output stores it and,
 * when the controller has an IOE window, queues that window's updateDisplay. The input setters
 * only store their values, and the getters return the stored values.
 */
package NKC.hardware;

import NKC.Controller;
import NKC.Hardware;

import javax.swing.SwingUtilities;

/**
 * IOE-Baugruppe: zwei Ausgabeports (LEDs) und zwei Eingabeports (Schalter).
 */
public class IOE implements Hardware {

    private final Controller controller;
    private int out0, out1, in0, in1;
    private int baseaddr;

    public IOE(Controller control) {
        controller = control;
    }

    public void setOut0(int value) {
        out0 = value;
        updateUI();
    }

    public void setOut1(int value) {
        out1 = value;
        updateUI();
    }

    public int getOut0() {
        return out0;
    }

    public int getOut1() {
        return out1;
    }

    public void setIn0(int value) {
        in0 = value;
    }

    public void setIn1(int value) {
        in1 = value;
    }

    public int getIn0() {
        return in0;
    }

    public int getIn1() {
        return in1;
    }

    /**
     * Hilfsmethode zum Aktualisieren der LEDs, falls das Fenster existiert.
     */
    private void updateUI() {
        if (controller.IOE_Frame != null) {
            // invokeLater queues the LED refresh on the Swing event thread instead of running it
            // in the caller's thread.
            SwingUtilities.invokeLater(controller.IOE_Frame::updateDisplay);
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
    }
}
