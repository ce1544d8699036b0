/*
 * Stand-in for the reader maker's STReadCard library together with the identity-card server
 * behind it. That server commands the reader and holds the security module, so it is not rebuilt:
 * this stand-in is plain and local and opens no network connection. It drives stnetcomm's
 * callbacks as the server would, takes the card's files as already decoded, builds the decoded
 * frame that CommonControl reads and packs it as CommonControl unpacks it.
 */
#include <jni.h>
#include <netdb.h>
#include <stdlib.h>
#include <string.h>

#define FRAME_MAX 4096

static int resolves(JNIEnv *env, jstring host) {
    if (host == NULL) {
        return 0;
    }
    const char *name = (*env)->GetStringUTFChars(env, host, NULL);
    struct addrinfo *info = NULL;
    int ok = name[0] != '\0' && getaddrinfo(name, NULL, NULL, &info) == 0;
    if (info != NULL) {
        freeaddrinfo(info);
    }
    (*env)->ReleaseStringUTFChars(env, host, name);
    return ok;
}

static jbyteArray toArray(JNIEnv *env, const unsigned char *data, int len) {
    jbyteArray array = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, array, 0, len, (const jbyte *) data);
    return array;
}

/* Copies a Java byte array into buf (at most max bytes); -1 for null or a pending exception. */
static int fromArray(JNIEnv *env, jbyteArray array, unsigned char *buf, int max) {
    if ((*env)->ExceptionCheck(env) || array == NULL) {
        return -1;
    }
    int len = (*env)->GetArrayLength(env, array);
    if (len > max) {
        len = max;
    }
    (*env)->GetByteArrayRegion(env, array, 0, len, (jbyte *) buf);
    return len;
}

static int callError(JNIEnv *env, jclass cls, int code) {
    jmethodID m = (*env)->GetStaticMethodID(env, cls, "OnReceiveError", "(II)V");
    (*env)->CallStaticVoidMethod(env, cls, m, code, 0);
    return 1;
}

/* Sends one reader command through OnReceiveCallBack; true when the answer's status byte is sw3. */
static int command(JNIEnv *env, jclass cls, const unsigned char *cmd, int len, int progress, unsigned char sw3) {
    unsigned char answer[64];
    jmethodID m = (*env)->GetStaticMethodID(env, cls, "OnReceiveCallBack", "([BII)[B");
    jbyteArray result = (jbyteArray) (*env)->CallStaticObjectMethod(env, cls, m, toArray(env, cmd, len), len, progress);
    int n = fromArray(env, result, answer, sizeof(answer));
    /* answer: 2-byte length, AA AA AA 96 69, frame length, SW1 SW2 SW3 */
    return n >= 12 && answer[2] == 0xAA && answer[6] == 0x69 && answer[11] == sw3;
}

/* Hands the packed result to OnReceiveResult: 4 bytes, the payload's length (4 bytes, low first), payload. */
static void deliver(JNIEnv *env, jclass cls, const unsigned char *payload, int len, int frameLen) {
    unsigned char *out = calloc(len + 8, 1);
    out[4] = len & 0xFF;
    out[5] = (len >> 8) & 0xFF;
    memcpy(out + 8, payload, len);
    jmethodID m = (*env)->GetStaticMethodID(env, cls, "OnReceiveResult", "([BI[B[B)V");
    (*env)->CallStaticVoidMethod(env, cls, m, toArray(env, out, len + 8), frameLen, NULL, NULL);
    free(out);
}

JNIEXPORT void JNICALL Java_com_ralvivan_readcard_ndk_stnetcomm_setJNIEnv(JNIEnv *env, jobject thiz) {
}

JNIEXPORT void JNICALL Java_com_ralvivan_readcard_ndk_stnetcomm_getFirst(JNIEnv *env, jobject thiz) {
}

JNIEXPORT void JNICALL Java_com_ralvivan_readcard_ndk_stnetcomm_Close(JNIEnv *env, jobject thiz) {
}

JNIEXPORT jstring JNICALL Java_com_ralvivan_readcard_ndk_stnetcomm_getVersion(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, "STReadCard stand-in 1.0");
}

