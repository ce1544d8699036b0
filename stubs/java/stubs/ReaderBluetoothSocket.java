/*
 * Answers each RFCOMM socket in-process: a daemon thread reads the commands written to it and
 * feeds the plugged-in CardReader's answers back to its input.
 */
package stubs;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The reader stand-in's Bluetooth side: each RFCOMM socket that connects reaches the plugged-in
 * CardReader through Robolectric's socket streams; with no reader plugged in, connect fails.
 */
@Implements(BluetoothSocket.class)
public class ReaderBluetoothSocket extends ShadowBluetoothSocket {

    @Implementation
    @Override
    protected void connect() throws IOException {
        // Ignores the device the socket was made for, unlike Android, where connect reaches that
        // remote device.
        final CardReader reader = CardReader.plugged();
        if (reader == null) {
            throw new IOException("no reader in range");
        }
        super.connect();
        final DataInputStream commands = new DataInputStream(getOutputStreamSink());
        final OutputStream answers = getInputStreamFeeder();
        Thread side = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        byte[] answer = reader.answer(readCommand(commands));
                        if (answer != null) {
                            answers.write(answer);
                            answers.flush();
                        }
                    }
                } catch (IOException closed) {
                    // the socket closed
                }
            }
        }, "reader-bluetooth");
        side.setDaemon(true);
        side.start();
    }

    /**
     * One command: behind its 2-byte length, or a bare AA AA AA 96 69 frame whose length stands
     * in its bytes 5 and 6.
     */
    static byte[] readCommand(DataInputStream in) throws IOException {
        byte[] head = new byte[2];
        in.readFully(head);
        byte[] command;
        if (head[0] == (byte) 0xAA && head[1] == (byte) 0xAA) {
            command = new byte[7];
            in.readFully(command, 2, 5);
            command = CardReader.concat(command, new byte[(command[5] & 0xFF) << 8 | (command[6] & 0xFF)]);
            in.readFully(command, 7, command.length - 7);
        } else {
            command = new byte[CardReader.lengthLE(head, 0)];
            in.readFully(command, 2, command.length - 2);
        }
        command[0] = head[0];
        command[1] = head[1];
        return command;
    }
}
