/*
 * Builds and runs the emulator's main window: it copies user files into a per-user data folder,
 * loads and checks the saved configuration, then builds the window and activates the
 * configuration. Once the window is up, it forwards run, stop and step commands to the emulation
 * and keeps the toolbar and menu in step with a shared running flag. It also manages the monitor
 * screen and the trace, hex editor and memory map tool windows, loads text from files into
 * emulated memory, and turns host keystrokes and clipboard text into bytes for the emulated
 * keyboard. A configuration change is applied by saving its name and restarting the whole Java
 * process.
 */
package NKC;

import NKC.hardware.BANKBOOT;
import NKC.hardware.CAS;
import NKC.hardware.CAS_Frame;
import NKC.hardware.CENT;
import NKC.hardware.CENT_Frame;
import NKC.hardware.CPU_Frame;
import NKC.hardware.CPU_Frame_Thread;
import NKC.hardware.FLO2;
import NKC.hardware.FLO2_Frame;
import NKC.hardware.GDP64K;
import NKC.hardware.GDP64K_Frame;
import NKC.hardware.GDP64K_Frame_Thread;
import NKC.hardware.GDP64K_Screen;
import NKC.hardware.IOE;
import NKC.hardware.IOE_Frame;
import NKC.hardware.KEY;
import NKC.hardware.PROMER;
import NKC.hardware.PROMER_Frame;
import NKC.hardware.UHR;
import NKC.hardware.Z80_Frame;
import NKC.hardware.Z80_Frame_Thread;
import NKC.memory.InOutHandler;
import NKC.memory.MemorySpace;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.desktop.AboutEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/**
 * Main window and central hub: the hardware, frame and tool-window fields below are shared with
 * the toolbar, menu and configuration code that receive this instance.
 */
public class Controller extends JFrame {

    /**
     * Stores the name of the active configuration under the key "LastConfiguration"; the
     * constructor and selectConfig read it, and selectConfig writes it before restarting.
     */
    protected Preferences prefs = Preferences.userNodeForPackage(Controller.class);
    protected Config config;
    /**
     * Static so other classes can look up texts; it is set once in the constructor before anything
     * else reads it.
     */
    public static ResourceBundle bundle;

    protected Cpu cpu;
    protected Emulation emu;
    protected MemorySpace mem;
    protected InOutHandler io;
    protected ToolBar toolbar;

    protected BANKBOOT bankboot;
    protected GDP64K gdp;
    protected KEY key;
    protected FLO2 flo;

    protected CAS cas;
    protected PROMER promer;
    protected CENT cent;
    protected UHR uhr;
    protected IOE ioe;

    /**
     * Each frame field is replaced by the matching add*_Frame method; CENT_Frame is also read by
     * the key dispatcher for CTRL-P, so it can stay null when that frame is never added.
     */
    public CPU_Frame CPU_Frame;
    public Z80_Frame Z80_Frame;
    public GDP64K_Frame GDP_Frame;
    public FLO2_Frame FLO2_Frame;

    public CAS_Frame CAS_Frame;
    public PROMER_Frame PROMER_Frame;
    public CENT_Frame CENT_Frame;
    public IOE_Frame IOE_Frame;

    protected CPU_Frame_Thread cpuFrameThread;
    protected Z80_Frame_Thread z80FrameThread;
    protected GDP64K_Frame_Thread gdpFrameThread;

    protected Path appDataPath;

    private JPanel frameContainer;
    private JScrollPane scrollPane;

    /**
     * Static so getCommonMenu can return it without a Controller reference; it holds the menu of
     * the most recently built Controller.
     */
    static Menu menu;

    private GDP64K_Screen screen;

