/*
 * Reads a text configuration file from ~/NKCEmu/CONFIG into a map from command word to the list of
 * its parameter tails, one string per occurrence, checks that map and then builds the emulated
 * machine from it on the shared Controller. readConfigFile must run first because it creates the
 * map; analyseConfig must run before hasErrors, getErrorText, hasWarnings or getWarnText because
 * it creates the err and warn buffers they read. activateConfig expects an analysed, error-free
 * map and writes the CPU, memory, emulation, boards, windows and breakpoints into the Controller's
 * fields. Numeric parameters stay strings until the Param* helpers split a stored tail and convert
 * one token on demand.
 */
package NKC;

import NKC.hardware.BANKBOOT;
import NKC.hardware.CAS;
import NKC.hardware.CENT;
import NKC.hardware.CPU_Frame_Thread;
import NKC.hardware.FLO2;
import NKC.hardware.GDP64K;
import NKC.hardware.GDP64K_Frame_Thread;
import NKC.hardware.IOE;
import NKC.hardware.KEY;
import NKC.hardware.PROMER;
import NKC.hardware.UHR;
import NKC.hardware.Z80_Frame_Thread;
import NKC.memory.InOutHandler;
import NKC.memory.MemorySpace;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.swing.JOptionPane;

import m68k.MC68000;
import m68k.MC68008;

import z80.Z80A;
import z80.Z80B;

/**
 * NKC.Config - Behandlung von Konfigurationsdateien
 * 
 * Jeder Befehl der Konfigurationsdatei wird als Schlüssel in einer HashMap abgelegt,
 * die zugehörigen Parameterzeilen als Liste von Strings. 
 * Parameter, die einen Integer darstellen (Adressen, Anzahl, ...) werden als String übernommen 
 * und bei Bedarf gewandelt.  
 */
