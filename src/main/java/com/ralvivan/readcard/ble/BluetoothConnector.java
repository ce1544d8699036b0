/*
 * Connects to a card reader over a Bluetooth RFCOMM socket and exchanges command and response byte
 * arrays with it. connect opens the socket and its streams and sets the state to CONNECTED.
 * transceive then writes a command and reads a reply, whose length comes from its first bytes,
 * through readResponse; the fixed-size bulk reply goes through readLargeResponse instead.
 * disconnect tears everything down and clears the extended-frame flag, and connect clears it too,
 * so setLongFrame only takes effect when called after connect. transceive is synchronized, so
 * commands from several threads do not interleave.
 */
package com.ralvivan.readcard.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.net.LocalSocket;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.text.TextUtils;

import com.ralvivan.idcard.driver.control.config.ProtocolUtils;
import com.ralvivan.readcard.idcard.ByteBuilder;
import com.ralvivan.readcard.idcard.ConnectionState;
import com.ralvivan.readcard.idcard.IdCardParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.UUID;

public final class BluetoothConnector extends Connection {
	/**
	 * Service UUID passed to the record-based socket factories; the fixed-channel path below does
	 * not use it.
	 */
	private UUID serviceUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private BluetoothAdapter adapter;

	private BluetoothSocket socket;
	private OutputStream outputStream;
	private InputStream inputStream;

	private ConnectionState state = ConnectionState.FREE;
	private String deviceAddress;
	/**
	 * Time in milliseconds of the last response whose header arrived; -1 means none yet, which
	 * turns off the gap check in transceive.
	 */
	private long lastActivity = -1;

	public BluetoothConnector() {
		adapter = BluetoothAdapter.getDefaultAdapter();
	}

	public void setConnectParams(Context context, String deviceAddress) {
		this.deviceAddress = deviceAddress;
	}
	
	public String getAddress() {
		return deviceAddress;
	}
	
	/**
	 * When true, responses use the longer header. The length is read from bytes 5 and 6 and seven
	 * header bytes are added to it, and reset and abort do nothing.
	 */
	private boolean extendedFrame = false;
 
	public void setLongFrame(boolean enabled) {
		extendedFrame = enabled;
	}

	@Override
	public boolean connect() {
		// A null or empty address is rejected through ProtocolUtils.checkArgument before any other
		// check runs.
		ProtocolUtils.checkArgument(! TextUtils.isEmpty(deviceAddress), "未选择蓝牙设备");
		
		// Only six colon-separated pairs of hexadecimal digits are accepted; anything else returns
		// false and leaves the current connection untouched.
		if (!deviceAddress.matches("([0-9a-fA-F][0-9a-fA-F]:){5}([0-9a-fA-F][0-9a-fA-F])"))
			return false;
		if (!BluetoothAdapter.getDefaultAdapter().isEnabled())
			return false;

		// Any earlier socket is torn down first, so its streams are not left open when this call
		// replaces them.
		disconnect();

		BluetoothDevice device = adapter.getRemoteDevice(deviceAddress);
		try {
			// Some device/firmware combinations need an insecure RFCOMM socket on a fixed channel
			boolean isAndroid4_0Bug = false;
			// A short list of manufacturer and release combinations gets the fixed-channel
			// insecure socket; every other device takes the service-record path below.
			if (Build.VERSION.RELEASE.startsWith("4.0.")) {
				if (Build.MANUFACTURER.equals("samsung")) {
					isAndroid4_0Bug = true;
				}
				else if (Build.MANUFACTURER.equals("HTC")) {
					isAndroid4_0Bug = true;
				}
				else  if (Build.MANUFACTURER.equals("Sony")) {
					isAndroid4_0Bug = true;
				}
			}
			else if (Build.VERSION.RELEASE.startsWith("4.1.")) {
		    	if (Build.MANUFACTURER.equals("samsung")) {
		    		isAndroid4_0Bug = true;
				}
			}
			else if (Build.MANUFACTURER.equals("Xiaomi")) {
		    	if (Build.VERSION.RELEASE.equals("2.3.5")) {
		    		isAndroid4_0Bug = true;
				}
			}

			if (isAndroid4_0Bug) {
				try {
					// Calls the non-public createInsecureRfcommSocket by reflection. On any
					// reflection error, socket stays null as disconnect left it, and connect
					// returns false.
					socket = (BluetoothSocket)
					device.getClass()
					.getMethod("createInsecureRfcommSocket", new Class[] { int.class }).
					invoke(device, 6);
				}
				catch (SecurityException e) {
					e.printStackTrace();
				}
				catch (NoSuchMethodException e) {
					e.printStackTrace();
				}
				catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
				catch (IllegalAccessException e) {
					e.printStackTrace();
				}
				catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			}
			else {
				
				boolean xiaomi2  = (Build.MANUFACTURER.equals("Xiaomi"))&&(Build.MODEL.equals("2013022"))&&(Build.VERSION.RELEASE.equals("4.2.1"));
				boolean lenovo = Build.MODEL.equals("Lenovo A820");
				// Two specific models get the secure record-based socket, and all others get the
				// insecure one.
				if (xiaomi2 || lenovo) {
					socket = device.createRfcommSocketToServiceRecord(serviceUuid);
				}
				else {
					socket = device.createInsecureRfcommSocketToServiceRecord(serviceUuid);
				}
			}

			if (socket == null)
				return false;

			// Blocks until the link is up or throws; the streams are taken only after it succeeds.
			socket.connect();

			inputStream = socket.getInputStream();
			outputStream = socket.getOutputStream();
			state = ConnectionState.CONNECTED;
			// Extended-frame mode is switched off on every new connection, so callers must enable
			// it again after connecting.
			extendedFrame = false;
			return true;
		}
		catch (Exception e) {
			e.printStackTrace();
			// Closes the socket that failed to connect.
			disconnect();
			return false;
		}
	}

