/*
 * Exercises the M1 and Ultralight calls of the Bluetooth SDK against a version 3 reader. It checks
 * the bytes each call packs into its Type A frame, how the card's status byte maps to TypeAError,
 * and that bad arguments throw before anything is sent. Each packet starts with a command byte:
 * 0x30 find, 0x32 authenticate, 0x33 read, 0x34 Ultralight write, and 0x35 for M1 write and the
 * value operations.
 */
package com.ralvivan.readcard.openapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.CardReader;

/** M1 and Ultralight cards through the reader's Type A packets, over Bluetooth. */
@RunWith(RobolectricTestRunner.class)
public class TypeACardTest {
    /**
     * Six bytes, the key length the SDK takes; a five-byte key is refused.
     */
    private static final byte[] KEY = {1, 2, 3, 4, 5, 6};

    private CardSDK sdk;
    private CardReader reader;

    @Before
    public void setUp() {
        reader = new CardReader("ST71-123456789", 3).plugIn();
        sdk = IdCards.bluetooth();
    }

    @After
    public void tearDown() {
        sdk.unRegisterCard();
        CardReader.unplug();
    }

    /** The data of the last Type A packet the reader got. */
    private byte[] lastPacket() {
        List<byte[]> received = reader.received();
        byte[] packet = received.get(received.size() - 1);
        assertEquals((byte) 0xAA, packet[9]);
        return Arrays.copyOfRange(packet, 12, packet.length - 1);
    }

