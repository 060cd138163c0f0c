package NKC;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

/**
 * Reads the text on the system clipboard.
 */
public class ClipboardHandler {

    private ClipboardHandler() {
    }

    /**
     * @return the clipboard's text, or null when it holds none
     */
    public static String getClipboardContents() {
        // A clipboard with no text, a read error, or a clipboard held by another application all
        // give null instead of an exception.
        try {
            return (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
        } catch (UnsupportedFlavorException | IOException | IllegalStateException e) {
            return null;
        }
    }
}
