package NKC.hardware;

import NKC.Controller;
import NKC.Hardware;
import NKC.PrintUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.JOptionPane;

/**
 * Achtung: Umsetzung nur rudimentär !<br>
 * Lediglich für's OS und BASIC.
 */
public class CENT implements Hardware {
    // -----------------------------------------------------------------------------------------
    //  Konstanten
    // -----------------------------------------------------------------------------------------
    public static final int DEFAULT_ADDR = -184;
    
    // -----------------------------------------------------------------------------------------
    //  Referenzen
    // -----------------------------------------------------------------------------------------
    private final StringBuffer buffer;                                                    // der Druckbuffer
    /**
     * Must have CENT_Frame set before setStrobe or clearBuffer is called, because both update it
     * without a null check.
     */
    private final Controller controller;
   
    // -----------------------------------------------------------------------------------------
    //  Instanz-Variablen
    // -----------------------------------------------------------------------------------------
    private int data_byte;                                                                // das geschriebene Datenbyte
    private int baseaddr;  // die Basisadresse

    /**
     * Konstruktor
     * @param control
     */
    public CENT(Controller control) {
        controller = control;
        buffer = new StringBuffer();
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
        // Also updates the frame, so reset needs CENT_Frame to be set.
        clearBuffer();
    }

    /**
     * Hilfsmethode zum Setzen des Datenbytes.
     * @param data
     */
    protected void setData(int data) {
        data_byte = data;
    }    


    /**
     * Hilfsmethode zum Abfragen des Datenbytes.
     * @return das Datenbyte
     */
    protected int getData() {
        return data_byte;
    }
    
    
    /**
     * Hilfsmethode zum Abfragen der Grösse des Textpuffers.
     * @return die Grösse des Buffers in Zeichen.
     */
    protected int getBufferSize() {
        return buffer.length();
    }
    
    
    /**
     * Hilfsmethode zum Setzen des Strobe-Bit.
     * Bei Strobe-Bit 0 wird das Datenbyte in den Buffer uebernommen.
     * @param data
     */
    protected void setStrobe(int data) {
        
        // Strobe is active low: bit 0 cleared latches the last data byte; any value with bit 0 set
        // does nothing.
        if ((data & 0x01) == 0x00) {
            // The cast takes the low 16 bits as a UTF-16 unit, so a data byte 0x41 becomes 'A'.
            buffer.append((char)data_byte);                
            controller.CENT_Frame.updateDisplay();
        }
    } 
    
    /**
     * Hilfsmethode zum Abfragen des CENT-Status.
     * @return der Status
     */
    protected int getStatus() {
        return 0x00;
    }    
    
    /**
     * Hilfsmethode zum Speichern des Buffers in gewählter Datei.
     * @param file
     */
    protected void saveText(File file) {
        // FileWriter uses the platform default charset, so characters above 0x7F may be written
        // differently on different systems.
        try (BufferedWriter bwr = new BufferedWriter(new FileWriter(file))) {
            bwr.write(buffer.toString());
            bwr.flush();
        } catch (IOException ex) {
            System.err.println("CENT: Save failed");
            JOptionPane.showMessageDialog(null, "Fehler beim Schreiben von " + file.getName(), Controller.bundle.getString("CENT_SAVE_DLG_TITLE"), JOptionPane.ERROR_MESSAGE);
        }
    }
    
    /**
     * Hilfsmethode zum Löschen des Buffers.
     */
    protected void clearBuffer() {
        // Empties the buffer in place, so the final buffer reference stays valid.
        buffer.delete(0, buffer.length());
        controller.CENT_Frame.updateDisplay();
    }
    
    /**
     * Hilfsmethode zum Ausdrucken oder in PDF umwandeln des Buffers.
     */
    protected void printBuffer() {
        // Shows a notice instead of printing an empty page.
        if (buffer.length() == 0) {
            JOptionPane.showMessageDialog(null, 
                    Controller.bundle.getString("CENT_DLG_BUFFER_EMPTY"), Controller.bundle.getString("CENT_DLG_BUFFER_TITLE"), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        PrintUtils.printText(buffer.toString());
    }
}
