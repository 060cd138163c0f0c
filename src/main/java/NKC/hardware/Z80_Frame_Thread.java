package NKC.hardware;

import NKC.Frame;

/**
 * Aktualisiert das Z80-Registerfenster; läuft wie CPU_Frame_Thread.
 */
public class Z80_Frame_Thread extends CPU_Frame_Thread {

    /**
     * Adds no behavior of its own; a separate type for the Z80 register window, run by the shared
     * thread logic.
     */
    public Z80_Frame_Thread(Frame frame, int ms) {
        super(frame, ms);
    }
}
