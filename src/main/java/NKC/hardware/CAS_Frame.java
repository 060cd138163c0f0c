/*
 * Gives the emulated cassette device (CAS) its panel: a picture, a live byte counter, a file-name
 * label and Load, Save, Rewind and Eject buttons. Each button's listener passes the user's choice
 * to the CAS instance, which keeps the tape buffer and a read pointer. CAS also writes to the two
 * labels itself through getBufferLabel and getFileLabel, so the panel has nothing to refresh in
 * updateDisplay. The cas reference must be set through the constructor or setCAS before any button
 * is pressed, because every listener except Load's cancel path calls it.
 */
package NKC.hardware;

import NKC.Controller;
import NKC.Frame;

import java.awt.Color;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class CAS_Frame extends JPanel implements Frame {
    
    // -----------------------------------------------------------------------------------------
    //  Instanz-Variablen
    // -----------------------------------------------------------------------------------------
    private CAS cas;
    private final JButton loadButton;
    private final JButton saveButton;
    private final JButton ejectButton;
    private final JButton rewindButton;
    /**
     * Set by the load and save listeners, and also by CAS when new bytes are written or saving
     * fails.
     */
    private JLabel fileLabel;
    private JLabel bufferLabel;
    private JLabel picCAS;
    
    /**
     * Konstruktor
     */
    public CAS_Frame() {
        loadButton = new JButton(Controller.bundle.getString("CAS_LOAD"));
        saveButton = new JButton(Controller.bundle.getString("CAS_SAVE"));
        ejectButton = new JButton(Controller.bundle.getString("CAS_EJECT"));
        rewindButton = new JButton(Controller.bundle.getString("CAS_REWIND"));
        fileLabel = new JLabel(Controller.bundle.getString("CAS_BUFFER_EMPTY"));
        bufferLabel = new JLabel("0");
        // The image is loaded from the classpath and scaled to 80x50, the same bounds initUI gives
        // its label.
        ImageIcon iconCAS = new ImageIcon(getClass().getResource("/resources/images/cas.jpg"));
        Image imgScaled = iconCAS.getImage().getScaledInstance(80, 50, Image.SCALE_SMOOTH);
        picCAS = new JLabel(new ImageIcon(imgScaled));
        // The listener fields are instance initializers, which Java runs before the constructor
        // body, so they are already assigned when initUI registers them.
        initUI();
    }
    
    /**
     * Konstruktor
     * @param cas CAS-Komponente
     */
    public CAS_Frame(CAS cas) {
        // Builds every component first and only then stores the reference, so the panel exists
        // even before a CAS is attached.
        this();
        this.cas = cas;
    }
    
    /**
     * Methode zum Setzen der Referenz
     * @param cas 
     */
    public void setCAS(CAS cas) {
        // Replaces the device the listeners act on; the labels are not reset here.
        this.cas = cas;
    }

    /**
     * Methode, um die Anzeige der Buffer-Grösse zu erfragen
     * @return Label der Buffer-Grösse
     */
    public JLabel getBufferLabel() {
        // CAS writes the buffer size here after each read, write, load and eject, and "0" on
        // rewind.
        return bufferLabel;
    }
    
    
    /**
     * Methode, um die Anzeige des Dateinamens zu erfragen
     * @return Label des Dateinamens
     */
    public JLabel getFileLabel() {
        return fileLabel;
    }
    
    
    /**
     * Hilfsmethode zum Aufbau des Panels
     */
    private void initUI() {
        // With no layout manager each component shows only after an explicit setLocation and
        // setSize, which is why every one below gets both.
        setLayout(null);
        setBackground(Color.WHITE);
        // Bild
        if (picCAS != null) {
            picCAS.setLocation(5, 5);
            picCAS.setSize(80, 50);
            add(picCAS);
        }
        // Zeichenzähler
        bufferLabel.setLocation(90, 15);
        bufferLabel.setSize(100, 20);
        add(bufferLabel);
        // Ladebutton
        loadButton.setToolTipText(Controller.bundle.getString("CAS_LOAD_TTT"));
        loadButton.setLocation(5, 65);
        loadButton.setSize(60, 24);
        loadButton.setFocusable(false);
        loadButton.addActionListener(loadActionListener);
        add(loadButton);
        // Speicherbutton
        saveButton.setToolTipText(Controller.bundle.getString("CAS_SAVE_TTT"));
        saveButton.setLocation(5, 95);
        saveButton.setSize(60, 24);
        saveButton.setFocusable(false);
        saveButton.addActionListener(saveActionListener);
        add(saveButton);
        // Zurückspul-Button
        rewindButton.setToolTipText(Controller.bundle.getString("CAS_REWIND_TTT"));
        rewindButton.setLocation(70, 65);
        rewindButton.setSize(75, 24);
        rewindButton.setFocusable(false);
        rewindButton.addActionListener(rewindActionListener);
        add(rewindButton);
        // Auswerf-Button
        ejectButton.setToolTipText(Controller.bundle.getString("CAS_EJECT_TTT"));
        ejectButton.setLocation(70, 95);
        ejectButton.setSize(75, 24);
        ejectButton.setFocusable(false);
        ejectButton.addActionListener(ejectActionListener);
        add(ejectButton);
        // Dateiname
        fileLabel.setLocation(5, 125);
        fileLabel.setSize(200, 20);
        add(fileLabel);
    }

    /**
     * Event-Listener für den Lade-Button
     */
    ActionListener loadActionListener = (ActionEvent actionEvent) -> {
        // Key-Dispatcher deaktivieren
        Controller.disableKeyDispatcher();
        // The chooser starts in user home/NKCEmu/CAS.
        String userHome = System.getProperty("user.home");
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setCurrentDirectory(new File(userHome + File.separator + "NKCEmu" + File.separator + "CAS"));
        fileChooser.setDialogTitle(Controller.bundle.getString("CAS_LOAD_DLG_TITLE"));
        fileChooser.setMultiSelectionEnabled(false);
        // Blocks until the dialog closes; inside the lambda, this is the panel, which becomes the
        // dialog's parent.
        int result = fileChooser.showOpenDialog(this);
        if (result == JFileChooser.APPROVE_OPTION) {
            // Datei einlesen
            File selectedFile = fileChooser.getSelectedFile();
            fileLabel.setText(selectedFile.getName());
            // loadCAS clears the old buffer and resets the read pointer before reading the file
            // byte by byte.
            cas.loadCAS(selectedFile);
        }
        // Key-Dispatcher wieder aktivieren
        Controller.enableKeyDispatcher();
    };
    
    /**
     * Event-Listener für den Speicher-Button
     */
    ActionListener saveActionListener = (ActionEvent actionEvent) -> {
        // Checked before the dispatcher is disabled, so this early return leaves key handling
        // untouched.
        if (cas.getBufferSize() == 0) {
            JOptionPane.showMessageDialog(null, 
                Controller.bundle.getString("CAS_DLG_BUFFER_EMPTY"), Controller.bundle.getString("CAS_DLG_BUFFER_TITLE"), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        // Key-Dispatcher deaktivieren
        Controller.disableKeyDispatcher();
        String userHome = System.getProperty("user.home");
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setCurrentDirectory(new File(userHome + File.separator + "NKCEmu" + File.separator + "CAS"));
        fileChooser.setDialogTitle(Controller.bundle.getString("CAS_SAVE_DLG_TITLE"));
        int result = fileChooser.showSaveDialog(this);
        if (result == JFileChooser.APPROVE_OPTION) {
            // Datei speichern
            File selectedFile = fileChooser.getSelectedFile();
            String fname = selectedFile.getAbsolutePath();
            // The extension test ignores case: "tape.cas" is kept, while "tape" and "tape.bin"
            // become "tape.CAS" and "tape.bin.CAS".
            if (!(fname.toUpperCase().endsWith(".CAS"))) selectedFile = new File(fname + ".CAS");
            fileLabel.setText(selectedFile.getName());
            // saveCAS writes only the low 8 bits of each buffered value.
            cas.saveCAS(selectedFile);
        }
        // Key-Dispatcher wieder aktivieren
        Controller.enableKeyDispatcher();
    };
    
    /**
     * Event-Listener für den Zurückspul-Button
     */
    ActionListener rewindActionListener = (ActionEvent actionEvent) -> {
        // Only the read pointer goes back to 0; the buffered bytes stay, so the tape can be read
        // again.
        cas.rewindTape();
    };
    
    /**
     * Event-Listener für den Auswerf-Button
     */
    ActionListener ejectActionListener = (ActionEvent actionEvent) -> {
        cas.ejectTape();
        // Runs after ejectTape has emptied the buffer, so the label and the counter agree.
        fileLabel.setText(Controller.bundle.getString("CAS_BUFFER_EMPTY"));
    };


    /**
     * Left empty; CAS updates the labels directly.
     */
    @Override
    public void updateDisplay() {
        
    }

    @Override
    public void startThread() {
        
    }
    
    @Override
    public void stopThread() {
        
    }

    @Override
    public void setFrameRate(int framerate) {
        
    }
    
    @Override
    public int getMinWidth() {
        // Minimum and maximum are equal, so the panel's size is fixed at 512 by 256.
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
