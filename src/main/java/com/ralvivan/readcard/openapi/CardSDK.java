/*
 * Exposes one facade per connection Mode for reading ID, SIM, M1 and UL cards through a reader.
 * getInstance builds each facade once and caches it, and the constructor maps the Mode to the
 * matching CommonControl connect type. Nearly every public method passes its arguments straight to
 * that facade's CommonControl. Settings such as server address, key, customer number and
 * encryption method therefore live in that CommonControl and persist for every caller using the
 * same Mode. The nested enums and result classes carry error codes and card data back to callers.
 */
package com.ralvivan.readcard.openapi;

import android.content.Context;
import android.content.Intent;
import android.nfc.Tag;
import android.os.Handler;

import com.ralvivan.idcard.driver.control.config.ProtocolUtils;
import com.ralvivan.readcard.core.CommonControl;
import com.ralvivan.readcard.idcard.Log;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/***
 * 身份证SDK
 */
public class CardSDK {
    private Mode currentMode;
    private CommonControl commonControl;
    /**
     * Caches one CardSDK per Mode for the life of the process.
     */
    private static Map<Mode, CardSDK> controlMap = new HashMap<>();

    /**
     * Private, so every facade comes from getInstance and is cached. Each facade creates its own
     * CommonControl, so each Mode keeps separate connection state and settings.
     */
    private CardSDK(Mode mode) {
        currentMode = mode;
        commonControl = new CommonControl();
        // Each Mode maps to the ConnectType of the same name. A Mode added without a case here
        // leaves setConnectType uncalled.
        switch (mode) {
            case BlueTooth:
                commonControl.setConnectType(CommonControl.ConnectType.BlueTooth);
                break;
            case OTG:
                commonControl.setConnectType(CommonControl.ConnectType.OTG);
                break;
            case NFC:
                commonControl.setConnectType(CommonControl.ConnectType.NFC);
                break;
            case SP:
                commonControl.setConnectType(CommonControl.ConnectType.SP);
                break;
            case Device:
                commonControl.setConnectType(CommonControl.ConnectType.Device);
                break;
        }
    }

    /**
     * Repeated calls with the same Mode return the same object, so configuration made through one
     * caller is seen by all. The null check runs before the map lookup.
     */
    public static CardSDK getInstance(Mode mode) {
        ProtocolUtils.checkArgument(mode != null, "Mode类型不能为空");
        CardSDK control = controlMap.get(mode);
        if (control == null) {
            control = new CardSDK(mode);
            // Stored before returning, so the next call with this Mode reuses this facade.
            controlMap.put(mode, control);
        }
        return control;
    }

    /***
     * 注册的工作模式枚举
     */
    public static enum Mode {
        BlueTooth,
        OTG,
        NFC,
        SP,
        Device
    }

    /***
     * 设置上下文
     *
     * @param context Android上下文
     */
    public void setContext(Context context) {
        commonControl.setContext(context);
        // The log path follows the app's external files directory. It stays unchanged when
        // getExternalFilesDir returns null, as Android does when that storage is unavailable.
        File file = context.getExternalFilesDir(null);
        if (file != null) {
            Log.setLogPath(file.getAbsolutePath());
        }
    }

    /***
     * 设置Handler
     *
     * @param handler 消息处理器回调
     */
    public void setHandler(Handler handler) {
        commonControl.setHandler(handler);
    }

    /**
     * 获取读卡模块服务器端口
     *
     * @return port
     */
    public int getServerPort() {
        // Reads from the CommonControl, so this reflects the last setServerPort on the same Mode.
        return commonControl.getServerPort();
    }

    /**
     * 设置读卡模块服务器端口
     *
     * @param port port
     */
    public void setServerPort(int port) {
        commonControl.setServerPort(port);
    }

    /**
     * 获取读卡模块服务器地址
     *
     * @return host
     */
    public String getServerAddress() {
        return commonControl.getServerAddress();
    }

    /**
     * 设置读卡模块服务器地址
     *
     * @param host host
     */
    public void setServerAddress(String host) {
        commonControl.setServerAddress(host);
    }