	@Override
	public boolean isConnected() {
		// Requires the adapter to be on as well as a live socket, so Bluetooth being switched off
		// reads as disconnected even before the socket notices.
		return BluetoothAdapter.getDefaultAdapter().isEnabled() && deviceAddress != null &&
	           state == ConnectionState.CONNECTED && socket != null &&
	           socket.isConnected();
	}
	
	@Override
    public void disconnect() {
	    if (socket != null) {
	    	try {
	    		// The socket's private mSocket and mPfd fields are looked up by name and closed
	    		// while the socket object is locked. If either lookup fails, that step is skipped
	    		// and the public close below still runs.
	    		synchronized (socket) {
	    			// Close the socket's hidden LocalSocket and file descriptor through reflection
			    	Field fieldLocalSocket = null;
			    	LocalSocket localSocket = null;
			    	
					try {
						fieldLocalSocket = socket.getClass().getDeclaredField("mSocket");
						fieldLocalSocket.setAccessible(true);
						localSocket = (LocalSocket) fieldLocalSocket.get(socket);
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					
					if (localSocket != null) {
						localSocket.shutdownInput();
						localSocket.shutdownOutput();
						localSocket.close();
						
						try {
							// Once the local socket is closed, the field is cleared so the socket
							// no longer holds it.
							fieldLocalSocket.set(socket, null);
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}
					
					
		    		Field fieldPfd = null;
		    		ParcelFileDescriptor pfd = null;
		    		
		    		try {
		    			fieldPfd = socket.getClass().getDeclaredField("mPfd");
		    			fieldPfd.setAccessible(true);
		    			pfd = (ParcelFileDescriptor) fieldPfd.get(socket);
		    		}
		    		catch (Exception e) {
		    			e.printStackTrace();
		    		}
		    		
		    		if (pfd != null) {
		    			pfd.close();
		    			
		    			try {
		    				fieldPfd.set(socket, null);
		    			}
		    			catch (Exception e) {
		    				e.printStackTrace();
		    			}
		    		}
		    	}
	    	}
	    	catch (Exception e) {
	    		e.printStackTrace();
	    	}
	    	
	    	try {
				socket.close();
			}
	    	catch (Exception e) {
	    		e.printStackTrace();
			}
	    	
	    	socket = null;
	    }

	    if (outputStream != null) {
	    	try {
				outputStream.close();
			}
	    	catch (IOException e) {
				e.printStackTrace();
			}
	    }

	    if (inputStream != null) {
	    	try {
				inputStream.close();
			}
	    	catch (IOException e) {
				e.printStackTrace();
			}
	    }

	    // Every field goes back to its initial value whether or not closing succeeded, so a later
	    // connect starts from scratch.
	    state = ConnectionState.FREE;
	    socket = null;
	    outputStream = null;
	    inputStream = null;
	    lastActivity = -1;
	    extendedFrame = false;
	}
	
	private boolean intervalCheckEnabled = false;
	
	@Override
	public void enableIntervalCheck() {
		intervalCheckEnabled = true;
		// Clearing lastActivity means the first exchange after enabling is never refused for a
		// long gap.
		lastActivity = -1;
	}
	
	@Override
	public void disableIntervalCheck(){
		intervalCheckEnabled = false;
		lastActivity = -1;
	}

	@Override
	public synchronized byte[] transceive(byte[] command, boolean withResponse,
			int responseSizeType) throws IOException {

		if (outputStream == null)
			throw new IOException("请检测蓝牙连接状态");

		if (command == null)
			return null;

		// A command that IdCardParser.isLengthValid rejects is wrapped in a header first; in
		// extended mode commands are sent as given.
		if (! extendedFrame && ! IdCardParser.isLengthValid(command))
			command = IdCardParser.wrapWithHeader(command);

		long now = System.currentTimeMillis();
		// With the check on, a command sent more than 18 000 ms after the last received response
		// throws before anything is written. For example, a 20 s gap fails and a 15 s gap passes.
		if (intervalCheckEnabled && lastActivity > 0 && now - lastActivity  > 18 * 1000)
			throw new IOException("两次指令间隔时间过长");

		outputStream.write(command);
		outputStream.flush();

		if (! withResponse)
			return null;

		// In normal mode, size type 1 reads the fixed-size bulk reply instead of a length-prefixed
		// one.
		if (responseSizeType == 1 &&  ! extendedFrame)
			return readLargeResponse();
		
        
		// Stops early only once more than 1 byte (6 in extended mode) has arrived; a shorter answer
		// lacks the length bytes below and fails here.
		final byte[] head = readResponse(true,extendedFrame ? 6 : 1);

		if (head == null || head.length <= (extendedFrame ? 6 : 1))
			throw new IOException("蓝牙未得到响应数据");

		// Only a reply with a header counts as activity for the gap check; commands sent without a
		// reply do not update it.
		lastActivity = System.currentTimeMillis();

		int datalen = 0;
		// Extended frames take the length from bytes 6 and 5, and normal frames from bytes 0 and
		// 1.
		if (extendedFrame)
			datalen = ProtocolUtils.bytesToShortLE(new byte[] {head[6], head[5]});
		else
			datalen = ProtocolUtils.bytesToShortLE(new byte[] {head[0], head[1]});

		if (datalen < 0) {
			throw new IOException("响应数据异常，数据长度为：" + datalen);
		}

		int received = head.length;

		ByteBuilder builder = ByteBuilder.create();
		builder.append(head);

			// Keeps reading until the collected bytes reach the length, plus seven header bytes in
			// extended mode. For example, extended with datalen 100 stops once 107 or more bytes
			// are held, and any excess bytes are returned too.
			while (received < datalen + (extendedFrame ? 7 : 0)) {
				final byte[] chunk = readResponse(false, 0);
				if (chunk == null || chunk.length == 0)
					throw new IOException("蓝牙未得到响应数据");
				builder.append(chunk);
				received += chunk.length;
			}

			byte[] result = builder.toByteArray();

			return result;
	}
		
	@Override
	public void reset() {
		// Extended mode has no reset here. Otherwise cardAidCmd is sent without waiting for a
		// reply, and the reader is given 80 ms.
		if (extendedFrame) {
			return;
		}
		
		try {
			if (! isConnected())
				return;
			
			transceive(IdCardParser.cardAidCmd, false, 0);
			SystemClock.sleep(80);
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void abort(byte[] packet) {
		if (extendedFrame) {
			return;
		}
		
		try {
			if (! isConnected())
				return;
					
			// Sends IdCardParser.voltageCmd without reading a reply; a send failure is only
			// printed.
			transceive(IdCardParser.voltageCmd, false, 0);
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Collects bytes for up to 7 seconds. With waitDevice false it returns after the first
	 * non-empty read. With true it keeps reading until more than maxPieceSize bytes have arrived
	 * or the deadline passes. A stream error or a missing stream ends the loop and returns what
	 * was gathered, which may be nothing.
	 */
	private byte[] readResponse(boolean waitDevice, int maxPieceSize) {
		
		long millsDeadline = SystemClock.elapsedRealtime() + 7 * 1000;
		long millsNow = SystemClock.elapsedRealtime();
		int pieceSize = 0;
		
		ByteBuilder builder = ByteBuilder.create();
		
		do {
			try {
				if (inputStream == null)
					break;
				
				int avail = -1;	
				
				// A negative available() count is retried up to twice, 50 ms apart, and the read
				// gives up if the count stays negative.
				for (int i = 0; i <  2 && (avail = inputStream.available()) < 0; ++i) {
					SystemClock.sleep(50);
				}
				
				if (avail < 0) {
					break;
				}
				
				if (avail > 0) {
					byte[] data = new byte[avail];
		        	inputStream.read(data);
		        	
					builder.append(data);
					
					if (! waitDevice)
						break;
					
					pieceSize += avail;
					if (pieceSize > maxPieceSize) {
						break;
					}
				}
			}
	    	catch (IOException e) {
	    		e.printStackTrace();
	    		break;
	    	}
	    	millsNow = SystemClock.elapsedRealtime();
		} while (millsNow <= millsDeadline);
		
		byte[] result = builder.toByteArray();
		
		return result;
	}
	
	/**
	 * Reads chunks until at least 2632 bytes are held. A chunk read that yields nothing throws, so
	 * a stalled reader fails after one 7-second wait.
	 */
	private byte[] readLargeResponse() throws IOException {
		ByteBuilder builder = ByteBuilder.create();
        final int allFilesSize = 2632;
        int readSize = 0;
        
        while (readSize < allFilesSize) {
			final byte[] chunk = readResponse(false, 0);
			if (chunk == null || chunk.length == 0)
				throw new IOException("蓝牙未得到响应数据");
			
			builder.append(chunk);
			readSize += chunk.length;
		}
        
        return builder.toByteArray();
	}
}
