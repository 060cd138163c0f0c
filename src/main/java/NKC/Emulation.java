/*
 * Assembles one emulated machine from a CPU core, a memory space and an I/O handler, wires
 * peripheral devices to a bus, and runs the CPU either in a background thread or one instruction
 * at a time. Each device attach method stores the device, gives it a base address and registers a
 * driver there: in the port space when the CPU has ports, otherwise in memory. Run control picks
 * the thread type from the CPU's class and replaces a finished thread. Stepping compares the call
 * level around each instruction, and tracing disassembles each instruction before it runs.
 */
package NKC;

import NKC.hardware.BANKBOOT;
import NKC.hardware.BANKBOOT_Driver;
import NKC.hardware.CAS;
import NKC.hardware.CAS_Driver;
import NKC.hardware.CENT;
import NKC.hardware.CENT_Driver;
import NKC.hardware.CPU_Thread;
import NKC.hardware.FLO2;
import NKC.hardware.FLO2_Driver;
import NKC.hardware.GDP64K;
import NKC.hardware.GDP64K_Driver;
import NKC.hardware.IOE;
import NKC.hardware.IOE_Driver;
import NKC.hardware.KEY;
import NKC.hardware.KEY_Driver;
import NKC.hardware.PROMER;
import NKC.hardware.PROMER_Driver;
import NKC.hardware.UHR;
import NKC.hardware.UHR_Driver;
import NKC.hardware.Z80_Thread;
import NKC.memory.InOutHandler;
import NKC.memory.MemoryHandler;
import NKC.memory.MemorySpace;

import java.lang.Thread.State;
import java.util.ArrayList;

import m68k.impl.m68kCore;

import z80.impl.z80Core;

public class Emulation {

	public final Controller controller;
	
	private final Cpu cpu;
	private final MemorySpace mem;
	private final InOutHandler io;

	private BANKBOOT bankboot;
	private GDP64K gdp;
	private KEY key;
	private CAS cas;
	private PROMER promer;
	private FLO2 flo;
	private CENT cent;
	private UHR uhr;
	private IOE ioe;

	/**
	 * One list object is handed to every run thread that ensureThread creates, so breakpoints
	 * added or removed later change the same list that thread holds.
	 */
	private final ArrayList<Integer> breakpoints;

	/**
	 * Only one of the two is used, chosen by the CPU's class; both stay null until ensureThread
	 * runs.
	 */
	protected CPU_Thread m68k_thread;
	protected Z80_Thread z80_thread;

	private Trace trace;
	/**
	 * Tracing starts on, so the first logged step opens a trace window unless one was supplied.
	 */
	private boolean traceEnabled = true;

	public Emulation(Cpu cpu, MemorySpace mem, InOutHandler ios,Controller control){
	
		this.cpu = cpu; 
		this.mem = mem;
		io = ios;
		controller = control;
			
		// Only the address space is given to the CPU here; io is kept for registering port drivers
		// in the attach methods.
		this.cpu.setAddressSpace(mem); // connect CPU's memory bus to main memory
		breakpoints = new ArrayList<>();
		trace = null;
		z80_thread = null;

	}
	public void attachRAM(int startaddress, int endaddress){
		mem.setRAM(startaddress, endaddress);
	}
	public void attachROM(int startaddress, int endaddress, String filename){
		mem.setROM(startaddress, endaddress, filename);
	}
	/**
	 * The device learns its base address before its driver is registered, and the driver receives
	 * the handler table of the space it is placed in, port or memory. Attaching a second device of
	 * this type replaces the stored reference, so getBANKBOOT returns the newer one.
	 */
	public void attachBANKBOOT(BANKBOOT bankboot, int baseaddress){
		
		this.bankboot = bankboot;
		bankboot.setBaseAddr(baseaddress);
		
		if( cpu.hasPorts() ) {
			MemoryHandler bankdrv = new BANKBOOT_Driver(this.bankboot, io.iohandlers);
			io.setIO(baseaddress, bankdrv);
		}else{
			MemoryHandler bankdrv = new BANKBOOT_Driver(this.bankboot, mem.mainhandlers);
			mem.setIO(baseaddress, bankdrv);
		}
		
	}

	public void attachBANKBOOT(BANKBOOT bankboot){
		
		attachBANKBOOT(bankboot, BANKBOOT.DEFAULT_ADDR); // assign BANKBOOT to ports stored $FFC8
		
	}
	public BANKBOOT getBANKBOOT(){
		return bankboot;
	}
	
