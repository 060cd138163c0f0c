/*
 * Routes the library core's memory and port accesses into the emulator's AddressSpace and
 * InOutSpace, reading the mem and io fields at each access. Because of that, setAddressSpace must
 * come before execute or disassemble, while a missing io makes port reads give 0xFF and drops port
 * writes. execute looks at the opcode before running it to classify it as a call or a return, then
 * compares SP before and after so that only taken ones change the level. disassemble decodes from
 * memory into fields that formatInstruction and shortFormat read afterwards.
 */
package z80.impl;

import NKC.Cpu;
import NKC.memory.AddressSpace;
import NKC.memory.InOutSpace;

import com.codingrodent.microprocessor.IBaseDevice;
import com.codingrodent.microprocessor.IMemory;
import com.codingrodent.microprocessor.ProcessorException;
import com.codingrodent.microprocessor.Z80.CPUConstants.RegisterNames;
import com.codingrodent.microprocessor.Z80.Z80Core;

/**
 * Adapter that lets the emulator drive the Z80 core of the Z80Processor package (Maven Central)
 * as an NKC.Cpu. Its own work: the memory and port adapters (ports masked to 8 bits), T-states per
 * instruction, the call level for stepping, the register values for the register panel and a Z80
 * disassembler for the trace.
 */
public abstract class z80Core implements Cpu {

    public static final String[] REGISTER_NAMES = {"AF", "BC", "DE", "HL", "AF'", "BC'", "DE'", "HL'",
        "IX", "IY", "SP", "PC", "I", "R"};

    private static final String[] R = {"B", "C", "D", "E", "H", "L", "(HL)", "A"};
    private static final String[] RP = {"BC", "DE", "HL", "SP"};
    private static final String[] RP2 = {"BC", "DE", "HL", "AF"};
    private static final String[] CC = {"NZ", "Z", "NC", "C", "PO", "PE", "P", "M"};
    private static final String[] ALU = {"ADD A,", "ADC A,", "SUB ", "SBC A,", "AND ", "XOR ", "OR ", "CP "};
    private static final String[] ROT = {"RLC", "RRC", "RL", "RR", "SLA", "SRA", "SLL", "SRL"};
    private static final String[] ACC = {"RLCA", "RRCA", "RLA", "RRA", "DAA", "CPL", "SCF", "CCF"};
    private static final String[] IM = {"0", "0", "1", "2", "0", "0", "1", "2"};
    private static final String[] ED7 = {"LD I,A", "LD R,A", "LD A,I", "LD A,R", "RRD", "RLD", "NOP", "NOP"};
    private static final String[][] BLOCK = {{"LDI", "CPI", "INI", "OUTI"}, {"LDD", "CPD", "IND", "OUTD"},
        {"LDIR", "CPIR", "INIR", "OTIR"}, {"LDDR", "CPDR", "INDR", "OTDR"}};

    private final String name;
    private final int nominalFrequency;
    private int frequency;
    private AddressSpace mem;
    private InOutSpace io;
    private final Z80Core core;
    private int callLevel;

    // the decoded instruction (disassemble)
    private int decodedAddress;
    private int pos;
    private final StringBuilder decodedBytes = new StringBuilder();
    private String decodedText = "";
    private String index;                                                   // null, "IX" or "IY"
    private String displacement;

    protected z80Core(String name, int nominalFrequency) {
        this.name = name;
        this.nominalFrequency = nominalFrequency;
        frequency = nominalFrequency;
        IMemory memory = new IMemory() {
            @Override
            public int readByte(int address) {
                return mem.readByte(address & 0xFFFF) & 0xFF;
            }

            @Override
            public int readWord(int address) {
                return readByte(address) | (readByte(address + 1) << 8);
            }

            @Override
            public void writeByte(int address, int data) {
                mem.writeByte(address & 0xFFFF, data & 0xFF);
            }

            @Override
            public void writeWord(int address, int data) {
                writeByte(address, data);
                writeByte(address + 1, data >> 8);
            }
        };
        IBaseDevice ports = new IBaseDevice() {
            @Override
            public int IORead(int address) {
                return (io == null) ? 0xFF : io.readPort(address & 0xFF) & 0xFF;
            }

            @Override
            public void IOWrite(int address, int data) {
                if (io != null) {
                    io.writePort(address & 0xFF, data & 0xFF);
                }
            }
        };
        core = new Z80Core(memory, ports);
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
        core.reset();
        callLevel = 0;
    }

