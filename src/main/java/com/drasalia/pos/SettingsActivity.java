/*
 * Builds the settings screen, which holds four independent controls. The controls are a language
 * picker whose stored choice is applied by attachBaseContext, and a server line whose disconnect
 * clears the web session, the stored server and the keep-alive service. The other two are an
 * update check reported through an Updater callback, and an optional release of device ownership.
 * Every way off the screen (Done, back, disconnect) goes through MainActivity.restart rather than
 * a plain finish.
 */
package com.drasalia.pos;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

/** Settings: language, server connection, version and updates, device-owner release. */
public class SettingsActivity extends Activity {

    @Override
    protected void attachBaseContext(Context base) {
        // Wrapping the base context here, before onCreate inflates anything, makes every resource
        // lookup use the stored language; recreate() after setLanguage depends on this to show the
        // new language.
        super.attachBaseContext(AppState.localized(base, AppState.language(base)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        AppState.limitWidth(findViewById(R.id.column), 560);

        RadioGroup languages = findViewById(R.id.languages);
        String current = AppState.language(this);
        int textColor = getColor(R.color.tv_text);
        // LANGUAGES and NATIVE_NAMES are read with the same index, so their entries must stay in
        // the same order.
        for (int i = 0; i < AppState.LANGUAGES.size(); i++) {
            String code = AppState.LANGUAGES.get(i);
            RadioButton radio = new RadioButton(this);
            radio.setId(View.generateViewId());
            radio.setText(AppState.NATIVE_NAMES[i]);
            radio.setTextColor(textColor);
            radio.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            // Converts 48 dp to pixels for the touch target; at density 2.0 the minimum height is
            // 96 px.
            radio.setMinHeight((int) (48 * getResources().getDisplayMetrics().density));
            radio.setButtonTintList(ColorStateList.valueOf(textColor));
            radio.setChecked(code.equals(current));
            radio.setOnClickListener(button -> {
                // Tapping the language already in use returns early, so it does not recreate the
                // screen for nothing.
                if (code.equals(AppState.language(this))) return;
                AppState.setLanguage(this, code);
                recreate(); // re-inflate in the new language
            });
            languages.addView(radio);
        }

        String server = AppState.server(this);
        TextView serverView = findViewById(R.id.server);
        // Show the server without its scheme.
        serverView.setText(server != null ? server.replaceFirst("^https?://", "")
                : getString(R.string.settings_not_connected));
        Button disconnect = findViewById(R.id.disconnect);
        // Disconnect is offered only while a server is stored; with none, the line above shows the
        // not-connected text instead.
        disconnect.setVisibility(server != null ? View.VISIBLE : View.GONE);
        disconnect.setOnClickListener(view -> new AlertDialog.Builder(this,
                android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(R.string.settings_disconnect)
                .setMessage(R.string.settings_disconnect_help)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.settings_disconnect_confirm, (dialog, which) -> {
                    // Clear the web session before forgetting the server.
                    WebStorage.getInstance().deleteAllData();
                    CookieManager.getInstance().removeAllCookies(null);
                    AppState.setServer(this, null);
                    TillAliveService.stop(this);
                    MainActivity.restart(this, null);
                })
                .show());

        TextView version = findViewById(R.id.version);
        version.setText(getString(R.string.settings_version, BuildConfig.VERSION_NAME));

        TextView updateStatus = findViewById(R.id.update_status);
        Button check = findViewById(R.id.check);
        check.setOnClickListener(view -> {
            check.setEnabled(false);
            updateStatus.setText(R.string.settings_checking);
            // The button is re-enabled for every status. "ready" formats the staged value into the
            // message, and any status not listed falls to the network-error text.
            Updater.get(this).check((status, staged) -> {
                check.setEnabled(true);
                switch (status) {
                    case "ready":
                        updateStatus.setText(getString(R.string.settings_update_ready, staged));
                        break;
                    case "up_to_date":
                        updateStatus.setText(R.string.settings_up_to_date);
                        break;
                    case "checking":
                        updateStatus.setText(R.string.settings_checking);
                        break;
                    default:
                        updateStatus.setText(R.string.error_network);
                        break;
                }
            });
        });

        // When the app is device owner, show that state and offer to release it.
        if (Updater.get(this).isDeviceOwner()) {
            findViewById(R.id.owner_note).setVisibility(View.VISIBLE);
            Button release = findViewById(R.id.owner_release);
            release.setVisibility(View.VISIBLE);
            release.setOnClickListener(view -> new AlertDialog.Builder(this,
                    android.R.style.Theme_DeviceDefault_Dialog_Alert)
                    .setMessage(R.string.settings_owner_release_help)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.settings_owner_release, (dialog, which) -> {
                        ((DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE))
                                .clearDeviceOwnerApp(getPackageName());
                        // recreate() re-inflates the layout and runs onCreate again, so
                        // isDeviceOwner is queried afresh and the owner controls are only shown
                        // again if ownership remains.
                        recreate(); // reflect the new state immediately
                    })
                    .show());
        }

        findViewById(R.id.done).setOnClickListener(view -> MainActivity.restart(this, null));
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed() is not called, so back never simply finishes this activity; it
        // restarts MainActivity the same way Done does.
        MainActivity.restart(this, null);
    }
}