    public Controller() {

        // German locale for text resources
        Locale locale = new Locale("de", "DE");
        // The bundle must exist before initFrame, which reads APP_TITLE from it.
        bundle = ResourceBundle.getBundle("resources.gui.bundle", locale);

        // Assign the application data directory
        String userHome = System.getProperty("user.home");
        // Resolves to a folder named NKCEmu directly under the user's home directory;
        // copyRessources fills it.
        appDataPath = Paths.get(userHome, "NKCEmu");
        System.out.println("Application Data Path: " + appDataPath.toString());
        // A failed copy only shows a message; startup goes on, even if the data folder is
        // incomplete.
        try {
            // if necessary, copy user files to user directory
            copyRessources();
        } catch (IOException ex) {
            System.out.println("### ERROR copyResources");
            JOptionPane.showMessageDialog(null, "### Error Copying Ressources");
        }

        // get Config Preference
        String lastConfig = prefs.get("LastConfiguration", "DEFAULT");
        System.out.println("Configuration File   : " + lastConfig);

        // try to read the config file
        Config testconfig = new Config(this);
        // The configuration is read and analysed into a temporary object first, so an invalid file
        // never becomes the active config.
        testconfig.readConfigFile(lastConfig);
        testconfig.analyseConfig();
        if (testconfig.hasErrors()) {
            // Errors leave only one option, and the process exits no matter how the dialog is
            // closed.
            String[] options = {"Beenden"};
            JOptionPane.showOptionDialog(
                    null,
                    "Die Konfigurationsdatei " + lastConfig + " enthält schwerwiegende Fehler\n\n"
                    + testconfig.getErrorText()
                    + "\nDie Emulation kann nicht gestartet werden.",
                    "NKC Emulator Konfigurationsfehler",
                    JOptionPane.DEFAULT_OPTION,
                    JOptionPane.ERROR_MESSAGE,
                    null,
                    options,
                    options[0]);
            System.exit(0);
        }

        if (testconfig.hasWarnings()) {
            String[] options = {"Trotzdem starten", "Beenden"};
            // The default button is "Beenden" (index 1), but only that choice exits; closing the
            // dialog returns -1 and startup continues.
            int wahl = JOptionPane.showOptionDialog(
                    null,
                    "Die Konfigurationsdatei " + lastConfig + " enthält Warnungen\n\n"
                    + testconfig.getWarnText()
                    + "\nDie Emulation wird möglicherweise nicht funktionieren.",
                    "NKC Emulator Konfigurationsfehler",
                    JOptionPane.DEFAULT_OPTION,
                    JOptionPane.INFORMATION_MESSAGE,
                    null,
                    options,
                    options[1]);
            if (wahl == 1) {
                System.exit(0);
            }
        }

        // Order matters from here on: initFrame creates frameContainer and the menu, initToolBar
        // creates the toolbar, and only then is the configuration activated, because the frames it
        // adds and the toolbar calls need both to exist.
        config = testconfig;

        initFrame();
        initToolBar();
        config.activateConfig();

        // The dispatcher is installed only if activation left a keyboard device in key; its
        // handlers call key without checking for null while a key is pressed.
        if (key != null) {
            KeyboardFocusManager manager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
            manager.addKeyEventDispatcher(new KeyDispatcher());
        }

        // arrangeWindows needs the frames added during activation, because it sizes the window
        // from their preferred width.
        arrangeWindows();
        toolbar.updateToolbar();

    }

    private void initToolBar() {
        toolbar = new ToolBar(this);
        add(toolbar, BorderLayout.NORTH);
    }

    /**
     * Reads the list of user files bundled with the program; blank lines and lines starting with
     * '*' are skipped, and each other line is a path relative to the resources/user folder.
     */
    private void copyRessources() throws IOException {
        List<String> resourcePaths = loadResourceList("/resources/userfiles.txt");
        for (String resource : resourcePaths) {
            if (!(resource.isBlank() | resource.startsWith("*"))) {
                copyResource(resource);
            }
        }

    }

    /**
     * Returns every line of the bundled list file in order, with nothing trimmed, so a name with
     * trailing spaces is looked up with those spaces.
     */
    private List<String> loadResourceList(String listFile) throws IOException {
        try (InputStream in = getClass().getResourceAsStream(listFile);
                BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
            return reader.lines().collect(Collectors.toList());
        }
    }