public class Config
{
// Datenfelder
  private HashMap<String,ArrayList<String>> config;
  /**
   * Both buffers are null until analyseConfig assigns them, so the four error and warning
   * accessors below throw a NullPointerException if called earlier.
   */
  private StringBuilder err, warn;
  /**
   * Every component built in activateConfig is stored straight into this controller's public
   * fields, where the Emulation and the frames find it.
   */
  private final Controller controller;

// Konstruktor
  public Config(Controller control)
  {
    // The map is not created here; readConfigFile creates it, and every other method that reads
    // config depends on that having happened.
    controller = control;
  }

/**
 * Aktivieren der Konfiguration
 * Es wird angenommen, dass die Konfiguration bereits geprüft wurde und die
 * Konfigurationsdaten keine Fehler enthalten!
 */
  public void activateConfig()
  { int addr, paramcount, xres, yres, fontno, csize, freq;
    // Each value is parsed again from the stored strings, and nothing is taken over from
    // analyseConfig. Without a prior error-free analysis, a missing CPU line makes config.get
    // return null and throws, and a non-numeric token unboxes a null Integer.
    String frame;
    char[] chars;
    
  // CPU
    String cpu = ParamToString("CPU",0,0);	      // nur eine Definition
    // ParamToString returns the first whitespace token of the first CPU line. "Z80" and "Z80A"
    // both build a Z80A, and any name not listed falls back to an MC68008.
    switch (cpu)
    {
      case "68000":
        controller.cpu = new MC68000();
        break;
      case "68008":
        controller.cpu = new MC68008();
        break;
      case "Z80":
        controller.cpu = new Z80A();
        break;
      case "Z80A":
        controller.cpu = new Z80A();
        break;
      case "Z80B":
        controller.cpu = new Z80B();
        break;
      default:
        controller.cpu = new MC68008();	// als Standard
        break;
    }

  // Frequenz
    if (config.containsKey("CLOCK"))
    { freq = ParamToInteger("CLOCK",0,0);
      // The frequency is passed unchanged; analyseConfig only checks that the first token parses
      // as a number.
      controller.cpu.setFrequency(freq);
    }
  
  // Speicher
    int sizeKb;
    // MEMORY is a size in KByte taken from the first token. Without it the default depends on the
    // CPU string: 2048 for 68000, 1024 for 68008 and unknown names, and 64 for the three Z80
    // names.
    if (config.containsKey("MEMORY"))
    { sizeKb = ParamToInteger("MEMORY",0,0);
      controller.mem = new MemorySpace(sizeKb);
    }
    else
    { switch (cpu)		      // Standardgrösse ergänzen
      {
        case "68000":
          controller.mem = new MemorySpace(2048);	// KByte
          break;
        case "68008":
          controller.mem = new MemorySpace(1024);	// KByte
          break;
        case "68010":
          break;
        case "Z80":
          controller.mem = new MemorySpace(64);	// KByte
          break;
        case "Z80A":
          controller.mem = new MemorySpace(64);	// KByte
          break;
        case "Z80B":
          controller.mem = new MemorySpace(64);	// KByte
          break;
        default:
          controller.mem = new MemorySpace(1024);	// KByte
          break;
      }
    }

  // Port (nur Z80)
    if (controller.cpu.hasPorts())
    { controller.io = new InOutHandler(256);
      // Only a CPU that reports ports gets a 256-entry InOutHandler. For the others controller.io
      // keeps its previous value, and that value is what the Emulation below receives.
      controller.cpu.setInOutSpace(controller.io);
    }
    
  // Emulator aktivieren
    controller.emu = new Emulation(controller.cpu,controller.mem,controller.io,controller);

  // BANKBOOT
    if (config.containsKey("BANKBOOT"))
    { controller.bankboot = new BANKBOOT(controller,controller.mem);
      // ParamCount returns 0 for the empty tail of a bare "BANKBOOT" line, so in that case the
      // address the board reports is used unchanged.
      addr = controller.bankboot.getBaseAddr();
      paramcount = ParamCount(config.get("BANKBOOT").get(0));
      // With exactly one parameter the configured address replaces the one the board reports.
      if (paramcount == 1) addr = ParamToInteger("BANKBOOT",0,0);
      controller.emu.attachBANKBOOT(controller.bankboot,addr);
    }
    
  // Tastatur
    if (config.containsKey("KEY"))
    { paramcount = ParamCount(config.get("KEY").get(0));
      // With no parameter, or more than one, the literal default -152 is used. analyseConfig
      // compares against the same literal when it decides whether to warn, so the two places must
      // change together.
      addr = (paramcount==1)?ParamToInteger("KEY",0,0):-152;		  // Standardadresse
      controller.key = new KEY();
      controller.emu.attachKEY(controller.key,addr);
      // KEYSWITCH is applied only inside the KEY block, because setSwitch needs the KEY object
      // just created.
      if (config.containsKey("KEYSWITCH"))
        controller.key.setSwitch(ParamToInteger("KEYSWITCH",0,0));
    }
    
  // GDP64K
    if (config.containsKey("GDP64K"))
    { paramcount = ParamCount(config.get("GDP64K").get(0));
      controller.gdp = new GDP64K();
      // The count of tokens selects the meaning. One token is the base address; two are x and y
      // resolution with the default address; three are resolution followed by address. For
      // example, "GDP64K 2 3" sets resolution 2×3 and attaches at GDP64K.DEFAULT_ADDR. An empty
      // tail or four or more tokens fall to the default address with the resolution left alone.
      switch (paramcount)
      { case 1:			    // Adresse
          addr = ParamToInteger("GDP64K",0,0);
          break;
        case 2:			    // Auflösung
          xres = ParamToInteger("GDP64K",0,0);
          yres = ParamToInteger("GDP64K",0,1);
          controller.setGDPRes(xres,yres);
          addr = GDP64K.DEFAULT_ADDR;	    // Standardadresse
          break;
        case 3:			    // Auflösung + Adresse
          xres = ParamToInteger("GDP64K",0,0);
          yres = ParamToInteger("GDP64K",0,1);
          controller.setGDPRes(xres,yres);
          addr = ParamToInteger("GDP64K",0,2);
          break;
        default:
          addr = GDP64K.DEFAULT_ADDR;	    // Standardadresse
          break;
      }
      // The resolution, if given, is handed to the controller before the board is attached at the
      // address chosen in the switch.
      controller.emu.attachGDP(controller.gdp,addr);
    }
    
  // GDP Font
    if (config.containsKey("GDP64K") & config.containsKey("GDPFONT"))
    { fontno = ParamToInteger("GDPFONT",0,0);
      controller.gdp.setCharSet(fontno);
    }

  // GDP Charactersize
    if (config.containsKey("GDP64K") & config.containsKey("GDPCSIZE"))
    { csize = ParamToInteger("GDPCSIZE",0,0);
      controller.gdp.setCSize0(csize);
    }
    
  // FLO2
    if (config.containsKey("FLO2"))
    { paramcount = ParamCount(config.get("FLO2").get(0));
      // FLO2, PROMER, CAS and CENT follow one pattern: exactly one token overrides the board
      // class's DEFAULT_ADDR, and any other count uses it.
      addr = (paramcount==1)?ParamToInteger("FLO2",0,0):FLO2.DEFAULT_ADDR;		  // Standardadresse
      controller.flo = new FLO2(controller);
      controller.emu.attachFLO2(controller.flo,addr);
    }
    
  // PROM-Programmer
    if (config.containsKey("PROMER"))
    { paramcount = ParamCount(config.get("PROMER").get(0));
      addr = (paramcount==1)?ParamToInteger("PROMER",0,0):PROMER.DEFAULT_ADDR;		  // Standardadresse
      controller.promer = new PROMER(controller);
      controller.emu.attachPROMER(controller.promer,addr);
    }
    
  // CAS
    if (config.containsKey("CAS"))
    { paramcount = ParamCount(config.get("CAS").get(0));
      addr = (paramcount==1)?ParamToInteger("CAS",0,0):CAS.DEFAULT_ADDR;		  // Standardadresse
      controller.cas = new CAS(controller);
      controller.emu.attachCAS(controller.cas,addr);
    }
    
  // CENT
    if (config.containsKey("CENT"))
    { paramcount = ParamCount(config.get("CENT").get(0));
      addr = (paramcount==1)?ParamToInteger("CENT",0,0):CENT.DEFAULT_ADDR;		  // Standardadresse
      controller.cent = new CENT(controller);
      controller.emu.attachCENT(controller.cent,addr);
    }
    
  // IOE
    if (config.containsKey("IOE"))
    { paramcount = ParamCount(config.get("IOE").get(0));
      // As with KEY, the literal default -208 must match the one analyseConfig compares against.
      addr = (paramcount==1)?ParamToInteger("IOE",0,0):-208;		  // Standardadresse
      controller.ioe = new IOE(controller);
      controller.emu.attachIOE(controller.ioe,addr);
    }
    
  // UHR
    if (config.containsKey("UHR"))
    { paramcount = ParamCount(config.get("UHR").get(0));
      // The UHR default -2 is only used here; analyseConfig has no matching comparison for it.
      addr = (paramcount==1)?ParamToInteger("UHR",0,0):-2;		  // Standardadresse
      controller.uhr = new UHR(controller);
      controller.emu.attachUHR(controller.uhr,addr);
    }
    
  // Fenster einrichten
    if (config.containsKey("FRAMES"))
    { paramcount = ParamCount(config.get("FRAMES").get(0));
      // Only the first FRAMES line is read, and each of its tokens names one window, in the order
      // the windows are added. Names are matched case-sensitively, so an unknown or misspelt name
      // is ignored. Board windows are skipped when the board was not configured, while CPU and Z80
      // always have a CPU to attach.
      for (int i=0; i<paramcount; i++)
      { frame = ParamToString("FRAMES",0,i);
        switch (frame)
        { case "FLO2":
            if (controller.flo == null) break;
            // FLO2 formats its address with %2X, while the other board titles use eight hex
            // digits.
            controller.addFLO2_Frame(String.format("FLO2 @ %2X",controller.flo.getBaseAddr()),240);
            controller.FLO2_Frame.setFLO2(controller.flo);
            break;
          case "PROMER":
            if (controller.promer == null) break;
            controller.addPROMER_Frame(String.format("PROMER @ %08X",controller.promer.getBaseAddr()),145);
            controller.PROMER_Frame.setPROMER(controller.promer);
            break;
          case "CAS":
            if (controller.cas == null) break;
            controller.addCAS_Frame(String.format("CAS @ %08X",controller.cas.getBaseAddr()),150);
            controller.CAS_Frame.setCAS(controller.cas);
            break;
          case "CENT":
            if (controller.cent == null) break;
            controller.addCENT_Frame(String.format("CENT @ %08X",controller.cent.getBaseAddr()),110);
            controller.CENT_Frame.setCENT(controller.cent);
            break;
          case "IOE":
            if (controller.ioe == null) break;
            controller.addIOE_Frame(String.format("IOE @ %08X",controller.ioe.getBaseAddr()),135);
            controller.IOE_Frame.setIOE(controller.ioe);
            break;
          case "CPU":
            controller.addCPU_Frame(controller.cpu.getProcessorNameShort()+" Registers @ "+Utils.formatFrequency(controller.cpu.getFrequency()),330);
            controller.CPU_Frame.attachCPU(controller.cpu);
            // The thread object is kept on the controller, and the frame is asked to start its
            // thread right after, so attachCPU has already run when the thread starts.
            controller.cpuFrameThread = new CPU_Frame_Thread(controller.CPU_Frame,25);
            controller.CPU_Frame.startThread();
            break;
          case "Z80":
            controller.addZ80_Frame(controller.cpu.getProcessorNameShort()+" Registers @ "+Utils.formatFrequency(controller.cpu.getFrequency()),270);
            controller.Z80_Frame.attachCPU(controller.cpu);
            // Unlike the CPU window, the Z80 window is refreshed once before its update thread
            // starts.
            controller.Z80_Frame.updateDisplay();
            controller.z80FrameThread = new Z80_Frame_Thread(controller.Z80_Frame,25);
            controller.Z80_Frame.startThread();
            break;
          case "GDP":
            if (controller.gdp == null) break;
            controller.addGDP64K_Frame(String.format("GDP64K @ %08X",controller.gdp.getBaseAddr()),275);
            controller.GDP_Frame.attachGDP(controller.gdp);
            controller.gdpFrameThread = new GDP64K_Frame_Thread(controller.GDP_Frame,25);
            controller.GDP_Frame.startThread();
            break;
        }
      }
      // pack runs once, after all requested windows have been added, and only when a FRAMES line
      // exists.
      controller.pack();
    }

  // BOOTROMs laden / BOOTRAMs definieren
    String fname;
    // Every BOOTROM line is applied in file order as start address, end address and file name. The
    // two addresses are the first two whitespace tokens, so they are found even when the quoted
    // file name contains spaces.
    if (config.containsKey("BOOTROM"))
    { for (int entry=0; entry<config.get("BOOTROM").size(); entry++)
      { Integer addr1 = ParamToInteger("BOOTROM",entry,0);
        // The regions are set up in a fixed order: boot ROM, boot RAM, ROM, EEPROM, RAM. After
        // that come the main patches and then the boot-mode patches.
        Integer addr2 = ParamToInteger("BOOTROM",entry,1);
        fname = ParamToFilename("BOOTROM",entry,2);
        controller.mem.setBootROM(addr1,addr2,fname);
      }
    }
    // BOOTRAM lines take only a start and an end address; there is no file.
    if (config.containsKey("BOOTRAM"))
    { for (int entry=0; entry<config.get("BOOTRAM").size(); entry++)
      { Integer addr1 = ParamToInteger("BOOTRAM",entry,0);
        Integer addr2 = ParamToInteger("BOOTRAM",entry,1);
        controller.mem.setBootRAM(addr1,addr2);
      }
    }
  
  // ROM setzen
    if (config.containsKey("ROM"))
    { for (int entry=0; entry<config.get("ROM").size(); entry++)
      { Integer addr1 = ParamToInteger("ROM",entry,0);
        Integer addr2 = ParamToInteger("ROM",entry,1);
        fname = ParamToFilename("ROM",entry,2);
        controller.mem.setROM(addr1,addr2,fname);
      }
    }
  
  // EEPROM setzen
    if (config.containsKey("EEPROM"))
    { for (int entry=0; entry<config.get("EEPROM").size(); entry++)
      { Integer addr1 = ParamToInteger("EEPROM",entry,0);
        Integer addr2 = ParamToInteger("EEPROM",entry,1);
        fname = ParamToFilename("EEPROM",entry,2);
        controller.mem.setEEPROM(addr1,addr2,fname);
      }
    }
  
  // RAM setzen
    if (config.containsKey("RAM"))
    { for (int entry=0; entry<config.get("RAM").size(); entry++)
      { Integer addr1 = ParamToInteger("RAM",entry,0);
        Integer addr2 = ParamToInteger("RAM",entry,1);
        // RAM entries are set after ROM and EEPROM entries, so where ranges overlap, setRAM is the
        // last call for those addresses.
        controller.mem.setRAM(addr1,addr2);
      }
    }
  
  // Bytes patchen
    if (config.containsKey("PATCHBYTE"))
    { for (int entry=0; entry<config.get("PATCHBYTE").size(); entry++)
      { Integer addr1 = ParamToInteger("PATCHBYTE",entry,0);
        Integer addr2 = ParamToInteger("PATCHBYTE",entry,1);
        controller.mem.patchByte(addr1,addr2);
      }
    }
  
  // Worte patchen
    if (config.containsKey("PATCHWORD"))
    { for (int entry=0; entry<config.get("PATCHWORD").size(); entry++)
      { Integer addr1 = ParamToInteger("PATCHWORD",entry,0);
        Integer addr2 = ParamToInteger("PATCHWORD",entry,1);
        controller.mem.patchWord(addr1,addr2);
      }
    }
  
  // Langworte patchen
    if (config.containsKey("PATCHLONG"))
    { for (int entry=0; entry<config.get("PATCHLONG").size(); entry++)
      { Integer addr1 = ParamToInteger("PATCHLONG",entry,0);
        Integer addr2 = ParamToInteger("PATCHLONG",entry,1);
        controller.mem.patchLong(addr1,addr2);
      }
    }
  
  // NOPs patchen
    if (config.containsKey("PATCHNOP"))
    { if (cpu.contains("Z80"))
      { for (int entry=0; entry<config.get("PATCHNOP").size(); entry++)
        { Integer addr1 = ParamToInteger("PATCHNOP",entry,0);
          Integer addr2 = ParamToInteger("PATCHNOP",entry,1);
          controller.mem.patchNOPMainZ80(addr1,addr2);
        }
      }
      else
      { for (int entry=0; entry<config.get("PATCHNOP").size(); entry++)
        { Integer addr1 = ParamToInteger("PATCHNOP",entry,0);
          Integer addr2 = ParamToInteger("PATCHNOP",entry,1);
          controller.mem.patchNOPMain68K(addr1,addr2);
        }
      }
    }
    
  // Bytes im Bootmode patchen
    if (config.containsKey("PATCHBOOTBYTE"))
    { for (int entry=0; entry<config.get("PATCHBOOTBYTE").size(); entry++)
      { Integer addr1 = ParamToInteger("PATCHBOOTBYTE",entry,0);
        // The boot-mode patches run after every boot region is defined and before activateBANKBOOT
        // switches the memory into BANKBOOT mode.
        Integer addr2 = ParamToInteger("PATCHBOOTBYTE",entry,1);
        controller.mem.patchByteBoot(addr1,addr2);
      }
    }
  
  // Worte im Bootmode patchen
    if (config.containsKey("PATCHBOOTWORD"))
    { for (int entry=0; entry<config.get("PATCHBOOTWORD").size(); entry++)
      { Integer addr1 = ParamToInteger("PATCHBOOTWORD",entry,0);
        Integer addr2 = ParamToInteger("PATCHBOOTWORD",entry,1);
        controller.mem.patchWordBoot(addr1,addr2);
      }
    }
  
  // Langworte im Bootmode patchen
    if (config.containsKey("PATCHBOOTLONG"))
    { for (int entry=0; entry<config.get("PATCHBOOTLONG").size(); entry++)
      { Integer addr1 = ParamToInteger("PATCHBOOTLONG",entry,0);
        Integer addr2 = ParamToInteger("PATCHBOOTLONG",entry,1);
        controller.mem.patchLongBoot(addr1,addr2);
      }
    }
  
  // NOPs im Bootmode patchen
    if (config.containsKey("PATCHBOOTNOP"))
    { if (cpu.contains("Z80"))
      { for (int entry=0; entry<config.get("PATCHBOOTNOP").size(); entry++)
        { Integer addr1 = ParamToInteger("PATCHBOOTNOP",entry,0);
          Integer addr2 = ParamToInteger("PATCHBOOTNOP",entry,1);
          controller.mem.patchNOPBootZ80(addr1,addr2);
        }
      }
      else
      { for (int entry=0; entry<config.get("PATCHBOOTNOP").size(); entry++)
        { Integer addr1 = ParamToInteger("PATCHBOOTNOP",entry,0);
          Integer addr2 = ParamToInteger("PATCHBOOTNOP",entry,1);
          controller.mem.patchNOPBoot68K(addr1,addr2);
        }
      }
    }
  
  // BANKBOOT-Mode aktivieren
    if (config.containsKey("BANKBOOT")) controller.mem.activateBANKBOOT();
   
  // Tasten in den Eingabepuffer des Tastenfelds stellen
    if (config.containsKey("KEYS"))
    { if (controller.key != null)
      { String keylist = config.get("KEYS").get(0);
        // Only the first KEYS line is used, and only when a KEY board exists. For example, "A CR
        // 0x07" queues 'A', 0x0D and 0x07 in that order.
        chars = ParamToCharList(keylist);
        for (int pos=0; pos<chars.length; pos++)
          controller.key.storeNewKey(chars[pos]);
      }
    }

  // Disketten in Stationen einlegen
    String file;
    if (config.containsKey("DISK"))
    { if (controller.flo != null)
      { for (int entry=0; entry<config.get("DISK").size(); entry++)
        { Integer disk = ParamToInteger("DISK",entry,0);    // Diskettenstation
          // The drive number must lie in 0 to 3. A null or out-of-range value skips the line
          // without any message; for example "DISK 4 sys.img" is ignored. The single & evaluates
          // both comparisons, which is harmless once disk is known to be non-null.
          if ((disk == null) || ((disk>=0)&(disk<=3)) == false) continue;	  // ungültig
          // ParamToFilename strips surrounding quotes, so a name with spaces arrives here as one
          // string.
          file = ParamToFilename("DISK",entry,1);           // Dateiname (mit Pfad)
          // Disk paths are always relative to the DISKS folder; FLO2.loadFile takes such a
          // relative path under ~/NKCEmu.
          file = "DISKS" + File.separator + file;
          controller.flo.loadFile(file,disk);
        }
        // The FLO2 window exists only if FRAMES listed FLO2 earlier in this method; when it does,
        // it is refreshed once after all drives are loaded.
        if (controller.FLO2_Frame != null) controller.FLO2_Frame.updateDisplay();
      }
    }
  
  // Breakpoints definieren
    if (config.containsKey("BP"))
    { for (int entry=0; entry<config.get("BP").size(); entry++)
      { paramcount = ParamCount(config.get("BP").get(entry));
        // A single BP line may list several addresses; analyseConfig rejects a value that does not
        // parse.
        for (int no=0; no<paramcount; no++)
        { Integer addr1 = ParamToInteger("BP",entry,no);
          // Breakpoints are added after every board and memory region is set up, and before the
          // CPU reset and the optional autostart that follow.
          controller.emu.addBreakpoint(addr1);
        }
      }
    }
      
  // Prozessor zurücksetzen
    if (controller.cpu != null) controller.cpu.reset();
  
  // Emulation starten
    if (config.containsKey("NOAUTOSTART") == false) controller.doRun();

  // Menu anpassen
    Controller.getCommonMenu().update();
  }
  

/**
 * Analyse der Parameter
 * Dabei entstehende Fehlermeldungen oder Warnungen werden in 
 * zwei StringBuilders err und warn gespeichert. 
 */
  public void analyseConfig()
  { err = new StringBuilder(); warn = new StringBuilder();
    // Both buffers are replaced on every call, so the accessors only report the outcome of the
    // latest analysis. Messages are appended in the fixed order of the checks below, one line
    // each.
    int paramcount;
    // These are boxed Integers because ParamToInteger returns null for a token that does not
    // parse, and each check tests for null before comparing. The CPU check that follows matches
    // the whole stored tail, so "CPU 68000 fast" is rejected even though activateConfig would read
    // only the first token.
    Integer addr, addr1, addr2, data, freq, cnt, xres, yres;
    
  // CPU (stets eine und nur eine Definition)
    if (config.containsKey("CPU") == false)
      err.append("CPU").append(" - Keine Prozessor-Definition vorhanden\n");
    else if (config.get("CPU").size() != 1)
      err.append("CPU").append(" - Nur eine Prozessor-Definition erlaubt\n");
    else if (config.get("CPU").get(0).matches("68008|68000|Z80|Z80A|Z80B") == false)
      err.append("CPU").append(" - Keine gültiger Prozessor angegeben\n");

    // Only the first token of CLOCK is checked, so trailing tokens pass unnoticed.
    if (config.containsKey("CLOCK"))
    { if (config.get("CLOCK").size() != 1)
        err.append("CLOCK").append(" - Nur eine Definition erlaubt\n");
      else
      { freq = ParamToInteger("CLOCK",0,0);
        if (freq == null) err.append("CLOCK").append(" - Ungültige Definition\n");
      }
    }

    // The regex must match the whole tail, so only the listed decimal KByte sizes pass; for
    // example "0x400" is rejected even though it parses to 1024.
    if (config.containsKey("MEMORY"))
    { if (config.get("MEMORY").size() != 1)
        err.append("MEMORY").append(" - Nur eine Definition erlaubt\n");
      else if (config.get("MEMORY").get(0).matches("64|128|256|512|1024|2048|4096") == false)
        err.append("MEMORY").append(" - Ungültige Definition\n");
    }
    
    // For a single BANKBOOT line, one parameter must parse and raises a warning when it differs
    // from BANKBOOT.DEFAULT_ADDR. Any other count is not checked, and activateConfig then uses the
    // board's own address.
    if (config.containsKey("BANKBOOT"))
    { if (config.get("BANKBOOT").size() != 1)
      { err.append("BANKBOOT").append(" - Nur eine Baugruppe erlaubt\n");
      }
      else
      { paramcount = ParamCount(config.get("BANKBOOT").get(0));
        if (paramcount == 1)
        { addr = ParamToInteger("BANKBOOT",0,0);
          if (addr == null) 
            err.append("BANKBOOT").append(" - ungültige Basisadresse\n");
          else if (addr != BANKBOOT.DEFAULT_ADDR)
            warn.append("BANKBOOT").append(String.format("- Basisadresse = %08X\n",addr));
        }
      }
    }

    // A missing BANKBOOT only gives a warning, not an error, so such a configuration can still be
    // activated.
    if (config.containsKey("BOOTROM") & (config.containsKey("BANKBOOT") == false))
      warn.append("BOOTROM").append(" - benötigt die Baugruppe BANKBOOT\n");
    // Auch ohne BANKBOOT geprüft, denn activateConfig lädt die Einträge trotzdem
    if (config.containsKey("BOOTROM"))
    { boolean romAtZero = false;
      int entry, paramCount;
      // Each line needs exactly three parameters, counted the quote-aware way so that a quoted
      // name with spaces counts once. The start must be at least BANKBOOT.MIN_ADDR and the end at
      // most BANKBOOT.MAX_ADDR. romAtZero is set only by a line that passes both checks and starts
      // at 0.
      for (entry=0; entry<config.get("BOOTROM").size(); entry++)
      { paramCount = ParamCount(config.get("BOOTROM").get(entry));
        if (paramCount != 3)
          err.append("BOOTROM").append(" - genau 3 Parameter erforderlich\n");
        else
        { addr1 = ParamToInteger("BOOTROM",entry,0);
          addr2 = ParamToInteger("BOOTROM",entry,1);
          if ((addr1 == null) | (addr2 == null))
            err.append("BOOTROM").append(" - ungültiger Adressbereich\n");
          else if ((addr1<BANKBOOT.MIN_ADDR) | (addr2>BANKBOOT.MAX_ADDR))
            err.append("BOOTROM").append(" - Adressen müssen zwischen 0x0000 und 0x7FFF liegen\n");
          else if (addr1 == 0) romAtZero = true;
        }
      }
      // The warning appears when no valid BOOTROM line starts at address 0.
      if (romAtZero == false)
        warn.append("BOOTROM").append(" - kein ausführbarer Code ab Adresse 0x0000\n");
    }

    if (config.containsKey("BOOTRAM") & (config.containsKey("BANKBOOT") == false))
      warn.append("BOOTRAM").append(" - benötigt die Baugruppe BANKBOOT\n");
    if (config.containsKey("BOOTRAM"))
    { boolean ramAtZero = false;
      int entry, paramCount;
      // BOOTRAM uses the same range limits as BOOTROM, but here a region starting at 0 raises the
      // warning instead of its absence.
      for (entry=0; entry<config.get("BOOTRAM").size(); entry++)
      { paramCount = ParamCount(config.get("BOOTRAM").get(entry));
        if (paramCount != 2)
          err.append("BOOTRAM").append(" - genau 2 Parameter erforderlich\n");
        else
        { addr1 = ParamToInteger("BOOTRAM",entry,0);
          addr2 = ParamToInteger("BOOTRAM",entry,1);
          if ((addr1 == null) | (addr2 == null))
            err.append("BOOTRAM").append(" - ungültiger Adressbereich\n");
          else if ((addr1<BANKBOOT.MIN_ADDR) | (addr2>BANKBOOT.MAX_ADDR))
            err.append("BOOTRAM").append(" - Adressen müssen zwischen 0x0000 und 0x7FFF liegen\n");
          else if (addr1 == 0) ramAtZero = true;
        }
      }
      if (ramAtZero)
        warn.append("BOOTRAM").append(" - RAM ab Adresse 0x0000 macht keinen Sinn\n");
    }
    
    if (config.containsKey("ROM"))
    { boolean romAtZero = false;
      int entry, paramCount;
      // ROM lines get no range check here, only the count and parse checks; a valid start of 0
      // marks code at address zero.
      for (entry=0; entry<config.get("ROM").size(); entry++)
      { paramCount = ParamCount(config.get("ROM").get(entry));
        if (paramCount != 3)
          err.append("ROM").append(" - genau 3 Parameter erforderlich\n");
        else
        { addr1 = ParamToInteger("ROM",entry,0);
          addr2 = ParamToInteger("ROM",entry,1);
          if ((addr1 == null) | (addr2 == null))
            err.append("ROM").append(" - ungültiger Adressbereich\n");
          else if (addr1 == 0) romAtZero = true;
        }
      }
      // Since == binds tighter than &, this reads (no BANKBOOT) and (no ROM at 0). With BANKBOOT
      // present the warning is left out.
      if (config.containsKey("BANKBOOT") == false & (romAtZero == false))
        warn.append("ROM").append(" - kein ausführbarer Code ab Adresse 0x0000\n");
    }

    // EEPROM is checked like ROM but without any warning about address zero.
    if (config.containsKey("EEPROM"))
    { int entry, paramCount;
      for (entry=0; entry<config.get("EEPROM").size(); entry++)
      { paramCount = ParamCount(config.get("EEPROM").get(entry));
        if (paramCount != 3)
          err.append("EEPROM").append(" - genau 3 Parameter erforderlich\n");
        else
        { addr1 = ParamToInteger("EEPROM",entry,0);
          addr2 = ParamToInteger("EEPROM",entry,1);
          if ((addr1 == null) | (addr2 == null))
            err.append("EEPROM").append(" - ungültiger Adressbereich\n");
        }
      }
    }
    
    if (config.containsKey("RAM"))
    { int entry, paramCount;
      for (entry=0; entry<config.get("RAM").size(); entry++)
      { paramCount = ParamCount(config.get("RAM").get(entry));
        if (paramCount != 2)
          err.append("RAM").append(" - genau 2 Parameter erforderlich\n");
        else
        { addr1 = ParamToInteger("RAM",entry,0);
          addr2 = ParamToInteger("RAM",entry,1);
          // Only RAM also requires start ≤ end. For example "RAM 0x8000 0x7FFF" fails, and the
          // short-circuit || keeps the comparison from unboxing a null.
          if ((addr1 == null) || (addr2 == null) || (addr1 > addr2))
            err.append("RAM").append(" - ungültiger Adressbereich\n");
        }
      }
    }

    // PATCHBYTE, PATCHWORD, PATCHLONG and PATCHNOP are checked only for two parseable tokens;
    // neither the address range nor the value width is checked here.
    if (config.containsKey("PATCHBYTE"))
    { int entry, paramCount;
      for (entry=0; entry<config.get("PATCHBYTE").size(); entry++)
      { paramCount = ParamCount(config.get("PATCHBYTE").get(entry));
        if (paramCount != 2)
          err.append("PATCHBYTE").append(" - genau 2 Parameter erforderlich\n");
        else
        { addr = ParamToInteger("PATCHBYTE",entry,0);
          data = ParamToInteger("PATCHBYTE",entry,1);
          if ((addr == null) | (data == null))
            err.append("PATCHBYTE").append(" - ungültige Adresse oder Daten\n");
        }
      }
    }

    if (config.containsKey("PATCHWORD"))
    { int entry, paramCount;
      for (entry=0; entry<config.get("PATCHWORD").size(); entry++)
      { paramCount = ParamCount(config.get("PATCHWORD").get(entry));
        if (paramCount != 2)
          err.append("PATCHWORD").append(" - genau 2 Parameter erforderlich\n");
        else
        { addr = ParamToInteger("PATCHWORD",entry,0);
          data = ParamToInteger("PATCHWORD",entry,1);
          if ((addr == null) | (data == null))
            err.append("PATCHWORD").append(" - ungültige Adresse oder Daten\n");
        }
      }
    }

    if (config.containsKey("PATCHLONG"))
    { int entry, paramCount;
      for (entry=0; entry<config.get("PATCHLONG").size(); entry++)
      { paramCount = ParamCount(config.get("PATCHLONG").get(entry));
        if (paramCount != 2)
          err.append("PATCHLONG").append(" - genau 2 Parameter erforderlich\n");
        else
        { addr = ParamToInteger("PATCHLONG",entry,0);
          data = ParamToInteger("PATCHLONG",entry,1);
          if ((addr == null) | (data == null))
            err.append("PATCHLONG").append(" - ungültige Adresse oder Daten\n");
        }
      }
    }

    if (config.containsKey("PATCHNOP"))
    { int entry, paramCount;
      for (entry=0; entry<config.get("PATCHNOP").size(); entry++)
      { paramCount = ParamCount(config.get("PATCHNOP").get(entry));
        if (paramCount != 2)
          err.append("PATCHNOP").append(" - genau 2 Parameter erforderlich\n");
        else
        { addr = ParamToInteger("PATCHNOP",entry,0);
          cnt = ParamToInteger("PATCHNOP",entry,1);
          if ((addr == null) | (cnt == null))
            err.append("PATCHNOP").append(" - ungültige Adresse oder Anzahl\n");
        }
      }
    }

  // PATCHBOOTBYTE, -WORD, -LONG und -NOP wie ihre Gegenstücke ohne BOOT
    for (String key : new String[] {"PATCHBOOTBYTE","PATCHBOOTWORD","PATCHBOOTLONG","PATCHBOOTNOP"})
    { if (config.containsKey(key) == false) continue;
      for (int entry=0; entry<config.get(key).size(); entry++)
      { if (ParamCount(config.get(key).get(entry)) != 2)
          err.append(key).append(" - genau 2 Parameter erforderlich\n");
        else if ((ParamToInteger(key,entry,0) == null) | (ParamToInteger(key,entry,1) == null))
          err.append(key).append(" - ungültige Adresse oder Daten\n");
      }
    }
    
    // KEY allows one line with at most one parameter. The -152 here must match the default written
    // in activateConfig, or every configuration using that default would warn.
    if (config.containsKey("KEY"))
    { if (config.get("KEY").size() != 1)
        err.append("KEY").append(" - Nur eine Definition erlaubt\n");
      else
      { paramcount = ParamCount(config.get("KEY").get(0));
        if (paramcount == 1)
        { addr = ParamToInteger("KEY",0,0);
          if (addr == null) err.append("KEY").append(" - ungültige Adresse\n");
          else if (addr != -152) warn.append("KEY").append(String.format(" - Basisadresse = %08X\n",addr));
        }
        else if (paramcount > 1) err.append("KEY").append(" - maximal 1 Parameter erlaubt\n");
      }
    } 

    // PROMER, CAS, FLO2 and CENT share this shape: one line, at most one parameter, an error for
    // an unparseable address and a warning when it differs from the board's DEFAULT_ADDR.
    if (config.containsKey("PROMER"))
    { if (config.get("PROMER").size() != 1)
        err.append("PROMER").append(" - Nur eine Definition erlaubt\n");
      else
      { paramcount = ParamCount(config.get("PROMER").get(0));
        if (paramcount == 1)
        { addr = ParamToInteger("PROMER",0,0);
          if (addr == null) err.append("PROMER").append(" - ungültige Adresse\n");
          else if (addr != PROMER.DEFAULT_ADDR) warn.append("PROMER").append(String.format(" - Basisadresse = %08X\n",addr));
        }
        else if (paramcount > 1) err.append("PROMER").append(" - maximal 1 Parameter erlaubt\n");
      }
    }
    
    if (config.containsKey("CAS"))
    { if (config.get("CAS").size() != 1)
        err.append("CAS").append(" - Nur eine Definition erlaubt\n");
      else
      { paramcount = ParamCount(config.get("CAS").get(0));
        if (paramcount == 1)
        { addr = ParamToInteger("CAS",0,0);
          if (addr == null) err.append("CAS").append(" - ungültige Adresse\n");
          else if (addr != CAS.DEFAULT_ADDR) warn.append("CAS").append(String.format(" - Basisadresse = %08X\n",addr));
        }
        else if (paramcount > 1) err.append("CAS").append(" - maximal 1 Parameter erlaubt\n");
      }
    }
    
    if (config.containsKey("FLO2"))
    { if (config.get("FLO2").size() != 1)
        err.append("FLO2").append(" - Nur eine Definition erlaubt\n");
      else
      { paramcount = ParamCount(config.get("FLO2").get(0));
        if (paramcount == 1)
        { addr = ParamToInteger("FLO2",0,0);
          if (addr == null) err.append("FLO2").append(" - ungültige Adresse\n");
          else if (addr != FLO2.DEFAULT_ADDR) warn.append("FLO2").append(String.format(" - Basisadresse = %08X\n",addr));
        }
        else if (paramcount > 1) err.append("FLO2").append(" - maximal 1 Parameter erlaubt\n");
      }
    }
    
    if (config.containsKey("CENT"))
    { if (config.get("CENT").size() != 1)
        err.append("CENT").append(" - Nur eine Definition erlaubt\n");
      else
      { paramcount = ParamCount(config.get("CENT").get(0));
        if (paramcount == 1)
        { addr = ParamToInteger("CENT",0,0);
          if (addr == null) err.append("CENT").append(" - ungültige Adresse\n");
          else if (addr != CENT.DEFAULT_ADDR) warn.append("CENT").append(String.format(" - Basisadresse = %08X\n",addr));
        }
        else if (paramcount > 1) err.append("CENT").append(" - maximal 1 Parameter erlaubt\n");
      }
    }
    
    // IOE compares against the literal -208, which must match the default in activateConfig.
    if (config.containsKey("IOE"))
    { if (config.get("IOE").size() != 1)
        err.append("IOE").append(" - Nur eine Definition erlaubt\n");
      else
      { paramcount = ParamCount(config.get("IOE").get(0));
        if (paramcount == 1)
        { addr = ParamToInteger("IOE",0,0);
          if (addr == null) err.append("IOE").append(" - ungültige Adresse\n");
          else if (addr != -208) warn.append("IOE").append(String.format(" - Basisadresse = %08X\n",addr));
        }
        else if (paramcount > 1) err.append("IOE").append(" - maximal 1 Parameter erlaubt\n");
      }
    }

    // The && chain reads the first UHR line only when the key exists and that line has exactly one
    // token. Only an unparseable address is reported: there is no limit on the number of lines and
    // no warning for a non-default address.
    if (config.containsKey("UHR") && (ParamCount(config.get("UHR").get(0)) == 1) && (ParamToInteger("UHR",0,0) == null))
      err.append("UHR").append(" - ungültige Adresse\n");
    
    // One parameter is an address, two are a resolution, three are a resolution and an address,
    // and more than three is an error. An empty tail passes with no check, and activateConfig then
    // uses the default address.
    if (config.containsKey("GDP64K"))
    { if (config.get("GDP64K").size() != 1)
        err.append("GDP64K").append(" - Nur eine Definition erlaubt\n");
      else
      { paramcount = ParamCount(config.get("GDP64K").get(0));
        if (paramcount == 1)
        { addr = ParamToInteger("GDP64K",0,0);
          if (addr == null) err.append("GDP64K").append(" - ungültige Adresse\n");
          else if (addr != GDP64K.DEFAULT_ADDR) warn.append("GDP64K").append(String.format(" - Basisadresse = %08X\n",addr));
        }
        else if (paramcount == 2)
        { xres = ParamToInteger("GDP64K",0,0);
          yres = ParamToInteger("GDP64K",0,1);
          // Since | binds tighter than ||, the range tests run only after both null tests fail, so
          // no null is unboxed. Each value must be 1 to 4; for example "GDP64K 5 2" is rejected.
          if ((xres == null) || (yres == null) || (xres<1) | (xres>4) | (yres<1) | (yres>4)) 
            err.append("GDP64K").append(" - ungültige Auflösung\n");
        }
        else if (paramcount == 3)
        { xres = ParamToInteger("GDP64K",0,0);
          yres = ParamToInteger("GDP64K",0,1);
          addr = ParamToInteger("GDP64K",0,2);
          if ((xres == null) | (yres == null)) 
            err.append("GDP64K").append(" - ungültige Auflösung\n");
          else if ((xres<1) | (xres>4) | (yres<1) | (yres>4)) 
            err.append("GDP64K").append(" - Aulösung muss zwischen 1 und 4 liegen\n");
          // The address is checked on its own, so a line with both a bad resolution and a bad
          // address reports two errors.
          if (addr == null) err.append("GDP64K").append(" - ungültige Adresse\n");
          else if (addr != GDP64K.DEFAULT_ADDR) warn.append("GDP64K").append(String.format(" - Basisadresse = %08X\n",addr));
        }
        else if (paramcount > 3) err.append("GDP64K").append(" - maximal 3 Parameter erlaubt\n");
      }
    }

  // Einzelwerte, Laufwerke und Breakpoints, die activateConfig als Zahl oder Datei liest
    for (String key : new String[] {"KEYSWITCH","GDPFONT","GDPCSIZE"})
      if (config.containsKey(key) && (ParamToInteger(key,0,0) == null))
        err.append(key).append(" - Ungültige Definition\n");

    // DISK only requires at least two tokens here. An invalid drive number is not reported;
    // activateConfig skips it.
    if (config.containsKey("DISK"))
    { for (int entry=0; entry<config.get("DISK").size(); entry++)
        if (ParamCount(config.get("DISK").get(entry)) < 2)
          err.append("DISK").append(" - Laufwerk und Datei erforderlich\n");
    }

    // Each token of each BP line is parsed, and every bad token appends its own error line, so "BP
    // 0x100 xyz abc" gives two messages.
    if (config.containsKey("BP"))
    { for (int entry=0; entry<config.get("BP").size(); entry++)
        for (int no=0; no<ParamCount(config.get("BP").get(entry)); no++)
          if (ParamToInteger("BP",entry,no) == null)
            err.append("BP").append(" - ungültige Adresse\n");
    }
  }


/*
 * Private Methoden 
 */
  private int ParamCount(String params)
  { if (params.isEmpty()) return 0;		  // kein Parameter
    // Counts like ParamToFilename, so a quoted file name with spaces is one parameter.
    return (int)Pattern.compile("\"[^\"]*\"|'[^']*'|\\S+").matcher(params).results().count();
  }
  
  
  /**
   * Splits the stored tail on whitespace and converts the token at index param with
   * StringToInteger, which accepts 0x hex, 0b binary and signed decimal. It parses as a long and
   * casts to int, so "0xFFFFFFFF" yields -1. An empty tail splits to one empty token that does not
   * parse, so a bare "KEYSWITCH" line gives null. An index past the last token throws
   * ArrayIndexOutOfBoundsException. Because quotes are not honoured, only positions before any
   * quoted file name are reliable.
   */
  private Integer ParamToInteger(String key, int entry, int param)
  { String paramstr = config.get(key).get(entry);
    // The tail was trimmed in readConfigFile, so the split never produces a leading empty token.
    String[] params = paramstr.split("\\s+");
    return StringToInteger(params[param]);
  }

  
  /**
   * Returns the raw token without conversion; callers such as the CPU and FRAMES switches compare
   * it case-sensitively.
   */
  private String ParamToString(String key, int entry, int param)
  { String paramstr = config.get(key).get(entry);
    String[] params = paramstr.split("\\s+");
    return params[param];
  }


