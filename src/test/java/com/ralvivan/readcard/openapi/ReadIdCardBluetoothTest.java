/*
 * Reads the citizen card over Bluetooth synchronously, asynchronously and from a paged reader. It
 * checks the JSON fields, the raw photo, the decoded JPEG avatar and the Handler messages that a
 * read sends.
 */
package com.ralvivan.readcard.openapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;

import cn.com.senter.model.IdentityCardZ;

import com.ralvivan.readcard.idcard.IdCardParser;
import com.ralvivan.readcard.ndk.stnetcomm;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.CardReader;

@RunWith(RobolectricTestRunner.class)
public class ReadIdCardBluetoothTest {
    private CardSDK sdk;

    @Before
    public void setUp() {
        sdk = IdCards.bluetooth();
        // The SDK is shared across tests, so the handler and both listeners left by an earlier
        // test are cleared first.
        sdk.setHandler(null);
        sdk.setOnReadIDCardResultListener(null);
        sdk.setOnReadIDCardProgressListener(null);
    }

    @After
    public void tearDown() {
        // Unplugging after each test leaves no reader attached for the next one.
        CardReader.unplug();
    }

    private static void assertChineseCard(String json) throws Exception {
        JSONObject card = new JSONObject(json);
        assertEquals("张三", card.getString("name"));
        // Gender "1" and ethnicity code "01" from chineseCard come back as 男 and 汉.
        assertEquals("男", card.getString("gender"));
        assertEquals("汉", card.getString("ethnicity"));
        assertEquals("19900101", card.getString("birth"));
        assertEquals("北京市东城区一号", card.getString("address"));
        assertEquals("110101199001011234", card.getString("cardNo"));
        assertEquals("北京市公安局", card.getString("authority"));
        assertEquals("2020.01.01-2040.01.01", card.getString("period"));
        assertEquals("", card.getString("type"));
        // picwlt carries the photo bytes exactly as stored on the card, without decoding.
        assertArrayEquals(IdCards.photo(), IdCards.bytes(card.getJSONArray("picwlt")));
    }

    private static byte[] expectedAvatar() {
        // getXXX fills a 38862-byte buffer from the photo, which BitmapFactory decodes and
        // encodeJpeg re-encodes; the avatar in the JSON must match the result byte for byte.
        byte[] bmp = new byte[38862];
        new stnetcomm().getXXX(IdCards.photo(), bmp);
        return IdCardParser.encodeJpeg(BitmapFactory.decodeByteArray(bmp, 0, bmp.length));
    }

    @Test
    public void readCardSyncGivesTheCardAndItsMessages() throws Exception {
        new CardReader("710BM-12345678", 3).putIdCard(IdCards.chineseCard(), IdCards.photo()).plugIn();
        IdCards.Messages messages = new IdCards.Messages();
        sdk.setHandler(messages);

        CardSDK.IDCardResult result = sdk.readCard_Sync();

        assertEquals(CardSDK.Error.success, result.getError());
        assertChineseCard(result.getResult());
        byte[] avatar = IdCards.bytes(new JSONObject(result.getResult()).getJSONArray("avatar"));
        assertTrue(avatar.length > 0);
        assertArrayEquals(expectedAvatar(), avatar);
        // Message 30000003 carries an IdentityCardZ and message 40000004 carries the same JPEG as
        // the JSON avatar; message 112 carries the reader's MAC, and message 128 only has to be
        // sent.
        IdentityCardZ z = (IdentityCardZ) messages.obj(30000003);
        assertEquals("张三", z.name);
        assertEquals("110101199001011234", z.cardNo);
        assertArrayEquals(avatar, (byte[]) messages.obj(40000004));
        assertEquals(IdCards.MAC, messages.obj(112));
        assertTrue(messages.has(128));
    }

    @Test
    public void readCardAsyncReportsProgressAndTheCard() throws Exception {
        // a version 2 reader whose serial asks for whole files
        new CardReader("ABCDE-12345678", 2).putIdCard(IdCards.chineseCard(), IdCards.photo()).plugIn();
        final List<Integer> progress = new ArrayList<>();
        sdk.setOnReadIDCardProgressListener(new CardSDK.OnReadIDCardProgressListener() {
            @Override
            public void onReadProgress(int num) {
                progress.add(num);
            }
        });
        IdCards.Outcome outcome = new IdCards.Outcome();
        sdk.setOnReadIDCardResultListener(outcome);

        sdk.readCard_Async();

        // await gives up after 30 s; if no card arrived, the assert message on the next line shows
        // the error.
        assertTrue(outcome.await());
        assertNotNull(String.valueOf(outcome.error), outcome.card);
        assertChineseCard(outcome.card);
        // Progress ends at exactly 100 and starts below it, so at least two reports are made.
        assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));
        assertTrue(progress.get(0) < 100);
    }

    @Test
    public void pagedReadsOfAVersion2Reader() throws Exception {
        // The same card from a 710BM reader at version 2 must read the same as at version 3.
        new CardReader("710BM-12345678", 2).putIdCard(IdCards.chineseCard(), IdCards.photo()).plugIn();
        CardSDK.IDCardResult result = sdk.readCard_Sync();
        assertEquals(CardSDK.Error.success, result.getError());
        assertChineseCard(result.getResult());
    }
}
