package NKC.hardware;

import NKC.Frame;

import javax.swing.SwingUtilities;

/**
 * Thread, der die Anzeige eines Fensters alle ms Millisekunden erneuert; gestartet wird er über
 * startThread() des Fensters.
 */
public class CPU_Frame_Thread extends Thread {

    private final Frame frame;
    private volatile int ms;

    public CPU_Frame_Thread(Frame frame, int ms) {
        this.frame = frame;
        this.ms = ms;
        // Daemon, so an open display does not keep the program running.
        setDaemon(true);
        // Registers with the frame, whose startThread and stopThread then control this thread.
        frame.setThread(this);
    }

    public void setFrameRate(int ms) {
        this.ms = ms;
    }

    @Override
    public void run() {
        while (true) {
            // invokeLater does not wait, so updates queue up if drawing is slower than ms.
            SwingUtilities.invokeLater(frame::updateDisplay);
            try {
                // ms is volatile, so setFrameRate applies from the next pause on.
                Thread.sleep(ms);
            } catch (InterruptedException e) {
                // The interrupt from stopThread ends the thread.
                return;
            }
        }
    }
}
