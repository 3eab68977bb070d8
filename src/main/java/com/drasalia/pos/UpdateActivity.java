/*
 * Shows the prompt for the update that Updater has ready, or closes at once when nothing is ready.
 * Install opens the installer when installs are allowed. Otherwise it reveals a button leading to
 * this app's unknown-sources setting, and the user then taps Install again. Later and Back both
 * snooze the update. Resume, pause, touches and keys are all reported to Updater.
 */
package com.drasalia.pos;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/** Zaproszenie do instalacji gotowej aktualizacji: Instaluj, Zezwól (nieznane źródła), Później. */
public class UpdateActivity extends Activity {

    @Override
    protected void attachBaseContext(Context base) {
        // Texts follow the language of the system dialogs.
        super.attachBaseContext(AppState.localized(base, AppState.deviceScreenLanguage(base)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Updater updater = Updater.get(this);
        Updater.Release release = updater.ready();
        // No ready release: the activity finishes before any layout is set.
        if (release == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_update);
        ((TextView) findViewById(R.id.body)).setText(getString(R.string.update_body, release.version));
        // The notice that the update is required shows only for required releases.
        findViewById(R.id.required).setVisibility(release.required ? View.VISIBLE : View.GONE);
        View allow = findViewById(R.id.allow);
        findViewById(R.id.install).setOnClickListener(view -> {
            if (updater.canInstall()) {
                updater.openInstaller(this);
            } else {
                // The allow button stays hidden until an install attempt is refused.
                allow.setVisibility(View.VISIBLE);
            }
        });
        // The package: URI opens the setting for this app rather than the general list.
        allow.setOnClickListener(view -> startActivity(new Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName()))));
        findViewById(R.id.later).setOnClickListener(view -> later());
    }

    private void later() {
        // Snoozes first, so Updater knows about the postponement before the prompt closes.
        Updater.get(this).snooze();
        finish();
    }

    @Override
    public void onBackPressed() {
        // super is not called, so Back never just closes the prompt without snoozing.
        later();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Updater is told when the prompt is in front and when it leaves.
        Updater.get(this).onForeground(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Updater.get(this).onBackground();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch and key counts as activity before normal dispatch.
        Updater.get(this).touched();
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Updater.get(this).touched();
        return super.dispatchKeyEvent(event);
    }
}
