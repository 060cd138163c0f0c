/*
 * Builds the emulator's horizontal control strip: a configuration selector, a reset button,
 * run/stop, three single-step buttons, a monitor toggle with screen selectors, three window
 * toggles, and a settings button pushed to the right end. Every control only forwards its click to
 * the shared Controller, which holds the emulator state. The constructor needs a Controller whose
 * config, prefs and emu are already usable, because building the controls reads them. After the
 * running state or the call depth changes, the owner must call updateToolbar to bring the step
 * buttons and the run/stop icon back in line.
 */
package NKC;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

public class ToolBar extends JToolBar {

    /**
     * Receives every action from the toolbar and supplies the CPU call level and running flag that
     * updateToolbar reads.
     */
    private final Controller controller;

    // Icons
    private ImageIcon iconRun;
    private ImageIcon iconStop;
    private ImageIcon iconStepIn;
    private ImageIcon iconStepOut;
    private ImageIcon iconStepOver;
    private ImageIcon iconMonitor;
    private ImageIcon iconTrace;
    private ImageIcon iconHexEdit;
    private ImageIcon iconMemMap;
    private ImageIcon iconScreenA;
    private ImageIcon iconScreen1;
    private ImageIcon iconScreen2;
    private ImageIcon iconScreen3;
    private ImageIcon iconScreen4;

    // Components
    protected JComboBox<String> configDropdown;
    protected JButton resetButton;
    protected JButton runButton;
    protected JButton stepInButton;
    protected JButton stepOutButton;
    protected JButton stepOverButton;
    protected JToggleButton toggleScreen;
    protected JToggleButton screenAuto;
    protected JToggleButton screen1;
    protected JToggleButton screen2;
    protected JToggleButton screen3;
    protected JToggleButton screen4;
    protected JToggleButton toggleTrace;
    protected JToggleButton toggleHexEdit;
    protected JToggleButton toggleMemMap;
    protected JButton injectButton;
    protected JButton fileButton;
    protected JButton configButton;

    // ==========================================
    // Public methods
    // ==========================================

    public ToolBar(Controller control) {

        // Icons must be loaded before the controls are built, since the step, run and screen
        // buttons are created with them.
        super();
        controller = control;
        loadIcons();
        initToolBar();

    }


    /**
     * Recomputes enablement from the current emulator state each time it runs and keeps no state
     * of its own, so calling it repeatedly is harmless.
     */
    public void updateToolbar() {

        final int level = controller.cpu.getCallLevel();
        final boolean running = controller.isRunning();

        stepInButton.setEnabled(!running);
        stepInButton.setForeground(running ? Color.GRAY : Color.BLACK);

        // Step out is offered only when not running and the CPU reports a call level above zero;
        // at level 0 there is no frame to return from. For example, level 2 while paused enables
        // it, and level 0 disables it.
        stepOutButton.setEnabled(!running && (level > 0));
        // Reads the enabled flag just set, so the grey text always matches the combined condition
        // rather than the running flag alone.
        stepOutButton.setForeground(stepOutButton.isEnabled() ? Color.BLACK : Color.GRAY);

        stepOverButton.setEnabled(!running);
        stepOverButton.setForeground(running ? Color.GRAY : Color.BLACK);

        // One button serves both start and stop; its icon and tooltip show the action a click will
        // take next, not the current state.
        if (running) {
            runButton.setToolTipText(Controller.bundle.getString("TOOLBAR_STOP_TTT"));
            runButton.setIcon(iconStop);
        } else {
            runButton.setToolTipText(Controller.bundle.getString("TOOLBAR_START_TTT"));
            runButton.setIcon(iconRun);
        }

    }


    // ==========================================
    // Private methods
    // ==========================================

    private void loadIcons() {

        // Each icon is looked up on the classpath under /resources/images; every button created
        // from these fields depends on the resource being present.
        iconRun = new ImageIcon(getClass().getResource("/resources/images/_run.png"));
        iconStop = new ImageIcon(getClass().getResource("/resources/images/_stop.png"));

        iconMonitor = new ImageIcon(getClass().getResource("/resources/images/_monitor.png"));
        iconTrace = new ImageIcon(getClass().getResource("/resources/images/_trace.png"));
        iconHexEdit = new ImageIcon(getClass().getResource("/resources/images/_hexedit.png"));
        iconMemMap = new ImageIcon(getClass().getResource("/resources/images/_memmap.png"));

        iconStepIn = new ImageIcon(getClass().getResource("/resources/images/_stepin.png"));
        iconStepOut = new ImageIcon(getClass().getResource("/resources/images/_stepout.png"));
        iconStepOver = new ImageIcon(getClass().getResource("/resources/images/_stepover.png"));

        iconScreenA = new ImageIcon(getClass().getResource("/resources/images/_screena.png"));
        iconScreen1 = new ImageIcon(getClass().getResource("/resources/images/_screen1.png"));
        iconScreen2 = new ImageIcon(getClass().getResource("/resources/images/_screen2.png"));
        iconScreen3 = new ImageIcon(getClass().getResource("/resources/images/_screen3.png"));
        iconScreen4 = new ImageIcon(getClass().getResource("/resources/images/_screen4.png"));

    }

