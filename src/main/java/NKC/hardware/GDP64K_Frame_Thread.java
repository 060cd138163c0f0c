package NKC.hardware;

import NKC.Frame;

/**
 * Aktualisiert das GDP64K-Registerfenster; läuft wie CPU_Frame_Thread.
 */
public class GDP64K_Frame_Thread extends CPU_Frame_Thread {

    /**
     * Adds no behavior of its own; a separate type for the GDP register window.
     */
    public GDP64K_Frame_Thread(Frame frame, int ms) {
        super(frame, ms);
    }
}
