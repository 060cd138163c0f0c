/*
 * Holds program-wide settings as static constants: debug switches, folder and file-extension
 * names, preference keys, configuration-file keywords and lists of accepted configuration values.
 * The class has no state or methods, and other classes read its fields directly.
 */
package NKC;

public class Constants {

	/**
	 * These switches are compile-time constants, so their values are copied into every class that
	 * reads them, and a change needs those classes recompiled as well.
	 */
	public static final boolean DEBUG_STARTUP = true;
	public static final boolean DEBUG_FLOPPY = false;
	public static final boolean CTRLR_ENABLE_INJECT_TEXT = false;
	public static final boolean CTRLR_ENABLE_INJECT_FILE = false;
	
	public static final boolean TRACE_INDENT_LOG = true;
    public static final boolean TRACE_WHILE_RUNNING = true;
    
    /**
     * Bare folder names with no path separators; turning them into full paths is left to the code
     * that uses them.
     */
    public static final String USER_DATA_FOLDER = "NKCEmu";
    
    /**
     * One folder per kind of file; the CAS, PROMER and CENT folders share their names with devices
     * that also appear in VALID_FRAMES.
     */
    public static final String CONFIG_FILES_FOLDER = "CONFIG";
    public static final String BOOT_IMAGES_FOLDER = "BOOT";
    public static final String ROM_IMAGES_FOLDER = "ROMS";
    public static final String FLO2_IMAGES_FOLDER = "DISKS";
    public static final String CAS_FILES_FOLDER = "CAS";
    public static final String PROMER_FILES_FOLDER = "PROMER";
    public static final String CENT_FILES_FOLDER = "CENT";
    
    /**
     * Each extension includes its leading dot and is upper case, so it can be appended directly to
     * a base name.
     */
    public static final String CAS_FILES_EXTENSION = ".CAS";
    public static final String PROMER_FILES_EXTENSION = ".BIN";
    public static final String CENT_FILES_EXTENSION = ".TXT";
    public static final String DISKS_FILES_EXTENSION = ".IMG";
    
    /**
     * Key names under which user settings are saved and read back; renaming one leaves previously
     * saved values stored under the old name.
     */
    public static final String PREFS_KEY_LASTCONFIG = "LastConfiguration";
    public static final String PREFS_KEY_LANGUAGE = "Language";
    public static final String PREFS_KEY_GDP_FIXED = "ScreenFixedBelowController";
    public static final String PREFS_KEY_GDP_TITLE = "ScreenWindowWithTitle";  
    public static final String PREFS_KEY_USER_INIT = "UserFilesCopied";
 
    
    // CONFIG FILE KEYS ----------------------------------------------
    public static final String CONFIG_KEY_CPU = "CPU";
    /**
     * Keyword strings for configuration files; where present, the trailing comment names the
     * arguments expected after the keyword.
     */
    public static final String CONFIG_KEY_CLOCK = "CLOCK";
    public static final String CONFIG_KEY_MEMORY = "MEMORY";
    public static final String CONFIG_KEY_BANKBOOT = "BANKBOOT"; // start address
    public static final String CONFIG_KEY_KEY = "KEY"; // start address
    public static final String CONFIG_KEY_KEYDIL = "KEYSWITCH"; // key dil in hex
    /**
     * Default for the KEYSWITCH setting, held here as an int rather than as hex text.
     */
    public static final int KEY_DIL_DEFAULT = 0xE7;
    public static final String CONFIG_KEY_GDP64K = "GDP64K"; // start address
    public static final String CONFIG_KEY_FLO2 = "FLO2"; // start address
    public static final String CONFIG_KEY_PROMER = "PROMER"; // start address
    public static final String CONFIG_KEY_CAS = "CAS"; // start address
    public static final String CONFIG_KEY_CENT = "CENT"; // start address    
    public static final String CONFIG_KEY_UHR = "UHR"; // start address
    public static final String CONFIG_KEY_IOE = "IOE"; // start address    
    public static final String CONFIG_KEY_GDPFONT = "GDPFONT"; // lower case or standard
    public static final String CONFIG_KEY_GDPCSIZE = "GDPCSIZE"; // width x height
    public static final String CONFIG_KEY_FRAMES = "FRAMES"; // FLO2, CAS, CPU, GDP64K...
    public static final String CONFIG_KEY_ROM = "ROM"; // addr file[,startoffset,endoffset]
    public static final String CONFIG_KEY_RAM = "RAM"; // addr size
    public static final String CONFIG_KEY_BOOTROM = "BOOTROM"; // addr
    public static final String CONFIG_KEY_BOOTRAM = "BOOTRAM"; // addr
    public static final String CONFIG_KEY_EEPROM = "EEPROM"; // addr
    public static final String CONFIG_KEY_PATCHBYTE = "PATCHBYTE"; // addr value
    public static final String CONFIG_KEY_PATCHWORD = "PATCHWORD"; // addr value
    public static final String CONFIG_KEY_PATCHLONG = "PATCHLONG"; // addr value
    public static final String CONFIG_KEY_PATCHNOP = "PATCHNOP"; // addr size
    public static final String CONFIG_KEY_PATCHBOOTBYTE = "PATCHBOOTBYTE"; // addr value
    public static final String CONFIG_KEY_PATCHBOOTWORD = "PATCHBOOTWORD"; // addr value
    public static final String CONFIG_KEY_PATCHBOOTLONG = "PATCHBOOTLONG"; // addr value
    public static final String CONFIG_KEY_PATCHBOOTNOP = "PATCHBOOTNOP"; // addr size
    public static final String CONFIG_KEY_KEYS = "KEYS"; // text or file
    public static final String CONFIG_KEY_DISK = "DISK"; // text or file
    public static final String CONFIG_KEY_BP = "BP"; // breakpoints: n1,n2,n3...
    public static final String CONFIG_KEY_NOAUTOSTART = "NOAUTOSTART"; 
      
    // CONFIG STUFF
    public static final String VALID_CPU_TYPES = "68008|68000|Z80|Z80A|Z80B";
    /**
     * Accepted values are joined with '|' in one string; the memory sizes are powers of two from
     * 64 to 4096, so a size such as 96 is not among them.
     */
    public static final String VALID_MEM_SIZES = "64|128|256|512|1024|2048|4096";
    /**
     * Each frame name matches a device class used by Emulation except CPU, which names the
     * processor.
     */
    public static final String VALID_FRAMES = "FLO2|CAS|PROMER|CENT|IOE|CPU|GDP64K";
    public static final int GDP64K_SCREEN_XRES = 2; // x-and y-resolution
    public static final int GDP64K_SCREEN_YRES = 2;
    /**
     * Upper-case form of the standard font choice that the GDPFONT key selects.
     */
    public static final String GDP64K_DEFAULT_FONT = "STANDARD";
   
}
