/*
 * Gives the emulated printer port (CENT) its panel: a printer picture, a red LED for the Ctrl-P
 * state, a character counter and Save, Print and Clear buttons. CENT appends a character to its
 * text buffer when the strobe bit is low and then calls updateDisplay here to refresh the counter.
 * The buttons hand the buffer to CENT for saving as a text file, printing or clearing. The cent
 * reference must be set through the constructor or setCENT before a button is pressed or
 * updateDisplay is called.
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

public class CENT_Frame extends JPanel implements Frame {
    
    // -----------------------------------------------------------------------------------------
    //  Instanz-Variablen
    // -----------------------------------------------------------------------------------------
    private CENT cent;
    /**
     * Starts false, matching the LED being hidden in initUI; only toggleCtrlP changes it.
     */
    private boolean stateCtrlP;                                                                 // Zustand des Ctrl-P Schalters
    private final JButton saveButton;
    private final JButton printButton;
    private final JButton clearButton;
    private JLabel bufferLabel;
    private JLabel picCENT;
    private JLabel picLEDred;
    
    /**
     * Konstruktor
     */
    public CENT_Frame() {
        saveButton = new JButton(Controller.bundle.getString("CENT_SAVE"));
        printButton = new JButton(Controller.bundle.getString("CENT_PRINT"));
        // Created without text; initUI gives it only the close icon.
        clearButton = new JButton();
        bufferLabel = new JLabel("0");
        ImageIcon iconCENT = new ImageIcon(getClass().getResource("/resources/images/epson.png"));
        Image epsonScaled = iconCENT.getImage().getScaledInstance(80, 50, Image.SCALE_SMOOTH);
        picCENT = new JLabel(new ImageIcon(epsonScaled));
        ImageIcon pngRed = new ImageIcon(getClass().getResource("/resources/images/ledred.png"));
        Image redScaled = pngRed.getImage().getScaledInstance(10, 10, Image.SCALE_SMOOTH);
        picLEDred = new JLabel(new ImageIcon(redScaled));
        initUI();
    }
    
    /**
     * Konstruktor
     * @param cent CENT-Komponente
     */
    public CENT_Frame(CENT cent) {
        this();
        // The no-argument constructor has already built the whole panel; only the device link is
        // added here.
        this.cent = cent;
    }
    
    /**
     * Setzen der CENT-Referenz
     * @param cent 
     */
    public void setCENT(CENT cent) {
        this.cent = cent;
    }

    /**
     * Abfrage des Zeichenzählers
     * @return Zeichenzähler
     */
    public JLabel getBufferLabel() {
        return bufferLabel;
    }
    
    /**
     * Methode zum Umschalten der Anzeige des Ctrl-P Zustands
     */
    public void toggleCtrlP() {
        // Each call flips the state: from the start, one call shows the LED, a second hides it
        // again.
        stateCtrlP = !stateCtrlP;
        picLEDred.setVisible(stateCtrlP);
    }
    
    /**
     * Hilfsmethode zum Aufbau des Panels
     */
    private void initUI() {
        setLayout(null);
        setBackground(Color.WHITE);
        // Bild
        if (picCENT != null) {
            picCENT.setLocation(5, 5);
            picCENT.setSize(80, 50);
            add(picCENT);
        }
        // Ctrl-P-Zustand
        if (picLEDred != null) {
            picLEDred.setLocation(90, 12);
            picLEDred.setSize(10, 10);
            // Hidden at start to agree with stateCtrlP being false.
            picLEDred.setVisible(false);
            add(picLEDred);
        }
        // Speicherbutton
        saveButton.setToolTipText(Controller.bundle.getString("CENT_SAVE_TTT"));
        saveButton.setLocation(5, 65);
        saveButton.setSize(100, 24);
        saveButton.setFocusable(false);
        saveButton.addActionListener(saveActionListener);
        add(saveButton);
        // Druckbutton
        printButton.setToolTipText(Controller.bundle.getString("CENT_PRINT_TTT"));
        printButton.setLocation(5, 95);
        printButton.setSize(100, 24);
        printButton.setFocusable(false);
        printButton.addActionListener(printActionListener);
        add(printButton);      
        // Zeichenzähler
        bufferLabel.setToolTipText(Controller.bundle.getString("CENT_BUFFER_TTT"));
        bufferLabel.setLocation(5, 125);
        bufferLabel.setSize(75, 20);
        add(bufferLabel);
        // Löschbutton
        ImageIcon imgClose = new ImageIcon(getClass().getResource("/resources/images/_close.png"));
        clearButton.setToolTipText(Controller.bundle.getString("CENT_DELETE_TTT"));
        // Right of the 75-pixel-wide counter label, so the label does not take its clicks.
        clearButton.setLocation(80, 125);
        clearButton.setSize(24, 24);
        clearButton.setFocusable(false);
        clearButton.setIcon(imgClose);
        clearButton.addActionListener(clearActionListener);
        add(clearButton);
    }

    /**
     * Event-Listener für den Speicher-Button
     */
    ActionListener saveActionListener = (ActionEvent actionEvent) -> {
        // Checked before the dispatcher is disabled, so the early return leaves key handling as it
        // was.
        if (cent.getBufferSize() == 0) {
            JOptionPane.showMessageDialog(null, 
                    Controller.bundle.getString("CENT_DLG_BUFFER_EMPTY"), Controller.bundle.getString("CENT_DLG_BUFFER_TITLE"), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        // Key-Dispatcher deaktivieren
        Controller.disableKeyDispatcher();
        // Vorschlag für Dateinamen plus Pfad
        String userHome = System.getProperty("user.home");
        JFileChooser fileChooser = new JFileChooser();
        // The chooser starts in user home/NKCEmu/CENT.
        fileChooser.setCurrentDirectory(new File(userHome + File.separator + "NKCEmu" + File.separator + "CENT"));
        fileChooser.setDialogTitle(Controller.bundle.getString("CENT_SAVE_DLG_TITLE"));
        int result = fileChooser.showSaveDialog(this);
        if (result == JFileChooser.APPROVE_OPTION) {
            // Puffer in Datei speichern
            File selectedFile = fileChooser.getSelectedFile();
            String fname = selectedFile.getAbsolutePath();
            // Ignores case: "list.txt" is kept, while "list" becomes "list.TXT".
            if (!(fname.toUpperCase().endsWith(".TXT"))) selectedFile = new File(fname + ".TXT");
            // Writes the whole buffer as text and leaves it in place, so it can still be printed
            // or saved again.
            cent.saveText(selectedFile);
        }
        // Key-Dispatcher wieder aktivieren
        Controller.enableKeyDispatcher();
    };
    
    /**
     * Event-Listener für den Delete-Button
     */
    ActionListener clearActionListener = (ActionEvent actionEvent) -> {
        // clearBuffer calls updateDisplay itself, so the counter drops to 0 without further work
        // here.
        cent.clearBuffer();
    };
    
    /**
     * Event-Listener für den Drucker-Button
     */
    ActionListener printActionListener = (ActionEvent actionEvent) -> {
        // No empty check is needed here; printBuffer shows its own notice when the buffer is
        // empty.
        cent.printBuffer();
    };

    @Override
    public void updateDisplay() {
        // Shows the buffer length in characters: after three strobed bytes it reads "3", and after
        // a clear it reads "0".
        bufferLabel.setText("" + cent.getBufferSize());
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
        // Minimum and maximum are equal, giving a fixed 512 by 256 panel.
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
