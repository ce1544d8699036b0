package com.ralvivan.readcard.openapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.nfc.Tag;
import android.os.Looper;

import com.ralvivan.readcard.core.CommonControl;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import stubs.CardReader;
import stubs.ReaderNfcTag;
import stubs.ReaderUsbConnection;

/** The same read over OTG, NFC and BLE. */
@RunWith(RobolectricTestRunner.class)
public class ReadIdCardTransportsTest {

    @Before
    public void setUp() {
        new CardReader("710BM-12345678", 3).putIdCard(IdCards.chineseCard(), IdCards.photo()).plugIn();
    }

    @After
    public void tearDown() {
        CardReader.unplug();
        ShadowSystemProperties.override("pt.label", null);
    }

    private static void assertCard(String json) throws Exception {
        JSONObject card = new JSONObject(json);
        assertEquals("张三", card.getString("name"));
        assertEquals("110101199001011234", card.getString("cardNo"));
        assertTrue(card.getJSONArray("avatar").length() > 0);
    }

    @Test
    public void overOtg() throws Exception {
        ReaderUsbConnection.attach(RuntimeEnvironment.getApplication());
        CardSDK sdk = IdCards.sdk(CardSDK.Mode.OTG);
        assertTrue(sdk.registerOTGCard());
        CardSDK.IDCardResult result = sdk.readCard_Sync();
        assertEquals(CardSDK.Error.success, result.getError());
        assertCard(result.getResult());
        assertTrue(sdk.unRegisterCard());
    }

    @Test
    public void overNfcByTagAndByIntent() throws Exception {
        CardSDK sdk = IdCards.sdk(CardSDK.Mode.NFC);
        Tag tag = ReaderNfcTag.tag();
        assertFalse("NFC needs a terminal's label", sdk.registerNFCCard(tag));
        assertEquals(CardSDK.Error.err_notsupport_nfc, sdk.readCard_Sync().getError());

        ShadowSystemProperties.override("pt.label", "ST-P011");
        assertTrue(sdk.registerNFCCard(tag));
        CardSDK.IDCardResult result = sdk.readCard_Sync();
        assertEquals(CardSDK.Error.success, result.getError());
        assertCard(result.getResult());

        assertTrue(sdk.registerNFCCard(new Intent().putExtra("android.nfc.extra.TAG", ReaderNfcTag.tag())));
        assertCard(sdk.readCard_Sync().getResult());
        assertFalse(sdk.registerNFCCard(new Intent()));

        assertTrue(sdk.registerNFCCard(ReaderNfcTag.tag()));
        sdk.setServerAddress(null);
        try {
            sdk.readCard_Sync();
            fail("a read without a server address must be refused");
        } catch (IllegalArgumentException expected) {
        }
        assertTrue(sdk.unRegisterCard());
    }

    @Test
    public void overBle() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        CommonControl control = new CommonControl();
        control.setContext(RuntimeEnvironment.getApplication());
        control.setConnectType(CommonControl.ConnectType.Ble);
        control.setServerAddress("127.0.0.1");
        control.setServerPort(9000);
        assertTrue(control.connectBluetooth(IdCards.MAC));
        IdCards.Outcome outcome = new IdCards.Outcome();
        control.setResultListener(outcome);

        // the SDK finds the reader's services on the main looper, as Android does
        control.readIdCardAsync();
        for (int i = 0; i < 600 && !outcome.done.await(50, TimeUnit.MILLISECONDS); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertCard(outcome.card);
    }
}
