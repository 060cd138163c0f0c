/*
 * Shows emulated memory in a hex editor window and keeps that view in step with memory writes. The
 * constructor fills the static nibble store, text panel and scroll bar inherited from HexEdit2. It
 * also wires the scroll bar to the text panel and opens a centered frame that carries the shared
 * menu bar. transferMemoryData then loads every byte of a MemorySpace as two nibbles. The static
 * write methods patch those nibbles as bytes, words or longs arrive, while the rewrite methods
 * carry edits made in the editor back into MemorySpace.
 */
package NKC;

import NKC.memory.MemorySpace;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JScrollBar;

public class HexEdit extends HexEdit2 {

  private static final String WINDOW_TITLE = "HEX Editor";
  
	private static final int INITIAL_WIDTH = 880;
  private static final int INITIAL_HEIGHT = 510;
  
  //*** member
  private Controller controller;
	
  //**************************************************************************
  // constructor
  public HexEdit() {
    super();
    // Starts with an empty store, so nothing is shown until transferMemoryData replaces it.
    nibbleData = new HexEdit2Data(0);
    
    textPanel = new HexEdit2Text();
    textPanel.setFocusable(true);
    textPanel.setPreferredSize(new Dimension(600, 400));
      
    // A range of 0..1 with extent 1 leaves nothing to scroll yet; the text panel listens to the
    // model for later changes.
    textScroll = new JScrollBar(JScrollBar.VERTICAL, 0, 1, 0, 1);
    textScroll.addMouseWheelListener(textPanel);
    textScroll.setEnabled(true);
    textScroll.setFocusable(true);
    textScroll.getModel().addChangeListener(textPanel);

    mainFrame = new JFrame(WINDOW_TITLE);
    mainFrame.addWindowListener(getWindowAdapter());
    mainFrame.addFocusListener(getFocusAdapter());
    mainFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    mainFrame.setType(Window.Type.NORMAL);
    
    // put the window near the center
    GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
    int max_width = gd.getDisplayMode().getWidth();
    int max_height = gd.getDisplayMode().getHeight();
    // Centers the frame on the default screen; on a 1920x1080 display this gives (520, 285).
    mainFrame.setLocation(max_width/2 - INITIAL_WIDTH/2, max_height/2 - INITIAL_HEIGHT/2);
    
    mainFrame.setSize(INITIAL_WIDTH, INITIAL_HEIGHT);
    // Width is pinned at 880 by both the minimum and the maximum size, so only the height can
    // change.
    mainFrame.setMaximumSize(new Dimension(INITIAL_WIDTH, max_height));
    mainFrame.setMinimumSize(new Dimension(INITIAL_WIDTH, 100));
    mainFrame.setResizable(true);
    
    Container panelMain = mainFrame.getContentPane();
    panelMain.add(textPanel, BorderLayout.CENTER);
    panelMain.add(textScroll, BorderLayout.EAST);
    
    // The menu bar is shared with other windows; update refreshes its run and trace state before
    // it is attached here.
    final Menu menu = Controller.getCommonMenu();
    menu.update();
    mainFrame.setJMenuBar(menu.getJMenuBar());
    
    overFlag = true;
    
    mainFrame.setVisible(true);
  }  
	
  //**************************************************************************
  public JFrame getMainFrame() {
  	return(mainFrame);
  }
  
  public void setController(Controller control) {
  	controller = control;
  }
  
	//**************************************************************************
  // public methods
  // width NKC 1MB memory
  public static void writeByte(int addr, int data) {
    // Each byte takes two nibble slots, so the address is masked to 20 bits, doubled and pointed
    // at the low nibble. For example, writeByte(0x12, 0xAB) writes data to slot 0x25 and data>>4
    // to slot 0x24. The check uses the highest slot touched, so a write is either stored
    // completely or dropped.
    addr = ((addr&0x0FFFFF) << 1)+1;
    if (addr >= nibbleData.size()) return;
    
    nibbleData.put(addr--, data);
    data >>= 4;
    nibbleData.put(addr, data);
    
    // Repaints after every single write so the change shows at once.
    textPanel.repaint();
  }
  
