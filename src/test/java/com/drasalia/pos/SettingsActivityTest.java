/*
 * Robolectric tests of the settings screen: the language list, the paired server line,
 * disconnecting, the version and update check, releasing device ownership, and leaving the screen.
 * Every test opens the screen the way the launcher shortcut does, with the intent read from the
 * shortcuts XML named in MainActivity's metadata, so a change to that XML changes what all the
 * tests open. Dialogs are accepted through confirm, and leaving the screen is checked by
 * assertRestartsMain.
 */
package com.drasalia.pos;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * Namespace used to read the android: attributes of the shortcut's intent element.
     */
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshUpdater() throws Exception {
        // Runs before each test, so the update check below runs on the updater that Host.updater
        // sets up.
        Host.updater();
    }

    /** SettingsActivity as the launcher shortcut (MainActivity's android.app.shortcuts) starts it. */
    private ActivityController<SettingsActivity> open() throws Exception {
        // MainActivity's metadata holds the resource id of the shortcuts XML.
        ActivityInfo main = app.getPackageManager().getActivityInfo(
                new ComponentName(app, MainActivity.class), PackageManager.GET_META_DATA);
        // Parser events are skipped until the first intent element is reached.
        XmlResourceParser shortcut = app.getResources().getXml(main.metaData.getInt("android.app.shortcuts"));
        while (!"intent".equals(shortcut.getName())) shortcut.next();
        // The action and the explicit target class come from the intent element's attributes.
        Intent intent = new Intent(shortcut.getAttributeValue(ANDROID, "action")).setClassName(
                shortcut.getAttributeValue(ANDROID, "targetPackage"), shortcut.getAttributeValue(ANDROID, "targetClass"));
        // setup carries the activity through create, start and resume.
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup();
    }

    private static String text(SettingsActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Accepts the latest dialog, then runs the posted work so the confirmed action has finished
     * before the caller checks it.
     */
    private static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Leaving settings must start MainActivity with no pairing code and finish the settings
     * screen.
     */
    private void assertRestartsMain(SettingsActivity screen) {
        Intent restart = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertNull(restart.getStringExtra(MainActivity.EXTRA_CODE));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void languageListSwitchesLanguage() throws Exception {
        ActivityController<SettingsActivity> settings = open();
        SettingsActivity screen = settings.get();
        RadioGroup languages = screen.findViewById(R.id.languages);
        // Nine languages are listed; index 1 is English, checked for the current language.
        assertEquals(9, languages.getChildCount());
        RadioButton english = (RadioButton) languages.getChildAt(1);
        assertEquals("English", english.getText().toString());
        assertTrue(english.isChecked());
        // Choosing the current language keeps the same activity instance, so nothing is recreated.
        english.performClick();
        ShadowLooper.idleMainLooper();
        assertSame(screen, settings.get());
        // Choosing index 2 stores "de" and recreates the activity, so the controller now holds a
        // new instance.
        languages.getChildAt(2).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("de", AppState.language(app));
        assertNotSame(screen, settings.get());
    }

    @Test
    public void serverShownOrNotConnected() throws Exception {
        SettingsActivity unpaired = open().get();
        // With no server stored, the line reads "Not connected" and the disconnect button is
        // hidden.
        assertEquals("Not connected", text(unpaired, R.id.server));
        assertEquals(View.GONE, unpaired.findViewById(R.id.disconnect).getVisibility());
        AppState.setServer(app, "https://till.example:8443");
        SettingsActivity paired = open().get();
        // The server is shown as host and port, without the scheme.
        assertEquals("till.example:8443", text(paired, R.id.server));
        assertEquals(View.VISIBLE, paired.findViewById(R.id.disconnect).getVisibility());
    }

    @Test
    public void disconnectForgetsServerAndStopsTill() throws Exception {
        AppState.setServer(app, "https://till.example");
        // A cookie is set for the server so the cookie clearing on disconnect can be seen.
        CookieManager.getInstance().setCookie("https://till.example", "session=1");
        SettingsActivity screen = open().get();
        screen.findViewById(R.id.disconnect).performClick();
        confirm();
        // Disconnecting forgets the server, clears every cookie, stops TillAliveService and
        // restarts main.
        assertNull(AppState.server(app));
        assertFalse(CookieManager.getInstance().hasCookies());
        assertEquals(TillAliveService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertRestartsMain(screen);
    }

    @Test
    public void versionAndUpdateCheck() throws Exception {
        SettingsActivity screen = open().get();
        // The installed version name is 1.4.5.
        assertEquals("Version 1.4.5", text(screen, R.id.version));
        Button check = screen.findViewById(R.id.check);
        String[] expected = {"The app is up to date.", "Version 1.4.6 is ready to install.",
                "No connection to the server. Try again."};
        // Each code maps to expected[code - 10405]: 10405 matches the installed version and
        // reports up to date, 10406 is announced as 1.4.6 and becomes ready, and for 10407 the
        // server is set to port 1 on localhost, so the check cannot connect.
        for (int code = 10405; code <= 10407; code++) {
            try (ReleaseServer server = Host.release(code, null, "0a0b")) {
                if (code == 10407) AppState.setServer(app, "https://localhost:1");
                check.performClick();
                // The button stays disabled while a check runs, so waiting for it to be enabled
                // again waits for the result.
                assertFalse(check.isEnabled());
                assertEquals("Checking…", text(screen, R.id.update_status));
                Host.await(check::isEnabled);
                assertEquals(expected[code - 10405], text(screen, R.id.update_status));
            }
        }
    }

    /** The host's device-policy service: Robolectric's shadow cannot clear the device owner. */
    @Implements(DevicePolicyManager.class)
    public static class ReleasableOwner extends ShadowDevicePolicyManager {
        @Implementation
        protected void clearDeviceOwnerApp(String packageName) {
            // Clearing the owner empties it, so isDeviceOwnerApp turns false afterwards.
            setDeviceOwner(null);
        }
    }

    @Test
    @Config(shadows = ReleasableOwner.class)
    public void deviceOwnerCanBeReleased() throws Exception {
        // The admin receiver must require BIND_DEVICE_ADMIN and point to the device_admin XML.
        ActivityInfo admin = app.getPackageManager().getReceiverInfo(
                new ComponentName(app, AdminReceiver.class), PackageManager.GET_META_DATA);
        assertEquals(Manifest.permission.BIND_DEVICE_ADMIN, admin.permission);
        assertEquals(R.xml.device_admin, admin.metaData.getInt("android.app.device_admin"));

        SettingsActivity plain = open().get();
        // When the app is not device owner, the note and the release button are hidden.
        assertEquals(View.GONE, plain.findViewById(R.id.owner_note).getVisibility());
        assertEquals(View.GONE, plain.findViewById(R.id.owner_release).getVisibility());
        DevicePolicyManager policy = app.getSystemService(DevicePolicyManager.class);
        // The owner is set before the next open, so that screen shows the note and the release
        // button.
        shadowOf(policy).setDeviceOwner(new ComponentName(app, AdminReceiver.class));
        ActivityController<SettingsActivity> settings = open();
        assertEquals(View.VISIBLE, settings.get().findViewById(R.id.owner_note).getVisibility());
        settings.get().findViewById(R.id.owner_release).performClick();
        confirm();
        // After the release is confirmed, the app is no longer owner and the same screen hides the
        // button without being reopened.
        assertFalse(policy.isDeviceOwnerApp(app.getPackageName()));
        assertEquals(View.GONE, settings.get().findViewById(R.id.owner_release).getVisibility());
    }

    @Test
    public void doneAndBackRestartMain() throws Exception {
        SettingsActivity done = open().get();
        done.findViewById(R.id.done).performClick();
        assertRestartsMain(done);
        SettingsActivity back = open().get();
        // Back leads to the same restart of main as the Done button.
        back.onBackPressed();
        assertRestartsMain(back);
    }
}