    /**
     * Mirrors one bundled resource into appDataPath, keeping its relative path.
     */
    private void copyResource(String resource) throws IOException {
        try (InputStream in = getClass().getResourceAsStream("/resources/user/" + resource)) {
            Path targetPath = appDataPath.resolve(resource);
            // A resource stream that reports no available bytes is taken as a directory and
            // created as one; an empty bundled file would be treated the same way.
            if (in.available() == 0) {
                Files.createDirectories(targetPath);
            } else {
                Files.createDirectories(targetPath.getParent());
                // Existing files are never overwritten, so the user's edited copies survive each
                // start; REPLACE_EXISTING only matters if the file appears between the check and
                // the copy.
                if (!Files.exists(targetPath)) {
                    Files.copy(in, targetPath, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /**
     * Sets up the content area: a left-aligned FlowLayout panel holds the device frames in the
     * order they are added, inside a scroll pane that scrolls horizontally only.
     */
    private void initFrame() {

        setTitle(bundle.getString("APP_TITLE"));
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        setLayout(new BorderLayout());
        frameContainer = new JPanel();
        frameContainer.setLayout(new FlowLayout(FlowLayout.LEFT, 10, 10)); // 10 pixels horizontal & vertical spacing
        frameContainer.setBorder(BorderFactory.createEmptyBorder());

        scrollPane = new JScrollPane(frameContainer);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        // Vertical scrolling is switched off because arrangeWindows sizes the window height to fit
        // one row of frames.
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());

        add(scrollPane, BorderLayout.CENTER);

        // The window is not resizable; its size comes only from arrangeWindows.
        setResizable(false);
        setFocusable(true);
        addFocusListener(getFocusAdapter());
        addWindowListener(getWindowAdapter());
        addComponentListener(getComponentAdapter());

        // The menu is built here and rebuilt on every focus gain by focusGainedEx.
        menu = new Menu(this);
        setJMenuBar(menu.getJMenuBar());

    }

    public static Menu getCommonMenu() {
        return menu;
    }

    /**
     * Sizes the main window to fit its frames and places it at the top-left corner of the screen.
     */
    private void arrangeWindows() {

        // Hiding the monitor first also creates it (when a GDP exists), so screen.getWidth below
        // returns the real monitor width.
        showMonitorWindow(false);

        // calculate window width
        int widthCTRL = 0;
        int frameWidth = frameContainer.getPreferredSize().width;
        if (screen != null) {
            // Example: frames 900 px wide and a 1024 px monitor give a window 1024 px wide, so the
            // window lines up with the monitor placed beneath it.
            widthCTRL = Math.max(frameWidth, screen.getWidth());
        } else {
            widthCTRL = Math.max(frameWidth, toolbar.getWidth());
        }

        // A temporary IOE_Frame is created only to ask for the tallest frame height; it is never
        // added to the window.
        IOE_Frame chk = new IOE_Frame();
        int heightCTRL = chk.getMaxHeight();
        // On macOS the toolbar height is not added to the window height.
        if (!System.getProperty("os.name").toLowerCase().contains("mac")) {
            heightCTRL += toolbar.getHeight();
        }
        // Moving the window to 0,0 fires componentMoved, which places the monitor directly below
        // the window.
        setBounds(0, 0, widthCTRL, heightCTRL);

        showMonitorWindow(true);

    }

    private int screen_xres = Constants.GDP64K_SCREEN_XRES;
    private int screen_yres = Constants.GDP64K_SCREEN_YRES;

    /**
     * Takes effect only before the first showMonitorWindow call, because the resolution is passed
     * once when the screen is created.
     */
    public void setGDPRes(int x, int y) {
        screen_xres = x;
        screen_yres = y;
    }

    /**
     * The tool windows are static, so one instance of each is shared across the program; each
     * close method clears its field so the next show builds a new window.
     */
    private static Trace trace;
    private static HexEdit hexedit;
    private static MemMap memmap;

    /**
     * Shows or hides the monitor and syncs the toolbar toggle; without a GDP device it does
     * nothing.
     */
    public void showMonitorWindow(boolean state) {

        if (gdp == null) {
            return;
        }
        if (screen == null) {
            screen = new GDP64K_Screen(gdp, screen_xres, screen_yres);
            screen.setBackgroundColor(Color.DARK_GRAY);
            screen.setForegroundColor(Color.WHITE);
            screen.setTitle("MONITOR");
            // The monitor is redrawn twice per second; startUpdate runs only once, when the screen
            // is first created.
            screen.setFrameRate(2);
            screen.startUpdate();
        }
        screen.setVisible(state);
        // Restores the window if it was minimized, even when hiding it.
        screen.setState(Frame.NORMAL);
        toolbar.toggleScreen.setSelected(state);
    }

    public boolean isScreenVisible() {
        if (screen == null) {
            return false;
        }
        return screen.isVisible();
    }

    /**
     * Goes through the toolbar button so its own action runs, exactly as if the user had clicked
     * it; the other toggle methods work the same way.
     */
    public void toggleScreenVisibility() {
        toolbar.toggleScreen.doClick();
    }

    /**
     * On first use the trace window is created and registered with the emulation, which can then
     * write to it.
     */
    public void showTrace(boolean state) {
        if (trace == null) {
            trace = new Trace();
            trace.setController(this);
            emu.setTraceScreen(trace);
        }
        trace.setVisible(state);
        trace.setState(Frame.NORMAL);
        toolbar.toggleTrace.setSelected(state);
    }

    /**
     * Only drops the reference and clears the toggle; it does not close the window itself.
     */
    public void closeTrace() {
        trace = null;
        toolbar.toggleTrace.setSelected(false);
    }

    public boolean isTraceVisible() {
        if (trace == null) {
            return false;
        }
        return trace.isVisible();
    }

    public void toggleTraceVisibility() {
        toolbar.toggleTrace.doClick();
    }

    /**
     * On first use the editor gets the current memory space.
     */
    public void showHexEdit(boolean state) {
        if (hexedit == null) {
            hexedit = new HexEdit();
            hexedit.setController(this);
            hexedit.transferMemoryData(mem);
        }
        hexedit.getMainFrame().setVisible(state);
        hexedit.getMainFrame().setState(Frame.NORMAL);
        toolbar.toggleHexEdit.setSelected(state);
        // Global key capture is switched off so typing reaches the hex editor; it is switched on
        // again when the main window is activated.
        disableKeyDispatcher();
    }

    public void closeHexEdit() {
        hexedit = null;
        toolbar.toggleHexEdit.setSelected(false);
    }

    public boolean isHexEditVisible() {
        if (hexedit == null) {
            return false;
        }
        return hexedit.getMainFrame().isVisible();
    }

    /**
     * Static test that only tells whether an editor instance exists, whether or not it is visible.
     */
    public static boolean HexEditVisible() {
        return hexedit != null;
    }

    public void toggleHexEditVisibility() {
        toolbar.toggleHexEdit.doClick();
    }

    public void showMemMap(boolean state) {
        if (memmap == null) {
            memmap = new MemMap(mem);
        }
        memmap.setVisible(state);
        memmap.setState(Frame.NORMAL);
        toolbar.toggleMemMap.setSelected(state);
    }

    /**
     * Unlike the other close methods, it does not reset the toolbar toggle.
     */
    public static void closeMemMap() {
        memmap = null;
    }

    public boolean isMemMapVisible() {
        if (memmap == null) {
            return false;
        }
        return memmap.isVisible();
    }

    public void toggleMemMapVisibility() {
        toolbar.toggleMemMap.doClick();
    }

    private FocusListener getFocusAdapter() {
        return new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
                focusGainedEx();
            }

            @Override
            public void focusLost(FocusEvent e) {
            }
        };

    }

    /**
     * Rebuilds the menu whenever the main window gains focus, so its entries reflect the current
     * state.
     */
    private void focusGainedEx() {
        // rebuild the menu bar
        menu.update();
        this.setJMenuBar(menu.getJMenuBar());

    }

    private WindowAdapter getWindowAdapter() {
        return new WindowAdapter() {
            // Minimizing is undone at once, so the main window always stays in normal state.
            public void windowIconified(WindowEvent we) {
                setState(JFrame.NORMAL);
            }

            // This is the point where key capture resumes after the hex editor switched it off.
            public void windowActivated(WindowEvent we) {
                enableKeyDispatcher();
            }

        };
    }

    private ComponentAdapter getComponentAdapter() {
        return new ComponentAdapter() {
            // Keeps the monitor pinned under the main window: same x, y equal to the window's top
            // plus its height.
            public void componentMoved(ComponentEvent e) {
                if (screen != null) {
                    Point mainLoc = getLocation();
                    screen.setLocation(mainLoc.x, mainLoc.y + getHeight());
                }
            }
        };
    }

    // RUNNING & STEPPING
    private boolean running;

    protected boolean isRunning() {
        return running;
    }

    protected final void doReset() {
        emu.reset();
    }

    /**
     * Flips the flag and refreshes toolbar and menu first, then starts or stops the emulation, so
     * the UI already shows the new state while the command runs.
     */
    protected final void toggleRun() {

        running = !running;
        toolbar.updateToolbar();
        menu.update();

        if (running) {
            emu.startEmulation();
        } else {
            emu.stopEmulation();
        }

    }

    protected final void doRun() {

        running = true;
        toolbar.updateToolbar();
        menu.update();

        emu.startEmulation();
    }

    public final void doStop() {
        running = false;
        toolbar.updateToolbar();
        menu.update();

        emu.stopEmulation();
    }

    /**
     * Clears the flag and refreshes the UI without calling stopEmulation.
     */
    public final void doBreakpoint() {
        running = false;
        toolbar.updateToolbar();
        menu.update();

    }

    /**
     * Opening the trace first ensures it exists and is registered with the emulation before the
     * step runs; the step methods below do the same.
     */
    protected final void doStep() {

        showTrace(true);

        emu.singleStepIn();
        toolbar.updateToolbar();
    }

    protected final void doStepOut() {
        showTrace(true);

        emu.singleStepOut();
        toolbar.updateToolbar();
    }

    protected final void doStepOver() {
        showTrace(true);

        emu.singleStepOver();
        toolbar.updateToolbar();
    }

    /**
     * Checks a configuration chosen in the toolbar the same way the constructor does, but errors
     * or a refusal keep the current configuration and set the dropdown back to the saved name.
     */
    protected void selectConfig(String filename) {

        // try to read the config file
        Config testconfig = new Config(this);
        testconfig.readConfigFile(filename);
        testconfig.analyseConfig();
        if (testconfig.hasErrors()) {
            String[] options = {"OK"};
            JOptionPane.showOptionDialog(
                    null,
                    "Die gewählte Konfigurationsdatei enthält schwewiegende Fehler\n\n"
                    + testconfig.getErrorText()
                    + "\nDie bisherige Konfiguration bleibt aktiv.",
                    "Fehler in Konfigurationsdatei",
                    JOptionPane.DEFAULT_OPTION,
                    JOptionPane.ERROR_MESSAGE,
                    null,
                    options,
                    options[0]);
            String lastConfig = prefs.get("LastConfiguration", "DEFAULT");
            toolbar.configDropdown.setSelectedItem(lastConfig);
            return;
        }

        if (testconfig.hasWarnings()) {
            String[] options = {"Trotzdem aktivieren", "Abbruch"};
            int wahl = JOptionPane.showOptionDialog(
                    null,
                    "Die gewählte Konfigurationsdatei enthält Warnungen\n\n"
                    + testconfig.getWarnText()
                    + "\nDie Emulation wird möglicherweise nicht funktionieren.",
                    "Warnungen in Konfigurationsdatei",
                    JOptionPane.DEFAULT_OPTION,
                    JOptionPane.INFORMATION_MESSAGE,
                    null,
                    options,
                    options[1]);
            // Only option 0, "Trotzdem aktivieren", goes on; "Abbruch" or closing the dialog
            // keeps the running configuration and resets the dropdown to it.
            if (wahl != 0) {
                toolbar.configDropdown.setSelectedItem(prefs.get("LastConfiguration", "DEFAULT"));
                return;
            }
        }

        // The new name is saved before the restart, so the new process's constructor loads it.
        prefs.put("LastConfiguration", filename);
        restartApp();
    }

    // ACTIONS
    // ================================================================
    // Further Actions
    // ================================================================
    public static void restartApp() {

        String javaHome = System.getProperty("java.home");
        String javaBin = javaHome + "/bin/java";
        String currentJar = System.getProperty("java.class.path");

        ProcessBuilder builder = new ProcessBuilder(javaBin, "-cp", currentJar, Controller.class.getName());

        try {
            builder.start();
            System.exit(0);
        } catch (IOException e) {
            System.err.println("Restart Failed");
        }
    }

    protected void openSettings() {
        // Not implemented
    }

    /**
     * Clears all five screen buttons, then selects one and sets the GDP read base: -1 for
     * automatic, or the start of one of four 0x4000-byte (16 KB) pages for screens 1 to 4; any
     * other string leaves every button cleared and the GDP unchanged.
     */
    protected void fixScreen(String cmd) {

        toolbar.screenAuto.setSelected(false);
        toolbar.screen1.setSelected(false);
        toolbar.screen2.setSelected(false);
        toolbar.screen3.setSelected(false);
        toolbar.screen4.setSelected(false);

        switch (cmd) {
            case "AUTO":
                toolbar.screenAuto.setSelected(true);
                gdp.setReadBaseOverride(-1);
                break;
            case "1":
                toolbar.screen1.setSelected(true);
                gdp.setReadBaseOverride(0x0000);
                break;
            case "2":
                toolbar.screen2.setSelected(true);
                gdp.setReadBaseOverride(0x4000);
                break;
            case "3":
                toolbar.screen3.setSelected(true);
                gdp.setReadBaseOverride(0x8000);
                break;
            case "4":
                toolbar.screen4.setSelected(true);
                gdp.setReadBaseOverride(0xC000);
                break;
        }

    }

    /**
     * Copies a file the user picks into memory from 0x40000 on, converting LF line ends to CR LF
     * and adding a 0x00 terminator.
     */
    protected void injectFile() {

        int startaddr = 0x40000;
        int length = 0;
        int ptr = startaddr;

        JFileChooser fileChooser = new JFileChooser();
        // An empty path starts the chooser in the working directory.
        fileChooser.setCurrentDirectory(new File(""));
        fileChooser.setDialogTitle(String.format("Choose a file to inject at address 0x%05X", startaddr));
        fileChooser.setMultiSelectionEnabled(false);

        int result = fileChooser.showOpenDialog(this);
        if (result == JFileChooser.APPROVE_OPTION) {
            File file = fileChooser.getSelectedFile();

            try (FileInputStream fis = new FileInputStream(file)) {
                int content;
                while ((content = fis.read()) != -1) {
                    // insert a CR before each LF
                    if (content == '\n') {
                        mem.internalWriteByte(ptr, '\r');
                        ptr++;
                        length++;
                    }
                    mem.internalWriteByte(ptr, content);
                    ptr++;
                    length++;
                }
                mem.internalWriteByte(ptr, 0);
                length++;
                // The total length, counting inserted CRs and the terminator, is stored at
                // 0x3FFFC, four bytes below the start address; for example, a 3-byte file "A", LF,
                // "B" is stored as 41 0D 0A 42 00 and length 5.
                mem.internalWriteLong(0x3FFFC, length);
                System.out.println(String.format("File Injected: Start=%06X  Len=%06X", startaddr, length));
            } catch (IOException e) {
                System.err.println("File Injection failed");
            }
        }
    }

    /**
     * Works like injectFile but always reads edit.txt from the working directory and does not
     * store the length.
     */
    protected void injectText() {

        int startaddr = 0x40000;
        int length = 0;
        int ptr = startaddr;

        File file = new File("edit.txt");

        try (FileInputStream fis = new FileInputStream(file)) {
            int content;
            while ((content = fis.read()) != -1) {
                // insert a CR before each LF
                if (content == '\n') {
                    mem.internalWriteByte(ptr, '\r'); // 0x0D
                    ptr++;
                    length++;
                }
                mem.internalWriteByte(ptr, content);
                ptr++;
                length++;
            }

            mem.internalWriteByte(ptr, 0); // terminating 0x00
            length++;

            System.out.println(String.format("Text Injected: Start=%06X  Len=%06X", startaddr, length));

        } catch (IOException e) {
            System.err.println("Text Injection File not found");
        }
    }

    /**
     * Loads edit.txt at 0x40000 as cleaned-up source text with LF line ends only: empty lines and
     * '*' lines are dropped, text from the first ';' on is cut off, leading whitespace becomes one
     * space and trailing whitespace is removed.
     */
    protected void injectPlain() {

        int ptr = 0x40000;

        String fileName = "edit.txt";
        StringBuilder content = new StringBuilder();

        try (BufferedReader reader = new BufferedReader(new FileReader(fileName))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.isEmpty() && !line.startsWith("*")) { // ignore comment lines with assembler notation
                    int semicolonIndex = line.indexOf(";");
                    if (semicolonIndex != -1) {
                        line = line.substring(0, semicolonIndex);
                    }
                    line = line.replaceAll("^\\s+", " "); // Replace leading whitespace with a single space
                    line = line.replaceAll("\\s+$", ""); // Remove trailing whitespace
                    // A line holding only a comment after code-free whitespace still adds an LF;
                    // for example, "  LD A,1 ; set" becomes " LD A,1" followed by LF.
                    content.append(line).append("\n"); // Append the line with a newline character
                }
            }
        } catch (IOException e) {
            System.err.println("Error reading File EDIT.TXT");
        }

        // Runs even after a read error, so whatever was read up to then is still written with its
        // terminator.
        for (int i = 0; i < content.length(); i++) {
            mem.internalWriteByte(ptr + i, content.charAt(i));
        }
        mem.internalWriteByte(ptr + content.length(), 0); // terminating 0x00

        System.out.println(String.format("Text Injected: Start=%06X  Len=%06X", ptr, content.length() + 1));

    }