    private void initToolBar() {

        // BoxLayout on the X axis lays the controls out in insertion order, so the add calls below
        // fix the left-to-right order.
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

        setFloatable(false);
        setRollover(true);
        setBorderPainted(true);

        addConfigDropdown();
        add(new JToolBar.Separator());

        addResetButton();
        add(new JToolBar.Separator());

        addRunStopButton();
        add(new JToolBar.Separator());

        addSingleStepButtons();
        add(new JToolBar.Separator());

        addScreenButtons();
        add(new JToolBar.Separator());

        addWindowButtons();

        // The glue takes up all spare width, pushing the settings button to the far right however
        // wide the window is.
        add(Box.createHorizontalGlue());
        addSettingsButton();

    }

    private void addResetButton() {

        resetButton = new JButton(Controller.bundle.getString("TOOLBAR_RESET"));
        resetButton.setToolTipText(Controller.bundle.getString("TOOLBAR_RESET_TTT"));

        resetButton.setFocusPainted(false);
        // Not focusable, so clicking a toolbar control never takes keyboard focus from whichever
        // component had it; the same setting is repeated on every control.
        resetButton.setFocusable(false);

        resetButton.addActionListener(evt -> controller.emu.reset());

        add(resetButton);

    }


    private void addRunStopButton() {

        // Created without text or tooltip; updateToolbar sets the tooltip and swaps the icon
        // between run and stop.
        runButton = new JButton(iconRun);

        runButton.setFocusPainted(false);
        runButton.setFocusable(false);

        runButton.addActionListener(evt -> controller.toggleRun());

        add(runButton);

    }

    private void addSingleStepButtons() {

        stepInButton = new JButton(iconStepIn);
        stepInButton.setToolTipText(Controller.bundle.getString("TOOLBAR_STEPIN_TTT"));

        stepInButton.setFocusPainted(false);
        stepInButton.setFocusable(false);

        stepInButton.addActionListener(evt -> controller.doStep());
        add(stepInButton);

        stepOutButton = new JButton(iconStepOut);
        stepOutButton.setToolTipText(Controller.bundle.getString("TOOLBAR_STEPOUT_TTT"));

        stepOutButton.setFocusPainted(false);
        stepOutButton.setFocusable(false);

        stepOutButton.addActionListener(evt -> controller.doStepOut());
        add(stepOutButton);

        stepOverButton = new JButton(iconStepOver);
        stepOverButton.setToolTipText(Controller.bundle.getString("TOOLBAR_STEPOVER_TTT"));

        stepOverButton.setFocusPainted(false);
        stepOverButton.setFocusable(false);

        stepOverButton.addActionListener(evt -> controller.doStepOver());
        add(stepOverButton);

    }

    private void addScreenButtons() {

        toggleScreen = new JToggleButton(iconMonitor);
        toggleScreen.setToolTipText(Controller.bundle.getString("TOOLBAR_MONITOR_TTT"));

        toggleScreen.setFocusPainted(false);
        toggleScreen.setFocusable(false);

        // Passes the toggle's new selected state, so one button both opens and closes the monitor
        // window.
        toggleScreen.addActionListener(evt -> controller.showMonitorWindow(toggleScreen.isSelected()));
        add(toggleScreen);

        screenAuto = new JToggleButton(iconScreenA);
        screenAuto.setToolTipText(Controller.bundle.getString("TOOLBAR_SCREENA_TTT"));

        screenAuto.setFocusPainted(false);
        screenAuto.setFocusable(false);

        // Automatic screen selection is marked as the starting choice. The other screen toggles
        // pass a fixed screen id string to fixScreen.
        screenAuto.setSelected(true);

        screenAuto.addActionListener(evt -> controller.fixScreen("AUTO"));
        add(screenAuto);

        screen1 = new JToggleButton(iconScreen1);
        screen1.setToolTipText(Controller.bundle.getString("TOOLBAR_SCREEN1_TTT"));

        screen1.setFocusPainted(false);
        screen1.setFocusable(false);

        screen1.addActionListener(evt -> controller.fixScreen("1"));
        add(screen1);

        screen2 = new JToggleButton(iconScreen2);
        screen2.setToolTipText(Controller.bundle.getString("TOOLBAR_SCREEN2_TTT"));

        screen2.setFocusPainted(false);
        screen2.setFocusable(false);

        screen2.addActionListener(evt -> controller.fixScreen("2"));
        add(screen2);

        screen3 = new JToggleButton(iconScreen3);
        screen3.setToolTipText(Controller.bundle.getString("TOOLBAR_SCREEN3_TTT"));

        screen3.setFocusPainted(false);
        screen3.setFocusable(false);

        screen3.addActionListener(evt -> controller.fixScreen("3"));
        add(screen3);

        screen4 = new JToggleButton(iconScreen4);
        screen4.setToolTipText(Controller.bundle.getString("TOOLBAR_SCREEN4_TTT"));

        screen4.setFocusPainted(false);
        screen4.setFocusable(false);

        screen4.addActionListener(evt -> controller.fixScreen("4"));
        add(screen4);

    }

