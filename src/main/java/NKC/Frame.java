package NKC;

/**
 * Common interface of the device panels in the main window.
 */
public interface Frame {

    /**
     * CPU_Frame_Thread calls this on the Swing thread through invokeLater, once per refresh
     * interval.
     */
    public void updateDisplay();

    public void startThread();

    public void stopThread();

    /**
     * ms is the pause between two display refreshes, in milliseconds.
     */
    public void setFrameRate(int ms);

    /**
     * Hands the panel the refresh thread that startThread starts; panels without one ignore it.
     */
    public default void setThread(Thread thread) {
    }

    public int getMinWidth();

    public int getMaxWidth();

    public int getAktWidth();

    public int getMinHeight();

    public int getMaxHeight();

    public int getAktHeight();
}