	public void attachGDP(GDP64K gdp, int baseaddress){

		this.gdp = gdp;
		gdp.setBaseAddr(baseaddress);
		
		if( cpu.hasPorts() ) {
			MemoryHandler gdpdrv = new GDP64K_Driver(this.gdp, io.iohandlers);
			io.setIO(baseaddress, gdpdrv);
		} else{
			MemoryHandler gdpdrv = new GDP64K_Driver(this.gdp, mem.mainhandlers);
			mem.setIO(baseaddress, gdpdrv);
		}
		
	}

	public void attachGDP(GDP64K gdp){
		
		attachGDP(gdp, GDP64K.DEFAULT_ADDR); // assign GDP to ports stored $FF70
		
	}
	public GDP64K getGDP(){
		return gdp;
	}

	public void attachKEY(KEY key, int baseaddress){

		this.key=key;
		key.setBaseAddr(baseaddress);

		if( cpu.hasPorts() ) {
			MemoryHandler keydrv = new KEY_Driver(this.key, io.iohandlers);
			io.setIO(baseaddress, keydrv);
		} else{
			MemoryHandler keydrv = new KEY_Driver(this.key, mem.mainhandlers);
			mem.setIO(baseaddress, keydrv);
		}

	}
	/**
	 * KEY, IOE and UHR default to a literal address here, while the other default overloads take
	 * their device class's DEFAULT_ADDR.
	 */
	public void attachKEY(KEY key){
		attachKEY(key, 0xFFFFFF68); // assign KEY to ports stored $FF68
	}
	public KEY getKEY(){
		return key;
	}

	public void attachCAS(CAS cas, int baseaddress){

		this.cas = cas;
		cas.setBaseAddr(baseaddress);
		
		if( cpu.hasPorts() ) {
			MemoryHandler casdrv = new CAS_Driver(this.cas, io.iohandlers);
			io.setIO(baseaddress, casdrv);
		}else{
			MemoryHandler casdrv = new CAS_Driver(this.cas, mem.mainhandlers);
			mem.setIO(baseaddress, casdrv);
		}
		
	}
	public void attachCAS(CAS cas){
		
		attachCAS(cas, CAS.DEFAULT_ADDR); // assign CAS to ports stored $FFCA
		
	}
	public CAS getCAS(){
		return cas;
	}

	public void attachIOE(IOE ioe, int baseaddress){

		this.ioe = ioe;
		ioe.setBaseAddr(baseaddress);
		
		if( cpu.hasPorts() ) {
			MemoryHandler ioedrv = new IOE_Driver(this.ioe, io.iohandlers);
			io.setIO(baseaddress, ioedrv);
		} else{
			MemoryHandler ioedrv = new IOE_Driver(this.ioe, mem.mainhandlers);
			mem.setIO(baseaddress, ioedrv);
		}
			
	}
	public void attachIOE(IOE ioe){		
		attachIOE(ioe, 0xFFFFFF30); // assign IOE to ports stored $FF30
	}
	public IOE getIOE(){
		return ioe;
	}

	public void attachCENT(CENT cent, int baseaddress){

		this.cent = cent;
		cent.setBaseAddr(baseaddress);
		
		if( cpu.hasPorts() ) {
			MemoryHandler centdrv = new CENT_Driver(this.cent, io.iohandlers);
			io.setIO(baseaddress, centdrv);
		} else{
			MemoryHandler centdrv = new CENT_Driver(this.cent, mem.mainhandlers);
			mem.setIO(baseaddress, centdrv);
		}
				
	}	
	public void attachCENT(CENT cent){
		
		attachCENT(cent, CENT.DEFAULT_ADDR); // assign CENT to ports stored $FF48
		
	}
	public CENT getCENT(){
		return cent;
	}

	public void attachPROMER(PROMER promer, int baseaddress){

		this.promer = promer;
		promer.setBaseAddr(baseaddress);
		
		if( cpu.hasPorts() ) {
			MemoryHandler promerdrv = new PROMER_Driver(this.promer, io.iohandlers);
			io.setIO(baseaddress, promerdrv);
		} else{
			MemoryHandler promerdrv = new PROMER_Driver(this.promer, mem.mainhandlers);
			mem.setIO(baseaddress, promerdrv);
		}
		
	}
	public void attachPROMER(PROMER promer){
		
		attachPROMER(promer, PROMER.DEFAULT_ADDR); // assign PROMER to ports stored $FF80
		
	}
	public PROMER getPROMER(){
		return promer;
	}
	
