/*
 * Reads identity cards and drives other reader functions through one swappable link.
 * setConnectType picks the transport, setContext and a connect method prepare it, and each public
 * operation takes the shared ReentrantLock and connects on demand. A card read opens a fresh
 * stnetcomm session, then blocks on responseQueue until onAesDataReceived or onReadError queues
 * either a JSON card string or a decimal error code. cleanCardInfo turns raw card data into that
 * JSON, and dispatchReadResult mirrors each outcome to an optional Handler. Other methods read and
 * write SIM files with hex APDUs and run M1 and UL block commands.
 */
package com.ralvivan.readcard.core;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcB;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import cn.com.senter.model.IdentityCard;
import cn.com.senter.model.IdentityCardZ;

import com.ralvivan.idcard.driver.control.config.ProtocolUtils;
import com.ralvivan.readcard.ble.BleTransport;
import com.ralvivan.readcard.ble.BluetoothConnector;
import com.ralvivan.readcard.ble.Connection;
import com.ralvivan.readcard.ble.IdCardCommReader;
import com.ralvivan.readcard.ble.NfcConnector;
import com.ralvivan.readcard.ble.OtgConnector;
import com.ralvivan.readcard.ble.SerialHsReader;
import com.ralvivan.readcard.ble.SerialMsmReader;
import com.ralvivan.readcard.idcard.ByteBuilder;
import com.ralvivan.readcard.idcard.IdCardParser;
import com.ralvivan.readcard.idcard.Log;
import com.ralvivan.readcard.ndk.stnetcomm;
import com.ralvivan.readcard.openapi.CardSDK;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every operation works on the fields below. The lock serializes the public device operations.
 * transceiveCallback, readIdFile, readAllFiles, onAesDataReceived and onReadError take no lock;
 * they check the reading and breakRead flags instead.
 */
public final class CommonControl {
    private Context context;
    private Connection connection;
    private Handler handler;
    /**
     * Set to true under lock for the whole of a card read and cleared in its finally block.
     * readIdCard and readIdCardAsync check it before locking, so a concurrent call reports
     * err_read_busy at once instead of waiting. The callback methods refuse to touch the link
     * while it is false.
     */
    public boolean reading;
    /**
     * Required by every server-assisted read: readCardOnce and parseCardWithServer refuse a null
     * address or a zero port. Photo requests on x86 go to serverPort + 2.
     */
    private String serverAddress;
    /**
     * Page size in bytes for readIdFile when shortPacket is false. readCardOnce sets 80 or 250
     * from the serial number prefix, and always 250 for NFC.
     */
    private int packetSize;
    /**
     * When true, readIdFile fetches a whole file with one command instead of paging. readCardOnce
     * sets it only for serial numbers that match none of the 710 prefixes.
     */
    private boolean shortPacket;
    /**
     * Link kind passed to netComm.Connect: 1 for NFC, 2 for Bluetooth and BLE, 3 for OTG, and
     * readCard702 also sets 3. readAllFiles treats 3 as meaning that answers are padded to 64-byte
     * slots, so the value left by the last read decides how the next answer is split.
     */
    private int channelType = 0;
    /**
     * Exists only between initNetComm and releaseNetComm inside one read attempt and is null
     * otherwise. cleanCardInfo uses it for photo decoding, so that path depends on being reached
     * during a read.
     */
    private stnetcomm netComm;
    /**
     * resultListener receives only readIdCardAsync outcomes. progressListener gets each progress
     * value from transceiveCallback, and 100 when card data arrives.
     */
    private CardSDK.OnReadIDCardResultListener resultListener;
    private CardSDK.OnReadIDCardProgressListener progressListener;
    private int serverPort;
    /**
     * Passed unchanged to both server connection calls; it starts empty.
     */
    private String extraParam;
    private Map fileCache;
    /**
     * Hand-off from onAesDataReceived and onReadError to the thread blocked in readCardOnce or
     * parseCardWithServer. Each entry is either card JSON or an error code in decimal text. Each
     * read clears the queue before it starts, so an answer left from a previous read is not taken
     * as its own.
     */
    private BlockingQueue<String> responseQueue;
    /**
     * Reentrant, so getDeviceInfo can hold it while calling getFirmwareVersion, readVoltage and
     * readSimState, which lock again. Card reads take it with lockInterruptibly, so an interrupted
     * waiting thread gives up with err_read_break.
     */
    private ReentrantLock lock;
    /**
     * Makes netComm.getFirst run only once for the life of this instance, before the first server
     * connection of either read path.
     */
    private boolean firstConnect;
    /**
     * Checked after each blocking step of a read. When true, the read stops with err_read_break,
     * the callbacks return errorResponse, and nothing is queued. Each read resets it to false
     * before connecting.
     */
    private boolean breakRead;
    /**
     * Either 2 or 3, taken from the length of the reader's serial-number answer in
     * readSerialNumber: 16 bytes gives 2 and 19 gives 3. It is forced to 2 for NFC. The value is
     * sent to the server and picks the 14- or 16-byte header that cleanCardInfo skips.
     */
    private int readVersion;
    /**
     * Set by dispatchReadResult on every read. onAesDataReceived uses it to choose between
     * dropping two bytes and calling unpackResponse, and passes it on to cleanCardInfo.
     */
    private boolean is702Card;
    /**
     * Its code is sent with every server connection. setEncryptMethod ignores null, so this field
     * never becomes null.
     */
    private CardSDK.EncryptMethod encryptMethod;

    /**
     * Filled once by readCardOnce and then reused for every later read, together with simSerial.
     */
    private String deviceId;
    private String simSerial;
    private String appId;
    /**
     * Only ever set to empty here, then copied into every parsed card's SAMID.
     */
    private String samId;
    /**
     * Public, and read on every card read. For 6299, 6399, 6499 and 6699 the card data goes
     * through ConnectYiTiJi. The value also picks the trailer layout in cleanCardInfo, the photo
     * handling and the JSON shape.
     */
    public int customerNo;

