/*
 * Drives the SIM and reader-information calls of the Bluetooth SDK against a version 3 ST71
 * reader, checking both the return codes and the APDUs the reader was sent. The helpers rebuild
 * the expected bytes: apdus pulls the APDU out of each recorded SIM frame, and swapped reorders
 * digit pairs the way the expected write commands hold them. The codes seen here are -1 once the
 * cards are removed (or for a too-short number) and -2 once no reader is plugged.
 */
package com.ralvivan.readcard.openapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralvivan.idcard.driver.control.config.ProtocolUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.CardReader;

/** SIM card jobs and the reader's own facts, over Bluetooth. */
@RunWith(RobolectricTestRunner.class)
public class SimAndReaderFactsTest {
    private static final byte[] ICCID = {(byte) 0x98, 0x68, 0x00, 0x21, 0x43, 0x65, (byte) 0x87, 0x09, 0x21, 0x43};
    private static final byte[] IMSI = {0x08, 0x49, 0x06, 0x00, 0x21, 0x43, 0x65, (byte) 0x87, 0x09};
    /**
     * Nine 0xFF bytes, an IMSI file with nothing written, which readIMSI returns as fifteen F
     * characters.
     */
    private static final byte[] BLANK = {-1, -1, -1, -1, -1, -1, -1, -1, -1};

    private CardSDK sdk;
    private CardReader reader;

    @Before
    public void setUp() {
        reader = new CardReader("ST71-123456789", 3).plugIn();
        sdk = IdCards.bluetooth();
    }

    @After
    public void tearDown() {
        sdk.unRegisterCard();
        CardReader.unplug();
    }

    /** The APDUs the reader was sent inside its SIM frames, in hex. */
    private List<String> apdus() {
        List<String> apdus = new ArrayList<>();
        for (byte[] command : reader.received()) {
            if (command.length > 12 && command[9] == 0x06) {
                apdus.add(ProtocolUtils.bytesToHex(Arrays.copyOfRange(command, 12, command.length - 1)));
            }
        }
        return apdus;
    }

    /**
     * Swaps each pair of characters, so "1234" becomes "2143"; an odd-length string throws at
     * charAt(i + 1).
     */
    private static String swapped(String digits) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < digits.length(); i += 2) {
            out.append(digits.charAt(i + 1)).append(digits.charAt(i));
        }
        return out.toString();
    }

    @Test
    public void readsTheSimCard() {
        reader.putSim(ICCID, BLANK);
        assertTrue(sdk.simInit());
        byte[] iccid = new byte[20];
        // With a blank IMSI the ICCID still fills the array, but the call returns 0; once an IMSI
        // is written it returns 1.
        assertEquals(0, sdk.readSimICCID(iccid));
        assertEquals("89860012345678901234", new String(iccid));
        assertEquals("FFFFFFFFFFFFFFF", sdk.readIMSI());

        reader.putSim(ICCID, IMSI);
        assertEquals(1, sdk.readSimICCID(new byte[20]));
        assertEquals("460001234567890", sdk.readIMSI());
        byte[] imsi = new byte[15];
        assertEquals(0, sdk.readIMSIwithError(imsi));
        assertEquals("460001234567890", new String(imsi));
        // transmitCard returns the card's answer in hex, and the reader answers every A0A4 select
        // with 9F16.
        assertEquals("9F16", sdk.transmitCard("A0A40000023F00"));

        reader.removeCards();
        // Removing the cards gives -1 and null; unplugging the reader as well gives -2 and makes
        // simInit return false.
        assertEquals(-1, sdk.readSimICCID(new byte[20]));
        assertEquals(-1, sdk.readIMSIwithError(new byte[15]));
        assertNull(sdk.readIMSI());

        sdk.unRegisterCard();
        CardReader.unplug();
        assertEquals(-2, sdk.readSimICCID(new byte[20]));
        assertEquals(-2, sdk.readIMSIwithError(new byte[15]));
        assertEquals(false, sdk.simInit());
    }

    @Test
    public void writesTheSimCard() {
        reader.putSim(ICCID, BLANK);
        String imsiWrite = "A0F4000012" + swapped("80913800138000") + swapped("80913800138000");

        assertEquals(1, sdk.writeSimImsi("13800138000"));
        assertEquals(imsiWrite, apdus().get(apdus().size() - 1));
        // A seven-digit number is refused with -1.
        assertEquals(-1, sdk.writeSimImsi("1380013"));

        // The override makes any A0F4 APDU answer 6E00, so the one-argument write returns 0; the
        // form with a second argument sends 00F4 instead and so is not caught by it.
        reader.simStatus.put("A0F4", 0x6E00);
        assertEquals(0, sdk.writeSimImsi("13800138000"));
        assertEquals(1, sdk.writeSimImsi("13800138000", "12345678"));
        assertEquals("00F4000016" + swapped("12345678") + swapped("80913800138000") + swapped("80913800138000"),
                apdus().get(apdus().size() - 1));

        String smsCentre = "A0DC010428FFFFFFFFFFFFFFFFFFFFFFFFFDFFFFFFFFFFFFFFFFFFFFFFFF"
                + swapped("80198613800138000F") + "FFFFFFFFFFFF";
        // The SMS centre write selects 3F00, 7F10 and 6F42 and then writes a record with A0DC; a
        // number with a leading plus is accepted.
        assertEquals(1, sdk.writeSimSmsNo("+8613800138000"));
        assertEquals(Arrays.asList("A0A40000023F00", "A0A40000027F10", "A0A40000026F42", smsCentre),
                apdus().subList(apdus().size() - 4, apdus().size()));
        reader.simStatus.put("A0DC", 0x6A82);
        assertEquals(0, sdk.writeSimSmsNo("13800138000"));

        // writeSimCard sets the SMS centre from its second argument, then writes the IMSI from its first
        reader.simStatus.clear();
        // With the overrides cleared the combined write returns 1; once A0DC fails, the
        // three-argument form returns 0.
        assertEquals(1, sdk.writeSimCard("13800138000", "13800138000"));
        assertEquals(imsiWrite, apdus().get(apdus().size() - 1));
        reader.simStatus.put("A0DC", 0x6A82);
        assertEquals(0, sdk.writeSimCard("13800138000", "13800138000", "12345678"));
    }

    @Test
    public void readerFacts() {
        assertEquals("ST71-123456789", sdk.getSerialNumber());
        assertEquals("12345678", sdk.getCardAID());
        assertEquals("01.0003", sdk.getVersion());
        assertEquals(1, sdk.getSimState());
        // Each pair is a raw reader voltage and the fraction getVoltage must give: 400 gives 1.0,
        // 380 and 355 give 0.6, 340 gives 0.3 and 330 gives 0. The reader sends the raw value high
        // byte first.
        int[][] bands = {{400, 100}, {380, 60}, {355, 60}, {340, 30}, {330, 0}};
        for (int[] band : bands) {
            reader.voltage = band[0];
            assertEquals(band[1] / 100f, sdk.getVoltage(), 0.001);
        }
        reader.simState = 0;
        // The loop leaves the voltage at 330, hence 0, and the serial ST71-123456789 comes back
        // split at the dash into module and SN.
        CardSDK.DeviceInfo info = sdk.getDeviceInfo();
        assertEquals("ST71", info.getModule());
        assertEquals("123456789", info.getSN());
        assertEquals("01.0003", info.getVersion());
        assertEquals(0, info.getSimState());
        assertEquals(0f, info.getVoltage(), 0.001);
        assertEquals(0, info.getDevicestate());
    }
}