	public void attachFLO2(FLO2 flo, int baseaddress){

		this.flo = flo;
		flo.setBaseAddr(baseaddress);
		
		if( cpu.hasPorts() ) {
			MemoryHandler flodrv = new FLO2_Driver(this.flo, io.iohandlers);
			io.setIO(baseaddress, flodrv);
		} else{
			MemoryHandler flodrv = new FLO2_Driver(this.flo, mem.mainhandlers);
			mem.setIO(baseaddress, flodrv);
		}
		
	}
	public void attachFLO2(FLO2 flo){
		
		attachFLO2(flo, FLO2.DEFAULT_ADDR); // assign FLO to ports stored $FFC0
		
	}
	public FLO2 getFLO2(){
		return flo;
	}
	public void attachUHR(UHR uhr, int baseaddress){

		this.uhr = uhr;
		uhr.setBaseAddr(baseaddress);
		
		if( cpu.hasPorts() ) {
			MemoryHandler uhrdrv = new UHR_Driver(this.uhr, io.iohandlers);
			io.setIO(baseaddress, uhrdrv);
		} else{
			MemoryHandler uhrdrv = new UHR_Driver(this.uhr, mem.mainhandlers);
			mem.setIO(baseaddress, uhrdrv);
		}
		
	}
	public void attachUHR(UHR uhr){
		
		attachUHR(uhr, 0xFFFFFFFE); // assign UHR to ports stored $FFFE
		
	}
	public UHR getUHR(){
		return uhr;
	}	

	/**
	 * A Thread cannot be started twice, so a TERMINATED thread is replaced by a fresh one in state
	 * NEW; a thread in any other state is kept. If the CPU is neither core type, no thread is
	 * created.
	 */
	private void ensureThread() {
		// auto-detect the CPU type and create a new emulation thread (can only be used once)
		if( cpu instanceof m68kCore ) {
			if( m68k_thread == null )
				m68k_thread = new CPU_Thread(cpu, breakpoints, this);
			if( m68k_thread.getState() == State.TERMINATED )
				m68k_thread = new CPU_Thread(cpu, breakpoints, this);
		}
		if( cpu instanceof z80Core ) {
			if( z80_thread == null )
				z80_thread = new Z80_Thread(cpu, breakpoints, this);
			if( z80_thread.getState() == State.TERMINATED )
				z80_thread = new Z80_Thread(cpu, breakpoints, this);
		}
	}

	public void reset() {
		ensureThread();
		// Only a thread found RUNNABLE counts as running, so a NEW or waiting thread is not
		// restarted after the reset. For a CPU of neither type, restart stays true.
		boolean restart = true;
		if( cpu instanceof m68kCore ) restart = m68k_thread.getState() == State.RUNNABLE; // was running
		if( cpu instanceof z80Core ) restart = z80_thread.getState() == State.RUNNABLE; // was running 
		stopEmulation(); // stop the running thread before resetting
		// Only these five devices are reset, so FLO2, CENT, UHR and IOE keep their state; the CPU
		// is reset after them.
		if( bankboot!=null ) bankboot.reset();
		if( key!=null ) key.reset();
		if( cas!=null ) cas.reset();
		if( gdp!=null ) gdp.reset();
		if( promer!=null ) promer.reset();
		cpu.reset();
		// The stopped thread is now TERMINATED, so startEmulation goes through ensureThread and
		// starts a new one.
		if( restart )
			startEmulation();
	}
	/**
	 * Only a NEW thread is started, so calling this while the emulation runs does nothing. The
	 * thread takes the CPU's frequency once, at start.
	 */
	public void startEmulation() {
		ensureThread();
		if( cpu instanceof m68kCore && m68k_thread.getState() == State.NEW ) {
			m68k_thread.setFrequency(cpu.getFrequency());
			m68k_thread.start();
		}
		if( cpu instanceof z80Core && z80_thread.getState() == State.NEW ) {
			z80_thread.setFrequency(cpu.getFrequency());
			z80_thread.start();
		}			
	}	
	/**
	 * Only a RUNNABLE thread is told to terminate; a thread in any other state is left as it is,
	 * and the method returns at once.
	 */
	public void stopEmulation() {
		if( cpu instanceof m68kCore ) {
			if( m68k_thread == null ) {
				System.out.println("68000 THREAD IS NOT RUNNING");
				return;
			}
			if( m68k_thread.getState() == State.RUNNABLE ) {
				m68k_thread.terminate();
				while( m68k_thread.getState() != State.TERMINATED ) {}; // busy-wait until the thread has ended
			}
		}
		if( cpu instanceof z80Core ) {
			if( z80_thread == null ) {
				System.out.println("Z80 THREAD IS NOT RUNNING");
				return;
			}
			if( z80_thread.getState() == State.RUNNABLE ) {
				z80_thread.terminate();
				while( z80_thread.getState() != State.TERMINATED ) {}; // busy-wait until the thread has ended
			}				
		}
	}

