/*
 * Keeps the installed app up to date without staff effort beyond an optional confirmation. A
 * single instance from get schedules checks on a main-thread Handler. Fetching, downloading,
 * hashing, certificate comparison and session installs run one at a time on a single background
 * executor, and the verified release is published through the volatile field ready. A 30-second
 * tick on the main thread reads that field together with the idle clock fed by touched and the
 * foreground activity, then either commits a silent install as device owner or opens
 * UpdateActivity. Retry, failure and snooze timestamps live in private SharedPreferences so they
 * survive restarts; start must be called for any timer to run.
 */
package com.drasalia.pos;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * The whole update flow:
 *
 *   1. ask `/api/v1/app/android/latest`;
 *   2. download the APK, hash it, and check its signature against this app;
 *   3. keep it ready, and install it once the tablet has been idle.
 *
 * A device owner installs silently through a package-installer session;
 * otherwise the update screen invites a person to confirm the system installer.
 */
final class Updater {
    static final String TAG = "DrasaliaUpdater";

    /**
     * 4 × 3,600,000 = 14,400,000 ms, the automatic check period: scheduled on the uptime clock in
     * check, compared against the wall-clock last_check in onForeground.
     */
    static final long CHECK_EVERY_MS = 4 * 60 * 60 * 1000L;
    static final long FIRST_CHECK_MS = 15_000L;
    /**
     * After a check throws, this 15 min delay replaces the pending 4 h check.
     */
    static final long RETRY_SOON_MS = 15 * 60 * 1000L;
    /**
     * For six hours after remember records a version code, automatic checks skip that same code; a
     * check with a listener ignores the pause.
     */
    static final long RETRY_FAILED_MS = 6 * 60 * 60 * 1000L;
    /**
     * As device owner, tick installs only once no touched call has come for 10 min.
     */
    static final long SILENT_IDLE_MS = 10 * 60 * 1000L;
    /**
     * Without device ownership, the confirmation screen opens only after 5 min with no touch.
     */
    static final long PROMPT_IDLE_MS = 5 * 60 * 1000L;
    static final long SNOOZE_MS = 60 * 60 * 1000L;
    static final long SNOOZE_REQUIRED_MS = 15 * 60 * 1000L;
    /**
     * Action of the broadcast the package installer delivers to UpdateReceiver when a silent
     * session ends.
     */
    static final String ACTION_STATUS = "com.drasalia.pos.INSTALL_STATUS";
    /** Largest JSON answer read from the server, here and by TillBeat. */
    static final int ANSWER_LIMIT = 64 * 1024;

    /**
     * Tags only the scheduled automatic checks, so removeCallbacksAndMessages(CHECK_TOKEN) clears
     * them without touching the 30 s tick or the untagged first checks.
     */
    private static final Object CHECK_TOKEN = new Object();
    private static Updater instance;

    private final Context app;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Keys used: last_check, failed_code, failed_at and snooze_until.
     */
    private final SharedPreferences prefs;

    /** A release downloaded and verified, waiting for the right moment. */
    static final class Release {
        final String version;
        /**
         * Version code, compared with the server's code, the installed code and the APK's own code
         * in verify.
         */
        final int code;
        /**
         * Verified APK under files/updates named by its code; cleanOldFiles removes it once an
         * equal or higher code is installed.
         */
        final File file;
        /**
         * True when the server's min_supported_code exceeded the installed code at check time; it
         * shortens snoozes.
         */
        final boolean required;

        Release(String version, int code, File file, boolean required) {
            this.version = version;
            this.code = code;
            this.file = file;
            this.required = required;
        }
    }

    /**
     * Written on the background thread only after verification, read by tick, snooze and
     * openInstaller on the main thread; volatile makes the new Release visible there.
     */
    private volatile Release ready;
    private volatile boolean checking;
    /**
     * Set before the install job is queued and cleared only by installFailed, so after a committed
     * session tick does nothing more in this process.
     */
    private volatile boolean installing;
    /**
     * Starts at construction, so idle time is counted from when the instance was made.
     */
    private volatile long lastTouch = SystemClock.elapsedRealtime();
    /**
     * Weak so a destroyed activity can be collected; holds null while nothing is in front.
     */
    private WeakReference<Activity> foreground = new WeakReference<>(null);
    private boolean started;

    private Updater(Context context) {
        app = context;
        prefs = context.getSharedPreferences("drasalia_updates", Context.MODE_PRIVATE);
    }

