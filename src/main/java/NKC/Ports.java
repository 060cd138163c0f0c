/*
 * Maps 8-bit I/O port numbers to the names of emulated hardware registers, using a 256-entry table
 * filled at construction and read through getName. Ports without hardware read as "undefined".
 */
package NKC;

public class Ports {

    // *** member
    private final String[] inPorts = new String[256];

    // **************************************************************************
    public Ports() {
        for (int i = 0; i < inPorts.length; i++) {
            inPorts[i] = "undefined";
        }
        addImplementedHardware();
    }

    private void add(int port, String name) {
        // A later add to the same port replaces the earlier name.
        inPorts[port] = name;
    }

    private void addImplementedHardware() {
        add(0x68, "KEY_DATA");
        add(0x69, "KEY_69");

        add(0x60, "GDP_PAGE");
        add(0x70, "GDP_CTRL0");
        add(0x71, "GDP_CTRL1");

        add(0x30, "IOE_PORT0");
        add(0x31, "IOE_PORT1");

        add(0xca, "CAS_CA");
        add(0xcb, "CAS_CB");

        add(0x80, "PROMER_DATA");
        add(0x81, "PROMER_A1");
        add(0x82, "PROMER_A2");

        add(0xfa, "UHR_FA");
        add(0xfb, "UHR_FB");

        add(0x48, "CENT_48");
        add(0x49, "CENT_49");

        add(0xc8, "BANKBOOT_C8");

        add(0xc0, "FLO2_C0");
        add(0xc1, "FLO2_C1");
        add(0xc2, "FLO2_C2");
        add(0xc3, "FLO2_C3");
        add(0xc4, "FLO2_C4");
        add(0xc5, "FLO2_C5");
        add(0xc6, "FLO2_C6");
        add(0xc7, "FLO2_C7");
    }

    public String getName(int addr) {
        // Only the low 8 bits select the entry, so 0x168 looks up 0x68 and returns "KEY_DATA";
        // negative inputs also land in range.
        addr &= 0xff;
        return (inPorts[addr]);
    }

}