    /**
     * Runs one instruction and returns its T-states. A taken CALL or RST raises the call level, a
     * taken RET, RETI or RETN lowers it.
     */
    @Override
    public int execute() {
        int pc = core.getProgramCounter();
        int op = byteAt(pc);
        boolean call = op == 0xCD || (op & 0xC7) == 0xC4 || (op & 0xC7) == 0xC7;
        boolean ret = op == 0xC9 || (op & 0xC7) == 0xC0 || (op == 0xED && (byteAt(pc + 1) & 0xC7) == 0x45);
        int sp = core.getSP();
        long t = core.getTStates();
        try {
            core.executeOneInstruction();
        } catch (ProcessorException e) {
            System.err.println(String.format("Z80 %04X: %s", pc, e.getMessage()));
        }
        int newSp = core.getSP();
        if (call && newSp == ((sp - 2) & 0xFFFF)) {
            callLevel++;
        } else if (ret && newSp == ((sp + 2) & 0xFFFF) && callLevel > 0) {
            callLevel--;
        }
        return (int) (core.getTStates() - t);
    }

    @Override
    public void stop() {
    }

    @Override
    public int getPC() {
        return core.getProgramCounter();
    }

    /**
     * @return the values of the registers named in REGISTER_NAMES, in that order
     */
    public int[] getRegisters() {
        return new int[]{
            (reg(RegisterNames.A) << 8) | reg(RegisterNames.F), reg(RegisterNames.BC), reg(RegisterNames.DE),
            reg(RegisterNames.HL), (reg(RegisterNames.A_ALT) << 8) | reg(RegisterNames.F_ALT),
            reg(RegisterNames.BC_ALT), reg(RegisterNames.DE_ALT), reg(RegisterNames.HL_ALT),
            reg(RegisterNames.IX), reg(RegisterNames.IY), core.getSP(), core.getProgramCounter(),
            reg(RegisterNames.I) & 0xFF, reg(RegisterNames.R) & 0xFF};
    }

    private int reg(RegisterNames r) {
        return core.getRegisterValue(r);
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
        return "Z80";
    }

    @Override
    public int getAddressMask() {
        return 0xFFFF;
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
        return true;
    }

    // =================================================================== disassembler

    @Override
    public void disassemble(int address) {
        decodedAddress = address & 0xFFFF;
        pos = decodedAddress;
        decodedBytes.setLength(0);
        index = null;
        int op = fetch();
        while (op == 0xDD || op == 0xFD) {
            index = (op == 0xDD) ? "IX" : "IY";
            op = fetch();
        }
        if (op == 0xCB) {
            decodedText = (index == null) ? decodeCB(fetch()) : decodeIndexCB();
        } else if (op == 0xED) {
            index = null;
            decodedText = decodeED(fetch());
        } else {
            decodedText = decodeMain(op);
        }
    }

    @Override
    public String formatInstruction() {
        return formatInstruction(0);
    }

    @Override
    public String formatInstruction(int nestlevel) {
        return String.format("%04X  %-12s %s%s", decodedAddress, decodedBytes, "  ".repeat(Math.max(0, nestlevel)), decodedText);
    }

    @Override
    public String shortFormat() {
        return decodedText;
    }

    private int byteAt(int address) {
        return mem.readByte(address & 0xFFFF) & 0xFF;
    }

    private int fetch() {
        int b = byteAt(pos);
        pos = (pos + 1) & 0xFFFF;
        decodedBytes.append(String.format("%02X", b));
        return b;
    }

    private String n() {
        return String.format("$%02X", fetch());
    }

    private String nn() {
        int lo = fetch();
        return String.format("$%04X", (fetch() << 8) | lo);
    }

    private String rel() {
        int d = (byte) fetch();
        return String.format("$%04X", (pos + d) & 0xFFFF);
    }

    private String disp() {
        int d = (byte) fetch();
        return "(" + index + (d < 0 ? "-" : "+") + String.format("$%02X", Math.abs(d)) + ")";
    }

    /** Register r; with an index prefix H, L and (HL) become IXH, IXL and (IX+d). */
    private String r(int i) {
        if (index == null || i < 4 || i > 6) {
            return R[i];
        }
        if (i == 6) {
            if (displacement == null) {
                displacement = disp();
            }
            return displacement;
        }
        return index + R[i];
    }

    private String hl() {
        return (index == null) ? "HL" : index;
    }

    private String rp(int p) {
        return (p == 2) ? hl() : RP[p];
    }

    private String rp2(int p) {
        return (p == 2) ? hl() : RP2[p];
    }

