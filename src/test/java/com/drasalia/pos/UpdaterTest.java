/*
 * Robolectric tests of the Updater: manual and automatic checks, the prompt and snooze for a
 * required release, installing through the system installer or the unknown-sources setting, silent
 * install as device owner with a retry, refused downloads, and cleanup of old files. Each test
 * serves a release through Host.release with a version code, an optional minimum supported code
 * and a third argument, against an installed code of 10405. The check helper records the result
 * and the version name from the callback. Scheduled work is driven by moving the main looper
 * clock, and background work is awaited with Host.await.
 */
package com.drasalia.pos;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.provider.Settings;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Rebuilt before each test by freshUpdater; status and version are written by the callback in
     * check.
     */
    private Updater updater;
    private String status;
    private String version;

    @Before
    public void freshUpdater() throws Exception {
        updater = Host.updater();
    }

    private void check() {
        // Cleared so the wait ends on this check's result, not on an earlier one.
        status = null;
        updater.check((result, staged) -> {
            status = result;
            version = staged;
        });
        Host.await(() -> status != null);
    }

    private static void idleMinutes(int minutes) {
        // Moves the looper clock so timers scheduled within that many minutes run.
        ShadowLooper.idleMainLooper(minutes, TimeUnit.MINUTES);
    }

    @Test
    public void manualCheck() throws Exception {
        try (ReleaseServer server = Host.release(10405, null, "0a0b")) {
            check();
            // A release with the installed code 10405 reports up_to_date.
            assertEquals("up_to_date", status);
        }
        try (ReleaseServer server = Host.release(10406, null, "0a0b")) {
            check();
            assertEquals("ready", status);
            assertEquals("1.4.6", version);
            // A ready release stores its APK at the path Host.apk gives for its code.
            assertEquals(Host.apk(10406), updater.ready().file);
            assertTrue(Host.apk(10406).isFile());
        }
    }

    @Test
    public void automaticCheckAfterStart() throws Exception {
        try (ReleaseServer server = Host.release(10406, null, "0a0b")) {
            Host.start();
            // Fifteen seconds of looper time after start are enough for the automatic check to
            // begin; the download then finishes in the background.
            ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
            Host.await(() -> updater.ready() != null);
            assertEquals(10406, updater.ready().code);
        }
    }

    @Test
    public void promptAfterIdleAndLaterSnoozesRequiredRelease() throws Exception {
        // The minimum supported code 10406 is above the installed 10405, so this release is
        // required.
        try (ReleaseServer server = Host.release(10406, 10406, "0a0b")) {
            ActivityController<MainActivity> main = Host.launch(new Intent(app, MainActivity.class));
            idleMinutes(1);
            Host.await(() -> updater.ready() != null);
            idleMinutes(3);
            // Four minutes after launch there is no prompt yet; by six minutes UpdateActivity has
            // been started.
            assertNull(shadowOf(main.get()).getNextStartedActivity());
            idleMinutes(2);
            Intent prompt = shadowOf(main.get()).getNextStartedActivity();
            assertEquals(UpdateActivity.class.getName(), prompt.getComponent().getClassName());
            shadowOf(main.get()).clearNextStartedActivities();

            ActivityController<UpdateActivity> update = Robolectric.buildActivity(UpdateActivity.class, prompt).setup();
            // The required notice shows because of the minimum supported code.
            assertEquals(View.VISIBLE, update.get().findViewById(R.id.required).getVisibility());
            update.get().findViewById(R.id.later).performClick();
            assertTrue(update.get().isFinishing());
            update.pause().stop().destroy();
            // Main comes back to the foreground; the snooze then keeps the prompt away for the
            // next 14 minutes.
            main.pause().resume();
            idleMinutes(14);
            assertNull(shadowOf(main.get()).getNextStartedActivity());
            // The snooze runs on the wall clock, which the looper does not move: end it by hand.
            SharedPreferences prefs = app.getSharedPreferences("drasalia_updates", Context.MODE_PRIVATE);
            // snooze_until is a wall-clock time, so the time left must be over 14 minutes and at
            // most SNOOZE_REQUIRED_MS.
            long left = prefs.getLong("snooze_until", 0) - System.currentTimeMillis();
            assertTrue(left > 14 * 60_000 && left <= Updater.SNOOZE_REQUIRED_MS);
            // Setting it to 0 ends the snooze, and one more minute brings the prompt back.
            prefs.edit().putLong("snooze_until", 0).apply();
            idleMinutes(1);
            assertNotNull(shadowOf(main.get()).getNextStartedActivity());
        }
    }

    @Test
    public void installOrAllowUnknownSources() throws Exception {
        // With no ready release, UpdateActivity finishes at once.
        assertTrue(Robolectric.buildActivity(UpdateActivity.class).setup().get().isFinishing());
        try (ReleaseServer server = Host.release(10406, null, "0a0b")) {
            check();
            // While the app may not request installs, Install reveals the allow button, which
            // opens that setting for this package.
            shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
            UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class).setup().get();
            assertEquals(View.GONE, update.findViewById(R.id.required).getVisibility());
            update.findViewById(R.id.install).performClick();
            View allow = update.findViewById(R.id.allow);
            assertEquals(View.VISIBLE, allow.getVisibility());
            allow.performClick();
            Intent settings = shadowOf(update).getNextStartedActivity();
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
            assertEquals("package:com.drasalia.pos", settings.getDataString());

            // Once installs are allowed, Install opens a view intent whose URI comes from the
            // app's file provider.
            shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
            update.findViewById(R.id.install).performClick();
            Intent installer = shadowOf(update).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, installer.getAction());
            assertEquals("com.drasalia.pos.fileprovider", installer.getData().getAuthority());
        }
    }

    @Test
    public void silentInstallAsDeviceOwner() throws Exception {
        try (ReleaseServer server = Host.release(10406, null, "0a0b")) {
            // As device owner the updater installs through PackageInstaller; committed counts
            // finished sessions.
            shadowOf(app.getSystemService(DevicePolicyManager.class))
                    .setDeviceOwner(new ComponentName(app, AdminReceiver.class));
            PackageInstaller installer = app.getPackageManager().getPackageInstaller();
            int[] committed = new int[1];
            installer.registerSessionCallback(new PackageInstaller.SessionCallback() {
                public void onCreated(int id) {}
                public void onBadgingChanged(int id) {}
                public void onActiveChanged(int id, boolean active) {}
                public void onProgressChanged(int id, float progress) {}
                public void onFinished(int id, boolean success) {
                    committed[0]++;
                }
            });
            Host.start();
            idleMinutes(1);
            Host.await(() -> updater.ready() != null);
            idleMinutes(8);
            // After nine minutes nothing has been committed; by eleven minutes one session has.
            assertEquals(0, committed[0]);
            idleMinutes(2);
            Host.await(() -> committed[0] == 1);

            Intent status = new Intent(Updater.ACTION_STATUS).setPackage(app.getPackageName());
            // A failure status leads to a second commit within eleven more minutes.
            app.sendBroadcast(status.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE));
            idleMinutes(11);
            Host.await(() -> committed[0] == 2);

            Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
            // A status asking for user action starts the confirm intent carried in EXTRA_INTENT.
            app.sendBroadcast(status.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                    .putExtra(Intent.EXTRA_INTENT, confirm));
            ShadowLooper.idleMainLooper();
            assertEquals(confirm.getAction(), shadowOf(app).getNextStartedActivity().getAction());
        }
    }

    @Test
    public void badDownloadIsDroppedAndPausesAutomaticChecks() throws Exception {
        try (ReleaseServer server = Host.release(10406, null, "0a0b")) {
            File updates = Host.apk(10406).getParentFile();
            // The hash and size were taken when the server started, so a rewritten file fails the
            // check and leaves nothing in the updates folder.
            Files.write(server.release.toPath(), "apk 104060".getBytes());
            check();
            assertEquals("error", status);
            Files.write(server.release.toPath(), "apk 10407".getBytes());
            check();
            assertEquals("error", status);
            assertEquals(0, updates.list().length);

            // Content that matches again is written, but a check with a null callback finishes
            // without a ready release after the earlier failures; the private checking flag shows
            // when it is done.
            Files.write(server.release.toPath(), "apk 10406".getBytes());
            Field checking = Updater.class.getDeclaredField("checking");
            checking.setAccessible(true);
            updater.check(null);
            Host.await(() -> {
                try {
                    return !checking.getBoolean(updater);
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            });
            assertNull(updater.ready());
            // A check with a callback still downloads the release.
            check();
            assertEquals("ready", status);
        }
    }

    @Test
    public void otherSigningCertificateIsRefused() throws Exception {
        // With the third argument "0c0d" in place of "0a0b", the check fails and no APK is kept.
        try (ReleaseServer server = Host.release(10406, null, "0c0d")) {
            check();
            assertEquals("error", status);
            assertFalse(Host.apk(10406).exists());
        }
    }

    @Test
    public void cleanKeepsOnlyNewerReleases() throws Exception {
        // The updates folder is the parent of any APK path Host.apk returns.
        File updates = Host.apk(0).getParentFile();
        updates.mkdirs();
        for (String name : new String[]{"drasalia-pos-10404.apk", "drasalia-pos-10405.apk",
                "drasalia-pos-10406.apk", "drasalia-pos-10407.part"}) {
            new File(updates, name).createNewFile();
        }
        // start removes the APKs at or below the installed 10405 and the .part file, leaving only
        // the 10406 APK.
        updater.start();
        Host.await(() -> updates.list().length == 1);
        assertEquals("drasalia-pos-10406.apk", updates.list()[0]);
    }
}
