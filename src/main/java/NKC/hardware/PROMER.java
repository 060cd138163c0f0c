/*
 * Emulates an EPROM programmer with an 8192-entry buffer, one entry for each address of a 13-bit
 * address space. The emulated CPU sets the data with writeDATA and the address with writeLSB and
 * writeMSB. The control bits in the MSB write commit the data, switch the LED on the linked
 * PROMER_Frame and gate readDATA. loadEPROM and saveEPROM move the buffer to and from a binary
 * file and report failures in dialogs.
 */
package NKC.hardware;

import NKC.Controller;
import NKC.Hardware;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.JOptionPane;

public class PROMER implements Hardware {
    
    public static final int DEFAULT_ADDR = -128;
    
    private int baseaddr;
    
    private final Controller controller;
    private final int[] buffer;
    private int addr_lsb, addr_msb;
    private int eprom_data;
    private boolean output_enable;
    /**
     * True from a CE rising edge until CE goes low again; this makes a held CE commit only one
     * write, and readSTATUS reports it.
     */
    private boolean isbusy;
    
    
    public PROMER(Controller control) {
        controller = control;
        // Allocate Memory
        buffer = new int[8192];
        // erased state of a 27C64 EPROM is all bits set
        eraseEPROM();
    }
    
    
    /*********************************************************************
     * Port Methoden 
     *********************************************************************/
    
    public void writeDATA(int data) {
        eprom_data = data;
    }

    
    public void writeLSB(int data) {
        // Expected to be 0..255 so that (addr_msb<<8) + addr_lsb stays below 8192.
        addr_lsb = data;
    }

    
    /**
     * Bits 0-4 are A8-A12, bit 5 is CE, bit 6 switches the LED (set means off) and bit 7 is output
     * enable, active when clear. Example: writeLSB(0x34) followed by writeMSB(0x25) stores
     * eprom_data at 0x534, lights the LED and enables output; a following writeMSB(0x05) ends the
     * cycle.
     */
    public void writeMSB(int data) {
        // store only bits 0-4 (EPROM has A8-A12), bit 5-7 are control bits
        addr_msb = data & 0x1F;
        // CE positive flank starts programming cycle
        if ((((data & 0x20) == 0x20) & !isbusy)) {
            isbusy = true;
            // calculate real address
            int addr = (addr_msb<<8) + addr_lsb;
            // write to buffer
            buffer[addr] = eprom_data;
            // Any value other than 0xFF changes the buffer from its erased state, so the frame
            // label is switched to the not-saved text.
            if ((eprom_data != 0xFF) & (controller.PROMER_Frame != null)) {
                controller.PROMER_Frame.getFileLabel().setText(Controller.bundle.getString("PROMER_BUFFER_NOTSAVED"));
            }
        }
        // CE negative flank ends programming cycle
        if (((data & 0x20) == 0x00) & isbusy) {
            isbusy = false;
        }
        // Bit 6 led on/off
        if ((data & 0x40) == 0x40) {
            if (controller.PROMER_Frame != null) controller.PROMER_Frame.ledOFF();
        } else {
            if (controller.PROMER_Frame != null) controller.PROMER_Frame.ledON();
        }
        // bit 7 output enable
        output_enable = ((data & 0x80) != 0x80);
    }

    
    public int readDATA() {
        if (output_enable) {
            int addr = (addr_msb<<8) + addr_lsb;
            return buffer[addr];
        }
        // With output disabled, the data port reads 0xFF.
        return 0xFF;
    }

    public int readSTATUS() {
        if (isbusy) return 1;
        return 0;
    }
    
    
    @Override
    public void reset() {
    }
    
    
    /*********************************************************************
     * help methods 
     *********************************************************************/
    
    
    public final void eraseEPROM() {
        // -1 has all bits set; saveEPROM writes only the low 8 bits, so erased cells come out as
        // 0xFF in the file.
        for (int i=0; i<buffer.length; i++) buffer[i] = -1;
    }
    
    
    public void loadEPROM(File file) {
        int data, adr;
        // Erasing first leaves every address past the end of a short file in the erased state.
        eraseEPROM();
        try (FileInputStream fis = new FileInputStream(file)) {
            adr = 0;
            // Stops at end of file or after 0x2000 bytes, so anything beyond 8192 bytes is not
            // loaded.
            while (((data = fis.read()) != -1) & (adr < 0x2000)) {
                // The (byte) cast stores file bytes 0x80-0xFF as negative ints; saveEPROM writes
                // the low 8 bits, which gives back the same byte.
                buffer[adr] = (byte) data;
                adr++;
            }
            fis.close();
        } catch (IOException e) {
            System.err.println("#### Fehler beim Lesen von " + file.getName());
            JOptionPane.showMessageDialog(null, "Fehler beim Lesen von " + file.getName(), Controller.bundle.getString("PROMER_LOAD_DLG_TITLE"), JOptionPane.ERROR_MESSAGE);
        }
    }
    
    
    public void saveEPROM(File file) {
        try (FileOutputStream fos = new FileOutputStream(file)) {
            for (int adr=0; adr<0x2000; adr++) {
                fos.write(buffer[adr]);
            }
            fos.close();
        } catch (IOException e) {
            System.err.println("#### Fehler beim Schreiben von " + file.getName());
            JOptionPane.showMessageDialog(null, "Fehler beim Schreiben von " + file.getName(), Controller.bundle.getString("PROMER_SAVE_DLG_TITLE"), JOptionPane.ERROR_MESSAGE);
            // A failed save sets the label to the not-saved text, replacing the file name the
            // frame set before the call.
            if (controller.PROMER_Frame != null) controller.PROMER_Frame.getFileLabel().setText(Controller.bundle.getString("PROMER_BUFFER_NOTSAVED"));
        }
    }
    
    

    /*********************************************************************
     * Getter und Setter
     *********************************************************************/

    /**
     * @param baseaddr the baseaddr to set
     */
    @Override
    public void setBaseAddr(int baseaddr) {
        this.baseaddr = baseaddr;
    }

    /**
     * @return the baseaddr
     */
    @Override
    public int getBaseAddr() {
        return baseaddr;
    }


    
}