    private String decodeMain(int op) {
        int x = op >> 6, y = (op >> 3) & 7, z = op & 7, p = y >> 1, q = y & 1;
        displacement = null;
        switch (x) {
            case 0:
                switch (z) {
                    case 0:
                        if (y == 0) return "NOP";
                        if (y == 1) return "EX AF,AF'";
                        if (y == 2) return "DJNZ " + rel();
                        if (y == 3) return "JR " + rel();
                        return "JR " + CC[y - 4] + "," + rel();
                    case 1:
                        return (q == 0) ? "LD " + rp(p) + "," + nn() : "ADD " + hl() + "," + rp(p);
                    case 2:
                        switch (y) {
                            case 0: return "LD (BC),A";
                            case 1: return "LD A,(BC)";
                            case 2: return "LD (DE),A";
                            case 3: return "LD A,(DE)";
                            case 4: return "LD (" + nn() + ")," + hl();
                            case 5: return "LD " + hl() + ",(" + nn() + ")";
                            case 6: return "LD (" + nn() + "),A";
                            default: return "LD A,(" + nn() + ")";
                        }
                    case 3:
                        return ((q == 0) ? "INC " : "DEC ") + rp(p);
                    case 4:
                        return "INC " + r(y);
                    case 5:
                        return "DEC " + r(y);
                    case 6:
                        String target = r(y);
                        return "LD " + target + "," + n();
                    default:
                        return ACC[y];
                }
            case 1:
                if (y == 6 && z == 6) return "HALT";
                if (y == 6 || z == 6) {
                    // with (IX+d) the other register stays H or L
                    String mem = r(6);
                    return (y == 6) ? "LD " + mem + "," + R[z] : "LD " + R[y] + "," + mem;
                }
                return "LD " + r(y) + "," + r(z);
            case 2:
                return ALU[y] + r(z);
            default:
                switch (z) {
                    case 0: return "RET " + CC[y];
                    case 1:
                        if (q == 0) return "POP " + rp2(p);
                        if (p == 0) return "RET";
                        if (p == 1) return "EXX";
                        if (p == 2) return "JP (" + hl() + ")";
                        return "LD SP," + hl();
                    case 2: return "JP " + CC[y] + "," + nn();
                    case 3:
                        switch (y) {
                            case 0: return "JP " + nn();
                            case 2: return "OUT (" + n() + "),A";
                            case 3: return "IN A,(" + n() + ")";
                            case 4: return "EX (SP)," + hl();
                            case 5: return "EX DE,HL";
                            case 6: return "DI";
                            default: return "EI";
                        }
                    case 4: return "CALL " + CC[y] + "," + nn();
                    case 5: return (q == 0) ? "PUSH " + rp2(p) : "CALL " + nn();
                    case 6: return ALU[y] + n();
                    default: return String.format("RST $%02X", y * 8);
                }
        }
    }

    private String decodeCB(int op) {
        int x = op >> 6, y = (op >> 3) & 7, z = op & 7;
        String operand = R[z];
        if (x == 0) return ROT[y] + " " + operand;
        return new String[]{"", "BIT ", "RES ", "SET "}[x] + y + "," + operand;
    }

    /** DD CB d op / FD CB d op: the displacement comes before the opcode. */
    private String decodeIndexCB() {
        String operand = disp();
        int op = fetch();
        int x = op >> 6, y = (op >> 3) & 7, z = op & 7;
        String copy = (z == 6 || x == 1) ? "" : "," + R[z];
        if (x == 0) return ROT[y] + " " + operand + copy;
        return new String[]{"", "BIT ", "RES ", "SET "}[x] + y + "," + operand + copy;
    }

    private String decodeED(int op) {
        int x = op >> 6, y = (op >> 3) & 7, z = op & 7, p = y >> 1, q = y & 1;
        if (x == 1) {
            switch (z) {
                case 0: return (y == 6) ? "IN (C)" : "IN " + R[y] + ",(C)";
                case 1: return (y == 6) ? "OUT (C),0" : "OUT (C)," + R[y];
                case 2: return ((q == 0) ? "SBC HL," : "ADC HL,") + RP[p];
                case 3: return (q == 0) ? "LD (" + nn() + ")," + RP[p] : "LD " + RP[p] + ",(" + nn() + ")";
                case 4: return "NEG";
                case 5: return (y == 1) ? "RETI" : "RETN";
                case 6: return "IM " + IM[y];
                default: return ED7[y];
            }
        }
        if (x == 2 && z <= 3 && y >= 4) {
            return BLOCK[y - 4][z];
        }
        return String.format("DB $ED,$%02X", op);
    }
}
