/*
 * Fakes a GATT link to the plugged-in CardReader: written commands, reassembled across writes,
 * come back as notifications.
 */
package stubs;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The reader stand-in's BLE side: a GATT peripheral with the reader's serial service. Connecting
 * takes until the host has discovered its services (the host does that on its main looper); each
 * command written to the write characteristic goes to the plugged-in CardReader, whose answer comes
 * back a moment later as 20-byte notifications.
 */
@Implements(BluetoothGatt.class)
public class ReaderGatt extends ShadowBluetoothGatt {
    private static final UUID SERVICE = UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455");
    private static final UUID WRITE = UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3");
    private static final UUID NOTIFY = UUID.fromString("49535343-1E4D-4BD9-BA61-23C647249616");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    @RealObject
    private BluetoothGatt gatt;
    private CardReader reader;
    private BluetoothGattCharacteristic notify;
    private CountDownLatch discovered;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    @Override
    public void setGattCallback(BluetoothGattCallback callback) {
        super.setGattCallback(callback);
        reader = CardReader.plugged();
        if (reader == null || callback == null) {
            return;
        }
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        addDiscoverableService(service);
        discovered = new CountDownLatch(1);
        // Reported at once, then blocks up to ten seconds for discoverServices, unlike Android,
        // where connectGatt returns and this callback comes later.
        callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        try {
            discovered.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The link drops; Robolectric's own disconnect logs the device through a lookup that fails off the main thread. */
    @Implementation
    @Override
    protected void disconnect() {
        // No STATE_DISCONNECTED callback follows, unlike Android, where disconnect ends in
        // onConnectionStateChange.
        reader = null;
    }

    @Implementation
    @Override
    protected boolean discoverServices() {
        boolean started = super.discoverServices();
        if (discovered != null) {
            discovered.countDown();
        }
        return started;
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        boolean written = super.writeCharacteristic(characteristic);
        if (written && reader != null) {
            receive(characteristic.getValue());
        }
        return written;
    }

    private void receive(byte[] packet) {
        pending.write(packet, 0, packet.length);
        byte[] held = pending.toByteArray();
        int need = held[0] == (byte) 0xAA
                ? (held.length >= 7 ? 7 + ((held[5] & 0xFF) << 8 | (held[6] & 0xFF)) : Integer.MAX_VALUE)
                : (held.length >= 2 ? CardReader.lengthLE(held, 0) : Integer.MAX_VALUE);
        if (held.length < need) {
            return;
        }
        pending.reset();
        final byte[] answer = reader.answer(held);
        if (answer == null) {
            return;
        }
        final BluetoothGattCallback callback = getGattCallback();
        Thread side = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
                // Sent whether or not the host enabled notifications, unlike a real peripheral.
                for (int at = 0; at < answer.length; at += 20) {
                    notify.setValue(Arrays.copyOfRange(answer, at, Math.min(answer.length, at + 20)));
                    callback.onCharacteristicChanged(gatt, notify);
                }
            }
        }, "reader-ble");
        side.setDaemon(true);
        side.start();
    }
}