    private void addWindowButtons() {

        toggleTrace = new JToggleButton(iconTrace);
        toggleTrace.setToolTipText(Controller.bundle.getString("TOOLBAR_TRACE_TTT"));

        toggleTrace.setFocusPainted(false);
        toggleTrace.setFocusable(false);

        // Each window toggle passes its selected state, so pressing it again asks the controller
        // to hide the window.
        toggleTrace.addActionListener(evt -> controller.showTrace(toggleTrace.isSelected()));
        add(toggleTrace);

        toggleHexEdit = new JToggleButton(iconHexEdit);
        toggleHexEdit.setToolTipText(Controller.bundle.getString("TOOLBAR_HEXEDIT_TTT"));

        toggleHexEdit.setFocusPainted(false);
        toggleHexEdit.setFocusable(false);

        toggleHexEdit.addActionListener(evt -> controller.showHexEdit(toggleHexEdit.isSelected()));
        add(toggleHexEdit);

        toggleMemMap = new JToggleButton(iconMemMap);
        toggleMemMap.setToolTipText(Controller.bundle.getString("TOOLBAR_MEMMAP_TTT"));

        toggleMemMap.setFocusPainted(false);
        toggleMemMap.setFocusable(false);

        toggleMemMap.addActionListener(evt -> controller.showMemMap(toggleMemMap.isSelected()));
        add(toggleMemMap);

    }

    private void addInjectButtons() {

    }

    private void addConfigDropdown() {

        // Builds the entries from the configuration file names and preselects the one saved under
        // LastConfiguration, falling back to DEFAULT.
        final List<String> configFiles = controller.config.getConfigFiles();
        final String lastConfig = controller.prefs.get("LastConfiguration", "DEFAULT");

        configDropdown = new JComboBox<>(configFiles.toArray(new String[0]));

        configDropdown.setToolTipText(Controller.bundle.getString("TOOLBAR_CONFIG_TTT"));
        configDropdown.setFocusable(false);
        // For a non-editable combo box this takes effect only if the name is in the list;
        // otherwise the first entry stays selected. It runs before the listener is attached, so it
        // does not trigger selectConfig.
        configDropdown.setSelectedItem(lastConfig);
        configDropdown.setMaximumRowCount(20);
        // Caps the width at 180 pixels and keeps the natural height, so BoxLayout does not stretch
        // the dropdown across the spare toolbar width.
        configDropdown.setMaximumSize(new Dimension(180, configDropdown.getPreferredSize().height));

        configDropdown.addActionListener(evt -> {
            final String selectedConfig = (String) configDropdown.getSelectedItem();
            // Compares against the stored preference rather than a local field, so picking the
            // configuration already in use does not reload it.
            final String actualConfig = controller.prefs.get("LastConfiguration", "DEFAULT");
            if (!selectedConfig.equals(actualConfig)) {
                controller.selectConfig(selectedConfig);
            }
        });

        add(configDropdown);

    }


    private void addSettingsButton() {

        configButton = new JButton(Controller.bundle.getString("TOOLBAR_SETTINGS"));
        configButton.setToolTipText(Controller.bundle.getString("TOOLBAR_SETTINGS_TTT"));

        configButton.setFocusPainted(false);
        configButton.setFocusable(false);

        configButton.addActionListener(evt -> controller.openSettings());

        add(configButton);

    }

    private void onInjectFile(ActionEvent evt) {

        controller.injectFile();

    }


    private void onInjectText(ActionEvent evt) {

        controller.injectText();

    }

}
