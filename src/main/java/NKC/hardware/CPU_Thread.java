package NKC.hardware;

import NKC.Constants;
import NKC.Cpu;
import NKC.Emulation;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.SwingUtilities;

/**
 * Thread, der die CPU im Takt ihrer Frequenz laufen lässt, bis terminate() gerufen wird oder ein
 * Breakpoint erreicht ist. Gewartet wird aktiv (yield), damit der Thread RUNNABLE bleibt.
 */
public class CPU_Thread extends Thread {

    private final Cpu cpu;
    /**
     * PC values checked before every instruction of a run.
     */
    private final List<Integer> breakpoints;
    private final Emulation emulation;
    private volatile boolean terminated;
    private volatile boolean running;
    /** Marken in der Warteschlange des Swing-Threads, solange der Trace mitschreibt. */
    private final AtomicInteger traceBacklog = new AtomicInteger();
    /**
     * Cycles per second, as the timing below divides by it.
     */
    private int frequency;

    public CPU_Thread(Cpu cpu, List<Integer> breakpoints, Emulation emulation) {
        this.cpu = cpu;
        this.breakpoints = breakpoints;
        this.emulation = emulation;
        frequency = cpu.getFrequency();
        setDaemon(true);
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public void terminate() {
        terminated = true;
    }

    /**
     * Der Trace schreibt über den Swing-Thread; alle 1000 Zeilen wartet der Thread, bis dieser
     * nachgekommen ist, damit sich dort keine Zeilen ohne Ende stauen.
     */
    private void waitForTrace(long logged) {
        // Only every 1000th logged instruction sets a mark.
        if (logged % 1000 == 0) {
            // Each mark is counted here and uncounted when the Swing thread runs it; above 1 means
            // the previous mark is still waiting.
            traceBacklog.incrementAndGet();
            SwingUtilities.invokeLater(traceBacklog::decrementAndGet);
            while (traceBacklog.get() > 1 && !terminated) {
                Thread.yield();
            }
        }
    }

    /**
     * Während der Schleife läuft, gilt der Thread als RUNNABLE, auch wenn er kurz auf eine Sperre
     * wartet (etwa beim Protokollieren in den Trace); Emulation entscheidet danach über Stopp und
     * Neustart.
     */
    @Override
    public State getState() {
        State state = super.getState();
        // Reports RUNNABLE the whole time the loop runs, whatever the thread is briefly blocked
        // on.
        return (running && state != State.TERMINATED) ? State.RUNNABLE : state;
    }

    @Override
    public void run() {
        running = true;
        try {
            loop();
        } finally {
            // In finally, so running also clears when execute throws.
            running = false;
        }
    }

    private void loop() {
        long start = System.nanoTime();
        long cycles = 0;
        // Lets a run that starts on a breakpoint get past it.
        boolean first = true;
        long logged = 0;
        while (!terminated) {
            // Breakpoint (nicht beim ersten Befehl eines Laufs, sonst käme man nie weiter)
            if (!first && breakpoints.contains(cpu.getPC())) {
                // The breakpoint is handled on the Swing thread; this thread ends here.
                SwingUtilities.invokeLater(emulation.controller::doBreakpoint);
                return;
            }
            first = false;
            if (Constants.TRACE_WHILE_RUNNING && emulation.controller.isTraceVisible()) {
                emulation.logInstruction();
                waitForTrace(++logged);
            }
            // execute returns the cycles the instruction used.
            cycles += cpu.execute();
            // Takt: warten, bis die Zeit der ausgeführten Zyklen vergangen ist
            long due = start + cycles * 1000000000L / frequency;
            // due counts from the start of the run, e.g. 8000 cycles at 8000000 Hz are due 1 ms
            // after start; a new frequency applies to all cycles since that start, and lost time
            // is made up by not waiting.
            while (System.nanoTime() < due && !terminated) {
                Thread.yield();
            }
        }
    }
}
