/*
 * Declares what the emulator needs from a processor core: bus wiring, reset and stepwise
 * execution, disassembly for tracing, clock frequency and call-depth tracking.
 */
package NKC;

import NKC.memory.AddressSpace;
import NKC.memory.InOutSpace;

public interface Cpu {

	public void setAddressSpace(AddressSpace mem);

	public AddressSpace getAddressSpace();

	public void setInOutSpace(InOutSpace io);

	public InOutSpace getInOutSpace();

	public void reset();

	public int execute();

	public void stop();

	public int getPC();

	public void disassemble(int address);

	public String formatInstruction();

	public String formatInstruction(int nestlevel);

	public String shortFormat();

	public int getNominalFrequency();

	public void setFrequency(int frequency);

	public int getFrequency();

	public String getProcessorName();

	public String getProcessorNameShort();
	
	public int getAddressMask();

	/**
	 * Call depth that Emulation compares before and after each execute() to end step-out and
	 * step-over and to indent traces.
	 */
	public int getCallLevel();

	public void incrementCallLevel();

	public void decrementCallLevel();

	/**
	 * When true, Emulation registers device drivers in the port space instead of the memory space.
	 */
	public boolean hasPorts();
}
