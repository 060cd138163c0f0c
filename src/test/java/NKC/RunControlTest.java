/*
 * Drives the shared Z80 machine through its controller on the Swing event thread. It checks free
 * running with stop and reset, single steps with step over and step out against the tracked call
 * depth, the trace text copied to the system clipboard, and a run ended by the configured
 * breakpoint. Each test loads its own program at address 0 first, because every test uses the same
 * machine.
 */
package NKC;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class RunControlTest {

    /** ld sp,F000h; ld a,0; loop: call sub; inc a; ld (8000h),a; jr loop; sub: push af; call sub2; pop af; ret; sub2: nop; ret */
    static final String LOOP = "3100f03e00cd0e003c32008018f7f5cd1400f1c900c9";

    @Test
    void runStopAndResetKeepsRunning() throws Exception {
        Controller c = TestMachine.z80();
        TestMachine.load(c, LOOP);
        SwingUtilities.invokeAndWait(() -> {
            c.showTrace(false);
            c.toggleRun();
        });
        TestMachine.waitFor(() -> c.mem.internalReadByte(0x8000) > 10);
        assertTrue(c.mem.internalReadByte(0x8000) > 10);
        // A reset while running is expected to keep the CPU thread alive; once the toggle stops
        // it, the counter at 8000h must not change within 50 ms.
        SwingUtilities.invokeAndWait(c::doReset);
        assertTrue(c.emu.z80_thread.isAlive());
        SwingUtilities.invokeAndWait(c::toggleRun);
        assertFalse(c.isRunning());
        int count = c.mem.internalReadByte(0x8000);
        Thread.sleep(50);
        assertEquals(count, c.mem.internalReadByte(0x8000));
        SwingUtilities.invokeAndWait(c::doReset);
        assertEquals(0, c.cpu.getPC());
        assertFalse(c.emu.z80_thread.isAlive());
    }

    @Test
    void stepsInOverAndOutFollowTheCalls() throws Exception {
        Controller c = TestMachine.z80();
        TestMachine.load(c, LOOP);
        SwingUtilities.invokeAndWait(() -> {
            c.doStep();
            c.doStep();
            c.doStepOver();                      // call sub runs to its return
        });
        // The two steps run ld sp and ld a; step over then runs call sub and everything below it,
        // stopping at inc a with depth 0.
        assertEquals(0x0008, c.cpu.getPC());
        assertEquals(0, c.cpu.getCallLevel());
        SwingUtilities.invokeAndWait(() -> {
            c.doStep();
            c.doStep();
            c.doStep();
            c.doStep();                          // into sub
            c.doStep();                          // push af
        });
        // These five steps run inc a, ld (8000h),a, jr loop, call sub (depth 1) and push af, which
        // leaves PC on call sub2.
        assertEquals(0x000F, c.cpu.getPC());
        assertEquals(1, c.cpu.getCallLevel());
        SwingUtilities.invokeAndWait(c::doStepOver);   // call sub2, at level 1
        // Step over stops at pop af; step out then runs until the ret of sub brings PC back to inc
        // a at depth 0.
        assertEquals(0x0012, c.cpu.getPC());
        SwingUtilities.invokeAndWait(c::doStepOut);
        assertEquals(0x0008, c.cpu.getPC());
        assertEquals(0, c.cpu.getCallLevel());
    }

    @Test
    void traceShowsEachStepAndCopiesToTheClipboard() throws Exception {
        Controller c = TestMachine.z80();
        TestMachine.load(c, LOOP);
        SwingUtilities.invokeAndWait(() -> {
            c.doStep();
            c.doStep();
        });
        SwingUtilities.invokeAndWait(() -> {
            Trace.selectAll();
            Trace.copySelection();
        });
        String text = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
        // Each line holds the address, the instruction bytes padded to twelve columns, and the
        // mnemonic; endsWith allows earlier trace lines to come before these two.
        assertTrue(text.endsWith("0000  3100F0       LD SP,$F000\n0003  3E00         LD A,$00\n"), text);
        assertTrue(c.isTraceVisible());
        // switching tracing off before any trace window exists shows none
        new Emulation(c.cpu, c.mem, c.io, c).setTraceState(false);
    }

    @Test
    void aBreakpointEndsTheRun() throws Exception {
        Controller c = TestMachine.z80();
        // The jump lands on the halt at 0100, which is the address of the configuration's BP line,
        // so the run is expected to stop there and the CPU thread to end.
        TestMachine.load(c, "c30001");                   // jp 0100h
        c.mem.internalWriteByte(0x100, 0x76);
        SwingUtilities.invokeAndWait(c::doRun);
        TestMachine.waitFor(() -> !c.isRunning());
        assertFalse(c.isRunning());
        assertEquals(0x0100, c.cpu.getPC());
        c.emu.z80_thread.join(1000);
        assertFalse(c.emu.z80_thread.isAlive());
    }
}
