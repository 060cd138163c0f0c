/*
 * Prints text split into lines through a Printable that works out each page from its index alone,
 * so the print service may ask for a page more than once. Nothing prints unless the user confirms
 * the dialog.
 */
package NKC;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

/**
 * Prints plain text through the Java print service, in a monospaced font, over as many pages as
 * it needs.
 */
public class PrintUtils {

    private PrintUtils() {
    }

    public static void printText(String text) {
        PrinterJob job = PrinterJob.getPrinterJob();
        // Limit -1 keeps trailing empty lines; CRLF, CR and LF each end a line.
        job.setPrintable(pageRenderer(text.split("\r\n|\r|\n", -1)));
        if (job.printDialog()) {
            try {
                job.print();
            } catch (PrinterException e) {
                System.err.println("Print failed: " + e.getMessage());
            }
        }
    }

    private static Printable pageRenderer(String[] lines) {
        Font font = new Font(Font.MONOSPACED, Font.PLAIN, 10);
        return (Graphics g, PageFormat pf, int page) -> {
            g.setFont(font);
            FontMetrics fm = g.getFontMetrics();
            int perPage = Math.max(1, (int) (pf.getImageableHeight() / fm.getHeight()));
            int first = page * perPage;
            if (first >= lines.length) {
                return Printable.NO_SUCH_PAGE;
            }
            int x = (int) pf.getImageableX();
            int y = (int) pf.getImageableY() + fm.getAscent();
            for (int i = first; i < Math.min(lines.length, first + perPage); i++) {
                g.drawString(lines[i], x, y);
                y += fm.getHeight();
            }
            return Printable.PAGE_EXISTS;
        };
    }
}
