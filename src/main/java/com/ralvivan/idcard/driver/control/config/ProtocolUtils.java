/*
 * Low-level helpers for a card-reader protocol: little-endian short encoding and decoding, hex
 * formatting of byte arrays, array concatenation, a lookup from lowercase three-letter codes to
 * Chinese country names, and one blocking TCP request/response exchange. sendTcpRequest writes a
 * request, reads a 6- or 8-byte header through readResponse, decodes the payload length with
 * readLengthLE, keeps reading until that many bytes have arrived, and returns the payload without
 * its header. The country map is a static field that only the private constructor fills, so
 * getInstance must run once before getCountryName is called. The other methods keep no state.
 */
package com.ralvivan.idcard.driver.control.config;

import android.os.SystemClock;
import android.os.SystemProperties;

import com.ralvivan.readcard.idcard.ByteBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class ProtocolUtils {
    /**
     * Shared by every caller of getCountryName; it stays null until getInstance first constructs
     * the instance.
     */
    private static volatile Map<String, String> countryNames;
    /**
     * Created lazily by getInstance; the object has no fields of its own, so building it matters
     * only because the constructor fills countryNames.
     */
    private static ProtocolUtils instance;

    /**
     * Needs at least two bytes; only bytes[0] and bytes[1] are read, as a signed little-endian
     * short widened to int. Example: {0x34, 0x12} gives 0x1234 = 4660, and {0xFF, 0xFF} gives -1,
     * not 65535.
     */
    public static int bytesToShortLE(byte[] bytes) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(2);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.put(bytes[0]);
        byteBuffer.put(bytes[1]);
        return byteBuffer.getShort(0);
    }

    /**
     * Only the low 16 bits of value survive the cast, low byte first. Example: 0x1234 gives {0x34,
     * 0x12}, and 0x12345 gives {0x45, 0x23}.
     */
    public static byte[] shortToBytesLE(int value) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(2);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.putShort((short) value);
        return byteBuffer.array();
    }

    /**
     * Needs at least four bytes. All four are placed in the buffer, but getShort(0) reads only the
     * first two as a signed little-endian short, so the result lies in -32768..32767. Example:
     * {0x10, 0, 0, 0} gives 16 and {0x00, 0x80, 0, 0} gives -32768; sendTcpRequest rejects a
     * header when this negative value makes the total length negative.
     */
    public static int readLengthLE(byte[] bytes) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(4);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.put(bytes[0]);
        byteBuffer.put(bytes[1]);
        byteBuffer.put(bytes[2]);
        byteBuffer.put(bytes[3]);
        return byteBuffer.getShort(0);
    }

    /**
     * Builds an uppercase hex string with two digits per byte and no separators. Example: {0x0A,
     * 0xFF} gives "0AFF".
     */
    public static String bytesToHex(byte[] bytes) {
        if (bytes != null && bytes.length > 0) {
            StringBuilder stringBuilder = new StringBuilder();
            for (int i = 0; i < bytes.length; i++) {
                // Masking with 255 turns the signed byte into 0..255; values below 16 would print
                // as one hex digit, so a leading zero keeps each byte two characters wide.
                if ((bytes[i] & 255) < 16) {
                    stringBuilder.append("0");
                }
                stringBuilder.append(Integer.toHexString(bytes[i] & 255));
            }
            return stringBuilder.toString().toUpperCase();
        }
        // Null and empty input both give the literal text "NULL", unlike the other hex helpers,
        // which give an empty string.
        return "NULL";
    }

    /**
     * Same two-digit uppercase encoding as bytesToHex, but every byte is followed by a space,
     * including the last. Example: {0x0A, 0xFF} gives "0A FF ".
     */
    public static String bytesToHexSpaced(byte[] bytes) {
        if (bytes != null && bytes.length > 0) {
            StringBuilder stringBuilder = new StringBuilder();
            for (int i = 0; i < bytes.length; i++) {
                if ((bytes[i] & 255) < 16) {
                    stringBuilder.append("0");
                }
                stringBuilder.append(Integer.toHexString(bytes[i] & 255));
                stringBuilder.append(" ");
            }
            return stringBuilder.toString().toUpperCase();
        } else {
            return "";
        }
    }

    /**
     * When one side is null or empty, the other argument is returned as is rather than copied, so
     * the result may be the caller's own array; when both are null, null comes back.
     */
    public static byte[] concat(byte[] first, byte[] second) {
        if (first == null || first.length <= 0) {
            return second;
        }
        if (second == null || second.length <= 0) {
            return first;
        }
        // A single loop fills the new array: indexes below first.length copy from first, and the
        // rest copy from second, shifted back by first.length.
        byte[] result = new byte[(first.length + second.length)];
        for (int i = 0; i < first.length + second.length; i++) {
            if (i < first.length) {
                result[i] = first[i];
            } else {
                result[i] = second[i - first.length];
            }
        }
        return result;
    }

    /**
     * String.format with %02X prints a negative byte as its two's-complement value, so (byte) -1
     * gives "FF" and 0x0A gives "0A". Null or empty input gives "".
     */
    public static String bytesToHexString(byte[] bytes) {
        if (bytes == null || bytes.length <= 0) {
            return "";
        }
        String hex = "";
        for (byte b : bytes) {
            hex = hex + String.format("%02X", b);
        }
        return hex;
    }

    /**
     * The null check and assignment are not synchronized, so two threads calling this at once
     * could each construct an instance, and each construction refills countryNames.
     */
    public static ProtocolUtils getInstance() {
        if (instance == null) {
            instance = new ProtocolUtils();
        }
        return instance;
    }

    /**
     * Lookup is case-sensitive on the lowercase keys filled by the constructor, so "CHN" or an
     * unknown code returns null.
     */
    public static String getCountryName(String code) {
        return countryNames.get(code);
    }

    /**
     * Replaces countryNames with a new HashMap and fills it with lowercase three-letter codes
     * mapped to Chinese country and territory names.
     */
    private ProtocolUtils() {
        countryNames = new HashMap<>();
        countryNames.put("alb", "阿尔巴尼亚");
        countryNames.put("dza", "阿尔及利亚");
        countryNames.put("afg", "阿富汗");
        countryNames.put("arg", "阿根廷");
        countryNames.put("are", "阿联酋");
        countryNames.put("abw", "阿鲁巴");
        countryNames.put("omn", "阿曼");
        countryNames.put("aze", "阿塞拜疆");
        countryNames.put("egy", "埃及");
        countryNames.put("eth", "埃塞俄比亚");
        countryNames.put("irl", "爱尔兰");
        countryNames.put("est", "爱沙尼亚");
        countryNames.put("and", "安道尔");
        countryNames.put("ago", "安哥拉");
        countryNames.put("aia", "安圭拉");
        countryNames.put("atg", "安提瓜和巴布达");
        countryNames.put("aut", "奥地利");
        countryNames.put("aus", "澳大利亚");
        countryNames.put("brb", "巴巴多斯");
        countryNames.put("png", "巴布亚新几内亚");
        countryNames.put("bhs", "巴哈马");
        countryNames.put("pak", "巴基斯坦");
        countryNames.put("pry", "巴拉圭");
        countryNames.put("bhr", "巴林");
        countryNames.put("pan", "巴拿马");
        countryNames.put("bra", "巴西");
        countryNames.put("blr", "白俄罗斯");
        countryNames.put("bmu", "百慕大");
        countryNames.put("bgr", "保加利亚");
        countryNames.put("mnp", "北马里亚纳");
        countryNames.put("plw", "贝劳");
        countryNames.put("ben", "贝宁");
        countryNames.put("bel", "比利时");
        countryNames.put("isl", "冰岛");
        countryNames.put("bol", "玻利维亚");
        countryNames.put("pri", "波多黎各");
        countryNames.put("pol", "波兰");
        countryNames.put("bih", "波斯尼亚和黑塞哥维那");
        countryNames.put("bwa", "博茨瓦纳");
        countryNames.put("blz", "伯利兹");
        countryNames.put("btn", "不丹");
        countryNames.put("bfa", "布基纳法索");
        countryNames.put("bdi", "布隆迪");
        countryNames.put("bvt", "布韦岛");
        countryNames.put("prk", "朝鲜");
        countryNames.put("gnq", "赤道几内亚");
        countryNames.put("dnk", "丹麦");
        countryNames.put("deu", "德国");
        countryNames.put("tls", "东帝汶");
        countryNames.put("tgo", "多哥");
        countryNames.put("dom", "多米尼加共和国");
        countryNames.put("dma", "多米尼克");
        countryNames.put("rus", "俄罗斯");
        countryNames.put("ecu", "厄瓜多尔");
        countryNames.put("eri", "厄立特里亚");
        countryNames.put("fra", "法国");
        countryNames.put("fro", "法罗群岛");
        countryNames.put("pyf", "法属波利尼西亚");
        countryNames.put("guf", "法属圭亚那");
        countryNames.put("atf", "法属南部领土");
        countryNames.put("phl", "菲律宾");
        countryNames.put("fin", "芬兰");
        countryNames.put("cpv", "佛得角");
        countryNames.put("flk", "福克兰群岛（马尔维纳斯群岛）");
        countryNames.put("gmb", "冈比亚");
        // "cod" and "cog" map to the same name, so the name alone cannot tell these two codes
        // apart.
        countryNames.put("cod", "刚果");
        countryNames.put("cog", "刚果");

        countryNames.put("col", "哥伦比亚");
        countryNames.put("cri", "哥斯达黎加");
        countryNames.put("grd", "格林纳达");
        countryNames.put("grl", "格陵兰");
        countryNames.put("geo", "格鲁吉亚");
        countryNames.put("cub", "古巴");
        countryNames.put("glp", "瓜德罗普");
        countryNames.put("gum", "关岛");
        countryNames.put("guy", "圭亚那");
        countryNames.put("kaz", "哈萨克斯坦");
        countryNames.put("hti", "海地");
        countryNames.put("kor", "韩国");
        countryNames.put("nld", "荷兰");
        countryNames.put("ant", "荷属安的列斯");
        countryNames.put("hmd", "赫德岛和麦克唐纳岛");
        countryNames.put("hnd", "洪都拉斯");
        countryNames.put("kir", "基里巴斯");
        countryNames.put("dji", "吉布提");
        countryNames.put("kgz", "吉尔吉斯斯坦");
        countryNames.put("gin", "几内亚");
        countryNames.put("gnb", "几内亚比绍");
        countryNames.put("can", "加拿大");
        countryNames.put("gha", "加纳");
        countryNames.put("gab", "加蓬");
        countryNames.put("khm", "柬埔寨");
        countryNames.put("cze", "捷克");
        countryNames.put("zwe", "津巴布韦");
        countryNames.put("cmr", "喀麦隆");
        countryNames.put("qat", "卡塔尔");
        countryNames.put("cym", "开曼群岛");
        countryNames.put("cck", "科科斯(基林)群岛");
        countryNames.put("com", "科摩罗");
        countryNames.put("civ", "科特迪瓦");
        countryNames.put("kwt", "科威特");
        countryNames.put("hrv", "克罗地亚");
        countryNames.put("ken", "肯尼亚");
        countryNames.put("cok", "库克群岛");
        countryNames.put("lva", "拉脱维亚共和国");
        countryNames.put("lso", "莱索托");
        countryNames.put("lao", "老挝");
        countryNames.put("lbn", "黎巴嫩");
        countryNames.put("lbr", "利比里亚");
        countryNames.put("lby", "利比亚");
        countryNames.put("ltu", "立陶宛");
        countryNames.put("lie", "列支敦士登");
        countryNames.put("reu", "留尼汪");
        countryNames.put("lux", "卢森堡");
        countryNames.put("rwa", "卢旺达");
        countryNames.put("rou", "罗马尼亚");
        countryNames.put("mdg", "马达加斯加");
        countryNames.put("mlt", "马耳他");
        countryNames.put("mdv", "马尔代夫");
        countryNames.put("mwi", "马拉维");
        countryNames.put("mys", "马来西亚");
        countryNames.put("mli", "马里");
        countryNames.put("mhl", "马绍尔群岛");
        countryNames.put("mkd", "北马其顿");
        countryNames.put("mtq", "马提尼克");
        countryNames.put("myt", "马约特");
        countryNames.put("mus", "毛里求斯");
        countryNames.put("mrt", "毛里塔尼亚");
        countryNames.put("usa", "美国");
        countryNames.put("asm", "美属萨摩亚");
        countryNames.put("vir", "美属维尔京群岛");
        countryNames.put("mng", "蒙古");
        countryNames.put("msr", "蒙特塞拉特");
        countryNames.put("bgd", "孟加拉国");
        countryNames.put("per", "秘鲁");
        countryNames.put("fsm", "密克罗尼西亚");
        countryNames.put("mmr", "缅甸");
        countryNames.put("mda", "摩尔多瓦");
        countryNames.put("mar", "摩洛哥");
        countryNames.put("mco", "摩纳哥");
        countryNames.put("moz", "莫桑比克");
        countryNames.put("mex", "墨西哥");
        countryNames.put("nam", "纳米比亚");
        countryNames.put("zaf", "南非");
        countryNames.put("ata", "南极洲");
        countryNames.put("sgs", "南乔治亚岛和南桑德韦奇岛");
        countryNames.put("npl", "尼泊尔");
        countryNames.put("nic", "尼加拉瓜");
        countryNames.put("ner", "尼日尔");
        countryNames.put("nga", "尼日利亚");
        countryNames.put("niu", "纽埃");
        countryNames.put("nor", "挪威");
        countryNames.put("nfk", "诺福克岛");
        countryNames.put("pcn", "皮竺凯恩群岛");
        countryNames.put("prt", "葡萄牙");
        countryNames.put("jpn", "日本");
        countryNames.put("swe", "瑞典");
        countryNames.put("che", "瑞士");
        countryNames.put("slv", "萨尔瓦多");
        countryNames.put("wsm", "萨摩亚");
        countryNames.put("scg", "塞尔维亚");
        countryNames.put("sle", "塞拉利昂");
        countryNames.put("sen", "塞内加尔");
        countryNames.put("cyp", "塞浦路斯");
        countryNames.put("syc", "塞舌尔");
        countryNames.put("sau", "沙特阿拉伯");
        countryNames.put("cxr", "圣诞岛");
        countryNames.put("stp", "圣多美和普林西比");
        countryNames.put("shn", "圣赫勒拿");
        countryNames.put("kna", "圣基茨和尼维斯");
        countryNames.put("lca", "圣卢西亚");
        countryNames.put("smr", "圣马力诺");
        countryNames.put("spm", "圣皮埃尔和密克隆");
        countryNames.put("vct", "圣文森特和格林纳丁斯");
        countryNames.put("lka", "斯里兰卡");
        countryNames.put("svk", "斯洛伐克");
        countryNames.put("svn", "斯洛文尼亚");
        countryNames.put("sjm", "斯瓦尔巴群岛");
        countryNames.put("swz", "斯威士兰");
        countryNames.put("sdn", "苏丹");
        countryNames.put("sur", "苏里南");
        countryNames.put("som", "索马里");
        countryNames.put("slb", "所罗门群岛");
        countryNames.put("tjk", "塔吉克斯坦");
        countryNames.put("tha", "泰国");
        countryNames.put("tza", "坦桑尼亚");
        countryNames.put("ton", "汤加");
        countryNames.put("tca", "特克斯科斯群岛");
        countryNames.put("tto", "特立尼达和多巴哥");
        countryNames.put("tun", "突尼斯");
        countryNames.put("tuv", "图瓦卢");
        countryNames.put("tur", "土耳其");
        countryNames.put("tkm", "土库曼斯坦");
        countryNames.put("tkl", "托克劳");
        countryNames.put("wlf", "瓦利斯和富图纳群岛");
        countryNames.put("vut", "瓦努阿图");
        countryNames.put("gtm", "危地马拉");
        countryNames.put("ven", "委内瑞拉");
        countryNames.put("brn", "文莱");
        countryNames.put("uga", "乌干达");
        countryNames.put("ukr", "乌克兰");
        countryNames.put("ury", "乌拉圭");
        countryNames.put("uzb", "乌兹别克斯坦");
        countryNames.put("esp", "西班牙");
        countryNames.put("esh", "西撒哈拉");
        countryNames.put("grc", "希腊");
        countryNames.put("hkg", "香港");
        countryNames.put("sgp", "新加坡");
        countryNames.put("ncl", "新喀里多尼亚");
        countryNames.put("nzl", "新西兰");
        countryNames.put("hun", "匈牙利");
        countryNames.put("syr", "叙利亚");
        countryNames.put("jam", "牙买加");
        countryNames.put("arm", "亚美尼亚");
        countryNames.put("yem", "也门");
        countryNames.put("irq", "伊拉克");
        countryNames.put("irn", "伊朗");
        countryNames.put("isr", "以色列");
        countryNames.put("ita", "意大利");
        countryNames.put("ind", "印度");
        countryNames.put("idn", "印度尼西亚");
        countryNames.put("gbr", "英国");
        countryNames.put("vgb", "英属维尔京群岛");
        countryNames.put("iot", "英属印度洋领土");
        countryNames.put("jor", "约旦");
        countryNames.put("vnm", "越南");
        countryNames.put("zmb", "赞比亚");
        countryNames.put("tcd", "乍得");
        countryNames.put("gib", "直布罗陀");
        countryNames.put("chl", "智利");
        countryNames.put("caf", "中非");
        countryNames.put("chn", "中国");
        countryNames.put("nru", "瑙鲁");
        countryNames.put("vat", "梵蒂冈");
        countryNames.put("fji", "斐济");
    }

    /**
     * Returns the response payload with its header stripped, or null when the connection, the
     * header or the length check fails, or when any IOException occurs, including a stalled read.
     * Every exit path closes the streams and the socket, including a rethrown unchecked error.
     */
    public static byte[] sendTcpRequest(String host, int port, byte[] request) {
        Socket socket = new Socket();
        InputStream inputStream = null;
        OutputStream outputStream = null;
        byte[] copyOfRange;
        try {
            InetSocketAddress inetSocketAddress = new InetSocketAddress(host, port);
            // Nagle's algorithm is turned off so the small request is sent at once; connect gives
            // up after 4000 ms by throwing, which ends up in the IOException branch and returns
            // null.
            socket.setTcpNoDelay(true);
            socket.connect(inetSocketAddress, 4000);
            if (socket.isConnected()) {
                inputStream = socket.getInputStream();
                outputStream = socket.getOutputStream();
                outputStream.write(request);
                outputStream.flush();
                // Asks readResponse to wait for more than 8 bytes within its 3-second window, so
                // the header array may already hold part or all of the payload.
                byte[] header = readResponse(inputStream, true, 8);
                // Fewer than 8 bytes after the wait means the header cannot be parsed, so the
                // exchange ends with null.
                if (header == null || header.length < 8) {
                    closeStreams(inputStream, outputStream);
                    try {
                        socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return null;
                }
                // A response starting with 02 00 has an 8-byte header, otherwise a 6-byte one
                boolean longHeader;
                byte[] lengthBytes = new byte[4];
                if (header[0] == (byte) 2 && header[1] == (byte) 0) {
                    longHeader = true;
                    System.arraycopy(header, 4, lengthBytes, 0, 4);
                } else {
                    longHeader = false;
                    System.arraycopy(header, 2, lengthBytes, 0, 4);
                }
                // Example: a header starting 02 00 ?? ?? 10 00 00 00 takes its length from offset
                // 4, giving 16 + 8 = 24 total bytes; a header starting 05 00 10 00 00 00 takes it
                // from offset 2, giving 16 + 6 = 22.
                int totalLength = readLengthLE(lengthBytes) + (longHeader ? 8 : 6);
                // readLengthLE can return a negative short, and adding the header size does not
                // always lift it to zero or above, so a negative total is rejected here.
                if (totalLength < 0) {
                    closeStreams(inputStream, outputStream);
                    try {
                        socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return null;
                }
                ByteBuilder builder = ByteBuilder.create();
                builder.append(header);
                // Counts every byte already in the header, since it may hold more than 8, so the
                // loop reads only what is still missing.
                int length = header.length;
                while (length < totalLength) {
                    // Each call returns after the first bytes that arrive; an empty result means 3
                    // seconds passed with nothing, which is turned into an IOException and so into
                    // a null return.
                    byte[] chunk = readResponse(inputStream, false, 0);
                    if (chunk == null || chunk.length == 0) {
                        throw new IOException("蓝牙未得到响应数据");
                    }
                    builder.append(chunk);
                    length += chunk.length;
                }
                byte[] response = builder.toByteArray();
                // The header size chosen above is cut from the front; any bytes past totalLength
                // that arrived in the last chunk stay in the returned payload.
                copyOfRange = Arrays.copyOfRange(response, longHeader ? 8 : 6, response.length);
                closeStreams(inputStream, outputStream);
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return copyOfRange;
            }
            closeStreams(inputStream, outputStream);
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            closeStreams(inputStream, outputStream);
            try {
                socket.close();
            } catch (IOException closeError) {
                closeError.printStackTrace();
            }
            return null;
        } catch (Throwable th) {
            closeStreams(inputStream, outputStream);
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            throw th;
        }
    }

    /**
     * Each stream is closed on its own, with failures only printed, so a failing input close still
     * lets the output stream close; null streams are skipped because a failed connect leaves them
     * unset.
     */
    private static void closeStreams(InputStream inputStream, OutputStream outputStream) {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    // Reads for up to 3 seconds; with waitForLength it keeps reading until more than minLength bytes arrived,
    // otherwise it returns after the first chunk
    private static byte[] readResponse(InputStream inputStream, boolean waitForLength, int minLength) {
        // Polls in a busy loop on the device's elapsed clock until 3000 ms pass, without sleeping
        // between checks.
        long deadline = SystemClock.elapsedRealtime() + 3000;
        long now = SystemClock.elapsedRealtime();
        ByteBuilder builder = ByteBuilder.create();
        int total = 0;
        while (now <= deadline) {
            try {
                // available() lets the loop check for data without blocking, so the deadline can
                // end the wait.
                int available = inputStream.available();
                if (available < 0) {
                    break;
                } else if (available > 0) {
                    byte[] chunk = new byte[available];
                    inputStream.read(chunk);
                    builder.append(chunk);
                    // In single-chunk mode, the first non-empty read is returned at once, whatever
                    // its size.
                    if (!waitForLength) {
                        return builder.toByteArray();
                    }
                    total += available;
                    // The test is strictly greater, so with minLength 8 it returns after 9 or more
                    // bytes; exactly 8 bytes keep it polling until the deadline.
                    if (total > minLength) {
                        return builder.toByteArray();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                break;
            }
            now = SystemClock.elapsedRealtime();
        }
        // Reached on timeout, a negative available() or an IOException; it returns whatever was
        // collected so far, which the callers check for being too short or empty.
        return builder.toByteArray();
    }

    /**
     * The message is turned into text with String.valueOf, so a null message gives the text "null"
     * rather than a NullPointerException.
     */
    public static void checkArgument(boolean condition, Object message) {
        if (!condition) {
            throw new IllegalArgumentException(String.valueOf(message));
        }
    }

    /**
     * Reads an Android system property with null as the default; any Throwable from the call is
     * printed and also gives null, so callers must handle null for both a missing key and a failed
     * lookup.
     */
    public static String getSystemProperty(String key) {
        String value = null;
        try {
            value = SystemProperties.get(key, null);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return value;
    }
}
