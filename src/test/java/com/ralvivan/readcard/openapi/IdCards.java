/*
 * Supplies card data and SDK setup for the read tests. text builds a 256-byte card file from
 * {offset, length, value} triples, and chineseCard and photo are fixed inputs. bluetooth gives a
 * configured SDK, while Outcome and Messages record what asynchronous reads and Handler messages
 * deliver.
 */
package com.ralvivan.readcard.openapi;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.nio.charset.Charset;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;

/** Card files for the reader stand-in, and the settings every read shares. */
final class IdCards {
    /**
     * The address registerBTCard uses; the tests compare it with the obj of messages 112 and 113.
     */
    static final String MAC = "00:11:22:33:44:55";
    static final Charset UTF16 = Charset.forName("UTF-16LE");

    private IdCards() {
    }

    /** A text file of spaces with the fields put at their offsets, as {offset, length, value}. */
    static byte[] text(Object... fields) {
        byte[] file = new byte[256];
        // Only the even bytes get 0x20 and the odd bytes stay 0, so every two-byte slot is a
        // UTF-16LE space.
        for (int i = 0; i < file.length; i += 2) {
            file[i] = 0x20;
        }
        for (int i = 0; i < fields.length; i += 3) {
            byte[] value = ((String) fields[i + 2]).getBytes(UTF16);
            // A value longer than its length is cut to that length. The fields must come in
            // threes, as an Integer offset, an Integer length and a String value, or a cast or the
            // array index throws.
            System.arraycopy(value, 0, file, (Integer) fields[i], Math.min(value.length, (Integer) fields[i + 1]));
        }
        return file;
    }

    /** A Chinese citizen's card: type "" at offset 248. */
    static byte[] chineseCard() {
        return text(0, 30, "张三", 30, 2, "1", 32, 4, "01", 36, 16, "19900101",
                52, 70, "北京市东城区一号", 122, 36, "110101199001011234", 158, 30, "北京市公安局",
                188, 16, "20200101", 204, 16, "20400101");
    }

    /**
     * Holds 1024 bytes of i * 7 narrowed to a byte: i = 37 gives 259, which is stored as 3. Any
     * test can rebuild the same bytes to compare against.
     */
    static byte[] photo() {
        byte[] photo = new byte[1024];
        for (int i = 0; i < photo.length; i++) {
            photo[i] = (byte) (i * 7);
        }
        return photo;
    }

    static CardSDK sdk(CardSDK.Mode mode) {
        CardSDK sdk = CardSDK.getInstance(mode);
        Context context = RuntimeEnvironment.getApplication();
        sdk.setContext(context);
        sdk.setServerAddress("127.0.0.1");
        sdk.setServerPort(9000);
        // getInstance returns the same object for each mode, so settings from earlier tests
        // persist; resetting the code to 0 undoes setCode calls such as 6599.
        sdk.setCode(0);
        return sdk;
    }

    /** The Bluetooth SDK, registered with the reader at MAC. */
    static CardSDK bluetooth() {
        // The adapter must be on before registerBTCard; the boolean that registerBTCard returns is
        // ignored here.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        CardSDK sdk = sdk(CardSDK.Mode.BlueTooth);
        sdk.registerBTCard(MAC);
        return sdk;
    }

    /** What an asynchronous read ends with. */
    static final class Outcome extends CardSDK.OnReadIDCardResultListener {
        /**
         * Counted down by whichever callback fires first, so one success or one error ends the
         * wait.
         */
        final CountDownLatch done = new CountDownLatch(1);
        volatile String card;
        volatile CardSDK.Error error;

        @Override
        public void onReadSuccess(String result) {
            card = result;
            done.countDown();
        }

        @Override
        public void onReadError(CardSDK.Error e) {
            error = e;
            done.countDown();
        }

        boolean await() throws InterruptedException {
            // Returns false if neither callback fires within 30 s.
            return done.await(30, TimeUnit.SECONDS);
        }

        /** Waits while the main looper runs and the clock moves, as BLE reads and read timeouts need. */
        boolean awaitRunningTheLooper() throws InterruptedException {
            // Runs up to 600 rounds, each waiting 50 ms of real time and then advancing the main
            // looper by 100 ms. That gives at most about 30 s of waiting and 60 s of looper time.
            for (int i = 0; i < 600 && !done.await(50, TimeUnit.MILLISECONDS); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            return done.getCount() == 0;
        }
    }

    /** Collects the Handler messages (what and obj) that the SDK sends. */
    static final class Messages extends Handler {
        final List<Message> seen = new ArrayList<>();

        Messages() {
            super(Looper.getMainLooper());
        }

        @Override
        public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
            synchronized (seen) {
                seen.add(Message.obtain(msg));
            }
            return true;
        }

        /**
         * Returns the obj of the first message with that what, or null. A null obj and a missing
         * message look alike, which is why has exists.
         */
        Object obj(int what) {
            synchronized (seen) {
                for (Message m : seen) {
                    if (m.what == what) {
                        return m.obj;
                    }
                }
            }
            return null;
        }

        boolean has(int what) {
            synchronized (seen) {
                for (Message m : seen) {
                    if (m.what == what) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    static byte[] bytes(org.json.JSONArray array) throws org.json.JSONException {
        byte[] out = new byte[array.length()];
        for (int i = 0; i < out.length; i++) {
            // Each int is narrowed to a byte, so 255 and -1 both give -1.
            out[i] = (byte) array.getInt(i);
        }
        return out;
    }

    static boolean same(byte[] a, byte[] b) {
        return Arrays.equals(a, b);
    }
}
