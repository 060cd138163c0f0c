package NKC;

import javax.swing.JFrame;
import javax.swing.JScrollBar;

/**
 * Base of the hex editor: the nibble data, the text panel and the scroll bar that HexEdit builds,
 * shared statically so that memory writes can reach the open editor.
 */
public class HexEdit2 {

    protected static HexEdit2Data nibbleData;
    protected static HexEdit2Text textPanel;
    protected static JScrollBar textScroll;
    protected static JFrame mainFrame;
    /** Overwrite mode: typing replaces the nibble under the cursor. */
    protected static boolean overFlag;

    /**
     * Fits the scroll bar to the number of lines the data fills.
     */
    protected static void refreshDataSize() {
        // Rounds up so a partly filled last line counts, e.g. 33 nibbles give 2 lines.
        int lines = (nibbleData.size() + HexEdit2Text.NIBBLES_PER_LINE - 1) / HexEdit2Text.NIBBLES_PER_LINE;
        if (textScroll.getMaximum() != lines) {
            // Kept at least 1, so empty data still leaves the scroll bar a range of one line.
            textScroll.setMaximum(Math.max(lines, 1));
        }
    }
}
