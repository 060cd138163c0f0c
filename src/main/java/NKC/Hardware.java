package NKC;

/**
 * Common interface of the I/O cards: each card has a base address and can be reset.
 */
public interface Hardware {

    /**
     * Start of the card's register block; its drivers address registers as offsets from here.
     */
    public void setBaseAddr(int addr);

    public int getBaseAddr();

    public void reset();
}
