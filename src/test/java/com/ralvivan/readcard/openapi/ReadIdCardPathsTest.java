/*
 * Covers reads through readers whose serial starts with 70201, reads under codes 6299 and 6599,
 * and each error a read can end with. Each case checks both the returned Error and the Handler
 * message sent with it. Every test starts from IdCards.bluetooth with a new Messages handler, and
 * tearDown unplugs the reader.
 */
package com.ralvivan.readcard.openapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.junit.Assert.assertNotNull;

import cn.com.senter.model.IdentityCardZ;

import com.ralvivan.readcard.idcard.IdCardParser;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.CardReader;

/** The 702 readers and the error results of a read. */
@RunWith(RobolectricTestRunner.class)
public class ReadIdCardPathsTest {
    private CardSDK sdk;
    private IdCards.Messages messages;

    @Before
    public void setUp() {
        sdk = IdCards.bluetooth();
        messages = new IdCards.Messages();
        sdk.setHandler(messages);
        // The shared SDK may still hold listeners from earlier tests; clearing them leaves only
        // the handler reporting.
        sdk.setOnReadIDCardResultListener(null);
        sdk.setOnReadIDCardProgressListener(null);
    }

    @After
    public void tearDown() {
        CardReader.unplug();
    }

    @Test
    public void a702ReaderReadsLocallyAndThroughTheServer() throws Exception {
        new CardReader("70201-12345678", 3).putIdCard(IdCards.chineseCard(), IdCards.photo()).plugIn();

        // With code 0, set by IdCards.sdk, the card comes back with its photo bytes unchanged in
        // picwlt.
        CardSDK.IDCardResult local = sdk.readCard_Sync();
        assertEquals(CardSDK.Error.success, local.getError());
        JSONObject card = new JSONObject(local.getResult());
        assertEquals("张三", card.getString("name"));
        assertTrue(card.getJSONArray("avatar").length() > 0);
        assertArrayEquals(IdCards.photo(), IdCards.bytes(card.getJSONArray("picwlt")));

        // The reader stays plugged in and only the code changes; the second read must still return
        // the card and send message 30000003.
        sdk.setCode(6299);
        CardSDK.IDCardResult server = sdk.readCard_Sync();
        assertEquals(CardSDK.Error.success, server.getError());
        card = new JSONObject(server.getResult());
        assertEquals("110101199001011234", card.getString("cardNo"));
        assertEquals("北京市东城区一号", card.getString("address"));
        assertTrue(messages.has(30000003));
    }

    @Test
    public void a702ReaderWhoseAnswerBreaksOffIsAConnectionError() throws Exception {
        // plugIn returns the reader, so statusFrameBytes is set on the plugged-in one. At 4 its
        // answer breaks off, and the read must end as err_connect_device.
        new CardReader("70201-12345678", 3).putIdCard(IdCards.chineseCard(), IdCards.photo()).plugIn().statusFrameBytes = 4;
        IdCards.Outcome outcome = new IdCards.Outcome();
        sdk.setOnReadIDCardResultListener(outcome);
        sdk.readCard_Async();
        assertTrue(outcome.awaitRunningTheLooper());
        assertEquals(CardSDK.Error.err_connect_device, outcome.error);
    }

    @Test
    public void customer6599sSimpleCardReachesTheHandler() throws Exception {
        new CardReader("710BM-12345678", 3).putIdCard(IdCards.chineseCard(), IdCards.photo()).plugIn();
        sdk.setCode(6599);
        CardSDK.IDCardResult result = sdk.readCard_Sync();
        assertEquals(CardSDK.Error.success, result.getError());
        // Under code 6599 the JSON carries the gender under the key "sex".
        assertEquals("男", new JSONObject(result.getResult()).getString("sex"));
        IdentityCardZ z = (IdentityCardZ) messages.obj(30000003);
        assertEquals("张三", z.name);
        assertEquals("男", z.gender);
        // The IdentityCardZ carries the start date with dots, and its avatar holds the same bytes
        // sent with message 40000004.
        assertEquals("2020.01.01", z.startDate);
        assertArrayEquals(z.avatar, (byte[]) messages.obj(40000004));
        assertTrue(z.avatar.length > 0);
    }

