/*
 * Draws the visible lines of the hex editor from the shared nibble buffer and turns clicks, arrow
 * keys and typed characters into cursor moves and memory writes. The scroll bar's value is the
 * number of the top line: paintComponent and placeCursor read it, and moveCursor changes it so the
 * cursor stays on screen. The cursor is a nibble index into HexEdit2.nibbleData, so HexEdit2's
 * static fields must be set before the panel is shown or gets events. A typed key writes only in
 * overwrite mode, both to memory through HexEdit and into the nibble buffer.
 */
package NKC;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The hex editor's text: lines of address, 16 bytes in hex and their ASCII. A cursor on a nibble
 * takes hex digits, or characters in the ASCII column (Tab switches), and writes them to memory.
 */
public class HexEdit2Text extends JPanel implements MouseWheelListener, ChangeListener {

    public static final int NIBBLES_PER_LINE = 32;
    /**
     * Columns count character widths: the hex bytes follow the six-digit address and two spaces,
     * each byte takes three columns, so the ASCII text starts at 8 + 48 + 1 = 57.
     */
    private static final int HEX_COLUMN = 8;
    private static final int ASCII_COLUMN = HEX_COLUMN + 16 * 3 + 1;

    private final Font font = new Font(Font.MONOSPACED, Font.PLAIN, 13);
    private int cursor;
    private boolean asciiMode;

