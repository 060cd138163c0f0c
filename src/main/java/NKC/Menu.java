/*
 * Builds the Edit, Run, View and Help menus and routes each item to the Controller or to static
 * helpers in Trace and GDP64K_Screen. The items live in an inner JMenuBar returned by getJMenuBar,
 * not in this object itself. Windows fetch this menu through Controller.getCommonMenu, call update
 * and attach the inner bar when they gain focus. update reads the controller's run and trace
 * state, relabels Run/Stop, enables stepping only while stopped and shows the trace items only
 * when the trace view is visible. All labels come from keys in Controller.bundle.
 */
package NKC;

import NKC.hardware.GDP64K_Screen;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

public class Menu extends JMenuBar {
  
  //*** members
  private final Controller controller;
  
  /**
   * This is the bar actually shown in windows; the Menu object's own menu list stays empty.
   */
  private final JMenuBar menubar;
  
  private final JMenu edit;
  private final JMenuItem trace_select;
  private final JMenuItem trace_copy;
  private final JMenuItem edit_paste;
  private final JMenuItem edit_screenshot;
  
  private final JMenu exec;
  private final JMenuItem exec_reset;
  private final JMenuItem exec_run;
  private final JMenuItem exec_stepin;
  private final JMenuItem exec_stepover;
  private final JMenuItem exec_stepout;
  
  private final JMenu view;
  private final JMenuItem view_hexedit;
  private final JMenuItem view_memmap;
  private final JMenuItem view_trace;
  private final JMenuItem view_screen; 
  private final JMenuItem view_screen_auto;
  private final JMenuItem view_screen_1;
  private final JMenuItem view_screen_2;
  private final JMenuItem view_screen_3;
  private final JMenuItem view_screen_4;
  
  private final JMenu help;
  private final JMenuItem help_about;
  
  /**
   * Holds the platform shortcut modifier (Ctrl on Windows and Linux, Command on macOS), which
   * every accelerator here uses.
   */
  private final int keyModifier = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
  
