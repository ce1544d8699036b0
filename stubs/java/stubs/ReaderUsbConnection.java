/*
 * Fakes a USB reader with a permission-granted device and a connection whose bulk OUT writes go to
 * the plugged-in CardReader and whose IN reads return its queued answer packets.
 */
package stubs;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The reader stand-in's USB side: bulk writes to the OUT endpoint go to the plugged-in CardReader,
 * and its answers come back from the IN endpoint in 64-byte packets, each answer frame padded to
 * whole packets.
 */
@Implements(UsbDeviceConnection.class)
public class ReaderUsbConnection extends ShadowUsbDeviceConnection {
    private static final int PACKET = 64;

    private final BlockingQueue<byte[]> packets = new LinkedBlockingQueue<>();

    /** Attaches a reader of vendor 0x2015, product 0x0008, with permission granted. */
    public static UsbDevice attach(Context context) {
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET, 0);
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET, 0);
        UsbInterface usbInterface = new UsbInterface(0, 0, "reader", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        usbInterface.setEndpoints(new Parcelable[]{in, out});
        UsbConfiguration configuration = new UsbConfiguration(1, "reader", 0, 0);
        configuration.setInterfaces(new Parcelable[]{usbInterface});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x2015, 0x0008, 0, 0, 0, "reader",
                "ID card reader", "1.0", new UsbConfiguration[]{configuration}, "0001",
                false, false, false, false, false).build(serialReader());
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        shadowOf(manager).addOrUpdateUsbDevice(device, true);
        return device;
    }

    private static IUsbSerialReader serialReader() {
        return (IUsbSerialReader) Proxy.newProxyInstance(IUsbSerialReader.class.getClassLoader(),
                new Class<?>[]{IUsbSerialReader.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return "getSerial".equals(method.getName()) ? "0001" : null;
                    }
                });
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
            try {
                // A timeout of 0 returns at once here, unlike Android, where 0 waits without
                // limit.
                byte[] packet = packets.poll(timeout, TimeUnit.MILLISECONDS);
                if (packet == null) {
                    return -1;
                }
                int n = Math.min(length, packet.length);
                System.arraycopy(packet, 0, buffer, 0, n);
                return n;
            } catch (InterruptedException e) {
                return -1;
            }
        }
        CardReader reader = CardReader.plugged();
        if (reader == null) {
            return -1;
        }
        byte[] answer = reader.answer(commandIn(buffer, length));
        if (answer != null) {
            queue(answer);
        }
        // Reports the whole length as sent even when the reader gives no answer.
        return length;
    }

    /** The command in a zero-padded packet: by its 2-byte length, or an AA frame's own length. */
    private static byte[] commandIn(byte[] buffer, int length) {
        int n = buffer[0] == (byte) 0xAA ? 7 + ((buffer[5] & 0xFF) << 8 | (buffer[6] & 0xFF)) : CardReader.lengthLE(buffer, 0);
        return Arrays.copyOf(buffer, n >= 2 && n <= length ? n : length);
    }

    private void queue(byte[] answer) {
        int at = 0;
        while (at < answer.length) {
            int n = answer.length - at;
            if (answer[at] != (byte) 0xAA && n >= 2) {
                int framed = CardReader.lengthLE(answer, at);
                if (framed >= 2 && framed < n) {
                    n = framed;
                }
            }
            for (int p = 0; p < n; p += PACKET) {
                // Every packet is a full 64 bytes, and copyOfRange zero-pads the last packet of a
                // frame.
                packets.add(Arrays.copyOfRange(answer, at + p, at + p + PACKET));
            }
            at += n;
        }
    }
}
