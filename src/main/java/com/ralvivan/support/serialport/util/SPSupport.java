/*
 * Opens, configures, closes and polls serial ports. Every open overload passes to
 * SPSupportImpl.open, which turns a path, baud rate and open flags (plus optional data bits,
 * parity and stop bits) into a configured port wrapped in a FileDescriptor. close hands that
 * descriptor back to SPSupportImpl to release its native number. The select and selectForReading
 * methods split a millisecond timeout into seconds and microseconds and return a SelectResult,
 * whose ready lists can be read only when its state is Succeed. Attribution bundles the open
 * parameters, and NativeFunctions loads the native library on first use and declares the native
 * calls and constant tables the implementation relies on.
 */
package com.ralvivan.support.serialport.util;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * 串口的open与close操作时，根据输入参数进行配置，
 * 并提供对串口文件描述符的select检测
 */
public final class SPSupport {
    private static final String TAG = "SPSupport";

    /**
     * 打开串口
     *
     * @param path
     * 串口文件路径
     * @param bandrate
     * 串口波特率
     * @param flags
     * 打开串口的选项参数
     * @return 被文件描述符对象代表的已经配置好的串口
     * @throws IOException
     */
    public static FileDescriptor open(final String path, final int bandrate, final int flags) throws IOException {
        // Data bits, parity and stop bits arrive as null in SPSupportImpl, so only raw mode, the
        // speed and the flags are applied.
        return SPSupportImpl.open(path, bandrate, flags);
    }

    /**
     * 打开串口（默认的打开flag 为：O_RDWR | O_EXCL | O_NOCTTY）
     *
     * @param path
     * 串口文件路径
     * @param bandrate
     * 串口波特率
     * @return 被文件描述符对象代表的已经配置好的串口
     * @throws IOException
     */
    public static FileDescriptor open(final String path, final int bandrate) throws IOException {
        // These constants are octal: 02 | 0200 | 0400 = 0602 octal (386). That gives read/write
        // access, an exclusive open and no controlling terminal.
        return SPSupportImpl.open(path, bandrate,
                NativeFunctions.Open.O_RDWR | NativeFunctions.Open.O_EXCL | NativeFunctions.Open.O_NOCTTY);
    }

    /**
     * 打开串口
     *
     * @param attribution
     * 串口属性配置
     * @return 被文件描述符对象代表的已经配置好的串口
     * @throws IOException
     */
    public static FileDescriptor open(final Attribution attribution) throws IOException {
        // Reads the private fields directly, which the enclosing class may do. A null csize,
        // parity or stopBits, as the three-argument newInstanceOf leaves them, means that part of
        // the settings stays as raw mode left it.
        return SPSupportImpl.open(attribution.path, attribution.bandrate, attribution.flags, attribution.csize,
                attribution.parity, attribution.stopBits);
    }

    /**
     * 打开串口
     *
     * @param path
     * @param bandrate
     * @param flags
     * @param csize
     * @param parity
     * @param stopBits
     * @return
     * @throws IOException
     */
    public static FileDescriptor open(final String path, final int bandrate, final int flags,
            SPSupportImpl.TermiosHelper.CSize csize, SPSupportImpl.TermiosHelper.Parity parity,
            SPSupportImpl.TermiosHelper.StopBits stopBits) throws IOException {
        return SPSupportImpl.open(path, bandrate, flags, csize, parity, stopBits);
    }

    /**
     * 关闭串口
     *
     * @param fd
     * 打开的串口绑定的文件描述符
     */
    public static void close(FileDescriptor fd) {
        // A null or already invalid descriptor returns without any native call; otherwise the
        // native number behind it is closed.
        SPSupportImpl.close(fd);
    }

    /**
     * 检测串口是否变得可读
     *
     * @param fd
     * 待检测的文件描述符
     * @param timeOut
     * 超时时间（毫秒）
     * @return true:文件描述符变得可读 false:文件描述符无法变得可读
     */
    public static boolean selectForReading(FileDescriptor fd, long timeOut) {
        // The millisecond timeout is split for the native call: 2500 ms becomes 2500 / 1000 = 2
        // seconds and (2500 % 1000) * 1000 = 500000 microseconds. Only Succeed counts as readable;
        // Timeout and Failed both give false.
        SelectResult result = select(new FileDescriptor[] { fd }, null, null, timeOut / 1000, (timeOut % 1000) * 1000);
        if (result.getState() == SelectResult.State.Succeed) {
            return true;
        }
        return false;
    }


