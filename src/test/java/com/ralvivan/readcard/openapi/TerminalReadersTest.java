/*
 * Reads an ID card through the ST-P011 terminal's driver with a version 2 reader, and checks that
 * SP mode, on a machine without its serial port, stays unconnected while some calls still report
 * success.
 */
package com.ralvivan.readcard.openapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

import stubs.CardReader;

/** A terminal's own readers: the ST-P011 driver, and the serial readers on a machine without their ports. */
@RunWith(RobolectricTestRunner.class)
public class TerminalReadersTest {

    @After
    public void tearDown() {
        CardReader.unplug();
    }

    @Test
    public void theDriverReaderReadsACard() throws Exception {
        // An older reader, version 2, which answers its version with the serial alone.
        new CardReader("710BM-12345678", 2).putIdCard(IdCards.chineseCard(), IdCards.photo()).plugIn();
        ShadowSystemProperties.override("pt.label", "ST-P011");
        CardSDK sdk = IdCards.sdk(CardSDK.Mode.Device);
        assertTrue(sdk.registerDeviceCard());
        CardSDK.IDCardResult result = sdk.readCard_Sync();
        assertEquals(CardSDK.Error.success, result.getError());
        JSONObject card = new JSONObject(result.getResult());
        assertEquals("张三", card.getString("name"));
        assertEquals("110101199001011234", card.getString("cardNo"));
        // no SIM card in the reader
        assertEquals(-1, sdk.readIMSIwithError(new byte[15]));
        assertTrue(sdk.unRegisterCard());
    }

    @Test
    public void serialReadersWithoutTheirPortsAreNotConnected() {
        CardSDK sp = IdCards.sdk(CardSDK.Mode.SP);
        // Registration fails and reads report err_notsupport_readidcard, yet unRegisterCard and
        // simInit return true; only the SIM read shows it, with the same -2 that other tests get
        // once the reader is unplugged.
        assertFalse(sp.registerSPCard());
        assertEquals(CardSDK.Error.err_notsupport_readidcard, sp.readCard_Sync().getError());
        assertTrue(sp.unRegisterCard());
        assertTrue(sp.simInit());
        assertEquals(-2, sp.readSimICCID(new byte[20]));
    }
}