    /**
     * Each device panel is 22 + 155 = 177 px tall in total; all add*_Frame methods use these two
     * values.
     */
    private final int labelHeight = 22; // Desired height for the label
    private final int frameHeight = 155; // Desired height for the frames

    /**
     * The add*_Frame methods all build the same panel: a label of the given width on top, a fresh
     * frame below it, stored in the matching public field and appended to the right of the panels
     * already added.
     */
    protected void addCPU_Frame(String labelText, int width) {
        // Panel for each frame with title and content
        JPanel titledFramePanel = new JPanel(new BorderLayout());

        // Set fixed size for the label
        JLabel label = new JLabel(labelText);
        label.setPreferredSize(new Dimension(width, labelHeight));

        titledFramePanel.add(label, BorderLayout.NORTH); // Place label at the top

        // Add content frame
        CPU_Frame = new CPU_Frame();
        CPU_Frame.setPreferredSize(new Dimension(width, frameHeight));
        titledFramePanel.add(CPU_Frame, BorderLayout.CENTER);

        frameContainer.add(titledFramePanel);
    }

    protected void addZ80_Frame(String labelText, int width) {
        // Panel for each frame with title and content
        JPanel titledFramePanel = new JPanel(new BorderLayout());

        // Set fixed size for the label
        JLabel label = new JLabel(labelText);
        label.setPreferredSize(new Dimension(width, labelHeight));

        titledFramePanel.add(label, BorderLayout.NORTH); // Place label at the top

        // Add content frame
        Z80_Frame = new Z80_Frame();
        Z80_Frame.setPreferredSize(new Dimension(width, frameHeight));
        titledFramePanel.add(Z80_Frame, BorderLayout.CENTER);

        frameContainer.add(titledFramePanel);
    }