    /**
     * Synchronized lazy singleton holding the application context, so the long-lived instance
     * never keeps an Activity alive.
     */
    static synchronized Updater get(Context context) {
        if (instance == null) {
            instance = new Updater(context.getApplicationContext());
        }
        return instance;
    }

    /** Begin the background loop — safe to call every time a screen opens. */
    void start() {
        if (started) {
            return;
        }
        started = true;
        // Queued first on the single-thread executor, so stale files are gone before any check's
        // download, which waits behind it.
        io.execute(this::cleanOldFiles);
        main.postDelayed(() -> check(null), FIRST_CHECK_MS);
        // Reposts itself every 30 s on the main thread for as long as the process runs.
        main.postDelayed(new Runnable() {
            @Override
            public void run() {
                tick();
                main.postDelayed(this, 30_000L);
            }
        }, 30_000L);
    }

    // ---- idle tracking (fed by the activities) ----

    void touched() {
        // elapsedRealtime keeps counting through deep sleep, so a tablet left asleep counts as
        // idle.
        lastTouch = SystemClock.elapsedRealtime();
    }

    void onForeground(Activity activity) {
        foreground = new WeakReference<>(activity);
        // A tablet opened after the bracket is checked soon, not 4h later.
        if (System.currentTimeMillis() - prefs.getLong("last_check", 0) > CHECK_EVERY_MS) {
            main.postDelayed(() -> check(null), FIRST_CHECK_MS);
        }
    }

    void onBackground() {
        foreground = new WeakReference<>(null);
    }

    // ---- state ----

    Release ready() {
        return ready;
    }

    long idleMs() {
        return SystemClock.elapsedRealtime() - lastTouch;
    }

