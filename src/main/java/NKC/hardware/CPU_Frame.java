/*
 * Shows the 68000/68008 registers as text in a panel fixed at 512 by 256 pixels, refreshed by the
 * thread handed in through setThread. attachCPU must come before the first updateDisplay, and
 * setThread before startThread, stopThread or setFrameRate, since these use the fields unchecked;
 * setFrameRate also needs a CPU_Frame_Thread.
 */
package NKC.hardware;

import NKC.Cpu;
import NKC.Frame;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.JPanel;
import javax.swing.JTextArea;

import m68k.impl.m68kCore;

/**
 * Registeranzeige des 68000/68008: D0-D7, A0-A7, PC, SR, USP und SSP. Basis der übrigen
 * Registeranzeigen (Z80, GDP64K): ein Textfeld, das ein CPU_Frame_Thread erneuert.
 */
public class CPU_Frame extends JPanel implements Frame {

    private m68kCore cpu;
    private Thread thread;
    private final JTextArea text = new JTextArea();

    public CPU_Frame() {
        this(10);
    }

    protected CPU_Frame(int fontSize) {
        super(new BorderLayout());
        setBackground(Color.WHITE);
        text.setFont(new Font(Font.MONOSPACED, Font.PLAIN, fontSize));
        text.setEditable(false);
        text.setFocusable(false);
        add(text, BorderLayout.CENTER);
    }

    /**
     * Setzen der CPU-Referenz
     * @param cpu ein 68000 oder 68008
     */
    public void attachCPU(Cpu cpu) {
        // Throws ClassCastException unless the Cpu is an m68kCore.
        this.cpu = (m68kCore) cpu;
    }

    @Override
    public void updateDisplay() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            // One line per register number, Dn beside An, each as eight hex digits.
            sb.append(String.format(" D%d %08X   A%d %08X%n", i, cpu.getDataRegister(i), i, cpu.getAddrRegister(i)));
        }
        sb.append(String.format(" PC %08X   SR %04X%n USP %08X  SSP %08X", cpu.getPC(), cpu.getSR(), cpu.getUSP(), cpu.getSSP()));
        showText(sb.toString());
    }

    protected void showText(String registers) {
        text.setText(registers);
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
        // CPU_Frame_Thread returns when its sleep is interrupted; a finished thread cannot be
        // started again, so a restart needs a new one.
        thread.interrupt();
    }

    @Override
    public void setFrameRate(int ms) {
        ((CPU_Frame_Thread) thread).setFrameRate(ms);
    }

    @Override
    public int getMinWidth() {
        // Minimum and maximum are equal, so the panel's size is fixed.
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
