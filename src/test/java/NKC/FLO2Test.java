/*
 * Tests the FLO2 floppy controller through ports 0xC0-0xC4. One test uses a Z80 program in a full
 * machine; the others drive a standalone FLO2 through a private 256-port table. From the tests,
 * 0xC0 is command and status, 0xC1 track, 0xC2 sector, 0xC3 data and 0xC4 drive select.
 */
package NKC;

import static org.junit.jupiter.api.Assertions.assertEquals;

import NKC.hardware.FLO2;
import NKC.hardware.FLO2_Driver;
import NKC.memory.InOutHandler;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class FLO2Test {

    /** Drive 0: restore, seek track 2, read sector 3 to 9000h (status to 8FF0h), write it back with AB first (status to 8FF1h). */
    static final String READ_WRITE = "3100f03e01d3c4afd3c0cd56003e02d3c33e10d3c0cd56003e03d3c23e80d3c0210090dbc0cb4f2806dbc3"
            + "772318f4cb4720f032f08f3eab3200903ea0d3c0210090dbc0cb4f28067ed3c32318f4cb4720f032f18f76dbc0cb4720fac9";

    private final InOutHandler io = new InOutHandler(256);
    private FLO2 flo;

    private void insert() throws Exception {
        TestMachine.writeDisk("T1.IMG");
        flo = new FLO2(TestMachine.z80());
        // The driver enters itself in this test's own port table, so io reaches the card without a
        // running machine.
        new FLO2_Driver(flo, io.iohandlers).setIO(0xC0);
        flo.loadFile("DISKS/T1.IMG", 0);
        // Selects drive 0; anEmptyDriveIsNotReady switches to 0x02 and back.
        io.writePort(0xC4, 0x01);
    }

    private int status() {
        return io.readPort(0xC0);
    }

    @Test
    void aProgramReadsASectorAndWritesItBackToTheImage() throws Exception {
        Controller c = TestMachine.z80();
        TestMachine.run(c, READ_WRITE);
        // With 16 sectors of 256 bytes per track, numbered from 1, track 2 sector 3 is block 2 *
        // 16 + 2 = 34.
        assertEquals(0x22, c.mem.internalReadByte(0x90FF));            // track 2, sector 3: block 34
        assertEquals(0, c.mem.internalReadByte(0x8FF0));
        assertEquals(0, c.mem.internalReadByte(0x8FF1));
        // The machine's drive 0 holds T0.IMG, not the T1.IMG that insert uses.
        byte[] image = Files.readAllBytes(TestMachine.userPath("DISKS", "T0.IMG"));
        assertEquals((byte) 0xAB, image[34 * 256]);
        assertEquals(0x22, image[34 * 256 + 1]);
        assertEquals("T0.IMG", c.flo.getFileName(0));
    }

    @Test
    void seekAndStepMoveTheHeadAndTheTrackRegister() throws Exception {
        insert();
        io.writePort(0xC0, 0x00);
        assertEquals(0x04, status() & 0x04);                             // track 0
        io.writePort(0xC3, 5);
        io.writePort(0xC0, 0x10);
        // Trace: seek to 5, then step in with update makes 6, and the plain step repeats the
        // inward direction, making 7.
        io.writePort(0xC0, 0x50);                                        // step in, update
        io.writePort(0xC0, 0x30);                                        // step (in), update
        assertEquals(7, io.readPort(0xC1));
        io.writePort(0xC0, 0x60);                                        // step out, no update
        assertEquals(6, flo.getHeadTrack(0));
        assertEquals(7, io.readPort(0xC1));
        // This steps out again, moving the head from 6 to 5 while the register stays 7, so the
        // verify fails.
        io.writePort(0xC0, 0x64);                                        // with verify: track differs
        assertEquals(0x10, status() & 0x10);
        // The head goes from 5 to 4, and the register from 7 to 6.
        io.writePort(0xC0, 0x7C);                                        // step out, update, verify
        assertEquals(4, flo.getHeadTrack(0));
        assertEquals(6, io.readPort(0xC1));
        io.writePort(0xC0, 0x04);                                        // restore with verify
        // The mask 0x15 checks that only the track 0 bit is left, with no not-found and no busy
        // bit.
        assertEquals(0x04, status() & 0x15);
    }

    @Test
    void sectorsOutsideTheTrackAreNotFoundAndMultipleReadsStopThere() throws Exception {
        insert();
        io.writePort(0xC2, 17);
        io.writePort(0xC0, 0x80);
        assertEquals(0x10, status());
        io.writePort(0xC2, 15);
        io.writePort(0xC0, 0x90);                                        // read multiple
        int bytes = 0;
        while ((status() & 0x02) != 0) {
            io.readPort(0xC3);
            bytes++;
        }
        // Two sectors, 15 and 16, of 256 bytes are read; sector 17 is not found and ends the
        // command.
        assertEquals(512, bytes);
        assertEquals(0x10, status());
        assertEquals(17, io.readPort(0xC2));
    }

    @Test
    void forceInterruptEndsATransferAndReadAddressGivesTheId() throws Exception {
        insert();
        io.writePort(0xC2, 1);
        io.writePort(0xC0, 0x80);
        io.readPort(0xC3);
        assertEquals(0x03, status() & 0x03);
        io.writePort(0xC0, 0xD0);
        assertEquals(0, status() & 0x03);
        io.writePort(0xC0, 0xC0);
        StringBuilder id = new StringBuilder();
        while ((status() & 0x02) != 0) {
            id.append(io.readPort(0xC3)).append(' ');
        }
        // Read address yields six bytes, and the sector register then holds 0, the first of them.
        assertEquals("0 0 1 1 0 0 ", id.toString());
        assertEquals(0, io.readPort(0xC2));
    }

    @Test
    void anEmptyDriveIsNotReady() throws Exception {
        insert();
        io.writePort(0xC4, 0x02);
        assertEquals(0x80, status() & 0x80);
        io.writePort(0xC0, 0x80);
        // Without a disk, the command leaves only the not-ready bit.
        assertEquals(0x80, status());
        io.writePort(0xC4, 0x01);
        flo.ejectDisk(0);
        assertEquals(0x80, status() & 0x80);
    }
}
