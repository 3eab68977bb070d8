/*
 * Helpers for the Robolectric tests. launch() brings MainActivity up through setup(), and call()
 * posts a Capacitor message to the WebView's androidBridge interface. call() then waits, through
 * await(), until the evaluated JavaScript carries that call's callbackId. updater() and release()
 * clear the Updater singleton and prepare a release server, package signatures and archive info
 * for the update tests.
 */
package com.drasalia.pos;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** Starts MainActivity as the launcher does and talks to the plugin as the page does. */
final class Host {
    /**
     * A static counter gives each call its own callbackId for the whole test run.
     */
    private static int callbacks;

    static ActivityController<MainActivity> launch(Intent intent) {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "137.0.0.0";
        // A current WebView package is registered before setup, since Robolectric has none of its
        // own.
        ShadowWebView.setCurrentWebViewPackage(webView);
        // setup() takes the activity through create, start and resume.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static MainActivity start(Intent intent) {
        return launch(intent).get();
    }

    static MainActivity start() {
        return start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    static WebView webView(MainActivity activity) {
        return activity.getBridge().getWebView();
    }

    static String url(MainActivity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    /** Posts a plugin call and returns the bridge's answer to it. */
    static String call(MainActivity activity, String method, String options) {
        // The unique id is what the answer is matched on.
        String id = "c" + (++callbacks);
        MessageHandler bridge = (MessageHandler) shadowOf(webView(activity)).getJavascriptInterface("androidBridge");
        bridge.postMessage("{type:'message',callbackId:'" + id + "',pluginId:'DrasaliaDevice',methodName:'"
                + method + "',options:" + options + "}");
        String[] answer = new String[1];
        await(() -> {
            // Only the last evaluated script is checked, so each call is awaited before the next
            // is posted.
            answer[0] = shadowOf(webView(activity)).getLastEvaluatedJavascript();
            return answer[0] != null && answer[0].contains("\"callbackId\":\"" + id + "\"");
        });
        return answer[0];
    }

    /** Runs the main looper a task at a time until the condition holds; fails after 10 s. */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // When the looper is idle, short sleeps leave time for pool threads to post their
            // answers.
            if (main.isIdle()) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            } else {
                // One task at a time, so the condition is checked between tasks.
                main.runOneTask();
            }
        }
    }

    /** A fresh Updater: the singleton would otherwise outlive the test in the sandbox. */
    static Updater updater() throws Exception {
        // The private static field is cleared by reflection, so get() builds a new instance.
        Field instance = Updater.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return Updater.get(RuntimeEnvironment.getApplication());
    }

    static SigningInfo signer(String certificate) {
        SigningInfo info = new SigningInfo();
        shadowOf(info).setSignatures(new Signature[]{new Signature(certificate)});
        return info;
    }

    /** The app paired with a stand-in server offering a release signed with the given certificate
     *  (the app's own is "0a0b"); the device's package parser is the host's. */
    static ReleaseServer release(int code, Integer minSupported, String certificate) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The file holds "apk <code>", so releases with different codes have different contents.
        File file = File.createTempFile("release", ".apk");
        Files.write(file.toPath(), ("apk " + code).getBytes());
        // The version name comes from the code, for example 10412 gives "1.4.12".
        ReleaseServer server = new ReleaseServer(file, "1.4." + (code - 10400), code, minSupported);
        AppState.setServer(app, server.origin());
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // The installed app's own signature is "0a0b"; a release signed the same way matches it.
        pm.getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signer("0a0b");
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.setLongVersionCode(code);
        archive.signingInfo = signer(certificate);
        // The archive info is registered under the path where Updater saves the download, so
        // parsing that file gives this code and certificate.
        pm.setPackageArchiveInfo(apk(code).getAbsolutePath(), archive);
        return server;
    }

    /** Where Updater keeps the release with this code. */
    static File apk(int code) {
        // The file name carries the version code, under updates/ in the app's files dir.
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "updates/drasalia-pos-" + code + ".apk");
    }
}
