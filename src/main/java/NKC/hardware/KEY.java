package NKC.hardware;

import NKC.Constants;
import NKC.Hardware;

import java.util.ArrayDeque;

/**
 * Tastatur-Baugruppe KEY: eine Warteschlange getippter Tasten und der DIL-Schalter.
 */
public class KEY implements Hardware {

    // -----------------------------------------------------------------------------------------
    //  Instanz-Variablen
    // -----------------------------------------------------------------------------------------
    private final ArrayDeque<Integer> queue = new ArrayDeque<>();                               // wartende Tasten
    private int lastKey;                                                                        // zuletzt gelesene Taste
    private int dilSwitch = Constants.KEY_DIL_DEFAULT;                                           // DIL-Schalter
    private int baseaddr;

    /**
     * Stellt eine Taste in die Warteschlange.
     * @param key der Tastencode
     */
    public synchronized void storeNewKey(byte key) {
        // Only 7 bits are kept, so bit 7 stays free for the "no new key" flag in readKey.
        queue.add(key & 0x7F);
    }

    /**
     * Stellt ein Zeichen in die Warteschlange (nur die unteren 8 Bit).
     * @param key das Zeichen
     */
    public void storeNewKey(char key) {
        // The cast keeps the low 8 bits of the char, and the byte overload then keeps 7 of them.
        storeNewKey((byte) key);
    }

    /**
     * Lesen des Datenports: Bit 7 = 0, solange eine neue Taste wartet.
     * @return der Tastencode
     */
    public synchronized int readKey() {
        // peek leaves the key in the queue, so repeated reads return it until readSwitch
        // acknowledges it.
        Integer key = queue.peek();
        if (key == null) {
            // With an empty queue the last key is repeated with bit 7 set, e.g. 0x41 -> 0xC1.
            return lastKey | 0x80;
        }
        return key;
    }

    /**
     * Lesen des zweiten Ports: liefert den DIL-Schalter und nimmt die wartende Taste ab.
     * @return der DIL-Schalter
     */
    public synchronized int readSwitch() {
        // Reading the switch port is the acknowledge: a program that never reads +1 sees the same
        // key forever.
        Integer key = queue.poll();
        if (key != null) {
            lastKey = key;
        }
        return dilSwitch;
    }

    /**
     * Only 8 bits are kept.
     */
    public void setSwitch(int value) {
        dilSwitch = value & 0xFF;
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
    public synchronized void reset() {
        // The DIL switch setting is kept across reset.
        queue.clear();
        lastKey = 0;
    }
}
