/*
 * Replacement for the reader maker's SerialPortSupport library: a small POSIX layer under
 * SPSupport.NativeFunctions, with only the members that SPSupport and SPSupportImpl call.
 */
#include <errno.h>
#include <fcntl.h>
#include <jni.h>
#include <string.h>
#include <sys/select.h>
#include <termios.h>
#include <unistd.h>

#define FN(name) Java_com_ralvivan_support_serialport_util_SPSupport_00024NativeFunctions_##name

static int lastErrno = 0;

static int keep(int result) {
    if (result < 0) {
        lastErrno = errno;
    }
    return result;
}

static void fromJava(JNIEnv *env, jobject termio, struct termios *t) {
    jclass cls = (*env)->GetObjectClass(env, termio);
    memset(t, 0, sizeof(*t));
    t->c_iflag = (*env)->GetIntField(env, termio, (*env)->GetFieldID(env, cls, "c_iflag", "I"));
    t->c_oflag = (*env)->GetIntField(env, termio, (*env)->GetFieldID(env, cls, "c_oflag", "I"));
    t->c_cflag = (*env)->GetIntField(env, termio, (*env)->GetFieldID(env, cls, "c_cflag", "I"));
    t->c_lflag = (*env)->GetIntField(env, termio, (*env)->GetFieldID(env, cls, "c_lflag", "I"));
    t->c_line = (*env)->GetByteField(env, termio, (*env)->GetFieldID(env, cls, "c_line", "B"));
    jbyteArray cc = (*env)->GetObjectField(env, termio, (*env)->GetFieldID(env, cls, "c_cc", "[B"));
    if (cc != NULL) {
        int n = (*env)->GetArrayLength(env, cc);
        (*env)->GetByteArrayRegion(env, cc, 0, n < NCCS ? n : NCCS, (jbyte *) t->c_cc);
    }
}

static void toJava(JNIEnv *env, const struct termios *t, jobject termio) {
    jclass cls = (*env)->GetObjectClass(env, termio);
    (*env)->SetIntField(env, termio, (*env)->GetFieldID(env, cls, "c_iflag", "I"), t->c_iflag);
    (*env)->SetIntField(env, termio, (*env)->GetFieldID(env, cls, "c_oflag", "I"), t->c_oflag);
    (*env)->SetIntField(env, termio, (*env)->GetFieldID(env, cls, "c_cflag", "I"), t->c_cflag);
    (*env)->SetIntField(env, termio, (*env)->GetFieldID(env, cls, "c_lflag", "I"), t->c_lflag);
    (*env)->SetByteField(env, termio, (*env)->GetFieldID(env, cls, "c_line", "B"), t->c_line);
    jbyteArray cc = (*env)->NewByteArray(env, NCCS);
    (*env)->SetByteArrayRegion(env, cc, 0, NCCS, (const jbyte *) t->c_cc);
    (*env)->SetObjectField(env, termio, (*env)->GetFieldID(env, cls, "c_cc", "[B"), cc);
}

/* Version 1: Tcsetattr.TCSANOW is 0, as in Linux's termios.h. */
JNIEXPORT jint JNICALL FN(getVersion)(JNIEnv *env, jclass cls) {
    return 1;
}

JNIEXPORT jint JNICALL FN(xGetSpeedFlag)(JNIEnv *env, jclass cls, jint speed) {
    switch (speed) {
        case 1200: return B1200;
        case 2400: return B2400;
        case 4800: return B4800;
        case 9600: return B9600;
        case 19200: return B19200;
        case 38400: return B38400;
        case 57600: return B57600;
        case 115200: return B115200;
        case 230400: return B230400;
        case 460800: return B460800;
        case 921600: return B921600;
        default: return -1;
    }
}

JNIEXPORT jint JNICALL FN(open)(JNIEnv *env, jclass cls, jstring path, jint flags) {
    if (path == NULL) {
        lastErrno = EFAULT;
        return -1;
    }
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    int fd = keep(open(name, flags));
    (*env)->ReleaseStringUTFChars(env, path, name);
    return fd;
}

JNIEXPORT jint JNICALL FN(errno)(JNIEnv *env, jclass cls) {
    return lastErrno;
}

JNIEXPORT jint JNICALL FN(tcgetattr)(JNIEnv *env, jclass cls, jint fd, jobject termio) {
    struct termios t;
    if (keep(tcgetattr(fd, &t)) != 0) {
        return -1;
    }
    toJava(env, &t, termio);
    return 0;
}

