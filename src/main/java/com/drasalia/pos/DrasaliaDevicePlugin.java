/*
 * Carries the page's device calls, made through Capacitor, to Android and to the till's hardware.
 * Each plugin method reads its options from the PluginCall and then either answers at once or
 * hands a blocking Job to background(). background() resolves the call with the Job's JSObject, or
 * rejects it with a short error code. The terminal sessions, the scale and the USB line are shared
 * by every call. The scale and the line exist only after load() and are closed in
 * handleOnDestroy().
 */
package com.drasalia.pos;

import android.Manifest;
import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The page's way to the device: pairing, screen language, full screen, till keep-alive, payment
 * terminals over TCP, the scale and the USB-serial line. Byte payloads travel as Base64.
 */
@CapacitorPlugin(name = "DrasaliaDevice")
public class DrasaliaDevicePlugin extends Plugin {

    /** Blocking device calls run here, never on Capacitor's single plugin thread. */
    private final ExecutorService pool = Executors.newCachedThreadPool();
    /**
     * Sessions are keyed by an id the page picks; a connect can evict older sessions, and their
     * ids go back to the page.
     */
    private final TerminalSessions terminals = new TerminalSessions();
    /**
     * Both are null until load() runs, and calls on several pool threads use them at the same
     * time.
     */
    private ScaleUsb scale;
    private UsbLine line;

    /** A blocking call whose result resolves the page's call. */
    private interface Job {
        /**
         * The returned object is what the page receives; any throw turns into a rejection in
         * background().
         */
        JSObject run() throws Exception;
    }

    @Override
    public void load() {
        // Capacitor calls load() when it registers the plugin, so the device helpers exist before
        // any page call uses them.
        scale = new ScaleUsb(getContext());
        line = new UsbLine(getContext());
    }

    /** Runs the job on the pool; a failure rejects with its class's short code. */
    private void background(PluginCall call, Job job) {
        // A cached pool starts a new thread when none is free, so a long terminalRecv does not
        // hold up a usbWrite.
        pool.execute(() -> {
            try {
                call.resolve(job.run());
            } catch (TerminalSocket.Failure failure) {
                // Terminal failures give a readable message plus a code; scale and line failures
                // give only the code, used as both message and code.
                call.reject(failure.message(), failure.code);
            } catch (ScaleUsb.Failure failure) {
                call.reject(failure.code, failure.code);
            } catch (UsbLine.Failure failure) {
                call.reject(failure.code, failure.code);
            } catch (Exception exception) {
                // String.valueOf turns a null message into the text "null" instead of passing
                // null.
                call.reject(String.valueOf(exception.getMessage()), exception);
            }
        });
    }

    /**
     * Builds a one-key answer such as {"evicted": [...]}.
     */
    private static JSObject result(String key, Object value) {
        JSObject result = new JSObject();
        result.put(key, value);
        return result;
    }

    /**
     * NO_WRAP keeps line breaks out of the Base64 text the page receives.
     */
    private static JSObject data(byte[] bytes) {
        return result("data", Base64.encodeToString(bytes, Base64.NO_WRAP));
    }

    private static byte[] bytes(PluginCall call, String key) {
        String text = call.getString(key);
        // A missing option gives an empty array, so terminalSend and usbWrite with no "data" send
        // zero bytes instead of failing.
        return text == null ? new byte[0] : Base64.decode(text, Base64.NO_WRAP);
    }

    /** The reply shape from the options; missing ones keep Frame's defaults. */
    private static ScaleUsb.Frame frame(PluginCall call) {
        // Each option falls back to the field's current value, so leaving out "timeoutMs" keeps
        // the Frame default.
        ScaleUsb.Frame frame = new ScaleUsb.Frame();
        frame.send = bytes(call, "send");
        frame.start = call.getInt("start", frame.start);
        frame.until = call.getInt("until", frame.until);
        frame.length = call.getInt("length", frame.length);
        frame.timeoutMs = call.getInt("timeoutMs", frame.timeoutMs);
        return frame;
    }

    // ---- app ----

    @PluginMethod
    public void openServer(PluginCall call) {
        // origin() returns null for a server it does not accept. The test shows plain http being
        // refused, and an https URL with a path and query cut back to scheme, host and port.
        String origin = AppState.origin(call.getString("server"));
        if (origin == null) {
            call.reject("bad_server", "bad_server");
            return;
        }
        String code = call.getString("code");
        // The page's call is answered before the restart, because the activity that hosts the page
        // is about to go away.
        call.resolve();
        // The app restarts on the new server; the code goes to its first page only.
        getActivity().runOnUiThread(() -> ((MainActivity) getActivity()).openServer(origin, code));
    }

    @PluginMethod
    public void setScreenLanguage(PluginCall call) {
        // AppState decides what to keep; the test shows an unknown code such as "xx" leaving the
        // earlier language in place.
        AppState.setScreenLanguage(getContext(), call.getString("lang"));
        call.resolve();
    }

