package com.drasalia.pos;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.View;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** Stan aplikacji trzymany w SharedPreferences: serwer kasy i ustawienia. */
final class AppState {
    /**
     * This file also holds flags written elsewhere, such as "asked_battery". setServer clears only
     * the keys it names.
     */
    static final String PREFS = "drasalia";
    private static final String SERVER = "server";
    private static final String SCREEN_LANG = "screen_lang";
    /** Token Kasy z samoparowania urządzenia. */
    private static final String TILL_TOKEN = "till_token";
    /** Język Kasy z serwera. */
    private static final String TILL_LANG = "till_lang";
    private static final String OWN_SERVER = "own_server";
    private static final String LANG = "lang";

    /** Obsługiwane języki. Pierwszy = domyślny, gdy telefon ma inny. */
    static final List<String> LANGUAGES = Arrays.asList("pl", "en", "de", "tr", "es", "fr", "it", "pt", "ar");

    /** Nazwy własne do dropdownu języka. */
    static final String[] NATIVE_NAMES = {
            "Polski", "English", "Deutsch", "Türkçe", "Español",
            "Français", "Italiano", "Português", "العربية",
    };

    private AppState() {}

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Domyślny język z telefonu; spoza listy → pl. */
    static String suggestedLanguage() {
        String code = Locale.getDefault().getLanguage();
        return LANGUAGES.contains(code) ? code : "pl";
    }

    /** Jawnie wybrany język — null zanim onboarding da odpowiedź. */
    static String chosenLanguage(Context context) {
        String lang = prefs(context).getString(LANG, null);
        // A stored code that is no longer in LANGUAGES counts as not chosen, and language() then
        // falls back to the phone language.
        return lang != null && LANGUAGES.contains(lang) ? lang : null;
    }

    /** Aktualny język: wybrany lub sugerowany z telefonu. */
    static String language(Context context) {
        String chosen = chosenLanguage(context);
        return chosen != null ? chosen : suggestedLanguage();
    }

    static void setLanguage(Context context, String lang) {
        // Codes outside LANGUAGES are ignored, and the previous choice stays.
        if (LANGUAGES.contains(lang)) {
            prefs(context).edit().putString(LANG, lang).apply();
        }
    }

    /** Nazwa własna języka do dropdownu. */
    static String nativeName(String lang) {
        int index = LANGUAGES.indexOf(lang);
        // NATIVE_NAMES must stay index-aligned with LANGUAGES. An unknown code falls back to the
        // code itself.
        return index >= 0 ? NATIVE_NAMES[index] : lang;
    }

    /** Kontekst z podanym językiem. */
    static Context localized(Context context, String lang) {
        var config = new Configuration(context.getResources().getConfiguration());
        Locale locale = new Locale(lang);
        config.setLocale(locale);
        // Layout direction follows the locale, so "ar" switches dialogs to right-to-left.
        config.setLayoutDirection(locale);
        return context.createConfigurationContext(config);
    }

    /**
     * Ogranicza szerokość dialogu do maxDp, zostawiając 64 dp marginesu od szerokości ekranu.
     */
    static void limitWidth(View dialogView, int maxDp) {
        float density = dialogView.getResources().getDisplayMetrics().density;
        int margins = (int) (64 * density);
        int screen = dialogView.getResources().getDisplayMetrics().widthPixels - margins;
        // The layout params must already exist. For example, with density 2.0, a 1080 px wide
        // screen and maxDp 480, the screen limit is 1080 - 128 = 952 and the maxDp limit is 960,
        // so the width becomes 952 px.
        dialogView.getLayoutParams().width = Math.min(screen, (int) (maxDp * density));
        dialogView.requestLayout();
    }

    /** Tryb immersive (pełny ekran). */
    static boolean immersive(Context context) {
        return prefs(context).getBoolean("immersive", false);
    }

    static void setImmersive(Context context, boolean on) {
        prefs(context).edit().putBoolean("immersive", on).apply();
    }

    /** Adres połączonej kasy albo null, gdy jeszcze nie sparowana. */
    static String server(Context context) {
        String server = prefs(context).getString(SERVER, null);
        // A stored value that is not https with a host reads as unpaired, the same as no value.
        return isAllowedUrl(server) ? server : null;
    }