	/**
	 * Logging first records the PC and disassembly of the instruction about to run, before
	 * execute() changes them.
	 */
	public void singleStepIn() {
		if(traceEnabled) logInstruction();
		cpu.execute();
	}

	/**
	 * Runs until the call level falls below the starting level; at level 0 it runs one
	 * instruction, or a call it makes up to its return.
	 */
	public void singleStepOut() {
		// Example: starting at level 2, execution continues while the level stays at 2 or above
		// and stops at the first instruction that brings it to 1. If the level never falls, the
		// loop does not end.
		int level = cpu.getCallLevel();
		int newlevel = level;
		do {
			if(traceEnabled) logInstruction();
			cpu.execute();
			newlevel = cpu.getCallLevel();
		} while( newlevel>=level && newlevel!=0 );
	}

	/**
	 * Runs until the call level is no higher than at the start, so a call runs to its return.
	 */
	public void singleStepOver() {
		// Example: at level 3 a call raises the level to 4, so execution continues until the
		// matching return brings it back to 3. A plain instruction, or a return to level 2, stops
		// after one step.
		int level = cpu.getCallLevel();		
		while(true) {
			if(traceEnabled) logInstruction();
			cpu.execute();
			if( cpu.getCallLevel()>level ) 
				continue;
			else
				break;
		}
	}

	/**
	 * Read by logInstruction: when true, formatInstruction receives the call level, so nested
	 * calls are shown deeper.
	 */
	private boolean indentLog = true; // indent logged instructions by call level - OFF IS FASTER!

	public void setLogIndentation(boolean indent) {
		indentLog = indent;
	}
	
	/**
	 * When tracing is disabled and no external window was set, there is no window to show.
	 */
	public void startTrace() {
		// start a new trace window 
		if( trace==null & traceEnabled ) {
			// use own trace window
			trace = new Trace();
		}
		if( trace==null ) return;
		// Bounds are set on every call, so a window supplied through setTraceScreen is also moved
		// to this fixed position and size.
		trace.setBounds(2000, 0, 600, 1400);
		trace.setVisible(true);
	}
	public void setTraceScreen(Trace logger) {
		trace = logger; // use external log window (from GUI)
	}

	/**
	 * startTrace runs for both states, so disabling tracing still shows an existing trace window.
	 */
	public void setTraceState(boolean state) {
		traceEnabled = state;
		startTrace();
	}
		
	public void logInstruction() {
		// log instruction before running
		if( trace == null && traceEnabled ) startTrace();
		// The PC and level are read before disassembly, so the logged line describes the
		// instruction not yet executed.
		int pc = cpu.getPC();
		int lv = cpu.getCallLevel();
		cpu.disassemble(pc); // disassembly of current PC into decoded strings
		String inst; 
		if(indentLog) {
			// formatInstruction reads the strings that disassemble just produced, so the two calls
			// must stay in this order.
			inst = cpu.formatInstruction(lv);
		} else {
			inst = cpu.formatInstruction();
		}
		trace.log(inst.toUpperCase());
	}
	public void addBreakpoint(int address) {
		// Duplicates are ignored, so an address appears at most once in the list.
		if( breakpoints.contains(address) == false )
			breakpoints.add(address);
	}
	public void removeBreakpoint(int address) {
		// Boxing to Integer selects ArrayList.remove(Object); passing the int would remove by
		// index instead.
		if( breakpoints.contains(address) )
			breakpoints.remove(Integer.valueOf(address));
	}
	public void removeBreakpoints() {
		breakpoints.clear();
	}
	public void patchByte(int address, int value) {
		mem.patchByte(address, value);
	}
	public void patchWord(int address, int value) {
					
		mem.patchWord(address, value);
	}
	/**
	 * Writes one NOP word, two bytes, at address.
	 */
	public void patchNOP(int address) {
		patchWord(address, 0x4E71);
	}
	
	public void patchNOP(int address, int count) {

		// count is in words: address 0x1000 with count 3 patches 0x1000, 0x1002 and 0x1004, six
		// bytes in all, and a count of 0 or below writes nothing.
		for(int i=0; i<count; i++) {
			patchWord(address, 0x4E71); // NOP
			address += 2;
		}
	}
	
	/**
	 * Each char is written as one byte.
	 */
	public void patchString(int address, String str) {

		for(int i=0; i<str.length(); i++) {
			char ch = str.charAt(i);
			// The char is widened to int and passed whole; for a character above 255, what is
			// stored depends on patchByte.
			patchByte(address, ch);
			address += 1;
		}
	}

}
