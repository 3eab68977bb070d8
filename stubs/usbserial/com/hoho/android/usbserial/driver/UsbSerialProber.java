/*
 * Stand-in for the usb-serial-for-android library, which no registry here serves: a small
 * replacement written for this app, with only the members ScaleUsb and UsbLine call. It treats
 * every attached USB device with a bulk IN and a bulk OUT endpoint as a CDC-ACM adapter.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

/** Finds the serial adapters among the attached USB devices. */
public final class UsbSerialProber {

    private static final UsbSerialProber DEFAULT = new UsbSerialProber();

    public static UsbSerialProber getDefaultProber() {
        return DEFAULT;
    }

    /** One driver for each attached device that has an interface with bulk IN and OUT endpoints. */
    public List<UsbSerialDriver> findAllDrivers(UsbManager manager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbDevice device : manager.getDeviceList().values()) {
            UsbSerialPort port = probe(device);
            if (port != null) {
                drivers.add(new UsbSerialDriver(device, port));
            }
        }
        return drivers;
    }

    private static UsbSerialPort probe(UsbDevice device) {
        // CDC-ACM requests go to the communication interface when there is one, else to the data
        // interface itself.
        int control = -1;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                control = device.getInterface(i).getId();
            }
        }
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface data = device.getInterface(i);
            UsbEndpoint in = null;
            UsbEndpoint out = null;
            for (int e = 0; e < data.getEndpointCount(); e++) {
                UsbEndpoint endpoint = data.getEndpoint(e);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) in = endpoint;
                else out = endpoint;
            }
            if (in != null && out != null) {
                return new UsbSerialPort(data, in, out, control >= 0 ? control : data.getId());
            }
        }
        return null;
    }
}