    /**
     * 设置连接服务器的Key
     *
     * @param key Key
     */
    public void setKey(String key) {
        // The key is stored as the CommonControl app id.
        commonControl.setAppId(key);
    }

    /**
     * 设置远程服务器客户号
     *
     * @param customerNo 客户号
     */
    public void setCode(int customerNo) {
        // Writes the customerNo field directly rather than through a setter.
        commonControl.customerNo = customerNo;
    }

    /**
     * 设置远程服务器自定义的扩展参数
     *
     * @param keepParam 扩展参数
     */
    public void setkeepParam(String keepParam) {
        // Forwarded as the CommonControl extra parameter.
        commonControl.setExtraParam(keepParam);
    }

    /**
     * 设置国密
     *
     * @param encryptMethod 加密方式
     */
    public void setEncryptMethod(EncryptMethod encryptMethod) {
        commonControl.setEncryptMethod(encryptMethod);
    }

    /**
     * 获取国密状态
     *
     * @return 国密状态
     */
    public EncryptMethod getEncryptMethod() {
        return commonControl.getEncryptMethod();
    }

    /**
     * 检测系统是否支持NFC
     *
     * @return 是否支持
     */
    public static boolean isSupportNFC() {
        // Static, so it can be called before any getInstance.
        return CommonControl.isNfcSupported();
    }

    /**
     * 注册蓝牙设备
     *
     * @param address 蓝牙地址
     * @return 注册是否成功
     */
    public boolean registerBTCard(String address) {
        return commonControl.connectBluetooth(address);
    }

    /**
     * 注册OTG设备
     *
     * @return 注册是否成功
     */
    public boolean registerOTGCard() {
        return commonControl.connectOtg();
    }

    /**
     * 注册NFC设备
     *
     * @param tag nfc卡的Tag对象
     * @return 发现后是否连接成功
     */
    public boolean registerNFCCard(Tag tag) {
        // NFC support is checked first, so on a device without NFC this returns false without
        // handing the tag on.
        if (!CommonControl.isNfcSupported()) return false;
        return commonControl.connectNfc(tag);
    }

    /**
     * 监听Nfc设置事件
     *
     * @param intent nfc卡的 intent 对象
     * @return 发现后是否连接成功
     */
    public boolean registerNFCCard(Intent intent) {
        // The same guard as the Tag overload runs before the Intent is passed on.
        if (!CommonControl.isNfcSupported()) return false;
        return commonControl.connectNfcByIntent(intent);
    }

    /**
     * 注册本机SAM读卡
     *
     * @return 注册是否成功
     */
    public boolean registerSPCard() {
        return commonControl.connectSp();
    }

    /**
     * 注册读卡器
     *
     * @return 注册是否成功
     */
    public boolean registerDeviceCard() {
        return commonControl.connectDevice();
    }

    /**
     * 解绑当前设备
     *
     * @return 是否成功
     */
    public boolean unRegisterCard() {
        // Only unbinds the device. The facade stays cached in controlMap, so a later register call
        // reuses it with its settings.
        return commonControl.unregisterDevice();
    }

    /**
     * 设置读卡进度条监听事件
     *
     * @param onReadIDCardProgressListener 用于更新进度条事件的回调
     */
    public void setOnReadIDCardProgressListener(OnReadIDCardProgressListener onReadIDCardProgressListener) {
        commonControl.setProgressListener(onReadIDCardProgressListener);
    }

    /**
     * 设置读卡数据监听事件
     *
     * @param onReadIDCardResultListener 用于读异步操作获取结果的回调
     */

    public void setOnReadIDCardResultListener(OnReadIDCardResultListener onReadIDCardResultListener) {
        commonControl.setResultListener(onReadIDCardResultListener);
    }

    /**
     * 同步读二代身份证卡
     *
     * @return 读卡结果
     * <p/>
     * 注意: 此方法会阻塞线程
     */

    public synchronized IDCardResult readCard_Sync() {
        // Blocks the calling thread until readIdCard returns. The method lock on this facade makes
        // a concurrent readCard_Sync or readCard_Async on the same Mode wait. Facades of other
        // Modes do not block it.
        return commonControl.readIdCard();
    }