    /** The installed version code, or this build's own code when the package cannot be read. */
    static int installedCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // On API 28+ the long code is narrowed to int; earlier releases read the deprecated
            // int field.
            return (int) (Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            return BuildConfig.VERSION_CODE;
        }
    }

    boolean isDeviceOwner() {
        DevicePolicyManager dpm = (DevicePolicyManager)
                app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // A missing service yields false, which sends tick down the prompt path.
        return dpm != null && dpm.isDeviceOwnerApp(app.getPackageName());
    }

    // ---- check / download / verify ----

    interface Listener {
        /** {@code status}: up_to_date, ready, error, checking. */
        void onResult(String status, String version);
    }

    /**
     * Check (and, if newer, download and verify) off the UI thread.
     * The listener, when given, is told the outcome on the main thread.
     */
    void check(Listener result) {
        // A call while another is in flight does no work; a listener still hears checking so its
        // screen can settle.
        if (checking) {
            if (result != null) {
                result.onResult("checking", null);
            }
            return;
        }
        checking = true;
        // the automatic 4h bracket can never be lost: re-arm it here, not
        // inside each outcome branch.
        main.removeCallbacksAndMessages(CHECK_TOKEN);
        // uptimeMillis stops in deep sleep, so this 4 h delay can stretch; onForeground covers
        // that with the wall-clock last_check.
        main.postAtTime(() -> check(null), CHECK_TOKEN, SystemClock.uptimeMillis() + CHECK_EVERY_MS);
        io.execute(() -> {
            String outcome = "error";
            String version = null;
            try {
                JSONObject latest = fetchLatest();
                // Stamped only after the server answered with valid JSON, so failed fetches keep
                // onForeground scheduling catch-up checks.
                prefs.edit().putLong("last_check", System.currentTimeMillis()).apply();
                int newCode = latest.getInt("versionCode");
                version = latest.getString("version");
                int installed = installedCode(app);
                // Example: min_supported_code 120 with installed code 118 gives required; a
                // missing key reads 0 and is never required.
                boolean required = latest.optInt("min_supported_code", 0) > installed;

                if (newCode <= installed) {
                    outcome = "up_to_date";
                } else if (ready != null && ready.code == newCode) {
                    outcome = "ready";
                } else if (prefs.getInt("failed_code", 0) == newCode
                        && System.currentTimeMillis() - prefs.getLong("failed_at", 0) < RETRY_FAILED_MS
                        && result == null) {
                    // a release that failed is not retried automatically for
                    // six hours — a manual check still may.
                } else {
                    // download throws on transfer, size or hash problems and verify on wrong
                    // package, code or certificate; both record the code first, and the exception
                    // reaches the catch below.
                    File file = download(latest, newCode);
                    verify(file, newCode);
                    // Assigned only after both steps succeed, so tick never sees an unverified
                    // file.
                    ready = new Release(version, newCode, file, required);
                    outcome = "ready";
                    Log.i(TAG, "update " + version + " downloaded and verified");
                }
            } catch (Exception e) {
                Log.w(TAG, "update check failed: " + e.getMessage());
                // re-check sooner than the 4h bracket after a failure
                main.removeCallbacksAndMessages(CHECK_TOKEN);
                // Removing first keeps a single automatic check queued: the 4 h one posted above
                // gives way to this 15 min one.
                main.postAtTime(() -> check(null), CHECK_TOKEN, SystemClock.uptimeMillis() + RETRY_SOON_MS);
            } finally {
                // Cleared before the listener is posted, so a check started from onResult is
                // accepted.
                checking = false;
            }
            if (result != null) {
                final String out = outcome;
                final String ver = version;
                main.post(() -> result.onResult(out, ver));
            }
        });
    }

    private JSONObject fetchLatest() throws Exception {
        HttpURLConnection connection = open(AppState.updateServer(app) + "/api/v1/app/android/latest");
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("latest: HTTP " + connection.getResponseCode());
            }
            // The answer is capped at 64 KiB before JSON parsing.
            return new JSONObject(readAll(connection.getInputStream(), ANSWER_LIMIT));
        } finally {
            connection.disconnect();
        }
    }

    private File download(JSONObject latest, int code) throws Exception {
        String url = latest.getString("url");
        String sha256 = latest.getString("sha256").toLowerCase(Locale.ROOT);
        // A JSON null or missing size becomes -1, and any value of 0 or less turns off both size
        // checks, leaving the 200 MB cap and the hash.
        long expected = latest.isNull("size") ? -1L : latest.optLong("size", -1L);
        // Lowercasing first lets an upper-case hash pass the 64-hex-digit pattern; a refused URL
        // stops before any request.
        if (!AppState.isAllowedUrl(url) || !sha256.matches("[a-f0-9]{64}")) {
            throw new IllegalStateException("bad release data");
        }
        File dir = new File(app.getFilesDir(), "updates");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IllegalStateException("no update folder");
        }
        File target = new File(dir, "drasalia-pos-" + code + ".apk");
        // A complete earlier download with the right hash is returned without network; check still
        // runs verify on it.
        if (target.isFile() && sha256.equals(sha256(target))) {
            return target;
        }
        // Bytes go to a .part file renamed only after size and hash match, so an .apk name always
        // holds a complete hashed file.
        File partial = new File(dir, "drasalia-pos-" + code + ".part");
        HttpURLConnection connection = open(url);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("apk: HTTP " + connection.getResponseCode());
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long total = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    total += read;
                    // refuse more than 200 MB, or more than the release data
                    // promised.
                    if (total > 200L * 1024 * 1024 || (expected > 0 && total > expected)) {
                        throw new IllegalStateException("apk too large");
                    }
                    digest.update(buffer, 0, read);
                    out.write(buffer, 0, read);
                }
            }
            // Catches a short body: with size 5,000,000 and 4,999,000 bytes received, the loop
            // ends normally but this throws.
            if (expected > 0 && total != expected) {
                throw new IllegalStateException("size mismatch");
            }
            // The digest was fed while writing, so the file is not read a second time.
            if (!sha256.equals(hex(digest.digest()))) {
                throw new IllegalStateException("sha256 mismatch");
            }
        } catch (Exception e) {
            // Any transfer failure deletes the partial file and records the code, starting the
            // six-hour automatic pause, then rethrows to check.
            partial.delete();
            remember(code);
            throw e;
        } finally {
            connection.disconnect();
        }
        if (!partial.renameTo(target)) {
            throw new IllegalStateException("cannot keep apk");
        }
        return target;
    }

    /**
     * Never install what is not signed by the same key as the running app.
     * Checking the manifest against us is not enough — the key is the trust.
     */
    private void verify(File file, int code) {
        PackageManager pm = app.getPackageManager();
        // API 28+ asks for signing certificates with rotation history; earlier releases use the
        // older signatures field.
        int flags = Build.VERSION.SDK_INT >= 28
                ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        // Returns null when the file cannot be parsed as a package, which counts as not our
        // package.
        PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), flags);
        try {
            if (archive == null || !app.getPackageName().equals(archive.packageName)) {
                throw new IllegalStateException("not our package");
            }
            long archiveCode = Build.VERSION.SDK_INT >= 28
                    ? archive.getLongVersionCode() : archive.versionCode;
            if (archiveCode != code) {
                throw new IllegalStateException("version mismatch");
            }
            Set<String> ours = certificates(pm.getPackageInfo(app.getPackageName(), flags));
            Set<String> theirs = certificates(archive);
            // The sets must be equal, so an extra or missing signer or a different rotation
            // history is refused; an empty set for the running app refuses everything rather than
            // matching an empty archive set.
            if (ours.isEmpty() || !ours.equals(theirs)) {
                throw new IllegalStateException("signing certificate differs");
            }
        } catch (Exception e) {
            file.delete();
            remember(code);
            // The file is deleted and the code recorded before rethrowing; only the cause's
            // message is kept.
            throw new IllegalStateException(e.getMessage());
        }
    }

    private static Set<String> certificates(PackageInfo info) throws Exception {
        Signature[] signatures;
        if (Build.VERSION.SDK_INT >= 28) {
            if (info.signingInfo == null) {
                return new HashSet<>();
            }
            SigningInfo signingInfo = info.signingInfo;
            // With several signers the current content signers are compared; with one, its whole
            // rotation history is.
            signatures = signingInfo.hasMultipleSigners()
                    ? signingInfo.getApkContentsSigners()
                    : signingInfo.getSigningCertificateHistory();
        } else {
            signatures = info.signatures;
        }
        Set<String> result = new HashSet<>();
        if (signatures != null) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (Signature s : signatures) {
                // Each certificate becomes its SHA-256 hex so sets compare by content; digest()
                // resets the MessageDigest, allowing reuse in the loop.
                result.add(hex(digest.digest(s.toByteArray())));
            }
        }
        return result;
    }

    private void remember(int code) {
        // Wall-clock time, compared against RETRY_FAILED_MS in check.
        prefs.edit().putInt("failed_code", code)
                .putLong("failed_at", System.currentTimeMillis()).apply();
    }

    // ---- install ----

    private void tick() {
        // Read once, so this tick works on one Release even if check replaces it meanwhile.
        Release release = ready;
        if (release == null || installing) {
            return;
        }
        // Once the installed code reaches the release's code, the release is dropped and nothing
        // more happens.
        if (installedCode(app) >= release.code) {
            ready = null;
            return;
        }
        if (isDeviceOwner()) {
            // silent: never inside someone's session
            if (idleMs() >= SILENT_IDLE_MS) {
                installSilently(release);
            }
            return;
        }
        // the confirmation prompt opens only after a quiet spell and outside
        // a snooze.
        Activity activity = foreground.get();
        // No activity, or UpdateActivity already showing, means no prompt, so the screen is not
        // opened again on top of itself.
        if (activity == null || activity instanceof UpdateActivity) {
            return;
        }
        if (idleMs() < PROMPT_IDLE_MS) {
            return;
        }
        if (System.currentTimeMillis() < prefs.getLong("snooze_until", 0)) {
            return;
        }
        // Started from an Activity context, so no new-task flag is needed.
        activity.startActivity(new Intent(activity, UpdateActivity.class));
    }

    /** Postpone the prompt; a required update asks again sooner. */
    void snooze() {
        Release release = ready;
        // Required release: 15 min; otherwise, or with nothing ready: 1 h.
        long pause = release != null && release.required ? SNOOZE_REQUIRED_MS : SNOOZE_MS;
        prefs.edit().putLong("snooze_until", System.currentTimeMillis() + pause).apply();
        // Also restarts the idle clock; after installFailed this is what delays the next silent
        // attempt, since that path needs 10 idle minutes and does not read snooze_until.
        touched();
    }

    void installSilently(Release release) {
        // Set on the calling thread before queuing, so the next tick cannot queue a second
        // session.
        installing = true;
        io.execute(() -> {
            try {
                PackageInstaller installer = app.getPackageManager().getPackageInstaller();
                PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                        PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                // Restricts the session to this app's own package name.
                params.setAppPackageName(app.getPackageName());
                if (Build.VERSION.SDK_INT >= 31) {
                    // API 31+ lets the device owner update without a confirmation dialog.
                    params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
                }
                int sessionId = installer.createSession(params);
                try (PackageInstaller.Session session = installer.openSession(sessionId)) {
                    try (InputStream in = new FileInputStream(release.file);
                         OutputStream out = session.openWrite("base.apk", 0, release.file.length())) {
                        byte[] buffer = new byte[64 * 1024];
                        int read;
                        while ((read = in.read(buffer)) > 0) {
                            out.write(buffer, 0, read);
                        }
                        // Flushes the written bytes to storage before the stream closes and the
                        // session is committed.
                        session.fsync(out);
                    }
                    int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                    if (Build.VERSION.SDK_INT >= 31) {
                        // the installer fills the status into the intent, so
                        // it has to stay mutable.
                        flags |= PendingIntent.FLAG_MUTABLE;
                    }
                    Intent callback = new Intent(app, UpdateReceiver.class)
                            .setAction(ACTION_STATUS);
                    // Using sessionId as the request code gives each session its own
                    // PendingIntent, so FLAG_UPDATE_CURRENT cannot rewrite another session's.
                    PendingIntent done = PendingIntent.getBroadcast(app, sessionId, callback, flags);
                    session.commit(done.getIntentSender());
                } catch (Exception e) {
                    // A session that failed before its commit is dropped with its staged data.
                    installer.abandonSession(sessionId);
                    throw e;
                }
                Log.i(TAG, "silent install of " + release.version + " committed");
                // the next steps are the broadcast receiver's.
            } catch (Exception e) {
                Log.w(TAG, "silent install failed: " + e.getMessage());
                // Clears installing and snoozes so a later tick may try again.
                installFailed();
            }
        });
    }

    /** After a failed install: allow new attempts once the snooze is over. */
    void installFailed() {
        installing = false;
        snooze();
    }

    /** Unknown-sources permission state (O+: per-app; before: a system switch). */
    boolean canInstall() {
        // Before API 26 this returns true without reading the system switch.
        return Build.VERSION.SDK_INT < 26 || app.getPackageManager().canRequestPackageInstalls();
    }

    /** Hand the verified APK to the system installer confirmation. */
    boolean openInstaller(Activity activity) {
        Release release = ready;
        // The file may have been deleted by cleanOldFiles or verify since it was published.
        if (release == null || !release.file.isFile()) {
            return false;
        }
        Uri uri = FileProvider.getUriForFile(activity,
                activity.getPackageName() + ".fileprovider", release.file);
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(intent);
            return true;
        } catch (Exception e) {
            Log.w(TAG, "installer did not open: " + e.getMessage());
            return false;
        }
    }

    /** Downloads are kept until a newer version lands — never more. */
    private void cleanOldFiles() {
        File dir = new File(app.getFilesDir(), "updates");
        File[] files = dir.listFiles();
        // listFiles gives null when the folder does not exist yet.
        if (files == null) {
            return;
        }
        int installed = installedCode(app);
        for (File f : files) {
            // the version code is compared as a number, not as text.
            String digits = f.getName().replaceAll("\\D", "");
            // A file for code 57 yields digits 57: deleted when 57 is installed, kept when 56 is;
            // .part files and names without digits always go.
            if (f.getName().endsWith(".part") || digits.isEmpty()
                    || Integer.parseInt(digits) <= installed) {
                f.delete();
            }
        }
    }

    // ---- http + helpers ----

    static HttpURLConnection open(String url) throws Exception {
        // Every request, including the APK URL, passes AppState.isAllowedUrl before a connection
        // opens.
        if (!AppState.isAllowedUrl(url)) {
            throw new IllegalStateException("https only");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // 15 s to connect and 30 s between reads, so a stalled server ends in an exception on the
        // executor.
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(30_000);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("User-Agent",
                "DrasaliaPOS/" + BuildConfig.VERSION_NAME + " Android/" + Build.VERSION.RELEASE);
        return connection;
    }

    static String readAll(InputStream in, int limit) throws Exception {
        // Closes the given stream in every case.
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) > 0) {
                out.write(buffer, 0, read);
                // Checked after each write: 65,536 bytes pass with a 64 KiB limit, while the chunk
                // that reaches 65,537 fails the read.
                if (out.size() > limit) {
                    throw new IllegalStateException("answer too large");
                }
            }
            return out.toString("UTF-8");
        }
    }

    /**
     * Used by download to accept a file already present without fetching it again.
     */
    private static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
        }
        return hex(digest.digest());
    }

    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            // %02x prints a byte in unsigned two-digit form (-1 gives ff), so 32 digest bytes
            // become the 64 characters the pattern in download expects.
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }
}
