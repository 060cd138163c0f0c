/*
 * Nothing here changes D0–D7, A0–A6 or USP, unlike a real 68000 core, which changes registers as
 * it runs; reset only sets SR, SSP, A7, PC and the call level.
 */
package m68k.impl;

import NKC.Cpu;
import NKC.memory.AddressSpace;
import NKC.memory.InOutSpace;

/**
 * STAND-IN for a 68000 core: no served package emulates a 68000 and a real core would outgrow all
 * its callers. It holds the registers, loads SSP and PC from the longs at 0 and 4 on reset, and
 * execute() only fetches the word at PC and steps past it; disassemble shows that word as DC.W.
 */
public abstract class m68kCore implements Cpu {

    private static final int CYCLES_PER_WORD = 4;

    private final String name;
    private final String shortName;
    private final int addressMask;
    private final int nominalFrequency;
    private int frequency;
    private AddressSpace mem;
    private InOutSpace io;

    private final int[] d = new int[8];
    private final int[] a = new int[8];
    private int usp, ssp, sr, pc;
    private int callLevel;

    private int decodedAddress, decodedWord;

    protected m68kCore(String name, String shortName, int addressMask, int nominalFrequency) {
        this.name = name;
        this.shortName = shortName;
        this.addressMask = addressMask;
        this.nominalFrequency = nominalFrequency;
        frequency = nominalFrequency;
    }

    @Override
    public void setAddressSpace(AddressSpace mem) {
        this.mem = mem;
    }

    @Override
    public AddressSpace getAddressSpace() {
        return mem;
    }

    @Override
    public void setInOutSpace(InOutSpace io) {
        this.io = io;
    }

    @Override
    public InOutSpace getInOutSpace() {
        return io;
    }

    @Override
    public void reset() {
        sr = 0x2700;
        ssp = mem.readLong(0);
        a[7] = ssp;
        pc = mem.readLong(4) & addressMask;
        callLevel = 0;
    }

    /**
     * Only steps PC past one word at a fixed 4 cycles, whereas a real core would execute the
     * instruction and charge its own cycle count.
     */
    @Override
    public int execute() {
        mem.readWord(pc);
        pc = (pc + 2) & addressMask;
        return CYCLES_PER_WORD;
    }

    @Override
    public void stop() {
    }

    @Override
    public int getPC() {
        return pc;
    }

    public int getDataRegister(int n) {
        return d[n];
    }

    public int getAddrRegister(int n) {
        return a[n];
    }

    public int getSR() {
        return sr;
    }

    public int getUSP() {
        return usp;
    }

    public int getSSP() {
        return ssp;
    }

    @Override
    public void disassemble(int address) {
        decodedAddress = address & addressMask;
        decodedWord = mem.readWord(decodedAddress) & 0xFFFF;
    }

    @Override
    public String formatInstruction() {
        return formatInstruction(0);
    }

    @Override
    public String formatInstruction(int nestlevel) {
        return String.format("%06X  %04X  %s%s", decodedAddress, decodedWord, "  ".repeat(Math.max(0, nestlevel)), shortFormat());
    }

    @Override
    public String shortFormat() {
        return String.format("DC.W $%04X", decodedWord);
    }

    @Override
    public int getNominalFrequency() {
        return nominalFrequency;
    }

    @Override
    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    @Override
    public int getFrequency() {
        return frequency;
    }

    @Override
    public String getProcessorName() {
        return name;
    }

    @Override
    public String getProcessorNameShort() {
        return shortName;
    }

    @Override
    public int getAddressMask() {
        return addressMask;
    }

    @Override
    public int getCallLevel() {
        return callLevel;
    }

    @Override
    public void incrementCallLevel() {
        callLevel++;
    }

    @Override
    public void decrementCallLevel() {
        if (callLevel > 0) {
            callLevel--;
        }
    }

    @Override
    public boolean hasPorts() {
        return false;
    }
}