    /**
     * 异步读二代身份证卡
     * 注意: 此方法不阻塞, 通常配合 OnReadIDCardResultListener 使用
     */
    public synchronized void readCard_Async() {
        // Takes the same lock as readCard_Sync, but only for the duration of the readIdCardAsync
        // call itself.
        commonControl.readIdCardAsync();
    }

    /**
     * 读取SIM卡ICCID
     *
     * @param iccid 结果
     */
    public int readSimICCID(byte[] iccid) {
        return commonControl.readSimIccid(iccid);
    }

    /**
     * 读取SIM卡IMSI
     *
     * @return 结果IMSI
     */
    public String readIMSI() {
        return commonControl.getImsi();
    }

    /**
     *
     * 读取SIM卡IMSI
     *
     * @param imsi 结果IMSI
     */
    public int readIMSIwithError(byte[] imsi) {
        // Hands the caller's buffer to readImsiWithError and returns its int. readIMSI instead
        // returns the IMSI as a String.
        return commonControl.readImsiWithError(imsi);
    }

    /**
     * 写入SIM卡信息
     *
     * @return 结果
     */
    public int writeSimCard(String imsi, String smsCentreNo) {
        // This overload passes a null server, and the one-argument writeSimImsi does the same.
        return commonControl.writeSimCard(imsi, smsCentreNo, null);
    }

    /**
     * 写入SIM卡信息
     *
     * @return 结果
     */
    public int writeSimCard(String imsi, String smsCentreNo, String server) {
        return commonControl.writeSimCard(imsi, smsCentreNo, server);
    }

    /**
     * 写入SIM IMSI信息
     *
     * @param imsi IMSI
     * @return 写入结果
     */
    public int writeSimImsi(String imsi) {
        return commonControl.writeImsi(imsi, null);
    }

    /**
     * 写入SIM IMSI 信息
     *
     * @param imsi IMSI
     * @return 写入结果
     */
    public int writeSimImsi(String imsi, String server) {
        return commonControl.writeImsi(imsi, server);
    }

    /**
     * 写入SIM设置短信中心号码
     *
     * @param no 短信号
     * @return 结果
     */
    public int writeSimSmsNo(String no) {
        return commonControl.writeSmsCentreNo(no);
    }

    /**
     * 读卡中转
     *
     * @param apdu    命令
     * @return 结果
     */
    public String transmitCard(String apdu) {
        return commonControl.sendApdu(apdu);
    }

    //初始化SIM读写器
    //return true/false
    public boolean simInit() {
        return commonControl.initSim();
    }

    //获取SN
    public String getSerialNumber() {
        return commonControl.readSerialNumber(3);
    }

    //获取卡AID
    public String getCardAID() {
        return commonControl.readCardAid();
    }

    //获取电压值
    public float getVoltage() {
        return commonControl.readVoltage();
    }

    //获取版本号
    public String getVersion() {
        return commonControl.getFirmwareVersion();
    }

    /**
     * getSimState and getDeviceInfo query CommonControl on every call, and nothing is cached in
     * this class.
     */
    public int getSimState() {
        return commonControl.readSimState();
    }

    public DeviceInfo getDeviceInfo() {
        return commonControl.getDeviceInfo();
    }


    /**
     * 寻卡
     **/
    public static class FindCardResult extends TypeAResult {

        /**
         * 构造函数
         *
         * @param error   模块响应的错误代码
         * @param tagType 模块返回的卡类型
         * @param uid     模块返回的卡序列号
         * @param ask     防碰撞检测标识
         */
        public FindCardResult(TypeAError error, byte[] tagType, byte[] uid, byte ask) {
            super(error);
            // The arrays are stored as passed, without copying, so later changes made by the
            // caller show through the getters.
            this.tagType = tagType;
            this.uid = uid;
            this.ask = ask;
        }

        /**
         * 模块返回的卡类型
         */
        private byte[] tagType;
        public byte[] getTagType() {
            return tagType;
        }

