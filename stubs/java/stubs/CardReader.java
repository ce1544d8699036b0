/*
 * Answers each command the SDK sends through the transports with bytes built from fields the tests
 * set, and records every command for received(). Only the reader in the static plugged field is
 * reachable, and answer is synchronized on it, which tests use to stall the reader. Commands that
 * start with the AA AA AA 96 69 head go to samCommand, which routes SIM APDUs and Type A packets
 * by the code at index 7; any other bytes are treated as ID card APDUs.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for a card reader with a card on it. The reader is a device and is not rebuilt: this
 * plain stand-in answers the SDK's commands from what its caller gives it (the reader's serial
 * number, an ID card's files, a SIM card's files, an M1 or Ultralight card's blocks) and keeps the
 * commands it was sent. Its transport sides (ReaderBluetoothSocket, ReaderUsbConnection,
 * ReaderNfcTag, ReaderGatt and STIDCardDriver's stand-in) hand it what the SDK writes.
 */
public final class CardReader {

    private static final byte[] SAM_HEAD = {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69};
    private static final byte[] NO_CARD = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
    private static final byte[] OK = {(byte) 0x90, 0x00};
    private static final int[] FILE_IDS = {0x11, 0x12, 0x13, 0x21};
    private static final int[] FILE_SIZES = {320, 256, 1024, 1024};

    private static volatile CardReader plugged;

    private final String serial;
    private final int version;
    private final List<byte[]> received = new ArrayList<>();

    private byte[][] idFiles;
    private int selectedFile;

    public String firmware = "01.0003";
    public byte[] deviceNumber = {0x12, 0x34, 0x56, 0x78};
    public int voltage = 400;
    public int simState = 1;
    /** How many bytes of each status frame reach the link, as from a reader whose answers break off; 0 for all. */
    public int statusFrameBytes = 0;

    private Map<String, byte[]> simFiles;
    private String selectedSimFile = "";
    public final Map<String, Integer> simStatus = new HashMap<>();

    public int typeAStatus = 0;
    public byte[] typeAUid = {0x01, 0x02, 0x03, 0x04};
    public final byte[][] m1Blocks = new byte[64][16];
    public final byte[][] ulPages = new byte[16][4];

    /**
     * @param serial  the 14-character serial number, such as "710BM-12345678"
     * @param version 3 for a reader that answers its version with its serial and reads all files
     *                at once, 2 for an older one
     */
    public CardReader(String serial, int version) {
        this.serial = serial;
        this.version = version;
    }

    /** Lays an ID card on the reader: its text file (256 bytes) and photo file (1024 bytes). */
    public synchronized CardReader putIdCard(byte[] text, byte[] photo) {
        idFiles = new byte[][]{new byte[FILE_SIZES[0]], Arrays.copyOf(text, 256), Arrays.copyOf(photo, 1024),
                new byte[FILE_SIZES[3]]};
        return this;
    }

    /** Puts a SIM card in: its ICCID file (2FE2, 10 bytes) and IMSI file (6F07, 9 bytes). */
    public synchronized CardReader putSim(byte[] iccid, byte[] imsi) {
        simFiles = new HashMap<>();
        simFiles.put("2FE2", iccid.clone());
        simFiles.put("6F07", imsi.clone());
        return this;
    }

    public synchronized void removeCards() {
        idFiles = null;
        simFiles = null;
    }

    /** Makes this the reader that the transport sides reach. */
    public CardReader plugIn() {
        plugged = this;
        return this;
    }

    public static void unplug() {
        plugged = null;
    }

    public static CardReader plugged() {
        return plugged;
    }

    public synchronized List<byte[]> received() {
        return new ArrayList<>(received);
    }

    /** Called by STIDCardDriver's stand-in for each command of the terminal's driver. */
    static byte[] driverCommand(byte[] command) {
        CardReader reader = plugged;
        return reader == null ? null : reader.answer(command);
    }

    /**
     * The reader's answer to one command, in the framing it came in: behind a 2-byte length (low
     * byte first, counting itself) when the command had one, as it is otherwise; null when the
     * reader doesn't answer.
     */
    public synchronized byte[] answer(byte[] command) {
        received.add(command.clone());
        boolean framed = command.length >= 2 && lengthLE(command, 0) == command.length;
        byte[] body = framed ? Arrays.copyOfRange(command, 2, command.length) : command;
        boolean sam = startsWith(body, SAM_HEAD) && body.length > 9;
        byte[] reply = sam ? samCommand(body) : idCardApdu(body);
        if (statusFrameBytes > 0 && reply != null && startsWith(reply, SAM_HEAD)) {
            return Arrays.copyOf(reply, Math.min(reply.length, statusFrameBytes));
        }
        // read-all answers its files each behind its own length
        if (reply == null || reply == NO_CARD || !framed || (sam && body[7] == 0x0B)) {
            return reply == null ? null : reply.clone();
        }
        return withLength(reply);
    }

    private byte[] samCommand(byte[] b) {
        int code = b[7] & 0xFF;
        if (code == 0x06) {
            return simApdu(Arrays.copyOfRange(b, 10, b.length - 1));
        }
        if (code == 0xAA) {
            return typeA(Arrays.copyOfRange(b, 10, b.length - 1));
        }
        if (b.length > 16) {
            return null;
        }
        switch (code) {
            case 0x20:
                if (b[8] == 0x01) {
                    return idFiles != null ? samFrame(0x9F, new byte[4]) : samFrame(0x80, new byte[0]);
                }
                return idFiles != null ? samFrame(0x90, new byte[8]) : samFrame(0x81, new byte[0]);
            case 0x30:
                return idFiles != null ? decodedFrame() : samFrame(0x41, new byte[0]);
            case 0x0C:
                return version == 3 ? concat(serial.getBytes(), "1.0".getBytes()) : serial.getBytes();
            case 0x0A:
                return serial.getBytes();
            case 0x09:
                return firmware.getBytes();
            case 0x0B:
                return readAll();
            case 0x03:
                return new byte[]{(byte) simState};
            case 0x00:
                if ((b[9] & 0xFF) == 0x41) {
                    return deviceNumber.clone();
                }
                return (b[9] & 0xFF) == 0x90 ? new byte[]{(byte) (voltage >> 8), (byte) voltage} : null;
            default:
                return null;
        }
    }

