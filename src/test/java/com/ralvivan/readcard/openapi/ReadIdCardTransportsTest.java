/*
 * Reads the same ID card, laid on the reader that setUp plugs in, through each transport the SDK
 * offers and checks the JSON result: OTG, NFC from a Tag or from an Intent, and BLE through
 * CommonControl. NFC reads need the pt.label system property to name a terminal, so the NFC tests
 * set it and tearDown clears it. One test also shows that interrupting a read that waits behind
 * another job on the reader ends with err_read_break and leaves the link usable for the next read.
 */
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

import com.ralvivan.readcard.core.CommonControl;

import java.util.concurrent.atomic.AtomicReference;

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
        // A version 3 reader holding the IdCards test card and photo. The last CardReader plugged
        // in is the one every transport reaches, so a test that plugs in another replaces this
        // one.
        new CardReader("710BM-12345678", 3).putIdCard(IdCards.chineseCard(), IdCards.photo()).plugIn();
    }

    @After
    public void tearDown() {
        CardReader.unplug();
        // Clearing the override keeps a label set by one test from reaching the next; the NFC test
        // relies on starting without one.
        ShadowSystemProperties.override("pt.label", null);
    }

    private static void assertCard(String json) throws Exception {
        JSONObject card = new JSONObject(json);
        assertEquals("张三", card.getString("name"));
        assertEquals("110101199001011234", card.getString("cardNo"));
        // A non-empty avatar array shows that the photo came through, not just the text fields.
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
        // With no pt.label, registration is refused and a read reports err_notsupport_nfc.
        assertFalse("NFC needs a terminal's label", sdk.registerNFCCard(tag));
        assertEquals(CardSDK.Error.err_notsupport_nfc, sdk.readCard_Sync().getError());

        ShadowSystemProperties.override("pt.label", "ST-P011");
        assertTrue(sdk.registerNFCCard(tag));
        CardSDK.IDCardResult result = sdk.readCard_Sync();
        assertEquals(CardSDK.Error.success, result.getError());
        assertCard(result.getResult());

        // The tag may also arrive inside an Intent under the android.nfc.extra.TAG extra; an
        // Intent without that extra is refused.
        assertTrue(sdk.registerNFCCard(new Intent().putExtra("android.nfc.extra.TAG", ReaderNfcTag.tag())));
        assertCard(sdk.readCard_Sync().getResult());
        assertFalse(sdk.registerNFCCard(new Intent()));

        assertTrue(sdk.registerNFCCard(ReaderNfcTag.tag()));
        // With no server address the read throws IllegalArgumentException rather than returning an
        // error, and unRegisterCard still returns true afterwards.
        sdk.setServerAddress(null);
        try {
            sdk.readCard_Sync();
            fail("a read without a server address must be refused");
        } catch (IllegalArgumentException expected) {
        }
        assertTrue(sdk.unRegisterCard());
    }

    @Test
    public void aReadInterruptedWhileAnotherJobHoldsTheReaderLeavesThatJobAlone() throws Exception {
        ShadowSystemProperties.override("pt.label", "ST-P011");
        final CardSDK sdk = IdCards.sdk(CardSDK.Mode.NFC);
        assertTrue(sdk.registerNFCCard(ReaderNfcTag.tag()));
        final AtomicReference<Object> read = new AtomicReference<>();
        Thread facts = new Thread(new Runnable() {
            @Override
            public void run() {
                sdk.getVersion();
            }
        });
        Thread card = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Storing the exception in place of the error means a thrown RuntimeException
                    // fails the final assertion instead of dying unseen with this thread.
                    read.set(sdk.readCard_Sync().getError());
                } catch (RuntimeException e) {
                    read.set(e);
                }
            }
        });
        // the reader answers getVersion only once this is let go
        synchronized (CardReader.plugged()) {
            // CardReader.answer is synchronized on the reader, so while this thread holds its
            // monitor the getVersion command gets no answer and that job keeps the reader; the 300
            // ms sleep lets it start before the read.
            facts.start();
            Thread.sleep(300);
            card.start();
            // Polls at most 200 times at 10 ms, about 2 s, for the read thread to block, then
            // interrupts it; joining inside the block means the read has to end while the reader
            // is still held.
            for (int i = 0; i < 200 && card.getState() != Thread.State.WAITING; i++) {
                Thread.sleep(10);
            }
            card.interrupt();
            card.join(5000);
        }
        facts.join();
        card.join();
        assertEquals(CardSDK.Error.err_read_break, read.get());
        // the link is still there
        assertEquals(CardSDK.Error.success, sdk.readCard_Sync().getError());
    }

    @Test
    public void overBle() throws Exception {
        // The adapter is enabled and BLUETOOTH_CONNECT granted before connectBluetooth is called.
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
        outcome.awaitRunningTheLooper();
        assertCard(outcome.card);

        // a 702 reader whose answer breaks off before its length, once the first read has let go
        for (int i = 0; i < 500 && control.reading; i++) {
            Thread.sleep(10);
        }
        // Cutting each status frame to 4 bytes leaves less than the 5-byte AA AA AA 96 69 head,
        // and the listener gets err_connect_device.
        new CardReader("70201-12345678", 3).putIdCard(IdCards.chineseCard(), IdCards.photo()).plugIn().statusFrameBytes = 4;
        outcome = new IdCards.Outcome();
        control.setResultListener(outcome);
        control.readIdCardAsync();
        assertTrue(outcome.awaitRunningTheLooper());
        assertEquals(CardSDK.Error.err_connect_device, outcome.error);
    }
}
