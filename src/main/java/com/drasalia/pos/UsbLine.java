package com.drasalia.pos;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * USB-serial line to a scale using usb-serial-for-android.
 *
 * <p>Lifecycle: {@link #requestPermission} → {@link #open} → many reads /
 * writes → {@link #close}. Only one line is open at a time; reopening first
 * closes the previous one.
 *
 * <p>Frame completeness is decided by {@link ScaleUsb#complete}.
 */
final class UsbLine {

  interface Granted {
    void done(boolean granted);
  }

  /** Thrown by the sync ops with a short failure code. */
  static final class Failure extends Exception {
    final String code;

    Failure(String code) {
      super(code);
      this.code = code;
    }
  }

  private static final String PERMISSION = "com.drasalia.pos.USB_PERMISSION";

  private final Context context;
  private UsbSerialPort port;

  UsbLine(Context context) {
    this.context = context.getApplicationContext();
  }

  private static UsbManager manager(Context context) {
    return (UsbManager) context.getSystemService(Context.USB_SERVICE);
  }

  /** Attached USB-serial devices, for the settings picker. */
  static JSONArray describe(Context context) {
    UsbManager usb = manager(context);
    JSONArray out = new JSONArray();
    if (usb == null) return out;
    for (UsbSerialDriver driver :
        UsbSerialProber.getDefaultProber().findAllDrivers(usb)) {
      UsbDevice device = driver.getDevice();
      try {
        String product = device.getProductName();
        // The ids are zero-padded four-digit lowercase hex, e.g. vendor 0x1a and product 0x2 give
        // " (001a:0002)".
        String label =
            (product != null && !product.isEmpty() ? product : "USB serial")
                + String.format(Locale.ROOT, " (%04x:%04x)",
                    device.getVendorId(), device.getProductId());
        out.put(new JSONObject()
            .put("device", device.getDeviceName())
            .put("label", label)
            .put("vendorId", device.getVendorId())
            .put("productId", device.getProductId())
            .put("hasPermission", usb.hasPermission(device)));
      } catch (JSONException ignored) {
        // Skip a device whose descriptor won't serialize.
      }
    }
    return out;
  }

  private static UsbSerialDriver find(Context context, String deviceName)
      throws Failure {
    UsbManager usb = manager(context);
    if (usb == null) throw new Failure("no_device");
    for (UsbSerialDriver driver :
        UsbSerialProber.getDefaultProber().findAllDrivers(usb)) {
      // A null or empty name matches the first driver found, so with several devices attached the
      // choice follows probe order.
      if (deviceName == null || deviceName.isEmpty()
          || deviceName.equals(driver.getDevice().getDeviceName())) {
        return driver;
      }
    }
    throw new Failure("no_device");
  }

  /**
   * Ask for the device's USB permission (system dialog). Callback false when
   * the device is gone or the user denies. May deliver synchronously when
   * permission is already held.
   */
  static void requestPermission(Context context, String deviceName, Granted granted) {
    Context app = context.getApplicationContext();
    final UsbSerialDriver driver;
    try {
      driver = find(app, deviceName);
    } catch (Failure failure) {
      granted.done(false);
      return;
    }
    UsbManager usb = manager(app);
    // The manager cannot be null here because find throws no_device in that case.
    if (usb.hasPermission(driver.getDevice())) {
      granted.done(true);
      return;
    }

    BroadcastReceiver receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context ctx, Intent intent) {
        // Unregistering first makes the receiver one-shot, so each request delivers exactly one
        // callback.
        app.unregisterReceiver(this);
        granted.done(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
      }
    };
    // The receiver is registered before the system dialog is requested so that a fast answer is
    // not missed.
    IntentFilter filter = new IntentFilter(PERMISSION);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      app.registerReceiver(receiver, filter);
    }

    // From Android 12 the system adds the grant extra to this intent, which requires it to be
    // mutable.
    int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
        ? PendingIntent.FLAG_MUTABLE
        : 0;
    // Explicit intent (package-targeted) for our own broadcast.
    PendingIntent pending = PendingIntent.getBroadcast(
        app, 0, new Intent(PERMISSION).setPackage(app.getPackageName()), flags);
    usb.requestPermission(driver.getDevice(), pending);
  }

  synchronized void open(String deviceName, int baudRate, int dataBits, String parity, int stopBits)
      throws Failure {
    // Closing first keeps at most one port open, even when reopening the same device.
    close();
    UsbSerialDriver driver = find(context, deviceName);
    UsbManager usb = manager(context);
    if (!usb.hasPermission(driver.getDevice())) throw new Failure("permission");
    UsbDeviceConnection connection = usb.openDevice(driver.getDevice());
    if (connection == null) throw new Failure("busy");

    // Only the first port of a multi-port adapter is used.
    UsbSerialPort chosen = driver.getPorts().get(0);
    try {
      chosen.open(connection);
      // Any parity string other than "even" or "odd" falls back to none; data bits other than 7
      // mean 8, and stop bits other than 2 mean 1.
      int par = "even".equals(parity) ? UsbSerialPort.PARITY_EVEN
          : "odd".equals(parity) ? UsbSerialPort.PARITY_ODD
          : UsbSerialPort.PARITY_NONE;
      chosen.setParameters(
          baudRate,
          dataBits == 7 ? UsbSerialPort.DATABITS_7 : UsbSerialPort.DATABITS_8,
          stopBits == 2 ? UsbSerialPort.STOPBITS_2 : UsbSerialPort.STOPBITS_1,
          par);
    } catch (IOException | UnsupportedOperationException failure) {
      // A refused interface claim is reported as "busy", distinct from other
      // open failures.
      try {
        chosen.close();
      } catch (IOException ignored) {
        // Releasing a port that never opened.
      }
      throw new Failure(claimFailed(failure) ? "busy" : "open_failed");
    }

    // Assert DTR/RTS. Optional — not every chip has the lines.
    try {
      chosen.setDTR(true);
      chosen.setRTS(true);
    } catch (IOException | UnsupportedOperationException ignored) {
      // No lines on this chip variant.
    }
    port = chosen;
  }

  /** Detects a failed interface claim from the driver's exception message. */
  static boolean claimFailed(Exception failure) {
    String message = failure.getMessage();
    // Case-insensitive substring test, so "Could not claim interface" counts; a null message never
    // does.
    return message != null && message.toLowerCase(Locale.ROOT).contains("claim");
  }

  private UsbSerialPort opened() throws Failure {
    if (port == null) throw new Failure("closed");
    return port;
  }

  /** Write one prompt, flushing any stale unsolicited readings first. */
  synchronized void write(byte[] bytes) throws Failure {
    UsbSerialPort line = opened();
    try {
      // Drain any backlog until the first quiet read window so the next
      // reply is first in the stream.
      byte[] drain = new byte[256];
      // Short 1 ms read windows end the drain at the first quiet gap; a steadily streaming scale
      // is drained for at most 100 ms.
      long quiet = System.currentTimeMillis() + 100;
      while (line.read(drain, 1) > 0 && System.currentTimeMillis() < quiet) {
        // Discarding on purpose.
      }
      line.write(bytes, 2000);
    } catch (IOException failure) {
      // After an I/O error the port is dropped, so later calls fail with "closed" until open is
      // called again.
      close();
      throw new Failure("closed");
    }
  }

  /**
   * Read until {@code frame} is complete or the timeout lapses, using short
   * driver read-windows so the overall deadline is honoured.
   */
  synchronized byte[] read(ScaleUsb.Frame frame) throws Failure {
    UsbSerialPort line = opened();
    ByteArrayOutputStream acc = new ByteArrayOutputStream();
    byte[] chunk = new byte[256];
    long deadline = System.currentTimeMillis() + frame.timeoutMs;
    try {
      // The deadline is checked before each 100 ms window, so the call can overrun by up to one
      // window. A timeout of zero or less fails with "timeout" without reading.
      while (System.currentTimeMillis() < deadline) {
        int read = line.read(chunk, 100);
        if (read > 0) acc.write(chunk, 0, read);
        // The whole buffer is re-checked on every pass, even when nothing new arrived.
        byte[] whole = ScaleUsb.complete(acc.toByteArray(), frame);
        if (whole != null) return whole;
      }
    } catch (IOException failure) {
      close();
      throw new Failure("closed");
    }
    throw new Failure("timeout");
  }

  synchronized void close() {
    if (port != null) {
      try {
        port.close();
      } catch (IOException ignored) {
        // Best-effort release.
      }
    }
    // Cleared even if the release throws, so close is safe to call repeatedly.
    port = null;
  }
}
