package com.drasalia.pos;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

import java.util.function.BooleanSupplier;

/** Starts MainActivity as the launcher does and talks to the plugin as the page does. */
final class Host {
    private static int callbacks;

    static MainActivity start(Intent intent) {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "137.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static WebView webView(MainActivity activity) {
        return activity.getBridge().getWebView();
    }

    static String url(MainActivity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    /** Posts a plugin call and returns the bridge's answer to it. */
    static String call(MainActivity activity, String method, String options) {
        String id = "c" + (++callbacks);
        MessageHandler bridge = (MessageHandler) shadowOf(webView(activity)).getJavascriptInterface("androidBridge");
        bridge.postMessage("{type:'message',callbackId:'" + id + "',pluginId:'DrasaliaDevice',methodName:'"
                + method + "',options:" + options + "}");
        String[] answer = new String[1];
        await(() -> {
            String js = shadowOf(webView(activity)).getLastEvaluatedJavascript();
            answer[0] = js;
            return js != null && js.contains("\"callbackId\":\"" + id + "\"");
        });
        return answer[0];
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
