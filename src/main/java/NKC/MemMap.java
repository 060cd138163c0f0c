/*
 * Draws a fixed-size map of a MemorySpace as 16 vertical bars, where each colored line shows the
 * type of one sampled address. The constructor sizes DrawPanel from the memory's end address.
 * setupGUI then lays out start-address labels below the bars and end-address labels above them,
 * and shows the frame. DrawPanel reads the memory type on every repaint, so the picture follows
 * type changes each time it is redrawn. Gaining focus attaches the shared menu bar, and closing
 * reports to Controller.closeMemMap.
 */
package NKC;

import NKC.memory.MemorySpace;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class MemMap extends JFrame {
	
	//*** constants
	private final int barWidth = 36;
	private final int barHeight = 64;
	private final int barCount = 16;
	private final int barGap = 6;
	private final int horizontalMargin = 5;
	private final int verticalMargin = 5;
	private final int textHeight = 16;
	
	private final int frameWidth = 676;
	private final int frameHeight = 136;
	
	private final Color COLOR_IO = Color.YELLOW;
	private final Color COLOR_ROM = new Color(0, 0, 128); 
	private final Color COLOR_RAM = new Color(0, 128, 0);
	private final Color COLOR_EEPROM = new Color(160, 0, 160);
	private final Color COLOR_UNDEF = Color.LIGHT_GRAY;	
	
	//*** members
	private final MemorySpace mem;
	private final DrawPanel drawPanel;
	
	//**************************************************************************
	public MemMap(MemorySpace mem) {
		this.mem = mem;
		drawPanel = new DrawPanel(mem.getEndAddress() + 1);
		setupGUI();
	}
	
	//**************************************************************************
	private void setupGUI() {
		setLayout(new BorderLayout());
		addWindowListener(getWindowAdapter());
		addFocusListener(getFocusAdapter());
		
		final GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
		final int max_width = gd.getDisplayMode().getWidth();
		final int max_height = gd.getDisplayMode().getHeight();
		
	    // Gives the size in kByte from the end address; for example, end 0xFFFFF gives 1024.
	    setTitle(String.format("Memory Map %d kByte", (mem.getEndAddress() + 1) / 1024));
	    setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
	    setType(Window.Type.NORMAL);
				
	    setSize(frameWidth, frameHeight);
	    setLocation(max_width / 2 - frameWidth / 2, max_height / 2 - frameHeight / 2);
	    setMinimumSize(new Dimension(frameWidth, frameHeight));
	    setMaximumSize(new Dimension(frameWidth, frameHeight));
	    setResizable(false);
	        
	    final JPanel topLabels = new JPanel();
	    // Labels are barWidth+2 wide with a gap of barGap-2, so the label pitch equals the bar
	    // pitch of 42 pixels and each label sits over its bar.
	    topLabels.setLayout(new FlowLayout(FlowLayout.CENTER, barGap - 2, 3));
	    topLabels.setPreferredSize(new Dimension(frameWidth, textHeight));
	    
	    final JPanel bottomLabels = new JPanel();
	    // The negative vertical gap pulls the bottom labels up toward the bars.
	    bottomLabels.setLayout(new FlowLayout(FlowLayout.CENTER, barGap - 2, -3));
	    bottomLabels.setPreferredSize(new Dimension(frameWidth, textHeight));

	    final Font font = new Font("Monospaced", Font.PLAIN, 10);
	    
	    int addr = 0;
	    final int endAddr = mem.getEndAddress();
	    // Each bar covers an equal sixteenth of the space; for 1 MB addrIncr is 0x10000.
	    final int addrIncr = (endAddr + 1) / barCount;
	    final String formatString = "%06X";
	    for (int i=0; i<barCount; i++) {	    	
	    	// first an address label below the barChart
	    	final JLabel labelB = new JLabel(String.format(formatString, addr));
	    	labelB.setFont(font);
	    	labelB.setPreferredSize(new Dimension(barWidth + 2, textHeight));
		    bottomLabels.add(labelB);
		    // Moves to the last address of the block for the top label, and the ++ below then
		    // steps to the start of the next block. For 1 MB, block 0 reads 000000 below and
		    // 00FFFF above.
		    addr = addr + addrIncr - 1;
		    
		    // second an address label above the barChart
		    final JLabel labelT = new JLabel(String.format(formatString, addr));
	    	labelT.setFont(font);
	    	labelT.setPreferredSize(new Dimension(barWidth + 2, textHeight));
			topLabels.add(labelT);
			addr ++;
	    }
	    
	    add(topLabels, BorderLayout.NORTH);
	    add(drawPanel, BorderLayout.CENTER);
	    add(bottomLabels, BorderLayout.SOUTH);
	    
	    setVisible(true);
	}
		
	class DrawPanel extends JPanel {
		//*** member		
		private final int addrIncrement;
		
		//**************************************************************************
		// there is probably less then 1 MB memory
		// memory space is devided into 16 pieces
		// differen types (rom, ram...) are detected and shown as coloured barCharts
		public DrawPanel(int memsize) {
			super();
			
			// 16 bars times 64 rows gives 1024 rows, so stepping memsize/1024 per row spreads the
			// samples over the whole space; for 1 MB that is 1024 addresses per row.
			addrIncrement = memsize / 1024;
		}
		
		@Override
		protected void paintComponent(Graphics g) {
			// Rows run from bottom to top, so low addresses sit at the foot of each bar and the
			// address keeps rising across the bars. With memsize under 1024, addrIncrement is 0
			// and every row samples address 0.
			int address = 0;
			int xpos = horizontalMargin;
			int ypos = verticalMargin + barHeight;
			
			for (int blk=0; blk<barCount; blk++) {
				// a barChart of height barHeight
				for (int row=0; row<barHeight; row++) {
					final int typ = mem.getType(address);
					
					// memory type: 1 = ROM, 2 = RAM, 3 = IO, 4 = EEPROM
					Color col;
					// Any type outside the four known constants is drawn light gray.
					switch(typ) {
						case MemorySpace.TYPE_ROM:
							col = COLOR_ROM;
							break;
						case MemorySpace.TYPE_RAM:
							col = COLOR_RAM;
							break;
						case MemorySpace.TYPE_IO:
							col = COLOR_IO;
							break;
						case MemorySpace.TYPE_EEPROM:
							col = COLOR_EEPROM;
							break;
						default:
							col = COLOR_UNDEF;
							break;
					}
					g.setColor(col);
					// Draws one horizontal line, barWidth wide, for each sampled address.
					g.drawLine(xpos, ypos, xpos + barWidth, ypos);
					
					address += addrIncrement;
					ypos--;
				}
				// Returns to the bottom edge for the next bar, shifted right by the bar width plus
				// the gap.
				ypos = verticalMargin + barHeight;
				xpos += barWidth + barGap;
			}
		  }
	}
	
	// =========================================================================
	private WindowAdapter getWindowAdapter() {
	  	return(new WindowAdapter() {
	      public void windowClosed(WindowEvent we) {
	        super.windowClosed(we);
	        Controller.closeMemMap();
	      }
	      public void windowIconified(WindowEvent we) {
		      // Undoes minimizing at once, so the map stays on screen.
		      setState(JFrame.NORMAL);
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
				//no action
			}		
		});
	}
	  
	private void focusGainedEx() {
		final Menu menu = Controller.getCommonMenu();
		menu.update();
	    // Attaching the shared bar moves it into this frame, because a Swing component has only
	    // one parent.
	    setJMenuBar(menu.getJMenuBar());
	  }
}
