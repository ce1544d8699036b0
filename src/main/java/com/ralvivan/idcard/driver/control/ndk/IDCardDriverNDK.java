/*
 * Wraps a native library that is loaded once, when the class is initialized. The instance methods
 * are declared native and run in that library. The static on* methods pass driver events on to the
 * one DriverHandler held in the static field. Each on* method does nothing until some instance has
 * been built with a non-null handler.
 */
package com.ralvivan.idcard.driver.control.ndk;

import com.ralvivan.idcard.driver.control.openapi.DriverHandler;

public class IDCardDriverNDK {
    /**
     * Static, so the last instance constructed with a handler sets the callback target for all
     * instances; an instance built with null leaves it as it is.
     */
    private static DriverHandler driver;

    static {
        // Throws UnsatisfiedLinkError if the library cannot be found. That fails class
        // initialization, so no part of this class can then be used.
        System.loadLibrary("STIDCardDriver");
    }

    public IDCardDriverNDK(DriverHandler handle) {
        if (handle != null) {
            driver = handle;
        }
    }

    public native boolean init( String configFilePath, int configType,
                               byte[] key8A, byte[] key8C, byte[] key8E, String deviceId);

    public native void uninit();
    
    public native void resetReadCardState();

    public native boolean startWork();

    public native void stopWork();

    public static void onTriggerBuzzer(){
        if(driver != null) {
        	driver.onTriggerBuzzer();
        }
    }

    public static void onReadCardStatusChange(int state){
        if(driver != null) {
        	driver.onReadCardStatusChange(state);
        }
    }

    public static void onGetBluetoothNvRaw(byte[] bluetoothNvRaw){
        if(driver != null) {
        	driver.onGetBluetoothNvRaw(bluetoothNvRaw);
        }
    }

    public static void onBluetoothConnectStatusChange(int state){
        if(driver != null) {
        	driver.onBluetoothConnectStatusChange(state);
        }
    }

    public native void powerOnRFID();

    public native void powerOffRFID();

    public native void setWorkMode(int mode);

    public native byte[] writeIDCardCommand(byte[] bytes);
}
