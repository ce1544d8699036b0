/*
 * Converts between byte arrays and integers and collects bytes in a chainable builder. create()
 * supplies a builder whose buffer gathers each append() until toByteArray() copies it out.
 */
package com.ralvivan.readcard.idcard;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ByteBuilder {

    private ByteBuilder() {
    }

    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    // 按高位在前拼接为整数，不足4字节时高位补零
    private static final Integer bytesToInteger(byte... raw) {

        if (raw == null) {
            return null;
        }

        if (raw.length > 4) {
            throw new IllegalArgumentException();
        }

        // Example: raw {0x01, 0x02} gives offset 2, so bytes becomes {0, 0, 1, 2} and the result
        // is 258.
        final byte[] bytes = new byte[4];

        final int offset = bytes.length - raw.length;

        for (int i = 0; i < raw.length; i++) {

            bytes[offset + i] = raw[i];

        }

        // Masking with 0xFF stops sign extension, so byte 0x80 adds 128, not -128.
        return (bytes[0] & 0xFF) << 24 | (bytes[1] & 0xFF) << 16
                | (bytes[2] & 0xFF) << 8 | (bytes[3] & 0xFF);
    }


    /***
     * 将字节转换为自然数值
     */
    public static final int bytesToUnsignedInt(byte... src) {

        if (src == null) {
            throw new IllegalArgumentException();
        }

        if (src.length > 4) {
            throw new IllegalArgumentException();
        }

        // A single byte is masked directly, so 0xFF gives 255. Longer input goes through
        // bytesToInteger.
        if (src.length == 1) {

            return src[0] & 0xFF;

        } else {

            final byte[] bytes = new byte[src.length];

            for (int i = 0; i < bytes.length; i++) {

                bytes[i] = src[i];

            }

            return bytesToInteger(bytes);

        }
    }

    /***
     * 将一个自然数转换为指定长度的的字节数组，低位在前
     */
    public static final byte[] longToBytes(long data, int length) {

        if (length < 0) {
            throw new IllegalArgumentException();
        }

        if (length == 0) {
            return new byte[0];
        }

        byte[] result = new byte[length];

        for (int i = 0; i < result.length; i++) {

            // i << 3 gives the bit shifts 0, 8, 16 and so on, so data 0x1234 with length 3 yields
            // {0x34, 0x12, 0x00}.
            result[i] = (byte) (data >> (i << 3));
        }

        return result;
    }

    /***
     * 将一个自然数转换为2字节的逆置字节数组,高位在前
     */
    public static final byte[] longToReversedBytes(long data, int length) {

        // Example: 0x1234 becomes {0x34, 0x12} here and {0x12, 0x34} after the reversal below.
        byte[] result = longToBytes(data, 2);

        final byte[] src = result;

        result = new byte[result.length];

        for (int i = 0; i < src.length; i++) {

            result[i] = src[src.length - 1 - i];

        }

        return result;
    }

    /***
     * 合并两个数组
     */
    public static byte[] concat(byte[] bytes1, byte[] bytes2) {

        // When one side is null or empty, the other array itself is returned, not a copy. Two
        // nulls give null.
        if (bytes1 == null || bytes1.length <= 0) {
            return bytes2;
        }

        if (bytes2 == null || bytes2.length <= 0) {
            return bytes1;
        }

        byte[] bytes = new byte[bytes1.length + bytes2.length];

        for (int i = 0; i < bytes1.length + bytes2.length; i++) {

            if (i < bytes1.length) {

                bytes[i] = bytes1[i];

            } else {

                bytes[i] = bytes2[i - bytes1.length];

            }
        }

        return bytes;
    }

    /**
     * 返回一个 字节构造器
     */
    public static final ByteBuilder create() {

        return new ByteBuilder();
    }


    /***
     * 向缓冲区中写入字节数组
     */
    public ByteBuilder append(byte... data) {

        if (data == null) {
            return this;
        }

        // The catch is needed because OutputStream.write(byte[]) declares IOException. A failure
        // is only printed, and the builder is still returned.
        try {

            buffer.write(data);

        } catch (IOException e) {

            e.printStackTrace();

        }

        return this;
    }

    /***
     * 获取缓冲区的内容
     */
    public byte[] toByteArray() {

        // Returns a copy, and the buffer keeps its bytes, so later appends extend the same
        // content.
        return buffer.toByteArray();
    }
}
