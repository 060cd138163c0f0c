package NKC.hardware;

import NKC.Cpu;
import NKC.Emulation;

import java.util.List;

/**
 * Thread für den Z80; läuft wie CPU_Thread.
 */
public class Z80_Thread extends CPU_Thread {

    /**
     * Passes cpu, breakpoints and emulation unchanged to CPU_Thread.
     */
    public Z80_Thread(Cpu cpu, List<Integer> breakpoints, Emulation emulation) {
        super(cpu, breakpoints, emulation);
    }
}