    /**
     * Three 0xFF bytes that the callbacks return to signal failure. The same array object is
     * handed out every time, so a caller that changes it changes what later failures return.
     */
    private byte[] errorResponse = new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF};


    /**
     * Leaves connection and context null. setConnectType must therefore run before any operation
     * that uses the link. setContext must run before the Bluetooth, OTG and NFC connect methods,
     * and before a read that needs telephony data.
     */
    public CommonControl() {
        appId = "";
        customerNo = 0;
        samId = "";
        this.fileCache = new HashMap();
        reading = false;
        extraParam = "";
        this.responseQueue = new LinkedBlockingQueue<>();
        this.lock = new ReentrantLock();
        firstConnect = true;
        breakRead = false;
        is702Card = false;
        encryptMethod = CardSDK.EncryptMethod.Normal;
    }

    /**
     * Replaces the link object without disconnecting the one it replaces. For Device, the pt.label
     * system property must hold one of the listed labels; an empty label or any other label throws
     * UnsupportedOperationException. A null argument fails in the switch itself.
     */
    public final void setConnectType(ConnectType s) {
        switch (s) {
            case BlueTooth:
                connection = new BluetoothConnector();
                break;
            case OTG:
                connection = new OtgConnector();
                break;
            case NFC:
                connection = new NfcConnector();
                break;
            case SP:
                connection = new SerialMsmReader();
                break;
            case Ble:
                connection = new BleTransport();
                break;
            case Device:
                String ptLabel = ProtocolUtils.getSystemProperty("pt.label");
                if (!TextUtils.isEmpty(ptLabel)) {
                    if ("ST-P009".equals(ptLabel) || "ST-P010".equals(ptLabel)
                            || "ST-P012".equals(ptLabel) || "ST-P016".equals(ptLabel)) {
                        connection = new SerialMsmReader();
                    } else if ("ST-P011".equals(ptLabel)) {
                        connection = new IdCardCommReader();
                    } else if ("ST-P014".equals(ptLabel)) {
                        connection = new SerialHsReader();
                    } else {
                        throw new UnsupportedOperationException("当前设备不支持该类型");
                    }
                } else {
                    throw new UnsupportedOperationException("当前设备不是示例设备,不支持该类型");
                }
                break;
        }

    }

    /**
     * Keeps the application context rather than the caller's, so a long-lived instance does not
     * hold on to an Activity.
     */
    public final void setContext(Context c) {
        ProtocolUtils.checkArgument(c != null, "Context is null");
        this.context = c.getApplicationContext();
    }

    public final void setHandler(Handler hd) {
        this.handler = hd;
    }

    public final int getServerPort() {
        return serverPort;
    }

    public final void setServerPort(int p) {
        this.serverPort = p;
    }

    public final String getServerAddress() {
        return serverAddress;
    }

    public final void setServerAddress(String ad) {
        this.serverAddress = ad;
    }

    public final void setAppId(String id) {
        appId = id;
    }

    public final void setExtraParam(String id) {
        extraParam = id;
    }

    /**
     * A null method is ignored and the previous value stays.
     */
    public final void setEncryptMethod(CardSDK.EncryptMethod method) {
        if (method != null) {
            this.encryptMethod = method;
        }
    }

    public final CardSDK.EncryptMethod getEncryptMethod() {
        return encryptMethod;
    }

    /**
     * Returns false without touching the link unless the address is six colon-separated pairs of
     * hex digits, in either case. It only hands the context and address to the Bluetooth or BLE
     * link. The link is actually opened later, when an operation calls isConnected.
     */
    public final boolean connectBluetooth(String address) {
        if (null == address || !(address.matches("([0-9a-fA-F][0-9a-fA-F]:){5}([0-9a-fA-F][0-9a-fA-F])"))) {
            return false;
        }

        ProtocolUtils.checkArgument(context != null, "Context对象为空");
        ProtocolUtils.checkArgument(connection instanceof BluetoothConnector || connection instanceof BleTransport, "请使用蓝牙连接对象处理");
        ProtocolUtils.checkArgument(address != null, "Mac地址为空");

        if (connection instanceof BluetoothConnector) {
            ((BluetoothConnector) connection).setConnectParams(context, address);
        } else if (connection instanceof BleTransport) {
            ((BleTransport) connection).setConnectParams(context, address);
        }
        return true;
    }

    /**
     * If the link is already open, it returns true without setting the context again. Otherwise it
     * stores the context and returns the result of connect.
     */
    public final boolean connectOtg() {
        ProtocolUtils.checkArgument(context != null, "Context对象为空");
        ProtocolUtils.checkArgument(connection instanceof OtgConnector, "请使用OTG连接对象处理");

        OtgConnector otg = (OtgConnector) connection;
        if (otg.isConnected()) {
            return true;
        }
        otg.setContext(context);
        return otg.connect();
    }

    /**
     * NfcB.get returns null for a tag without NfcB support, which gives false. If a link is
     * already open, the new tag is connected and closed right away, with errors only printed.
     * False is returned and the existing link is left as it is.
     */
    public final boolean connectNfc(Tag tag) {
        ProtocolUtils.checkArgument(context != null, "Context对象为空");
        ProtocolUtils.checkArgument(connection instanceof NfcConnector, "请使用NFC连接对象处理");
        ProtocolUtils.checkArgument(tag != null, "TAG对象为空");

        NfcB nfcB = NfcB.get(tag);
        if (nfcB == null) {
            return false;
        }

        NfcConnector nfc = (NfcConnector) connection;
        if (connection.isConnected()) {
            try {
                nfcB.connect();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                nfcB.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return false;
        }
        nfc.setNfcB(nfcB);
        return nfc.connect();
    }

    /**
     * Takes the tag from the intent's NfcAdapter.EXTRA_TAG extra and returns false when there is
     * none. The link type is checked later by connectNfc.
     */
    public final boolean connectNfcByIntent(Intent is) {
        ProtocolUtils.checkArgument(context != null, "Context对象为空");
        ProtocolUtils.checkArgument(is != null, "Intent对象为空");

        Tag tag = is.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag == null)
            return false;
        return connectNfc(tag);
    }

    /**
     * Requires the link created for SP; an open link is reused as it is.
     */
    public final boolean connectSp() {
        ProtocolUtils.checkArgument(connection instanceof SerialMsmReader, "请使用SP连接对象处理");
        if (connection.isConnected()) {
            return true;
        }
        return connection.connect();
    }

    /**
     * Accepts any of the three serial reader classes that the Device choice in setConnectType can
     * create.
     */
    public final boolean connectDevice() {
        ProtocolUtils.checkArgument(connection instanceof SerialMsmReader
                || connection instanceof SerialHsReader
                || connection instanceof IdCardCommReader, "请使用Device连接对象处理");
        if (connection.isConnected()) {
            return true;
        }
        return connection.connect();
    }

    /**
     * Synchronizes on this object rather than taking lock, so it does not wait for a read or
     * another locked operation to finish. It resets and then closes the link, and always returns
     * true.
     */
    public final synchronized boolean unregisterDevice() {
        connection.reset();
        connection.disconnect();
        return true;
    }

    public final void setProgressListener(final CardSDK.OnReadIDCardProgressListener l) {
        this.progressListener = l;
    }

    public final void setResultListener(final CardSDK.OnReadIDCardResultListener l) {
        this.resultListener = l;
    }

    /**
     * Blocking card read. The busy and serial-reader cases are answered before the lock is taken.
     * Under the lock it checks the NFC preconditions, posts handler message 10000001, clears
     * responseQueue and connects. It posts 113 with the Bluetooth or BLE address when connecting
     * fails, and 112 when it succeeds. dispatchReadResult does the work. The finally block then
     * closes the link, resetting it first unless the read succeeded, posts 128 and unlocks, so
     * every read starts from a closed link.
     */
    public final CardSDK.IDCardResult readIdCard() {
        if (reading) {
            return buildErrorResult(CardSDK.Error.err_read_busy);
        }
        // The two serial reader classes cannot read identity cards and are refused here, before
        // the lock. No handler message is sent for them.
        if ((connection instanceof SerialMsmReader) || (connection instanceof SerialHsReader)) {
            return buildErrorResult(CardSDK.Error.err_notsupport_readidcard);
        }
        boolean succeeded = false;
        CardSDK.IDCardResult result = null;
        try {
            lock.lockInterruptibly();
            reading = true;
            // For NFC, the device must carry the pt.label property and the configured server must
            // pass isServerValid. Both refusals return through the finally block, which still
            // closes the link.
            if (connection instanceof NfcConnector) {
                if (!isNfcSupported()) {
                    result = new CardSDK.IDCardResult(CardSDK.Error.err_notsupport_nfc, null);
                    return result;
                }
                if (!isServerValid()) {
                    result = new CardSDK.IDCardResult(CardSDK.Error.err_serveraddress_invalid, null);
                    return result;
                }
            }

            if (handler != null) {
                handler.sendEmptyMessage(10000001);
            }

            // Clears answers left from an earlier read, so the poll in readCardOnce sees only this
            // read's result.
            responseQueue.clear();
            breakRead = false;
            // isConnected tries to connect when the link is closed, so this branch is taken only
            // when that attempt failed.
            if (!isConnected()) {
                if (breakRead) {
                    result = buildErrorResult(CardSDK.Error.err_read_break);
                    return result;
                }
                if (connection instanceof BluetoothConnector) {
                    if (handler != null) {

                        Message message = new Message();
                        message.what = 113;
                        message.obj = ((BluetoothConnector) connection).getAddress();
                        handler.sendMessage(message);
                    }
                }
                if (connection instanceof BleTransport) {
                    if (handler != null) {
                        Message message = new Message();
                        message.what = 113;
                        message.obj = ((BleTransport) connection).getAddress();
                        handler.sendMessage(message);
                    }
                }
                result = buildErrorResult(CardSDK.Error.err_connect_device);
                return result;
            } else {
                if (connection instanceof BluetoothConnector) {
                    if (handler != null) {
                        Message message = new Message();
                        message.what = 112;
                        message.obj = ((BluetoothConnector) connection).getAddress();
                        handler.sendMessage(message);
                    }
                }

                if (connection instanceof BleTransport) {
                    if (handler != null) {
                        Message message = new Message();
                        message.what = 112;
                        message.obj = ((BleTransport) connection).getAddress();
                        handler.sendMessage(message);
                    }
                }
            }
            if (breakRead) {
                result = buildErrorResult(CardSDK.Error.err_read_break);
                return result;
            }
            // Interval checking is on only while dispatchReadResult runs. The finally block turns
            // it off again on every path that got the lock.
            connection.enableIntervalCheck();
            result = dispatchReadResult();
            // Only an error-free result skips connection.reset in the finally block; a null result
            // counts as a failure.
            succeeded = (result != null && result.getError() == CardSDK.Error.success);
            return result;
        } catch (InterruptedException e) {
            e.printStackTrace();
            result = buildErrorResult(CardSDK.Error.err_read_break);
            return result;
        } finally {
            // Interrupted while another operation held the lock: the link and the lock are that
            // operation's, so nothing is reset, closed or unlocked here.
            if (lock.isHeldByCurrentThread()) {
                connection.disableIntervalCheck();
                if (!succeeded) {
                    connection.reset();
                }
                connection.disconnect();
                reading = false;
                if (connection instanceof BluetoothConnector) {
                    if (handler != null) {
                        Message message = new Message();
                        message.what = 128;
                        message.obj = ((BluetoothConnector) connection).getAddress();
                        handler.sendMessage(message);
                    }
                }

                if (connection instanceof BleTransport) {
                    if (handler != null) {
                        Message message = new Message();
                        message.what = 128;
                        message.obj = ((BleTransport) connection).getAddress();
                        handler.sendMessage(message);
                    }
                }
                lock.unlock();
            }
        }
    }

    /**
     * Runs the same steps as readIdCard on a new thread and reports through resultListener instead
     * of returning a value. Busy and serial-reader refusals are reported on the calling thread
     * before any thread starts. Every other outcome, including success, arrives on the worker
     * thread. Each report is skipped when no listener is set.
     */
    public final void readIdCardAsync() {
        if (reading) {
            if (resultListener != null) {
                resultListener.onReadError(CardSDK.Error.err_read_busy);
            }
            return;
        }
        if ((connection instanceof SerialMsmReader) || (connection instanceof SerialHsReader)) {
            if (resultListener != null) {
                resultListener.onReadError(CardSDK.Error.err_notsupport_readidcard);
            }
            return;
        }

        // The worker holds lock for the whole read. A call made meanwhile therefore sees reading
        // set and gets err_read_busy.
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean succeeded = false;
                try {
                    lock.lockInterruptibly();
                    reading = true;
                    if (connection instanceof NfcConnector) {
                        if (!isNfcSupported()) {
                            if (resultListener != null) {
                                resultListener.onReadError(CardSDK.Error.err_notsupport_nfc);
                            }
                            return;
                        }

                        if (!isServerValid()) {
                            if (resultListener != null) {
                                resultListener.onReadError(CardSDK.Error.err_serveraddress_invalid);
                            }
                            return;
                        }
                    }
                    responseQueue.clear();

                    if (handler != null) {
                        handler.sendEmptyMessage(10000001);
                    }
                    breakRead = false;
                    if (!isConnected()) {
                        if (breakRead) {
                            if (resultListener != null) {
                                resultListener.onReadError(CardSDK.Error.err_read_break);
                            }
                            return;
                        }
                        if (connection instanceof BluetoothConnector) {
                            if (handler != null) {
                                Message message = new Message();
                                message.what = 113;
                                message.obj = ((BluetoothConnector) connection).getAddress();
                                handler.sendMessage(message);
                            }
                        }

                        if (connection instanceof BleTransport) {
                            if (handler != null) {
                                Message message = new Message();
                                message.what = 113;
                                message.obj = ((BleTransport) connection).getAddress();
                                handler.sendMessage(message);
                            }
                        }
                        if (resultListener != null) {
                            resultListener.onReadError(CardSDK.Error.err_connect_device);
                        }
                        return;
                    } else {
                        if (connection instanceof BluetoothConnector) {
                            if (handler != null) {
                                Message message = new Message();
                                message.what = 112;
                                message.obj = ((BluetoothConnector) connection).getAddress();
                                handler.sendMessage(message);
                            }
                        }

                        if (connection instanceof BleTransport) {
                            if (handler != null) {
                                Message message = new Message();
                                message.what = 112;
                                message.obj = ((BleTransport) connection).getAddress();
                                handler.sendMessage(message);
                            }
                        }
                    }
                    if (breakRead) {
                        if (resultListener != null) {
                            resultListener.onReadError(CardSDK.Error.err_read_break);
                        }
                        return;
                    }

                    connection.enableIntervalCheck();
                    CardSDK.IDCardResult temp = dispatchReadResult();
                    // A null result is reported as err_read_card_fail rather than passed on.
                    if (temp == null) {
                        if (resultListener != null) {
                            resultListener.onReadError(CardSDK.Error.err_read_card_fail);
                        }
                        return;
                    }

                    if (temp.getError() != CardSDK.Error.success) {
                        if (resultListener != null) {
                            resultListener.onReadError(temp.getError());
                        }
                        return;
                    }
                    // succeeded is set only when a listener receives the card. Without a listener,
                    // the finally block resets the link even after a good read.
                    if (resultListener != null) {
                        succeeded = true;
                        resultListener.onReadSuccess(temp.getResult());
                        return;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    if (resultListener != null) {
                        resultListener.onReadError(CardSDK.Error.err_read_break);
                    }
                    return;
                } finally {
                    connection.disableIntervalCheck();
                    if (!succeeded) {
                        connection.reset();
                    }
                    connection.disconnect();
                    reading = false;
                    if (connection instanceof BluetoothConnector) {
                        if (handler != null) {
                            Message message = new Message();
                            message.what = 128;
                            message.obj = ((BluetoothConnector) connection).getAddress();
                            handler.sendMessage(message);
                        }
                    }

                    if (connection instanceof BleTransport) {
                        if (handler != null) {
                            Message message = new Message();
                            message.what = 128;
                            message.obj = ((BleTransport) connection).getAddress();
                            handler.sendMessage(message);
                        }
                    }
                    if (lock.isLocked()) {
                        lock.unlock();
                    }
                }
            }
        }).start();
    }


    /**
     * Chooses the read path and reports its outcome to the handler. For Bluetooth, OTG and BLE it
     * first reads the reader's serial number with type 3, which also sets readVersion; a failure
     * there gives err_connect_device. A serial longer than five characters whose first five
     * contain "702", for example "A702B1234", switches the link to long frames and uses
     * readCard702. Every other case goes through readCardWithRetry, including NFC, where the
     * serial stays null.
     */
    private CardSDK.IDCardResult dispatchReadResult() {
        String serialNumber = null;
        is702Card = false;
        if (connection instanceof BluetoothConnector || connection instanceof OtgConnector || connection instanceof BleTransport) {
            serialNumber = readSerialNumber(3);
            if (serialNumber == null) {
                return buildErrorResult(CardSDK.Error.err_connect_device);
            }

            if (serialNumber.length() > 5) {
                String tag = serialNumber.substring(0, 5);
                if (tag.contains("702")) {
                    is702Card = true;
                    if (connection instanceof BluetoothConnector) {
                        ((BluetoothConnector) connection).setLongFrame(true);
                    } else if (connection instanceof OtgConnector) {
                        ((OtgConnector) connection).setLongFrame(true);
                    } else if (connection instanceof BleTransport) {
                        ((BleTransport) connection).setLongFrame(true);
                    }

                    CardSDK.IDCardResult result = readCard702(serialNumber);

                    // On success the JSON is parsed back into an IdentityCardZ and sent in two
                    // messages: 30000003 with the card and 40000004 with its avatar bytes. Any
                    // failure sends 90000009 with the error name.
                    if (handler != null) {

                        if (result != null &&
                                result.getError() == CardSDK.Error.success) {
                            IdentityCardZ z = parseIdentityJson(result.getResult());

                            Message msg = new Message();
                            msg.what = 30000003;
                            msg.obj = z;
                            handler.sendMessage(msg);

                            Message msg1 = new Message();
                            msg1.what = 40000004;
                            msg1.obj = z.avatar;
                            handler.sendMessage(msg1);
                        } else {

                            Message msg2 = new Message();
                            msg2.what = 90000009;
                            msg2.obj = result.getError().toString();
                            handler.sendMessage(msg2);
                        }
                    }

                    return result;
                }
            }
        }

        CardSDK.IDCardResult result = readCardWithRetry(serialNumber);

        // Each failure is mapped to its own message. err_connect_device sends 113 with the
        // Bluetooth or BLE address, err_connect_server sends 90000001, err_no_idcard sends
        // 90000008 with an empty string, and anything else sends 90000009 with the error name.
        // With no handler, the result is returned untouched.
        if (handler != null) {
            if (result != null &&
                    result.getError() == CardSDK.Error.success) {
                IdentityCardZ z = parseIdentityJson(result.getResult());

                Message msg = new Message();
                msg.what = 30000003;
                msg.obj = z;
                handler.sendMessage(msg);

                Message msg1 = new Message();
                msg1.what = 40000004;
                msg1.obj = z.avatar;
                handler.sendMessage(msg1);
            } else if (result.getError() == CardSDK.Error.err_connect_device) {
                if (connection instanceof BluetoothConnector) {
                    if (handler != null) {
                        Message message = new Message();
                        message.what = 113;
                        message.obj = ((BluetoothConnector) connection).getAddress();
                        if (handler != null) {
                            handler.sendMessage(message);
                        }
                    }
                }
                if (connection instanceof BleTransport) {
                    if (handler != null) {
                        Message message = new Message();
                        message.what = 113;
                        message.obj = ((BleTransport) connection).getAddress();
                        if (handler != null) {
                            handler.sendMessage(message);
                        }
                    }
                }
            } else if (result.getError() == CardSDK.Error.err_connect_server) {
                if (handler != null) {
                    handler.sendEmptyMessage(90000001);
                }
            } else if (result.getError() == CardSDK.Error.err_no_idcard) {
                Message msg2 = new Message();
                msg2.what = 90000008;
                msg2.obj = "";
                if (handler != null) {
                    handler.sendMessage(msg2);
                }
            } else {
                Message msg2 = new Message();
                msg2.what = 90000009;
                msg2.obj = result.getError().toString();
                if (handler != null) {
                    handler.sendMessage(msg2);
                }
            }
        }
        return result;
    }

    /**
     * Reads a card with direct reader commands and opens a stnetcomm session only for
     * parseCardWithServer. If the first read command answers with more than 11 bytes, that answer
     * is used at once. Otherwise the find command must answer with exactly 15 bytes ending in its
     * expected hex text, the select command with exactly 19 bytes ending in its text, and a second
     * read with more than 11 bytes. Each failed check has its own err_702 error, an IOException
     * gives err_connect_device, and the session is always closed.
     */
    private CardSDK.IDCardResult readCard702(final String serial) {
        try {
            initNetComm();
            byte[] data = null;
            // channelType is set to 3 on this path whatever the link kind is.
            channelType = 3;
            data = connection.transceive(IdCardParser.readCardCmd, true, 0);
            if (data != null && data.length > 11) {
                return parseCardWithServer(serial, data);
            } else {
                data = connection.transceive(IdCardParser.findCardCmd, true, 0);
                if (data == null || data.length != 15) {
                    return buildErrorResult(CardSDK.Error.err_702_find_card_error);
                }

                String text = ProtocolUtils.bytesToHex(data);
                if (!text.endsWith("00009F0000000097")) {
                    return buildErrorResult(CardSDK.Error.err_702_find_card_error);
                }
            }

            data = connection.transceive(IdCardParser.selectCardCmd, true, 0);
            if (data == null || data.length != 19) {
                return buildErrorResult(CardSDK.Error.err_702_select_card_error);
            }

            String text = ProtocolUtils.bytesToHex(data);
            if (!text.endsWith("00009000000000000000009C")) {
                return buildErrorResult(CardSDK.Error.err_702_select_card_error);
            }

            data = connection.transceive(IdCardParser.readCardCmd, true, 0);
            if (data == null || data.length <= 11) {
                return buildErrorResult(CardSDK.Error.err_702_read_card_error);
            }

            return parseCardWithServer(serial, data);

        } catch (IOException e) {
            e.printStackTrace();
            return buildErrorResult(CardSDK.Error.err_connect_device);
        } finally {
            releaseNetComm();
        }
    }

    /**
     * For customers 6299, 6499, 6399 and 6699, the card data goes to the server and the answer is
     * awaited for up to 10 seconds. For all other customers it is decoded locally by
     * cleanCardInfo, with no dn or uid. Server answers follow the queue convention: text that
     * parses as an int is an error code, and anything else, such as card JSON, is the result.
     */
    private CardSDK.IDCardResult parseCardWithServer(final String serial, byte[] data) {

        if (customerNo == 6299
                || customerNo == 6499
                || customerNo == 6399
                || customerNo == 6699) {
            ProtocolUtils.checkArgument(serverAddress != null, "未设置身份证服务器地址");
            ProtocolUtils.checkArgument(serverPort != 0, "未设置身份证服务器端口");
            // The instance's first server contact is preceded by getFirst. The firstConnect flag
            // is shared with readCardOnce.
            if (firstConnect) {
                netComm.getFirst();
                firstConnect = false;
            }
            String result = null;

            // serial frame, then the card data prefixed twice with its length (+2)
            data = ProtocolUtils.concat(buildFrame(serial),
                    ProtocolUtils.concat(ProtocolUtils.concat(ProtocolUtils.shortToBytesLE(data.length + 2), ProtocolUtils.shortToBytesLE(data.length + 2)), data));

            // With serial "ABC" and 100 card bytes, the sent block is 2 + 3 + 2 + 2 + 100 = 109
            // bytes, and both inner length fields hold 102. A false return gives
            // err_connect_server. The card answer itself comes back through responseQueue, not
            // from this call.
            boolean res = netComm.ConnectYiTiJi(serverAddress, serverPort, data, customerNo, extraParam, encryptMethod.getCode());
            if (res) {
                try {
                    result = responseQueue.poll(10000, TimeUnit.MILLISECONDS);
                    if (result != null) {
                        try {
                            int code = Integer.parseInt(result);
                            return buildErrorResult(CardSDK.Error.Valueof(code));
                        } catch (Exception e) {
                            return buildSuccessResult(result);
                        }
                    } else {
                        return buildErrorResult(CardSDK.Error.err_network_timeout);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return buildErrorResult(CardSDK.Error.err_read_break);
                }
            } else {
                return buildErrorResult(CardSDK.Error.err_connect_server);
            }
        }


        String result = cleanCardInfo(data, null, null, true);
        if (result != null) {
            return buildSuccessResult(result);
        } else {
            return buildErrorResult(CardSDK.Error.err_idcard_parse);
        }
    }

    /**
     * Wraps readCardOnce. It returns err_read_break whenever breakRead was set during the attempt.
     * A timeout, a break or success ends the loop at once, and the last result is returned.
     */
    private CardSDK.IDCardResult readCardWithRetry(final String serial) {
        CardSDK.IDCardResult result = null;
        int tryCount = 0;
        while (tryCount <= 0) {
            result = readCardOnce(serial);
            if (breakRead) {
                return buildErrorResult(CardSDK.Error.err_read_break);
            }
            if (result != null
                    && (result.getError() == CardSDK.Error.err_network_timeout
                    || result.getError() == CardSDK.Error.err_read_break
                    || result.getError() == CardSDK.Error.success)) {
                break;
            }
            tryCount++;
            SystemClock.sleep(100);
        }
        return result;
    }

    /**
     * One complete server-assisted read. It opens a stnetcomm session and fills in the device
     * identity once. It then picks readVersion, packetSize and shortPacket for the reader and
     * connects to the server with channelType, the identity, appId, customerNo and the serial
     * frame. Finally it waits up to 20 seconds for onAesDataReceived or onReadError to queue the
     * answer. An IOException while preparing gives err_connect_device, and a refused connection
     * gives err_connect_server. The session is closed in every case.
     */
    private CardSDK.IDCardResult readCardOnce(final String serial) {
        String serialNumber = serial;
        try {
            initNetComm();
            boolean server = false;
            try {
                ProtocolUtils.checkArgument(serverAddress != null, "未设置身份证服务器地址");
                ProtocolUtils.checkArgument(serverPort != 0, "未设置身份证服务器端口");
                // Identity is gathered only while either value is still null, and is then cached.
                // Below Android Q both values come from TelephonyManager. On Q and later, or when
                // the platform returns nothing, the fixed literals are used.
                if (simSerial == null || deviceId == null) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                        simSerial = tm.getSimSerialNumber();
                    }

                    if (simSerial == null || simSerial.length() <= 0) {
                        simSerial = "8986009615159A606708";
                    }

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                        deviceId = tm.getDeviceId();
                    }

                    if (deviceId == null || deviceId.length() <= 0) {
                        deviceId = "980001965532609";
                    }
                    // On an NFC link without the pt.label property, the SIM serial is replaced by
                    // this literal. Because identity is cached, this holds for all later reads of
                    // the instance.
                    final String imsi = "stnfc-aacc-898600964";
                    if (isNfcDevice() && !TextUtils.isEmpty(imsi)) {
                        String ptLabel = ProtocolUtils.getSystemProperty("pt.label");
                        if (TextUtils.isEmpty(ptLabel)) {
                            simSerial = imsi;
                        }
                    }
                }
                byte[] sendData = null;
                // NFC sends no serial frame and always uses readVersion 2 with 250-byte pages.
                if (isNfcDevice()) {
                    readVersion = 2;
                    packetSize = 250;
                    shortPacket = false;
                } else {
                    if (serialNumber == null) {
                        serialNumber = readSerialNumber(3);
                    }
                    if (serialNumber == null) {
                        throw new IOException("序列号获取不到");
                    }
                    // Only the first six characters are matched. For example, "710_B12345" gives
                    // "710_B1", which contains "710_B" and selects 80-byte pages. "710BM9" selects
                    // 250-byte pages. A tag that matches none, such as "ABC123", selects 250 bytes
                    // with shortPacket set.
                    String tag = serialNumber;
                    if (tag.length() > 6) {
                        tag = tag.substring(0, 6);
                    }
                    if (tag.contains("710__") || tag.contains("710_B") || tag.contains("710B_") || tag.contains("710A_")
                            || tag.contains("710_A") || tag.contains("710 B") || tag.contains("710B ") || tag.contains("710BB")
                            || tag.contains("710_E") || tag.contains("710 E") || tag.contains("710E_B")) {
                        packetSize = 80;
                        shortPacket = false;
                    } else if (tag.contains("710BM")) {
                        packetSize = 250;
                        shortPacket = false;
                    } else {
                        packetSize = 250;
                        shortPacket = true;
                    }
                    // Every non-NFC read sends the serial number, length first, as built by
                    // buildFrame.
                    sendData = buildFrame(serialNumber);
                }
                if (connection instanceof BluetoothConnector || connection instanceof BleTransport) {
                    channelType = 2;
                } else if (connection instanceof OtgConnector) {
                    channelType = 3;
                } else if (connection instanceof NfcConnector) {
                    channelType = 1;
                }

                // getFirst runs once per instance, while getVersion runs before every connection.
                if (firstConnect) {
                    netComm.getFirst();
                    firstConnect = false;
                }

                netComm.getVersion();

                server = netComm.Connect(channelType, serverAddress, serverPort, deviceId, simSerial, appId, customerNo, sendData, shortPacket, readVersion, extraParam, encryptMethod.getCode());
                // A refused connection posts handler message 90000001 at once, before the error
                // result is returned.
                if (!server) {
                    if (handler != null) {
                        handler.sendEmptyMessage(90000001);
                    }
                } else {
                    // fileCache is emptied on each successful server connection.
                    fileCache.clear();
                }
            } catch (IOException e) {
                e.printStackTrace();
                return buildErrorResult(CardSDK.Error.err_connect_device);
            }
            if (!server) {
                return buildErrorResult(CardSDK.Error.err_connect_server);
            } else {
                // A break noticed before waiting returns without polling the queue.
                if (breakRead) {
                    return buildErrorResult(CardSDK.Error.err_read_break);
                }
                String rv = null;
                try {
                    // The answer arrives on another thread. A decimal string is mapped through
                    // CardSDK.Error.Valueof. Text that Integer.parseInt rejects, such as card
                    // JSON, becomes a success result.
                    rv = responseQueue.poll(20000, TimeUnit.MILLISECONDS);
                    if (rv != null) {
                        try {
                            int iRv = Integer.parseInt(rv);

                            return buildErrorResult(CardSDK.Error.Valueof(iRv));
                        } catch (Exception e) {
                            return buildSuccessResult(rv);
                        }
                    } else {
                        return buildErrorResult(CardSDK.Error.err_network_timeout);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return buildErrorResult(CardSDK.Error.err_read_break);
                }
            }
        } finally {
            releaseNetComm();
        }

    }

    /**
     * Returns -2 when not connected and -3 when an ICCID command gets an error answer. Returns -1
     * for no card, an I/O failure or an unusable ICCID. Returns 1 when the first IMSI file holds
     * anything but all-F digits, and 0 only when both IMSI files read as all F with status 9000.
     * The ICCID is written as ASCII into the caller's array, which must be large enough, before
     * the IMSI checks run. selectMasterFile runs again before 1 or 0 is returned.
     */
    public final int readSimIccid(byte[] iccid) {
        boolean ioFailed = false;
        try {
            lock.lock();
            if (!isConnected()) {
                return -2;
            }
            ProtocolUtils.checkArgument(iccid != null, "传入数组为空");
            byte[] send = null;
            byte[] get = null;
            // Commands are wrapped by IdCardParser.frameCommand, except on the two serial readers,
            // which take them bare. Only the last answer of the sequence is decoded.
            for (int i = 0; i < IdCardParser.iccidCmds.length; i++) {
                if (!(connection instanceof SerialMsmReader) && !(connection instanceof SerialHsReader)) {
                    send = IdCardParser.frameCommand(IdCardParser.iccidCmds[i]);
                } else {
                    send = IdCardParser.iccidCmds[i];
                }
                try {
                    get = connection.transceive(send, true, 0);
                    if (IdCardParser.isNoCardResponse(get)) {
                        return -1;
                    }
                    if (IdCardParser.isErrorResponse(get)) {
                        return -3;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    ioFailed = true;
                    return -1;
                }
            }

            String result = IdCardParser.decodeIccid(get);
            // An ICCID that is empty, or that contains eight zeros in a row, is rejected with -1.
            if (result.indexOf("00000000") >= 0 || result.length() == 0) {
                return -1;
            }
            byte[] ascii = result.getBytes();
            System.arraycopy(ascii, 0, iccid, 0, ascii.length);

            get = null;
            for (int i = 0; i < IdCardParser.usimImsiCmds.length; i++) {
                if (!(connection instanceof SerialMsmReader) && !(connection instanceof SerialHsReader)) {
                    send = IdCardParser.frameCommand(IdCardParser.usimImsiCmds[i]);
                } else {
                    send = IdCardParser.usimImsiCmds[i];
                }
                try {
                    get = connection.transceive(send, true, 0);
                } catch (IOException e) {
                    e.printStackTrace();
                    ioFailed = true;
                    return -1;
                }
                if (IdCardParser.isNoCardResponse(get)) {
                    return -1;
                }

            }

            result = "";
            // Bytes from index 2 onward become upper-case hex. 22 characters, that is 11 bytes,
            // are expected: 18 value digits followed by a 4-digit status.
            for (int i = 2; i < get.length; i++) {
                String s = String.format("%02X", get[i]);
                result = result + s;
            }
            if (result.length() != 22) {
                selectMasterFile();
                return 1;
            }
            String value = result.substring(0, 18);
            String sw = result.substring(18, 22);

            if (!"FFFFFFFFFFFFFFFFFF".equalsIgnoreCase(value)) {
                selectMasterFile();
                return 1;
            }
            if (!"9000".equalsIgnoreCase(sw)) {
                selectMasterFile();
                return 1;
            }

            get = null;
            for (int i = 0; i < IdCardParser.gsmImsiCmds.length; i++) {
                if (!(connection instanceof SerialMsmReader) && !(connection instanceof SerialHsReader)) {
                    send = IdCardParser.frameCommand(IdCardParser.gsmImsiCmds[i]);
                } else {
                    send = IdCardParser.gsmImsiCmds[i];
                }
                try {
                    get = connection.transceive(send, true, 0);
                } catch (IOException e) {
                    e.printStackTrace();
                    ioFailed = true;
                    return -1;
                }
                if (IdCardParser.isNoCardResponse(get)) {
                    return -1;
                }
            }
            byte[] result2 = get;
            // A failed selectMasterFile here ends with -1, even when the second file read well.
            if (selectMasterFile() != 0) {
                return -1;
            }

            result = "";
            for (int i = 2; i < result2.length; i++) {
                String s = String.format("%02X", result2[i]);
                result = result + s;
            }
            if (result.length() != 22) {
                return -1;
            }
            value = result.substring(0, 18);
            sw = result.substring(18, 22);

            if (!"FFFFFFFFFFFFFFFFFF".equalsIgnoreCase(value)) {
                return -1;
            }
            if (!"9000".equalsIgnoreCase(sw)) {
                return -1;
            }
            return 0;
        } finally {
            if (ioFailed) {
                connection.disconnect();
            }
            lock.unlock();
        }
    }

    /**
     * Tries the two command sequences of readImsiHex in turn. It returns the first answer that is
     * 22 hex characters ending in 9000, converted by extractImsi into 15 digits. When the second
     * sequence ends with no answer, as for no card, or with an empty one, 15 zeros are returned.
     * Any other failure gives null, and an I/O failure also closes the link.
     */
    public final String getImsi() {
        boolean ioFailed = false;
        try {
            lock.lock();
            if (!isConnected()) {
                return null;
            }
            try {
                String response = readImsiHex(1);
                if (isValidResponse(response)) {
                    return extractImsi(response);
                }
                response = readImsiHex(2);
                if (isValidResponse(response)) {
                    return extractImsi(response);
                }

                if (TextUtils.isEmpty(response)) {
                    return "000000000000000";
                }

            } catch (IOException e) {
                e.printStackTrace();
                ioFailed = true;
                return null;
            }

            return null;
        } finally {
            if (ioFailed) {
                connection.disconnect();
            }
            lock.unlock();
        }
    }

    /**
     * Makes the same two attempts as getImsi but reports why it failed. A -2 or -3 from the first
     * attempt is returned at once. A -1 or an invalid answer from the first attempt falls through
     * to the second, whose non-zero code is returned as is. Two invalid answers give -1. The
     * 15-digit result is copied as ASCII into imsi, which must hold at least 15 bytes.
     */
    public final int readImsiWithError(byte[] imsi) {
        int getResult = 0;
        boolean ioFailed = false;
        try {
            lock.lock();
            if (!isConnected()) {
                return -2;
            }
            byte[] response = new byte[128];
            Arrays.fill(response, (byte) 0);
            getResult = readImsiFile(1, response);
            if (getResult == 0) {
                // readImsiFile leaves the rest of the 128-byte buffer zero. trim drops those zero
                // characters because they sort below the space character.
                String hexStr = new String(response).trim();
                if (isValidResponse(hexStr)) {
                    String value = extractImsi(hexStr);
                    System.arraycopy(value.getBytes(), 0, imsi, 0, value.getBytes().length);
                    return 0;
                }
            } else if (getResult == -2 || getResult == -3) {
                return getResult;
            }

            Arrays.fill(response, (byte) 0);
            getResult = readImsiFile(2, response);
            if (getResult == 0) {
                String hexStr = new String(response).trim();
                if (isValidResponse(hexStr)) {
                    String value = extractImsi(hexStr);
                    System.arraycopy(value.getBytes(), 0, imsi, 0, value.getBytes().length);
                    return 0;
                }
            } else {
                return getResult;
            }

            return -1;

        } catch (IOException e) {
            e.printStackTrace();
            ioFailed = true;
            return -1;
        } finally {
            if (ioFailed) {
                connection.disconnect();
            }
            lock.unlock();
        }
    }

    /**
     * Writes the SMS centre number first and the IMSI only if that returned 1, so the result is 1
     * only when both writes succeeded. -1 means no link, and any other value is the first failing
     * step's code. Each write takes the lock on its own, so another operation can run between
     * them.
     */
    public final int writeSimCard(String imsi, String smsCentreNo, String server) {
        int num = 0;
        if (!isConnected()) {
            return -1;
        }
        num = writeSmsCentreNo(smsCentreNo);
        if (num == 1) {
            num = writeImsi(imsi, server);
        }
        return num;
    }

    /**
     * Returns 1 when the card answers 9000, -1 without a link or for an IMSI shorter than 11
     * characters, and 0 otherwise. The IMSI gets the "809" prefix and every digit pair is swapped;
     * for example, "809" + "12345678901" gives "08193254769810". The server text is swapped the
     * same way. Both strings must have even length, or substring throws. The command is the
     * request code, then the swapped server text, then the swapped IMSI twice.
     */
    public final int writeImsi(String imsi, String server) {
        boolean ioFailed = false;
        try {
            lock.lock();
            if (!isConnected()) {
                return -1;
            }
            if (imsi == null || imsi.length() < 11) {
                return -1;
            }

            String requestCode = "";
            // A null or empty server text becomes empty and selects the first request code;
            // otherwise the second code is used.
            if (TextUtils.isEmpty(server)) {
                server = "";
                requestCode = "A0F4000012";
            } else {
                requestCode = "A0F4000016";
            }
            String sIMSI = "";
            String MCC = "809";
            String sIMSIUnencoded = MCC + imsi;
            // swap the two digits of every pair
            for (int i = 0; i < sIMSIUnencoded.length(); i = i + 2) {
                String cTemp = sIMSIUnencoded.substring(i, i + 2);
                String cTemp1 = cTemp.substring(0, 1);
                String cTemp2 = cTemp.substring(1, 2);
                sIMSI = sIMSI + cTemp2;
                sIMSI = sIMSI + cTemp1;
            }
            sIMSIUnencoded = "";
            for (int i = 0; i < server.length(); i = i + 2) {
                String cTemp = server.substring(i, i + 2);
                String cTemp1 = cTemp.substring(0, 1);
                String cTemp2 = cTemp.substring(1, 2);

                sIMSIUnencoded = sIMSIUnencoded + cTemp2;
                sIMSIUnencoded = sIMSIUnencoded + cTemp1;

            }
            String sIMSIMask1 = requestCode + sIMSIUnencoded + sIMSI + sIMSI;
            String send_imsi = sendHex(sIMSIMask1);
            // An answer of 6E00 with server text present is retried once with the alternate
            // command prefix. Only a final answer of 9000 counts as success.
            if (!TextUtils.isEmpty(send_imsi)) {
                if (!TextUtils.isEmpty(sIMSIUnencoded) && send_imsi.equalsIgnoreCase("6E00")) {
                    sIMSIMask1 = "00F4000016" + sIMSIUnencoded + sIMSI + sIMSI;
                    send_imsi = sendHex(sIMSIMask1);
                }
                if (!TextUtils.isEmpty(send_imsi)
                        && send_imsi.equals("9000")
                ) {
                    return 1;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            ioFailed = true;
        } finally {
            if (ioFailed) {
                connection.disconnect();
            }
            lock.unlock();
        }
        return 0;
    }

    /**
     * Returns 1 when every step of the command script gets its expected answer, 0 at the first
     * mismatch, missing card or I/O failure, and -1 without a link. "+86" is removed, the number
     * is wrapped as "801986" + number + "F", and each pair of characters is swapped. For
     * "12345678901" that gives "80198612345678901F", which becomes "0891682143658709F1". With an
     * odd total length the last character is dropped, since only length/2 pairs are taken. The
     * number must not be null.
     */
    public final int writeSmsCentreNo(String number) {
        boolean ioFailed = false;
        try {
            lock.lock();
            if (!isConnected()) {
                return -1;
            }

            number = number.replace("+86", "");

            String sIMSI = "801986" + number + "F";

            int j = sIMSI.length() / 2;
            String sMask = "";
            String sIMSIMask = sIMSI;
            // swap the two digits of every pair
            for (int i = 0; i < j; i = i + 1) {
                String cTemp1 = sIMSIMask.substring(1, 2);
                String cTemp2 = sIMSIMask.substring(0, 1);
                sMask = sMask + cTemp1 + cTemp2;
                sIMSIMask = sIMSIMask.substring(2);
            }
            String readcodestr = "";
            // steps separated by '!', each one "command,S,,expected response"
            String checkstr = "!A0A40000023F00,S,,9FXX!A0A40000027F10,S,,9FXX!A0A40000026F42,S,,9FXX!A0DC010428FFFFFFFFFFFFFFFFFFFFFFFFFDFFFFFFFFFFFFFFFFFFFFFFFF" + sMask + "FFFFFFFFFFFF,S,,9000";
            // The script starts with '!', so splitting leaves an empty first element, and steps
            // are taken from index 1.
            String[] readcode = checkstr.split("!");

            for (int i = 1; i < readcode.length; i++) {
                readcodestr = readcode[i];
                int szIndex = readcodestr.indexOf(",,");
                if (-1 == szIndex) {
                    return 0;
                }

                // Each step's expected answer follows ",,", and the command is the hex before the
                // first comma. A step missing either separator ends the script with 0.
                String validateCode = readcodestr.substring(szIndex + 2).trim();
                String temp = readcodestr.substring(0, szIndex);
                szIndex = temp.indexOf(",");
                if (-1 == szIndex) {
                    return 0;
                }
                temp = temp.substring(0, szIndex);
                int j2 = 0;
                byte[] send = new byte[temp.length() / 2];
                for (int i2 = 0; i2 < temp.length(); i2 = i2 + 2) {
                    String k = temp.substring(i2, i2 + 2);
                    send[j2] = (byte) Integer.parseInt(k, 16);
                    j2++;
                }
                if (!(connection instanceof SerialMsmReader) && !(connection instanceof SerialHsReader)) {
                    send = IdCardParser.frameCommand(send);
                }

                byte[] get;
                try {
                    get = connection.transceive(send, true, 0);
                } catch (IOException e) {
                    e.printStackTrace();
                    ioFailed = true;
                    return 0;
                }
                if (IdCardParser.isNoCardResponse(get)) {
                    return 0;
                }
                // The answer from index 2 is compared as lower-case hex. An expectation of 9FXX
                // needs only the first byte to be 9F. Any other expectation must match the whole
                // answer exactly, as 9000 does for the last step.
                String result = "";
                for (int i2 = 2; i2 < get.length; i2++) {
                    result = result + String.format("%02x", get[i2]);
                }
                if ("9FXX".equals(validateCode)) {
                    String rc = result.substring(0, 2).toUpperCase();
                    if (!"9F".equals(rc)) {
                        return 0;
                    }
                } else {
                    String resultText = "";
                    String[] sTemp = result.split(" ");

                    for (int i2 = 0; i2 < sTemp.length; i2++) {
                        resultText = (resultText + sTemp[i2]).trim();
                    }
                    if (!resultText.equals(validateCode)) {
                        return 0;
                    }
                }
            }
            return 1;
        } finally {
            if (ioFailed) {
                connection.disconnect();
            }
            lock.unlock();
        }
    }

    /**
     * Sends one hex command string and returns the answer after its two-byte header as upper-case
     * hex. It returns null without a link, with no card or on I/O failure, and an I/O failure also
     * closes the link. The hex must have an even number of valid digits; otherwise parsing throws
     * out of this method after the lock is released.
     */
    public final String sendApdu(final String hex) {
        boolean ioFailed = false;
        try {
            lock.lock();
            if (!isConnected()) {
                return null;
            }
            try {
                return sendHex(hex);
            } catch (IOException e) {
                e.printStackTrace();
                ioFailed = true;
                return null;
            }
        } finally {
            if (ioFailed) {
                connection.disconnect();
            }
            lock.unlock();
        }

    }

    /**
     * The serial readers need no preparation and get true at once. Otherwise initCmdA is sent. On
     * an I/O failure the link is closed after 50 ms, reopened through isConnected, and the command
     * sent once more; a second failure returns false and closes the link. The answer is never
     * examined, and a 50 ms pause follows a successful send.
     */
    public final boolean initSim() {
        if ((connection instanceof SerialMsmReader) || (connection instanceof SerialHsReader)) {
            return true;
        }
        boolean ioFailed = false;
        try {
            lock.lock();
            byte[] get = new byte[0];
            if (!isConnected()) {
                return false;
            }

            boolean res = true;
            try {
                get = connection.transceive(IdCardParser.initCmdA, true, 0);
            } catch (IOException e) {
                e.printStackTrace();
                res = false;
            }
            if (!res) {
                SystemClock.sleep(50);
                connection.disconnect();
                if (!isConnected()) {
                    return false;
                }
                try {
                    get = connection.transceive(IdCardParser.initCmdA, true, 0);
                } catch (IOException e) {
                    e.printStackTrace();
                    ioFailed = true;
                    return false;
                }
            }

            SystemClock.sleep(50);
            return true;
        } finally {
            if (ioFailed) {
                connection.disconnect();
            }
            lock.unlock();
        }
    }

    /**
     * Takes no lock of its own. getDeviceInfo and the card read call it while holding lock, and
     * checkVersion calls it directly. Type 2, or any IdCardCommReader link, uses serialNumberCmd;
     * other types use serialAndVersionCmd. A 16-byte answer sets readVersion 2 and a 19-byte
     * answer sets 3. Both yield the 14 bytes from index 2 as the serial, and any other length
     * gives an empty string.
     */
    public final String readSerialNumber(final int type) {
        boolean ioFailed = false;
        try {
            if (!isConnected()) {
                return null;
            }
            int deviceType = type;
            if (connection instanceof IdCardCommReader) {
                deviceType = 2;
            }
            byte[] response = null;
            try {
                switch (deviceType) {
                    case 3:
                        response = connection.transceive(IdCardParser.serialAndVersionCmd, true, 0);
                        break;
                    case 2:
                        response = connection.transceive(IdCardParser.serialNumberCmd, true, 0);
                        break;
                    default:
                        response = connection.transceive(IdCardParser.serialAndVersionCmd, true, 0);
                        break;
                }

            } catch (IOException e) {
                e.printStackTrace();
                ioFailed = true;
                return null;
            }
            if (IdCardParser.isNoCardResponse(response)) {
                return null;
            }
            byte[] serial = null;
            int iLen = 0;

            if (response.length == 16) {
                iLen = response.length - 2;
                readVersion = 2;
            } else if (response.length == 19) {
                iLen = response.length - 5;
                readVersion = 3;
            }
            serial = new byte[iLen];
            for (int i = 0; i < serial.length; i++) {
                serial[i] = response[i + 2];
            }

            return new String(serial);
        } finally {
            if (ioFailed) {
                connection.disconnect();
            }
        }
    }

    /**
     * Returns the answer payload as hex from ProtocolUtils.bytesToHex. The payload length is
     * getResponseLength minus the two-byte header, bounded by what actually arrived. For a
     * reported length of 10, the 8 bytes from index 2 become 16 hex characters. Returns null with
     * no link, no answer, a bad length or an I/O failure.
     */
    public final String readCardAid() {
        boolean ioFailed = false;
        try {
            lock.lock();
            if (!isConnected()) {
                return null;
            }
            byte[] get;
            try {
                get = connection.transceive(IdCardParser.cardAidCmd, true, 0);
            } catch (IOException e) {
                e.printStackTrace();
                ioFailed = true;
                return null;
            }
            if (get == null) {
                return null;
            }
            int iLen = IdCardParser.getResponseLength(get) - 2;
            if (iLen < 0 || iLen > get.length - 2) {
                return null;
            }
            byte[] result = new byte[iLen];
            System.arraycopy(get, 2, result, 0, result.length);
            String res = ProtocolUtils.bytesToHex(result);
            return res;
        } finally {
            if (ioFailed) {
                connection.disconnect();
            }
            lock.unlock();
        }
    }

    /**
     * Returns -2 on any failure. Otherwise it returns a level of 1, 0.6, 0.3 or 0 from the first
     * two payload bytes, read high byte then low byte. 0x01 0x90 gives 400 and level 1, 0x01 0x64
     * gives 356 and 0.6, and 0x01 0x4B gives 331 and 0.3. A value of 330 or less gives 0, and a
     * payload shorter than two bytes also gives 0.
     */
    public final float readVoltage() {
        boolean ioFailed = false;
        float voltage = -2;
        try {
            lock.lock();
            if (!isConnected()) {
                return -2;
            }
            byte[] get;
            try {
                get = connection.transceive(IdCardParser.voltageCmd, true, 0);
            } catch (IOException e) {
                e.printStackTrace();
                ioFailed = true;
                return -2;
            }
            byte[] result = null;
            if (get == null) {
                return -2;
            }
            int iLen = IdCardParser.getResponseLength(get) - 2;
            if (iLen < 0 || iLen > get.length - 2) {
                return -2;
            }
            result = new byte[iLen];
            System.arraycopy(get, 2, result, 0, result.length);
            voltage = 0;
            if (result.length >= 2) {
                int iResult = 0;
                // The low byte is made unsigned by adding 256 when it is negative; the high byte
                // is shifted as it stands.
                iResult = result[1] >= 0 ? result[1] : 256 + result[1];
                iResult += result[0] << 8;
                if (iResult >= 400) {
                    voltage = 1;
                } else if (iResult >= 355 && iResult < 400) {
                    voltage = 0.6f;
                } else if (iResult < 355 && iResult > 330) {
                    voltage = 0.3f;
                } else {
                    voltage = 0;
                }
            }
            return voltage;
        } finally {
            if (ioFailed) {
                connection.disconnect();
            }
            lock.unlock();
        }
    }

    /**
     * Returns null only when no link can be opened. An I/O failure, no answer or a bad length
     * return the fixed "01.0001E" instead, which getDeviceInfo treats as no version read.
     * Otherwise the payload after the two-byte header is returned as text.
     */
    public final String getFirmwareVersion() {
        boolean ioFailed = false;
        String firmwareVersion = "01.0001E";
        try {
            lock.lock();
            if (!isConnected()) {
                return null;
            }
            byte[] get;
            try {
                get = connection.transceive(IdCardParser.versionCmd, true, 0);
            } catch (IOException e) {
                e.printStackTrace();
                ioFailed = true;
                return firmwareVersion;
            }
            byte[] result = null;
            if (get == null) {
                return firmwareVersion;
            }
            int iLen = IdCardParser.getResponseLength(get) - 2;
            if (iLen < 0 || iLen > get.length - 2) {
                return firmwareVersion;
            }
            result = new byte[iLen];
            System.arraycopy(get, 2, result, 0, result.length);
            String version = new String(result);
            return version;
        } finally {
            if (ioFailed) {
                connection.disconnect();
            }
            lock.unlock();
        }
    }

    /**
     * Returns 0 or 1 from byte 2 of the answer. Returns -1 without a link, on I/O failure, for any
     * other value, or when the reported length differs from the bytes received or is below 3.
     */
    public final int readSimState() {
        boolean ioFailed = false;
        int state = -1;
        try {
            lock.lock();
            if (!isConnected()) {
                return -1;
            }
            byte[] get = null;
            try {
                get = connection.transceive(IdCardParser.simStateCmd, true, 0);
            } catch (IOException e) {
                e.printStackTrace();
                ioFailed = true;
                return -1;
            }
            int iLen = IdCardParser.getResponseLength(get);
            if (iLen != get.length || iLen < 3) {
                return -1;
            }
            state = get[2];
            if (state != 0x00 && state != 0x01) {
                state = -1;
            }
            return state;
        } finally {
            if (ioFailed) {
                connection.disconnect();
            }
            lock.unlock();
        }
    }

    /**
     * Holds lock across all its reads, which lock again through the reentrant lock. The voltage is
     * read only when a real version came back, and the SIM state only when the voltage is not
     * negative; otherwise they stay -2 and -1. The last field is 1 when the serial number could
     * not be read and 0 otherwise. The serial read also refreshes readVersion.
     */
    public final CardSDK.DeviceInfo getDeviceInfo() {
        try {
            lock.lock();
            if (!isConnected()) {
                return null;
            }
            String ver = getFirmwareVersion();
            float voltage = -2;
            int simState = -1;
            if (!"01.0001E".equals(ver)) {
                voltage = readVoltage();
                if (voltage >= 0) {
                    simState = readSimState();
                }
            }
            String sn = readSerialNumber(3);
            boolean state = sn == null;

            CardSDK.DeviceInfo deviceInfo = new CardSDK.DeviceInfo(voltage, ver, simState, sn, state ? 1 : 0);
            return deviceInfo;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Forwards one command to the reader during a card read. Progress goes to the listener first,
     * even when no read is running, then to the handler as message 20000002. Outside a read, after
     * a break, or on I/O failure, errorResponse is returned. A break noticed after the exchange
     * discards a good answer too.
     */
    public final byte[] transceiveCallback(byte[] apdu, int progress) {

        if (progressListener != null) {
            progressListener.onReadProgress(progress);
        }

        if (!reading) {
            return errorResponse;
        }
        if (breakRead) {
            return errorResponse;
        }

        if (handler != null) {
            Message msg = new Message();
            msg.what = 20000002;
            msg.obj = progress;
            handler.sendMessage(msg);
        }

        byte[] response = null;
        try {
            response = connection.transceive(apdu, true, 0);
        } catch (IOException e) {
            e.printStackTrace();
            response = errorResponse;
        }
        if (breakRead) {
            return errorResponse;
        }
        return response;
    }


    /**
     * Returns the content of one card file for the current read, or errorResponse. Paged mode
     * sends the file's header command, then reads blockSizes[filetype] bytes in pages of
     * packetSize. Each page's offset goes in bytes 2 and 3 of readLen80Cmd and its length in byte
     * 4. For 1000 bytes in 250-byte pages that is four pages, at 0, 250, 500 and 750; 1010 bytes
     * would add a fifth page of 10. Short mode fetches the file with one command and returns
     * blockSizes[filetype] bytes after the two-byte header.
     */
    public final byte[] readIdFile(int filetype) {
        if (!reading) {
            return errorResponse;
        }

        if (breakRead) {
            return errorResponse;
        }

        if (!shortPacket) {
            byte[] resCmd1 = null;
            int fileLen = 0;
            byte[] completeFile = null;
            int retry = 0;
            byte[] sendCmd = null;
            // readLen80Cmd is the shared array from IdCardParser and is patched in place. It keeps
            // the last page's offset and length after this method returns.
            byte[] readCmd = IdCardParser.readLen80Cmd;
            byte[] res = null;
            try {
                sendCmd = IdCardParser.readBlockHeaders[filetype];
                resCmd1 = connection.transceive(sendCmd, true, 0);
            } catch (IOException e) {
                e.printStackTrace();
                return errorResponse;
            }

            if (breakRead) {
                return errorResponse;
            }

            // NFC links skip the no-card test on answers.
            if (!isNfcDevice() && IdCardParser.isNoCardResponse(resCmd1)) {
                return errorResponse;
            }

            fileLen = IdCardParser.blockSizes[filetype];
            completeFile = new byte[fileLen];
            int start = 0;
            // read the file in pages of packetSize bytes, retrying short answers
            while (true) {
                if (start < fileLen) {
                    byte[] sStart = ProtocolUtils.shortToBytesLE(start);
                    readCmd[2] = sStart[1];
                    readCmd[3] = sStart[0];
                    int page_length;
                    if (start + packetSize > fileLen) {
                        page_length = fileLen - start;
                        readCmd[4] = (byte) (fileLen - start);
                    } else {
                        page_length = packetSize;
                        if (packetSize == 250) {
                            readCmd[4] = (byte) 0xFA;
                        } else {
                            readCmd[4] = (byte) 0x50;
                        }
                    }

                    try {
                        res = connection.transceive(readCmd, true, 0);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return errorResponse;
                    }
                    if (breakRead) {
                        return errorResponse;
                    }
                    if (!isNfcDevice() && IdCardParser.isNoCardResponse(res)) {
                        return errorResponse;
                    }
                    // A page counts only when both the reported length and the bytes received
                    // cover it. A short page is asked for again, with three repeats allowed for
                    // the whole file, not per page.
                    int rlen = IdCardParser.getResponseLength(res);
                    if (rlen >= page_length && res != null && res.length - 2 >= page_length) {
                        System.arraycopy(res, 2, completeFile, start, page_length);
                        start += page_length;
                        if (start == fileLen) {
                            return completeFile;
                        }
                        continue;
                    }

                    if (retry <= 2) {
                        retry++;
                        continue;
                    }

                    return errorResponse;
                } else {
                    // A file size of zero ends up here, so an empty file is returned as
                    // errorResponse.
                    return errorResponse;
                }
            }
        } else {
            int blocklen = IdCardParser.blockSizes[filetype];
            byte[] getFileHb = null;
            try {
                getFileHb = connection.transceive(IdCardParser.readBlockCmds[filetype], true, 0);
            } catch (IOException e) {
                e.printStackTrace();
                return errorResponse;
            }
            if (breakRead) {
                return errorResponse;
            }
            if (IdCardParser.isNoCardResponse(getFileHb)) {
                return errorResponse;
            }
            // copyOfRange pads with zeros when the answer is shorter than the file size.
            byte[] file = Arrays.copyOfRange(getFileHb, 2, 2 + blocklen);
            return file;
        }

    }

    /**
     * Fetches all files in one exchange and splits the answer into frames, using the length each
     * frame reports. Each frame's first two bytes are replaced by shortToBytesLE of its length
     * minus two. With channelType 3, frames sit in 64-byte slots: a 100-byte frame is copied as
     * 100 bytes but advances the position by 128, while a 128-byte frame advances by 128. Returns
     * errorResponse when a step runs past the end, the answer is empty, I/O fails, or any
     * exception occurs.
     */
    public final byte[] readAllFiles() {
        if (!reading) {
            return errorResponse;
        }
        byte[] resCmd = null;
        byte[] sendCmd = IdCardParser.allFilesCmd;
        try {
            resCmd = connection.transceive(sendCmd, true, 1);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (resCmd == null || resCmd.length == 0) {
            return errorResponse;
        }

        try {
            byte[] allFiles = resCmd;
            int position = 0;
            int dataLen = allFiles.length;
            byte[] newFile = allFiles;
            byte[] file = null;
            ByteBuilder builder = ByteBuilder.create();
            while (true) {
                if (position < dataLen) {
                    if (channelType == 3) {
                        // OTG answers are padded to 64-byte blocks
                        int len = IdCardParser.getResponseLength(newFile);
                        int responseLenOrg = len;
                        if (len % 64 != 0) {
                            len = (len / 64 + 1) << 6;
                        }
                        // copyOfRange pads with zeros if a frame claims more bytes than remain.
                        file = Arrays.copyOfRange(allFiles, position, position + responseLenOrg);
                        byte[] temp = ProtocolUtils.shortToBytesLE(responseLenOrg - 2);
                        file[0] = temp[0];
                        file[1] = temp[1];
                        builder.append(file);
                        position += len;
                        if (position > dataLen) {
                            return errorResponse;
                        }
                        newFile = Arrays.copyOfRange(allFiles, position, dataLen);
                    } else {
                        int responseLen = IdCardParser.getResponseLength(newFile);
                        file = Arrays.copyOfRange(allFiles, position, position + responseLen);
                        byte[] temp = ProtocolUtils.shortToBytesLE(responseLen - 2);
                        file[0] = temp[0];
                        file[1] = temp[1];
                        builder.append(file);
                        position += responseLen;
                        if (position > dataLen) {
                            return errorResponse;
                        }
                        newFile = Arrays.copyOfRange(allFiles, position, dataLen);
                    }
                } else {
                    byte[] result = builder.toByteArray();
                    return result;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return errorResponse;
        }
    }

    /**
     * Turns the card answer delivered during a read into one queue entry for the waiting read. A
     * payload under 65 bytes queues err_idcard_parse. For a 702 card the first two payload bytes
     * are dropped; otherwise IdCardParser.unpackResponse yields the card data. Before parsing, a
     * 64-byte block made of 64, 0 and payload bytes 3 to 64 goes to connection.abort. The parsed
     * JSON is queued, or err_idcard_parse when parsing fails. Nothing is queued after a break.
     */
    public final void onAesDataReceived(byte[] data, int length, byte[] dn, byte[] uid) {
        if (breakRead) {
            return;
        }

        if (progressListener != null) {
            progressListener.onReadProgress(100);
        }
        byte[] cardData = null;
        byte[] payload = IdCardParser.extractPayload(data);
        // At least 65 bytes guarantee that payload[64], the last byte copied below, exists.
        if (payload == null || payload.length < 65) {
            responseQueue.add(String.valueOf(CardSDK.Error.err_idcard_parse.getCode()));
            return;
        }
        if (is702Card) {
            cardData = Arrays.copyOfRange(payload, 2, payload.length);
        } else {
            cardData = IdCardParser.unpackResponse(payload);
        }


        byte[] send = new byte[64];
        Arrays.fill(send, (byte) 0);
        send[0] = (byte) 64;
        send[1] = (byte) 0;
        for (int i = 0; i < 62; i++) {
            send[i + 2] = payload[i + 3];
        }
        connection.abort(send);

        String result = cleanCardInfo(cardData, dn, uid, is702Card);
        if (result != null) {
            responseQueue.add(result);
        } else {
            responseQueue.add(String.valueOf(CardSDK.Error.err_idcard_parse.getCode()));
        }
    }

    /**
     * Queues the error's code for the waiting read. The code goes through Valueof and back, so the
     * queue holds the value that getCode reports. Nothing is queued outside a read or after a
     * break.
     */
    public final void onReadError(int type, int samCode) {
        CardSDK.Error error = null;
        if (!reading) {
            return;
        }

        if (breakRead) {
            return;
        }
        error = CardSDK.Error.Valueof(type);
        responseQueue.add(String.valueOf(error.getCode()));
    }

    /**
     * Returns true when readVersion already equals ver. Otherwise it re-reads the serial number
     * with ver as the command type, which also resets readVersion from the answer length, and
     * returns whether that read worked.
     */
    public final boolean checkVersion(int ver) {
        if (readVersion != ver) {
            String sn = readSerialNumber(ver);
            if (sn != null) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Opens a closed link as a side effect, so every operation that calls it connects on demand.
     */
    private boolean isConnected() {
        if (connection.isConnected()) {
            return true;
        } else {
            return connection.connect();
        }
    }

    /**
     * Returns 0 when the command got an answer other than no-card. Returns -1 on I/O failure or no
     * card, and no card also resets the link.
     */
    private int selectMasterFile() {
        byte[] send = null;
        byte[] res = null;
        if (!(connection instanceof SerialMsmReader) && !(connection instanceof SerialHsReader)) {
            send = IdCardParser.frameCommand(IdCardParser.selectMfCmd);
        } else {
            send = IdCardParser.selectMfCmd;
        }
        try {
            res = connection.transceive(send, true, 0);
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
        if (IdCardParser.isNoCardResponse(res)) {
            connection.reset();
            return -1;
        }
        return 0;
    }

    /**
     * Two length bytes from shortToBytesLE, followed by the serial in the platform charset; "ABC"
     * gives 5 bytes.
     */
    private static byte[] buildFrame(String serial) {
        byte[] serialBytes = serial.getBytes();
        return ProtocolUtils.concat(ProtocolUtils.shortToBytesLE(serialBytes.length), serialBytes);
    }

    /**
     * Runs one of two fixed command sequences and copies the last answer, as ASCII hex, into
     * imsiFile, which must be large enough. Returns -2 without a link, -3 when the first command
     * gets FFFF back, -1 for no card on the last command or an unknown type, and 0 otherwise.
     * Answers to the middle commands are not checked.
     */
    private int readImsiFile(int type, byte[] imsiFile) throws IOException {
        String res = null;
        String result = null;
        if (!isConnected()) {
            return -2;
        }
        if (1 == type) {
            res = sendHex("A0A40000023F00");
            if (res != null && res.equals("FFFF")) {
                return -3;
            }
            result = sendHex("A0A40000027F20");
            result = sendHex("A0A40000026F07");
            result = sendHex("A0B0000009");
            // null: the reader answered that no card is there
            if (result == null) {
                return -1;
            }

            System.arraycopy(result.getBytes(), 0, imsiFile, 0, result.getBytes().length);
            return 0;

        } else if (2 == type) {
            res = sendHex("A0A40000023F00");
            if (res != null && res.equals("FFFF")) {
                return -3;
            }
            result = sendHex("A0A40000027FF0");
            result = sendHex("A0C0000016");
            result = sendHex("A0A40000026F07");
            result = sendHex("A0B0000009");
            if (result == null) {
                return -1;
            }
            System.arraycopy(result.getBytes(), 0, imsiFile, 0, result.getBytes().length);
            return 0;

        } else {
            return -1;
        }
    }

    /**
     * Runs the same sequences as readImsiFile without any checks. Returns the last answer with
     * spaces removed, or null for no card or an unknown type.
     */
    private String readImsiHex(int type) throws IOException {
        ProtocolUtils.checkArgument(isConnected(), "检测是否连接到设备");
        String result = null;
        if (1 == type) {
            result = sendHex("A0A40000023F00");
            result = sendHex("A0A40000027F20");
            result = sendHex("A0A40000026F07");
            result = sendHex("A0B0000009");
        } else if (2 == type) {
            result = sendHex("A0A40000023F00");
            result = sendHex("A0A40000027FF0");
            result = sendHex("A0C0000016");
            result = sendHex("A0A40000026F07");
            result = sendHex("A0B0000009");
        }
        if (result != null) {
            result = result.replace(" ", "");
        }
        return result;
    }

    /**
     * Parses the hex two characters at a time, so it needs an even number of valid digits; an odd
     * length makes substring throw. Commands are framed except on the serial readers. Returns null
     * for no card, otherwise the answer from index 2 as upper-case hex, so a header-only answer
     * gives an empty string.
     */
    private String sendHex(final String hex) throws IOException {
        byte[] send = new byte[hex.length() / 2];
        int j2 = 0;
        for (int i2 = 0; i2 < hex.length(); i2 = i2 + 2) {
            String k = hex.substring(i2, i2 + 2);
            send[j2] = (byte) Integer.parseInt(k, 16);
            j2++;
        }
        if (!(connection instanceof SerialMsmReader) && !(connection instanceof SerialHsReader)) {
            send = IdCardParser.frameCommand(send);
        }

        byte[] res = connection.transceive(send, true, 0);
        if (IdCardParser.isNoCardResponse(res)) {
            return null;
        }

        String result = "";
        for (int i = 2; i < res.length; i++) {
            result = result + String.format("%02X", res[i]);
        }

        return result;
    }

    /**
     * True only for exactly 22 characters ending in 9000: 18 value digits and a 4-digit status.
     */
    private static boolean isValidResponse(String response) {
        if (response == null) {
            return false;
        }
        if (response.length() != 22) {
            return false;
        }
        if (!response.endsWith("9000")) {
            return false;
        }
        return true;
    }

    /**
     * Swaps each pair of the 18 value digits and drops the first three characters, leaving 15. For
     * example, "0819…" becomes "8091…" and then "1…".
     */
    private static String extractImsi(String response) {
        if (response.length() != 22) {
            return null;
        }
        String value = response.substring(0, 18);
        value = value.toUpperCase();
        String result = "";
        for (int i = 0; i < value.length() - 1; i = i + 2) {
            String cTemp = value.substring(i, i + 2);
            String cTemp1 = cTemp.substring(0, 1);
            String cTemp2 = cTemp.substring(1);

            result = result + cTemp2;
            result = result + cTemp1;
        }
        result = result.substring(3);
        return result;
    }

    /**
     * Logs the error code before wrapping it, so every error result appears in the log.
     */
    private static CardSDK.IDCardResult buildErrorResult(CardSDK.Error error) {
        Log.log("CommonControl", "read idCard error code:" + error.getCode() + " ");
        return new CardSDK.IDCardResult(error, null);
    }

    private static CardSDK.IDCardResult buildSuccessResult(final String result) {
        return new CardSDK.IDCardResult(CardSDK.Error.success, result);
    }

    private static IdentityCardZ parseIdentityJson(String json) {
        IdentityCardZ card = new IdentityCardZ();
        try {
            JSONObject jo = new JSONObject(json);
            // The 6599 customer's simple JSON names some fields otherwise and lacks others.
            String type = jo.has("type") ? jo.getString("type") : jo.getString("certType");
            card.type = type;

            if (type.equals("I") || type.equals("Y")) {
                card.name = jo.getString("name");
                card.enname = jo.has("enname") ? jo.getString("enname") : jo.getString("englishName");
                card.ethnicity = jo.getString("ethnicity");
                card.version = jo.optString("version");
                card.address = "";
                card.numberofissue = "";
                card.passnumber = "";
                if (type.equals("Y")) {
                    card.oldVerRele = jo.optString("oldVerRele");
                }
            } else if (type.equals("")) {
                card.name = jo.getString("name");
                card.enname = "";
                card.ethnicity = jo.getString("ethnicity");
                card.address = jo.getString("address");
                card.numberofissue = "";
                card.passnumber = "";
                card.version = "";
            } else if (type.equals("J")) {
                card.name = jo.getString("name");
                card.enname = "";
                card.ethnicity = jo.getString("ethnicity");
                card.address = jo.getString("address");
                card.numberofissue = jo.has("numberofissue") ? jo.getString("numberofissue") : jo.getString("custCertIssueNum");
                card.passnumber = jo.has("passnumber") ? jo.getString("passnumber") : jo.getString("cardPassNo");
                card.version = "";
            }

            card.genderCode = "";
            card.ehtnicCode = "";

            card.gender = jo.has("gender") ? jo.getString("gender") : jo.getString("sex");
            card.birth = jo.getString("birth");
            card.cardNo = jo.getString("cardNo");
            card.authority = jo.getString("authority");
            card.period = jo.getString("period");

            JSONArray jsonArray = null;
            byte[] avatar = null;
            // Avatar and picwlt arrive as JSON arrays of numbers. Each number is cast back to a
            // byte, so values written from signed bytes come back unchanged.
            jsonArray = jo.getJSONArray("avatar");
            avatar = new byte[jsonArray.length()];
            for (int i = 0; i < jsonArray.length(); i++) {
                avatar[i] = (byte) jsonArray.getInt(i);
            }
            card.avatar = avatar;
            card.pictureBase64 = Base64.encodeToString(card.avatar, Base64.DEFAULT);

            jsonArray = jo.has("picwlt") ? jo.getJSONArray("picwlt") : new JSONArray();
            byte[] picwlt = null;
            picwlt = new byte[jsonArray.length()];
            for (int i = 0; i < jsonArray.length(); i++) {
                picwlt[i] = (byte) jsonArray.getInt(i);
            }
            card.picwlt = picwlt;

            card.Uuid = jo.has("Uuid") ? jo.getString("Uuid") : jo.optString("UUID", null);
            card.TimeTag = jo.has("TimeTag") ? jo.getString("TimeTag") : jo.optString("timeTag", null);
            card.SignStr = jo.has("SignStr") ? jo.getString("SignStr") : jo.optString("nfcSignature", null);
            card.dn = jo.getString("dn");
            card.startDate = jo.getString("startDate");
            card.endDate = jo.getString("endDate");
            card.procId = jo.getString("procId");
            card.photoSign = jo.getString("photoSign");
            card.photoSignField = jo.getString("photoSignField");
            card.SignStrField = jo.getString("SignStrField");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return card;
    }

    /**
     * Decodes raw card data into card JSON. The text length is in bytes 10 and 11 and the photo
     * length in bytes 12 and 13, high byte first. The text starts after a 16-byte header for
     * readVersion 3 and a 14-byte header otherwise, and the photo follows the text. The is702Card
     * parameter hides the field of the same name. Any exception, such as an index past the data,
     * is printed and null is returned; callers turn that into err_idcard_parse.
     */
    private String cleanCardInfo(byte[] clearData, final byte[] dn, final byte[] uid, boolean is702Card) {

        IdentityCard card = null;
        byte[] clean = null;

        try {
            int len = (clearData[10] << 8) + clearData[11];
            int len_reduce = 0;
            switch (readVersion) {
                case 2:
                    len_reduce = 14;
                    break;
                case 3:
                    len_reduce = 16;
                    break;
                default:
                    len_reduce = 14;
                    break;
            }
            clean = new byte[len];
            // originalBytes keeps only the text block, without the header or the photo.
            System.arraycopy(clearData, len_reduce, clean, 0, len);
            card = IdCardParser.parseIdentityCard(clearData, len_reduce);

            card.DN = ProtocolUtils.bytesToHexSpaced(dn);
            card.SAMID = this.samId;

            card.originalBytes = clean;
            card.originalString = Base64.encodeToString(clean, Base64.NO_WRAP);
            card.UID = ProtocolUtils.bytesToHex(uid);


            int faceLen = (clearData[12] << 8) + clearData[13];
            byte[] face = new byte[faceLen];
            System.arraycopy(clearData, len_reduce + len, face, 0, face.length);
            // faceReqHead is these four bytes, then the photo length as four little-endian bytes,
            // then the photo. A 1024-byte photo gives the length bytes 00 04 00 00.
            byte[] faceHead = {(byte) 0x02, (byte) 0x00, (byte) 0x00, (byte) 0x90};

            ByteBuffer buffer = ByteBuffer.allocate(4);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            buffer.putInt(face.length);

            byte[] faceJpgLen = buffer.array();

            byte[] faceReqHead = ProtocolUtils.concat(ProtocolUtils.concat(faceHead, faceJpgLen), face);

            // checksumLen marks where the photo ends. For readVersion 2 with 256 text bytes and a
            // 1024-byte photo, the text spans 14 to 269, the photo 270 to 1293, and checksumLen is
            // 1294. readVersion 3 adds 1024 when byte 14 or 15 is non-zero.
            int checksumLen = len_reduce + len + faceLen;
            switch (readVersion) {
                case 2:
                    break;
                case 3: {
                    if (clearData[14] != 0x00 || clearData[15] != 0x00) {
                        checksumLen += 1024;
                    }
                }
                break;
            }

            // The signature fields start empty, so a missing or unknown trailer still yields empty
            // strings rather than nulls.
            card.checkcode = "";
            card.Uuid = "";
            card.TimeTag = "";
            card.SignStr = "";
            card.procId = "";
            card.photoSign = "";
            card.photoSignField = "";
            card.SignStrField = "";

            byte[] realPhoto = null;
            // optional trailer after the photo, marked by five equal bytes
            if (clearData.length > checksumLen + 5) {
                // The byte at checksumLen itself is skipped, and the marker occupies the five
                // bytes after it.
                if (clearData[checksumLen + 1] == (byte) 0xAA
                        && clearData[checksumLen + 2] == (byte) 0xAA
                        && clearData[checksumLen + 3] == (byte) 0xAA
                        && clearData[checksumLen + 4] == (byte) 0xAA
                        && clearData[checksumLen + 5] == (byte) 0xAA
                ) {
                    // With the AA marker, the next 32 bytes are the check code.
                    byte[] checksum = new byte[32];
                    System.arraycopy(clearData, checksumLen + 6, checksum, 0, checksum.length);
                    card.checkcode = new String(checksum);
                } else if (clearData[checksumLen + 1] == (byte) 0xBB
                        && clearData[checksumLen + 2] == (byte) 0xBB
                        && clearData[checksumLen + 3] == (byte) 0xBB
                        && clearData[checksumLen + 4] == (byte) 0xBB
                        && clearData[checksumLen + 5] == (byte) 0xBB
                ) {
                    // With the BB marker, three fields follow: Uuid, TimeTag and SignStr, in that
                    // order. Each is a two-byte length from bytesToShortLE followed by that many
                    // bytes.
                    byte[] slen = new byte[2];
                    slen[0] = clearData[checksumLen + 6];
                    slen[1] = clearData[checksumLen + 7];

                    int ilen = ProtocolUtils.bytesToShortLE(slen);

                    byte[] buuid = new byte[ilen];
                    System.arraycopy(clearData, checksumLen + 8, buuid, 0, buuid.length);
                    card.Uuid = new String(buuid);

                    int pos = checksumLen + 8 + buuid.length;
                    byte[] stlen = new byte[2];
                    stlen[0] = clearData[pos];
                    stlen[1] = clearData[pos + 1];

                    int itlen = ProtocolUtils.bytesToShortLE(stlen);

                    byte[] btimestamp = new byte[itlen];
                    System.arraycopy(clearData, pos + 2, btimestamp, 0, btimestamp.length);
                    card.TimeTag = new String(btimestamp);

                    pos = pos + 2 + btimestamp.length;

                    byte[] ssignlen = new byte[2];
                    ssignlen[0] = clearData[pos];
                    ssignlen[1] = clearData[pos + 1];

                    int isignlen = ProtocolUtils.bytesToShortLE(ssignlen);
                    byte[] bsignstr = new byte[isignlen];
                    System.arraycopy(clearData, pos + 2, bsignstr, 0, bsignstr.length);
                    card.SignStr = new String(bsignstr);


                } else if (clearData[checksumLen + 1] == (byte) 0xCC
                        && clearData[checksumLen + 2] == (byte) 0xCC
                        && clearData[checksumLen + 3] == (byte) 0xCC
                        && clearData[checksumLen + 4] == (byte) 0xCC
                        && clearData[checksumLen + 5] == (byte) 0xCC
                ) {
                    // With the CC marker, the field list depends on customerNo. 6199 reads
                    // TimeTag, procId, SignStr, photoSign and the photo itself, in that order,
                    // each length-prefixed like the BB fields. Customer numbers not listed leave
                    // the fields empty.
                    if (customerNo == 6199) {
                        byte[] sprocidlen = new byte[2];
                        sprocidlen[0] = clearData[checksumLen + 6];
                        sprocidlen[1] = clearData[checksumLen + 7];
                        int iprocidlen = ProtocolUtils.bytesToShortLE(sprocidlen);
                        byte[] bprocid = new byte[iprocidlen];
                        System.arraycopy(clearData, checksumLen + 8, bprocid, 0, bprocid.length);
                        card.TimeTag = new String(bprocid);

                        int pos = checksumLen + 8 + bprocid.length;
                        byte[] sdevidlen = new byte[2];
                        sdevidlen[0] = clearData[pos];
                        sdevidlen[1] = clearData[pos + 1];

                        int idevidlen = ProtocolUtils.bytesToShortLE(sdevidlen);

                        byte[] bdevid = new byte[idevidlen];
                        System.arraycopy(clearData, pos + 2, bdevid, 0, bdevid.length);
                        card.procId = new String(bdevid);

                        pos = pos + 2 + bdevid.length;

                        byte[] ssignlen = new byte[2];
                        ssignlen[0] = clearData[pos];
                        ssignlen[1] = clearData[pos + 1];

                        int isignlen = ProtocolUtils.bytesToShortLE(ssignlen);

                        byte[] bsignstr = new byte[isignlen];
                        System.arraycopy(clearData, pos + 2, bsignstr, 0, bsignstr.length);
                        card.SignStr = new String(bsignstr);

                        pos = pos + 2 + bsignstr.length;

                        byte[] sphotolen = new byte[2];
                        sphotolen[0] = clearData[pos];
                        sphotolen[1] = clearData[pos + 1];

                        int iphotolen = ProtocolUtils.bytesToShortLE(sphotolen);

                        byte[] bsignphoto = new byte[iphotolen];
                        System.arraycopy(clearData, pos + 2, bsignphoto, 0, bsignphoto.length);
                        card.photoSign = new String(bsignphoto);

                        pos = pos + 2 + bsignphoto.length;

                        byte[] srealphotolen = new byte[2];
                        srealphotolen[0] = clearData[pos];
                        srealphotolen[1] = clearData[pos + 1];

                        int ilenreal = ProtocolUtils.bytesToShortLE(srealphotolen);

                        realPhoto = new byte[ilenreal];
                        System.arraycopy(clearData, pos + 2, realPhoto, 0, realPhoto.length);
                    } else if (customerNo == 6399) {
                        // 6399 reads procId, then an httpresult that must parse as an int, then
                        // factory_id and device_id. It then sets fixed device_pid and device_vid
                        // strings; this trailer supplies no photo.
                        byte[] sprocidlen = new byte[2];
                        sprocidlen[0] = clearData[checksumLen + 6];
                        sprocidlen[1] = clearData[checksumLen + 7];
                        int iprocidlen = ProtocolUtils.bytesToShortLE(sprocidlen);
                        byte[] bprocid = new byte[iprocidlen];
                        System.arraycopy(clearData, checksumLen + 8, bprocid, 0, bprocid.length);
                        card.procId = new String(bprocid);

                        int pos = checksumLen + 8 + bprocid.length;
                        byte[] sdevidlen = new byte[2];
                        sdevidlen[0] = clearData[pos];
                        sdevidlen[1] = clearData[pos + 1];

                        int idevidlen = ProtocolUtils.bytesToShortLE(sdevidlen);

                        byte[] bdevid = new byte[idevidlen];
                        System.arraycopy(clearData, pos + 2, bdevid, 0, bdevid.length);
                        card.httpresult = Integer.parseInt(new String(bdevid));

                        pos = pos + 2 + bdevid.length;

                        byte[] sfactoryidlen = new byte[2];
                        sfactoryidlen[0] = clearData[pos];
                        sfactoryidlen[1] = clearData[pos + 1];

                        int ifactoryidlen = ProtocolUtils.bytesToShortLE(sfactoryidlen);

                        byte[] bfactoryid = new byte[ifactoryidlen];
                        System.arraycopy(clearData, pos + 2, bfactoryid, 0, bfactoryid.length);
                        card.factory_id = new String(bfactoryid);

                        pos = pos + 2 + bfactoryid.length;

                        byte[] sdevicelen = new byte[2];
                        sdevicelen[0] = clearData[pos];
                        sdevicelen[1] = clearData[pos + 1];

                        int idevicelen = ProtocolUtils.bytesToShortLE(sdevicelen);

                        byte[] bdeviceid = new byte[idevicelen];
                        System.arraycopy(clearData, pos + 2, bdeviceid, 0, bdeviceid.length);
                        card.device_id = new String(bdeviceid);
                        card.device_pid = "0009";
                        card.device_vid = "2015";
                    } else if (customerNo == 6299 || customerNo == 6699 || customerNo == 6499) {
                        // 6299, 6699 and 6499 read TimeTag, procId, SignStr, photoSign,
                        // SignStrField, photoSignField and the photo, in that order.
                        byte[] sprocidlen = new byte[2];
                        sprocidlen[0] = clearData[checksumLen + 6];
                        sprocidlen[1] = clearData[checksumLen + 7];
                        int iprocidlen = ProtocolUtils.bytesToShortLE(sprocidlen);
                        byte[] bprocid = new byte[iprocidlen];
                        System.arraycopy(clearData, checksumLen + 8, bprocid, 0, bprocid.length);
                        card.TimeTag = new String(bprocid);

                        int pos = checksumLen + 8 + bprocid.length;
                        byte[] sdevidlen = new byte[2];
                        sdevidlen[0] = clearData[pos];
                        sdevidlen[1] = clearData[pos + 1];

                        int idevidlen = ProtocolUtils.bytesToShortLE(sdevidlen);

                        byte[] bdevid = new byte[idevidlen];
                        System.arraycopy(clearData, pos + 2, bdevid, 0, bdevid.length);
                        card.procId = new String(bdevid);

                        pos = pos + 2 + bdevid.length;

                        byte[] ssignlen = new byte[2];
                        ssignlen[0] = clearData[pos];
                        ssignlen[1] = clearData[pos + 1];

                        int isignlen = ProtocolUtils.bytesToShortLE(ssignlen);

                        byte[] bsignstr = new byte[isignlen];
                        System.arraycopy(clearData, pos + 2, bsignstr, 0, bsignstr.length);
                        card.SignStr = new String(bsignstr);

                        pos = pos + 2 + bsignstr.length;

                        byte[] sphotolen = new byte[2];
                        sphotolen[0] = clearData[pos];
                        sphotolen[1] = clearData[pos + 1];

                        int iphotolen = ProtocolUtils.bytesToShortLE(sphotolen);

                        byte[] bsignphoto = new byte[iphotolen];
                        System.arraycopy(clearData, pos + 2, bsignphoto, 0, bsignphoto.length);
                        card.photoSign = new String(bsignphoto);

                        pos = pos + 2 + bsignphoto.length;

                        byte[] sfieldsignlen = new byte[2];
                        sfieldsignlen[0] = clearData[pos];
                        sfieldsignlen[1] = clearData[pos + 1];

                        int ifieldsignlen = ProtocolUtils.bytesToShortLE(sfieldsignlen);

                        byte[] bfieldphotosign = new byte[ifieldsignlen];
                        System.arraycopy(clearData, pos + 2, bfieldphotosign, 0, bfieldphotosign.length);

                        card.SignStrField = new String(bfieldphotosign);

                        pos = pos + 2 + bfieldphotosign.length;

                        byte[] sfieldphotolen = new byte[2];
                        sfieldphotolen[0] = clearData[pos];
                        sfieldphotolen[1] = clearData[pos + 1];

                        int ifieldphotolen = ProtocolUtils.bytesToShortLE(sfieldphotolen);

                        byte[] bfieldphotophoto = new byte[ifieldphotolen];
                        System.arraycopy(clearData, pos + 2, bfieldphotophoto, 0, bfieldphotophoto.length);

                        card.photoSignField = new String(bfieldphotophoto);

                        pos = pos + 2 + bfieldphotophoto.length;

                        byte[] srealphotolen = new byte[2];
                        srealphotolen[0] = clearData[pos];
                        srealphotolen[1] = clearData[pos + 1];

                        int ilenreal = ProtocolUtils.bytesToShortLE(srealphotolen);

                        realPhoto = new byte[ilenreal];
                        System.arraycopy(clearData, pos + 2, realPhoto, 0, realPhoto.length);
                    }
                }
            } else {
                card.checkcode = "";
                card.Uuid = "";
                card.TimeTag = "";
                card.SignStr = "";

                card.photoSign = "";
                card.photoSignField = "";
                card.SignStrField = "";
            }

            // picwlt keeps the photo bytes exactly as read from the card, whatever realPhoto
            // becomes.
            card.picwlt = face;

            // Photo decoding through netComm.getXXX is skipped in three cases: on x86 ABIs, for
            // non-702 reads of customer 6199, and for 6299, 6699 and 6499. On x86, faceReqHead is
            // sent instead to the server at serverPort + 2. In the other skipped cases, the photo
            // from the trailer is kept, or null.
            boolean needDecode = true;
            if (Build.CPU_ABI.contains("x86")) {
                needDecode = false;
            } else {
                if (!is702Card) {
                    if (customerNo == 6199) {
                        needDecode = false;
                    }
                }
            }

            if (customerNo == 6299
                    || customerNo == 6699
                    || customerNo == 6499
            ) {
                needDecode = false;
            }

            if (needDecode) {
                // The decoded image comes back in a fixed-size buffer, is turned into a Bitmap,
                // and is re-encoded by IdCardParser.encodeJpeg. BitmapFactory returns null for
                // data it cannot decode.
                byte[] faceDecodeResult = new byte[38862];
                netComm.getXXX(face, faceDecodeResult);
                Bitmap bmp = BitmapFactory.decodeByteArray(
                        faceDecodeResult
                        , 0, faceDecodeResult.length);
                realPhoto = IdCardParser.encodeJpeg(bmp);
            } else {
                if (Build.CPU_ABI.contains("x86")) {
                    realPhoto = ProtocolUtils.sendTcpRequest(serverAddress, serverPort + 2, faceReqHead);
                }
            }

            String cardJson = null;
            // Customer 6599 gets the simple key naming and every other customer the full one;
            // parseIdentityJson reads both.
            if (customerNo == 6599) {
                cardJson = cardToJsonSimple(card, realPhoto);
            } else {
                cardJson = cardToJsonFull(card, realPhoto);
            }
            return cardJson;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds the simple JSON. A date of exactly eight characters gets dots, so "12345678" becomes
     * "1234.56.78", and period joins start and end with a dash. Type-specific keys use
     * englishName, certType and nationality. A null card gives null, and a JSONException is
     * printed and also gives null.
     */
    private static String cardToJsonSimple(IdentityCard card, byte[] picData) {
        String result = null;
        if (card == null) {
            return result;
        }

        JSONObject jo = new JSONObject();
        try {
            jo.put("address", card.address);

            JSONArray jsonArray = new JSONArray();
            if (picData != null) {
                for (byte data : picData) {
                    jsonArray.put(data);
                }
            }
            jo.put("avatar", jsonArray);

            jo.put("birth", card.birthday.trim());
            jo.put("cardNo", card.number.trim());
            jo.put("dn", card.DN.trim());
            jo.put("ethnicity", card.ehtnic.trim());
            jo.put("name", card.name.trim());
            String startDate = card.startDate.trim();
            String endDate = card.endDate.trim();
            if (startDate.length() == 8) {
                startDate = startDate.substring(0, 4) + "." + startDate.substring(4, 6) + "." + startDate.substring(6);
            }

            if (endDate.length() == 8) {
                endDate = endDate.substring(0, 4) + "." + endDate.substring(4, 6) + "." + endDate.substring(6);
            }
            jo.put("startDate", startDate);
            jo.put("endDate", endDate);
            jo.put("period", startDate + "-" + endDate);
            jo.put("sex", card.gender.trim());

            jo.put("authority", card.signedBy.trim());

            if ("I".equals(card.type)) {
                jo.put("englishName", card.enname.trim());
                jo.put("certType", card.type.trim());
                jo.put("nationality", card.ehtnic.trim());
            } else if ("Y".equals(card.type)) {
                // For type Y, the two English name parts are joined without trimming.
                jo.put("englishName", card.enname + card.ennameBack);
                jo.put("certType", card.type.trim());
                jo.put("nationality", card.ehtnic.trim());
            } else if ("J".equals(card.type)) {
                jo.put("englishName", "");
                jo.put("cardPassNo", card.passnumber);
                jo.put("custCertIssueNum", card.numberofissue);
                jo.put("nationality", "");
                jo.put("certType", card.type.trim());
            } else if ("".equals(card.type)) {
                jo.put("englishName", "");
                jo.put("certType", "");
                jo.put("nationality", "");
            }

            jo.put("UUID", card.Uuid);
            jo.put("timeTag", card.TimeTag);
            jo.put("nfcSignature", card.SignStr);


            result = jo.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;

    }

    /**
     * Builds the full JSON with the same date formatting as the simple form. It adds SAMID, a
     * Base64 photo, the raw text as originalBytes and originalString, the signature and trailer
     * fields, and picwlt. Customer 6399 also gets the device fields read from its trailer.
     * Type-specific keys follow the card type, and an unknown type adds none.
     */
    private String cardToJsonFull(IdentityCard card, byte[] picData) {
        String result = null;
        if (card == null) {
            return result;
        }

        JSONObject jo = new JSONObject();
        try {
            jo.put("address", card.address);

            JSONArray jsonArray = new JSONArray();
            if (picData != null) {
                for (byte data : picData) {
                    jsonArray.put(data);
                }
            }
            jo.put("avatar", jsonArray);

            jo.put("birth", card.birthday.trim());
            jo.put("cardNo", card.number.trim());
            jo.put("dn", card.DN.trim());
            jo.put("ethnicity", card.ehtnic.trim());
            jo.put("name", card.name.trim());
            String startDate = card.startDate.trim();
            String endDate = card.endDate.trim();
            if (startDate.length() == 8) {
                startDate = startDate.substring(0, 4) + "." + startDate.substring(4, 6) + "." + startDate.substring(6);
            }

            if (endDate.length() == 8) {
                endDate = endDate.substring(0, 4) + "." + endDate.substring(4, 6) + "." + endDate.substring(6);
            }
            jo.put("startDate", startDate);
            jo.put("endDate", endDate);
            jo.put("period", startDate + "-" + endDate);

            jo.put("SAMID", card.SAMID);
            jo.put("gender", card.gender.trim());

            jo.put("authority", card.signedBy.trim());

            // Base64.DEFAULT inserts line breaks into long output, unlike the NO_WRAP used for
            // originalString.
            jo.put("pictureBase64", picData == null ? "" : Base64.encodeToString(picData, Base64.DEFAULT));

            if ("I".equals(card.type)) {
                jo.put("enname", card.enname.trim());
                jo.put("version", card.version.trim());
                jo.put("type", card.type.trim());
            } else if ("Y".equals(card.type)) {
                jo.put("enname", card.enname);
                jo.put("ennameBack", card.ennameBack);
                jo.put("version", card.version.trim());
                jo.put("type", card.type.trim());
                jo.put("oldVerRele", card.oldVerRele.trim());
            } else if ("J".equals(card.type)) {
                jo.put("enname", "");
                jo.put("version", "");

                jo.put("passnumber", card.passnumber);
                jo.put("numberofissue", card.numberofissue);

                jo.put("type", card.type.trim());
            } else if ("".equals(card.type)) {
                jo.put("enname", "");
                jo.put("version", "");
                jo.put("type", "");
            }

            JSONArray originalBytes = new JSONArray();
            if (card.originalBytes != null) {
                int len = card.originalBytes.length;
                for (int i = 0; i < len; i++) {
                    originalBytes.put(card.originalBytes[i]);
                }
            }
            jo.put("originalBytes", originalBytes);
            jo.put("originalString", card.originalString);
            jo.put("checkcode", card.checkcode);
            jo.put("Uuid", card.Uuid);
            jo.put("TimeTag", card.TimeTag);
            jo.put("SignStr", card.SignStr);
            jo.put("UID", card.UID);
            jo.put("procId", card.procId);
            jo.put("photoSign", card.photoSign);
            jo.put("photoSignField", card.photoSignField);
            jo.put("SignStrField", card.SignStrField);
            if (customerNo == 6399) {
                jo.put("procId", card.procId);
                jo.put("httpresult", card.httpresult);
                jo.put("factory_id", card.factory_id);
                jo.put("device_id", card.device_id);
                jo.put("device_pid", card.device_pid);
                jo.put("device_vid", card.device_vid);
            }

            JSONArray picwlt = new JSONArray();
            if (card.picwlt != null) {
                int len = card.picwlt.length;
                for (int i = 0; i < len; i++) {
                    picwlt.put(card.picwlt[i]);
                }
            }
            jo.put("picwlt", picwlt);

            result = jo.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;

    }

    private boolean isNfcDevice() {
        if (connection instanceof NfcConnector) {
            return true;
        }
        return false;
    }

    /**
     * Each read attempt gets a fresh stnetcomm object and registers this instance through the
     * static setCommonControl. releaseNetComm must follow, as the read methods do in their finally
     * blocks.
     */
    private void initNetComm() {
        netComm = new stnetcomm();
        stnetcomm.setCommonControl(this);
        netComm.setJNIEnv();
    }

    /**
     * Closes and drops the session; a second call finds null and does nothing.
     */
    private void releaseNetComm() {
        if (netComm != null) {
            netComm.Close();
            netComm = null;
        }
    }

    /**
     * True exactly when the pt.label system property is non-empty; no NFC hardware is checked.
     */
    public static boolean isNfcSupported() {
        String ptLabel = ProtocolUtils.getSystemProperty("pt.label");
        if (!TextUtils.isEmpty(ptLabel)) {
            return true;
        }
        return false;
    }

    /**
     * Devices with pt.label pass without any check. Otherwise an empty address fails, as does an
     * address that occurs inside the built-in host string.
     */
    private boolean isServerValid() {
        String ptLabel = ProtocolUtils.getSystemProperty("pt.label");
        if (!TextUtils.isEmpty(ptLabel)) {
            return true;
        }

        if (serverAddress == null || serverAddress.length() <= 0) {
            return false;
        }
        String serverIp = "readcard-service.example";
        if (!TextUtils.isEmpty(serverIp)) {
            if (serverIp != null && serverIp.contains(serverAddress)) {
                return false;
            }
        }

        serverIp = "";
        if (!TextUtils.isEmpty(serverIp)) {
            if (serverIp != null && !serverIp.contains("[" + String.valueOf(serverPort) + "]"))
                return false;
        }

        return true;
    }

    /**
     * Sends the two-byte command 30 0A through transceiveRaw. After the three-byte header, byte 0
     * is the status and bytes 1 and 2 go into uid. Byte 3 is the length of the data that starts at
     * byte 4, and the last byte is ask. These are filled only for a success status. Any exception,
     * including an answer too short for these reads, closes the link and reports err_noresponse.
     */
    public final CardSDK.FindCardResult findCard() {
        try {
            CardSDK.TypeAError error = null;
            lock.lock();
            if (!isConnected()) {
                error = CardSDK.TypeAError.err_connect;
                return new CardSDK.FindCardResult(error, null, null, (byte) 0);
            }

            byte[] findCardCmd = ByteBuilder.create()
                    .append((byte) 0x30)
                    .append((byte) 0x0A)
                    .toByteArray();

            byte[] response = transceiveRaw(findCardCmd);
            error = CardSDK.TypeAError.Valueof(response[0]);
            if (error == CardSDK.TypeAError.success) {
                byte[] uid = new byte[]{response[1], response[2]};
                byte uidLen = response[3];
                byte[] uidData = null;
                // A length byte of 128 or more is negative as a Java byte, so it is treated like
                // zero and no data is copied.
                if (uidLen > 0) {
                    uidData = new byte[uidLen];
                    for (int i = 0; i < uidLen; i++) {
                        uidData[i] = response[i + 4];
                    }
                }
                byte ask = response[response.length - 1];

                return new CardSDK.FindCardResult(
                        error, uid, uidData, ask);
            } else {
                return new CardSDK.FindCardResult(
                        error, null, null, (byte) 0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            connection.disconnect();
            return new CardSDK.FindCardResult(CardSDK.TypeAError.err_noresponse, null, null, (byte) 0);
        } finally {
            lock.unlock();
        }
    }

    /**
     * A key of exactly six bytes, the key type and an index from 0 to 15 are checked before
     * locking. The command is 32, then the key, the key type id and the index. The first answer
     * byte after the header is the status.
     */
    public final CardSDK.TypeAError authM1Block(final byte[] key, CardSDK.M1Key m1Key, int blockIndex) {
        ProtocolUtils.checkArgument(key != null && key.length == 6, "扇区密钥必须为"
                + 6 + "字节长度");
        ProtocolUtils.checkArgument(m1Key != null, "密钥类型不能为空");
        ProtocolUtils.checkArgument(blockIndex >= 0 && blockIndex <= 15, "扇区号为:0-15");
        try {
            CardSDK.TypeAError error = null;
            lock.lock();
            if (!isConnected()) {
                error = CardSDK.TypeAError.err_connect;
                return error;
            }

            byte[] command = ByteBuilder.create().append((byte) 0x32)
                    .append(key)
                    .append(m1Key.getId())
                    .append((byte) blockIndex)
                    .toByteArray();

            byte[] response = transceiveRaw(command);
            error = CardSDK.TypeAError.Valueof(response[0]);
            return error;
        } catch (Exception ex) {
            ex.printStackTrace();
            connection.disconnect();
            return CardSDK.TypeAError.err_noresponse;
        } finally {
            lock.unlock();
        }
    }

    /**
     * The command is 33, the block index, then 0F; on success, the 16 bytes after the status are
     * the block. readUlPage uses the same opcode but ends with 0A instead. The index range 0 to 63
     * is checked before locking.
     */
    public final CardSDK.ReadCardResult readM1Block(int blockIndex) {
        ProtocolUtils.checkArgument(blockIndex >= 0 && blockIndex <= 63, "块号为:0-63");
        try {
            CardSDK.TypeAError error = null;
            lock.lock();
            if (!isConnected()) {
                error = CardSDK.TypeAError.err_connect;
                return new CardSDK.ReadCardResult(error, null);
            }

            byte[] command = ByteBuilder.create().append((byte) 0x33)
                    .append((byte) blockIndex)
                    .append((byte) 0x0F)
                    .toByteArray();

            byte[] response = transceiveRaw(command);
            error = CardSDK.TypeAError.Valueof(response[0]);
            if (error == CardSDK.TypeAError.success) {
                byte[] data = new byte[16];
                for (int i = 0; i < data.length; i++) {
                    data[i] = response[i + 1];
                }
                return new CardSDK.ReadCardResult(error, data);
            } else {
                return new CardSDK.ReadCardResult(error, null);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            connection.disconnect();
            return new CardSDK.ReadCardResult(CardSDK.TypeAError.err_noresponse, null);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Needs exactly 16 bytes; operateM1Block does the exchange.
     */
    public final CardSDK.TypeAError writeM1Block(int blockIndex, byte[] writeBlockData) {
        ProtocolUtils.checkArgument(blockIndex >= 0 && blockIndex <= 63, "块号为:0-63");
        ProtocolUtils.checkArgument(writeBlockData != null && writeBlockData.length == 16, "数据长度为" + 16 + "个字节");

        return operateM1Block(CardSDK.M1Operate.OPERATE_WRITE, blockIndex, writeBlockData);
    }

    /**
     * Converts the value into four bytes with ByteBuilder.longToBytes and sends them as an
     * OPERATE_ADD operation; subtractM1Value below does the same with OPERATE_SUBTRACTION.
     */
    public final CardSDK.TypeAError addM1Value(int valueBlockIndex, int value) {
        ProtocolUtils.checkArgument(valueBlockIndex >= 0 && valueBlockIndex <= 63, "块号为:0-63");
        byte[] data = ByteBuilder.longToBytes(value, 4);

        return operateM1Block(CardSDK.M1Operate.OPERATE_ADD, valueBlockIndex, data);
    }

    public final CardSDK.TypeAError subtractM1Value(int valueBlockIndex, int value) {
        ProtocolUtils.checkArgument(valueBlockIndex >= 0 && valueBlockIndex <= 63, "块号为:0-63");
        byte[] data = ByteBuilder.longToBytes(value, 4);

        return operateM1Block(CardSDK.M1Operate.OPERATE_SUBTRACTION, valueBlockIndex, data);
    }

    /**
     * Restore and transfer send no data bytes, only the operation, the index and the trailing 0A.
     */
    public final CardSDK.TypeAError restoreM1Block(int blockIndex) {
        ProtocolUtils.checkArgument(blockIndex >= 0 && blockIndex <= 63, "块号为:0-63");

        return operateM1Block(CardSDK.M1Operate.OPERATE_BACKUP, blockIndex, null);
    }

    public final CardSDK.TypeAError transferM1Block(int blockIndex) {
        ProtocolUtils.checkArgument(blockIndex >= 0 && blockIndex <= 63, "块号为:0-63");


        return operateM1Block(CardSDK.M1Operate.OPERATE_SEND, blockIndex, null);

    }

    /**
     * The command is 33, the page index, then 0A; the four bytes after the status are the page,
     * for pages 0 to 15.
     */
    public final CardSDK.ReadCardResult readUlPage(int blockIndex) {
        ProtocolUtils.checkArgument(blockIndex >= 0 && blockIndex <= 15, "块号为:0-15");
        try {
            CardSDK.TypeAError error = null;
            lock.lock();
            if (!isConnected()) {
                error = CardSDK.TypeAError.err_connect;
                return new CardSDK.ReadCardResult(error, null);
            }

            byte[] resp = transceiveRaw(ByteBuilder.create()
                    .append((byte) 0x33)
                    .append((byte) blockIndex)
                    .append((byte) 0x0A)
                    .toByteArray());

            error = CardSDK.TypeAError.Valueof(resp[0]);
            if (error == CardSDK.TypeAError.success) {
                byte[] data = new byte[4];
                for (int i = 0; i < data.length; i++) {
                    data[i] = resp[i + 1];
                }
                return new CardSDK.ReadCardResult(error, data);
            } else {
                return new CardSDK.ReadCardResult(error, null);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            connection.disconnect();
            return new CardSDK.ReadCardResult(CardSDK.TypeAError.err_noresponse, null);
        } finally {
            lock.unlock();
        }
    }

    /**
     * The command is 34, the page index, the four data bytes, then 0A; only the status is
     * returned.
     */
    public final CardSDK.TypeAError writeUlPage(int blockIndex, byte[] writeBlockData) {
        ProtocolUtils.checkArgument(blockIndex >= 0 && blockIndex <= 15, "块号为:0-15");
        ProtocolUtils.checkArgument(writeBlockData != null && writeBlockData.length == 4, "数据长度为4个字节");
        try {
            CardSDK.TypeAError error = null;
            lock.lock();
            if (!isConnected()) {
                error = CardSDK.TypeAError.err_connect;
                return error;
            }
            byte[] resp = transceiveRaw(ByteBuilder.create()
                    .append((byte) 0x34)
                    .append((byte) blockIndex)
                    .append(writeBlockData)
                    .append((byte) 0x0A)
                    .toByteArray());

            error = CardSDK.TypeAError.Valueof(resp[0]);
            return error;
        } catch (Exception ex) {
            ex.printStackTrace();
            connection.disconnect();
            return CardSDK.TypeAError.err_noresponse;
        } finally {
            lock.unlock();
        }
    }


    /**
     * Wraps the command with IdCardParser.buildPacket. An answer shorter than three bytes makes
     * the array size negative and throws. Every caller catches that, closes the link, and reports
     * err_noresponse.
     */
    private byte[] transceiveRaw(final byte[] command) throws IOException {
        byte[] cmd = IdCardParser.buildPacket(command);
        byte[] resp = connection.transceive(cmd, true, 0);

        // drop the 3-byte response header
        byte[] result = new byte[resp.length - 3];
        System.arraycopy(resp, 3, result, 0, result.length);
        return result;
    }

    /**
     * Builds 35, the operation id, the block index, the data and 0A, and buildPacket then wraps
     * them. A write copies the first 16 bytes of writeBlockData, and add or subtract copies the
     * first four. writeBlockData may be null for operations that send no data.
     */
    private CardSDK.TypeAError operateM1Block(CardSDK.M1Operate op, int blockIndex, byte[] writeBlockData) {
        try {
            CardSDK.TypeAError error = null;
            lock.lock();
            if (!isConnected()) {
                error = CardSDK.TypeAError.err_connect;
                return error;
            }

            byte[] resp = null;

            byte[] data = new byte[0];
            switch (op) {
                case OPERATE_WRITE:
                    data = new byte[16];
                    for (int i = 0; i < data.length; i++) {
                        data[i] = writeBlockData[i];
                    }
                    break;
                case OPERATE_ADD:
                case OPERATE_SUBTRACTION:
                    data = new byte[4];
                    for (int i = 0; i < data.length; i++) {
                        data[i] = writeBlockData[i];
                    }
                    break;
                default:
                    break;
            }
            resp = transceiveRaw(ByteBuilder.create()
                    .append((byte) 0x35)
                    .append(op.getId())
                    .append((byte) blockIndex)
                    .append(data)
                    .append((byte) 0x0A)
                    .toByteArray());

            error = CardSDK.TypeAError.Valueof(resp[0]);
            return error;
        } catch (Exception ex) {
            ex.printStackTrace();
            connection.disconnect();
            return CardSDK.TypeAError.err_noresponse;
        } finally {
            lock.unlock();
        }
    }

    /**
     * The transports setConnectType can build. Device picks one of three serial readers by the
     * pt.label property.
     */
    public enum ConnectType {
        BlueTooth,
        Ble,
        OTG,
        NFC,
        SP,
        Device
    }
}
