/*
 * Talks to a USB card reader attached over OTG, using bulk transfers in 64-byte packets. connect
 * finds the first attached device with one of three vendor and product id pairs and asks for USB
 * permission if needed. It blocks while a broadcast receiver records the answer, then claimDevice
 * opens the device and claims its first interface. transceive pads each command to 64 bytes,
 * writes it, and reads whole packets until the length in the reply header is covered. disconnect
 * releases the interface, nulls the connection and endpoints, and clears the extended-frame flag.
 */
package com.ralvivan.readcard.ble;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;

import com.ralvivan.idcard.driver.control.config.ProtocolUtils;
import com.ralvivan.readcard.idcard.ByteBuilder;
import com.ralvivan.readcard.idcard.IdCardParser;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;

public final class OtgConnector extends Connection {
	private Context context;

	private UsbInterface usbInterface = null;
	private UsbDeviceConnection connection = null;
	private UsbEndpoint readEndpoint = null;
	private UsbEndpoint writeEndpoint = null;

	private long lastActivity = -1;

	public void setContext(Context context) {
		this.context = context;
	}

	private boolean extendedFrame = false;
	
	public void setLongFrame(boolean enabled) {
		extendedFrame = enabled;
	}

	// Set by the permission broadcast on the main thread and polled by connect's thread.
	private volatile UsbDevice device = null;
	private volatile boolean permissionGranted = false;

	@Override
	public boolean connect() {
		final UsbManager usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
		if (usbManager == null)
			return false;

		final HashMap<String,UsbDevice> deviceList = usbManager.getDeviceList();
		if (deviceList == null)
			return false;

		// Look for one of the supported reader models
		UsbDevice reader = null;
		// The first device matching any of the three pairs is used, and any other attached devices
		// are ignored.
		for (UsbDevice d : deviceList.values()) {
			if (d.getVendorId() == 0x096E && d.getProductId() == 0x0603) {
				reader = d;
				break;
			}
			else if (d.getVendorId() == 0x10C4 && d.getProductId() == 0x8A1B) {
				reader = d;
				break;
			}
			else if (d.getVendorId() == 0x2015 && d.getProductId() == 0x0008) {
				reader = d;
				break;
			}
		}

		if (reader == null)
			return false;

		if (! usbManager.hasPermission(reader)) {
			String action = "com.ralvivan.readcard.custom.USB_PERMISSION";
			BroadcastReceiver receiver = permissionReceiver;
			IntentFilter filter = new IntentFilter(action);

			// The receiver unregisters itself on its first broadcast, so it is registered again
			// for each request.
			context.registerReceiver(receiver, filter);

			// Mutable, so the system can add the device and the granted flag; a mutable one must
			// name its package.
			Intent intent = new Intent(action).setPackage(context.getPackageName());
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE);

			usbManager.requestPermission(reader, pendingIntent);

			// This call blocks the calling thread while the broadcast is awaited, so connect must
			// not run on the main thread that delivers it.
			boolean permissionGranted = waitForPermission();

			if (! permissionGranted)
				return false;

			// Uses the device object delivered with the grant, not the one found in the scan.
			return claimDevice(device);
		}
		else if (usbManager.hasPermission(reader)) {
			return claimDevice(reader);
		}

