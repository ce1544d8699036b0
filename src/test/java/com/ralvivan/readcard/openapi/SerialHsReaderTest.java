/*
 * Checks that Device mode with pt.label set to ST-P014, on a machine without the reader's port,
 * never connects: registerDeviceCard returns false, a sync read returns err_notsupport_readidcard
 * and unRegisterCard still returns true. The async error is read right after readCard_Async
 * returns, so it has to reach the listener before that call returns; a later delivery would leave
 * null there and fail the test.
 */
package com.ralvivan.readcard.openapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

/** The ST-P014 terminal's serial reader, on a machine without /dev/ttyHS1. */
@RunWith(RobolectricTestRunner.class)
public class SerialHsReaderTest {

    @Test
    public void isNotConnectedAndRefusesIdCards() {
        ShadowSystemProperties.override("pt.label", "ST-P014");
        CardSDK sdk = IdCards.sdk(CardSDK.Mode.Device);
        assertFalse(sdk.registerDeviceCard());
        assertEquals(CardSDK.Error.err_notsupport_readidcard, sdk.readCard_Sync().getError());
        final AtomicReference<CardSDK.Error> async = new AtomicReference<>();
        sdk.setOnReadIDCardResultListener(new CardSDK.OnReadIDCardResultListener() {
            @Override
            public void onReadSuccess(String result) {
            }

            @Override
            public void onReadError(CardSDK.Error error) {
                async.set(error);
            }
        });
        sdk.readCard_Async();
        assertEquals(CardSDK.Error.err_notsupport_readidcard, async.get());
        assertTrue(sdk.unRegisterCard());
    }
}
