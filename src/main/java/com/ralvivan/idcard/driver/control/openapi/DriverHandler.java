/*
 * Singleton that turns the native driver into a simpler API. Control calls pass straight through
 * to IDCardDriverNDK, driver events go to an optional ReadCardCallback, and a raw Bluetooth value
 * is turned into a hex string and saved in ConfigStore. Building the singleton also builds its
 * IDCardDriverNDK with this instance, which makes it the static callback target.
 */
package com.ralvivan.idcard.driver.control.openapi;

import com.ralvivan.idcard.driver.control.config.ConfigStore;
import com.ralvivan.idcard.driver.control.ndk.IDCardDriverNDK;

public class DriverHandler {

    private static DriverHandler singleton;

    public static DriverHandler getInstance() {
        if (singleton == null) {
            singleton = new DriverHandler();
        }
        return singleton;
    }

    private IDCardDriverNDK driverNDK = new IDCardDriverNDK(this);
    private ReadCardCallback readCardCallback;

    private DriverHandler() {
    }

    public boolean init( String configFilePath, ConfigStore.ConfigType mode, byte[] key8A, byte[] key8C, byte[] key8E, String deviceId){
        // Type_Normal becomes 0; any other value, null included, becomes 1.
        int modeType = (mode == ConfigStore.ConfigType.Type_Normal)? 0 : 1;
        return driverNDK.init(configFilePath, modeType, key8A, key8C, key8E, deviceId);
    }

    public void uninit(){
        driverNDK.uninit();
    }

    public void resetReadCardState(){
        driverNDK.resetReadCardState();
    }
    
    public boolean startWork(){
        return  driverNDK.startWork();
    }

    public void stopWork(){
        driverNDK.stopWork();
    }

    public void setReadCardCallback(ReadCardCallback callback){
        readCardCallback = callback;
    }

    public void onTriggerBuzzer(){
        if(readCardCallback != null)
            readCardCallback.buzzer();
    }

    public void onReadCardStatusChange(int state){
        if(readCardCallback != null)
            readCardCallback.onStatusChange(state);
    }

    public void onGetBluetoothNvRaw(byte[] bluetoothNvRaw){
        ConfigStore configStore = ConfigStore.getInstance();
        String bluetoothAddress;
        if(bluetoothNvRaw != null) {
            StringBuffer btAddrBuffer = new StringBuffer();
            for(int i = 0; i < bluetoothNvRaw.length; i++){
                // Each byte becomes two uppercase hex digits, negative bytes included, so {0x1A,
                // (byte)0xF0} gives "1AF0" and an empty array gives an empty string.
                btAddrBuffer.append(String.format("%02X", bluetoothNvRaw[i]));
            }
            bluetoothAddress = btAddrBuffer.toString();
        }else{
            // A null value is stored as the literal text "null".
            bluetoothAddress = "null";
        }
        configStore.saveBluetoothKey(bluetoothAddress);
    }

    public void onBluetoothConnectStatusChange(int state){
        // Any nonzero state is reported as connected.
        if(readCardCallback != null)
            readCardCallback.onBtConnectStatus((state != 0));
    }

    public interface ReadCardCallback{
        void onStatusChange(int state);
        void buzzer();
        void onBtConnectStatus(boolean status);
    }
}
