package com.ralvivan.readcard.idcard;

import android.graphics.Bitmap;

import cn.com.senter.model.IdentityCard;

import com.ralvivan.idcard.driver.control.config.ProtocolUtils;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public final class IdCardParser {
    public static final byte[][] iccidCmds = {
            {-96, -92, 0, 0, 2, 63, 0},
            {-96, -92, 0, 0, 2, 47, -30},
            {-96, -80, 0, 0, 10}
    };
    public static final byte[][] gsmImsiCmds = {
            {-96, -92, 0, 0, 2, 63, 0},
            {-96, -92, 0, 0, 2, 127, 32},
            {-96, -92, 0, 0, 2, 111, 7},
            {-96, -80, 0, 0, 9}
    };
    public static final byte[][] usimImsiCmds = {
            {-96, -92, 0, 0, 2, 63, 0},
            {-96, -92, 0, 0, 2, 127, -16},
            {-96, -64, 0, 0, 22},
            {-96, -92, 0, 0, 2, 111, 7},
            {-96, -80, 0, 0, 9}
    };
    public static final byte[] selectMfCmd = {
            -96, -92, 0, 0, 2, 63, 0
    };
    public static final byte[] initCmdA = {
            18, 0, -86, -86, -86, -106, 105, 0, 11, 6, 0, -1, -14, 0, 0, 0, 0, 0
    };
    public static final byte[] initCmdB = {
            14, 0, -86, -86, -86, -106, 105, 0, 5, 8, 0, -1, 0, 0
    };
    public static final byte[][] readBlockCmds = {
            {0, -92, 0, 0, 2, 96, 17, 64, 1, -6},
            {0, -92, 0, 0, 2, 96, 18, 0, 1, -6},
            {0, -92, 0, 0, 2, 96, 19, 0, 4, -6},
            {0, -92, 0, 0, 2, 96, 33, 0, 4, -6}
    };
    public static final byte[][] readBlockHeaders = {
            {0, -92, 0, 0, 2, 96, 17},
            {0, -92, 0, 0, 2, 96, 18},
            {0, -92, 0, 0, 2, 96, 19},
            {0, -92, 0, 0, 2, 96, 33}
    };
    public static final int[] blockSizes = {320, 256, 1024, 1024};
    public static final byte[] readLen80Cmd = {-128, -80, 0, 0, 80};
    public static final byte[] versionCmd = {12, 0, -86, -86, -86, -106, 105, 2, 0, 9, 0, -1};
    public static final byte[] serialNumberCmd = {12, 0, -86, -86, -86, -106, 105, 2, 0, 10, 0, -1};
    public static final byte[] serialAndVersionCmd = {14, 0, -86, -86, -86, -106, 105, 0, 5, 12, 0, -1, 0, 0};
    public static final byte[] readCmd3 = {14, 0, -86, -86, -86, -106, 105, 5, 0, 3, 0, -1, 0, 0};
    public static final byte[] simStateCmd = {14, 0, -86, -86, -86, -106, 105, 5, 0, 3, 0, -1, 1, 0};
    public static final byte[] cardAidCmd = {13, 0, -86, -86, -86, -106, 105, 0, 4, 0, 0, 65, 69};
    public static final byte[] voltageCmd = {14, 0, -86, -86, -86, -106, 105, 5, 0, 0, 0, -112, 0, 0};
    public static final byte[] allFilesCmd = {14, 0, -86, -86, -86, -106, 105, 2, 0, 11, 0, -1, 0, 0};
    public static final byte[] findCardCmd = {-86, -86, -86, -106, 105, 0, 3, 32, 1, 34};
    public static final byte[] selectCardCmd = {-86, -86, -86, -106, 105, 0, 3, 32, 2, 33};
    public static final byte[] readCardCmd = {-86, -86, -86, -106, 105, 0, 3, 48, 16, 35};

    // Wraps a raw command into a frame: outer length, header, swapped inner length, body.
    public static byte[] frameCommand(byte[] rawCommand) {
        byte[] prefix = {-86, -86, -86, -106, 105};
        byte[] suffix = {6, 0, -1};
        byte[] separator = {0};
        byte[] middle = ProtocolUtils.concat(suffix, rawCommand);
        byte[] inner = ProtocolUtils.concat(middle, separator);
        byte[] lenBytes = ProtocolUtils.shortToBytesLE(inner.length);
        byte[] lenBytesSwapped = ProtocolUtils.concat(lenBytes, inner);
        lenBytesSwapped[0] = lenBytes[1];
        lenBytesSwapped[1] = lenBytes[0];
        byte[] frame = ProtocolUtils.concat(prefix, lenBytesSwapped);
        byte[] outerLen = ProtocolUtils.shortToBytesLE(frame.length + 2);
        return ProtocolUtils.concat(outerLen, frame);
    }

    public static boolean isNoCardResponse(byte[] response) {
        return response != null && response.length == 3 && response[0] == -1 && response[1] == -1 && response[2] == -1 ||
                response != null && response.length == 3 && response[0] == 3 && response[1] == 0 && response[2] == -16;
    }

    public static boolean isErrorResponse(byte[] response) {
        return response != null && response.length == 4 && response[2] == -1 && response[3] == -1;
    }

    public static String decodeIccid(byte[] response) {
        byte[] lenBytes = new byte[2];
        lenBytes[0] = response[0];
        lenBytes[1] = response[1];
        int totalLen = ProtocolUtils.bytesToShortLE(lenBytes);
        if (totalLen < 4 || totalLen > response.length)
            return "";
        byte[] data = Arrays.copyOfRange(response, 2, totalLen - 2);
        String iccid = "";
        if (response[totalLen - 2] == -112 && response[totalLen - 1] == 0) {
            for (int i = 0; i < data.length; i++) {
                String hexStr = String.format("%02X", data[i]);
                String first = hexStr.substring(0, 1);
                String second = hexStr.substring(1, 2);
                iccid = iccid + second + first;
            }
        }
        return iccid;
    }

    public static int getResponseLength(byte[] response) {
        if (response == null)
            return 0;
        if (response.length == 0)
            return 0;
        byte[] lenBytes = new byte[2];
        lenBytes[0] = response[0];
        lenBytes[1] = response[1];
        return ProtocolUtils.bytesToShortLE(lenBytes);
    }

    public static byte[] copyPrefix(byte[] original, int newLength) {
        if (original == null)
            return null;
        byte[] copy = new byte[newLength];
        System.arraycopy(original, 0, copy, 0, newLength);
        return copy;
    }

    public static byte[] extractPayload(byte[] response) {
        byte[] lenBytes = new byte[4];
        lenBytes[0] = response[4];
        lenBytes[1] = response[5];
        lenBytes[2] = response[6];
        lenBytes[3] = response[7];
        int payloadLen = ProtocolUtils.readLengthLE(lenBytes);
        if (payloadLen > 0 && payloadLen <= response.length - 8) {
            byte[] payload = new byte[payloadLen];
            System.arraycopy(response, 8, payload, 0, payloadLen);
            return payload;
        }
        return null;
    }

    public static byte[] wrapWithHeader(byte[] payload) {
        if (payload == null)
            return null;
        byte[] lenBytes = ProtocolUtils.shortToBytesLE(payload.length + 2);
        ByteBuilder builder = ByteBuilder.create();
        builder.append(lenBytes).append(payload);
        return builder.toByteArray();
    }

    public static boolean isLengthValid(byte[] response) {
        if (response == null || response.length < 2)
            return false;
        int expectedLen = getResponseLength(response);
        return expectedLen == response.length;
    }

    // Strips the per-block separator bytes of a chunked response (62 data bytes in the
    // first block, 64 in the following ones) and appends any trailing part that starts
    // with a five-byte marker.
    public static byte[] unpackResponse(byte[] response) {
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(response[1]);
        buffer.put(response[2]);
        short headerLen = buffer.getShort(0);

        int blockCount = headerLen / 64;
        int remainder = headerLen % 64;
        if (remainder > 0)
            ++blockCount;

        int expectedDataLen = Math.max(headerLen - 2, 0);
        int markerPos = 0;

        for (int pos = headerLen + blockCount + 1; pos < response.length && pos + 5 <= response.length; ++pos) {
            if (response[pos] == -86 && response[pos + 1] == -86 && response[pos + 2] == -86
                    && response[pos + 3] == -86 && response[pos + 4] == -86) {
                markerPos = pos;
                break;
            }
            if (response[pos] == -69 && response[pos + 1] == -69 && response[pos + 2] == -69
                    && response[pos + 3] == -69 && response[pos + 4] == -69) {
                markerPos = pos;
                break;
            }
            if (response[pos] == -52 && response[pos + 1] == -52 && response[pos + 2] == -52
                    && response[pos + 3] == -52 && response[pos + 4] == -52) {
                markerPos = pos;
                break;
            }
        }

        if (markerPos != 0) {
            blockCount = markerPos / 65;
            int rem = markerPos % 65;
            if (rem > 0)
                ++blockCount;
        }

        byte[] payload = new byte[expectedDataLen];
        int payloadIdx = 0;
        int srcIdx = 3;

        for (int block = 0; block < blockCount; ++block) {
            if (block == 0) {
                for (int i = 0; i < 62; ++i) {
                    if (payloadIdx == expectedDataLen || srcIdx >= response.length)
                        break;
                    payload[payloadIdx++] = response[srcIdx++];
                }
            } else {
                for (int i = 0; i < 64; ++i) {
                    if (payloadIdx == expectedDataLen || srcIdx >= response.length)
                        break;
                    payload[payloadIdx++] = response[srcIdx++];
                }
            }
            ++srcIdx;
        }

        if (markerPos != 0 && markerPos + blockCount < response.length) {
            byte[] extra = Arrays.copyOfRange(response, markerPos, response.length);
            payload = ProtocolUtils.concat(payload, extra);
        }

        return payload;
    }

    public static IdentityCard parseIdentityCard(byte[] content, int baseOffset) {
        int typeOffset = baseOffset + 248;
        if (content[typeOffset] == 73) {
            return parseNewFormatCard(content, baseOffset);
        } else if (content[typeOffset] == 89) {
            return parseOldFormatCard(content, baseOffset);
        } else if (content[typeOffset] == 74) {
            return parseForeignerCard(content, baseOffset);
        } else {
            return parseChineseCard(content, baseOffset);
        }
    }

    private static IdentityCard parseOldFormatCard(byte[] data, int offset) {
        IdentityCard idCard = new IdentityCard();

        String name = "";
        byte[] nameBytes = new byte[30];
        System.arraycopy(data, offset, nameBytes, 0, 30);
        try {
            name = new String(nameBytes, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        idCard.name = name.trim();

        int pos = offset + 30;
        String gender = "";
        byte[] genderBytes = new byte[2];
        System.arraycopy(data, pos, genderBytes, 0, 2);
        try {
            int genderCode = Integer.parseInt(gender = new String(genderBytes, "UTF-16LE"));
            gender = (genderCode == 1) ? "男" : "女";
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        idCard.gender = gender.trim();

        pos += 2;
        String swapCount = "";
        byte[] swapBytes = new byte[4];
        System.arraycopy(data, pos, swapBytes, 0, 4);
        try {
            swapCount = new String(swapBytes, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        idCard.version = swapCount.trim();

        pos += 4;
        String birth = "";
        byte[] birthBytes = new byte[16];
        System.arraycopy(data, pos, birthBytes, 0, 16);
        try {
            birth = new String(birthBytes, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        idCard.birthday = birth.trim();

        pos += 16;
        String enName = "";
        byte[] enNameBytes = new byte[70];
        System.arraycopy(data, pos, enNameBytes, 0, 70);
        try {
            enName = new String(enNameBytes, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        idCard.enname = enName;

        pos += 70;
        String idNumber = "";
        byte[] idNumberBytes = new byte[36];
        System.arraycopy(data, pos, idNumberBytes, 0, 36);
        try {
            idNumber = new String(idNumberBytes, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        idCard.number = idNumber.trim();

        pos += 36;
        pos += 30;
        String startDate = "";
        byte[] startDateBytes = new byte[16];
        System.arraycopy(data, pos, startDateBytes, 0, 16);
        try {
            startDate = new String(startDateBytes, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        idCard.startDate = startDate.trim();

        pos += 16;
        String endDate = "";
        byte[] endDateBytes = new byte[16];
        System.arraycopy(data, pos, endDateBytes, 0, 16);
        try {
            endDate = new String(endDateBytes, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        idCard.endDate = endDate.trim();

        pos += 16;
        String enNameAlt = "";
        byte[] enNameAltBytes = new byte[22];
        System.arraycopy(data, pos, enNameAltBytes, 0, 22);
        try {
            enNameAlt = new String(enNameAltBytes, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        idCard.ennameBack = enNameAlt;

        pos += 22;
        String country = "";
        byte[] countryBytes = new byte[6];
        System.arraycopy(data, pos, countryBytes, 0, 6);
        try {
            country = new String(countryBytes, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        StringBuilder countrySb = new StringBuilder();
        countrySb.append(country.trim()).append("/").append(ProtocolUtils.getInstance().getCountryName(country.toLowerCase()));
        idCard.ehtnic = countrySb.toString();

        pos += 6;
        String cardType = "";
        byte[] cardTypeBytes = new byte[2];
        System.arraycopy(data, pos, cardTypeBytes, 0, 2);
        try {
            cardType = new String(cardTypeBytes, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        idCard.type = cardType.trim();

        pos += 2;
        String oldRelease = "";
        byte[] oldReleaseBytes = new byte[6];
        System.arraycopy(data, pos, oldReleaseBytes, 0, 6);
        try {
            oldRelease = new String(oldReleaseBytes, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        idCard.oldVerRele = oldRelease.trim();
        idCard.signedBy = "";
        return idCard;
    }

    public static byte[] encodeJpeg(Bitmap bitmap) {
        if (bitmap != null) {
            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bao);
            byte[] bArray = bao.toByteArray();
            try {
                bao.close();
            } catch (Exception e) {
            }
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
            return bArray;
        }
        return null;
    }

    private static IdentityCard parseNewFormatCard(byte[] data, int offset) {
        byte[] temp;
        int i;
        IdentityCard card = new IdentityCard();

        temp = new byte[120];
        for (i = 0; i < 120; i++) temp[i] = data[offset + i];
        String enName = "";
        try {
            enName = new String(temp, "UTF-16LE");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        card.enname = enName.trim();

        temp = new byte[2];
        for (i = 0; i < 2; i++) temp[i] = data[offset + 120 + i];
        String gender = "";
        try {
            int sex = Integer.parseInt(gender = new String(temp, "UTF-16LE"));
            gender = sex == 1 ? "男" : "女";
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        card.gender = gender.trim();

        temp = new byte[30];
        for (i = 0; i < 30; i++) temp[i] = data[offset + 122 + i];
        String number = "";
        try {
            number = new String(temp, "UTF-16LE");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        card.number = number.trim();

        temp = new byte[6];
        for (i = 0; i < 6; i++) temp[i] = data[offset + 152 + i];
        String ethnic = "";
        try {
            ethnic = new String(temp, "UTF-16LE");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        card.ehtnic = ethnic.trim() + "/" + ProtocolUtils.getInstance().getCountryName(ethnic.toLowerCase());

        temp = new byte[30];
        for (i = 0; i < 30; i++) temp[i] = data[offset + 158 + i];
        String name = "";
        try {
            name = new String(temp, "UTF-16LE");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        card.name = name.trim();

        temp = new byte[16];
        for (i = 0; i < 16; i++) temp[i] = data[offset + 188 + i];
        String startDate = "";
        try {
            startDate = new String(temp, "UTF-16LE");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        card.startDate = startDate.trim();

        temp = new byte[16];
        for (i = 0; i < 16; i++) temp[i] = data[offset + 204 + i];
        String endDate = "";
        try {
            endDate = new String(temp, "UTF-16LE");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        card.endDate = endDate.trim();

        temp = new byte[16];
        for (i = 0; i < 16; i++) temp[i] = data[offset + 220 + i];
        String birth = "";
        try {
            birth = new String(temp, "UTF-16LE");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        card.birthday = birth.trim();

        temp = new byte[4];
        for (i = 0; i < 4; i++) temp[i] = data[offset + 236 + i];
        String version = "";
        try {
            version = new String(temp, "UTF-16LE");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        card.version = version.trim();

        temp = new byte[8];
        for (i = 0; i < 8; i++) temp[i] = data[offset + 240 + i];
        String signedBy = "";
        try {
            signedBy = new String(temp, "UTF-16LE");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        card.signedBy = signedBy.trim();

        temp = new byte[2];
        for (i = 0; i < 2; i++) temp[i] = data[offset + 248 + i];
        String type = "";
        try {
            type = new String(temp, "UTF-16LE");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        card.type = type.trim();
        return card;
    }

    private static IdentityCard parseChineseCard(byte[] data, int offset) {
        byte[] temp;
        int i;
        String str = "";
        IdentityCard retCard = new IdentityCard();

        temp = new byte[30];
        for (i = 0; i < 30; i++) temp[i] = data[offset + i];
        try {
            str = new String(temp, "UTF-16LE");
            int indexOf = str.indexOf("\u0000");
            if (indexOf > 0) str = str.substring(0, str.indexOf("\u0000"));
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        retCard.name = str.trim();

        temp = new byte[2];
        for (i = 0; i < 2; i++) temp[i] = data[offset + 30 + i];
        try {
            switch (Integer.parseInt(str = new String(temp, "UTF-16LE"))) {
                case 0:
                    str = "未知";
                    break;
                case 1:
                    str = "男";
                    break;
                case 2:
                    str = "女";
                    break;
                default:
                    str = ProtocolUtils.bytesToHex(temp);
                    break;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            str = ProtocolUtils.bytesToHex(temp);
        } catch (Exception e2) {
            e2.printStackTrace();
            str = ProtocolUtils.bytesToHex(temp);
        }
        retCard.gender = str.trim();

        temp = new byte[4];
        for (i = 0; i < 4; i++) temp[i] = data[offset + 32 + i];
        try {
            int nationCode = Integer.parseInt(str = new String(temp, "UTF-16LE"));
            String nationName = "";
            switch (nationCode) {
                case 1: nationName = "汉"; break;
                case 2: nationName = "蒙古"; break;
                case 3: nationName = "回"; break;
                case 4: nationName = "藏"; break;
                case 5: nationName = "维吾尔"; break;
                case 6: nationName = "苗"; break;
                case 7: nationName = "彝"; break;
                case 8: nationName = "壮"; break;
                case 9: nationName = "布依"; break;
                case 10: nationName = "朝鲜"; break;
                case 11: nationName = "满"; break;
                case 12: nationName = "侗"; break;
                case 13: nationName = "瑶"; break;
                case 14: nationName = "白"; break;
                case 15: nationName = "土家"; break;
                case 16: nationName = "哈尼"; break;
                case 17: nationName = "哈萨克"; break;
                case 18: nationName = "傣"; break;
                case 19: nationName = "黎"; break;
                case 20: nationName = "傈僳"; break;
                case 21: nationName = "佤"; break;
                case 22: nationName = "畲"; break;
                case 23: nationName = "高山"; break;
                case 24: nationName = "拉祜"; break;
                case 25: nationName = "水"; break;
                case 26: nationName = "东乡"; break;
                case 27: nationName = "纳西"; break;
                case 28: nationName = "景颇"; break;
                case 29: nationName = "柯尔克孜"; break;
                case 30: nationName = "土"; break;
                case 31: nationName = "达斡尔"; break;
                case 32: nationName = "仫佬"; break;
                case 33: nationName = "羌"; break;
                case 34: nationName = "布朗"; break;
                case 35: nationName = "撒拉"; break;
                case 36: nationName = "毛南"; break;
                case 37: nationName = "仡佬"; break;
                case 38: nationName = "锡伯"; break;
                case 39: nationName = "阿昌"; break;
                case 40: nationName = "普米"; break;
                case 41: nationName = "塔吉克"; break;
                case 42: nationName = "怒"; break;
                case 43: nationName = "乌孜别克"; break;
                case 44: nationName = "俄罗斯"; break;
                case 45: nationName = "鄂温克"; break;
                case 46: nationName = "德昂"; break;
                case 47: nationName = "保安"; break;
                case 48: nationName = "裕固"; break;
                case 49: nationName = "京"; break;
                case 50: nationName = "塔塔尔"; break;
                case 51: nationName = "独龙"; break;
                case 52: nationName = "鄂伦春"; break;
                case 53: nationName = "赫哲"; break;
                case 54: nationName = "门巴"; break;
                case 55: nationName = "珞巴"; break;
                case 56: nationName = "基诺"; break;
                case 59: nationName = "穿青人"; break;
                case 60: nationName = "イ革家族"; break;
                case 97: nationName = "其他"; break;
                case 98: nationName = "外国血统中国籍人士"; break;
                default: nationName = ""; break;
            }
            if (nationName.length() == 0) {
                nationName = ProtocolUtils.bytesToHex(temp);
            }
            str = nationName;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            str = ProtocolUtils.bytesToHex(temp);
        } catch (Exception e2) {
            e2.printStackTrace();
            str = ProtocolUtils.bytesToHex(temp);
        }
        retCard.ehtnic = str.trim();

        temp = new byte[16];
        for (i = 0; i < 16; i++) temp[i] = data[offset + 36 + i];
        str = "";
        try {
            str = new String(temp, "UTF-16LE");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        retCard.birthday = str.trim();

        temp = new byte[70];
        for (i = 0; i < 70; i++) temp[i] = data[offset + 52 + i];
        str = "";
        try {
            str = new String(temp, "UTF-16LE");
            int indexOf = str.indexOf("\u0000");
            if (indexOf > 0) str = str.substring(0, str.indexOf("\u0000"));
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        retCard.address = str.trim().replace(" ", "");

        temp = new byte[36];
        for (i = 0; i < 36; i++) temp[i] = data[offset + 122 + i];
        str = "";
        try {
            str = new String(temp, "UTF-16LE");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        retCard.number = str.trim();

        temp = new byte[30];
        for (i = 0; i < 30; i++) temp[i] = data[offset + 158 + i];
        str = "";
        try {
            str = new String(temp, "UTF-16LE");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        retCard.signedBy = str.trim();

        temp = new byte[16];
        for (i = 0; i < 16; i++) temp[i] = data[offset + 188 + i];
        str = "";
        try {
            str = new String(temp, "UTF-16LE");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        retCard.startDate = str.trim();

        temp = new byte[16];
        for (i = 0; i < 16; i++) temp[i] = data[offset + 204 + i];
        str = "";
        try {
            str = new String(temp, "UTF-16LE");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        retCard.endDate = str.trim();

        retCard.enname = "";
        retCard.type = "";
        return retCard;
    }

    private static IdentityCard parseForeignerCard(byte[] data, int offset) {
        byte[] temp;
        int i;
        String str = "";
        IdentityCard retCard = new IdentityCard();

        temp = new byte[30];
        for (i = 0; i < 30; i++) temp[i] = data[offset + i];
        try {
            str = new String(temp, "UTF-16LE");
            int indexOf = str.indexOf("\u0000");
            if (indexOf > 0) str = str.substring(0, str.indexOf("\u0000"));
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        retCard.name = str.trim();

        temp = new byte[2];
        for (i = 0; i < 2; i++) temp[i] = data[offset + 30 + i];
        str = "";
        try {
            int sex = Integer.parseInt(str = new String(temp, "UTF-16LE"));
            str = sex == 1 ? "男" : "女";
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        retCard.gender = str.trim();

        retCard.ehtnic = "";

        temp = new byte[16];
        for (i = 0; i < 16; i++) temp[i] = data[offset + 36 + i];
        str = "";
        try {
            str = new String(temp, "UTF-16LE");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        retCard.birthday = str.trim();

        temp = new byte[70];
        for (i = 0; i < 70; i++) temp[i] = data[offset + 52 + i];
        str = "";
        try {
            str = new String(temp, "UTF-16LE");
            int indexOf = str.indexOf("\u0000");
            if (indexOf > 0) str = str.substring(0, str.indexOf("\u0000"));
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        retCard.address = str.trim().replace(" ", "");

        temp = new byte[36];
        for (i = 0; i < 36; i++) temp[i] = data[offset + 122 + i];
        str = "";
        try {
            str = new String(temp, "UTF-16LE");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        retCard.number = str.trim();

        temp = new byte[30];
        for (i = 0; i < 30; i++) temp[i] = data[offset + 158 + i];
        str = "";
        try {
            str = new String(temp, "UTF-16LE");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        retCard.signedBy = str.trim();

        temp = new byte[16];
        for (i = 0; i < 16; i++) temp[i] = data[offset + 188 + i];
        str = "";
        try {
            str = new String(temp, "UTF-16LE");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        retCard.startDate = str.trim();

        temp = new byte[16];
        for (i = 0; i < 16; i++) temp[i] = data[offset + 204 + i];
        str = "";
        try {
            str = new String(temp, "UTF-16LE");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        retCard.endDate = str.trim();

        retCard.enname = "";

        temp = new byte[18];
        for (i = 0; i < 18; i++) temp[i] = data[offset + 220 + i];
        str = "";
        try {
            str = new String(temp, "UTF-16LE");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        retCard.passnumber = str.trim();

        temp = new byte[4];
        for (i = 0; i < 4; i++) temp[i] = data[offset + 238 + i];
        str = "";
        try {
            str = new String(temp, "UTF-16LE");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        retCard.numberofissue = str.trim();

        temp = new byte[2];
        for (i = 0; i < 2; i++) temp[i] = data[offset + 248 + i];
        str = "";
        try {
            str = new String(temp, "UTF-16LE");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        retCard.type = str.trim();
        return retCard;
    }

    public static byte[] buildPacket(byte[] data) {
        byte[] packet = new byte[13 + data.length];
        byte[] lenBytes = ByteBuilder.longToBytes(packet.length, 2);
        packet[0] = lenBytes[0];
        packet[1] = lenBytes[1];
        packet[2] = -86;
        packet[3] = -86;
        packet[4] = -86;
        packet[5] = -106;
        packet[6] = 105;
        lenBytes = ByteBuilder.longToReversedBytes(4 + data.length, 2);
        packet[7] = lenBytes[0];
        packet[8] = lenBytes[1];
        packet[9] = -86;
        packet[10] = 0;
        packet[11] = -1;
        for (int i = 0; i < data.length; i++) {
            packet[12 + i] = data[i];
        }
        packet[packet.length - 1] = 0;
        return packet;
    }
}
