/*
 * Shows the GDP64K display page in a window. A Swing timer calls render, which copies the page
 * into an RGB image in the chosen colours and flips it upright, then repaints a panel that
 * stretches the image by xres and yres. Nothing updates until startUpdate starts the timer. The
 * static copyScreenToClipboard uses the most recently constructed window, renders it once more and
 * puts a copy of the image on the system clipboard.
 */
package NKC.hardware;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * Monitor-Fenster der GDP64K: zeigt die angezeigte Seite, vergrössert um xres x yres, und wird
 * nach startUpdate() periodisch neu gezeichnet.
 */
public class GDP64K_Screen extends JFrame {

    /** Das zuletzt erzeugte Monitor-Fenster, für die Bildschirmkopie. */
    private static GDP64K_Screen current;

    private final GDP64K gdp;
    /**
     * Image at the emulated resolution. Scaling happens only when the panel paints it.
     */
    private final BufferedImage image = new BufferedImage(GDP64K.WIDTH, GDP64K.HEIGHT, BufferedImage.TYPE_INT_RGB);
    private final Timer timer;
    private Color background = Color.BLACK;
    private Color foreground = Color.WHITE;

    public GDP64K_Screen(GDP64K gdp, int xres, int yres) {
        this.gdp = gdp;
        JPanel panel = new JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                // Stretched to the panel size, which pack sets from the preferred size of xres by
                // yres times the page size.
                g.drawImage(image, 0, 0, getWidth(), getHeight(), null);
            }
        };
        panel.setPreferredSize(new Dimension(GDP64K.WIDTH * xres, GDP64K.HEIGHT * yres));
        add(panel);
        setResizable(false);
        pack();
        // The period is 40 ms until setFrameRate changes it. render and repaint run together on
        // the Swing event thread.
        timer = new Timer(40, e -> {
            render();
            panel.repaint();
        });
        // Each new window replaces the previous one as the clipboard source.
        current = this;
    }

    public void setBackgroundColor(Color color) {
        background = color;
    }

    public void setForegroundColor(Color color) {
        foreground = color;
    }

    /**
     * @param rate Bildwiederholung in Halbbildern zu 20 ms
     */
    public void setFrameRate(int rate) {
        // The rate counts 20 ms fields, so 2 gives 40 ms and 1 gives 20 ms.
        timer.setDelay(20 * rate);
    }

    public void startUpdate() {
        timer.start();
    }

    /** Überträgt die angezeigte Seite ins Bild; Zeile 0 des Bildspeichers ist unten. */
    private void render() {
        byte[] pixels = gdp.getDisplayPage();
        int fg = foreground.getRGB(), bg = background.getRGB();
        for (int y = 0; y < GDP64K.HEIGHT; y++) {
            for (int x = 0; x < GDP64K.WIDTH; x++) {
                image.setRGB(x, GDP64K.HEIGHT - 1 - y, pixels[y * GDP64K.WIDTH + x] != 0 ? fg : bg);
            }
        }
    }

    /**
     * Legt das Bild des Monitors in die Zwischenablage.
     */
    public static void copyScreenToClipboard() {
        if (current == null) {
            return;
        }
        // Renders first, so the copy holds the current page even if the timer has not run yet.
        current.render();
        BufferedImage copy = new BufferedImage(GDP64K.WIDTH, GDP64K.HEIGHT, BufferedImage.TYPE_INT_RGB);
        // Copies the raster into a separate image, so later timer renders do not change what sits
        // on the clipboard.
        copy.setData(current.image.getData());
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new Transferable() {
            @Override
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[]{DataFlavor.imageFlavor};
            }

            @Override
            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return DataFlavor.imageFlavor.equals(flavor);
            }

            @Override
            public Image getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
                if (!isDataFlavorSupported(flavor)) {
                    throw new UnsupportedFlavorException(flavor);
                }
                return copy;
            }
        }, null);
    }
}