    /**
     * 检测串口是否变得可读
     *
     * @param timeOut
     * 超时时间（毫秒）
     * @param fds
     * 待检测的文件描述符
     * @return 变得可读的文件描述符；超时返回空数组；出错或没有可读的文件描述符返回null
     */
    public static FileDescriptor[] selectForReading(long timeOut, FileDescriptor...fds) {
        // The state must be checked before the ready-list accessors are called, because they throw
        // IllegalStateException unless the state is Succeed.
        SelectResult result = select(fds, null, null, timeOut / 1000, (timeOut % 1000) * 1000);
        if (result.getState() == SelectResult.State.Succeed) {
            if (result.isSomeFilesReadyForRead()) {
                return result.getFdsReadyForRead();
            }
            // Succeed with no readable descriptor gives null, the same as Failed. A timeout
            // instead gives a zero-length array, so callers can tell it apart.
            return null;
        } else if (result.getState() == SelectResult.State.Timeout) {
            return new FileDescriptor[0];
        }
        return null;
    }

    /**
     * 检测文件描述符是否可读，可写，出错
     *
     * @param ReadFDs
     * 待检查可读状态的文件描述符
     * @param WriteFDs
     * 代检查可写状态的文件描述符
     * @param ErrorFDs
     * 代检查出错状态的文件描述符
     * @param seconds
     * 超时时间（秒）
     * @param microseconds
     * 超时时间（微妙）
     * @return
     */
    public static SelectResult select(FileDescriptor[] ReadFDs, FileDescriptor[] WriteFDs, FileDescriptor[] ErrorFDs,
            long seconds, long microseconds) {
        // seconds and microseconds go to the native select unchanged. Each array may be null or
        // empty, and a native number repeated within one array is rejected with
        // IllegalArgumentException.
        return SPSupportImpl.select(ReadFDs, WriteFDs, ErrorFDs, seconds, microseconds);
    }

    /**
     * 检测文件描述符是否可读，可写，出错
     *
     * @param ReadFDs
     * 待检查可读状态的文件描述符
     * @param WriteFDs
     * 代检查可写状态的文件描述符
     * @param ErrorFDs
     * 代检查出错状态的文件描述符
     * @param timeOut
     * 超时时间（毫秒）
     * @return
     */
    public static SelectResult select(FileDescriptor[] ReadFDs, FileDescriptor[] WriteFDs, FileDescriptor[] ErrorFDs,
            long timeOut) {
        // Same conversion as selectForReading: 1500 ms becomes 1 second and 500000 microseconds.
        return SPSupportImpl.select(ReadFDs, WriteFDs, ErrorFDs, timeOut / 1000, (timeOut % 1000) * 1000);
    }

    /**
     * 串口打开的属性配置
     */
    public static final class Attribution {

        /**
         * 串口文件路径
         */
        private final String path;

        public final String path() {
            return path;
        }

        /**
         * 串口波特率
         */
        private final int bandrate;

        public final int bandrate() {
            return bandrate;
        }

        /**
         * 串口打开选项
         */
        private final int flags;

        public final int flags() {
            return flags;
        }

        /**
         * 数据位数
         */
        private final SPSupportImpl.TermiosHelper.CSize csize;

        public final SPSupportImpl.TermiosHelper.CSize csize() {
            return csize;
        }

        /**
         * 校验位数
         */
        private final SPSupportImpl.TermiosHelper.Parity parity;

        public final SPSupportImpl.TermiosHelper.Parity parity() {
            return parity;
        }

        /**
         * 停止位数
         */
        private final SPSupportImpl.TermiosHelper.StopBits stopBits;

        public final SPSupportImpl.TermiosHelper.StopBits stopBits() {
            return stopBits;
        }