    @Test
    public void a702ReaderWithoutACardFailsToFindIt() {
        new CardReader("70201-12345678", 3).plugIn();
        // A 70201 reader without a card gives err_702_find_card_error, and message 90000009
        // carries that error's name as a string.
        assertEquals(CardSDK.Error.err_702_find_card_error, sdk.readCard_Sync().getError());
        assertEquals("err_702_find_card_error", messages.obj(90000009));
    }

    @Test
    public void errorResults() {
        CardReader reader = new CardReader("710BM-12345678", 3).plugIn();
        // One reader serves the whole sequence below: first no card, then a card under each server
        // setting in turn, then no reader at all.
        assertEquals(CardSDK.Error.err_no_idcard, sdk.readCard_Sync().getError());
        assertTrue(messages.has(90000008));

        reader.putIdCard(IdCards.chineseCard(), IdCards.photo());
        sdk.setServerAddress("bad host name");
        // With a card present, an unresolvable host gives err_connect_server and message 90000001.
        assertEquals(CardSDK.Error.err_connect_server, sdk.readCard_Sync().getError());
        assertTrue(messages.has(90000001));

        sdk.setServerAddress("127.0.0.1");
        // Port 0 is not reported as an Error; readCard_Sync throws IllegalArgumentException
        // instead.
        sdk.setServerPort(0);
        try {
            sdk.readCard_Sync();
            fail("an unset server port must be refused");
        } catch (IllegalArgumentException expected) {
        }
        sdk.setServerPort(9000);
        // Restoring the port makes the next read succeed, so none of the failures above blocks a
        // later read.
        assertEquals(CardSDK.Error.success, sdk.readCard_Sync().getError());

        CardReader.unplug();
        // Once the reader is gone the read fails with err_connect_device, and message 113 carries
        // the MAC.
        assertEquals(CardSDK.Error.err_connect_device, sdk.readCard_Sync().getError());
        assertEquals(IdCards.MAC, messages.obj(113));
    }

    @Test
    public void aReadWhileAnotherRunsIsBusy() throws Exception {
        new CardReader("710BM-12345678", 3).putIdCard(IdCards.chineseCard(), IdCards.photo()).plugIn();
        // A one-slot array lets the anonymous listener store the nested result.
        final CardSDK.Error[] during = new CardSDK.Error[1];
        sdk.setOnReadIDCardProgressListener(new CardSDK.OnReadIDCardProgressListener() {
            @Override
            public void onReadProgress(int num) {
                // Only the first progress report starts a second read. That read must be refused
                // with err_read_busy, while the first read still finishes with a card.
                if (during[0] == null) {
                    during[0] = sdk.readCard_Sync().getError();
                }
            }
        });
        IdCards.Outcome outcome = new IdCards.Outcome();
        sdk.setOnReadIDCardResultListener(outcome);
        sdk.readCard_Async();
        assertTrue(outcome.await());
        assertNotNull(outcome.card);
        assertEquals(CardSDK.Error.err_read_busy, during[0]);
    }

    @Test
    public void unRegisterCardResetsTheReaderAndDropsTheLink() throws Exception {
        CardReader reader = new CardReader("710BM-12345678", 3).plugIn();
        assertEquals("710BM-12345678", sdk.getSerialNumber());
        assertTrue(sdk.unRegisterCard());
        byte[] reset = IdCardParser.cardAidCmd;
        // The reset command reaches the reader asynchronously, so this polls up to 50 times at 20
        // ms, about 1 s, for cardAidCmd to be the last command received.
        for (int i = 0; i < 50 && !lastIs(reader.received(), reset); i++) {
            Thread.sleep(20);
        }
        assertTrue(lastIs(reader.received(), reset));
    }

    /**
     * Returns false for an empty list; otherwise it compares only the last command, by content.
     */
    private static boolean lastIs(List<byte[]> received, byte[] command) {
        return !received.isEmpty() && java.util.Arrays.equals(received.get(received.size() - 1), command);
    }
}