  public static void writeWord(int addr, int data) {
    // Uses the same layout as writeByte over four slots, big-endian: the last slot gets the lowest
    // nibble and each earlier slot gets the next four bits up.
    addr = ((addr&0x0FFFFF) << 1)+3;
    if (addr >= nibbleData.size()) return;
    
    nibbleData.put(addr--, data);
    data >>= 4;
    nibbleData.put(addr--, data);
    data >>= 4;
    nibbleData.put(addr--, data);
    data >>= 4;
    nibbleData.put(addr, data);
    
    textPanel.repaint();
  }
  
  public static void writeLong(int addr, int data) {
    // Uses eight slots for a 32-bit value, filled from the lowest nibble at the highest slot
    // upward.
    addr = ((addr&0x0FFFFF) << 1)+7;
    if (addr >= nibbleData.size()) return;
    
    nibbleData.put(addr--, data);
    data >>= 4;
    nibbleData.put(addr--, data);
    data >>= 4;
    nibbleData.put(addr--, data);
    data >>= 4;
    nibbleData.put(addr--, data);
    data >>= 4;
    nibbleData.put(addr--, data);
    data >>= 4;
    nibbleData.put(addr--, data);
    data >>= 4;
    nibbleData.put(addr--, data);
    data >>= 4;
    nibbleData.put(addr, data);
    
    textPanel.repaint();
  } 
  
  public static void rewriteNibble(int nibblePos, int nibble) {
      // Even positions hold the high nibble of a byte. For example, old 0x3C with nibble 5 stores
      // 0x5C at an even position and 0x35 at an odd one. Only MemorySpace changes here, not the
      // nibble store.
      int addr = nibblePos >> 1;
      int old = MemorySpace.getByteDirect(addr);
      if ((nibblePos & 1) == 0) {
          int neu = (old & 0x0F) | (nibble << 4);
          MemorySpace.setByteDirect(addr, neu);
      }
      else {
          int neu = (old & 0xF0) | nibble;
          MemorySpace.setByteDirect(addr, neu);
      }
  }
  
  public static void rewriteASCII(int nibblePos, byte ascii) {
      int addr = nibblePos >> 1;
      // Writes the whole byte at the byte address of the nibble position, whichever half the
      // cursor is on.
      MemorySpace.setByteDirect(addr, ascii);
  }

  public void transferMemoryData(MemorySpace mem) {
      int len = mem.getEndAddress() + 1;
      // Sizes the store at two nibbles per byte for addresses 0 through getEndAddress; each byte
      // is appended high nibble first.
      nibbleData = new HexEdit2Data(len * 2);
      for (int i=0; i<len; i++) {
          int data = mem.internalReadByte(i);
          nibbleData.append((data >> 4) & 0x0F);
          refreshDataSize();
          nibbleData.append(data & 0x0F);
          refreshDataSize();
      }
      textPanel.beginFile();
  }
  
  // =========================================================================
  private WindowAdapter getWindowAdapter() {
  	return(new WindowAdapter() {
      public void windowClosed(WindowEvent we) {
        super.windowClosed(we);
        // Closing reports to the controller given by setController, so that method must have been
        // called before the window closes.
        controller.closeHexEdit();
      }
      public void windowIconified(WindowEvent we) {
	      // Restores the window right after it is minimized, so it never stays iconified.
	      mainFrame.setState(JFrame.NORMAL);
      }
    	@Override
    	public void windowActivated(WindowEvent we) {
    		// Turns off the controller's key dispatcher whenever this window becomes active.
    		Controller.disableKeyDispatcher();
    	}
  	});
  }
  
  private FocusListener getFocusAdapter() {
  	return(new FocusListener() {
			@Override
			public void focusGained(FocusEvent e) {
				focusGainedEx();
			}
			@Override
			public void focusLost(FocusEvent e) {
				focusLostEx();
			}  		
  	});
  }
  
  private void focusGainedEx() {
  	final Menu menu = Controller.getCommonMenu();
  	menu.update();
    // A Swing component has only one parent, so attaching the shared bar on focus moves it to this
    // frame.
    mainFrame.setJMenuBar(menu.getJMenuBar());
  }
  
  private void focusLostEx() {
  }
  
}