        /**
         * Only path is checked here, and a null path throws IllegalArgumentException. The baud
         * rate is validated only when the port is opened, and the three line settings may be null
         * to mean unchanged.
         */
        private Attribution(String path, int bandrate, int flags, SPSupportImpl.TermiosHelper.CSize csize,
                SPSupportImpl.TermiosHelper.Parity parity, SPSupportImpl.TermiosHelper.StopBits stopBits) {
            if (path == null) {
                throw new IllegalArgumentException();
            }
            this.path = path;
            this.bandrate = bandrate;
            this.flags = flags;
            this.csize = csize;
            this.parity = parity;
            this.stopBits = stopBits;
        }

        public static Attribution newInstanceOf(final String path, final int bandrate, final int flags,
                final SPSupportImpl.TermiosHelper.CSize csize, final SPSupportImpl.TermiosHelper.Parity parity,
                final SPSupportImpl.TermiosHelper.StopBits stopBits) {
            return new Attribution(path, bandrate, flags, csize, parity, stopBits);
        }

        /**
         * Leaves data bits, parity and stop bits null, so opening with this instance applies only
         * raw mode, the speed and the flags.
         */
        public static Attribution newInstanceOf(final String path, final int bandrate, final int flags) {
            return new Attribution(path, bandrate, flags, null, null, null);
        }

        /**
         * Builds a one-line summary; null enum fields print as the text null.
         */
        @Override
        public final String toString() {
            StringBuilder stringBuilder = new StringBuilder();

            stringBuilder.append("path:");
            stringBuilder.append(this.path);

            stringBuilder.append(",bandrate:");
            stringBuilder.append(this.bandrate);

            stringBuilder.append(",size:");
            stringBuilder.append(this.csize);

            stringBuilder.append(",parity:");
            stringBuilder.append(this.parity);

            stringBuilder.append(",stopbit:");
            stringBuilder.append(this.stopBits);
            return stringBuilder.toString();
        }
    }

    /**
     * The package-private constructor means only classes in this package can subclass it; select
     * returns SPSupportImpl.SelectResultImpl. The list and isSome accessors are meant for use only
     * after getState returns Succeed.
     */
    public static abstract class SelectResult {

        SelectResult() {
        }

        public enum State {
            Failed, Timeout, Succeed
        }

        public abstract State getState();

        public abstract FileDescriptor[] getFdsReadyForRead();

        public abstract FileDescriptor[] getFdsReadyForWrite();

        public abstract FileDescriptor[] getFdsErrorOccurred();

        public abstract boolean isSomeFilesReadyForRead();

        public abstract boolean isSomeFilesReadyForWrite();

        public abstract boolean isSomeFilesErrorOccurrd();

    }

    public static final class NativeFunctions {
        /**
         * 加载串口支持的本地库
         */
        static {
            // Runs once, when the class is first initialized. The library must therefore load
            // before any native method or the Tcsetattr constants can be used; a failure to load
            // surfaces as UnsatisfiedLinkError.
            System.loadLibrary("SerialPortSupport");
        }

        private static native int getMinVersion();

        private static native int getMaxVersion();

        public static native int getVersion();

        public static int getMinEdition() {
            return getMinVersion();
        }

        public static int getMaxEdition() {
            return getMaxVersion();
        }

        public native static int sizeOfLong();

        public native static int open(String path, int flags);

        public native static int tcgetattr(int fd, Termios termio);

        public native static int tcsetattr(int fd, int TCcommand, Termios termio);

        public native static int cfmakeraw(Termios termio);

        public native static int cfgetispeed(Termios termio);

        public native static int cfgetospeed(Termios termio);

        public native static int cfsetispeed(Termios termio, int Speed);

        public native static int cfsetospeed(Termios termio, int Speed);

        public native static int tcflow(int fd, int action);

        public native static int tcflush(int fd, int queue_selector);

        public native static int close(int fd);

        public native static int flock(int fd, int Operation);

        public native static int fcntl(int fd, int Command, long Argument);

        public native static int fcntl(int fd, int Command, Flock Argument);

        public native static int select(int[] input_ReadFDs, int[] input_WriteFDs, int[] input_ErrorFDs,
                long seconds, long useconds, int[][] output_FDs);

