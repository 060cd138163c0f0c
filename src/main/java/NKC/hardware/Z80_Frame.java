package NKC.hardware;

import NKC.Cpu;

import z80.impl.z80Core;

/**
 * Registeranzeige des Z80: AF, BC, DE, HL und ihre Zweitregister, IX, IY, SP, PC, I, R und die
 * Flags (gesetzt gross, gelöscht klein).
 */
public class Z80_Frame extends CPU_Frame {

    /**
     * One letter per bit of the flag byte, from bit 7 down to bit 0.
     */
    private static final String FLAGS = "SZ5H3PNC";

    private z80Core cpu;

    public Z80_Frame() {
        super(11);
    }

    /**
     * Setzen der CPU-Referenz
     * @param cpu ein Z80
     */
    @Override
    public void attachCPU(Cpu cpu) {
        // Any Cpu that is not a z80Core fails here with a ClassCastException.
        this.cpu = (z80Core) cpu;
    }

    @Override
    public void updateDisplay() {
        int[] regs = cpu.getRegisters();
        String[] names = z80Core.REGISTER_NAMES;
        StringBuilder sb = new StringBuilder();
        // Shows names[i] beside names[i+4] for i = 0-3, then entries 8/9 and 10/11, all as four
        // hex digits.
        for (int i = 0; i < 4; i++) {
            sb.append(String.format(" %-3s %04X    %-3s %04X%n", names[i], regs[i], names[i + 4], regs[i + 4]));
        }
        for (int i = 8; i < 12; i += 2) {
            sb.append(String.format(" %-3s %04X    %-3s %04X%n", names[i], regs[i], names[i + 1], regs[i + 1]));
        }
        // Entries 12 and 13 are shown with two hex digits only.
        sb.append(String.format(" %-3s %02X      %-3s %02X%n", names[12], regs[12], names[13], regs[13]));
        sb.append(" F   ");
        for (int bit = 0; bit < 8; bit++) {
            char c = FLAGS.charAt(bit);
            // Tests the low byte of regs[0], bit 7 first, so a set bit shows its letter in upper
            // case and a clear bit in lower case.
            sb.append((regs[0] & (0x80 >> bit)) != 0 ? c : Character.toLowerCase(c));
        }
        showText(sb.toString());
    }
}
