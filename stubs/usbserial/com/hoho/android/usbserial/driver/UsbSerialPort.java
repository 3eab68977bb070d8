/*
 * Stand-in for the usb-serial-for-android library (see UsbSerialProber): a CDC-ACM serial port
 * over Android's USB host API.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;

/** Bulk reads and writes plus the CDC-ACM line coding and control lines. */
public final class UsbSerialPort {

    public static final int DATABITS_7 = 7;
    public static final int DATABITS_8 = 8;
    public static final int STOPBITS_1 = 1;
    public static final int STOPBITS_2 = 2;
    public static final int PARITY_NONE = 0;
    public static final int PARITY_ODD = 1;
    public static final int PARITY_EVEN = 2;

    /** Class request to an interface, host to device (CDC PSTN subclass, section 6.3). */
    private static final int REQUEST_TYPE = 0x21;
    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;

    private final UsbInterface data;
    private final UsbEndpoint in;
    private final UsbEndpoint out;
    private final int control;
    private UsbDeviceConnection connection;
    private boolean dtr;
    private boolean rts;

    UsbSerialPort(UsbInterface data, UsbEndpoint in, UsbEndpoint out, int control) {
        this.data = data;
        this.in = in;
        this.out = out;
        this.control = control;
    }

    /**
     * A second open on an open port is not refused here and simply replaces the connection, unlike
     * the library, which throws an IOException when the port is already open.
     */
    public void open(UsbDeviceConnection connection) throws IOException {
        if (!connection.claimInterface(data, true)) {
            connection.close();
            throw new IOException("Could not claim interface " + data.getId());
        }
        this.connection = connection;
    }

    public boolean isOpen() {
        return connection != null;
    }

    /**
     * This stub checks no arguments: any stop-bit value other than STOPBITS_2 goes out as one stop
     * bit, and baud rate, parity and data bits are sent as given, whereas the library's CDC-ACM
     * port rejects values it does not support with IllegalArgumentException.
     */
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        // dwDTERate (little-endian), bCharFormat (0 = 1 stop bit, 2 = 2 stop bits), bParityType,
        // bDataBits.
        byte[] coding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16),
                (byte) (baudRate >> 24), (byte) (stopBits == STOPBITS_2 ? 2 : 0), (byte) parity,
                (byte) dataBits};
        request(SET_LINE_CODING, 0, coding);
    }

    public void setDTR(boolean on) throws IOException {
        dtr = on;
        controlLines();
    }

    public void setRTS(boolean on) throws IOException {
        rts = on;
        controlLines();
    }

    /** Both lines go in one request: bit 0 DTR, bit 1 RTS. */
    private void controlLines() throws IOException {
        request(SET_CONTROL_LINE_STATE, (dtr ? 1 : 0) | (rts ? 2 : 0), null);
    }

    private void request(int request, int value, byte[] buffer) throws IOException {
        int length = buffer == null ? 0 : buffer.length;
        if (opened().controlTransfer(REQUEST_TYPE, request, value, control, buffer, length, 5000) < 0) {
            throw new IOException("control request " + request + " failed");
        }
    }

    /** Bytes read into dest within the timeout; 0 when nothing came. */
    public int read(byte[] dest, int timeoutMs) throws IOException {
        int read = opened().bulkTransfer(in, dest, dest.length, timeoutMs);
        return Math.max(read, 0);
    }

    public void write(byte[] src, int timeoutMs) throws IOException {
        UsbDeviceConnection link = opened();
        for (int offset = 0; offset < src.length; ) {
            int written = link.bulkTransfer(out, src, offset, src.length - offset, timeoutMs);
            if (written <= 0) {
                throw new IOException("write failed after " + offset + " bytes");
            }
            offset += written;
        }
    }

    public void close() throws IOException {
        UsbDeviceConnection link = connection;
        connection = null;
        if (link == null) {
            throw new IOException("already closed");
        }
        link.releaseInterface(data);
        link.close();
    }

    private UsbDeviceConnection opened() throws IOException {
        if (connection == null) {
            throw new IOException("port not open");
        }
        return connection;
    }
}
