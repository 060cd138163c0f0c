package z80;

import z80.impl.z80Core;

/**
 * Z80A at 4 MHz.
 */
public class Z80A extends z80Core {

    public Z80A() {
        super("Z80A", 4000000);
    }
}