    protected void addGDP64K_Frame(String labelText, int width) {
        // Panel for each frame with title and content
        JPanel titledFramePanel = new JPanel(new BorderLayout());

        // Set fixed size for the label
        JLabel label = new JLabel(labelText);
        label.setPreferredSize(new Dimension(width, labelHeight));

        titledFramePanel.add(label, BorderLayout.NORTH); // Place label at the top

        // Add content frame
        GDP_Frame = new GDP64K_Frame();
        GDP_Frame.setPreferredSize(new Dimension(width, frameHeight));
        titledFramePanel.add(GDP_Frame, BorderLayout.CENTER);

        frameContainer.add(titledFramePanel);
    }

    protected void addFLO2_Frame(String labelText, int width) {
        // Panel for each frame with title and content
        JPanel titledFramePanel = new JPanel(new BorderLayout());

        // Set fixed size for the label
        JLabel label = new JLabel(labelText);
        label.setPreferredSize(new Dimension(width, labelHeight));

        titledFramePanel.add(label, BorderLayout.NORTH); // Place label at the top

        // Add content frame
        FLO2_Frame = new FLO2_Frame();
        FLO2_Frame.setPreferredSize(new Dimension(width, frameHeight));
        titledFramePanel.add(FLO2_Frame, BorderLayout.CENTER);

        frameContainer.add(titledFramePanel);
    }