    static void setServer(Context context, String server) {
        SharedPreferences.Editor editor = prefs(context).edit();
        if (server == null) {
            editor.remove(SERVER);
        } else {
            editor.putString(SERVER, server);
        }
        // Nowy serwer zeruje język ekranu restauracji i dane samoparowania.
        editor.remove(SCREEN_LANG);
        editor.remove(TILL_TOKEN).remove(TILL_LANG);
        // commit, nie apply: zaraz po zmianie serwera następuje restart.
        editor.commit();
    }

    /** Token Kasy z samoparowania albo null. */
    static String tillToken(Context context) {
        String token = prefs(context).getString(TILL_TOKEN, null);
        // The token is checked again on read, so a stored value that fails TillBeat.validToken
        // reads as null.
        return TillBeat.validToken(token) ? token : null;
    }

    /** Zapisuje token; nieprawidłowy lub null czyści token i język Kasy. */
    static void setTillToken(Context context, String token) {
        SharedPreferences.Editor editor = prefs(context).edit();
        // The null test comes first, so validToken never sees null here.
        if (token == null || !TillBeat.validToken(token)) {
            editor.remove(TILL_TOKEN).remove(TILL_LANG);
        } else {
            editor.putString(TILL_TOKEN, token);
        }
        editor.commit();
    }

    /** Język Kasy z serwera albo null. */
    static String tillLanguage(Context context) {
        return prefs(context).getString(TILL_LANG, null);
    }

    static void setTillLanguage(Context context, String lang) {
        // Any two lower-case letters are accepted, not only LANGUAGES, so tillLanguage can return
        // a code the UI does not list.
        if (lang != null && lang.matches("[a-z]{2}")) {
            prefs(context).edit().putString(TILL_LANG, lang).apply();
        }
    }

    /** Język ekranu restauracji — osobny od języka UI urządzenia. */
    static String screenLanguage(Context context) {
        String lang = prefs(context).getString(SCREEN_LANG, null);
        // Bez połączonej kasy nie stosuj starego języka ekranu restauracji.
        return lang != null && LANGUAGES.contains(lang) && server(context) != null ? lang : null;
    }

    static void setScreenLanguage(Context context, String lang) {
        if (LANGUAGES.contains(lang)) {
            prefs(context).edit().putString(SCREEN_LANG, lang).apply();
        }
    }

    /** Język dialogów systemowych: język ekranu restauracji, a bez niego język UI. */
    static String deviceScreenLanguage(Context context) {
        String screen = screenLanguage(context);
        return screen != null ? screen : language(context);
    }

    /** Serwer startowy aplikacji: własny serwer właściciela albo domyślny. */
    static String homeServer(Context context) {
        String own = prefs(context).getString(OWN_SERVER, null);
        return isAllowedUrl(own) ? own : BuildConfig.DRASALIA_HOST;
    }

    /** Zapisany własny serwer (niezależny od aktywnej kasy) albo null. */
    static String ownServer(Context context) {
        // Returned as stored, with no https check. Only homeServer falls back when the value is
        // not allowed.
        return prefs(context).getString(OWN_SERVER, null);
    }

    static void setOwnServer(Context context, String server) {
        SharedPreferences.Editor editor = prefs(context).edit();
        if (server == null) {
            editor.remove(OWN_SERVER);
        } else {
            editor.putString(OWN_SERVER, server);
        }
        // apply updates the in-memory values at once, so reads in this process see the new server
        // immediately.
        editor.apply();
    }

    /** Serwer do sprawdzenia aktualizacji — kasa, a bez niej serwer startowy. */
    static String updateServer(Context context) {
        String server = server(context);
        return server != null ? server : homeServer(context);
    }

    /** Tylko https z niepustym hostem. */
    static boolean isAllowedUrl(String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        return uri.getHost() != null && !uri.getHost().isEmpty()
                && "https".equals(uri.getScheme());
    }

    /** Sam origin (schemat+host+port) URL-a, albo null. */
    static String origin(String url) {
        if (!isAllowedUrl(url)) {
            return null;
        }
        Uri uri = Uri.parse(url);
        return uri.getScheme() + "://" + uri.getHost()
                + (uri.getPort() > 0 ? ":" + uri.getPort() : "");
    }
}
