/*
 * Shows one row per FLO2 floppy drive with the loaded image name, head track and sector, plus a
 * button that picks an image file and one that ejects it. The constructor builds all rows with
 * fixed positions. setFLO2 must then supply the drive model, because updateDisplay and both button
 * handlers call into it. Button clicks go straight to the FLO2 through loadFile or ejectDisk. The
 * labels change only when updateDisplay is called from outside, since the panel runs no thread of
 * its own.
 */
package NKC.hardware;

import NKC.Constants;
import NKC.Controller;
import NKC.Frame;

import java.awt.Color;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Panel der FLO2: je Laufwerk der Name der Diskette, Spur und Sektor, ein Lade- und ein
 * Auswurf-Button.
 */
public class FLO2_Frame extends JPanel implements Frame {

    /**
     * Drive model. It stays null until setFLO2 runs, so updateDisplay and the buttons must not be
     * used before then.
     */
    private FLO2 flo;
    private final JLabel[] nameLabel = new JLabel[FLO2.DRIVES];
    private final JLabel[] posLabel = new JLabel[FLO2.DRIVES];

    /**
     * Konstruktor
     */
    public FLO2_Frame() {
        // With the null layout, every label and button is placed only by the explicit location and
        // size set below.
        setLayout(null);
        setBackground(Color.WHITE);
        ImageIcon imgClose = new ImageIcon(getClass().getResource("/resources/images/_close.png"));
        for (int i = 0; i < FLO2.DRIVES; i++) {
            // Copied into an effectively final local so that each lambda captures its own drive
            // number instead of the loop variable.
            final int drive = i;
            // Each drive takes a 37-pixel band made of two 16-pixel label lines plus spacing.
            // Drive 2, for example, starts at y = 79.
            int y = 5 + 37 * i;
            nameLabel[i] = new JLabel();
            nameLabel[i].setLocation(5, y);
            nameLabel[i].setSize(170, 16);
            add(nameLabel[i]);
            posLabel[i] = new JLabel();
            posLabel[i].setLocation(5, y + 16);
            posLabel[i].setSize(170, 16);
            add(posLabel[i]);
            JButton loadButton = new JButton("...");
            loadButton.setToolTipText(Controller.bundle.getString("FLO2_LOAD_TTT"));
            loadButton.setLocation(175, y + 4);
            loadButton.setSize(32, 24);
            loadButton.setFocusable(false);
            loadButton.addActionListener(e -> loadDisk(drive));
            add(loadButton);
            JButton ejectButton = new JButton(imgClose);
            ejectButton.setToolTipText(Controller.bundle.getString("FLO2_EJECT_TTT"));
            ejectButton.setLocation(210, y + 4);
            ejectButton.setSize(24, 24);
            ejectButton.setFocusable(false);
            ejectButton.addActionListener(e -> flo.ejectDisk(drive));
            add(ejectButton);
        }
    }

    /**
     * Setzen der FLO2-Referenz
     * @param flo
     */
    public void setFLO2(FLO2 flo) {
        this.flo = flo;
        updateDisplay();
    }

    /**
     * Hilfsmethode: Diskette mit Dateiauswahl einlegen
     * @param drive Laufwerk 0-3
     */
    private void loadDisk(int drive) {
        // Key dispatch is switched off while the modal file dialog is open, so keystrokes in the
        // dialog are not handled by the controller's key dispatcher. It is switched back on after
        // the dialog closes, whether or not a file was chosen.
        Controller.disableKeyDispatcher();
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setCurrentDirectory(new File(System.getProperty("user.home") + File.separator
                + Constants.USER_DATA_FOLDER + File.separator + Constants.FLO2_IMAGES_FOLDER));
        fileChooser.setDialogTitle(Controller.bundle.getString("FLO2_LOAD_DLG_TITLE"));
        if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            // Cancelling or closing the dialog leaves the drive untouched. Only an approved choice
            // is passed on, as an absolute path.
            flo.loadFile(fileChooser.getSelectedFile().getAbsolutePath(), drive);
        }
        Controller.enableKeyDispatcher();
    }

    @Override
    public void updateDisplay() {
        for (int i = 0; i < FLO2.DRIVES; i++) {
            String name = flo.getFileName(i);
            nameLabel[i].setText(i + ": " + (name == null ? Controller.bundle.getString("FLO2_EMPTY") : name));
            // The sector is read without a drive index, so every loaded drive shows the same
            // sector value. Empty drives get a blank position line.
            posLabel[i].setText(name == null ? "" : String.format("   Spur %d  Sektor %d", flo.getHeadTrack(i), flo.getSector()));
        }
    }

    @Override
    public void startThread() {
    }

    @Override
    public void stopThread() {
    }

    @Override
    public void setFrameRate(int ms) {
    }

    @Override
    public int getMinWidth() {
        return 512;
    }

    @Override
    public int getMaxWidth() {
        return 512;
    }

    @Override
    public int getAktWidth() {
        return getWidth();
    }

    @Override
    public int getMinHeight() {
        return 256;
    }

    @Override
    public int getMaxHeight() {
        return 256;
    }

    @Override
    public int getAktHeight() {
        return getHeight();
    }
}