    protected void addPROMER_Frame(String labelText, int width) {
        // Panel for each frame with title and content
        JPanel titledFramePanel = new JPanel(new BorderLayout());

        // Set fixed size for the label
        JLabel label = new JLabel(labelText);
        label.setPreferredSize(new Dimension(width, labelHeight));

        titledFramePanel.add(label, BorderLayout.NORTH); // Place label at the top

        // Add content frame
        PROMER_Frame = new PROMER_Frame();
        PROMER_Frame.setPreferredSize(new Dimension(width, frameHeight));
        titledFramePanel.add(PROMER_Frame, BorderLayout.CENTER);

        frameContainer.add(titledFramePanel);
    }

    protected void addCAS_Frame(String labelText, int width) {
        // Panel for each frame with title and content
        JPanel titledFramePanel = new JPanel(new BorderLayout());

        // Set fixed size for the label
        JLabel label = new JLabel(labelText);
        label.setPreferredSize(new Dimension(width, labelHeight));

        titledFramePanel.add(label, BorderLayout.NORTH); // Place label at the top

        // Add content frame
        CAS_Frame = new CAS_Frame();
        CAS_Frame.setPreferredSize(new Dimension(width, frameHeight));
        titledFramePanel.add(CAS_Frame, BorderLayout.CENTER);

        frameContainer.add(titledFramePanel);
    }

