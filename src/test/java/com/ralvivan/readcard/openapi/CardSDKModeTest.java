/*
 * Checks which Connection subclass each CardSDK mode builds, how Device mode depends on the
 * pt.label system property, and where the log path gets set. It reads private fields through
 * ReflectionHelpers, so renaming connection or commonControl breaks these tests.
 */
package com.ralvivan.readcard.openapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralvivan.readcard.ble.BluetoothConnector;
import com.ralvivan.readcard.ble.IdCardCommReader;
import com.ralvivan.readcard.ble.NfcConnector;
import com.ralvivan.readcard.ble.OtgConnector;
import com.ralvivan.readcard.ble.SerialHsReader;
import com.ralvivan.readcard.ble.SerialMsmReader;
import com.ralvivan.readcard.core.CommonControl;
import com.ralvivan.readcard.idcard.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CardSDKModeTest {

    private static Object connectionOf(CommonControl control) {
        return ReflectionHelpers.getField(control, "connection");
    }

    private static Object connectionOf(CardSDK sdk) {
        return connectionOf((CommonControl) ReflectionHelpers.getField(sdk, "commonControl"));
    }

    /**
     * Overrides pt.label, then builds a fresh CommonControl so that the Device connection is
     * chosen under that label. An unknown label makes this throw UnsupportedOperationException.
     */
    private static Class<?> deviceReaderFor(String label) {
        ShadowSystemProperties.override("pt.label", label);
        CommonControl control = new CommonControl();
        control.setConnectType(CommonControl.ConnectType.Device);
        return connectionOf(control).getClass();
    }

    @Test
    public void eachModeKeepsItsOwnConnection() {
        assertTrue(connectionOf(CardSDK.getInstance(CardSDK.Mode.BlueTooth)) instanceof BluetoothConnector);
        assertTrue(connectionOf(CardSDK.getInstance(CardSDK.Mode.OTG)) instanceof OtgConnector);
        assertTrue(connectionOf(CardSDK.getInstance(CardSDK.Mode.NFC)) instanceof NfcConnector);
        assertTrue(connectionOf(CardSDK.getInstance(CardSDK.Mode.SP)) instanceof SerialMsmReader);
        // getInstance keeps one instance per mode: asking twice for OTG gives the same object,
        // while OTG and NFC give different ones.
        assertSame(CardSDK.getInstance(CardSDK.Mode.OTG), CardSDK.getInstance(CardSDK.Mode.OTG));
        assertNotSame(CardSDK.getInstance(CardSDK.Mode.OTG), CardSDK.getInstance(CardSDK.Mode.NFC));
    }

    @Test
    public void deviceModeFollowsTheTerminalLabel() {
        // With no label, NFC is unsupported and Device mode is refused outright.
        ShadowSystemProperties.override("pt.label", null);
        assertFalse(CardSDK.isSupportNFC());
        try {
            CardSDK.getInstance(CardSDK.Mode.Device);
            fail("no label must be refused");
        } catch (UnsupportedOperationException expected) {
        }
        try {
            deviceReaderFor("ST-P099");
            fail("an unknown label must be refused");
        } catch (UnsupportedOperationException expected) {
        }
        // These four labels all get SerialMsmReader, the same class SP mode uses.
        for (String label : new String[]{"ST-P009", "ST-P010", "ST-P012", "ST-P016"}) {
            assertEquals(label, SerialMsmReader.class, deviceReaderFor(label));
        }
        assertEquals(IdCardCommReader.class, deviceReaderFor("ST-P011"));
        assertEquals(SerialHsReader.class, deviceReaderFor("ST-P014"));
        // pt.label is still ST-P014 from the last call, so both NFC support and the Device
        // connection here follow that label; reordering the checks above would change these
        // results.
        assertTrue(CardSDK.isSupportNFC());
        assertTrue(connectionOf(CardSDK.getInstance(CardSDK.Mode.Device)) instanceof SerialHsReader);
    }

    @Test
    public void logPathIsSetDirectlyOrFromTheContext() {
        // setLogFilePath writes Log.logPath directly. A later setContext replaces it with the
        // app's external files directory, so the last call wins.
        CardSDK.setLogFilePath("/data/logs");
        assertEquals("/data/logs", ReflectionHelpers.getStaticField(Log.class, "logPath"));
        android.app.Application app = RuntimeEnvironment.getApplication();
        CardSDK.getInstance(CardSDK.Mode.BlueTooth).setContext(app);
        assertEquals(app.getExternalFilesDir(null).getAbsolutePath(), ReflectionHelpers.getStaticField(Log.class, "logPath"));
    }
}
