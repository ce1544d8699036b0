/*
 * Opens the pseudo-terminal master /dev/ptmx through each SPSupport.open overload and checks every
 * port with the select helpers. It then checks the errors for a device that is not a tty, a
 * missing path and an unsupported baud rate. It runs on the plain JVM without Robolectric, so it
 * needs a Linux machine with /dev/ptmx.
 */
package com.ralvivan.support.serialport.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralvivan.support.serialport.util.SPSupport.NativeFunctions.Open;
import com.ralvivan.support.serialport.util.SPSupportImpl.TermiosHelper;

import java.io.FileDescriptor;
import java.io.IOException;

import org.junit.Test;

/** Serial ports through SPSupport, on /dev/ptmx: a tty on every Linux machine. */
public class SPSupportTest {
    private static final String TTY = "/dev/ptmx";
    /**
     * O_NOCTTY keeps the opened tty from becoming the test process's controlling terminal.
     */
    private static final int FLAGS = Open.O_RDWR | Open.O_NOCTTY;

    /**
     * Nothing is ever written to the fresh port, so all three select forms must time out with
     * nothing to read. This also closes the descriptor, so callers must not use it afterwards.
     */
    private static void assertOpenAndIdle(FileDescriptor fd) {
        assertTrue(fd.valid());
        assertFalse(SPSupport.selectForReading(fd, 50));
        assertEquals(0, SPSupport.selectForReading(50, fd).length);
        assertEquals(SPSupport.SelectResult.State.Timeout,
                SPSupport.select(new FileDescriptor[]{fd}, null, null, 50).getState());
        SPSupport.close(fd);
    }

    @Test
    public void opensATtyInEachForm() throws IOException {
        assertOpenAndIdle(SPSupport.open(TTY, 19200, FLAGS));
        assertOpenAndIdle(SPSupport.open(TTY, 115200));
        assertOpenAndIdle(SPSupport.open(SPSupport.Attribution.newInstanceOf(TTY, 9600, FLAGS)));
        assertOpenAndIdle(SPSupport.open(SPSupport.Attribution.newInstanceOf(TTY, 9600, FLAGS,
                TermiosHelper.CSize.CSize7, TermiosHelper.Parity.Odd, TermiosHelper.StopBits.StopBits2)));
        assertOpenAndIdle(SPSupport.open(TTY, 38400, FLAGS, TermiosHelper.CSize.CSize8,
                TermiosHelper.Parity.Non, TermiosHelper.StopBits.StopBits1));
    }

    @Test
    public void aWritablePortIsSelectedForWriting() throws IOException {
        FileDescriptor fd = SPSupport.open(TTY, 19200, FLAGS);
        // Only a write set is given, and a new port can take output at once, so select succeeds
        // and reports the port as writable and not readable.
        SPSupport.SelectResult result = SPSupport.select(null, new FileDescriptor[]{fd}, null, 0, 50000);
        assertEquals(SPSupport.SelectResult.State.Succeed, result.getState());
        assertTrue(result.isSomeFilesReadyForWrite());
        assertEquals(fd, result.getFdsReadyForWrite()[0]);
        assertFalse(result.isSomeFilesReadyForRead());
        SPSupport.close(fd);
    }

    @Test
    public void refusals() {
        try {
            SPSupport.open("/dev/null", 19200, FLAGS);
            fail("/dev/null is not a tty");
        } catch (IOException e) {
            // /dev/null opens but fails at tcgetattr, and the message carries both the call's name
            // and the system's error text.
            assertTrue(e.getMessage(), e.getMessage().contains("tcgetattr") && e.getMessage().contains("Not a typewriter"));
        }
        try {
            SPSupport.open("/dev/no-such-port", 19200, FLAGS);
            fail("a missing port must not open");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("No such file or directory"));
        }
        try {
            // An unsupported rate throws IllegalArgumentException, not IOException, so the second
            // catch fails the test.
            SPSupport.open(TTY, 12345, FLAGS);
            fail("12345 baud is not supported");
        } catch (IllegalArgumentException expected) {
        } catch (IOException e) {
            fail(e.toString());
        }
    }
}