    protected void addCENT_Frame(String labelText, int width) {
        // Panel for each frame with title and content
        JPanel titledFramePanel = new JPanel(new BorderLayout());

        // Set fixed size for the label
        JLabel label = new JLabel(labelText);
        label.setPreferredSize(new Dimension(width, labelHeight));

        titledFramePanel.add(label, BorderLayout.NORTH); // Place label at the top

        // Add content frame
        CENT_Frame = new CENT_Frame();
        CENT_Frame.setPreferredSize(new Dimension(width, frameHeight));
        titledFramePanel.add(CENT_Frame, BorderLayout.CENTER);

        frameContainer.add(titledFramePanel);
    }

    protected void addIOE_Frame(String labelText, int width) {
        // Panel for each frame with title and content
        JPanel titledFramePanel = new JPanel(new BorderLayout());

        // Set fixed size for the label
        JLabel label = new JLabel(labelText);
        label.setPreferredSize(new Dimension(width, labelHeight));

        titledFramePanel.add(label, BorderLayout.NORTH); // Place label at the top

        // Add content frame
        IOE_Frame = new IOE_Frame();
        IOE_Frame.setPreferredSize(new Dimension(width, frameHeight));
        titledFramePanel.add(IOE_Frame, BorderLayout.CENTER);

        frameContainer.add(titledFramePanel);
    }

    // ==========================================================
    // Further Key Dispatcher 
    // ==========================================================
    private static boolean KeyDispatcherEnabled = true;

    public static void disableKeyDispatcher() {
        KeyDispatcherEnabled = false;
    }

    public static void enableKeyDispatcher() {
        KeyDispatcherEnabled = true;
    }

    //  special key handling (KeyDispatcher)
    private boolean CommandModeActive = false;

    /**
     * Turns host key events into bytes for the emulated keyboard; it always returns false, so AWT
     * still delivers each event normally, and handled events are marked consumed.
     */
    private class KeyDispatcher implements KeyEventDispatcher {