        /**
         * 模块返回的卡序列号
         */
        private byte[] uid;
        /**
         * This uid is the value cardM1Authentication takes as its first argument.
         */
        public byte[] getUid() {
            return uid;
        }

        /**
         * 防碰撞检测标识
         */
        private byte ask;
        public byte getAsk() {
            return ask;
        }
    }

    /**
     * 寻卡
     *
     * @return 寻卡结果
     */
    public FindCardResult findCardTypeA() {
        return commonControl.findCard();
    }

    /**
     * M1 卡验证密码
     **/
    public static enum M1Key {
        /**
         * A 密钥
         */
        KeyA(0),
        /**
         * B 密钥
         */
        KeyB(1);
        private byte id;

        M1Key(int id) {
            // The int is narrowed to a byte, so KeyA is 0 and KeyB is 1.
            this.id = (byte) id;
        }

        public final byte getId() {
            return id;
        }
    }

    /**
     * M1 认证
     *
     * @param uid         寻卡返回的UID
     * @param passwordKey A/B 密钥选择
     * @param address     块地址
     */
    public TypeAError cardM1Authentication(byte[] uid, M1Key passwordKey, int address) {
        // The M1Key enum itself is passed on, not its id byte.
        return commonControl.authM1Block(uid, passwordKey, address);
    }

    public static class ReadCardResult extends TypeAResult {
        /**
         * 构造函数
         *
         * @param error 模块响应的错误代码
         * @param data  读卡的数据
         */
        public ReadCardResult(TypeAError error, byte[] data) {
            super(error);
            this.data = data;
        }

        /**
         * 读卡的数据
         */
        private byte[] data;
        public byte[] getData() {
            return data;
        }
    }

    /**
     * M1卡读卡
     *
     * @param address  块地址
     */
    public ReadCardResult cardM1Read(int address) {
        // The block data and its error come back together in one ReadCardResult. Check getError
        // before using getData.
        return commonControl.readM1Block(address);
    }

    /**
     * M1卡写块
     *
     * @param address 块地址
     * @param data    数据
     * @return 结果
     */
    public TypeAError cardM1Write(int address, byte[] data) {
        // Only the TypeAError is returned, and success carries code 0x00.
        return commonControl.writeM1Block(address, data);
    }

    /**
     * M1卡自增
     *
     * @param address 块地址
     * @param value   数值
     * @return 结果
     */
    public TypeAError cardM1Increment(int address, int value) {
        return commonControl.addM1Value(address, value);
    }

    /**
     * M1卡自减
     *
     * @param address 块地址
     * @param value   数值
     * @return 结果
     */
    public TypeAError cardM1Decrement(int address, int value) {
        return commonControl.subtractM1Value(address, value);
    }

    /**
     * M1卡恢复
     *
     * @param address  块地址
     * @return 结果
     */
    public TypeAError cardM1Restore(int address) {
        return commonControl.restoreM1Block(address);
    }

    /**
     * M1卡传输
     *
     * @param address  块地址
     * @return 结果
     */
    public TypeAError cardM1Transfer(int address) {
        return commonControl.transferM1Block(address);
    }

    /**
     * ul卡读块
     *
     * @param address  块地址
     */
    public ReadCardResult cardUlRead(int address) {
        return commonControl.readUlPage(address);
    }

    /**
     * ul卡写块
     *
     * @param address 块地址
     * @param data    数据
     */
    public TypeAError cardUlWrite(int address, byte[] data) {
        return commonControl.writeUlPage(address, data);
    }

    //logging setting

    /**
     * 设置日志存储路径 默认为当前应用的外部存储目录
     *
     * @param path 存储路径
     */
    public static void setLogFilePath(String path) {
        // Static, so it sets the one path shared by all Modes. The next setContext call that finds
        // an external files directory replaces it.
        Log.setLogPath(path);
    }

    /***
     * 模块返回结果的实体
     */
    public static class TypeAResult {

        public TypeAResult(TypeAError error) {
            this.error = error;
        }

        /**
         * Public as well as exposed through getError, so callers and subclasses can reassign it.
         */
        public TypeAError error;
        public TypeAError getError() {
            return error;
        }
    }