    /** The reader's status frame: AA AA AA 96 69, length, 00 00 status, data, check byte. */
    private static byte[] samFrame(int status, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(SAM_HEAD, 0, SAM_HEAD.length);
        int len = 3 + data.length + 1;
        out.write(len >> 8);
        out.write(len);
        out.write(0);
        out.write(0);
        out.write(status);
        out.write(data, 0, data.length);
        out.write(0);
        return withCheckByte(out.toByteArray());
    }

    private static byte[] withCheckByte(byte[] frame) {
        byte check = 0;
        for (int i = 5; i < frame.length - 1; i++) {
            check ^= frame[i];
        }
        frame[frame.length - 1] = check;
        return frame;
    }

    /** The 702 reader's one-shot read: the card's text and photo in one decoded frame. */
    private byte[] decodedFrame() {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(0x01);
        data.write(0x00);
        data.write(0x04);
        data.write(0x00);
        if (version == 3) {
            data.write(0);
            data.write(0);
        }
        data.write(idFiles[1], 0, 256);
        data.write(idFiles[2], 0, 1024);
        return samFrame(0x90, data.toByteArray());
    }

    /** All four files, each behind its 2-byte length. */
    private byte[] readAll() {
        if (idFiles == null) {
            return NO_CARD;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] file : idFiles) {
            byte[] block = withLength(file);
            out.write(block, 0, block.length);
        }
        return out.toByteArray();
    }

    private byte[] idCardApdu(byte[] b) {
        if (idFiles == null) {
            return NO_CARD;
        }
        if (b.length >= 7 && b[0] == 0 && b[1] == (byte) 0xA4 && b[5] == 0x60) {
            for (int i = 0; i < FILE_IDS.length; i++) {
                if ((b[6] & 0xFF) == FILE_IDS[i]) {
                    selectedFile = i;
                    return b.length == 7 ? OK : concat(idFiles[i], OK);
                }
            }
            return new byte[]{0x6A, (byte) 0x82};
        }
        if (b.length == 5 && b[0] == (byte) 0x80 && b[1] == (byte) 0xB0) {
            int offset = (b[2] & 0xFF) << 8 | (b[3] & 0xFF);
            byte[] file = idFiles[selectedFile];
            int end = Math.min(file.length, offset + (b[4] & 0xFF));
            return concat(Arrays.copyOfRange(file, Math.min(offset, end), end), OK);
        }
        return new byte[]{0x6D, 0x00};
    }

    private byte[] simApdu(byte[] apdu) {
        if (simFiles == null) {
            return NO_CARD;
        }
        String ins = hex(apdu, 0, 2);
        if ("A0A4".equals(ins)) {
            selectedSimFile = hex(apdu, 5, 2);
            return new byte[]{(byte) 0x9F, 0x16};
        }
        if ("A0B0".equals(ins)) {
            byte[] file = simFiles.get(selectedSimFile);
            if (file == null) {
                return new byte[]{(byte) 0x94, 0x04};
            }
            byte[] data = new byte[apdu[4] & 0xFF];
            Arrays.fill(data, (byte) 0xFF);
            System.arraycopy(file, 0, data, 0, Math.min(file.length, data.length));
            return concat(data, OK);
        }
        if ("A0C0".equals(ins)) {
            return concat(new byte[apdu[4] & 0xFF], OK);
        }
        Integer status = simStatus.get(ins);
        if (status != null) {
            return new byte[]{(byte) (status >> 8), (byte) (int) status};
        }
        return OK;
    }

    private byte[] typeA(byte[] data) {
        int cmd = data[0] & 0xFF;
        byte[] payload = new byte[0];
        if (typeAStatus == 0) {
            if (cmd == 0x30) {
                payload = concat(new byte[]{0x04, 0x00, (byte) typeAUid.length}, concat(typeAUid, new byte[]{0x08}));
            } else if (cmd == 0x33) {
                payload = data[2] == 0x0F ? m1Blocks[data[1]].clone() : ulPages[data[1]].clone();
            } else if (cmd == 0x34) {
                ulPages[data[1]] = Arrays.copyOfRange(data, 2, 6);
            } else if (cmd == 0x35 && data[1] == 0) {
                m1Blocks[data[2]] = Arrays.copyOfRange(data, 3, 19);
            }
        }
        return concat(new byte[]{(byte) cmd, (byte) typeAStatus}, payload);
    }

    static int lengthLE(byte[] b, int at) {
        return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8;
    }

    static byte[] withLength(byte[] payload) {
        int len = payload.length + 2;
        return concat(new byte[]{(byte) len, (byte) (len >> 8)}, payload);
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    private static boolean startsWith(byte[] b, byte[] head) {
        return b.length >= head.length && Arrays.equals(Arrays.copyOf(b, head.length), head);
    }

    private static String hex(byte[] b, int at, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = at; i < at + len && i < b.length; i++) {
            sb.append(String.format("%02X", b[i]));
        }
        return sb.toString();
    }
}