  // ***************************************************************************
  // constructor
  public Menu(final Controller control) {
    super();
    
    controller = control;
    
    menubar = new JMenuBar();
    
    edit = new JMenu(Controller.bundle.getString("MENU_EDIT"));        
    edit_paste = new JMenuItem(Controller.bundle.getString("MENU_EDIT_PASTE"));
    edit_paste.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, keyModifier));
    edit_paste.addActionListener(actionEvent -> {
      // Hands the clipboard contents to the controller.
      controller.pasteClipboard();
    });
    edit_screenshot = new JMenuItem(Controller.bundle.getString("MENU_EDIT_SCREENSHOT"));
    edit_screenshot.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_G, keyModifier));
    edit_screenshot.addActionListener(actionEvent -> {      
      // Copies the screen image to the clipboard.
      GDP64K_Screen.copyScreenToClipboard();
    });   
    
    //Trace menu
    trace_select = new JMenuItem(Controller.bundle.getString("MENU_EDIT_TRACE_SELECT"));
    // Select-all and copy act on the Trace view's contents; update hides both items while the
    // trace is not visible.
    trace_select.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, keyModifier));
    trace_select.addActionListener(actionEvent -> {
      Trace.selectAll();
    });
    trace_copy = new JMenuItem(Controller.bundle.getString("MENU_EDIT_TRACE_COPY"));
    // The C shortcut is bound to copying from Trace, not to a general copy.
    trace_copy.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, keyModifier));
    trace_copy.addActionListener(actionEvent -> {
      Trace.copySelection();
    });
    
    edit.add(edit_paste);
    edit.addSeparator();
    edit.add(edit_screenshot);
    edit.addSeparator();
    edit.add(trace_select);
    edit.add(trace_copy);
    
    menubar.add(edit);
            
    exec = new JMenu(Controller.bundle.getString("MENU_RUN"));    
    exec_run = new JMenuItem(Controller.bundle.getString("MENU_RUN_START"));
    exec_run.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, keyModifier));
    exec_run.addActionListener(actionEvent -> {
      control.toggleRun();
      // Relabels the item right after toggling, so it reads Stop while running and Start while
      // stopped.
      update();
    });
    exec_stepin = new JMenuItem(Controller.bundle.getString("MENU_RUN_STEPIN"));
    // Step shortcuts are S for step in, O for step out and E for step over; update disables all
    // three while running.
    exec_stepin.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, keyModifier));
    exec_stepin.addActionListener(actionEvent -> {
      control.doStep();
    });
    exec_stepout = new JMenuItem(Controller.bundle.getString("MENU_RUN_STEPOUT"));
    exec_stepout.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, keyModifier));
    exec_stepout.addActionListener(actionEvent -> {
      control.doStepOut();
    });
    exec_stepover = new JMenuItem(Controller.bundle.getString("MENU_RUN_STEPOVER"));
    exec_stepover.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E, keyModifier));
    exec_stepover.addActionListener(actionEvent -> {
      control.doStepOver();
    });
    exec_reset = new JMenuItem(Controller.bundle.getString("MENU_RUN_RESET"));
    exec_reset.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, keyModifier));
    exec_reset.addActionListener(actionEvent -> {
      control.doReset();
    });
    
    exec.add(exec_run);
    exec.addSeparator();    
    exec.add(exec_stepin);
    exec.add(exec_stepout);
    exec.add(exec_stepover);
    exec.addSeparator(); 
    exec.add(exec_reset);
    
    menubar.add(exec);
    
    view = new JMenu(Controller.bundle.getString("MENU_VIEW"));
    
    // screens: MENU--- 0/1/2/3/4 ---------------------------------------------
    view_screen = new JMenuItem(Controller.bundle.getString("MENU_VIEW_MONITOR"));
    view_screen.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_M, keyModifier));
    view_screen.addActionListener(actionEvent -> {
      controller.toggleScreenVisibility();
    });
    view_screen_auto = new JMenuItem(Controller.bundle.getString("MENU_VIEW_SCREENA"));
    // 0 selects the automatic screen choice, and 1 to 4 pin a fixed screen by passing that digit
    // as a string to fixScreen.
    view_screen_auto.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_0, keyModifier));
    view_screen_auto.addActionListener(actionEvent -> {
      controller.fixScreen("AUTO");
    });
    view_screen_1 = new JMenuItem(Controller.bundle.getString("MENU_VIEW_SCREEN1"));
    view_screen_1.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_1, keyModifier));
    view_screen_1.addActionListener(actionEvent -> {
      controller.fixScreen("1");
    });
    view_screen_2 = new JMenuItem(Controller.bundle.getString("MENU_VIEW_SCREEN2"));
    view_screen_2.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_2, keyModifier));
    view_screen_2.addActionListener(actionEvent -> {
      controller.fixScreen("2");
    });
    view_screen_3 = new JMenuItem(Controller.bundle.getString("MENU_VIEW_SCREEN3"));
    view_screen_3.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_3, keyModifier));
    view_screen_3.addActionListener(actionEvent -> {
      controller.fixScreen("3");
    });
    view_screen_4 = new JMenuItem(Controller.bundle.getString("MENU_VIEW_SCREEN4"));
    view_screen_4.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_4, keyModifier));
    view_screen_4.addActionListener(actionEvent -> {
      controller.fixScreen("4");
    });
    
    // trace: MENU--- TRACE ---------------------------------------------------
    view_trace = new JMenuItem(Controller.bundle.getString("MENU_VIEW_TRACE"));
    view_trace.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_T, keyModifier));
    view_trace.addActionListener(actionEvent -> {
      controller.toggleTraceVisibility();
    });
    
    // hexedit: MENU--- HEXEDIT ----------------------------------------------- 
    view_hexedit = new JMenuItem(Controller.bundle.getString("MENU_VIEW_HEXEDIT"));
    view_hexedit.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, keyModifier));
    view_hexedit.addActionListener(actionEvent -> {
      controller.toggleHexEditVisibility();
    });
    
    // memory map: MENU--- MEMORY MAP --------------------------------------
    view_memmap = new JMenuItem(Controller.bundle.getString("MENU_VIEW_MEMMAP"));
    view_memmap.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, keyModifier));
    view_memmap.addActionListener(actionEvent -> {
      controller.toggleMemMapVisibility();
    });
    
    // The View menu order differs from the creation order: screens come first, then a separator
    // and the trace, hex editor and memory map toggles.
    view.add(view_screen);
    view.add(view_screen_auto);
    view.add(view_screen_1);
    view.add(view_screen_2);
    view.add(view_screen_3);
    view.add(view_screen_4);
    
    view.addSeparator(); 
    view.add(view_trace);
    view.add(view_hexedit);
    view.add(view_memmap);
    
    menubar.add(view);
    
    help = new JMenu(Controller.bundle.getString("MENU_HELP"));
    
    help_about = new JMenuItem(Controller.bundle.getString("MENU_HELP_ABOUT"));
    // About is the only item without an accelerator.
    help_about.addActionListener(actionEvent -> Controller.showAboutDialog()); 
    
    help.add(help_about);
    
    menubar.add(help);
    
    // Sets the initial labels and enabled and visible states, so the controller must already
    // report its run and trace state when the menu is built.
    update();
  }
  
  public final JMenuBar getJMenuBar() {
    return menubar;
  }

  public final void update() { 
    // Stepping is disabled while running; stopping re-enables all three step items.
    if (controller.isRunning()) {
      exec_run.setText(Controller.bundle.getString("MENU_RUN_STOP"));      
      exec_stepin.setEnabled(false);
      exec_stepover.setEnabled(false);
      exec_stepout.setEnabled(false);
    }
    else {
      exec_run.setText(Controller.bundle.getString("MENU_RUN_START"));      
      exec_stepin.setEnabled(true);
      exec_stepover.setEnabled(true);
      exec_stepout.setEnabled(true);
    }
    
    // Re-reads the trace visibility on each call, so the trace items follow the trace window when
    // update runs after it opens or closes.
    final boolean traceVisible = controller.isTraceVisible();
    trace_select.setVisible(traceVisible);
    trace_copy.setVisible(traceVisible);
  }

}
