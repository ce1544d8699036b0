/*
 * Bridges a native library and the Java reading logic. Loading this class loads the library, and
 * the native methods drive connection and decoding. The static On* callbacks forward each native
 * request to the one shared CommonControl. setCommonControl must run before native code calls
 * back, because every callback dereferences that field.
 */
package com.ralvivan.readcard.ndk;

import com.ralvivan.readcard.core.CommonControl;

public class stnetcomm {
    static {
        System.loadLibrary("STReadCard");
    }

    /**
     * Static, so all instances and all callbacks share whichever control was set last.
     */
    private static CommonControl control;
    public static void setCommonControl(CommonControl con){
        control = con;
    }

    //Jni Interface
    public native void setJNIEnv();
    public native boolean Connect(int channelType, String serverAddress, int serverPort, String deviceId, String simSerial, String appId, int customerNo
            , byte[] serialFrame, boolean shortPacket, int readVersion,String extraParam, int encryptMethod);
    public native boolean ConnectYiTiJi(String serverAddress, int serverPort, byte[] cardData,int customerNo, String extraParam, int encryptMethod);
    public native void Close();
    public native int getXXX(byte[] wlt,byte []decoded);
    public native void getFirst();
    public native String getVersion();

    //Jni CallBack
    public static byte[] OnReceiveCallBack(byte[] data, int in_len, int out_len){
        // The bytes returned by transceiveCallback become the reply handed back to the native
        // caller.
        return control.transceiveCallback(data,out_len);
    }
    public static byte[] OnGetFileCallBack(int cardBaseAddr){
        return control.readIdFile(cardBaseAddr);
    }
    public static byte[] OnGetFileCallBackAll(){
        return control.readAllFiles();
    }
    public static void OnReceiveResult(byte[] result, int length, byte[] dn, byte[] uid){
        control.onAesDataReceived(result, length, dn, uid);
    }
    public static void OnReceiveError(int errorCode, int other){
        control.onReadError(errorCode,other);
    }

    public static boolean OnSetVersion(int Version){
        return control.checkVersion(Version);
    }

}
