/*
 * Runs one simulated Bluetooth read through ReadCardExample and prints the outcome. It enables the
 * Robolectric adapter, writes a card text file, and plugs in a CardReader holding that file and an
 * all-zero 1024-byte photo. It then prints the error and each JSON field of the card.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.ralvivan.readcard.openapi.CardSDK;

import java.nio.charset.Charset;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.CardReader;

/**
 * Runs ReadCardExample under Robolectric against the reader stand-in and prints what it read.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadCardExampleRun {

    /**
     * Copies value's UTF-16LE bytes to byte offset at with no length cap, so any byte past 255
     * throws.
     */
    private static void put(byte[] text, int at, String value) {
        byte[] bytes = value.getBytes(Charset.forName("UTF-16LE"));
        System.arraycopy(bytes, 0, text, at, bytes.length);
    }

    @Test
    public void run() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        byte[] text = new byte[256];
        put(text, 0, "张三");
        put(text, 30, "1");
        put(text, 32, "01");
        put(text, 36, "19900101");
        put(text, 52, "北京市东城区一号");
        put(text, 122, "110101199001011234");
        put(text, 158, "北京市公安局");
        // Sixteen characters fill 32 bytes, 188 to 219, so this one string sets both the start
        // date at 188 and the end date at 204, as IdCards.chineseCard lays them out.
        put(text, 188, "2020010120400101");
        new CardReader("710BM-12345678", 3).putIdCard(text, new byte[1024]).plugIn();

        CardSDK.IDCardResult result = ReadCardExample.read(RuntimeEnvironment.getApplication(), "00:11:22:33:44:55");

        // result would be null had registerBTCard failed, and this line would then throw.
        System.out.println("read: " + result.getError());
        if (result.getResult() != null) {
            JSONObject card = new JSONObject(result.getResult());
            for (String key : new String[]{"name", "gender", "ethnicity", "birth", "address", "cardNo", "authority", "period"}) {
                System.out.println(key + ": " + card.getString(key));
            }
            System.out.println("avatar: " + card.getJSONArray("avatar").length() + " bytes of JPEG");
        }
    }
}