    /***
     * M1读卡命令的枚举
     */
    public static enum M1Operate {
        /**
         * 块写
         */
        OPERATE_WRITE(0),
        /**
         * 块后备
         */
        OPERATE_BACKUP(1),
        /**
         * 块传送
         */
        OPERATE_SEND(2),
        /**
         * 块自增
         */
        OPERATE_ADD(3),
        /**
         * 块自减
         */
        OPERATE_SUBTRACTION(4);

        private byte id;

        M1Operate(int id) {
            // The ids run 0 to 4 in declaration order and fit in a byte without loss.
            this.id = (byte) id;
        }

        public final byte getId() {
            return id;
        }
    }

    /***
     * M1读卡和ul读卡的错误枚举
     */
    public static enum TypeAError {
        /**
         * 操作成功
         */
        success(0x00),
        /**
         * 非法命令
         */
        err_illegal_cmd(0x01),
        /**
         * 接收数据非法
         */
        err_receive_data(0x02),
        /**
         * 接收数据超时
         */
        err_receive_timeout(0x03),
        /**
         * 不支持
         */
        err_not_support(0x04),
        /**
         * 请求失败
         */
        err_request(0x20),
        /**
         * 防冲突失败
         */
        err_collision(0x21),
        /**
         * 卡片选定失败
         */
        err_select(0x22),
        /**
         * 秘钥认证失败
         */
        err_secret_key(0x23),
        /**
         * 认证失败
         */
        err_auth(0x24),
        /**
         * 读块失败
         */
        err_read(0x25),
        /**
         * 写块失败
         */
        err_write(0x26),
        /**
         * 后备失败
         */
        err_restore(0x27),
        /**
         * 传送失败
         */
        err_transfer(0x28),
        /**
         * 自增失败
         */
        err_add(0x29),
        /**
         * 自减失败
         */
        err_subtraction(0x2A),
        /**
         * 读卡器连接错误
         **/
        err_connect(0x60),
        /**
         * 读卡器无响应
         **/
        err_noresponse(0x61),
        /**
         * 未知错误
         */
        err_unknown(-1);

        private int code;

        TypeAError(int code) {
            this.code = code;
        }

        public final int getCode() {
            return code;
        }

        /**
         * Scans the constants in declaration order and returns the first match. For example, 0x25
         * gives err_read, an unmatched 0x50 falls back to err_unknown, and -1 matches err_unknown
         * directly.
         */
        public static TypeAError Valueof(int code) {
            for (TypeAError error : TypeAError.values()) {
                if (error.code == code) {
                    return error;
                }
            }
            return err_unknown;
        }
    }

    /**
     * These are abstract classes rather than interfaces, so a listener must subclass them and
     * cannot also extend another class.
     */
    public abstract static class OnReadIDCardProgressListener {
        public abstract void onReadProgress(int num);
    }

    public static class IDCardResult {
        private Error error;
        private String result;

        /**
         * Pairs an Error with the text result. Neither value changes after construction, because
         * there are no setters.
         */
        public IDCardResult(Error error, String result) {
            this.error = error;
            this.result = result;
        }

        public Error getError() {
            return error;
        }

        public String getResult() {
            return result;
        }
    }

    public static class DeviceInfo {
        private float voltage;
        private String version;
        private int simstate;
        private String model;
        private String SN;
        private int devicestate;

        public DeviceInfo(float voltage, String version,int simstate,String sn,int devicestate) {
            this.voltage = voltage;
            this.version = version;
            this.simstate = simstate;
            // sn must hold at least 14 characters, or substring throws
            // StringIndexOutOfBoundsException, and a null sn throws NullPointerException.
            // Character 4 is skipped, so "ABCD-123456789" gives model "ABCD" and SN "123456789".
            this.model = sn.substring(0,4);
            this.SN = sn.substring(5,14);
            this.devicestate = devicestate;
        }

        public float getVoltage() {
            return voltage;
        }

        public String getVersion() {
            return version;
        }

        public int getSimState() {
            return simstate;
        }

