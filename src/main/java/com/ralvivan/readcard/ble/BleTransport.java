/*
 * Carries card-reader commands over a BLE GATT link. connect opens the link and waits while
 * GattCallback moves the shared state field. transceive then splits each command into 20-byte
 * writes and rebuilds the reply from the notifications that GattCallback queues. Reads and writes
 * block the caller, polling every 10 to 50 ms until a deadline. Frames are either short, with the
 * length taken from bytes 0 and 1, or long (setLongFrame), with 7 bytes beyond the stated length;
 * reset and abort act only on short frames.
 */
package com.ralvivan.readcard.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;

import com.ralvivan.idcard.driver.control.config.ProtocolUtils;
import com.ralvivan.readcard.idcard.ByteBuilder;
import com.ralvivan.readcard.idcard.IdCardParser;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public final class BleTransport extends Connection {

    /**
     * Shared with GattCallback, which moves it from Connectting to ConnectSuccess or
     * ConnectFailed; the wait loops here only watch it.
     */
    ConnectState state;

    @Override
    public final boolean connect() {
        // Makes at most two attempts. Each one waits up to 5 s, checked every 10 ms, for
        // GattCallback to leave Connectting, and on timeout marks the state ConnectFailed itself.
        int connectTime = 0;
        boolean isOpen = false;
        while (connectTime < 2) {
            state = ConnectState.Connectting;
            //连接蓝牙
            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // TRANSPORT_LE forces a low-energy link on API 23 and later, where that overload
                // exists.
                gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
            } else {
                gatt = device.connectGatt(context, false, gattCallback);
            }
            //设置阻塞
            long endTime = SystemClock.elapsedRealtime() + 5000;
            long currentTime = SystemClock.elapsedRealtime();
            while (state == ConnectState.Connectting) {
                SystemClock.sleep(10);
                if (currentTime > endTime) {
                    state = ConnectState.ConnectFailed;
                }
                currentTime = SystemClock.elapsedRealtime();
            }
            // Notifications are switched on only after services were found and both
            // characteristics set; without them no response reaches receiveQueue.
            if (isOpen = (state == ConnectState.ConnectSuccess)) {
                //打开接收
                setNotifyEnabled(true);
                break;
            }
            // 开启失败，则关闭重试
            disconnect();
            // The failed attempt was torn down just above, which also set the state to Free,
            // before the 500 ms pause and the retry.
            connectTime++;
            SystemClock.sleep(500);
        }
        return isOpen;
    }

    @Override
    public final boolean isConnected() {
        return state == ConnectState.ConnectSuccess;
    }


    @Override
    public final void disconnect() {
        // Notifications are turned off first, while gatt and notifyCharacteristic are still set;
        // after they are cleared, setNotifyEnabled would return at once.
        setNotifyEnabled(false);
        if (gatt != null) {
            gatt.disconnect();
            refreshGattCache();
            gatt.close();
        }
        gatt = null;
        writeCharacteristic = null;
        notifyCharacteristic = null;
        writeAck = null;
        // Queued notifications from this link are dropped, so a later connection starts with an
        // empty queue.
        receiveQueue.clear();
        state = ConnectState.Free;
    }

    private synchronized void refreshGattCache() {
        try {
            // refresh is looked up by reflection on BluetoothGatt and called to clear this
            // device's cached services; any failure is only printed.
            final Method refreshMethod = BluetoothGatt.class.getMethod("refresh");
            if (refreshMethod != null && gatt != null) {
                refreshMethod.invoke(gatt);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private BluetoothAdapter bluetoothAdapter;
    private Context context;
    private String address;
    BluetoothGatt gatt;
    BluetoothGattCharacteristic writeCharacteristic, notifyCharacteristic;

    /**
     * Capacity 1000 with fair ordering. GattCallback uses offer, so a notification that arrives
     * while the queue is full is dropped.
     */
    BlockingQueue<byte[]> receiveQueue = new ArrayBlockingQueue<>(1000, true);
    /**
     * Three states: null while a write is pending, then true or false, set by
     * onCharacteristicWrite or by the timeout in writePackets.
     */
    public Boolean writeAck = null;

    private final BluetoothGattCallback gattCallback;

    /**
     * Time of the last reply whose header arrived; -1 means none yet, so the interval check is
     * skipped.
     */
    private long lastSendTime = -1;
    private boolean longFrame = false;
    private boolean timingEnabled = false;

    public BleTransport() {
        gattCallback = new GattCallback(this);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    public final void setConnectParams(Context ctx, String address) {
        this.context = ctx;
        this.address = address;
    }

    public final String getAddress() {
        return address;
    }

    public final void setLongFrame(boolean longFrame) {
        this.longFrame = longFrame;
    }

    @Override
    public final void enableIntervalCheck() {
        timingEnabled = true;
        // Resetting to -1 means the first exchange after enabling is never rejected as too late.
        lastSendTime = -1;
    }

    @Override
    public final void disableIntervalCheck() {
        timingEnabled = false;
        lastSendTime = -1;
    }

    @Override
    public final byte[] transceive(byte[] data, boolean withResponse, int responseSizeType) throws IOException {

        if (state != ConnectState.ConnectSuccess) {
            throw new IOException("请检测蓝牙连接状态");
        }
        // Only short frames are checked: a command whose length IdCardParser rejects is wrapped
        // with a header first.
        if (!longFrame && !IdCardParser.isLengthValid(data)) {
            data = IdCardParser.wrapWithHeader(data);
        }
        long current = System.currentTimeMillis();
        // With the check on, more than 18000 ms since the last reply fails the call before
        // anything is sent.
        if (timingEnabled && (lastSendTime > 0)) {
            if (current - lastSendTime > 18000) {
                throw new IOException("两次指令间隔时间过长");
            }
        }

        // 发送不成功抛异常
        if (!writePackets(data)) {
            throw new IOException("发送数据失败");
        }
        if (!withResponse) return null;
        // responseSizeType 1 on short frames reads a fixed-size file block instead of a length-prefixed
        // response.
        if (responseSizeType == 1 && !longFrame) {
            return readFileData();
        }
        // 第一次校验（头校验）
        byte[] head = readResponse(true, longFrame ? 6 : 1);
        // The header read waits up to 5 s. It must return more than 1 byte for a short frame or
        // more than 6 for a long one, so at least 2 or 7 bytes.
        if (head == null || head.length <= (longFrame ? 6 : 1)) {
            throw new IOException("蓝牙未得到响应数据");
        }
        //发送成功 更新时间
        lastSendTime = System.currentTimeMillis();
        int dataLen;
        if (longFrame) {
            dataLen = ProtocolUtils.bytesToShortLE(new byte[]{head[6], head[5]});
        } else {
            dataLen = ProtocolUtils.bytesToShortLE(new byte[]{head[0], head[1]});
        }
        //检验长度
        if (dataLen < 0) {
            throw new IOException("响应数据异常，数据长度为：" + dataLen);
        }

        int recvLen = head.length;
        ByteBuilder recvBuilder = ByteBuilder.create();
        recvBuilder.append(head);
        // Short frames stop once the total bytes, header included, reach dataLen. Long frames need
        // dataLen + 7, so dataLen 100 waits for at least 107 bytes. Extra bytes in the last chunk
        // are kept, and each further read waits up to 3 s.
        while (recvLen < dataLen + (longFrame ? 7 : 0)) {
            byte[] chunk = readResponse(false, 0);
            if (chunk == null || chunk.length == 0) {
                throw new IOException("蓝牙未得到响应数据");
            }
            recvLen += chunk.length;
            recvBuilder.append(chunk);
        }
        return recvBuilder.toByteArray();
    }

    @Override
    public final void reset() {
        // Sends IdCardParser.cardAidCmd without waiting for a reply, then pauses 80 ms. Long
        // frames or a dropped link make it a no-op, and failures are only printed.
        if (longFrame) return;
        try {
            if (!isConnected()) return;
            transceive(IdCardParser.cardAidCmd, false, 0);
            SystemClock.sleep(80);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void abort(byte[] packet) {
        if (longFrame) return;
        try {
            if (!isConnected()) return;
            // Sends IdCardParser.voltageCmd without waiting for a reply; failures are only
            // printed.
            transceive(IdCardParser.voltageCmd, false, 0);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void setNotifyEnabled(boolean enabled) {
        if (gatt == null) return;
        if (notifyCharacteristic == null) return;

        gatt.setCharacteristicNotification(notifyCharacteristic, enabled);

        BluetoothGattDescriptor clientConfig = notifyCharacteristic.getDescriptor(
                UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));

        // 0x2902 is the standard Client Characteristic Configuration descriptor; writing it tells
        // the peripheral to start or stop notifications.
        clientConfig.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(clientConfig);

        SystemClock.sleep(100);
    }


    private boolean writePackets(byte[] data) {

        if (gatt == null) return false;
        // Anything notified before this command is discarded, so the response read starts empty;
        // a reply notified before the last write is acknowledged is kept.
        receiveQueue.clear();

        // 分包发送数据20
        int len = data.length;
        // Rounds up: 45 bytes give 3 packets of 20, 20 and 5 bytes.
        int packages = (len / 20) + (len % 20 == 0 ? 0 : 1);
        for (int i = 0; i < packages; ++i) {
            int sendLen = 20;
            if ((len - sendLen * i) < sendLen) sendLen = len - sendLen * i;
            byte[] sendData = Arrays.copyOfRange(data, i * 20, i * 20 + sendLen);
            // Cleared before every packet, so the wait below sees only this packet's completion.
            writeAck = null;
            writeCharacteristic.setValue(sendData);
            int writeTryCount = 0;
            boolean isSendSuccess = false;
            // Up to two write attempts, 100 ms apart; writeCharacteristic returns false when the
            // request could not be started.
            while (writeTryCount < 2) {
                isSendSuccess = gatt.writeCharacteristic(writeCharacteristic);
                if (isSendSuccess) {
                    break;
                } else {
                    SystemClock.sleep(100);
                }
                writeTryCount++;
            }
            //发送失败时候直接返回
            if (!isSendSuccess) {
                return false;
            }

            // Each packet waits up to 5 s for onCharacteristicWrite; a packet not acknowledged in
            // time, or not written, ends the send as failed.
            long timeout = 5000L;
            long end = SystemClock.elapsedRealtime() + timeout;
            long now = SystemClock.elapsedRealtime();
            while (writeAck == null) {
                boolean tooLong = now > end;
                if (tooLong) {
                    writeAck = false;
                    break;
                }
                now = SystemClock.elapsedRealtime();
                SystemClock.sleep(10);
            }
            if (!writeAck) {
                return false;
            }
        }
        return writeAck;
    }


    /**
     * Returns whatever arrived before the deadline (5 s first read, 3 s otherwise) or a state
     * change; later reads return after one packet, first reads keep collecting past minLength
     * bytes.
     */
    private byte[] readResponse(boolean isFirst, int minLength) {
        long timeout = isFirst ? 5000 : 3000;
        long end = SystemClock.elapsedRealtime() + timeout;
        long now = SystemClock.elapsedRealtime();

        ByteBuilder builder = ByteBuilder.create();
        int received = 0;
        try {
            while (now <= end) {
                if (state != ConnectState.ConnectSuccess) {
                    break;
                }
                // Polling in 50 ms steps lets the loop notice the deadline or a dropped link
                // between packets.
                byte[] packet = receiveQueue.poll(50L, TimeUnit.MILLISECONDS);
                if (packet == null) {
                    now = SystemClock.elapsedRealtime();
                    continue;
                }
                received += packet.length;
                builder.append(packet);
                if (isFirst) {
                    if (received <= minLength) {
                        now = SystemClock.elapsedRealtime();
                        continue;
                    }
                }
                break;
            }
        } catch (Exception e) {
            // An interrupt or other failure is only printed; the bytes collected so far are still
            // returned, possibly none.
            e.printStackTrace();
        }
        return builder.toByteArray();
    }

    private byte[] readFileData() throws IOException {
        // Reads until at least 2632 bytes arrive. More are kept if the last chunk overruns, and a
        // 3 s gap with no data throws.
        int totalCount = 2632;
        ByteBuilder recvBuilder = ByteBuilder.create();
        int recvLen = 0;
        while (recvLen < totalCount) {
            byte[] chunk = readResponse(false, 0);
            if (chunk == null || chunk.length == 0) {
                throw new IOException("蓝牙未得到响应数据");
            }
            recvLen += chunk.length;
            recvBuilder.append(chunk);
        }
        return recvBuilder.toByteArray();
    }

    /**
     * Connectting while connect waits, ConnectSuccess once both characteristics are found,
     * ConnectFailed on timeout or a failed callback, Free after disconnect.
     */
    enum ConnectState {
        Connectting, ConnectSuccess, ConnectFailed, Free
    }
}
