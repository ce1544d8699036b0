/*
 * Singleton for sending raw card commands through the native driver. open powers the RF module on
 * and sets work mode 1, writeIDCardCommand passes each command through and returns the driver's
 * reply, and close resets the read state and powers the module off.
 */
package com.ralvivan.idcard.driver.control.openapi;

import com.ralvivan.idcard.driver.control.ndk.IDCardDriverNDK;

import java.io.FileOutputStream;
import java.io.IOException;

public class IDCardComm {
    private static IDCardComm singleton;

    public static IDCardComm getInstance() {
        if (singleton == null) {
            singleton = new IDCardComm();
        }
        return singleton;
    }

    /**
     * Built without a handler, so the driver's callbacks keep going to DriverHandler.
     */
    private IDCardDriverNDK driverNDK = new IDCardDriverNDK(null);
    private IDCardComm() {}

    public boolean open(){
        driverNDK.powerOnRFID();
        driverNDK.setWorkMode(1);
        // Always reports success; nothing from the native calls is checked.
        return true;
    }

    public void close(){
        driverNDK.resetReadCardState();
        driverNDK.powerOffRFID();
    }

    public byte[] writeIDCardCommand(byte[] command){
        // Returns the native reply unchanged; no length or null check happens here.
        return driverNDK.writeIDCardCommand(command);
    }

    private boolean pinWrite(String path, boolean status) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(path);
            fos.write((status ? "1\n" : "0\n").getBytes());
            fos.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
