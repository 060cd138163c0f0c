package m68k;

import m68k.impl.m68kCore;

/**
 * STAND-IN: the 68008 (20-bit address bus, 8 MHz) on the plain stand-in core m68kCore.
 */
public class MC68008 extends m68kCore {

    public MC68008() {
        super("MC68008", "68008", 0xFFFFF, 8000000);
    }
}