  /**
   * ParamToFilename   spezielle Methode für Befehle, die einen Dateinamen enthalten
   * 
   * Der Dateiname kann in " " oder ' ' eingeschlossen sein, damit wird er als ein Parameter erkannt.
   */
  private String ParamToFilename(String key, int entry, int param)
  { String paramstr = config.get(key).get(entry);
    // Unlike ParamToInteger, this tokenizer keeps a "…" or '…' group as one parameter and drops
    // the quotes. For example, ROM 0 0x3FFF "my rom.bin" gives ["0", "0x3FFF", "my rom.bin"]. An
    // unclosed quote does not match either quoted form, so \S+ takes it with the quote character
    // included.
    List<String> params = new ArrayList<>();
    String patternString = "\"([^\"]*)\"|'([^']*)'|\\S+";
    Pattern pattern = Pattern.compile(patternString);
    Matcher matcher = pattern.matcher(paramstr);

    // Group 1 holds a double-quoted body and group 2 a single-quoted one; an empty quoted pair
    // yields an empty string rather than null, so it still counts as a parameter.
    while (matcher.find())
    { if (matcher.group(1) != null)
        params.add(matcher.group(1));
      else if (matcher.group(2) != null)
        params.add(matcher.group(2));
      else
        params.add(matcher.group());
    }
    // Quoted file names may contain spaces and count as one parameter, in ParamCount too.
    return params.get(param);
  }
  
  
  /**
   * Erzeugt aus einem Paramter ein char[]-Array
   * Mögliche Parameter sind LF, CR, 0x07, A oder 2
   */
  public char[] ParamToCharList(String input)
  { List<Character> charList = new ArrayList<>();

    // Eingabe in Parts aufteilen
    String[] parts = input.split("\\s+"); // Trennzeichen ist ein oder mehrere Leerzeichen

    // Tokens are handled case-insensitively. CR and LF become 0x0D and 0x0A, a 0x prefix means
    // hex, and any single character is taken literally. Every other multi-character token is
    // dropped without notice, and so is an empty input, whose only token has length 0, giving an
    // empty array.
    for (String part : parts)
    { if (part.toUpperCase().equals("CR"))
        charList.add((char)0x0D);
      else if (part.toUpperCase().equals("LF"))
        charList.add((char)0x0A);
      else if (part.toUpperCase().startsWith("0X"))
      { try
        { int value = Integer.parseInt(part.substring(2), 16);
          // The cast keeps only the low 16 bits, so a hex value above 0xFFFF wraps; for example
          // 0x10041 becomes 0x0041.
          charList.add((char) value);
        } 
        catch (NumberFormatException e)
        { // ungültiger Wert wird ignoriert
        }
      }
      else if (part.length() == 1)
        charList.add(part.charAt(0));
    }
        
    // Umwandeln
    char[] result = new char[charList.size()];
    // The boxed list is copied element by element because a List<Character> cannot be turned
    // directly into a char[].
    for (int i=0; i<charList.size(); i++)
      result[i] = charList.get(i);
        
    return result;
  }
  
