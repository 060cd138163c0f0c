/*
 * Supplies the host's current date and time in BCD through one selected register. selectRegister
 * stores the register number, and each readRegister takes a fresh LocalDateTime. Reading several
 * registers in a row can therefore straddle a change of second or minute.
 */
package NKC.hardware;

import NKC.Controller;
import NKC.Hardware;

import java.time.LocalDateTime;

/**
 * Uhr-Baugruppe: liefert die Uhrzeit und das Datum des Rechners als BCD-Register
 * (0 Sekunden, 1 Minuten, 2 Stunden, 3 Wochentag 1-7, 4 Tag, 5 Monat, 6 Jahr zweistellig).
 */
public class UHR implements Hardware {

    private final Controller controller;
    private int register;                                                                       // gewähltes Register
    private int baseaddr;

    public UHR(Controller control) {
        controller = control;
    }

    public void selectRegister(int value) {
        register = value;
    }

    public int readRegister() {
        LocalDateTime now = LocalDateTime.now();
        int value;
        switch (register) {
            case 0: value = now.getSecond(); break;
            case 1: value = now.getMinute(); break;
            case 2: value = now.getHour(); break;
            case 3: value = now.getDayOfWeek().getValue(); break;
            case 4: value = now.getDayOfMonth(); break;
            case 5: value = now.getMonthValue(); break;
            case 6: value = now.getYear() % 100; break;
            // Register numbers above 6 or below 0 read 0xFF.
            default: return 0xFF;
        }
        // Tens go into the high nibble and units into the low one, so minute 59 becomes 0x59. The
        // day of week counts from Monday = 1 to Sunday = 7.
        return ((value / 10) << 4) | (value % 10);
    }

    @Override
    public void setBaseAddr(int addr) {
        baseaddr = addr;
    }

    @Override
    public int getBaseAddr() {
        return baseaddr;
    }

    @Override
    public void reset() {
    }
}
