/*
 * Drives the plugin from start to finish the way the page does: Host.call posts a bridge message
 * and the checks look in the JSON answer for a success flag, a code or Base64 data. The terminal
 * test talks to a local ServerSocket. The USB tests add a device to the shadow UsbManager.
 * ScaleConnection replaces UsbDeviceConnection, so each write gets an STX-framed echo ending in
 * '1'. Its static streaming flag is shared with the plugin's pool threads.
 */
package com.drasalia.pos;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Base64;
import android.view.WindowInsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DrasaliaDevicePluginTest.ScaleConnection.class)
public class DrasaliaDevicePluginTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Takes ints so bytes above 127 and chars can be written alike, then encodes them the same way
     * the plugin does.
     */
    private static String b64(int... bytes) {
        byte[] raw = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) raw[i] = (byte) bytes[i];
        return Base64.encodeToString(raw, Base64.NO_WRAP);
    }

    @Test
    public void openServerStoresOriginAndRestartsWithCode() {
        MainActivity activity = Host.start();
        // A plain http server is refused and nothing is stored.
        assertTrue(Host.call(activity, "openServer", "{server:'http://till.example'}").contains("\"code\":\"bad_server\""));
        assertNull(AppState.server(app));

        // The path and query are dropped but the port stays.
        assertTrue(Host.call(activity, "openServer", "{server:'https://till.example:8443/a/b?c=1',code:'654321'}")
                .contains("\"success\":true"));
        // openServer finishes the activity on the UI thread, so the looper is run until that has
        // happened.
        Host.await(activity::isFinishing);
        assertEquals("https://till.example:8443", AppState.server(app));
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals("654321", restart.getStringExtra(MainActivity.EXTRA_CODE));
    }

    @Test
    public void fullScreenAndScreenLanguage() {
        AppState.setServer(app, "https://till.example");
        MainActivity activity = Host.start();
        // The mask of the two system bars that immersive mode hides.
        int bars = WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars();
        Host.call(activity, "setImmersive", "{on:true}");
        assertTrue(AppState.immersive(app));
        // Immersive on: neither bar is among the requested visible types.
        assertEquals(0, activity.getWindow().getInsetsController().getRequestedVisibleTypes() & bars);
        Host.call(activity, "setImmersive", "{on:false}");
        assertFalse(AppState.immersive(app));
        assertEquals(bars, activity.getWindow().getInsetsController().getRequestedVisibleTypes() & bars);

        Host.call(activity, "setScreenLanguage", "{lang:'de'}");
        // "xx" is ignored, so "de" stays.
        Host.call(activity, "setScreenLanguage", "{lang:'xx'}");
        assertEquals("de", AppState.deviceScreenLanguage(app));
    }

    @Test
    public void paymentTerminal() throws Exception {
        MainActivity activity = Host.start();
        // Port 0 lets the system pick a free port.
        try (ServerSocket terminal = new ServerSocket(0)) {
            String connect = "{host:'127.0.0.1',port:" + terminal.getLocalPort() + ",framing:'stx',timeoutMs:2000,id:";
            // The first session evicts nothing.
            assertTrue(Host.call(activity, "terminalConnect", connect + "'t1'}").contains("\"evicted\":[]"));
            try (Socket peer = terminal.accept()) {
                assertTrue(Host.call(activity, "terminalSend", "{id:'t1',data:'" + b64(2, 65, 3) + "'}").contains("\"success\":true"));
                byte[] request = new byte[3];
                // readFully blocks until all three sent bytes have arrived.
                new java.io.DataInputStream(peer.getInputStream()).readFully(request);
                assertArrayEquals(new byte[]{2, 65, 3}, request);
                // Two frames in one write come back one per terminalRecv.
                peer.getOutputStream().write(new byte[]{2, 66, 3, 2, 67, 3});
                assertTrue(Host.call(activity, "terminalRecv", "{id:'t1',timeoutMs:2000}").contains(b64(2, 66, 3)));
                assertTrue(Host.call(activity, "terminalRecv", "{id:'t1',timeoutMs:2000}").contains(b64(2, 67, 3)));
            }
            // Connecting t2 evicts t1, and its id is reported back.
            assertTrue(Host.call(activity, "terminalConnect", connect + "'t2'}").contains("\"evicted\":[\"t1\"]"));
            // The evicted id no longer has a session, so the send is rejected.
            assertTrue(Host.call(activity, "terminalSend", "{id:'t1',data:''}").contains("\"code\":\"bad_job\""));
            assertTrue(Host.call(activity, "terminalClose", "{id:'t2'}").contains("\"success\":true"));
            // The session is gone after the first close, so the second close is rejected.
            assertTrue(Host.call(activity, "terminalClose", "{id:'t2'}").contains("\"code\":\"bad_job\""));
        }
        // An unknown framing is rejected with bad_job.
        assertTrue(Host.call(activity, "terminalConnect", "{id:'t3',host:'127.0.0.1',port:1,framing:'xml'}")
                .contains("\"code\":\"bad_job\""));
        // A host outside the allowed set gives its own code.
        assertTrue(Host.call(activity, "terminalConnect", "{id:'t4',host:'203.0.113.7',port:20007,framing:'zvt'}")
                .contains("\"code\":\"terminal_host_not_allowed\""));
    }

    @Test
    public void scaleAndUsbLine() {
        MainActivity activity = Host.start();
        // No USB device is attached yet, so both paths reject.
        assertTrue(Host.call(activity, "scaleRead", "{}").contains("\"code\":\"scale_no_device\""));
        assertTrue(Host.call(activity, "usbOpen", "{}").contains("\"code\":\"no_device\""));

        // One endpoint for each direction; the shadow treats direction 0 (address 0x01) as writes
        // and the other as reads.
        UsbInterface serial = new UsbInterface(0, 0, "serial", 10, 0, 0);
        serial.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x01, 2, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "cdc", 0, 100);
        configuration.setInterfaces(new UsbInterface[]{serial});
        UsbDevice scale = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1a86, 0x7523, 2, 0, 0, "Maker",
                "Scale", "1.0", new UsbConfiguration[]{configuration}, "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        // The device is added with permission already granted, which is why usbPermission answers
        // true.
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(scale, true);

        // The listing shows the product name with the ids in hex.
        assertTrue(Host.call(activity, "usbDevices", "{}").contains("Scale (1a86:7523)"));
        assertTrue(Host.call(activity, "usbPermission", "{}").contains("\"granted\":true"));
        String frame = "start:2,until:3,timeoutMs:1000";
        // Writing 'W' makes the shadow answer 2, 'W', '1', 3, and the frame from start 2 to until
        // 3 is exactly that.
        assertTrue(Host.call(activity, "scaleRead", "{send:'" + b64('W') + "'," + frame + "}")
                .contains(b64(2, 'W', '1', 3)));

        // Only the baud rate is given; the other settings take the plugin's defaults.
        assertTrue(Host.call(activity, "usbOpen", "{baudRate:19200}").contains("\"success\":true"));
        Host.call(activity, "usbWrite", "{data:'" + b64('P') + "'}");
        assertTrue(Host.call(activity, "usbRead", "{" + frame + "}").contains(b64(2, 'P', '1', 3)));
        // A scale that streams readings unasked still gets each prompt and answers it.
        ScaleConnection.streaming = true;
        assertTrue(Host.call(activity, "usbWrite", "{data:'" + b64('Q') + "'}").contains("\"success\":true"));
        // While streaming, the shadow returns '0' '\n' whenever no reply is pending, yet the read
        // still has to come back with the framed echo of 'Q'.
        assertTrue(Host.call(activity, "usbRead", "{" + frame + "}").contains(b64(2, 'Q', '1', 3)));
        assertTrue(Host.call(activity, "scaleRead", "{send:'" + b64('S') + "'," + frame + "}")
                .contains(b64(2, 'S', '1', 3)));
        Host.call(activity, "usbClose", "{}");
        // After close, a read rejects with "closed".
        assertTrue(Host.call(activity, "usbRead", "{}").contains("\"code\":\"closed\""));
    }

    /** The scale behind the adapter: every request written is answered with STX request '1' ETX;
     *  when streaming, it sends a reading whenever no answer is due. */
    @Implements(UsbDeviceConnection.class)
    public static class ScaleConnection {
        /**
         * Volatile because the test thread sets it and pool threads read it; as a static it also
         * outlives the test that sets it.
         */
        static volatile boolean streaming;
        /**
         * Holds at most one pending answer; a new write replaces an unread one.
         */
        private byte[] reply;

        @Implementation
        protected boolean claimInterface(UsbInterface intf, boolean force) {
            return true;
        }

        @Implementation
        protected boolean releaseInterface(UsbInterface intf) {
            return true;
        }

        @Implementation
        protected int controlTransfer(int type, int request, int value, int index, byte[] buffer, int length, int timeout) {
            // Control transfers (line settings) report that every byte was sent.
            return length;
        }

        @Implementation
        protected void close() {
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            // The variant without an offset goes through the same synchronized path.
            return bulkTransfer(endpoint, buffer, 0, length, timeout);
        }

        @Implementation
        protected synchronized int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            if (endpoint.getDirection() == 0) {
                // Writing n bytes makes an n + 3 byte reply: for 'W', {2, 'W', '1', 3}.
                reply = new byte[length + 3];
                reply[0] = 2;
                System.arraycopy(buffer, offset, reply, 1, length);
                reply[length + 1] = '1';
                reply[length + 2] = 3;
                return length;
            }
            if (reply == null && streaming) reply = new byte[]{'0', '\n'};
            // Nothing to give: -1 is what a failed or timed-out bulk transfer returns.
            if (reply == null) return -1;
            System.arraycopy(reply, 0, buffer, offset, reply.length);
            int read = reply.length;
            // Each reply is handed out once.
            reply = null;
            return read;
        }
    }
}
