package m68k;

import m68k.impl.m68kCore;

/**
 * STAND-IN: the 68000 (24-bit address bus, 8 MHz) on the plain stand-in core m68kCore.
 */
public class MC68000 extends m68kCore {

    public MC68000() {
        super("MC68000", "68000", 0xFFFFFF, 8000000);
    }
}