        public native static int read(int fd, byte[] ReadTo);

        public native static int write(int fd, byte[] WriteFrom);

        /**
         * SPSupportImpl.open treats a null return as failure and closes the raw number itself
         * before throwing.
         */
        public native static FileDescriptor xCreateCorrespondingFileDescriptorByFd(int fd);

        /**
         * Recovers the native number from a FileDescriptor; close and select use it to reach the
         * native layer, so any wrapper of the same number works.
         */
        public native static int xPeekFdFromCorrespondingFileDescriptor(FileDescriptor fileDescriptor);

        /**
         * SPSupportImpl.open treats -1 as an unsupported baud rate. The returned flag, not the
         * rate, is what the speed setters take.
         */
        public native static int xGetSpeedFlag(int speed);

        public native static int xGetSpeedRate(int FDSpeedFlag);

        /**
         * SPSupportImpl.open passes this value to Config.Errno to describe a failed open,
         * tcgetattr or tcsetattr.
         */
        public native static int errno();

        /**
         * TCSANOW depends on the version the native library reports: version 0 uses 0x5402 and
         * version 1 uses 0. Any other version throws UnsupportedOperationException from the static
         * initializer. That reaches callers as ExceptionInInitializerError the first time TCSANOW
         * is read, for example during SPSupportImpl.open.
         */
        public static class Tcsetattr {
            /* Values for Command */
            public static int TCSANOW;

            static {
                switch (NativeFunctions.getVersion()) {
                case 0:
                    TCSANOW = 0x5402;
                    break;
                case 1:
                    TCSANOW = 0;
                    break;
                default:
                    throw new java.lang.UnsupportedOperationException(
                            "TCSANOW 未在So版本中定义，当前so版本为：" + NativeFunctions.getVersion());
                }
            }
        }

        /**
         * Queue selectors for tcflush. SPSupportImpl.open discards unread input before applying
         * settings and both directions afterwards.
         */
        public static class Tcflush {
            public static final int TCIFLUSH = 0;/* flush data received but not read */
            public static final int TCOFLUSH = 1;/* flush data written but not transmitted */
            public static final int TCIOFLUSH = 2;/* flush both data both received but not read, and written but not
                                                    tranmitted */
        }

        /**
         * The leading zero makes each value a Java octal literal, so O_EXCL is 0200 octal (128)
         * and O_NOCTTY is 0400 octal (256). Callers combine them with | and pass the result
         * unchanged to native open.
         */
        public static class Open {
            public static final int O_ACCMODE = 0003;
            public static final int O_RDONLY = 00;
            public static final int O_WRONLY = 01;
            public static final int O_RDWR = 02;
            public static final int O_CREAT = 0100; /* not fcntl */
            public static final int O_EXCL = 0200; /* not fcntl */
            public static final int O_NOCTTY = 0400; /* not fcntl */
            public static final int O_TRUNC = 01000; /* not fcntl */
            public static final int O_APPEND = 02000;
            public static final int O_NONBLOCK = 04000;
            public static final int O_SYNC = 010000;
            public static final int FASYNC = 020000; /* fcntl, for BSD compatibility */
            public static final int O_DIRECT = 0200000; /* direct disk access hint */
            public static final int O_LARGEFILE = 0400000;
            public static final int O_DIRECTORY = 040000; /* must be a directory */
            public static final int O_NOFOLLOW = 0100000; /* don't follow links */
            public static final int O_NOATIME = 01000000; /* do not set atime */
        }

        public static class Flock {
            short l_type;
            short l_whence;
            long l_start;
            long l_len;
            int l_pid;
        }

        /**
         * <tt>struct termios</tt>
         */
        public static class Termios {

            /**
             * SPSupportImpl.open passes a fresh instance to tcgetattr, edits c_cflag through
             * TermiosHelper, then hands the same object to tcsetattr. These fields carry the port
             * settings across the native boundary in both directions.
             */
            int c_iflag; // input mode

            int c_oflag;// output mode

            int c_cflag;// control mode （特别参见termios.h)

            int c_lflag;// local mode

            byte c_line;

            byte[] c_cc = new byte[19];
        }
    }

}