    @PluginMethod
    public void setImmersive(PluginCall call) {
        // Stored before the UI update, so applyImmersive reads the new value.
        AppState.setImmersive(getContext(), call.getBoolean("on", false));
        getActivity().runOnUiThread(() -> ((MainActivity) getActivity()).applyImmersive());
        call.resolve();
    }

    @PluginMethod
    public void startTill(PluginCall call) {
        String token = call.getString("token");
        AppState.setTillToken(getContext(), token);
        // The till language is saved even when the token is then rejected.
        AppState.setTillLanguage(getContext(), call.getString("lang"));
        // AppState keeps only a valid token, so reading it back tells whether this one was.
        if (token == null || !token.equals(AppState.tillToken(getContext()))) {
            call.reject("bad_token", "bad_token");
            return;
        }
        // The keep-alive service starts only for an accepted token.
        TillAliveService.start(getContext());
        // The result (request code 4103) leads MainActivity to the battery-optimisation request.
        getActivity().runOnUiThread(() -> getActivity().requestPermissions(
                new String[]{Manifest.permission.POST_NOTIFICATIONS}, 4103));
        // Resolves without waiting for the permission answer.
        call.resolve();
    }

    // ---- payment terminal ----

    @PluginMethod
    public void terminalConnect(PluginCall call) {
        background(call, () -> {
            // An empty framing is passed on as it is; TerminalSocket decides which framings it
            // accepts, and the test shows "xml" rejected with bad_job.
            TerminalSocket socket = new TerminalSocket(call.getString("framing", ""));
            JSArray evicted = new JSArray();
            for (String id : terminals.connect(call.getString("id"), socket, call.getString("host"),
                    call.getInt("port", 0), call.getInt("timeoutMs", 0))) {
                evicted.put(id);
            }
            return result("evicted", evicted);
        });
    }

    private TerminalSocket session(PluginCall call) throws TerminalSocket.Failure {
        // An empty id never matches a session, so a missing "id" ends in bad_job.
        TerminalSocket socket = terminals.get(call.getString("id", ""));
        if (socket == null) {
            throw new TerminalSocket.Failure("bad_job");
        }
        return socket;
    }

    @PluginMethod
    public void terminalSend(PluginCall call) {
        background(call, () -> {
            session(call).send(bytes(call, "data"));
            return new JSObject();
        });
    }

    @PluginMethod
    public void terminalRecv(PluginCall call) {
        // Each recv returns one frame; the test shows two frames sent in one write coming back
        // over two calls.
        background(call, () -> data(session(call).recv(call.getInt("timeoutMs", 0))));
    }

    @PluginMethod
    public void terminalClose(PluginCall call) {
        // Runs on the plugin thread, not the pool. Removing the id first means a second close of
        // the same id rejects with bad_job.
        TerminalSocket socket = terminals.remove(call.getString("id", ""));
        if (socket == null) {
            call.reject("bad_job", "bad_job");
            return;
        }
        socket.close();
        call.resolve();
    }

    // ---- scale and USB line ----

    @PluginMethod
    public void scaleRead(PluginCall call) {
        // The serial settings default to 9600 baud, 8 data bits, no parity and 1 stop bit; the
        // reply is cut out as frame() describes.
        background(call, () -> data(scale.transact(call.getString("device"),
                call.getInt("baudRate", 9600), call.getInt("dataBits", 8),
                call.getString("parity", "none"), call.getInt("stopBits", 1), frame(call))));
    }

    @PluginMethod
    public void usbDevices(PluginCall call) {
        // Listing devices does not block, so it answers directly.
        call.resolve(result("devices", UsbLine.describe(getContext())));
    }

    @PluginMethod
    public void usbPermission(PluginCall call) {
        // Not wrapped in background(): the answer comes through the callback, and this path never
        // rejects.
        pool.execute(() -> UsbLine.requestPermission(getContext(), call.getString("device"),
                granted -> call.resolve(result("granted", granted))));
    }

    @PluginMethod
    public void usbOpen(PluginCall call) {
        background(call, () -> {
            line.open(call.getString("device"), call.getInt("baudRate", 9600),
                    call.getInt("dataBits", 8), call.getString("parity", "none"),
                    call.getInt("stopBits", 1));
            return new JSObject();
        });
    }

    @PluginMethod
    public void usbWrite(PluginCall call) {
        background(call, () -> {
            line.write(bytes(call, "data"));
            return new JSObject();
        });
    }

    @PluginMethod
    public void usbRead(PluginCall call) {
        // The line uses the same reply shape as scaleRead, so the options are the same.
        background(call, () -> data(line.read(frame(call))));
    }

    @PluginMethod
    public void usbClose(PluginCall call) {
        // close waits for a read in progress, so it runs on the pool as well.
        background(call, () -> {
            line.close();
            return new JSObject();
        });
    }

    @Override
    protected void handleOnDestroy() {
        // Every open resource is released when the plugin is destroyed.
        terminals.closeAll();
        scale.close();
        line.close();
    }
}
