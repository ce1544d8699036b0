/*
 * Stand-in for the terminal's STIDCardDriver library, its RFID and Bluetooth driver. The driver
 * and the terminal are a device, not rebuilt: this stand-in accepts the power and mode calls,
 * reports through IDCardDriverNDK's static callbacks what a terminal reports when it starts and
 * stops, and hands each ID card command to the reader stand-in (stubs.CardReader).
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FN(name) Java_com_ralvivan_idcard_driver_control_ndk_IDCardDriverNDK_##name

static char *deviceId = NULL;

JNIEXPORT jboolean JNICALL FN(init)(JNIEnv *env, jobject thiz, jstring configFilePath, jint configType,
        jbyteArray key8A, jbyteArray key8C, jbyteArray key8E, jstring id) {
    if (configFilePath == NULL) {
        return JNI_FALSE;
    }
    const char *path = (*env)->GetStringUTFChars(env, configFilePath, NULL);
    FILE *config = fopen(path, "r");
    (*env)->ReleaseStringUTFChars(env, configFilePath, path);
    if (config == NULL) {
        return JNI_FALSE;
    }
    fclose(config);
    free(deviceId);
    deviceId = NULL;
    if (id != NULL) {
        const char *text = (*env)->GetStringUTFChars(env, id, NULL);
        deviceId = strdup(text);
        (*env)->ReleaseStringUTFChars(env, id, text);
    }
    return JNI_TRUE;
}

JNIEXPORT void JNICALL FN(uninit)(JNIEnv *env, jobject thiz) {
    free(deviceId);
    deviceId = NULL;
}

JNIEXPORT void JNICALL FN(resetReadCardState)(JNIEnv *env, jobject thiz) {
}

JNIEXPORT void JNICALL FN(powerOnRFID)(JNIEnv *env, jobject thiz) {
}

JNIEXPORT void JNICALL FN(powerOffRFID)(JNIEnv *env, jobject thiz) {
}

JNIEXPORT void JNICALL FN(setWorkMode)(JNIEnv *env, jobject thiz, jint mode) {
}

static void report(JNIEnv *env, jobject thiz, const char *name, int state) {
    jclass cls = (*env)->GetObjectClass(env, thiz);
    (*env)->CallStaticVoidMethod(env, cls, (*env)->GetStaticMethodID(env, cls, name, "(I)V"), state);
}

JNIEXPORT jboolean JNICALL FN(startWork)(JNIEnv *env, jobject thiz) {
    jclass cls = (*env)->GetObjectClass(env, thiz);
    report(env, thiz, "onReadCardStatusChange", 1);
    jbyteArray nv = NULL;
    if (deviceId != NULL) {
        int len = strlen(deviceId);
        nv = (*env)->NewByteArray(env, len);
        (*env)->SetByteArrayRegion(env, nv, 0, len, (const jbyte *) deviceId);
    }
    (*env)->CallStaticVoidMethod(env, cls, (*env)->GetStaticMethodID(env, cls, "onGetBluetoothNvRaw", "([B)V"), nv);
    report(env, thiz, "onBluetoothConnectStatusChange", 1);
    (*env)->CallStaticVoidMethod(env, cls, (*env)->GetStaticMethodID(env, cls, "onTriggerBuzzer", "()V"));
    return JNI_TRUE;
}

JNIEXPORT void JNICALL FN(stopWork)(JNIEnv *env, jobject thiz) {
    report(env, thiz, "onBluetoothConnectStatusChange", 0);
    report(env, thiz, "onReadCardStatusChange", 0);
}

/* The reader's answer to one command, or null when there is none. */
JNIEXPORT jbyteArray JNICALL FN(writeIDCardCommand)(JNIEnv *env, jobject thiz, jbyteArray command) {
    jclass reader = (*env)->FindClass(env, "stubs/CardReader");
    if (reader == NULL) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    jmethodID answer = (*env)->GetStaticMethodID(env, reader, "driverCommand", "([B)[B");
    return (jbyteArray) (*env)->CallStaticObjectMethod(env, reader, answer, command);
}