JNIEXPORT jboolean JNICALL Java_com_ralvivan_readcard_ndk_stnetcomm_Connect(JNIEnv *env, jobject thiz,
        jint channelType, jstring serverAddress, jint serverPort, jstring deviceId, jstring simSerial, jstring appId,
        jint customerNo, jbyteArray serialFrame, jboolean shortPacket, jint readVersion, jstring extraParam,
        jint encryptMethod) {
    static const unsigned char findCard[] = {0xAA, 0xAA, 0xAA, 0x96, 0x69, 0x00, 0x03, 0x20, 0x01, 0x22};
    static const unsigned char selectCard[] = {0xAA, 0xAA, 0xAA, 0x96, 0x69, 0x00, 0x03, 0x20, 0x02, 0x21};
    static unsigned char files[FRAME_MAX], frame[FRAME_MAX], packed[FRAME_MAX];
    unsigned char *text, *photo;
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID m;

    if (!resolves(env, serverAddress)) {
        return JNI_FALSE;
    }
    m = (*env)->GetStaticMethodID(env, cls, "OnSetVersion", "(I)Z");
    (*env)->CallStaticBooleanMethod(env, cls, m, readVersion);

    if (channelType != 1) {
        if (!command(env, cls, findCard, sizeof(findCard), 10, 0x9F)) {
            return callError(env, cls, 1);
        }
        if (!command(env, cls, selectCard, sizeof(selectCard), 20, 0x90)) {
            return callError(env, cls, 8);
        }
    }

    if (readVersion == 3) {
        /* four files, each behind its 2-byte length (low first): 320, 256, 1024, 1024 bytes */
        m = (*env)->GetStaticMethodID(env, cls, "OnGetFileCallBackAll", "()[B");
        int n = fromArray(env, (jbyteArray) (*env)->CallStaticObjectMethod(env, cls, m), files, sizeof(files));
        if (n != 2632 || files[0] != 0x40 || files[1] != 0x01) {
            return callError(env, cls, 8);
        }
        text = files + 322 + 2;
        photo = files + 322 + 258 + 2;
    } else {
        m = (*env)->GetStaticMethodID(env, cls, "OnGetFileCallBack", "(I)[B");
        if (fromArray(env, (jbyteArray) (*env)->CallStaticObjectMethod(env, cls, m, 1), files, 256) != 256) {
            return callError(env, cls, 8);
        }
        if (fromArray(env, (jbyteArray) (*env)->CallStaticObjectMethod(env, cls, m, 2), files + 256, 1024) != 1024) {
            return callError(env, cls, 8);
        }
        text = files;
        photo = files + 256;
    }

    /* decoded frame: AA AA AA 96 69, length, 00 00 90, text and photo lengths (and a fingerprint
       length for reader version 3), text, photo, check byte */
    int head = readVersion == 3 ? 16 : 14;
    int len = head + 256 + 1024 + 1;
    memset(frame, 0, sizeof(frame));
    memcpy(frame, findCard, 5);
    frame[5] = ((len - 7) >> 8) & 0xFF;
    frame[6] = (len - 7) & 0xFF;
    frame[9] = 0x90;
    frame[10] = 0x01;
    frame[12] = 0x04;
    memcpy(frame + head, text, 256);
    memcpy(frame + head + 256, photo, 1024);
    for (int i = 5; i < len - 1; i++) {
        frame[len - 1] ^= frame[i];
    }

    /* packed as 65-byte chunks: a report byte, then 64 bytes; the first chunk's 64 begin with the
       frame's length plus 2, low byte first */
    int total = len + 2;
    int chunks = (total + 63) / 64;
    memset(packed, 0, sizeof(packed));
    packed[1] = total & 0xFF;
    packed[2] = (total >> 8) & 0xFF;
    for (int i = 0; i < len; i++) {
        int at = i + 2;
        packed[(at / 64) * 65 + 1 + at % 64] = frame[i];
    }
    deliver(env, cls, packed, chunks * 65, len);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_ralvivan_readcard_ndk_stnetcomm_ConnectYiTiJi(JNIEnv *env, jobject thiz,
        jstring serverAddress, jint serverPort, jbyteArray cardData, jint customerNo, jstring extraParam,
        jint encryptMethod) {
    static unsigned char data[FRAME_MAX];
    jclass cls = (*env)->GetObjectClass(env, thiz);

    if (!resolves(env, serverAddress)) {
        return JNI_FALSE;
    }
    /* the serial frame (its length, low first, then the serial), the card data's length twice,
       then the decoded frame of the 702 reader */
    int n = fromArray(env, cardData, data, sizeof(data));
    int at = n < 2 ? n : 2 + (data[0] | data[1] << 8);
    if (at + 4 > n) {
        return callError(env, cls, 8);
    }
    /* the 702 layout: the data's 2-byte length, then the decoded frame */
    deliver(env, cls, data + at + 2, n - at - 2, n - at - 4);
    return JNI_TRUE;
}

/* The maker's photo decoder can't be rebuilt: a plain 102 x 126, 24-bit BMP of one colour. */
JNIEXPORT jint JNICALL Java_com_ralvivan_readcard_ndk_stnetcomm_getXXX(JNIEnv *env, jobject thiz,
        jbyteArray wlt, jbyteArray decoded) {
    enum { W = 102, H = 126, ROW = (W * 3 + 3) & ~3, SIZE = 54 + ROW * H };
    static unsigned char bmp[SIZE];
    if (decoded == NULL || (*env)->GetArrayLength(env, decoded) < SIZE) {
        return -1;
    }
    memset(bmp, 0, sizeof(bmp));
    bmp[0] = 'B';
    bmp[1] = 'M';
    unsigned int header[] = {SIZE, 0, 54, 40, W, H};
    memcpy(bmp + 2, header, sizeof(header));
    bmp[26] = 1;
    bmp[28] = 24;
    for (int y = 0; y < H; y++) {
        for (int x = 0; x < W; x++) {
            unsigned char *px = bmp + 54 + y * ROW + x * 3;
            px[0] = 0xC8; /* blue */
            px[1] = 0x96; /* green */
            px[2] = 0x50; /* red */
        }
    }
    (*env)->SetByteArrayRegion(env, decoded, 0, SIZE, (const jbyte *) bmp);
    return 1;
}
