/*
 * Swing panel for the PROMER emulation: a socket picture, a programming LED, erase, load and save
 * buttons, and a label naming the buffer's file or state. The buttons call eraseEPROM, loadEPROM
 * and saveEPROM on the linked PROMER. PROMER in turn drives the LED through ledON and ledOFF and
 * rewrites the label through getFileLabel, so the two classes share that label. The promer
 * reference must be set by the second constructor or by setPROMER before any button is used. The
 * panel runs no thread and has a fixed 512x256 size.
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
import javax.swing.UIManager;

public class PROMER_Frame extends JPanel implements Frame {
    
    private PROMER promer;
    
    private final JButton loadButton;
    private final JButton saveButton;
    private final JButton eraseButton;
    private final JLabel progLabel;
    /**
     * Shared with PROMER, which sets it to the not-saved text after a programming write of a
     * non-0xFF value or a failed save.
     */
    private   JLabel fileLabel;
    
    private   JLabel picZIF;
    /**
     * The red and gray LED pictures sit at the same spot; exactly one is visible at a time, and
     * ledON and ledOFF swap them.
     */
    private   JLabel picLEDred;
    private   JLabel picLEDgray;
    
    
    
    /**
     * Basisconstructor.
     */
    public PROMER_Frame() {
        super();
        // All texts come from Controller.bundle, so that bundle must be available before this
        // panel is built.
        loadButton  = new JButton(Controller.bundle.getString("PROMER_LOAD"));
        saveButton  = new JButton(Controller.bundle.getString("PROMER_SAVE"));
        eraseButton = new JButton(Controller.bundle.getString("PROMER_ERASE"));
        progLabel   = new JLabel(Controller.bundle.getString("PROMER_PROG_LABEL"));
        fileLabel   = new JLabel("");
        
        // Store used pictures in memory
        ImageIcon png = new ImageIcon(getClass().getResource("/resources/images/zif28.jpg"));
        Image scaled = png.getImage().getScaledInstance(70, 120, Image.SCALE_SMOOTH);
        picZIF = new JLabel(new ImageIcon(scaled));
        
        png = new ImageIcon(getClass().getResource("/resources/images/ledred.png"));
        scaled = png.getImage().getScaledInstance(16, 16, Image.SCALE_SMOOTH);
        picLEDred = new JLabel(new ImageIcon(scaled));
        
        png = new ImageIcon(getClass().getResource("/resources/images/ledgray.png"));
        scaled = png.getImage().getScaledInstance(16, 16, Image.SCALE_SMOOTH);
        picLEDgray = new JLabel(new ImageIcon(scaled));
        
        // Field initializers run before this point in the constructor, so the three ActionListener
        // fields are already set when initUI registers them.
        initUI();
    }
    
    
    public PROMER_Frame(PROMER promer) {
        this();
        // Emulationsobjekt merken
        this.promer = promer;
    }
    
    public void setPROMER(PROMER promer) {
        this.promer = promer;
    }
    
    
    private void initUI() {
        // With a null layout, each component is placed with setLocation and setSize.
        setLayout(null);
        setBackground(Color.WHITE);
        
        if (picZIF != null) {
            picZIF.setLocation(0, 0);
            picZIF.setSize(70,120);
            add(picZIF);
        }
        
        progLabel.setLocation(100, 10);
        progLabel.setSize(80, 20);
        progLabel.setToolTipText(Controller.bundle.getString("PROMER_PROG_TTT"));
        add(progLabel);
        
        if (picLEDred != null) {
            picLEDred.setLocation(80, 12);
            picLEDred.setSize(16,16);
            picLEDred.setToolTipText(Controller.bundle.getString("PROMER_PROG_TTT"));
            // The LED starts off: red hidden, gray shown.
            picLEDred.setVisible(false);
            add(picLEDred);
        }
        if (picLEDgray != null) {
            picLEDgray.setLocation(80, 12);
            picLEDgray.setSize(16,16);
            picLEDgray.setToolTipText(Controller.bundle.getString("PROMER_PROG_TTT"));
            picLEDgray.setVisible(true);
            add(picLEDgray);
        }
        

        eraseButton.setToolTipText(Controller.bundle.getString("PROMER_ERASE_TTT"));
        eraseButton.setLocation(75,35);
        eraseButton.setSize(65, 24);
        // Non-focusable buttons do not take keyboard focus when clicked.
        eraseButton.setFocusable(false);
        eraseButton.addActionListener(eraseActionListener);
        add(eraseButton);

        loadButton.setToolTipText(Controller.bundle.getString("PROMER_LOAD_TTT"));
        loadButton.setLocation(75,65);
        loadButton.setSize(65, 24);
        loadButton.setFocusable(false);
        loadButton.addActionListener(loadActionListener);
        add(loadButton);
        
        saveButton.setToolTipText(Controller.bundle.getString("PROMER_SAVE_TTT"));
        saveButton.setLocation(75,95);
        saveButton.setSize(65, 24);
        saveButton.setFocusable(false);
        saveButton.addActionListener(saveActionListener);
        add(saveButton);
        
        // This initial text matches the erased buffer that PROMER creates in its constructor.
        fileLabel.setText(Controller.bundle.getString("PROMER_BUFFER_EMPTY"));
        fileLabel.setLocation(5,125);
        fileLabel.setSize(200, 20);
        add(fileLabel);
    }
    
    
 
    /**
     * Asks for confirmation, then erases the buffer and resets the label to the empty text in
     * black. UIManager.put changes the global yes/no button texts, so they stay in effect for
     * later option panes too.
     */
    ActionListener eraseActionListener = (ActionEvent actionEvent) -> {
        // Button texts of the confirm dialog
        UIManager.put("OptionPane.noButtonText", Controller.bundle.getString("PROMER_ERASE_DLG_NO"));
        UIManager.put("OptionPane.yesButtonText", Controller.bundle.getString("PROMER_ERASE_DLG_YES"));
        int result = JOptionPane.showConfirmDialog(this, Controller.bundle.getString("PROMER_ERASE_DLG_TEXT"), Controller.bundle.getString("PROMER_ERASE_DLG_TITLE"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
        if (result == JOptionPane.YES_OPTION) {
            promer.eraseEPROM();
            fileLabel.setText(Controller.bundle.getString("PROMER_BUFFER_EMPTY"));
            fileLabel.setForeground(Color.BLACK);
        }
    };
    
    
    ActionListener loadActionListener = (ActionEvent actionEvent) -> {
        // Bildschirmtastatur deaktivieren
        Controller.disableKeyDispatcher();
        // Eigenen Pfad für den JFileDialog vorbelegen
        String homeDir=System.getProperty("user.home");
        // Diverse JFileChooser Properties
        JFileChooser fileChooser = new JFileChooser();
        // The chooser starts in NKCEmu/PROMER under the user's home directory.
        fileChooser.setCurrentDirectory(new File(homeDir + File.separator + "NKCEmu" + File.separator + "PROMER"));
        fileChooser.setDialogTitle(Controller.bundle.getString("PROMER_LOAD_DLG_TITLE"));
        fileChooser.setMultiSelectionEnabled(false);
        // JFileChooser Dialog anzeigen für "file load"
        int result = fileChooser.showOpenDialog(this);
        if (result == JFileChooser.APPROVE_OPTION) {
            File selectedFile = fileChooser.getSelectedFile();
            // setze LABEL auf den aktuellen Dateinamen
            fileLabel.setText(selectedFile.getName());
            // Datei einlesen
            promer.loadEPROM(selectedFile);
        }
        // Bildschirmtastatur aktivieren
        Controller.enableKeyDispatcher();
    };
    
    
    ActionListener saveActionListener = (ActionEvent actionEvent) -> {
        // Bildschirmtastatur deaktivieren
        Controller.disableKeyDispatcher();
        // Eigenen Pfad für den JFileDialog vorbelegen
        String homeDir=System.getProperty("user.home");
        // Diverse JFileChooser Properties
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setCurrentDirectory(new File(homeDir + File.separator + "NKCEmu" + File.separator + "PROMER"));
        fileChooser.setDialogTitle(Controller.bundle.getString("PROMER_SAVE_DLG_TITLE"));
        // JFileChooser Dialog anzeigen für "file save"
        int result = fileChooser.showSaveDialog(this);
        if (result == JFileChooser.APPROVE_OPTION) {
            File selectedFile = fileChooser.getSelectedFile();
            String fname = selectedFile.getAbsolutePath();
            // Adds .BIN unless the name already ends in .bin in any letter case: "rom" becomes
            // "rom.BIN", while "rom.bin" stays as it is.
            if (!fname.toUpperCase().endsWith(".BIN")) selectedFile = new File(fname+".BIN");
            // If writing fails, saveEPROM overwrites this name with the not-saved text.
            fileLabel.setText(selectedFile.getName());
            promer.saveEPROM(selectedFile);
        }
        // Bildschirmtastatur aktivieren
        Controller.enableKeyDispatcher();
    };
    
    
    /**
     * PROMER.writeMSB calls this when control bit 6 is clear.
     */
    public void ledON() {
        picLEDred.setVisible(true);
        picLEDgray.setVisible(false);
    }
    
    /**
     * PROMER.writeMSB calls this when control bit 6 is set.
     */
    public void ledOFF() {
        picLEDred.setVisible(false);
        picLEDgray.setVisible(true);
    }
    

    public JLabel getFileLabel() {
        return fileLabel;
    }
    
    /**
     * There is nothing to refresh periodically; every change comes from button events or from
     * PROMER calls.
     */
    @Override
    public void updateDisplay() {
        // nothing to do
    }
    
    
    @Override
    public void startThread()  {
        // nothing to do 
    }
    
    

    @Override
    public void stopThread()  {
        // nothing to do 
    }
    
    
    @Override
    public void setFrameRate(int ms)  {
        // nothing to do 
    }
    
    
    /**
     * Min and max are equal, fixing the panel at 512x256; the Akt getters return the current Swing
     * size.
     */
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
