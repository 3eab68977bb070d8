package com.drasalia.pos;

import android.app.NotificationManager;
import android.app.Service;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

/**
 * Bicie serca Kasy: co 30 s POST na `<serwer>/api/v1/till/beat` z tokenem Kasy, dopóki działa
 * TillAliveService. Odpowiedź niesie liczbę oczekujących zamówień i język Kasy.
 */
final class TillBeat {
    static final String TAG = "DrasaliaTill";
    static final long EVERY_MS = 30_000L;
    static final int ORDERS_NOTIFICATION = 2;

    /** The token travels in an HTTP header, so only URL-safe characters are allowed. */
    private static final Pattern TOKEN = Pattern.compile("[A-Za-z0-9._~-]{16,256}");

    private final Service service;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Runnable next = this::post;
    /** Orders waiting at the previous beat; read and written on io only. */
    private int lastOrders;
    private volatile boolean running;

    TillBeat(Service service) {
        this.service = service;
    }

    static boolean validToken(String token) {
        return token != null && TOKEN.matcher(token).matches();
    }

    void start() {
        running = true;
        post();
    }

    void stop() {
        running = false;
        main.removeCallbacks(next);
        io.shutdownNow();
    }

    private void post() {
        if (running) {
            io.execute(this::beat);
        }
    }

    /** One beat; the next one is scheduled unless the service has to stop. */
    private void beat() {
        String server = AppState.server(service);
        String token = AppState.tillToken(service);
        if (server == null || token == null) {
            stopService();
            return;
        }
        try {
            HttpURLConnection connection = Updater.open(server + "/api/v1/till/beat");
            try {
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Authorization", "Bearer " + token);
                connection.setDoOutput(true);
                connection.getOutputStream().close();
                int status = connection.getResponseCode();
                // The server withdrew the token: forget it and stop.
                if (status == 401 || status == 403) {
                    AppState.setTillToken(service, null);
                    stopService();
                    return;
                }
                if (status == HttpURLConnection.HTTP_OK) {
                    JSONObject answer = new JSONObject(
                            Updater.readAll(connection.getInputStream(), Updater.ANSWER_LIMIT));
                    AppState.setTillLanguage(service, answer.optString("lang", null));
                    int orders = answer.optInt("orders", 0);
                    if (orders > lastOrders && !MainActivity.onScreen) {
                        notifyOrders(orders);
                    }
                    lastOrders = orders;
                }
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            // Any other failure waits for the next beat.
            Log.w(TAG, "beat failed: " + e.getMessage());
        }
        if (running) {
            main.postDelayed(next, EVERY_MS);
        }
    }

    private void stopService() {
        running = false;
        main.post(() -> TillAliveService.stop(service));
    }

    private void notifyOrders(int orders) {
        NotificationManager manager = service.getSystemService(NotificationManager.class);
        manager.notify(ORDERS_NOTIFICATION, TillAliveService.notification(service,
                R.string.till_channel_orders, R.string.till_order_title, R.string.till_order_text, orders));
    }
}
