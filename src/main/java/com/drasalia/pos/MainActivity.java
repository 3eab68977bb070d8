/*
 * Hosts the app's web interface in the bridge WebView and sets up the device around it. When
 * AppState holds a paired till server, onCreate builds a bridge config before the bridge exists
 * that opens the server's /device page and allows navigation only to that host. Resume, pause and
 * every touch or key are passed to Updater, and immersive mode is reapplied on resume and on
 * regaining focus. Back is first offered to the page's window.drasaliaBack, and the activity only
 * closes on a second press within two seconds. openServer and restart save the new server and
 * relaunch the activity in a fresh task, optionally carrying a pairing code.
 */
package com.drasalia.pos;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.CapConfig;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends BridgeActivity {

    /** Minimalna wersja głównego WebView (Chrome); starsza wywołuje ostrzeżenie. */
    static final int MIN_WEBVIEW = 111;

    /** Sześciocyfrowy kod parowania z intentu — trafia do /device. */
    static final String EXTRA_CODE = "code";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The plugin and the config field must be set before super.onCreate, which builds the
        // bridge from them.
        registerPlugin(DrasaliaDevicePlugin.class);
        // Null when nothing is paired or the stored address is not https with a host; the config
        // is then left unset and the bridge keeps its own configuration.
        String server = AppState.server(this);
        if (server != null) {
            String code = getIntent().getStringExtra(EXTRA_CODE);
            String start = server + "/device?lang=" + AppState.language(this)
                    + (code != null && code.matches("\\d{6}") ? "&code=" + code : "");

            // Navigation is allowed only to the paired server's host name.
            config = new CapConfig.Builder(this)
                    .setServerUrl(start)
                    .setAllowNavigation(new String[]{Uri.parse(server).getHost()})
                    // Mixed content wyłączony.
                    .setAllowMixedContent(false)
                    // Obsługa <input capture>.
                    .setCaptureInput(true)
                    // Kolor tła pod WebView.
                    .setBackgroundColor("#0C0D0F")
                    .setPluginsConfiguration(darkBars())
                    // Logi WebView (console.*) wyłączone.
                    .setLoggingEnabled(false)
                    .create();
            // Kod zużyty — rotacja/wznowienie nie mają go ponawiać w URL-u.
            getIntent().removeExtra(EXTRA_CODE);
        }
        super.onCreate(savedInstanceState);
        // The bridge or its WebView may be missing after super.onCreate, so settings are applied
        // only when both exist.
        if (getBridge() != null && getBridge().getWebView() != null) {
            // Odtwarzanie multimediów bez gestu użytkownika.
            getBridge().getWebView().getSettings().setMediaPlaybackRequiresUserGesture(false);
            // Systemowa skala czcionki nie zmienia rozmiaru tekstu strony.
            getBridge().getWebView().getSettings().setTextZoom(100);
            keepRendererAlive(getBridge().getWebView());
        }
        // Runs on every onCreate, including each restart after a server change.
        Updater.get(this).start();
        handleBack();
        warnOldWebView();
    }

    /** Wysoki priorytet renderera WebView, także gdy okno nie jest widoczne. */
    static void keepRendererAlive(WebView webView) {
        // setRendererPriorityPolicy exists from API 26; older devices skip it. Passing false keeps
        // the priority even when the window is hidden.
        if (Build.VERSION.SDK_INT >= 26) {
            webView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false);
        }
    }

    /**
     * Jednorazowa prośba o wyłączenie optymalizacji baterii dla aplikacji.
     */
    void askBatteryOnce() {
        // The asked_battery flag lives in the same preferences file as AppState.
        var prefs = getSharedPreferences(AppState.PREFS, MODE_PRIVATE);
        if (prefs.getBoolean("asked_battery", false)) return;
        android.os.PowerManager pm =
                (android.os.PowerManager) getSystemService(POWER_SERVICE);
        // An app already exempt is not asked and the flag stays unset, so it is asked again if the
        // exemption is later removed.
        if (pm == null || pm.isIgnoringBatteryOptimizations(getPackageName())) return;
        // The flag is saved before any screen opens, so even when both intents fail the prompt
        // never repeats.
        prefs.edit().putBoolean("asked_battery", true).apply();
        // Gdy bezpośrednia prośba jest niedostępna, otwieramy listę optymalizacji.
        try {
            startActivity(new Intent(
                    android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + getPackageName())));
        } catch (RuntimeException ignored) {
            try {
                startActivity(new Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
            } catch (RuntimeException ignoredToo) {
                // Brak obu ekranów ustawień — prośby nie ponawiamy.
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the result for request code 4103 leads on to the battery prompt.
        if (requestCode == 4103) askBatteryOnce();
    }

    /** Główna wersja Chrome/WebView z user agenta; 0, gdy jej brak. */
    static int webViewMajor(String userAgent) {
        // Example: a user agent containing Chrome/110.0.5481.153 gives 110; a null agent or one
        // without Chrome/ gives 0.
        final Matcher matcher = Pattern.compile("Chrome/(\\d+)").matcher(
                userAgent == null ? "" : userAgent);
        return matcher.find() ? Integer.parseInt(matcher.group(1)) : 0;
    }

    /** Ostrzeżenie o zbyt starym WebView z odnośnikiem do sklepu; nie blokuje pracy. */
    private void warnOldWebView() {
        final String userAgent;
        try {
            userAgent = WebSettings.getDefaultUserAgent(this);
        } catch (RuntimeException ignored) {
            return;
        }
        final int major = webViewMajor(userAgent);
        // An unknown version (0) shows nothing; 110 shows the warning, while 111 and above do not.
        if (major == 0 || major >= MIN_WEBVIEW) return;
        // Dialog texts use the restaurant screen language, falling back to the device UI language.
        final Context ui = AppState.localized(this, AppState.deviceScreenLanguage(this));
        new AlertDialog.Builder(this)
                .setTitle(ui.getString(R.string.webview_old_title))
                .setMessage(ui.getString(R.string.webview_old_text,
                        String.valueOf(major), String.valueOf(MIN_WEBVIEW)))
                .setCancelable(false)
                .setPositiveButton(ui.getString(R.string.webview_old_update), (dialog, which) -> openWebViewStore())
                .setNegativeButton(ui.getString(R.string.webview_old_continue), (dialog, which) -> dialog.dismiss())
                .show();
    }

    private void openWebViewStore() {
        try {
            // The store app link is tried first, then the web page; if neither can be handled,
            // nothing happens.
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.google.android.webview")));
        } catch (ActivityNotFoundException ignored) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                        "https://play.google.com/store/apps/details?id=com.google.android.webview")));
            } catch (ActivityNotFoundException ignoredToo) {
            }
        }
    }

    /** Wstecz najpierw trafia do strony (window.drasaliaBack); gdy strona go nie obsłuży,
     *  drugi Wstecz w ciągu 2 s zamyka aktywność. */
    private long lastBack = 0;

    private void handleBack() {
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Without a WebView there is no page to ask, so the double-press exit applies
                // directly.
                if (getBridge() == null || getBridge().getWebView() == null) {
                    pressAgainToExit();
                    return;
                }
                // The callback gets the script result as a JSON string, so only a truthy return
                // from drasaliaBack yields "true"; a missing function, a falsy return or an
                // exception all fall through to the exit logic.
                getBridge().getWebView().evaluateJavascript(
                        "(function(){try{return !!(window.drasaliaBack&&window.drasaliaBack());}catch(e){return false;}})()",
                        result -> {
                            if (!"true".equals(result)) pressAgainToExit();
                        });
            }
        });
    }

    private void pressAgainToExit() {
        long now = SystemClock.elapsedRealtime();
        // Example: a press at 10000 ms shows the toast and records the time; another at 11500 ms
        // (1500 < 2000) finishes the activity, while one at 12500 ms would show the toast again.
        if (now - lastBack < 2000) {
            finish();
        } else {
            lastBack = now;
            Context ui = AppState.localized(this, AppState.deviceScreenLanguage(this));
            Toast.makeText(this, ui.getResources().getString(R.string.back_again_to_exit),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /** Konfiguracja pluginu SystemBars: styl DARK. */
    private static org.json.JSONObject darkBars() {
        // If building the JSON fails, an empty object is returned and the SystemBars plugin gets
        // no style.
        try {
            return new org.json.JSONObject()
                    .put("SystemBars", new org.json.JSONObject().put("style", "DARK"));
        } catch (org.json.JSONException ignored) {
            return new org.json.JSONObject();
        }
    }

    /** Czy MainActivity jest na pierwszym planie. */
    static volatile boolean onScreen = false;

    @Override
    public void onResume() {
        super.onResume();
        // Static and volatile so code outside the activity's own thread can read the foreground
        // state.
        onScreen = true;
        applyImmersive();
        Updater.get(this).onForeground(this);
    }

    /** Pełny ekran przez WindowInsetsController; paski pojawiają się chwilowo po
     *  przesunięciu od krawędzi. */
    void applyImmersive() {
        WindowInsetsControllerCompat insets =
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        // The setting is read fresh each time, so a change in settings takes effect on the next
        // resume or focus gain.
        if (AppState.immersive(this)) {
            insets.setSystemBarsBehavior(
                    WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            // With transient behaviour, a swipe from the edge shows the bars briefly without
            // leaving immersive mode.
            insets.hide(WindowInsetsCompat.Type.systemBars());
        } else {
            insets.show(WindowInsetsCompat.Type.systemBars());
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Po odzyskaniu focusu ponownie stosujemy tryb pełnego ekranu.
        if (hasFocus) applyImmersive();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared before Updater is told, so it sees the activity as no longer on screen.
        onScreen = false;
        Updater.get(this).onBackground();
    }

    /** Każdy dotyk i klawisz zgłaszamy Updaterowi jako aktywność użytkownika. */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Reported before dispatch, so input consumed by any view still counts as activity.
        Updater.get(this).touched();
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Updater.get(this).touched();
        return super.dispatchKeyEvent(event);
    }

    /** Przełącza aplikację na nowy serwer i uruchamia ją od nowa. */
    void openServer(String server, String code) {
        // setServer commits synchronously and clears the screen language and till token, so the
        // relaunched activity reads only the new server.
        AppState.setServer(this, server);
        restart(this, code);
    }

    /** Przeładowanie = ponowny start MainActivity w nowym zadaniu. */
    static void restart(Activity activity, String code) {
        // CLEAR_TASK with NEW_TASK replaces the whole back stack with a single new MainActivity.
        Intent intent = new Intent(activity, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        if (code != null) {
            // The code travels as an extra; the new onCreate puts it into the start URL once and
            // then removes it.
            intent.putExtra(EXTRA_CODE, code);
        }
        activity.startActivity(intent);
        activity.finish();
        // Bez animacji przejścia.
        activity.overridePendingTransition(0, 0);
    }
}
