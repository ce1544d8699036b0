/*
 * Carries out the serial-port work behind SPSupport. open validates the baud rate, opens the path
 * natively, reads the current termios and switches it to raw mode. It then applies optional data
 * bits, parity and stop bits through TermiosHelper, sets both speeds, flushes, writes the settings
 * back and wraps the native number in a FileDescriptor. It closes the number on each failure after
 * the open succeeds. select maps every caller FileDescriptor to its native number, runs the native
 * select, and maps the returned numbers back to the caller's own objects inside a
 * SelectResultImpl.
 */
package com.ralvivan.support.serialport.util;

import com.ralvivan.support.serialport.util.SPSupport.NativeFunctions;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class SPSupportImpl {

	private final static String TAG = "SPSupportImpl";

	static FileDescriptor open(final String path, final int bandrate, final int flags) throws IOException {
		return open(path, bandrate, flags, null, null, null);
	}

	static FileDescriptor open(final String path, final int bandrate, final int flags, TermiosHelper.CSize csize,
			TermiosHelper.Parity parity, TermiosHelper.StopBits stopbits) throws IOException {
		/**
		 * get the flag of speed of serialport
		 */
		int speedFlag;
		// Checked before opening, so an unsupported rate throws IllegalArgumentException without
		// leaving a descriptor open.
		if ((speedFlag = NativeFunctions.xGetSpeedFlag(bandrate)) == -1) {
			throw new IllegalArgumentException();
		}

		/**
		 * 尝试打开串口
		 *
		 */
		int fd;
		// From here on this method owns the native number: each later failure closes it before
		// throwing, since the caller never sees it.
		if ((fd = NativeFunctions.open(path, flags)) == -1) {
			throw new IOException("无法打开串口:" + path + " errono:"
					+ Config.Errno.discriptionOfErrorNumber(NativeFunctions.errno()));
		}

		/**
		 * 获取串口的既定属性，然后再进行修改
		 *
		 */
		final NativeFunctions.Termios termios = new NativeFunctions.Termios();
		// Starting from the port's current attributes keeps any fields that raw mode and the
		// explicit settings below leave alone.
		if (NativeFunctions.tcgetattr(fd, termios) != 0) {
			NativeFunctions.close(fd);
			throw new IOException(
					"无法对串口:" + path + " 执行tcgetattr:错误码为：" + Config.Errno.discriptionOfErrorNumber(NativeFunctions.errno()));
		}

		/**
		 * 让串口处于原始输入输出模式
		 *
		 */
		NativeFunctions.cfmakeraw(termios);

		/**
		 * 设置特殊输入流模式 ：数据位数，校验位，停止位
		 */
		if (csize != null || stopbits != null || parity != null) {
			// The helper edits c_cflag of this same termios object in place after cfmakeraw, so
			// these choices are what tcsetattr writes. A null argument leaves that part as raw
			// mode set it.
			final TermiosHelper helper = new TermiosHelper(termios);
			if (csize != null) {
				helper.setBits(csize);
			}

			if (parity != null) {
				helper.setParity(parity);
			}

			if (stopbits != null) {
				helper.setStopBits(stopbits);
			}
		}

		/**
		 * 设置串口的波特率
		 */
		NativeFunctions.cfsetispeed(termios, speedFlag);
		// Input and output get the same speed flag, so both directions run at the requested rate.
		NativeFunctions.cfsetospeed(termios, speedFlag);

		/**
		 * 清空输入缓冲区
		 *
		 */
		NativeFunctions.tcflush(fd, NativeFunctions.Tcflush.TCIFLUSH);

		/**
		 * 设置完成的串口属性
		 * 
		 */
		if (NativeFunctions.tcsetattr(fd, NativeFunctions.Tcsetattr.TCSANOW, termios) != 0) {
			// The number is closed before the exception so the unconfigured port is not left open.
			NativeFunctions.close(fd);
			throw new IOException(
					"无法对串口:" + path + " 执行tcsetattr:错误码为：" + Config.Errno.discriptionOfErrorNumber(NativeFunctions.errno()));
		}

		/**
		 * 串口设置完成后清空输入/输出缓冲区
		 */
		NativeFunctions.tcflush(fd, NativeFunctions.Tcflush.TCIOFLUSH);

		final FileDescriptor fileDescriptor;
		// The returned FileDescriptor is the only handle given back; SPSupport.close later
		// recovers the number from it.
		if ((fileDescriptor = NativeFunctions.xCreateCorrespondingFileDescriptorByFd(fd)) == null) {
			NativeFunctions.close(fd);
			throw new IllegalStateException("串口无法被封装");
		}

		return fileDescriptor;
	}

	/**
	 * TestOnly
	 * 
	 * @throws IOException
	 *
	 */
	private FileDescriptor openTest(final String path, final Integer speed, final int flags, TermiosHelper.CSize csize,
			TermiosHelper.Parity parity, TermiosHelper.StopBits stopBits) throws IOException {

		// A null speed skips rate validation; a non-null unsupported rate throws before the port
		// is opened. This path neither reads nor writes termios, so the port keeps its current
		// settings.
		int __speed = 0;
		if (speed != null) {
			if ((__speed = NativeFunctions.xGetSpeedFlag(speed)) == -1) {
				throw new IllegalArgumentException();
			}
		}

		/**
		 * 打开串口
		 *
		 */
		int fd;
		if ((fd = NativeFunctions.open(path, flags)) == -1) {
			throw new IOException("无法打开串口");
		}

		final FileDescriptor fileDescriptor;
		if ((fileDescriptor = NativeFunctions.xCreateCorrespondingFileDescriptorByFd(fd)) == null) {
			NativeFunctions.close(fd);
			throw new IllegalStateException("串口无法被封装");
		}

		return fileDescriptor;
	}

	/**
	 * 关闭串口，其中 fileDescriptor 可能与 控制流中使用的 FileDescriptor 并不是同一个对象，但描述符同一
	 *
	 * @param fileDescriptor
	 */
	static void close(FileDescriptor fileDescriptor) {

		if (fileDescriptor == null || !fileDescriptor.valid()) {
			return;
		}
		// The number is read from the object passed in, so a different FileDescriptor wrapping the
		// same number closes the same port.
		final int fd = NativeFunctions.xPeekFdFromCorrespondingFileDescriptor(fileDescriptor);
		NativeFunctions.close(fd);
	}

	/**
	 *
	 *
	 * @param ReadFDs
	 * @param WriteFDs
	 * @param ErrorFDs
	 * @param seconds
	 *            seconds part of the timeout
	 * @param microseconds
	 *            microseconds part of the timeout
	 * @return
	 */
	static SelectResultImpl select(FileDescriptor[] ReadFDs, FileDescriptor[] WriteFDs, FileDescriptor[] ErrorFDs,
			long seconds, long microseconds) {

		// Each map goes from native number back to the caller's FileDescriptor, so results come
		// back as the caller's own objects. The keys also catch duplicate numbers.
		final Map<Integer, FileDescriptor> readFdMap = new HashMap<Integer, FileDescriptor>();
		final Map<Integer, FileDescriptor> writeFdMap = new HashMap<Integer, FileDescriptor>();
		final Map<Integer, FileDescriptor> errorFdMap = new HashMap<Integer, FileDescriptor>();

		if (ReadFDs != null && ReadFDs.length > 0) {
			for (FileDescriptor tmpRead : ReadFDs) {
				if (tmpRead == null || !tmpRead.valid()) {
					throw new IllegalArgumentException();
				}
				int tmpFd = NativeFunctions.xPeekFdFromCorrespondingFileDescriptor(tmpRead);
				// Two entries with the same native number in one array throw
				// IllegalArgumentException, even when they are different objects.
				if (readFdMap.containsKey(tmpFd)) {
					throw new IllegalArgumentException();
				}
				readFdMap.put(tmpFd, tmpRead);
			}
		}

		if (WriteFDs != null && WriteFDs.length > 0) {
			for (FileDescriptor tmpWrite : WriteFDs) {
				if (!tmpWrite.valid()) {
					throw new IllegalArgumentException();
				}
				int tmpFd = NativeFunctions.xPeekFdFromCorrespondingFileDescriptor(tmpWrite);
				if (writeFdMap.containsKey(tmpFd)) {
					throw new IllegalArgumentException();
				}
				writeFdMap.put(tmpFd, tmpWrite);
			}
		}

		if (ErrorFDs != null && ErrorFDs.length > 0) {
			for (FileDescriptor tmpError : ErrorFDs) {
				if (!tmpError.valid()) {
					throw new IllegalArgumentException();
				}
				int tmpFd = NativeFunctions.xPeekFdFromCorrespondingFileDescriptor(tmpError);
				if (errorFdMap.containsKey(tmpFd)) {
					throw new IllegalArgumentException();
				}
				errorFdMap.put(tmpFd, tmpError);
			}
		}

		// A set with no entries stays null, and that null is what native select receives for it.
		int[] readIns = null;
		int[] writeIns = null;
		int[] errorIns = null;
		if (!readFdMap.isEmpty()) {
			// Keys are unboxed into an int array. HashMap order is arbitrary, which does not
			// matter because results are matched back by number, not by position.
			readIns = new int[readFdMap.keySet().toArray(new Integer[0]).length];
			Integer[] peekingToIntegerArray = readFdMap.keySet().toArray(new Integer[0]);
			for (int i = 0; i < peekingToIntegerArray.length; i++) {
				readIns[i] = peekingToIntegerArray[i];
			}
		}

		if (!writeFdMap.isEmpty()) {
			writeIns = new int[writeFdMap.keySet().toArray(new Integer[0]).length];
			Integer[] peekingToIntegerArray = writeFdMap.keySet().toArray(new Integer[0]);
			for (int i = 0; i < peekingToIntegerArray.length; i++) {
				writeIns[i] = peekingToIntegerArray[i];
			}
		}

		if (!errorFdMap.isEmpty()) {
			errorIns = new int[errorFdMap.keySet().toArray(new Integer[0]).length];
			Integer[] peekingToIntegerArray = errorFdMap.keySet().toArray(new Integer[0]);
			for (int i = 0; i < peekingToIntegerArray.length; i++) {
				errorIns[i] = peekingToIntegerArray[i];
			}
		}

		// Filled by the native call and read below as row 0 readable, row 1 writable and row 2
		// with errors. Each row is used only when non-null and non-empty.
		final int[][] resultIns = new int[3][];

		int result = NativeFunctions.select(readIns, writeIns, errorIns, seconds, microseconds, resultIns);

		/**
		 * error or timeout
		 *
		 */
		if (result <= 0) {
			// A zero result maps to Timeout and a negative one to Failed; both carry empty lists.
			return new SelectResultImpl(SelectResultImpl.StateResolver.stateFromCode(result), null, null, null);
		}

		FileDescriptor[] readyForRead = null;
		FileDescriptor[] readyForWrite = null;
		FileDescriptor[] errorOccurred = null;

		// Example: with read set {A as 5, B as 7}, a row 0 of {7} makes readyForRead {B}.
		if (resultIns[0] != null && resultIns[0].length > 0) {
			readyForRead = new FileDescriptor[resultIns[0].length];
			for (int i = 0; i < readyForRead.length; i++) {
				readyForRead[i] = readFdMap.get(resultIns[0][i]);
			}
		}

		if (resultIns[1] != null && resultIns[1].length > 0) {
			readyForWrite = new FileDescriptor[resultIns[1].length];
			for (int i = 0; i < readyForWrite.length; i++) {
				readyForWrite[i] = writeFdMap.get(resultIns[1][i]);
			}
		}

		if (resultIns[2] != null && resultIns[2].length > 0) {
			errorOccurred = new FileDescriptor[resultIns[2].length];
			for (int i = 0; i < errorOccurred.length; i++) {
				errorOccurred[i] = errorFdMap.get(resultIns[2][i]);
			}
		}

		return new SelectResultImpl(SelectResultImpl.StateResolver.stateFromCode(result), readyForRead, readyForWrite,
				errorOccurred);
	}

	/**
	 * 打开串口的属性配置
	 * 
	 *
	 */
	public final static class TermiosHelper {

		/**
		 * Mutated in place and never copied, so every change is seen by whoever later passes this
		 * object to tcsetattr.
		 */
		private final NativeFunctions.Termios termios;

		TermiosHelper(NativeFunctions.Termios termios) {
			if (termios == null) {
				throw new NullPointerException();
			}
			this.termios = termios;
		}

		/**
		 * Set Bit number for characters. <br>
		 * Word Lengths in Binary mode. <br>
		 * 
		 *
		 * @param size
		 */
		final void setBits(CSize size) {
			// Each case first clears the whole CSIZE mask and then ORs in one size, since the
			// sizes share bits. From CS8 (0x30), choosing CSize7 gives 0x30 & ~0x30 = 0, then |
			// 0x20 = 0x20. A null size throws NullPointerException at the switch.
			switch (size) {
			case CSize5: {
				this.termios.c_cflag &= (~CSize.CSIZE);
				this.termios.c_cflag |= CSize.CS5;
				break;
			}
			case CSize6: {
				this.termios.c_cflag &= (~CSize.CSIZE);
				this.termios.c_cflag |= CSize.CS6;
				break;
			}
			case CSize7: {
				this.termios.c_cflag &= (~CSize.CSIZE);
				this.termios.c_cflag |= CSize.CS7;
				break;
			}
			case CSize8: {
				this.termios.c_cflag &= (~CSize.CSIZE);
				this.termios.c_cflag |= CSize.CS8;
				break;
			}
			default:
				throw new IllegalArgumentException();
			}
		}

		/**
		 * Parity for characters
		 * 
		 *
		 * @param parity
		 */
		final void setParity(Parity parity) {

			/**
			 * set Parity None
			 *
			 */
			termios.c_cflag &= (~Parity.PARENB);
			// Together with the PARENB clear above, this resets parity to none before the switch
			// adds bits, so no earlier choice survives. Non then leaves all three clear.
			termios.c_cflag &= (~Parity.PARODD);
			termios.c_cflag &= (~Parity.CMSPAR);

			switch (parity) {
			case Non:
				break;

			case Odd:
				termios.c_cflag |= Parity.PARENB;
				termios.c_cflag |= Parity.PARODD;
				break;

			// Event sets PARENB without PARODD, giving even parity.
			case Event:
				termios.c_cflag |= Parity.PARENB;
				break;

			// With CMSPAR set, parity is sticky: PARODD selects a mark bit (always 1), and its
			// absence, as in Space below, a space bit (always 0).
			case Mark:
				termios.c_cflag |= Parity.PARENB;
				termios.c_cflag |= Parity.PARODD;
				termios.c_cflag |= Parity.CMSPAR;
				break;

			case Space:
				termios.c_cflag |= Parity.PARENB;
				termios.c_cflag |= Parity.CMSPAR;
				break;

			default:
				throw new IllegalArgumentException();
			}
		}

		/**
		 * Only CSTOPB matters here: clearing it gives one stop bit and setting it gives two.
		 */
		final void setStopBits(StopBits stopbits) {
			switch (stopbits) {
			case StopBits1:
				termios.c_cflag &= (~StopBits.CSTOPB);
				break;
			case StopBits2:
				termios.c_cflag |= StopBits.CSTOPB;
				break;
			default:
				throw new IllegalArgumentException();
			}
		}

		public enum CSize {
			/**
			 * CSIZE: Character size mask. Values are CS5, CS6, CS7, or CS8.
			 * 
			 */
			CSize5, CSize6, CSize7, CSize8;
			/**
			 * Mask covering both size bits; each CSx value below lies inside it, with CS5 being
			 * all clear.
			 */
			private static final int CSIZE = 0x00000030;

			private static final int CS5 = 0x00000000;
			private static final int CS6 = 0x00000010;
			private static final int CS7 = 0x00000020;
			private static final int CS8 = 0x00000030;
		}

		/**
		 * 
		 * If <tt>PARENB</tt> is set, enable <tt>parity</tt> generate when write mode
		 * for characeters and check if read mode
		 *
		 * 
		 */
		public enum Parity {
			Non, Odd, Event, Mark, Space;
			/**
			 * These are private, so only code inside SPSupportImpl can use these c_cflag bits,
			 * which in practice means the TermiosHelper setters.
			 */
			private static final int PARENB = 0x00000100;
			private static final int PARODD = 0x00000200;
			private static final int CMSPAR = 0x40000000;
		}

		/**
		 * If set, two stop bits are used by writing Else only one 停止位的位数
		 * 
		 *
		 */
		public enum StopBits {
			StopBits1, StopBits2;
			private static final int CSTOPB = 0x00000040;
		}
	}

	static final class SelectResultImpl extends SPSupport.SelectResult {

		static final class StateResolver {
			/**
			 * Follows the native select return: a positive count means Succeed, 0 means Timeout
			 * and a negative value means Failed; for example, 2 gives Succeed.
			 */
			public final static State stateFromCode(int code) {
				if (code > 0) {
					return State.Succeed;
				} else if (code == 0) {
					return State.Timeout;
				}
				return State.Failed;
			}
		}

		private final State state;

		private final FileDescriptor[] readyForRead;

		private final FileDescriptor[] readyForWrite;

		private final FileDescriptor[] errorOccurred;

		/**
		 * A zero-length array has no elements to change, so one instance is shared by every result
		 * that has an empty list.
		 */
		private static final FileDescriptor[] EMPTY_FDS = new FileDescriptor[0];

		private SelectResultImpl(State result, FileDescriptor[] readyForRead, FileDescriptor[] readyForWrite,
				FileDescriptor[] errorOccurred) {
			if (result == null) {
				throw new NullPointerException();
			}
			this.state = result;
			// Null lists become EMPTY_FDS, so an accessor that returns a list never returns null.
			this.readyForRead = readyForRead != null ? readyForRead : EMPTY_FDS;
			this.readyForWrite = readyForWrite != null ? readyForWrite : EMPTY_FDS;
			this.errorOccurred = errorOccurred != null ? errorOccurred : EMPTY_FDS;
		}

		@Override
		public final State getState() {
			return this.state;
		}

		@Override
		public final FileDescriptor[] getFdsReadyForRead() {
			if (this.state == State.Succeed) {
				// Returns a shallow copy, so callers can overwrite or reorder the array without
				// affecting this result. Any state other than Succeed throws.
				return readyForRead.clone();
			}
			throw new IllegalStateException("Select没有任何文件就绪");
		}

		@Override
		public final FileDescriptor[] getFdsReadyForWrite() {
			if (this.state == State.Succeed) {
				return readyForWrite.clone();
			}
			throw new IllegalStateException("Select没有任何文件就绪");
		}

		@Override
		public final FileDescriptor[] getFdsErrorOccurred() {
			if (this.state == State.Succeed) {
				return errorOccurred.clone();
			}
			throw new IllegalStateException("Select没有任何文件就绪");
		}

		@Override
		public final boolean isSomeFilesReadyForRead() {
			if (this.state == State.Succeed) {
				// Throws unless the state is Succeed, so callers must check getState first, as
				// SPSupport.selectForReading does.
				return (this.readyForRead != null && this.readyForRead.length != 0);
			}
			throw new IllegalStateException("Select没有任何文件就绪");
		}

		@Override
		public final boolean isSomeFilesReadyForWrite() {
			if (this.state == State.Succeed) {
				return (this.readyForWrite != null && this.readyForWrite.length != 0);
			}
			throw new IllegalStateException("Select没有任何文件就绪");
		}

		@Override
		public final boolean isSomeFilesErrorOccurrd() {
			if (this.state == State.Succeed) {
				return (this.errorOccurred != null && this.errorOccurred.length != 0);
			}
			throw new IllegalStateException("Select没有任何文件就绪");
		}

	}
}
