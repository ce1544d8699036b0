/*
 * Drives a card reader on serial port /dev/ttyMSM2 at 19200 baud. connect switches on two sysfs
 * power flags, waits, opens the port and sends a reset frame, and transceive then exchanges 0x38
 * frames. Each frame is 0xAA 0x66, a two-byte length, a command byte, data in which every 0xAA is
 * followed by 0x00, and an additive checksum. readFrame strips the escape zeros from replies.
 * connect fills fd, input and output together and disconnect nulls all three, but isConnected
 * checks only fd.
 */
package com.ralvivan.readcard.ble;

import android.os.SystemClock;

import com.ralvivan.readcard.idcard.ByteBuilder;
import com.ralvivan.readcard.idcard.IdCardParser;
import com.ralvivan.support.serialport.util.SPSupport;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * 串口 /dev/ttyMSM2
 */

public final class SerialMsmReader extends Connection {
    private FileDescriptor fd;
    private InputStream input;
    private OutputStream output;

    @Override
    public final boolean connect() {
        // Each flag write must succeed or connect returns false at once; a flag that was already
        // set stays on.
        boolean rs1 = writeFlag("/sys/senter_ctrl/3v3_en", true);
        if (!rs1) return false;

        boolean rs2 = writeFlag("/sys/senter_ctrl/back_5v_en", true);
        if (!rs2) return false;

        SystemClock.sleep(400);

        try {
            // A descriptor left from an earlier connect is closed before the port is reopened.
            if (fd != null) SPSupport.close(fd);

            fd = SPSupport.open("/dev/ttyMSM2", 19200);

            // When open yields null, isConnected stays false but both power flags remain on.
            if (fd == null) return false;

            input = new FileInputStream(fd);
            output = new FileOutputStream(fd);

            // Waits 50 ms after opening before the reset frame; connect returns true once the port
            // is open, whatever resetReader reports.
            SystemClock.sleep(50);

            resetReader();

            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public final boolean isConnected() {
        return fd != null;
    }

    @Override
    public final void disconnect() {
        // Returns at once when no port is open. Otherwise it closes the streams, then the
        // descriptor, and then switches both power flags off.
        if (fd == null) return;

        if (input != null) {
            try {
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (output != null) {
            try {
                output.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        SPSupport.close(fd);

        writeFlag("/sys/senter_ctrl/3v3_en", false);
        writeFlag("/sys/senter_ctrl/back_5v_en", false);

        // After this, transceive throws because output is null, and isConnected reports false.
        output = null;
        input = null;
        fd = null;
    }

    @Override
    public final void enableIntervalCheck() {
    }

    @Override
    public final void disableIntervalCheck() {

    }

    /**
     * Always waits up to 4 s for a reply, regardless of waitRsp and responseSizeType; throws when no
     * complete reply frame arrives.
     */
    @Override
    public final byte[] transceive(byte[] send, boolean waitRsp, int responseSizeType) throws IOException {
        // The guard is on output alone, which is null whenever connect failed before creating the
        // streams.
        if (output == null) {
            throw new IOException("请检测串口连接状态");
        }

        // A null command is answered with null and nothing is written.
        if (send == null) return null;

        // Commands accepted by IdCardParser.isLengthValid lose their first two bytes before
        // framing.
        if (IdCardParser.isLengthValid(send)) {
            send = Arrays.copyOfRange(send, 2, send.length);
        }


        byte[] recv = sendData(send);

        if (recv == null) {
            throw new IOException("接收不到返回数据");
        }

        // An empty result comes from a reply whose command byte was not 0x38; it is replaced by
        // the fixed bytes 03 00 F0.
        if (recv.length == 0) {
            recv = new byte[]{0x03, 0x00, (byte) 0xF0};
        } else {
            // A non-empty payload gets a longToBytes prefix of its size plus 2, so 4 payload bytes
            // get a prefix encoding 6.
            ByteBuilder builder = ByteBuilder.create();
            builder.append(ByteBuilder.longToBytes(recv.length + 2, 2));
            builder.append(recv);
            recv = builder.toByteArray();
        }


        return recv;
    }

    @Override
    public final void reset() {
    }

    @Override
    public final void abort(byte[] packet) {
    }



    /*
     * reader
     */

    private boolean resetReader() {
        try {
            // This builds command 0x37 with data byte 0x50, which gives a length field of 4 and a
            // checksum of 0x04 + 0x37 + 0x50 = 0x8B in a seven-byte frame.
            byte[] frame = buildFrame((byte) 0x37, new byte[]{0x50});
            output.write(frame);
            output.flush();

            byte[] recv = readFrame(4000);


            // Success needs a reply of at least 6 bytes with 0x37 at index 4.
            if (recv == null || recv.length < 6) {
                return false;
            }

            if (recv[4] != (byte) 0x37) {
                return false;
            }

            return true;

        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    private byte[] sendData(byte[] data) {
        try {
            ByteBuilder builder = ByteBuilder.create();
            // The data sent under command 0x38 is the byte 0x05 followed by the command.
            builder.append((byte) 0x05);
            builder.append(data);
            byte[] frame = buildFrame((byte) 0x38, builder.toByteArray());
            output.write(frame);
            output.flush();

            byte[] recv = readFrame(4000);


            // Timeouts, read errors and replies under 6 bytes all return null, which transceive
            // turns into an IOException.
            if (recv == null || recv.length < 6) {
                return null;
            }

            if (recv[4] != (byte) 0x38) {
                return new byte[0];
            }
            // The result is bytes 5 through length-2 of the reply, without header, length, command
            // and checksum; a 10-byte reply gives 4 bytes.
            byte[] ret = new byte[recv.length - 6];
            for (int i = 0; i < ret.length; i++) {
                ret[i] = recv[5 + i];
            }
            return ret;

        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private byte[] buildFrame(byte cmd, byte[] data/* 不包含转义 */) {
        int len = 0;
        if (data != null) len = data.length;

        // 转义
        data = escape(data);

        // The frame is sized by the escaped data length, but the length field uses the unescaped
        // len plus 3.
        int length = 0;
        if (data != null) length = data.length;

        byte[] frame = new byte[6 + length];

        // 头部
        frame[0] = (byte) 0xAA;
        frame[1] = (byte) 0x66;

        // 长度
        byte[] bLen = ByteBuilder.longToReversedBytes(len + 3, 2);
        frame[2] = bLen[0];
        frame[3] = bLen[1];

        // 命令字
        frame[4] = cmd;

        // 数据
        for (int i = 0; i < length; i++)
            frame[5 + i] = data[i];

        // 校验
        byte check = 0;
        // The checksum adds the two length bytes, the command byte and the escaped data with 8-bit
        // wraparound, and it is stored as the last byte.
        for (int i = 0; i < 3 + length; i++) {
            check += frame[2 + i];
        }
        frame[frame.length - 1] = check;

        // A checksum of 0xAA is followed by 0x00, matching how data bytes are escaped.
        if (check == (byte) 0xAA) {
            frame = ByteBuilder.concat(frame, new byte[]{0});
        }

        return frame;
    }


    // 读取一帧完整数据，超时或出错返回 null
    private byte[] readFrame(long timeout) {
        byte[] buffer = null;
        int count = 0;
        long tMax = SystemClock.elapsedRealtime() + timeout;
        int start = -1;

        // Checks available() until the deadline, sleeping 5 ms on each empty poll, so no reply
        // costs the whole timeout.
        while (SystemClock.elapsedRealtime() <= tMax) {
            try {
                int avail = input.available();
                if (avail == 0) {
                    SystemClock.sleep(5);
                    continue;
                }

                if (avail < 0) {
                    return null;
                }

                byte[] temp = new byte[avail];
                int size = input.read(temp);
                if (size <= 0) continue;

                // Before a 0xAA has been seen, chunks lacking one are discarded and leading bytes
                // are trimmed; later chunks are appended in full.
                if (start == -1) {
                    for (int i = 0; i < size; i++) {
                        if (temp[i] == (byte) 0xAA) {
                            start = i;
                            break;
                        }
                    }

                    if (start == -1) continue;

                    temp = Arrays.copyOfRange(temp, start, size);
                    buffer = ByteBuilder.concat(buffer, temp);
                    count += size - start;
                } else {
                    buffer = ByteBuilder.concat(buffer, temp);
                    count += size;
                }

                if (buffer == null || buffer.length < 4) continue;

                if (buffer[0] == (byte) 0xAA) {
                    // A second header byte of 0x66 or 0x55 is accepted.
                    if (buffer[1] == (byte) 0x66 || buffer[1] == (byte) 0x55) {
                        // The length field plus 3 gives the frame size from 0xAA to the checksum;
                        // a field of 5 needs count to reach 8.
                        int len = ByteBuilder.bytesToUnsignedInt(new byte[]{buffer[2], buffer[3]});
                        len = len + 3;

                        if (count >= len) {
                            // Escape zeros are stripped only once the count check passes.
                            return recoverFromEscape(buffer);
                        }
                    }
                }
            } catch (Exception e) {
                // Every exception, including one from available or read, gives null, just as a
                // timeout does.
                return null;
            }
        }

        return null;
    }

    private byte[] escape(byte[] data) {
        if (data == null || data.length == 0) return data;

        ByteBuilder builder = ByteBuilder.create();
        for (int i = 0; i < data.length; i++) {
            builder.append(data[i]);
            // Inserts 0x00 after each 0xAA, so {01, AA} becomes {01, AA, 00}.
            if (data[i] == (byte) 0xAA) {
                builder.append((byte) 0);
            }
        }
        data = builder.toByteArray();
        return data;
    }

    private byte[] recoverFromEscape(byte[] data) {
        if (data == null || data.length == 0) return data;

        ByteBuilder builder = ByteBuilder.create();
        for (int i = 0; i < data.length; i++) {
            // A zero that directly follows 0xAA is skipped; the first byte is always kept.
            if (i != 0 && data[i] == 0 && data[i - 1] == (byte) 0xAA) continue;
            builder.append(data[i]);
        }
        data = builder.toByteArray();
        return data;
    }

    /**
     * Writes the text "1" or "0" to the path and reports false if an IOException occurs.
     */
    private static boolean writeFlag(String filepath, boolean flag) {
        try {
            FileOutputStream output = new FileOutputStream(filepath);
            output.write((flag ? "1" : "0").getBytes());
            output.close();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }
}