        @Override
        public boolean dispatchKeyEvent(KeyEvent e) {

            if (!KeyDispatcherEnabled) {
                return false;
            }

            // == Handle RELEASED Events ==
            if (e.getID() == KeyEvent.KEY_RELEASED) {
                final int keycode = e.getKeyCode();
                if (keycode == KeyEvent.VK_META) {
                    CommandModeActive = false;
                }
            }

            // == Handle KEY PRESSED Events ==
            if (e.getID() == KeyEvent.KEY_PRESSED) {
                int keycode = e.getKeyCode();

                // If the key code = 0 which is valid for many keys (maybe especially ALT)
                if (keycode == 0) {
                    return false;
                }

                // If META
                if (keycode == KeyEvent.VK_META) {
                    CommandModeActive = true;
                    return false;
                }

                // --- CTRL-P
                if (keycode == KeyEvent.VK_P & e.isControlDown() && CENT_Frame != null) {
                    CENT_Frame.toggleCtrlP();
                }

                // Without META, the arrow keys and ESC send fixed control bytes, ESC sending two
                // bytes in a row; other keys are left to the KEY_TYPED branch.
                if (!CommandModeActive) {
                    switch (keycode) {
                        case (KeyEvent.VK_UP):
                            e.consume();
                            key.storeNewKey((byte) 0x05);
                            return false;
                        case (KeyEvent.VK_DOWN):
                            e.consume();
                            key.storeNewKey((byte) 0x18);
                            return false;
                        case (KeyEvent.VK_LEFT):
                            e.consume();
                            key.storeNewKey((byte) 0x13);
                            return false;
                        case (KeyEvent.VK_RIGHT):
                            e.consume();
                            key.storeNewKey((byte) 0x04);
                            return false;
                        case (KeyEvent.VK_ESCAPE):
                            e.consume();
                            key.storeNewKey((byte) 0x0B);
                            key.storeNewKey((byte) 0x58);

                            return false;
                    }

                } else {
                    // With META held, the arrows send a second set of control bytes and META+V
                    // pastes the clipboard.
                    switch (keycode) {
                        case (KeyEvent.VK_UP):
                            e.consume();
                            key.storeNewKey((byte) 0x18);
                            return false;
                        case (KeyEvent.VK_DOWN):
                            e.consume();
                            key.storeNewKey((byte) 0x03);
                            return false;
                        case (KeyEvent.VK_LEFT):
                            e.consume();
                            key.storeNewKey((byte) 0x01);
                            return false;
                        case (KeyEvent.VK_RIGHT):
                            e.consume();
                            key.storeNewKey((byte) 0x06);
                            return false;
                        case (KeyEvent.VK_V):
                            e.consume();
                            pasteClipboard();
                            return false;
                    }
                }
            }

            if (e.getID() == KeyEvent.KEY_TYPED) {

                // The typed character is cut to its low 8 bits before it is stored.
                byte ch = (byte) e.getKeyChar();

                // Map a plain LF (without CTRL) to CR
                boolean ctrl = e.isControlDown();
                // An LF typed without CTRL becomes CR (0x0D); CTRL plus LF falls through and is
                // stored as LF.
                boolean plainLf = (ch == '\n') & (!ctrl);
                if (plainLf) {
                    if (key != null) {
                        key.storeNewKey((byte) 0x0d);
                        e.consume();
                    }
                } else if (key != null) {
                    key.storeNewKey(ch);
                    e.consume();
                }

            }

            return false;
        }
    }

    /**
     * Types the clipboard text into the emulated keyboard, character by character, looking at each
     * character together with the one after it.
     */
    protected void pasteClipboard() {

        String clp = ClipboardHandler.getClipboardContents();
        if (clp == null || clp.isEmpty()) {
            return;
        }
        // The loop stops one short of the end because it reads pairs; the last character is stored
        // on its own after the loop.
        for (int i = 0; i < clp.length() - 1; i++) {
            char ch1 = clp.charAt(i);
            char ch2 = clp.charAt(i + 1);
            // Example: "A", CR, LF, "B" gives 41, 20, 0D, 42, because the CR LF pair becomes space
            // plus ENTRY and i skips the LF.
            if (ch1 == '\r' && ch2 == '\n') {
                key.storeNewKey((byte) 0x20); // SPACE
                key.storeNewKey((byte) 0x0d); //<ENTRY>
                i++;
            } else if (ch1 == '\n' && ch2 != '\n' && ch2 != '\r') {
                key.storeNewKey((byte) 0x0d); //<ENTRY>
            } else if (ch1 == '\r' && ch2 != '\n' && ch2 != '\r') {
                key.storeNewKey((byte) 0x0d); //<ENTRY>
            } else {
                key.storeNewKey(ch1);
            }
        }
        // The last character is always stored raw, so text ending in CR LF sends space and ENTRY
        // and then LF.
        key.storeNewKey(clp.charAt(clp.length() - 1));

    }

    protected static JFrame about;

    /**
     * The first call only creates the dialog and wires its listeners; every later call makes it
     * visible again.
     */
    protected static void showAboutDialog() {
        if (about == null) {
            about = new About();
            about.addWindowStateListener(e -> {
                if (e.getNewState() == JFrame.ICONIFIED) {
                    // Minimizing is reverted, and losing focus hides the dialog instead of closing
                    // it, so the instance is reused.
                    about.setExtendedState(JFrame.NORMAL);
                }
            });
            about.addWindowListener(new WindowAdapter() {
                @Override
                public void windowDeactivated(WindowEvent e) {
                    about.setVisible(false);
                }
            });
        } else {
            about.setVisible(true);
        }
    }

    public static void main(String[] args) {

        // These properties are set before any AWT class is used, which is when they take effect.
        System.setProperty(
                "apple.laf.useScreenMenuBar", "true"); // use the macOS screen menu bar
        System.setProperty(
                "apple.awt.application.name", "NKC Emulator");

        // Nimbus is used if installed; otherwise the default look and feel stays and any error is
        // logged.
        try {
            for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException ex) {
            Logger.getLogger(Controller.class.getName()).log(Level.SEVERE, null, ex);
        }

        // The window is built on the event dispatch thread, as Swing requires.
        java.awt.EventQueue.invokeLater(() -> {
            new Controller().setVisible(true);
        });

        // Use to set About Handler
        if (System.getProperty("os.name").toLowerCase().contains("mac") && Desktop.isDesktopSupported()) {
            Desktop desktop = Desktop.getDesktop();
            desktop.setAboutHandler((AboutEvent e) -> {
                showAboutDialog();
            });
        }

    }

}