JNIEXPORT jint JNICALL FN(tcsetattr)(JNIEnv *env, jclass cls, jint fd, jint command, jobject termio) {
    struct termios t;
    fromJava(env, termio, &t);
    return keep(tcsetattr(fd, command, &t));
}

JNIEXPORT jint JNICALL FN(cfmakeraw)(JNIEnv *env, jclass cls, jobject termio) {
    struct termios t;
    fromJava(env, termio, &t);
    cfmakeraw(&t);
    toJava(env, &t, termio);
    return 0;
}

static jint setSpeed(JNIEnv *env, jobject termio, jint speed, int (*set)(struct termios *, speed_t)) {
    struct termios t;
    fromJava(env, termio, &t);
    int result = keep(set(&t, speed));
    toJava(env, &t, termio);
    return result;
}

JNIEXPORT jint JNICALL FN(cfsetispeed)(JNIEnv *env, jclass cls, jobject termio, jint speed) {
    return setSpeed(env, termio, speed, cfsetispeed);
}

JNIEXPORT jint JNICALL FN(cfsetospeed)(JNIEnv *env, jclass cls, jobject termio, jint speed) {
    return setSpeed(env, termio, speed, cfsetospeed);
}

JNIEXPORT jint JNICALL FN(tcflush)(JNIEnv *env, jclass cls, jint fd, jint queue) {
    return keep(tcflush(fd, queue));
}

JNIEXPORT jint JNICALL FN(close)(JNIEnv *env, jclass cls, jint fd) {
    return keep(close(fd));
}

static int addAll(JNIEnv *env, jintArray fds, fd_set *set, int max) {
    FD_ZERO(set);
    if (fds == NULL) {
        return max;
    }
    int n = (*env)->GetArrayLength(env, fds);
    jint *items = (*env)->GetIntArrayElements(env, fds, NULL);
    for (int i = 0; i < n; i++) {
        FD_SET(items[i], set);
        if (items[i] > max) {
            max = items[i];
        }
    }
    (*env)->ReleaseIntArrayElements(env, fds, items, JNI_ABORT);
    return max;
}

static jintArray ready(JNIEnv *env, jintArray fds, fd_set *set) {
    int n = fds == NULL ? 0 : (*env)->GetArrayLength(env, fds);
    jint found[FD_SETSIZE];
    int count = 0;
    if (n > 0) {
        jint *items = (*env)->GetIntArrayElements(env, fds, NULL);
        for (int i = 0; i < n; i++) {
            if (FD_ISSET(items[i], set)) {
                found[count++] = items[i];
            }
        }
        (*env)->ReleaseIntArrayElements(env, fds, items, JNI_ABORT);
    }
    jintArray result = (*env)->NewIntArray(env, count);
    (*env)->SetIntArrayRegion(env, result, 0, count, found);
    return result;
}

JNIEXPORT jint JNICALL FN(select)(JNIEnv *env, jclass cls, jintArray readFds, jintArray writeFds,
        jintArray errorFds, jlong seconds, jlong useconds, jobjectArray output) {
    fd_set r, w, e;
    int max = -1;
    max = addAll(env, readFds, &r, max);
    max = addAll(env, writeFds, &w, max);
    max = addAll(env, errorFds, &e, max);
    struct timeval timeout = {(time_t) seconds, (suseconds_t) useconds};
    int result = keep(select(max + 1, &r, &w, &e, &timeout));
    if (result > 0 && output != NULL) {
        (*env)->SetObjectArrayElement(env, output, 0, ready(env, readFds, &r));
        (*env)->SetObjectArrayElement(env, output, 1, ready(env, writeFds, &w));
        (*env)->SetObjectArrayElement(env, output, 2, ready(env, errorFds, &e));
    }
    return result;
}

JNIEXPORT jobject JNICALL FN(xCreateCorrespondingFileDescriptorByFd)(JNIEnv *env, jclass cls, jint fd) {
    jclass fdClass = (*env)->FindClass(env, "java/io/FileDescriptor");
    jobject descriptor = (*env)->NewObject(env, fdClass, (*env)->GetMethodID(env, fdClass, "<init>", "()V"));
    (*env)->SetIntField(env, descriptor, (*env)->GetFieldID(env, fdClass, "fd", "I"), fd);
    return descriptor;
}

JNIEXPORT jint JNICALL FN(xPeekFdFromCorrespondingFileDescriptor)(JNIEnv *env, jclass cls, jobject descriptor) {
    jclass fdClass = (*env)->FindClass(env, "java/io/FileDescriptor");
    return (*env)->GetIntField(env, descriptor, (*env)->GetFieldID(env, fdClass, "fd", "I"));
}
