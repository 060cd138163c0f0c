package NKC.hardware;

import NKC.Controller;
import NKC.Hardware;
import NKC.memory.MemorySpace;

/**
 * Umsetzung der BANKBOOT-Schaltung.
 */
public class BANKBOOT implements Hardware {
    
    // -----------------------------------------------------------------------------------------
    //  Konstanten
    // -----------------------------------------------------------------------------------------
    public static final int DEFAULT_ADDR = -56;
    /**
     * Address range of the boot overlay; analyseConfig checks the BOOTROM and BOOTRAM entries
     * against it.
     */
    public static final int MIN_ADDR = 0x0000;
    public static final int MAX_ADDR = 0x7fff;
    
    // -----------------------------------------------------------------------------------------
    //  Referenzen
    // -----------------------------------------------------------------------------------------
    private final Controller controller;
    private final MemorySpace memory; 

    
    // -----------------------------------------------------------------------------------------
    //  Instanz-Variablen
    // -----------------------------------------------------------------------------------------
    
    private int baseaddr;                                                                               // die Basis-Adresse

    
    // -----------------------------------------------------------------------------------------
    //  Konstruktor
    // -----------------------------------------------------------------------------------------
    /**
     * Konstruktor:<br>
     * Merkt sich Controller und Speicher und setzt die Standard-Basisadresse.
     * @param control
     * @param mem
     */
    public BANKBOOT(Controller control, MemorySpace mem) {
        controller = control;
        memory = mem;
        baseaddr = DEFAULT_ADDR;
    }
    
    
    // -----------------------------------------------------------------------------------------
    //  Methoden
    // -----------------------------------------------------------------------------------------
    
    /**
     * Methode zum Deaktivieren des BANKBOOT RAMs.
     */
    public void disable() {
        // Delegates to the memory space; this class keeps no enabled flag of its own.
        memory.deactivateBANKBOOT();
    }

    @Override
    public void setBaseAddr(int addr) {
        // Stored as given, with no check against MIN_ADDR or MAX_ADDR.
        baseaddr = addr;
    }

    @Override
    public int getBaseAddr() {
        return baseaddr;
    }

    @Override
    public void reset() {
        // BANKBOOT-Zustand im Speicher zuruecksetzen
        memory.resetBANKBOOT();
    }
 
}
