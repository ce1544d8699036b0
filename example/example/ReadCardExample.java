/*
 * Gets the Bluetooth CardSDK, sets its context, server address and port, registers the reader at
 * readerMac and does one blocking readCard_Sync.
 */
package example;

import android.content.Context;

import com.ralvivan.readcard.openapi.CardSDK;

/**
 * What an app writes to read a second-generation ID card through a Bluetooth reader.
 */
public final class ReadCardExample {

    private ReadCardExample() {
    }

    public static CardSDK.IDCardResult read(Context context, String readerMac) {
        CardSDK sdk = CardSDK.getInstance(CardSDK.Mode.BlueTooth);
        sdk.setContext(context);
        sdk.setServerAddress("127.0.0.1");
        sdk.setServerPort(9000);
        // A refused registration yields null, not an IDCardResult, so callers must check for it.
        if (!sdk.registerBTCard(readerMac)) {
            return null;
        }
        return sdk.readCard_Sync();
    }
}
