/*
 * Receives the GATT events for one BleTransport and drives its state. A successful connection
 * triggers service discovery, and discovery sets the two characteristics and ConnectSuccess. Write
 * completions fill writeAck, and notifications go into receiveQueue. Every failure seen here sets
 * ConnectFailed, which ends connect's wait and makes later transceive calls throw.
 */
package com.ralvivan.readcard.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

final class GattCallback extends BluetoothGattCallback {

    final BleTransport transport;

    GattCallback( BleTransport transport) {
        this.transport = transport;
    }

    @Override
    public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);
        // Stored even on failure, so disconnect can still close the handle delivered here.
        transport.gatt = gatt;
        if (status ==  BluetoothGatt.GATT_SUCCESS) {
            // Discovery runs 500 ms later on the main thread, and only if the link has not been
            // torn down meanwhile. connect keeps waiting in Connectting until onServicesDiscovered
            // settles the state.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                //做服务查找
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (transport.gatt != null) {
                            transport.gatt.discoverServices();
                        }
                    }
                },500);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {// 断开连接
                // A drop after success also lands here, so isConnected turns false and pending
                // reads stop early.
                transport.state = BleTransport.ConnectState.ConnectFailed;
            }
        } else {
            transport.state = BleTransport.ConnectState.ConnectFailed;
        }
    }


    @Override
    public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);
        // A repeated discovery after success is ignored, so the characteristics already in use are
        // not replaced.
        if (transport.state == BleTransport.ConnectState.ConnectSuccess) {
            return;
        }
        transport.gatt = gatt;
        if (status == BluetoothGatt.GATT_SUCCESS) {
            //services 服务
            BluetoothGattService server = transport.gatt.getService(UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455"));
            // The service and both characteristics are found by fixed UUIDs. Only when all three
            // exist does the state become ConnectSuccess; any missing one sets ConnectFailed.
            if (server == null) {
                transport.state = BleTransport.ConnectState.ConnectFailed;
                return;
            }
            transport.writeCharacteristic = server.getCharacteristic(UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3"));
            if (transport.writeCharacteristic != null) {
                transport.notifyCharacteristic = server.getCharacteristic(UUID.fromString("49535343-1E4D-4BD9-BA61-23C647249616"));
                if (transport.notifyCharacteristic != null) {
                    transport.state = BleTransport.ConnectState.ConnectSuccess;
                } else {
                    transport.state = BleTransport.ConnectState.ConnectFailed;
                    return;
                }
            } else {
                transport.state = BleTransport.ConnectState.ConnectFailed;
            }
        } else {
            transport.state = BleTransport.ConnectState.ConnectFailed;
        }
    }


    @Override
    public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        // Any completion ends the wait in writePackets; only a successful one acknowledges.
        transport.writeAck = status == BluetoothGatt.GATT_SUCCESS;
    }


    @Override
    public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        byte[] recv = characteristic.getValue();
        // offer never blocks this callback; if the queue already holds 1000 packets, this one is
        // lost.
        transport.receiveQueue.offer(recv);
    }
}
