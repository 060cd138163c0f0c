package NKC.hardware;

import NKC.Controller;
import NKC.Hardware;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.JOptionPane;

/**
 * Achtung: Umsetzung nur rudimentär !<br>
 * Lediglich für's OS-Lesen und Schreiben einer CAS-Datei.
 */
public class CAS implements Hardware {

    // -----------------------------------------------------------------------------------------
    //  Konstanten
    // -----------------------------------------------------------------------------------------
    public static final int DEFAULT_ADDR = -54;
    
    
    // -----------------------------------------------------------------------------------------
    //  Referenzen
    // -----------------------------------------------------------------------------------------
    private final ArrayList<Integer> buffer;                                                    // der Lese- bzw. Schreibbuffer
    private final Controller controller;

    // -----------------------------------------------------------------------------------------
    //  Instanz-Variablen
    // -----------------------------------------------------------------------------------------
    private int pointer;                                                                        // der Leseabfrage-Pointer
    private int baseaddr;                                                                       // die Basis-Adresse

    
    // -----------------------------------------------------------------------------------------
    //  Konstruktor
    // -----------------------------------------------------------------------------------------
    /**
     * Konstruktor
     * @param control
     */
    public CAS(Controller control) {
        controller = control;
        buffer = new ArrayList<>();
        pointer = 0;
    }
    
    
    // -----------------------------------------------------------------------------------------
    //  Methoden
    // -----------------------------------------------------------------------------------------
    
    /**
     * Methode zum Abfragen des Status.
     * @return der Status
     */
    public int readStatus() {
        // A fixed status value, whatever the buffer holds or the pointer points at.
        return 0x03;
    }
    
    /**
     * Methode zum Schreiben des Steuerregisters (ohne Wirkung)
     * @param value
     */
    public void writeControl(int value) {
        
    }
    
    /**
     * Methode zum Lesen von Daten
     * @return die Daten
     */
    public int readData() {
        // Reading past the end, or from an empty tape, yields 0x00 and leaves the pointer where it
        // is, so repeated reads at the end keep returning zero.
        if ((buffer.isEmpty()) | (pointer >= buffer.size())) return 0x00;
        int value = buffer.get(pointer);
        // Advances only after a successful read, so the pointer never goes past buffer.size()
        // through reads.
        pointer++;
        updateUI();
        return value;
    }
    
    /**
     * Methode zum Schreiben von Daten
     * @param data
     */
    public void writeData(int data) {
        // Writes always append at the end, whatever the pointer shows, so writing after a rewind
        // extends the tape instead of overwriting it.
        buffer.add(data);
        // Keeps the pointer moving with writes, so after writing, the pointer equals the buffer
        // size and a read returns 0x00 until the tape is rewound.
        pointer++;
        // Marks the buffer as changed since the last save; the frame may not exist yet, hence the
        // null check.
        if (controller.CAS_Frame != null) controller.CAS_Frame.getFileLabel().setText(Controller.bundle.getString("CAS_BUFFER_NOTSAVED"));
        updateUI();
    }
    
    /**
     * Methode zum Laden des Bandes aus einer Datei in den Buffer
     * @param file 
     */
    public void loadCAS(File file) {
        // Clearing before opening the file means a failed read leaves an empty or partly filled
        // buffer, never the old contents.
        buffer.clear();
        pointer = 0;
        updateUI();
        int content;
        try (FileInputStream fis = new FileInputStream(file)) {
            // FileInputStream.read returns 0..255 per byte and -1 only at end of file, so each
            // buffer entry is one unsigned byte.
            while((content = fis.read()) != -1) {
               buffer.add(content);
            }
            fis.close();
        } catch (IOException e) {
            System.err.println("#### Fehler beim Lesen von " + file.getName());
            JOptionPane.showMessageDialog(null, "Fehler beim Lesen von " + file.getName(), Controller.bundle.getString("CAS_LOAD_DLG_TITLE"), JOptionPane.ERROR_MESSAGE);
        }
    }
    
    /**
     * Methode zum Speichern des Buffers in eine Datei
     * @param file 
     */
    public void saveCAS(File file) {
        try (FileOutputStream fos = new FileOutputStream(file)) {
            for (int address = 0; address < buffer.size(); address++) {
                // Keeps only the low 8 bits, so a value written as 0x1FF is stored as 0xFF.
                fos.write(buffer.get(address) & 0xFF);
            }
            fos.close();
        } catch (IOException e) {
            System.err.println("#### Fehler beim Schreiben von " + file.getName());
            JOptionPane.showMessageDialog(null, "Fehler beim Schreiben von " + file.getName(), Controller.bundle.getString("CAS_SAVE_DLG_TITLE"), JOptionPane.ERROR_MESSAGE);
            if (controller.CAS_Frame != null) controller.CAS_Frame.getFileLabel().setText(Controller.bundle.getString("CAS_BUFFER_NOTSAVED"));
        }
    }
    
    /**
     * Methode zum Feststellen der Buffer-Grösse
     * @return die Buffer-Grösse
     */
    public int getBufferSize() {
        return buffer.size();
    }
    
    /**
     * Hilfmethode zum Aktualisieren der Buffer-Grösse in der Anzeige
     */
    private void updateUI() {
        if (controller.CAS_Frame != null) {
            // The label shows the total buffer size, not the current read position.
            controller.CAS_Frame.getBufferLabel().setText("" + getBufferSize());
        }
    }
    
    /**
     * Methode zum Zurückspulen des Bandes ohne das Speicherabbild der CAS-Datei zu löschen
     */
    public void rewindTape() {
        pointer = 0;
        // Shows 0 after a rewind although the buffer still holds data; the next read or write
        // shows the full size again.
        if (controller.CAS_Frame != null) controller.CAS_Frame.getBufferLabel().setText("0");
    }
    
    /**
     * Methode zum Auswerfen des Bandes und Löschen des Speicherbildes der CAS-Datei
     */
    public void ejectTape() {
        buffer.clear();
        pointer = 0;
        updateUI();
    }
    
    @Override
    public void setBaseAddr(int addr) {
        baseaddr = addr;
    }

    @Override
    public int getBaseAddr() {
        return baseaddr;
    }

    @Override
    public void reset() {
        // no action
    }   
    
}
