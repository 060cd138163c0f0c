/*
 * Shows two 8-bit output ports as rows of LEDs and two 8-bit input ports as rows of clickable
 * switches for an IOE object. Each bit is stored as the enabled state of one JLabel. When enabled,
 * the label shows the red LED or switch-on picture. When disabled, it shows the gray LED or
 * switch-off picture. A click on a switch flips its label and packs the whole row into one value,
 * which is passed to setIn0 or setIn1. updateDisplay reads getOut0 and getOut1 and sets the LED
 * rows from them. The ioe reference must be set, through the constructor or setIOE, before any
 * click or display update.
 */
package NKC.hardware;

import NKC.Frame;

import java.awt.Color;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class IOE_Frame extends JPanel implements Frame {
    
    private IOE ioe;
    
    private ImageIcon   ledRed, ledGray;
    private ImageIcon   switchOn, switchOff;
    /**
     * Index i of each array is bit i of its port; initUI fills all four arrays and they are never
     * replaced.
     */
    private final JLabel[]   outport0 = new JLabel[8];
    private final JLabel[]   outport1 = new JLabel[8];
    private final JLabel[]   inport0  = new JLabel[8];
    private final JLabel[]   inport1  = new JLabel[8];
    
    
    public IOE_Frame() {
        super();
        
        // Store used pictures in memory
        ImageIcon png = new ImageIcon(getClass().getResource("/resources/images/ledred.png"));
        // LED icons are scaled to 12x12 to match the label size set in initUI; the switch icons
        // below use 12x18.
        Image scaled = png.getImage().getScaledInstance(12, 12, Image.SCALE_SMOOTH);
        ledRed = new ImageIcon(scaled);
        
        png = new ImageIcon(getClass().getResource("/resources/images/ledgray.png"));
        scaled = png.getImage().getScaledInstance(12, 12, Image.SCALE_SMOOTH);
        ledGray = new ImageIcon(scaled);
        
        png = new ImageIcon(getClass().getResource("/resources/images/switchon.png"));
        scaled = png.getImage().getScaledInstance(12, 18, Image.SCALE_SMOOTH);
        switchOn = new ImageIcon(scaled);
        
        png = new ImageIcon(getClass().getResource("/resources/images/switchoff.png"));
        scaled = png.getImage().getScaledInstance(12, 18, Image.SCALE_SMOOTH);
        switchOff = new ImageIcon(scaled);
        
        initUI();
    }

    public IOE_Frame(IOE ioe) {
        this();
        this.ioe = ioe;
    }
    
    public void setIOE(IOE ioe) {
        this.ioe = ioe;
    }
    
    private void initUI() {
        // With a null layout, every component needs an explicit location and size to appear at
        // all.
        setLayout(null);
        setBackground(Color.WHITE);
        
        JLabel label = new JLabel("Output Port 0");
        label.setLocation(5, 5);
        label.setSize(100, 12);
        add(label);
        label = new JLabel("Output Port 1");
        label.setLocation(5,35);
        label.setSize(100, 12);
        add(label);
        for (int i=0; i<8; i++) {
            outport0[i] = new JLabel();
            outport0[i].setIcon(ledRed);
            outport0[i].setDisabledIcon(ledGray);
            // Bit i is placed at x = 115 - 15*i, so bit 0 is rightmost at x=115 and bit 7 leftmost
            // at x=10, and the row reads like a binary number.
            outport0[i].setLocation(115-15*i, 20);
            outport0[i].setSize(12, 12);
            // All LEDs start disabled, that is gray, until the first updateDisplay call.
            outport0[i].setEnabled(false);
            outport0[i].setVisible(true);
            add(outport0[i]);
            outport1[i] = new JLabel();
            outport1[i].setIcon(ledRed);
            outport1[i].setDisabledIcon(ledGray);
            outport1[i].setLocation(115-15*i, 50);
            outport1[i].setSize(12, 12);
            outport1[i].setEnabled(false);
            outport1[i].setVisible(true);
            add(outport1[i]);
        }
        
        label = new JLabel("Input Port 0");
        label.setLocation(5, 70);
        label.setSize(100, 12);
        add(label);
        label = new JLabel("Input Port 1");
        label.setLocation(5, 105);
        label.setSize(100, 12);
        add(label);
        for (int i=0; i<8; i++) {
            inport0[i] = new JLabel();
            inport0[i].setIcon(switchOn);
            inport0[i].setDisabledIcon(switchOff);
            inport0[i].setLocation(115-15*i, 85);
            inport0[i].setSize(12, 18);
            // All switches start in the off picture; nothing is sent to ioe until a switch is
            // clicked.
            inport0[i].setEnabled(false);
            inport0[i].setVisible(true);
            add(inport0[i]);
            inport1[i] = new JLabel();
            inport1[i].setIcon(switchOn);
            inport1[i].setDisabledIcon(switchOff);
            inport1[i].setLocation(115-15*i, 120);
            inport1[i].setSize(12, 18);
            inport1[i].setEnabled(false);
            inport1[i].setVisible(true);
            add(inport1[i]);
        }
        
        for (int i=0; i<8; i++) {
            inport0[i].addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    // The enabled flag is the stored bit, so toggling it changes the picture and
                    // records the new switch state before updateIn0 re-reads the row.
                    boolean b = e.getComponent().isEnabled();
                    e.getComponent().setEnabled(!b);
                    updateIn0();
                }
            });
            inport1[i].addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    boolean b = e.getComponent().isEnabled();
                    e.getComponent().setEnabled(!b);
                    updateIn1();
                }
            });
        }
        
    }
    
    /**
     * Rebuilds the whole port byte from the eight switch labels instead of tracking a single bit;
     * for example, switches 0 and 2 on give v = 1 + 4 = 5, so setIn0(5) is called.
     */
    private void updateIn0() {
        int v = 0;
        for (int i=0; i<8; i++)
            if (inport0[i].isEnabled()) v |= 1<<i;
        ioe.setIn0(v);
    }
    
    private void updateIn1() {
        int v = 0;
        for (int i=0; i<8; i++)
            if (inport1[i].isEnabled()) v |= 1<<i;
        ioe.setIn1(v);
    }
    
    @Override
    public void updateDisplay() {
        int out0 = ioe.getOut0();
        int out1 = ioe.getOut1();
        // An LED is lit only when (out & 1<<i) equals 1<<i; for example, out0 = 0x81 lights bits 0
        // and 7 and grays the other six. Bits above 7 are never looked at.
        for (int i=0; i<8; i++) {
            outport0[i].setEnabled((out0 & 1<<i) == 1<<i);
            outport1[i].setEnabled((out1 & 1<<i) == 1<<i);
        }
    }

    
    /**
     * No thread is used; the panel changes only on clicks and on updateDisplay calls.
     */
    @Override
    public void startThread() {
    }

    @Override
    public void stopThread() {
    }

    @Override
    public void setFrameRate(int ms) {
    }

    
    /**
     * Min and max are equal, fixing the panel at 512x256; the Akt getters report the current Swing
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
