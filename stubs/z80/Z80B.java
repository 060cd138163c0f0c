package z80;

import z80.impl.z80Core;

/**
 * Z80B at 6 MHz.
 */
public class Z80B extends z80Core {

    public Z80B() {
        super("Z80B", 6000000);
    }
}
