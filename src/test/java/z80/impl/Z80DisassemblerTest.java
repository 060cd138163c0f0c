/*
 * Drives a Z80A over 64 KB of RAM without the controller. The disassembler is checked on prefixed,
 * indexed, relative and undefined forms placed at 0x100. The call depth is checked while a small
 * program with taken and untaken calls and returns executes.
 */
package z80.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HexFormat;

import NKC.memory.MemorySpace;

import org.junit.jupiter.api.Test;

import z80.Z80A;

class Z80DisassemblerTest {

    private final MemorySpace mem = new MemorySpace(64);
    private final Z80A cpu = new Z80A();

    Z80DisassemblerTest() {
        mem.setRAM(0, 0xFFFF);
        cpu.setAddressSpace(mem);
    }

    private void put(int addr, String hex) {
        byte[] b = HexFormat.of().parseHex(hex);
        for (int i = 0; i < b.length; i++) {
            mem.writeByte(addr + i, b[i]);
        }
    }

    /**
     * Every case is placed at 0x100, so a shorter instruction can leave bytes of a longer earlier
     * one behind it; only the bytes that get decoded matter.
     */
    private String dis(String hex) {
        put(0x100, hex);
        cpu.disassemble(0x100);
        return cpu.shortFormat();
    }

    @Test
    void prefixedAndIndexedFormsDecode() {
        assertEquals("LD (IX+$05),$42", dis("dd360542"));
        assertEquals("LD A,(IY+$10)", dis("fd7e10"));
        // The displacement byte 0xFF is signed, which gives IX-$01.
        assertEquals("LD (IX-$01),H", dis("dd74ff"));
        assertEquals("LD IX,$1234", dis("dd213412"));
        assertEquals("ADD IY,IY", dis("fd29"));
        assertEquals("LD IXH,$07", dis("dd2607"));
        assertEquals("JP (IX)", dis("dde9"));
        assertEquals("EX (SP),IY", dis("fde3"));
        assertEquals("BIT 0,(IY-$02)", dis("fdcbfe46"));
        assertEquals("RLC (IX+$03)", dis("ddcb0306"));
        // In DD CB d op, a register field other than 6 names a register that also receives the
        // result, so ",A" is appended.
        assertEquals("SET 7,(IX+$00),A", dis("ddcb00ff"));
        assertEquals("BIT 7,A", dis("cb7f"));
        assertEquals("SRL (HL)", dis("cb3e"));
        assertEquals("LDIR", dis("edb0"));
        assertEquals("LD ($1234),BC", dis("ed433412"));
        assertEquals("SBC HL,SP", dis("ed72"));
        assertEquals("IN E,(C)", dis("ed58"));
        assertEquals("IM 2", dis("ed5e"));
        assertEquals("RETI", dis("ed4d"));
        // ED 00 is not a decoded ED form, so it is shown as two data bytes.
        assertEquals("DB $ED,$00", dis("ed00"));
        assertEquals("EX AF,AF'", dis("08"));
        // The offset 0xFC is -4, counted from 0x102, the address after the instruction, which
        // gives the target 0x00FE.
        assertEquals("JR NZ,$00FE", dis("20fc"));
        assertEquals("RST $38", dis("ff"));
        assertEquals("OUT ($48),A", dis("d348"));
        assertEquals("CP $0D", dis("fe0d"));
        assertEquals("LD (HL),B", dis("70"));
        assertEquals("HALT", dis("76"));
        dis("dd360542");
        // Level 2 indents the text by four spaces, after the twelve-column byte field and its
        // separating space.
        assertEquals("0100  DD360542         LD (IX+$05),$42", cpu.formatInstruction(2));
    }

    @Test
    void callLevelFollowsTakenCallsAndReturns() {
        // 0: ld sp,F000h; call 10h / 10h: xor a; call nz,200h; rst 38h; ret / 38h: ret nz; reti
        put(0, "3100f0cd1000c9");
        put(0x10, "afc40002ffc9");
        put(0x38, "c0ed4d");
        cpu.reset();
        cpu.execute();
        assertEquals(17, cpu.execute());                 // call: 17 T-states
        int[] levels = new int[7];
        for (int i = 0; i < levels.length; i++) {
            cpu.execute();
            // The level is sampled after each instruction. An untaken call nz or ret nz leaves SP
            // unchanged, so the level stays the same, and the final ret cannot push the level
            // below 0.
            levels[i] = cpu.getCallLevel();
        }
        // xor a, call nz (not taken), rst 38h, ret nz (not taken), reti, ret, ret at level 0
        assertEquals("[1, 1, 2, 2, 1, 0, 0]", java.util.Arrays.toString(levels));
    }
}