        /**
         * Returns the model field, which holds the first four characters of sn.
         */
        public String getModule() { return model;}

        public int getDevicestate() { return devicestate;}

        public String getSN() { return SN;}
    }




    /**
     * Both callbacks must be implemented, and onReadError receives one of the Error constants
     * below.
     */
    public abstract static class OnReadIDCardResultListener {
        /**
         * 读卡成功回调
         *
         * @param result 二代证卡信息
         */
        public abstract void onReadSuccess(String result);

        /**
         * 读卡出错回调
         *
         * @param error 错误实体
         */
        public abstract void onReadError(Error error);
    }

    public static enum EncryptMethod {
        /**
         * 正常加密
         */
        Normal(0),
        /**
         * 国密加密
         */
        GM(1);

        private int code;

        /**
         * Normal carries 0 and GM carries 1. The choice is made through CardSDK.setEncryptMethod.
         */
        EncryptMethod(int code) {
            this.code = code;
        }

        public final int getCode() {
            return code;
        }
    }

    public static enum Error {
        /**
         * Messages repeat across codes, so telling failures apart needs the code or the constant,
         * not the getMsg text.
         */
        success(0, "成功"),
        err_no_idcard(1, "未放置身份证"),
        err_read_card_fail(2, "读卡失败"),
        err_network_timeout(3, "网络超时"),
        err_auth_fail(4, "认证失败"),
        err_decode_img(5, "照片解析失败"),
        err_network_exception(6, "网络异常"),
        err_sam(7, "网络异常"),
        err_read_idcardfile(8, "读卡失败"),
        err_idcard_parse(9, "读卡失败"),
        err_network_bad(10, "网络较差,建议更换网络"),
        err_server_busy(11, "网络异常"),
        err_server_die(12, "网络异常"),
        err_connect_device(13, "检查与设备连接状态"),
        err_rf_return_data(14, "读卡失败"),
        err_rf_get_data(15, "读卡失败"),
        err_version_consult(16, "读卡失败"),
        err_connect_server(-1, "连接服务器失败"),
        err_no_result(-2, "无返回结果"),
        err_notsupport_nfc(-3, "不支持NFC"),
        err_serveraddress_invalid(-4, "服务器地址无效"),
        err_notsupport_readidcard(-5, "该方式不支持读身份证"),
        err_read_busy(99, "读卡任务忙碌"),
        err_read_break(98, "读卡中断"),
        err_702_find_card_error(100, "读卡失败"),
        err_702_select_card_error(101, "读卡失败"),
        err_702_read_card_error(102, "读卡失败"),
        err_unknown(-3, "未知错误");

        private int code;
        private String msg;

        Error(int code, String msg) {
            this.code = code;
            this.msg = msg;
        }

        /**
         * Returns the first constant in declaration order with the given code. So -3 yields
         * err_notsupport_nfc rather than err_unknown, and an unmatched code such as 50 falls back
         * to err_unknown.
         */
        public static Error Valueof(int code) {
            for (Error error : Error.values()) {
                if (error.code == code) {
                    return error;
                }
            }
            return err_unknown;
        }

        public final int getCode() {
            return code;
        }

        public final String getMsg() {
            return msg;
        }
    }

    /**
     * A mutable holder filled through setters, and all its fields start as null.
     */
    public static class SheBaoCardInfo {
        private String name;    //人员姓名
        private String cardNumID;  //卡号
        private String cardNumCode;  //社保卡号
        private String issuingDate;   //发证日期
        private String validDate;   //有效期

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getCardNumID() {
            return cardNumID;
        }

        public void setCardNumID(String cardNumID) {
            this.cardNumID = cardNumID;
        }

        public String getCardNumCode() {
            return cardNumCode;
        }

        public void setCardNumCode(String cardNumCode) {
            this.cardNumCode = cardNumCode;
        }

        public String getIssuingDate() {
            return issuingDate;
        }

        public void setIssuingDate(String issuingDate) {
            this.issuingDate = issuingDate;
        }

        public String getValidDate() {
            return validDate;
        }

        public void setValidDate(String validDate) {
            this.validDate = validDate;
        }
    }




}
