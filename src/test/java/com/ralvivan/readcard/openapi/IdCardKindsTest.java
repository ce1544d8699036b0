/*
 * Reads four card text layouts through the Bluetooth SDK and checks the JSON fields each one
 * yields. The bytes at offset 248 pick the layout: spaces for a citizen card, then "J", "I" and
 * "Y". Each read plugs in a fresh reader holding the file and the shared photo.
 */
package com.ralvivan.readcard.openapi;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.CardReader;

/** Each kind of card that IdCardParser tells apart, read through the SDK. */
@RunWith(RobolectricTestRunner.class)
public class IdCardKindsTest {

    /**
     * Any result other than success fails here before the JSON is parsed, so the cases below only
     * ever see parsed cards.
     */
    private static JSONObject read(byte[] text) throws Exception {
        new CardReader("710BM-12345678", 3).putIdCard(text, IdCards.photo()).plugIn();
        CardSDK.IDCardResult result = IdCards.bluetooth().readCard_Sync();
        assertEquals(CardSDK.Error.success, result.getError());
        return new JSONObject(result.getResult());
    }

    @Test
    public void eachKindPutsItsFieldsWhereTheParserReadsThem() throws Exception {
        JSONObject chinese = read(IdCards.chineseCard());
        // The UTF-16 spaces at 248 come back as an empty type.
        assertEquals("", chinese.getString("type"));
        assertEquals("北京市公安局", chinese.getString("authority"));

        // Offsets and lengths are in bytes, two per character: "H12345678" needs 18 bytes at 220,
        // and "01" needs 4 bytes at 238.
        JSONObject foreigner = read(IdCards.text(0, 30, "李四", 30, 2, "2", 36, 16, "19800202",
                52, 70, "香港九龙", 122, 36, "810000198002021234", 158, 30, "公安部出入境管理局",
                188, 16, "20210303", 204, 16, "20260303", 220, 18, "H12345678", 238, 4, "01", 248, 2, "J"));
        assertEquals("J", foreigner.getString("type"));
        assertEquals("李四", foreigner.getString("name"));
        // Gender code "2" reads as 女; code "1" reads as 男 in the cards below.
        assertEquals("女", foreigner.getString("gender"));
        assertEquals("19800202", foreigner.getString("birth"));
        assertEquals("香港九龙", foreigner.getString("address"));
        assertEquals("810000198002021234", foreigner.getString("cardNo"));
        assertEquals("公安部出入境管理局", foreigner.getString("authority"));
        // The start date at 188 and the end date at 204 are joined, with dots and a dash.
        assertEquals("2021.03.03-2026.03.03", foreigner.getString("period"));
        assertEquals("H12345678", foreigner.getString("passnumber"));
        assertEquals("01", foreigner.getString("numberofissue"));
        assertEquals("", foreigner.getString("ethnicity"));

        // In this layout offset 0 holds a 120-byte English name, the Chinese name moves to 158,
        // and the birth date moves to 220.
        JSONObject newForeign = read(IdCards.text(0, 120, "SMITH JOHN", 120, 2, "1",
                122, 30, "AFG110019900101", 152, 6, "AFG", 158, 30, "史密斯", 188, 16, "20230101",
                204, 16, "20330101", 220, 16, "19900101", 236, 4, "01", 240, 8, "1500", 248, 2, "I"));
        assertEquals("I", newForeign.getString("type"));
        assertEquals("SMITH JOHN", newForeign.getString("enname"));
        assertEquals("男", newForeign.getString("gender"));
        assertEquals("AFG110019900101", newForeign.getString("cardNo"));
        // The three-letter code at 152 comes back followed by a slash and a country name.
        assertEquals("AFG/阿富汗", newForeign.getString("ethnicity"));
        assertEquals("史密斯", newForeign.getString("name"));
        assertEquals("2023.01.01-2033.01.01", newForeign.getString("period"));
        assertEquals("19900101", newForeign.getString("birth"));
        assertEquals("01", newForeign.getString("version"));
        // The 8 bytes at 240 land in authority.
        assertEquals("1500", newForeign.getString("authority"));

        // Here the English name sits at 52, where a citizen card keeps its address, with a second
        // part at 220 and the country code at 242.
        JSONObject oldForeign = read(IdCards.text(0, 30, "王五", 30, 2, "1", 32, 4, "02",
                36, 16, "19700303", 52, 70, "DOE JANE", 122, 36, "ALB123456789", 188, 16, "20150505",
                204, 16, "20250505", 220, 22, "SMITH", 242, 6, "ALB", 248, 2, "Y", 250, 6, "OLD"));
        assertEquals("Y", oldForeign.getString("type"));
        assertEquals("王五", oldForeign.getString("name"));
        assertEquals("男", oldForeign.getString("gender"));
        assertEquals("02", oldForeign.getString("version"));
        assertEquals("19700303", oldForeign.getString("birth"));
        // "DOE JANE" fills 16 of the 70 bytes at 52, and the other 54 bytes stay UTF-16 spaces, so
        // enname keeps that padding and must be trimmed; ennameBack is handled the same way.
        assertEquals("DOE JANE", oldForeign.getString("enname").trim());
        assertEquals("ALB123456789", oldForeign.getString("cardNo"));
        assertEquals("2015.05.05-2025.05.05", oldForeign.getString("period"));
        assertEquals("SMITH", oldForeign.getString("ennameBack").trim());
        assertEquals("ALB/阿尔巴尼亚", oldForeign.getString("ethnicity"));
        assertEquals("OLD", oldForeign.getString("oldVerRele"));
    }
}
