/*
 * Robolectric tests of the till connection. The startTill call from the page stores the token and
 * language and starts TillAliveService, which runs in the foreground. TillBeat then posts beats to
 * ReleaseServer's beat endpoint; the order count it gets back raises a notification only while
 * MainActivity.onScreen is false, and the language in the answer replaces the stored one. A
 * refused beat clears the token and stops the service. MainActivity.onScreen is static, so it is
 * reset after each test.
 */
package com.drasalia.pos;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TillTest {
    /**
     * Uses each special character that validToken accepts: dash, underscore, dot and tilde.
     */
    private static final String TOKEN = "till-token_0123456789.~";
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void offScreen() {
        // The static flag would otherwise carry into the next test.
        MainActivity.onScreen = false;
    }

    private Intent stoppedService() {
        // The array holds the result, because the lambda cannot assign a local variable.
        Intent[] stopped = new Intent[1];
        Host.await(() -> (stopped[0] = shadowOf(app).getNextStoppedService()) != null);
        return stopped[0];
    }

    @Test
    public void startTillRunsServiceAndAsksForBatteryOnce() throws Exception {
        try (ReleaseServer server = Host.release(10405, null, "0a0b")) {
            // The server accepts only beats that carry this token as a Bearer header.
            server.tillToken = TOKEN;
            MainActivity activity = Host.start();
            // The argument is a script object literal; the JSON result reports success.
            assertTrue(Host.call(activity, "startTill", "{token:'" + TOKEN + "',lang:'de'}").contains("\"success\":true"));
            assertEquals(TOKEN, AppState.tillToken(app));
            assertEquals("de", AppState.tillLanguage(app));
            assertEquals(TillAliveService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
            // setupService runs the service's start, which must post the "connected" foreground
            // notification.
            TillAliveService service = Robolectric.setupService(TillAliveService.class);
            Notification running = shadowOf(service).getLastForegroundNotification();
            assertEquals("Till is connected", running.extras.getString(Notification.EXTRA_TITLE));

            // 4103 is the request code of the notification permission request.
            assertEquals(4103, shadowOf(activity).getLastRequestedPermission().requestCode);
            String[] asked = {Manifest.permission.POST_NOTIFICATIONS};
            int[] denied = {PackageManager.PERMISSION_DENIED};
            shadowOf(activity).clearNextStartedActivities();
            // Even when notifications are denied, the first result asks once to ignore battery
            // optimizations.
            activity.onRequestPermissionsResult(4103, asked, denied);
            assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    shadowOf(activity).getNextStartedActivity().getAction());
            // A second denial starts nothing, so the battery request is made only once.
            activity.onRequestPermissionsResult(4103, asked, denied);
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }

    @Test
    public void beatNotifiesNewOrdersOnlyOffScreen() throws Exception {
        try (ReleaseServer server = Host.release(10405, null, "0a0b")) {
            server.tillToken = TOKEN;
            // The beat's answer of "tr" must replace the stored till language.
            server.tillLanguage = "tr";
            server.orders.set(2);
            AppState.setTillToken(app, TOKEN);
            Robolectric.setupService(TillAliveService.class);
            NotificationManager notifications = app.getSystemService(NotificationManager.class);
            // The first beat runs in the background, so the test waits for its notification.
            Host.await(() -> shadowOf(notifications).getNotification(TillBeat.ORDERS_NOTIFICATION) != null);
            assertEquals("Orders waiting: 2", shadowOf(notifications).getNotification(TillBeat.ORDERS_NOTIFICATION)
                    .extras.getString(Notification.EXTRA_TEXT));
            assertEquals("tr", AppState.tillLanguage(app));

            // The notification is cancelled so that the later assertNull shows no new one was
            // posted.
            notifications.cancel(TillBeat.ORDERS_NOTIFICATION);
            MainActivity.onScreen = true;
            server.orders.set(5);
            server.tillLanguage = "fr";
            // The next beat is posted only after the first one's connection closes: keep moving
            // the clock until it has run.
            Host.await(() -> {
                // Each poll moves the clock by one beat interval until the beat answering "fr" has
                // run.
                ShadowLooper.idleMainLooper(TillBeat.EVERY_MS, TimeUnit.MILLISECONDS);
                return "fr".equals(AppState.tillLanguage(app));
            });
            // The beat ran, as the new language shows, but with the activity on screen its five
            // orders raise no notification.
            assertNull(shadowOf(notifications).getNotification(TillBeat.ORDERS_NOTIFICATION));
        }
    }

    @Test
    public void refusedTokenIsClearedAndServiceStops() throws Exception {
        // With no tillToken set, the server answers 401 to every beat, so the service stops and
        // the stored token is cleared.
        try (ReleaseServer server = Host.release(10405, null, "0a0b")) {
            AppState.setTillToken(app, TOKEN);
            Robolectric.setupService(TillAliveService.class);
            assertEquals(TillAliveService.class.getName(), stoppedService().getComponent().getClassName());
            assertNull(AppState.tillToken(app));
        }
    }

    @Test
    public void invalidTokenIsRefused() {
        MainActivity activity = Host.start();
        // A token with spaces is refused with bad_token; nothing is stored, no service starts and
        // no permission is asked.
        assertTrue(Host.call(activity, "startTill", "{token:'till token 0123456789'}").contains("\"code\":\"bad_token\""));
        assertNull(AppState.tillToken(app));
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // Valid tokens are 16 to 256 characters of letters, digits, dash, underscore, dot and
        // tilde: 8 characters times 32 is 256 and passes, while 257 characters or a slash fails.
        assertFalse(TillBeat.validToken(null));
        assertFalse(TillBeat.validToken("a".repeat(15)));
        assertTrue(TillBeat.validToken("a".repeat(16)));
        assertTrue(TillBeat.validToken("Az09-_.~".repeat(32)));
        assertFalse(TillBeat.validToken("a".repeat(257)));
        assertFalse(TillBeat.validToken("a".repeat(15) + "/"));
    }
}
