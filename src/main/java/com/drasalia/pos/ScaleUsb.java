package com.drasalia.pos;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * A scale reached through a USB-serial adapter, opened with usb-serial-for-android. Access to the
 * adapter is requested explicitly through UsbManager.requestPermission.
 *
 * Every call carries its own serial parameters, so the single cached port is re-opened when a
 * call arrives with different settings.
 */
final class ScaleUsb {

    /**
     * Action of the permission-result broadcast. setPackage below keeps that broadcast inside this
     * app.
     */
    private static final String PERMISSION = "com.drasalia.pos.USB_PERMISSION";

    /** Failure with a short error code. */
    static final class Failure extends Exception {
        final String code;

        Failure(String code) {
            super(code);
            this.code = code;
        }
    }

    private final Context context;
    private UsbSerialPort port;  // open, with open()-time settings applied
    private String openKey;      // settings + device of the open port, so a change reopens

    ScaleUsb(Context context) {
        // The application context is kept so a long-lived scale object holds no Activity.
        this.context = context.getApplicationContext();
    }

    /** The chosen adapter, or the first one attached when none is pinned. */
    private UsbSerialDriver driver(String pinned) throws Failure {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        for (UsbSerialDriver driver : UsbSerialProber.getDefaultProber().findAllDrivers(manager)) {
            // A null or empty pin takes the first adapter in prober order.
            if (pinned == null || pinned.isEmpty()
                    || pinned.equals(driver.getDevice().getDeviceName())) {
                return driver;
            }
        }
        // Also thrown when the pinned device name is no longer attached.
        throw new Failure("scale_no_device");
    }

    /** Open (or hand back) the port configured for these settings, asking the user for
     *  permission to the adapter when it has not been granted yet. */
    private synchronized UsbSerialPort open(String pinned, int baud, int dataBits, String parity, int stopBits)
            throws Failure {
        // Any field change reopens the port. For example, no pin gives "null|9600|8|none|1".
        String key = pinned + "|" + baud + "|" + dataBits + "|" + parity + "|" + stopBits;
        if (port != null && port.isOpen() && key.equals(openKey)) {
            return port;
        }
        // Clears port and key first, so a failure below leaves nothing cached.
        close();

        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbSerialDriver driver = driver(pinned);
        if (!manager.hasPermission(driver.getDevice())) {
            // Raise the system's permission dialog and fail this call; a later call can proceed
            // once access is granted.
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
            // Android 12 and later demand an explicit mutability flag, and the system adds the
            // result extras to this intent.
            Intent intent = new Intent(PERMISSION).setPackage(context.getPackageName());
            manager.requestPermission(driver.getDevice(), PendingIntent.getBroadcast(context, 0, intent, flags));
            // Same code as a missing adapter, so callers simply retry later.
            throw new Failure("scale_no_device");
        }

        UsbDeviceConnection connection = manager.openDevice(driver.getDevice());
        if (connection == null) {
            throw new Failure("scale_no_device");
        }
        // Only the first port of a multi-port adapter is used.
        UsbSerialPort next = driver.getPorts().get(0);
        try {
            next.open(connection);
            // Unknown values fall back: data bits other than 7 become 8, stop bits other than 2
            // become 1, and parity other than exactly "even" or "odd" becomes none.
            next.setParameters(baud, dataBits == 7 ? UsbSerialPort.DATABITS_7 : UsbSerialPort.DATABITS_8,
                    stopBits == 2 ? UsbSerialPort.STOPBITS_2 : UsbSerialPort.STOPBITS_1,
                    "even".equals(parity) ? UsbSerialPort.PARITY_EVEN
                            : "odd".equals(parity) ? UsbSerialPort.PARITY_ODD : UsbSerialPort.PARITY_NONE);
        } catch (IOException | UnsupportedOperationException exception) {
            // A half-open port must not be cached.
            try { next.close(); } catch (IOException ignored) {}
            throw new Failure("scale_offline");
        }
        // Cached only after both open and setParameters succeeded.
        port = next;
        openKey = key;
        return port;
    }

    /**
     * Can be called with nothing open. It also forgets the key, so the next call reopens.
     */
    synchronized void close() {
        if (port != null) {
            try { port.close(); } catch (IOException ignored) {}
        }
        port = null;
        openKey = null;
    }

    /**
     * One exchange on a frame contract: drop any stale bytes, write the request, then accumulate
     * replies until the reply shape appears or the deadline passes.
     */
    synchronized byte[] transact(String pinned, int baud, int dataBits, String parity, int stopBits, Frame frame)
            throws Failure {
        // The same monitor as open and close, so one exchange runs at a time.
        UsbSerialPort usb = open(pinned, baud, dataBits, parity, stopBits);
        try {
            byte[] sink = new byte[256];
            // Each read waits 1 ms, and the loop stops at the first read that returns nothing, or
            // after 100 ms for a scale that streams without a pause.
            long flushed = System.currentTimeMillis() + 100;
            while (usb.read(sink, 1) > 0 && System.currentTimeMillis() < flushed) {
                // flush what the scale pushed unasked since the last exchange
            }
            // An empty request means a listen-only contract for scales that push readings unasked.
            if (frame.send.length > 0) {
                usb.write(frame.send, 1000);
            }
            ByteArrayOutputStream window = new ByteArrayOutputStream();
            // Each read below may wait 100 ms, so a call can run up to about that much past the
            // deadline.
            long deadline = System.currentTimeMillis() + frame.timeoutMs;
            while (System.currentTimeMillis() < deadline) {
                int read = usb.read(sink, 100);
                if (read > 0) {
                    window.write(sink, 0, read);
                }
                // The whole window is re-parsed after every read, including bytes before a start
                // byte.
                byte[] done = complete(window.toByteArray(), frame);
                if (done != null) {
                    return done;
                }
            }
        } catch (IOException exception) {
            // After an I/O error the port is dropped so the next call reopens it.
            close();
            throw new Failure("scale_offline");
        }
        // A timeout keeps the port open and cached.
        throw new Failure("timeout");
    }

    /** The reply frame inside the accumulated bytes, or null while it is not complete yet. */
    static byte[] complete(byte[] bytes, Frame frame) {
        int offset = 0;
        if (frame.start >= 0) { // framed contract: find the start byte first
            while (offset < bytes.length && (bytes[offset] & 0xff) != frame.start) {
                offset++;
            }
            // No start byte yet, so wait. Bytes before it are never part of the frame.
            if (offset >= bytes.length) {
                return null;
            }
        }
        // A fixed length wins once enough bytes are present. For example, length 8 with the start
        // at offset 2 and 10 bytes returns bytes 2 to 9.
        if (frame.length > 0 && bytes.length - offset >= frame.length) {
            return Arrays.copyOfRange(bytes, offset, offset + frame.length);
        }
        // The terminator is included in the frame. With both length and terminator set, an early
        // terminator returns a frame shorter than the length.
        if (frame.until >= 0) {
            for (int end = offset; end < bytes.length; end++) {
                if ((bytes[end] & 0xff) == frame.until) {
                    return Arrays.copyOfRange(bytes, offset, end + 1);
                }
            }
        }
        // With length 0 and until -1 nothing ever completes, and the call ends in a timeout.
        return null;
    }

    /** Shape of a request/reply exchange. */
    static final class Frame {
        byte[] send = new byte[0];
        int start = -1; // byte starting the reply, -1 = headerless
        int until = -1; // terminator ending the frame, -1 = none
        int length = 0; // total reply length, 0 = up to terminator
        int timeoutMs = 1500;
    }
}
