/*
 * A foreground service that keeps the till running. It posts an ongoing notification and runs a
 * TillBeat from onCreate until onDestroy. The plugin starts it once a till token is accepted, and
 * stop() ends it. notification() also builds the orders notification, so every text follows the
 * till language, or the device screen language when none is set.
 */
package com.drasalia.pos;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

/** Usługa pierwszoplanowa utrzymująca Kasę przy życiu: pokazuje stałe powiadomienie i bije
 *  serce (TillBeat), dopóki działa. */
public class TillAliveService extends Service {
    /**
     * The orders notification uses a different id, so it does not replace this one.
     */
    static final int RUNNING_NOTIFICATION = 1;

    private TillBeat beat;

    static void start(Context context) {
        Intent intent = new Intent(context, TillAliveService.class);
        // From API 26 a background start must be a foreground-service start, and onCreate calls
        // startForeground right away as the platform requires.
        if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    static void stop(Context context) {
        context.stopService(new Intent(context, TillAliveService.class));
    }

    /** Teksty powiadomień: w języku Kasy, a bez niego w języku dialogów systemowych. */
    private static Context texts(Context context) {
        String lang = AppState.tillLanguage(context);
        // Without a till language, the system dialog language is used.
        return AppState.localized(context, lang != null ? lang : AppState.deviceScreenLanguage(context));
    }

    /** Powiadomienie na kanale o podanej nazwie; dotknięcie otwiera MainActivity. */
    static Notification notification(Context context, int channel, int title, int text, Object... args) {
        Context ui = texts(context);
        // The channel id is the resource entry name, which stays the same in every language, while
        // the visible channel name is the translated string.
        String id = context.getResources().getResourceEntryName(channel);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            // This runs for every notification; creating a channel with an existing id is accepted
            // by the platform.
            context.getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(id, ui.getString(channel), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, id);
        } else {
            builder = new Notification.Builder(context);
        }
        // FLAG_IMMUTABLE is given because newer API levels require a mutability flag on every
        // PendingIntent.
        PendingIntent open = PendingIntent.getActivity(context, 0,
                new Intent(context, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        return builder.setSmallIcon(R.drawable.ic_stat_till)
                .setContentTitle(ui.getString(title))
                .setContentText(ui.getString(text, args))
                .setContentIntent(open)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Notification running = notification(this, R.string.till_channel_running,
                R.string.till_running_title, R.string.till_running_text);
        // The ongoing flag keeps the user from swiping the notification away.
        running.flags |= Notification.FLAG_ONGOING_EVENT;
        startForeground(RUNNING_NOTIFICATION, running);
        beat = new TillBeat(this);
        beat.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, and onCreate
        // then starts a new beat.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // beat is always set, because onCreate runs before onDestroy.
        beat.stop();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Nothing binds to this service; it is only started and stopped.
        return null;
    }
}