    public HexEdit2Text() {
        setBackground(Color.WHITE);
        addMouseWheelListener(this);
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                requestFocusInWindow();
                placeCursor(e.getX(), e.getY());
            }
        });
        addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                navigate(e);
            }

            @Override
            public void keyTyped(KeyEvent e) {
                type(e.getKeyChar());
            }
        });
        // Without this the focus system would take Tab, and keyPressed could not use it to switch
        // between the hex and ASCII columns.
        setFocusTraversalKeysEnabled(false);
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                // The thumb and the page step stay equal to the number of whole lines that fit.
                HexEdit2.textScroll.setVisibleAmount(visibleLines());
                HexEdit2.textScroll.setBlockIncrement(visibleLines());
            }
        });
    }

    /** Goes to the top of the data. */
    public void beginFile() {
        cursor = 0;
        HexEdit2.textScroll.setValue(0);
        repaint();
    }

    private int lineHeight() {
        return getFontMetrics(font).getHeight();
    }

    /**
     * At least one, so paging and the bottom check in moveCursor still work while the panel has no
     * height.
     */
    private int visibleLines() {
        return Math.max(1, getHeight() / lineHeight());
    }

    /**
     * The column is x divided by the width of one monospaced character. A click in the ASCII
     * column lands on the byte's high nibble; in the hex column c % 3 is 0 on the first digit, 1
     * on the second and 2 on the following space, which is clamped to the second digit. Example:
     * column 14 gives c = 6, byte 2, first digit, position 4.
     */
    private void placeCursor(int px, int py) {
        int col = px / getFontMetrics(font).charWidth('0');
        int line = HexEdit2.textScroll.getValue() + py / lineHeight();
        int pos;
        if (col >= ASCII_COLUMN) {
            asciiMode = true;
            pos = Math.min(col - ASCII_COLUMN, 15) * 2;
        } else {
            asciiMode = false;
            int c = Math.max(col - HEX_COLUMN, 0);
            pos = Math.min(c / 3, 15) * 2 + Math.min(c % 3, 1);
        }
        moveCursor(line * NIBBLES_PER_LINE + pos);
    }

    private void moveCursor(int pos) {
        int size = HexEdit2.nibbleData.size();
        // On an empty buffer size - 1 is -1, and max turns the cursor into 0.
        cursor = Math.max(0, Math.min(pos, size - 1));
        int line = cursor / NIBBLES_PER_LINE;
        int top = HexEdit2.textScroll.getValue();
        if (line < top) {
            HexEdit2.textScroll.setValue(line);
        } else if (line >= top + visibleLines()) {
            HexEdit2.textScroll.setValue(line - visibleLines() + 1);
        }
        repaint();
    }

    private void navigate(KeyEvent e) {
        // In the ASCII column one step is a whole byte, two nibbles.
        int step = asciiMode ? 2 : 1;
        switch (e.getKeyCode()) {
            case KeyEvent.VK_LEFT: moveCursor(cursor - step); break;
            case KeyEvent.VK_RIGHT: moveCursor(cursor + step); break;
            case KeyEvent.VK_UP: moveCursor(cursor - NIBBLES_PER_LINE); break;
            case KeyEvent.VK_DOWN: moveCursor(cursor + NIBBLES_PER_LINE); break;
            case KeyEvent.VK_PAGE_UP: moveCursor(cursor - NIBBLES_PER_LINE * visibleLines()); break;
            case KeyEvent.VK_PAGE_DOWN: moveCursor(cursor + NIBBLES_PER_LINE * visibleLines()); break;
            case KeyEvent.VK_TAB:
                asciiMode = !asciiMode;
                // Clearing bit 0 puts the cursor on the high nibble of its byte, where ASCII input
                // starts.
                moveCursor(cursor & ~1);
                break;
            default: break;
        }
    }

    private void type(char c) {
        if (!HexEdit2.overFlag) {
            return;
        }
        if (asciiMode) {
            if (c >= 0x20 && c < 0x7F) {
                int pos = cursor & ~1;
                HexEdit.rewriteASCII(pos, (byte) c);
                HexEdit2.nibbleData.put(pos, c >> 4);
                // put keeps only the low four bits, so c >> 4 and c split the character into its
                // two nibbles; 'A' (0x41) stores 4 and 1.
                HexEdit2.nibbleData.put(pos + 1, c);
                moveCursor(pos + 2);
            }
        } else {
            // -1 for characters that are not hex digits, so those keys do nothing.
            int digit = Character.digit(c, 16);
            if (digit >= 0) {
                HexEdit.rewriteNibble(cursor, digit);
                HexEdit2.nibbleData.put(cursor, digit);
                moveCursor(cursor + 1);
            }
        }
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        g.setFont(font);
        FontMetrics fm = g.getFontMetrics();
        int cw = fm.charWidth('0');
        HexEdit2Data data = HexEdit2.nibbleData;
        int first = HexEdit2.textScroll.getValue();
        // The <= draws one extra line, which fills a partly visible row at the bottom.
        for (int row = 0; row <= visibleLines(); row++) {
            int start = (first + row) * NIBBLES_PER_LINE;
            if (start >= data.size()) {
                break;
            }
            int baseline = row * fm.getHeight() + fm.getAscent();
            // The address is the byte offset, half the nibble index.
            StringBuilder hex = new StringBuilder(String.format("%06X  ", start / 2));
            StringBuilder ascii = new StringBuilder();
            // i + 1 < size stops before a lone final nibble, so a buffer of odd size does not show
            // its last nibble.
            for (int i = start; i < start + NIBBLES_PER_LINE && i + 1 < data.size(); i += 2) {
                int value = (data.get(i) << 4) | data.get(i + 1);
                hex.append(Character.toUpperCase(Character.forDigit(data.get(i), 16)))
                        .append(Character.toUpperCase(Character.forDigit(data.get(i + 1), 16))).append(' ');
                ascii.append((value >= 0x20 && value < 0x7F) ? (char) value : '.');
            }
            if (cursor >= start && cursor < start + NIBBLES_PER_LINE) {
                int pos = cursor - start;
                // In the hex column: three columns per byte plus one for the low nibble; position
                // 5 is byte 2, low nibble, column 8 + 6 + 1 = 15.
                int col = asciiMode ? ASCII_COLUMN + pos / 2 : HEX_COLUMN + (pos / 2) * 3 + (pos & 1);
                g.setColor(Color.ORANGE);
                g.fillRect(col * cw, row * fm.getHeight(), cw, fm.getHeight());
            }
            g.setColor(Color.BLACK);
            g.drawString(hex.toString(), 0, baseline);
            g.drawString(ascii.toString(), ASCII_COLUMN * cw, baseline);
        }
    }

    @Override
    public void mouseWheelMoved(MouseWheelEvent e) {
        // Three lines per wheel notch; the scroll bar's model keeps the value inside its range.
        HexEdit2.textScroll.setValue(HexEdit2.textScroll.getValue() + e.getWheelRotation() * 3);
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        repaint();
    }
}
