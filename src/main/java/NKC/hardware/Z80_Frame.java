package NKC.hardware;

import NKC.Cpu;
import NKC.Frame;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.JPanel;
import javax.swing.JTextArea;

import z80.impl.z80Core;

/**
 * Registeranzeige des Z80: AF, BC, DE, HL und ihre Zweitregister, IX, IY, SP, PC, I, R und die
 * Flags (gesetzt gross, gelöscht klein).
 */
public class Z80_Frame extends JPanel implements Frame {

    private static final String FLAGS = "SZ5H3PNC";

    private z80Core cpu;
    private Thread thread;
    private final JTextArea text = new JTextArea();

    public Z80_Frame() {
        super(new BorderLayout());
        setBackground(Color.WHITE);
        text.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 11));
        text.setEditable(false);
        text.setFocusable(false);
        add(text, BorderLayout.CENTER);
    }

    /**
     * Setzen der CPU-Referenz
     * @param cpu ein Z80
     */
    public void attachCPU(Cpu cpu) {
        this.cpu = (z80Core) cpu;
    }

    @Override
    public void updateDisplay() {
        int[] regs = cpu.getRegisters();
        String[] names = z80Core.REGISTER_NAMES;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            sb.append(String.format(" %-3s %04X    %-3s %04X%n", names[i], regs[i], names[i + 4], regs[i + 4]));
        }
        for (int i = 8; i < 12; i += 2) {
            sb.append(String.format(" %-3s %04X    %-3s %04X%n", names[i], regs[i], names[i + 1], regs[i + 1]));
        }
        sb.append(String.format(" %-3s %02X      %-3s %02X%n", names[12], regs[12], names[13], regs[13]));
        sb.append(" F   ");
        for (int bit = 0; bit < 8; bit++) {
            char c = FLAGS.charAt(bit);
            sb.append((regs[0] & (0x80 >> bit)) != 0 ? c : Character.toLowerCase(c));
        }
        text.setText(sb.toString());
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
