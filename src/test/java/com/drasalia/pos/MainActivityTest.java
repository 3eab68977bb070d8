/*
 * Robolectric tests of the main activity: which page it opens with and without a paired server,
 * how a pairing code is passed, how Back is handled with the page, and the warning for an old
 * WebView. Each test starts the activity through Host and reads results from Robolectric shadows.
 * The paired server comes from AppState, so a test must store it before starting the activity.
 */
package com.drasalia.pos;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.webkit.ValueCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebSettings;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void unpairedStartOpensHomeServer() {
        // With no server stored, the activity opens the home origin with no path.
        assertEquals("https://pos.example", Host.url(Host.start()));
    }

    @Test
    public void pairedStartOpensDevicePageWithCodeOnce() {
        // Pairing is read when the activity starts, so the server is stored first.
        AppState.setServer(app, "https://till.example");
        Intent intent = new Intent(app, MainActivity.class).putExtra(MainActivity.EXTRA_CODE, "012345");
        MainActivity first = Host.start(intent);
        assertEquals("https://till.example/device?lang=en&code=012345", Host.url(first));
        // Navigation is allowed only to the paired host, given without scheme or port.
        assertArrayEquals(new String[]{"till.example"}, first.getBridge().getConfig().getAllowNavigation());
        // The same intent started a second time opens the device page without the code, so the
        // code is sent only once.
        assertEquals("https://till.example/device?lang=en", Host.url(Host.start(intent)));
        intent.putExtra(MainActivity.EXTRA_CODE, "12345");
        // A five-digit code is not sent either.
        assertEquals("https://till.example/device?lang=en", Host.url(Host.start(intent)));
    }

    @Test
    public void backAsksPageThenToastThenCloses() {
        MainActivity activity = Host.start();
        // Three seconds of looper time run before Back is pressed.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        activity.getOnBackPressedDispatcher().onBackPressed();
        // Back first asks the page through its script function and waits for the answer in the
        // callback.
        assertTrue(shadowOf(Host.webView(activity)).getLastEvaluatedJavascript().contains("window.drasaliaBack()"));
        ValueCallback<String> page = shadowOf(Host.webView(activity)).getLastEvaluatedJavascriptCallback();
        // An answer of "true" means the page used Back itself, so no toast is shown.
        page.onReceiveValue("true");
        assertEquals(0, ShadowToast.shownToastCount());
        // The first "false" only warns with a toast and leaves the activity open.
        page.onReceiveValue("false");
        assertEquals("Press Back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // Once 2.5 seconds have passed, the next "false" warns again instead of closing; a "false"
        // right after that one closes the activity.
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        page.onReceiveValue("false");
        assertFalse(activity.isFinishing());
        page.onReceiveValue("false");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void oldWebViewWarnsWithStoreLink() {
        // A Chrome 120 user agent raises no dialog.
        ShadowWebSettings.setDefaultUserAgent("Mozilla/5.0 (Linux; Android 10) Chrome/120.0.6099.43 Mobile");
        Host.start();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // A Chrome 110 user agent raises the warning, so the limit lies between these two major
        // versions.
        ShadowWebSettings.setDefaultUserAgent("Mozilla/5.0 (Linux; Android 10) Chrome/110.0.5481.153 Mobile");
        MainActivity activity = Host.start();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The positive button opens the store page for the WebView package.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("market://details?id=com.google.android.webview",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
