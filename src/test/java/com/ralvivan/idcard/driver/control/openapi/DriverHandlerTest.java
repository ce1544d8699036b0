/*
 * Drives DriverHandler and IDCardComm through their lifecycles with a recording callback and
 * checks the exact order of events. ConfigStore is shared by the whole process, so each test
 * installs its own Events and sees only what it causes itself.
 */
package com.ralvivan.idcard.driver.control.openapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralvivan.idcard.driver.control.config.ConfigStore;
import com.ralvivan.readcard.idcard.IdCardParser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import stubs.CardReader;

/** The terminal driver API over STIDCardDriver's stand-in. */
public class DriverHandlerTest {

    /** What the driver reported, in order. */
    private static final class Events implements DriverHandler.ReadCardCallback {
        final List<String> seen = new ArrayList<>();

        @Override
        public void onStatusChange(int state) {
            seen.add("status " + state);
        }

        @Override
        public void buzzer() {
            seen.add("buzzer");
        }

        @Override
        public void onBtConnectStatus(boolean status) {
            seen.add("bt " + status);
        }
    }

    @Test
    public void driverLifecycleReachesTheCallback() throws Exception {
        File config = File.createTempFile("driver", ".cfg");
        config.deleteOnExit();
        DriverHandler driver = DriverHandler.getInstance();
        Events events = new Events();
        driver.setReadCardCallback(events);

        // A config path that does not exist makes init fail.
        assertFalse(driver.init(config.getPath() + ".missing", ConfigStore.ConfigType.Type_Normal, null, null, null, "AB"));
        // With the temp file present, init succeeds. After startWork the key "AB\n" reads back as
        // "41420A", one hex pair per byte: 0x41, 0x42, 0x0A.
        assertTrue(driver.init(config.getPath(), ConfigStore.ConfigType.Type_Normal, new byte[8], new byte[8], new byte[8], "AB\n"));
        assertTrue(driver.startWork());
        assertEquals("41420A", ConfigStore.getInstance().getBluetoothKey());
        driver.resetReadCardState();
        driver.stopWork();
        driver.uninit();
        // Everything from init to uninit yields exactly these five events, in this order.
        assertEquals("[status 1, bt true, buzzer, bt false, status 0]", events.seen.toString());

        // startWork still succeeds after uninit, but the key now reads as the text "null" instead
        // of the hex saved earlier.
        assertTrue(driver.startWork());
        assertEquals("null", ConfigStore.getInstance().getBluetoothKey());
    }

    @Test
    public void commandChannelCarriesReaderCommandsWhileTheDriverKeepsItsCallback() {
        Events events = new Events();
        DriverHandler.getInstance().setReadCardCallback(events);
        IDCardComm comm = IDCardComm.getInstance();
        assertTrue(comm.open());
        // With no reader plugged in, the command gets no answer.
        assertNull(comm.writeIDCardCommand(IdCardParser.serialNumberCmd));
        new CardReader("710BM-12345678", 2).plugIn();
        try {
            byte[] answer = comm.writeIDCardCommand(IdCardParser.serialNumberCmd);
            // The answer is 16 bytes: two leading bytes, then the 14-character serial starting at
            // offset 2.
            assertEquals(16, answer.length);
            assertEquals("710BM-12345678", new String(answer, 2, 14));
        } finally {
            // Unplugging in finally stops a failed assert from leaving the reader attached for
            // later tests.
            CardReader.unplug();
        }
        comm.close();
        DriverHandler.getInstance().stopWork();
        // Opening and using the command channel reports nothing; only stopWork reports, with bt
        // false and then status 0.
        assertEquals("[bt false, status 0]", events.seen.toString());
    }
}