		return false;
	}

	private boolean claimDevice(UsbDevice device) {
		final UsbManager usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);

		// Interface 0 is used; its endpoint 1 carries writes and endpoint 0 carries reads.
		this.usbInterface = device.getInterface(0);
		this.writeEndpoint = usbInterface.getEndpoint(1);
		this.readEndpoint = usbInterface.getEndpoint(0);
		this.connection = usbManager.openDevice(device);

		if (usbInterface == null || writeEndpoint == null || readEndpoint == null || this.connection == null)
			return false;

		boolean claimed = this.connection.claimInterface(usbInterface, true);
		// An unclaimed interface leaves nothing to talk to: the opened connection is closed.
		if (! claimed)
			disconnect();

		return claimed;
	}

	private final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			context.unregisterReceiver(permissionReceiver);
			if ("com.ralvivan.readcard.custom.USB_PERMISSION".equals(intent.getAction())) {
				synchronized (context) {
					// Storing the device is what ends the polling loop in waitForPermission.
					device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						permissionGranted = true;
					}
					else {
						permissionGranted = false;
					}
				}
			}
		}
	};

	// Polls until the permission receiver has answered or about 7 seconds have passed
	private boolean waitForPermission() {
		long millsDeadline = 0;
		long millsNow = 0;

		// Both fields are cleared first, so an answer left over from an earlier request is not
		// taken for this one.
		device = null;
		permissionGranted = false;

		millsDeadline = millsNow = SystemClock.elapsedRealtime();

		while (device == null) {
	        SystemClock.sleep(20);

			if (millsNow - millsDeadline > 7 * 1000)
				break;

			millsNow = SystemClock.elapsedRealtime();
		}

		return permissionGranted;
	}

	@Override
	public boolean isConnected() {
		// Each call tries claimInterface again, so it reports false if the interface can no longer
		// be claimed.
		return this.context != null && usbInterface != null && connection != null &&
			this.connection != null && this.connection.claimInterface(usbInterface, true);
	}

	@Override
    public void disconnect() {
	    if (connection != null) {
			// The claimed interface is released before the connection closes; all fields are
			// nulled afterwards whether or not a connection existed.
			connection.releaseInterface(usbInterface);
			connection.close();
		}
	    
	    usbInterface = null;
		connection = null;
		readEndpoint = null;
		writeEndpoint = null;
		lastActivity = -1;
		extendedFrame = false;
	}
	
	private boolean intervalCheckEnabled = false;
	
	@Override
	public void enableIntervalCheck() {
		intervalCheckEnabled = true;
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
		if (command == null)
			return null;

		if (! this.extendedFrame && ! IdCardParser.isLengthValid(command))
			command = IdCardParser.wrapWithHeader(command);

		// Commands are sent as zero-padded 64-byte packets
		if (command.length < 64) {
			byte[] padded = new byte[64];
			Arrays.fill(padded, (byte) 0);
			for (int i = 0; i < command.length; ++i)
				padded[i] = command[i];

			command = padded;
		}

		if (connection == null)
			throw new IOException("UsbDeviceConnection为空");

		long now = System.currentTimeMillis();
		// Same 18-second rule as the Bluetooth link: the gap is measured from the last response
		// header and checked only while enabled.
		if (intervalCheckEnabled && lastActivity > 0 && now - lastActivity > 18 * 1000)
			throw new IOException("两次指令间隔时间过长");

		// Waits up to 3000 ms, and only a transfer of exactly 64 bytes counts as sent.
		int write = connection.bulkTransfer(this.writeEndpoint, command, command.length, 3000);
		if (write != 64)
			throw new IOException("OTG发送指令异常");

		if (! withResponse)
			return null;

		// In normal mode, size type 1 reads the fixed-size bulk reply instead of a length-prefixed
		// one.
		if (responseSizeType == 1 && ! this.extendedFrame)
			return readLargeResponse();

		final byte[] head = readPacket(7000);

		if (head == null || head.length <= 1)
			throw new IOException("OTG未得到响应数据");

		int datalen = 0;
		// Extended frames take the length from bytes 6 and 5, and normal frames from bytes 0 and
		// 1.
		if (this.extendedFrame)
			datalen = ProtocolUtils.bytesToShortLE(new byte[] {head[6], head[5]});
		else
			datalen = ProtocolUtils.bytesToShortLE(new byte[] {head[0], head[1]});

		if (datalen < 0) {
			throw new IOException("响应数据异常，数据长度为：" + datalen);
		}

		this.lastActivity = System.currentTimeMillis();
		int received = head.length;

		ByteBuilder builder = ByteBuilder.create();
		builder.append(head);

        // Whole packets are appended until the total reaches the length, plus seven header bytes
        // in extended mode. For example, normal mode with datalen 150 holds 64, then 128, then 192
        // bytes and stops.
        while (received < datalen + (this.extendedFrame ? 7 : 0)) {
        	final byte[] chunk = readPacket(7000);
            if (chunk == null)
                throw new IOException("OTG未得到响应数据");

            builder.append(chunk);
            received += chunk.length;
        }

        int totalSize = datalen;
        if (this.extendedFrame)
        	totalSize += 7;
        
        // copyPrefix is asked for the first totalSize bytes, so in the example above the 192
        // collected bytes are cut to 150.
        byte[] result = IdCardParser.copyPrefix(builder.toByteArray(), totalSize);

        return result;
	}

	@Override
	public void reset() {
		// Extended mode has no reset here. Otherwise cardAidCmd is sent without a reply, and the
		// reader is given 80 ms.
		if (this.extendedFrame) {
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
		if (this.extendedFrame) {
			return;
		}
		try {
			if (! isConnected())
				return;
					
			// Sends the packet without waiting for a reply. Errors are only printed.
			transceive(packet, false, 0);
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads one 64-byte packet with a 7000 ms bulk timeout, and returns null for a short read or a
	 * failed transfer.
	 */
	private byte[] readPacket(long millsTimeout) {
		byte[] packet = new byte[64];
		int read = this.connection.bulkTransfer(this.readEndpoint, packet, packet.length, 7000);
		if (read != 64)
			return null;

		return packet;
	}

	private byte[] readLargeResponse() throws IOException {
		ByteBuilder builder = ByteBuilder.create();

		// 2880 bytes is 45 whole packets of 64, so the loop runs exactly 45 times unless a read
		// fails.
		int allFilesSize = 2880;
		int readSize = 0;
		while (readSize < allFilesSize) {
			final byte[] packet = readPacket(7000);
			if (packet == null)
				throw new IOException("OTG未得到响应数据");

			builder.append(packet);
			readSize += packet.length;
		}

		return builder.toByteArray();
	}
}
