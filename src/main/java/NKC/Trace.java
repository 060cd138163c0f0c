/*
 * Shows the instruction trace in a resizable window as a list with one row per logged line. The
 * emulator appends lines through log, and advance adds an empty separator row that is not counted.
 * The list is a static field, so the static selectAll and copySelection act on the list of the
 * most recently constructed Trace. Closing the window informs the controller, and gaining focus
 * installs the shared menu bar.
 */
package NKC;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

public class Trace extends javax.swing.JFrame {

    private static final String FONTNAME = "Monospaced";
    private static final int INITIAL_WIDTH = 800;
    private static final int INITIAL_HEIGHT = 400;

    /**
     * Static and replaced by each new Trace, so the static helpers reach only the newest
     * instance's list.
     */
    private static JList jList;
    private final JScrollPane jScrollPane;

    private final DefaultListModel outModel = new DefaultListModel<>();

    private int instructionCount;
    private Controller controller;

    public Trace() {
        super();
        jList = new JList<>();
        jScrollPane = new JScrollPane();
        initUI();
    }


    public void setController(Controller control) {

        controller = control;

    }


    private void initUI() {

        addWindowListener(getWindowAdapter());
        addFocusListener(getFocusAdapter());

        final BorderLayout thisLayout = new BorderLayout();

        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        setType(Window.Type.NORMAL);
        setFocusable(true);

        // Set position and size
        final GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
        final int max_width = gd.getDisplayMode().getWidth();
        final int max_height = gd.getDisplayMode().getHeight();

        // Centres the window on the default screen; on a 1920x1080 display the corner lands at
        // (560, 340).
        setLocation((max_width / 2) - (INITIAL_WIDTH / 2), (max_height / 2) - (INITIAL_HEIGHT / 2));
        setSize(INITIAL_WIDTH, INITIAL_HEIGHT);
        setMaximumSize(new Dimension(INITIAL_WIDTH, max_height));
        setMinimumSize(new Dimension(INITIAL_WIDTH, 100));
        setResizable(true);
        getContentPane().setLayout(thisLayout);

        // Components

        jList.setModel(outModel);
        jList.setFont(new java.awt.Font(FONTNAME, Font.PLAIN, 12));

        jList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // A fixed row height lets JList skip measuring every row through the renderer, which
        // matters as the trace grows long.
        jList.setFixedCellHeight(14);
        jScrollPane.setViewportView(jList);
        getContentPane().add(jScrollPane, BorderLayout.CENTER);

        setTitle("Trace");

    }


    public static void selectAll() {

        if (jList == null) {
            return;
        }

        // Selects from the first row to the last, so every row logged so far is included.
        jList.setSelectionInterval(0, jList.getModel().getSize() - 1);

    }


    public static void copySelection() {

        if (jList == null) {
            return;
        }

        if (!jList.isSelectionEmpty()) {
            final int[] sel = jList.getSelectedIndices();
            final StringBuilder selectedText = new StringBuilder();
            // Rows are joined in ascending index order, each followed by a newline, including the
            // empty separator rows.
            for (final int i : sel) {
                selectedText.append(jList.getModel().getElementAt(i)).append("\n");
            }
            final StringSelection stringSelection = new StringSelection(selectedText.toString());
            final Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            clipboard.setContents(stringSelection, null);
        }
    }


    public void log(String text) {

        // Only non-empty lines count as instructions, so the separator rows added by advance leave
        // the count in the title unchanged.
        if (text.length() > 0) {
            instructionCount++;
        }

        // The model and the title are changed on the event dispatch thread because log may be
        // called from the emulation thread.
        final Runnable doScroll = () -> {
            outModel.addElement(text);
            // Scrolls to the newly added last row, so the view follows the newest output.
            jList.ensureIndexIsVisible(outModel.size() - 1);
            setTitle("Trace - " + instructionCount + " instructions");
        };

        SwingUtilities.invokeLater(doScroll);

    }


    public void advance() {

        log("");

    }


    private WindowAdapter getWindowAdapter() {

        return new WindowAdapter() {
            @Override
            public void windowClosed(final WindowEvent we) {
                super.windowClosed(we);
                // Lets the controller react to the window being gone; the frame is disposed on
                // close, not hidden.
                controller.closeTrace();
            }


            @Override
            public void windowIconified(WindowEvent we) {
                // Undoes minimising straight away, so the trace window stays in its normal state.
                Trace.this.setState(JFrame.NORMAL);
            }
        };

    }


    private FocusListener getFocusAdapter() {

        return new FocusListener() {

            @Override
            public void focusGained(final FocusEvent e) {
                focusGainedEx();
            }


            @Override
            public void focusLost(final java.awt.event.FocusEvent e) {

            }
        };
    }


    private void focusGainedEx() {
        // Each trace window shows the menu from the shared Controller menu, refreshed on every
        // focus gain so its state is current.
        final Menu menu = Controller.getCommonMenu();
        menu.update();
        this.setJMenuBar(menu.getJMenuBar());
    }

}