    /**
     * Keeps the low 8 bits of each int, so values up to 0xFF need no casts.
     */
    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = (byte) values[i];
        }
        return out;
    }

    @Test
    public void m1AndUltralightOperations() {
        CardSDK.FindCardResult found = sdk.findCardTypeA();
        assertEquals(CardSDK.TypeAError.success, found.getError());
        assertArrayEquals(bytes(0x30, 0x0A), lastPacket());
        // After the command and status bytes, the reader answers with the tag type 04 00, the UID
        // length, the UID and then 0x08, which getAsk returns.
        assertArrayEquals(bytes(0x04, 0x00), found.getTagType());
        assertArrayEquals(reader.typeAUid, found.getUid());
        assertEquals(0x08, found.getAsk());

        assertEquals(CardSDK.TypeAError.success, sdk.cardM1Authentication(KEY, CardSDK.M1Key.KeyB, 3));
        // The key, then 1 for KeyB, then the third argument, 3.
        assertArrayEquals(bytes(0x32, 1, 2, 3, 4, 5, 6, 1, 3), lastPacket());

        byte[] block = new byte[16];
        Arrays.fill(block, (byte) 0x5A);
        assertEquals(CardSDK.TypeAError.success, sdk.cardM1Write(5, block));
        byte[] write = lastPacket();
        // An M1 write is 0x35, sub-operation 0 and the block; the reader takes the 16 data bytes
        // after them, and the packet ends in 0x0A.
        assertArrayEquals(bytes(0x35, 0, 5), Arrays.copyOf(write, 3));
        assertEquals(0x0A, write[write.length - 1]);
        CardSDK.ReadCardResult read = sdk.cardM1Read(5);
        // A trailing 0x0F marks an M1 read and 0x0A an Ultralight read; the reader chooses blocks
        // or pages by it.
        assertArrayEquals(bytes(0x33, 5, 0x0F), lastPacket());
        assertArrayEquals(block, read.getData());

        assertEquals(CardSDK.TypeAError.success, sdk.cardM1Increment(6, 0x01020304));
        // Value operations use 0x35 with sub-operations 1 restore, 2 transfer, 3 increment and 4
        // decrement; the value goes low byte first, so 0x01020304 becomes 4 3 2 1.
        assertArrayEquals(bytes(0x35, 3, 6, 4, 3, 2, 1, 0x0A), lastPacket());
        assertEquals(CardSDK.TypeAError.success, sdk.cardM1Decrement(6, 0x10));
        assertArrayEquals(bytes(0x35, 4, 6, 0x10, 0, 0, 0, 0x0A), lastPacket());
        assertEquals(CardSDK.TypeAError.success, sdk.cardM1Restore(6));
        assertArrayEquals(bytes(0x35, 1, 6, 0x0A), lastPacket());
        assertEquals(CardSDK.TypeAError.success, sdk.cardM1Transfer(7));
        assertArrayEquals(bytes(0x35, 2, 7, 0x0A), lastPacket());

        assertEquals(CardSDK.TypeAError.success, sdk.cardUlWrite(4, bytes(9, 8, 7, 6)));
        assertArrayEquals(bytes(0x34, 4, 9, 8, 7, 6, 0x0A), lastPacket());
        CardSDK.ReadCardResult page = sdk.cardUlRead(4);
        assertArrayEquals(bytes(0x33, 4, 0x0A), lastPacket());
        assertArrayEquals(bytes(9, 8, 7, 6), page.getData());
    }

    @Test
    public void theCardsStatusByteBecomesTheError() {
        // With any non-zero status the reader answers with no payload: 0x24 maps to err_auth, 0x25
        // to err_read, 0x20 to err_request and 0x77 to err_unknown.
        reader.typeAStatus = 0x24;
        assertEquals(CardSDK.TypeAError.err_auth, sdk.cardM1Authentication(KEY, CardSDK.M1Key.KeyA, 0));
        reader.typeAStatus = 0x25;
        CardSDK.ReadCardResult read = sdk.cardM1Read(1);
        assertEquals(CardSDK.TypeAError.err_read, read.getError());
        // A failed read or find gives null data or a null UID, not an empty array.
        assertNull(read.getData());
        reader.typeAStatus = 0x20;
        CardSDK.FindCardResult found = sdk.findCardTypeA();
        assertEquals(CardSDK.TypeAError.err_request, found.getError());
        assertNull(found.getUid());
        reader.typeAStatus = 0x77;
        assertEquals(CardSDK.TypeAError.err_unknown, sdk.cardUlWrite(1, new byte[4]));

        sdk.unRegisterCard();
        CardReader.unplug();
        // With no reader, calls report err_connect rather than throwing.
        assertEquals(CardSDK.TypeAError.err_connect, sdk.cardM1Transfer(1));
        assertEquals(CardSDK.TypeAError.err_connect, sdk.findCardTypeA().getError());
    }

    @Test
    public void badArgumentsAreRefused() {
        // Each call breaks one limit: a 5-byte key, a null key type, a third auth argument of 16,
        // blocks 64 or -1, 15 bytes of M1 data, page 16, or 3 bytes of Ultralight data.
        Runnable[] calls = {
                () -> sdk.cardM1Authentication(new byte[5], CardSDK.M1Key.KeyA, 0),
                () -> sdk.cardM1Authentication(KEY, null, 0),
                () -> sdk.cardM1Authentication(KEY, CardSDK.M1Key.KeyA, 16),
                () -> sdk.cardM1Read(64),
                () -> sdk.cardM1Write(-1, new byte[16]),
                () -> sdk.cardM1Write(1, new byte[15]),
                () -> sdk.cardM1Increment(64, 1),
                () -> sdk.cardM1Decrement(-1, 1),
                () -> sdk.cardM1Restore(64),
                () -> sdk.cardM1Transfer(64),
                () -> sdk.cardUlRead(16),
                () -> sdk.cardUlWrite(1, new byte[3]),
                () -> sdk.cardUlWrite(16, new byte[4]),
        };
        for (int i = 0; i < calls.length; i++) {
            try {
                calls[i].run();
                // fail throws AssertionError, which the catch does not take, so a call that
                // returns normally ends the test here.
                fail("call " + i + " must be refused");
            } catch (IllegalArgumentException expected) {
            }
        }
        // No command reached the reader, so every check runs before anything is sent.
        assertEquals(0, reader.received().size());
    }
}