  /**
   * StringToInteger wandelt einen String in einen Integer.
   * Unterstützt werden hexadezimal (0x), binär (0b) und dezimal.
   * Bei ungültiger Eingabe wird null geliefert.
   */
  private Integer StringToInteger(String str)
  { try
    { if (str.toUpperCase().startsWith("0X"))
        return (int)Long.parseLong(str.substring(2), 16);
      else if ((str.toUpperCase().startsWith("0B")))
        return (int)Long.parseLong(str.substring(2),2);
      else
        return (int)Long.parseLong(str);
    } 
    catch (NumberFormatException e)
    { return null; 			    // kein Integer
    }
  }

  
/**
 * Zugriff auf Fehler- und Warnungstexte
 */
// ob Fehler aufgetreten sind
  public boolean hasErrors()
  { return !err.isEmpty();
  }

  /**
   * Returns every error line appended by the latest analyseConfig call, each starting with its
   * command name and ending in a newline; it is an empty string when there are none.
   */
  public String getErrorText()
  { return err.toString();
  }

// ob Warnungen aufgetreten sind
  public boolean hasWarnings()
  { return !warn.isEmpty();
  }
  
  /**
   * Warnings use the same one-line-per-finding format as errors and never block activation on
   * their own.
   */
  public String getWarnText()
  { return warn.toString();
  }

// Konfigurationsdatei einlesen
  public void readConfigFile(String filename)
  { config = new HashMap<>();
    // The name is given without an extension: readConfigFile("Z80") opens ~/NKCEmu/CONFIG/Z80.TXT.
    String userHome = System.getProperty("user.home");
    String relPath = userHome + File.separator + "NKCEmu" + File.separator + "CONFIG" + File.separator + filename + ".TXT";
    // The reader is closed by try-with-resources on both normal exit and IOException.
    try (BufferedReader br = new BufferedReader(new FileReader(relPath)))
    { String line;
      while ((line = br.readLine()) != null)
      { if (line.trim().isEmpty()) continue;		  // Leerzeile
        // A line is a comment when, after leading blanks, it starts with * or //.
        if (line.trim().startsWith("*") | line.trim().startsWith("//")) continue;	  // Kommentar
        // Everything from the first // on is cut, including a // inside a quoted file name.
        if (line.contains("//"))
        { int index = line.indexOf("//");		  // zeilenendekommentar finden
          line = line.substring(0, index).trim(); // alles ab "//" entfernen
        }
        // The limit of 2 keeps the whole parameter tail as one string, which the Param* methods
        // split later. Leading blanks are trimmed first, so an indented line keeps its command.
        String[] parts = line.trim().split("\\s+", 2);
        
        // Teile trimmen
        for (int i=0; i<parts.length; i++)
          parts[i] = parts[i].trim();
        
        // Commands are case-sensitive map keys. Repeated commands append in file order, and that
        // order is the entry index the Param* methods use.
        if (parts.length >= 2)			  // Zeile mit Inhalt
        { if (config.containsKey(parts[0]))	  // Befehl schon bekannt
            config.get(parts[0]).add(parts[1]);
          else
          { ArrayList<String> values = new ArrayList<>();
            // A new list is created only on a command's first occurrence, so every key maps to a
            // list with at least one entry, and get(0) is always safe after containsKey.
            values.add(parts[1]);
            config.put(parts[0],values);
          }
        } 
        else if (parts.length == 1)
        { if (config.containsKey(parts[0]))	  // Befehl schon bekannt
            config.get(parts[0]).add("");
          else
          { ArrayList<String> values = new ArrayList<>();
            // A bare command is stored with an empty tail so that containsKey finds it; flags such
            // as NOAUTOSTART depend on this, and ParamCount reports 0 for them.
            values.add("");
            config.put(parts[0],values);
          }
        }
      }
    } 
    catch (IOException e)
    { String[] options = {"OK"};
      // The map was created before the try, so after a failed read it exists but may be empty or
      // hold only the lines read before the failure.
      JOptionPane.showOptionDialog(null,"Die gespeicherte letzt Konfigurationsdatei "+
              "\n\n  " + relPath +"\n\n" +
              "konnte nicht geöffnet werden. \n\n" +
              "Die Emulation wird mit Standardeinstellungen gestartet.","NKC Emulator Fehler",
              JOptionPane.DEFAULT_OPTION,JOptionPane.ERROR_MESSAGE,null,options,options[0]);
      // The stored LastConfiguration entry in the Controller package node is removed before the
      // application restarts, matching the dialog text that says defaults will be used.
      Preferences prefs = Preferences.userNodeForPackage(Controller.class);
      prefs.remove("LastConfiguration");
      Controller.restartApp();
    }
  }

// Lesen aller Dateien im Verzeichnis mit der Endung .TXT, Default.TXT wird ausgenommen
  public List<String> getConfigFiles()
  { String userHome = System.getProperty("user.home");
    // This is the same folder readConfigFile reads from, so each name returned here can be passed
    // straight to it.
    String dir = userHome + File.separator + "NKCEmu" + File.separator + "CONFIG";
    List<String> configFilesList = new ArrayList<>();
    
    File directory = new File(dir);
    // A missing or non-directory CONFIG folder ends the process with status 0 after a message on
    // standard error.
    if (!directory.exists() || !directory.isDirectory())
    { System.err.println("Das angegebene Verzeichnis existiert nicht oder ist kein Verzeichnis.");
      System.exit(0); 
      return null;
    }
    
    // Only the top level of the folder is listed. The .TXT test and the DEFAULT.TXT exclusion both
    // ignore case, so "z80.txt" is listed and "default.TXT" is not.
    try (Stream<Path> files = Files.list(FileSystems.getDefault().getPath(dir)))
    { files.filter(path -> 
            path.toString().toUpperCase().endsWith(".TXT") && 
            !path.getFileName().toString().toUpperCase().equals("DEFAULT.TXT")).forEach(path -> 
            { String fileName = path.getFileName().toString();
              // Every name that reaches here ends in .TXT, so lastIndexOf always finds a dot;
              // "Z80sys.txt" becomes "Z80sys".
              String fileNameWithoutExtension = fileName.substring(0, fileName.lastIndexOf('.'));
              configFilesList.add(fileNameWithoutExtension); 
            }
      );
    }
    catch (IOException e)
    { System.err.println("Fehler beim Lesen des Verzeichnisses: " + e.getMessage());
      // A read failure also ends the process with status 0 rather than returning a partial list.
      System.exit(0); 
      return null;
    }
    
    // This is the natural String order, which is case-sensitive; for example "b", "A", "a" sort to
    // "A", "a", "b".
    Collections.sort(configFilesList);
    return configFilesList;
  }
}
