package com.pelrolor.update;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.zip.InflaterInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * Updater for Re:Birth Revival. Runs as the launcher activity, checks the
 * catalog, downloads the APK (or a patch against the installed one) and
 * installs it through a PackageInstaller session, then starts the real
 * launcher activity.
 *
 * - Integrity: the SHA-256 of the result must match the one in the catalog
 *   before anything is installed. If it does not match, the file is deleted
 *   and nothing is installed.
 * - Partial download: downloads resume with Range, and retries use it.
 *
 * Configuration: meta-data in the manifest (tg.update.url, tg.update.next,
 * tg.update.channel).
 */
public class UpdateActivity extends Activity {
    private static final String ACTION_STATUS = "com.pelrolor.update.INSTALL_STATUS";
    static final int CONNECT_TIMEOUT_MS = 4000;
    static final int READ_TIMEOUT_MS = 5000;

    // Accent colors of the progress bar and the primary button.
	private static final int CRIMSON = 0xFFC8102E;
	private static final int CRIMSON_DARK = 0xFF6E0A17;     // darker shade of the same hue
	private BroadcastReceiver receiver;
    private File apk;
    private JSONObject offer;
    private JSONObject delta;
    private String ownSha;
    private boolean launched;
    private boolean ogLook;
    private boolean waitingForPermission;
    private FrameLayout root;
    private LinearLayout statusBox;
    private TextView status;
    private Bitmap panelArt;
    private Bitmap buttonArt;
    private View panel;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Only one instance: a copy started inside an existing task closes itself.
        if (!isTaskRoot()) { finish(); return; }
        CrashSender.start(this);
        panelArt = art("panel.png");
        buttonArt = art("button.png");
        // A missing channel or failed lookup leaves the regular look.
        try { ogLook = "emulator-og".equals(meta().getString("tg.update.channel", "")); } catch (Exception ignored) {}

        root = new FrameLayout(this);
        root.setBackground(background());
        statusBox = new LinearLayout(this);
        statusBox.setOrientation(LinearLayout.VERTICAL);
        statusBox.setGravity(Gravity.CENTER);
        // The app icon above the status line.
        try {
            ImageView icon = new ImageView(this);
            icon.setImageDrawable(getApplicationInfo().loadIcon(getPackageManager()));
            statusBox.addView(icon, new LinearLayout.LayoutParams(dp(88), dp(88)));
        } catch (Exception ignored) {}
        status = text(15, 0xFFD9D4D5, false);
        status.setPadding(dp(24), dp(18), dp(24), 0);
        status.setShadowLayer(dp(3), 0, 0, 0xFF000000);
        status.setText("Checking for updates…");
        statusBox.addView(status);
        root.addView(statusBox, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);

        // The network check runs off the UI thread, and the status line stays on screen until it
        // ends.
        new Thread(this::check, "update-check").start();
    }

    private void check() {
        // Let the crash reporter finish its work before the catalog is checked.
        CrashSender.awaitCrashLoop();
        try {
            Bundle meta = meta();
            String base = meta.getString("tg.update.url", "");
            if (base.isEmpty()) { runOnUiThread(this::startGame); return; }
            long code = versionCode();
            // The query joins with "&" if the base URL already has parameters, otherwise with "?".
            String url = base + (base.contains("?") ? "&" : "?") + "channel=" + Uri.encode(meta.getString("tg.update.channel", ""))
                    + "&code=" + code + "&sdk=" + Build.VERSION.SDK_INT
                    + "&delta=1";
            JSONObject info = new JSONObject(new String(get(url), "UTF-8"));
            // Only a strictly higher version code with an http or https URL counts as an update.
            if (info.optLong("code", 0) > code && info.optString("url", "").startsWith("http")) {
                offer = info;
                pickDelta();
                runOnUiThread(this::askToUpdate);
                return;
            }
        } catch (Exception ignored) {
            // A failed check (no network, server down) is the same as no
            // update: the program always opens.
        }
        runOnUiThread(this::startGame);
    }

    // Picks a patch only when one is listed for the exact installed APK
    // (SHA-256 of its own file). Otherwise the complete APK is downloaded.
    private void pickDelta() {
        try {
            JSONArray deltas = offer.optJSONArray("deltas");
            // A patch is considered only if the catalog gives the final SHA-256, since the rebuilt
            // file is verified against it.
            if (deltas == null || deltas.length() == 0 || offer.optString("sha256", "").isEmpty()) return;
            // Hashes the whole installed APK. This runs on the check thread, never on the UI
            // thread.
            ownSha = hash(new File(getPackageCodePath()));
            for (int i = 0; i < deltas.length(); i++) {
                JSONObject d = deltas.optJSONObject(i);
                if (d != null && ownSha.equalsIgnoreCase(d.optString("from", ""))
                        && d.optString("url", "").startsWith("http") && d.optLong("size", 0) > 0) {
                    delta = d;
                    return;
                }
            }
        } catch (Exception ignored) {
            // Without a patch the full download happens.
            delta = null;
        }
    }

    /* UI ---------------------------------------------------------------- */

    private void askToUpdate() {
        if (isFinishing()) return;
        boolean required = offer.optBoolean("required", false);
        // When a patch was chosen, the shown size is the patch's, not the full APK's.
        JSONObject hint = delta != null ? delta : offer;
        long size = hint.optLong("size", 0);
        StringBuilder message = new StringBuilder("Version ").append(offer.optString("name", "?")).append(" is ready");
        // MB is 1048576 bytes, rounded with no decimals. Example: 52428800 bytes show as "(50
        // MB)".
        if (size > 0) message.append(String.format(Locale.US, " (%.0f MB)", size / 1048576.0));
        message.append(".");
        String notes = offer.optString("notes", "").trim();
        if (!notes.isEmpty()) message.append("\n\n").append(notes);
        if (required) message.append("\n\nThis version is needed to keep playing.");
        message.append("\n\nYour progress and downloaded data are kept.");
        // For a required update the left button closes the app instead of starting the game.
        if (required) showPanel("Update available", message.toString(), "Close", this::finish, "Update", this::beginUpdate);
        else showPanel("Update available", message.toString(), "Later", this::startGame, "Update", this::beginUpdate);
    }

    private void beginUpdate() {
        showProgress("Downloading update", "Connecting…", 0);
        new Thread(() -> {
            try {
                File downloaded = null;
                // Patch first. The rebuilt APK is checked against the TOTAL
                // SHA-256 of the catalog before anything is installed. If the
                // patch is unusable, the full download takes over.
                if (delta != null) {
                    try { downloaded = viaDelta(); }
                    catch (PatchBad reason) {
                        log("patch unusable, downloading the full APK: " + reason.getMessage());
                        delta = null;
                        // The patch phase may have left the "Preparing update" card, so the
                        // progress card is reset before the full download.
                        runOnUiThread(() -> showProgress("Downloading update", "Connecting…", 0));
                    }
                }
                // Also reached when no patch matched or the patch failed with PatchBad.
                if (downloaded == null)
                    downloaded = download(offer.getString("url"), offer.optLong("size", 0),
                            offer.optString("sha256", ""), apkFile());
                File downloadedApk = downloaded;
                // apk is set and install() runs on the UI thread, because install() may show a
                // panel.
                runOnUiThread(() -> {
                    apk = downloadedApk;
                    install();
                });
            } catch (Exception e) {
                // After a PatchBad, delta is null, so a failure at this point is logged as "full".
                log((delta != null ? "patch" : "full") + " download failed: " + e);
                runOnUiThread(() -> failed("The download failed: " + e.getMessage()));
            }
        }, "update-download").start();
    }

    // One line in logcat tracing which path was taken (full APK download vs.
    // binary patch) and how it ended. Never fatal: failing to write the log
    // is not a reason to fail the update.
    private static void log(String text) {
        try { Log.i("TgUpdate", text); } catch (Throwable ignored) {}
    }

    // Disk full is not a reason to keep retrying: repeating the download
    // does not make room. Detected from the error text ("No space left on
    // device", errno ENOSPC).
    static boolean noSpace(Throwable e) {
        // A null message becomes "null" and matches neither text.
        String message = String.valueOf(e.getMessage());
        return message.contains("ENOSPC") || message.toLowerCase(Locale.US).contains("no space");
    }

    // Download folder: getExternalCacheDir(), or the app's private cache if
    // external storage is not available.
    private File cacheDir() {
        File dir = getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir();
        // Keep only the current version's files: delete leftovers from
        // previous offers instead of letting them pile up.
        String keep = "update-" + offer.optLong("code") + ".";
        File[] files = dir.listFiles();
        if (files != null)
            for (File f : files)
                if (f.getName().startsWith("update-") && !f.getName().startsWith(keep))
                    f.delete();
        return dir;
    }

    // The final APK lives in the download folder.
    private File apkFile() {
        return new File(cacheDir(), "update-" + offer.optLong("code") + ".apk");
    }

    // Alternative path: downloads the .delta and rebuilds the final APK from
    // the installed one. The patch must be made for the installed APK's
    // SHA-256, and the result must match the catalog's SHA-256.
    private File viaDelta() throws Exception {
        File target = apkFile();
        String finalSha = offer.getString("sha256");
        long finalSize = offer.optLong("size", 0);
        // Resuming from a previous attempt (same version code => same file names
        // in the download folder): if the rebuilt APK already matches the
        // catalog, no download is needed at all.
        if (target.length() == finalSize && finalSha.equalsIgnoreCase(hash(target))) return target;

        File patch = new File(cacheDir(), "update-" + offer.optLong("code") + ".delta");
        File staging = new File(cacheDir(), "update-" + offer.optLong("code") + ".part");
        try {
            Fetch.withRetry(delta.getString("url"), delta.optLong("size", 0), patch, 4, 1500,
                    this::downloadProgress,
                    (attempt, error) -> {
                        log("patch download attempt " + attempt + " failed, retrying: " + error);
                        runOnUiThread(() -> showProgress("Downloading update",
                                String.format(Locale.US, "Connection lost, retrying… (%d)", attempt), -1));
                    });
        } catch (IOException e) {
            if (noSpace(e)) {
                // Not enough room for the patch: drop the partial file.
                patch.delete();
                throw new PatchBad("no space for the patch: " + e.getMessage());
            }
            throw e;
        }
        try {
            // Throttled: post to the UI thread only when the displayed
            // percentage changes.
            runOnUiThread(() -> showProgress("Preparing update", "Building the new version…", 0));
            int[] lastPct = new int[] { -1 };
            Delta.apply(new File(getPackageCodePath()), patch, staging, ownSha, finalSha, finalSize,
                    (got, total) -> {
                        // -1 marks an unknown total. The UI is posted only when the whole
                        // percentage changes, so at most about 100 posts are made.
                        int pct = total > 0 ? (int) (got * 100 / total) : -1;
                        if (pct == lastPct[0]) return;
                        lastPct[0] = pct;
                        runOnUiThread(() -> showProgress("Preparing update",
                                String.format(Locale.US, "Building the new version…   %d%%", pct), pct));
                    });
            // Staging and target share the download folder, so this is a rename in place. On
            // failure the staging file is removed by the finally below.
            if (!staging.renameTo(target))
                throw new PatchBad("could not save the rebuilt update");
        } catch (PatchBad e) {
            patch.delete(); // corrupt patch: clear it so a retry starts fresh
            throw e;
        } catch (Exception e) {
            // Every other failure while rebuilding, including the IOExceptions thrown by
            // Delta.apply, is wrapped in PatchBad, so the caller falls back to the full APK
            // instead of giving up.
            patch.delete(); // if the space ran out, don't keep the half-done patch either
            throw new PatchBad((noSpace(e) ? "no space: " : "") + e);
        } finally {
            // The staging file never survives to the next run.
            staging.delete();
        }
        return target;
    }

    private void downloadProgress(long got, long total) {
        // Example: 31457280 of 104857600 bytes shows "30%   ·   30.0 / 100.0 MB".
        int pct = total > 0 ? (int) (100 * got / total) : -1;
        String detail = total > 0
                ? String.format(Locale.US, "%d%%   ·   %.1f / %.1f MB", pct, got / 1048576.0, total / 1048576.0)
                : String.format(Locale.US, "%.1f MB", got / 1048576.0);
        runOnUiThread(() -> showProgress("Downloading update", detail, pct));
    }

    // Downloads the full APK (with resume and retries) and verifies the
    // fingerprint the catalog gives: it proves the bytes are the ones the
    // catalog lists. Without a fingerprint nothing is downloaded.
    private File download(String url, long size, String sha256, File file) throws Exception {
        if (sha256.isEmpty()) {
            log("catalog lists no SHA-256 for the APK, not downloading");
            throw new IOException("the update cannot be verified");
        }
        // An existing file with the declared size and a matching hash is reused without any
        // network access. With size 0 the file is always downloaded again.
        boolean verified = file.length() > 0 && file.length() == size
                && sha256.equalsIgnoreCase(hash(file));
        if (!verified) {
            Fetch.withRetry(url, size, file, 4, 1500,
                    this::downloadProgress,
                    (attempt, error) -> {
                        log("APK download attempt " + attempt + " failed, retrying: " + error);
                        runOnUiThread(() -> showProgress("Downloading update",
                                String.format(Locale.US, "Connection lost, retrying… (%d)", attempt), -1));
                    });
            runOnUiThread(() -> showProgress("Downloading update", "Checking the file…", 100));
            // A mismatching file is deleted so the next attempt does not resume by appending to
            // bad bytes.
            if (!sha256.equalsIgnoreCase(hash(file))) {
                file.delete(); // make sure a damaged file is not reused
                log("APK download damaged (SHA-256 mismatch), deleted");
                throw new IOException("the file is damaged, try again");
            }
        }
        return file;
    }

    /* Installation via PackageInstaller session. */

    private void install() {
        // On API 26+ the app needs the per-app "install unknown apps" permission. Without it, the
        // settings screen is offered and onResume retries. If that screen cannot be opened, the
        // commit is tried anyway.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getPackageManager().canRequestPackageInstalls()) {
            showPanel("Allow updates",
                    "Android asks once for permission to let Re:Birth Revival install its own updates.\n\nOn the next screen turn on \"Allow from this source\", then come back.",
                    "Not now", this::skipAfterFailure, "Open settings", () -> {
                        waitingForPermission = true;
                        try {
                            startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + getPackageName())));
                        } catch (Exception e) {
                            waitingForPermission = false;
                            commitSession();
                        }
                    });
            return;
        }
        commitSession();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs only after the trip to the settings screen. install() checks the permission again
        // and shows the panel once more if it is still off.
        if (waitingForPermission) {
            waitingForPermission = false;
            install();
        }
    }

    private void commitSession() {
        showProgress("Installing update", "Confirm the installation when Android asks.", -1);
        new Thread(() -> {
            try {
                PackageInstaller installer = getPackageManager().getPackageInstaller();
                PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                        PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                params.setAppPackageName(getPackageName());
                params.setSize(apk.length());
                int sessionId = installer.createSession(params);
                PackageInstaller.Session session = installer.openSession(sessionId);
                try (InputStream in = new FileInputStream(apk);
                     OutputStream out = session.openWrite("base.apk", 0, apk.length())) {
                    byte[] buffer = new byte[65536];
                    int read;
                    while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
                    session.fsync(out);
                }
                // The status receiver is registered before commit so the first status broadcast
                // (often PENDING_USER_ACTION) cannot arrive unheard.
                runOnUiThread(this::listen);
                // Marked before committing so that Replaced restarts the
                // updater once the new version is in place. commit() so the
                // write is on disk before the process is replaced.
                getSharedPreferences("tg_update", Context.MODE_PRIVATE).edit().putBoolean("pending", true).commit();
                // setPackage makes the broadcast explicit, so only this app receives the install
                // status.
                Intent callback = new Intent(ACTION_STATUS).setPackage(getPackageName());
                // The session id is the request code, so each session gets its own PendingIntent.
                // FLAG_MUTABLE is needed on API 31+ because the installer adds the status extras
                // to this intent.
                PendingIntent result = PendingIntent.getBroadcast(this, sessionId, callback,
                        PendingIntent.FLAG_UPDATE_CURRENT
                                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));
                session.commit(result.getIntentSender());
                session.close();
            } catch (Exception e) {
                runOnUiThread(() -> failed("The update could not be installed: " + e.getMessage()));
            }
        }, "update-install").start();
    }

    private void listen() {
        if (receiver != null) return;
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int result = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
                // The system needs the user's confirmation. Its own activity is started, and the
                // final status arrives later through the same receiver.
                if (result == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                    Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                    if (confirm != null) startActivity(confirm);
                } else if (result == PackageInstaller.STATUS_SUCCESS) {
                    showProgress("Installing update", "Done. Starting the new version…", 100);
                } else if (result == PackageInstaller.STATUS_FAILURE_ABORTED) {
                    getSharedPreferences("tg_update", Context.MODE_PRIVATE).edit().putBoolean("pending", false).apply();
                    skipAfterFailure();
                } else {
                    getSharedPreferences("tg_update", Context.MODE_PRIVATE).edit().putBoolean("pending", false).apply();
                    String text = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
                    failed("The update could not be installed" + (text != null ? ": " + text : "."));
                }
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_STATUS);
        // On API 33+ the receiver is registered as not exported, so only broadcasts from this app
        // reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(receiver, filter);
    }

    /* Closings. */

    private void failed(String note) {
        if (isFinishing()) return;
        boolean required = offer != null && offer.optBoolean("required", false);
        String body = note + "\n\nYou can also get the new version from the website.";
        if (required) showPanel("Update failed", body, "Close", this::finish, "Try again", this::beginUpdate);
        else showPanel("Update failed", body, "Play now", this::startGame, "Try again", this::beginUpdate);
    }

    private void skipAfterFailure() {
        if (offer != null && offer.optBoolean("required", false)) failed("The update was cancelled.");
        else startGame();
    }

    private void startGame() {
        // Guards against a second launch, for example when "Later" and a finished check both reach
        // this point.
        if (launched || isFinishing()) return;
        launched = true;
        try {
            String target = meta().getString("tg.update.next");
            Intent next = new Intent(Intent.ACTION_MAIN);
            // Direct component named by tg.update.next.
            next.setClassName(this, target);
            // Extras from the launcher intent are passed on to the real launcher activity.
            if (getIntent().getExtras() != null) next.putExtras(getIntent().getExtras());
            next.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(next);
        } catch (Exception e) {
            // Resting state: without a target activity the updater stays open.
            clearPanel();
            status.setText("Could not start the game: " + e.getMessage());
            return;
        }
        finish();
        overridePendingTransition(0, 0); // no transition animation
    }

    @Override
    protected void onDestroy() {
        if (receiver != null) try { unregisterReceiver(receiver); } catch (Exception ignored) {}
        super.onDestroy();
    }

    /* Dialog widget. */

    private void showPanel(String title, String body, String left, Runnable onLeft, String right, Runnable onRight) {
        if (isFinishing()) return;
        LinearLayout card = frame();
        card.addView(titleView(title));

        TextView message = text(15, ogLook ? 0xFF333333 : 0xFF2B2B2B, false);
        message.setText(body);
        message.setLineSpacing(0, 1.15f);
        LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        messageParams.topMargin = dp(10);
        card.addView(message, messageParams);

        LinearLayout buttons = new LinearLayout(this);
        buttons.setGravity(Gravity.CENTER);
        buttons.addView(button(left, onLeft, false));
        buttons.addView(new View(this), new LinearLayout.LayoutParams(dp(14), 1));
        buttons.addView(button(right, onRight, true));
        LinearLayout.LayoutParams buttonsParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonsParams.topMargin = dp(18);
        card.addView(buttons, buttonsParams);

        setPanel(card);
        // Dropping the progress references makes the next showProgress build a new card instead of
        // writing into a removed view.
        progressView = null;
        progress = null;
    }

    private void showProgress(String title, String detail, int percent) {
        if (isFinishing()) return;
        if (progressView == null) {
            LinearLayout card = frame();
            card.addView(titleView(title));
            progress = new Bar(this);
            LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(12));
            barParams.topMargin = dp(16);
            card.addView(progress, barParams);
            progressView = text(14, 0xFF2B2B2B, false);
            LinearLayout.LayoutParams detailParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            detailParams.topMargin = dp(10);
            card.addView(progressView, detailParams);
            setPanel(card);
            card.setTag(title);
        } else if (!title.equals(panel.getTag())) {
            ((TextView) ((LinearLayout) panel).getChildAt(0)).setText(title);
            panel.setTag(title);
        }
        progressView.setText(detail);
        // A negative percent hides the bar, which is used for steps of unknown length. Bar.set
        // clamps the value to 0..100.
        progress.setVisibility(percent < 0 ? View.GONE : View.VISIBLE);
        progress.set(percent);
    }

    private TextView progressView;
    private Bar progress;

    private void setPanel(View view) {
        clearPanel();
        statusBox.setVisibility(View.GONE);
        // The panel is the screen width minus 16 dp per side, capped at 460 dp. Example: a 360 dp
        // wide screen gives 328 dp.
        int width = Math.min(getResources().getDisplayMetrics().widthPixels - dp(32), dp(460));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        root.addView(view, params);
        // The panel appears with a short fade and scale-in.
        view.setAlpha(0f);
        view.setScaleX(0.96f);
        view.setScaleY(0.96f);
        view.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(160).start();
        panel = view;
    }

    private void clearPanel() {
        if (panel != null) root.removeView(panel);
        panel = null;
        statusBox.setVisibility(View.VISIBLE);
    }

    private LinearLayout frame() {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        int width = Math.min(getResources().getDisplayMetrics().widthPixels - dp(32), dp(460));
        if (panelArt != null) {
            // Scale the borders so they don't dominate narrow screens;
            // capped at 0.9 px per dp.
            float scale = Math.min((float) width / panelArt.getWidth(), dp(1) * 0.9f);
            card.setBackground(new NineSlice(panelArt, 300, 64, 300, 64, scale));
            // The padding follows the art's border thickness at the same scale, so the text stays
            // inside the frame.
            int sideBorder = Math.round(46 * scale);
            int topBorder = Math.round(40 * scale);
            card.setPadding(sideBorder + dp(10), topBorder + dp(4), sideBorder + dp(10), topBorder + dp(2));
        } else {
            GradientDrawable panel = new GradientDrawable();
			panel.setColor(0xFFCFCFCF);           // light gray
            panel.setStroke(dp(3), 0xFF1A1A1A);    // dark edge
            panel.setCornerRadius(dp(6));
            card.setBackground(panel);
            card.setPadding(dp(24), dp(20), dp(24), dp(18));
        }
        card.setElevation(dp(12));
        return card;
    }

    private TextView titleView(String title) {
        TextView view = text(19, 0xFF141414, true);
        view.setText(title);
        view.setLetterSpacing(0.04f);
        return view;
    }

    private View button(String label, Runnable action, boolean primary) {
        TextView button = text(15, 0xFFFFFFFF, true);
        button.setText(label);
        button.setShadowLayer(dp(2), 0, dp(1), 0xFF000000);
        button.setMinWidth(dp(128));
        button.setMinHeight(dp(44));
        button.setPadding(dp(22), 0, dp(22), 0);
        if (buttonArt != null) {
            // Scaled so the art is dp(44) tall.
            NineSlice nine = new NineSlice(buttonArt, 20, 0, 20, 0, (float) dp(44) / buttonArt.getHeight());
            if (!primary) nine.setAlpha(170); // secondary option: dimmed version
            button.setBackground(nine);
        } else {
            GradientDrawable fill = new GradientDrawable();
            fill.setColor(primary ? 0xFF2E2E2E : 0xFF4A4A4A);
            fill.setStroke(dp(2), primary ? CRIMSON : 0xFF9A9A9A);
            fill.setCornerRadius(dp(4));
            button.setBackground(fill);
        }
        button.setClickable(true);
        button.setOnTouchListener((touched, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN)
                touched.animate().scaleX(0.95f).scaleY(0.95f).setDuration(60).start();
            else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
                touched.animate().scaleX(1f).scaleY(1f).setDuration(80).start();
            // Returning false lets the click listener still receive the tap after the press
            // animation.
            return false;
        });
        button.setOnClickListener(view -> action.run());
        return button;
    }

    private TextView text(int sp, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER);
        view.setTypeface(Typeface.create(Typeface.SANS_SERIF, bold ? Typeface.BOLD : Typeface.NORMAL));
        return view;
    }

    private Drawable background() {
        // Tiled lattice.png from the assets when present, otherwise a dark
        // gradient; a radial glow and a vignette on top.
        Bitmap lattice = art("lattice.png");
        Drawable base = lattice != null
                ? new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(lattice, dp(48), dp(48), false))
                : new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0xFF101010, 0xFF050505 });
        if (base instanceof BitmapDrawable)
            ((BitmapDrawable) base).setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        GradientDrawable glow = new GradientDrawable();
        glow.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        glow.setGradientCenter(0.5f, 0.35f);
        glow.setGradientRadius(getResources().getDisplayMetrics().heightPixels * 0.55f);
        // The emulator-og channel gets a soft white glow instead of the crimson one.
        glow.setColors(new int[] { ogLook ? 0x30FFFFFF : 0x55C8102E, 0 });
        GradientDrawable vignette = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0x99000000, 0x00000000, 0x00000000, 0xCC000000 });
        return new LayerDrawable(new Drawable[] { base, glow, vignette });
    }

    // Loads a PNG from assets/tg_update/; null if missing (the code then
    // falls back to plain styles).
    private Bitmap art(String name) {
        try (InputStream in = getAssets().open("tg_update/" + name)) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception notThere) {
            return null;
        }
    }

    // Progress bar: dark groove, crimson gradient fill from left to right
    // and a light highlight on top.
    static final class Bar extends View {
        private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint edge = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF r = new RectF();
        private int pct;

        Bar(Context context) {
            super(context);
            track.setColor(0xFF2A2A2A);   // dark groove
            edge.setColor(0x55FFFFFF);    // light ridge (convex)
        }

        void set(int percent) { pct = Math.max(0, Math.min(100, percent)); invalidate(); }

        @Override
        protected void onDraw(Canvas canvas) {
            float h = getHeight(), w = getWidth(), radius = h / 2f;
            r.set(0, 0, w, h);
            canvas.drawRoundRect(r, radius, radius, track);
            float width = w * pct / 100f;
            // While width < h the bar is just a groove; anything narrower gives
            // negative sizes in the highlight below.
            if (width < h) return;
            fill.setShader(new LinearGradient(0, 0, width, 0, CRIMSON_DARK, CRIMSON, Shader.TileMode.CLAMP));
            r.set(0, 0, width, h);
            canvas.drawRoundRect(r, radius, radius, fill);
            // Light highlight in the upper part of the fill: gloss and relief.
            r.set(radius / 2f, h * 0.15f, width - radius / 2f, h * 0.32f);
            canvas.drawRoundRect(r, h * 0.1f, h * 0.1f, edge);
        }
    }

    // NinePatch at an arbitrary scale: four fixed corners, center and
    // edges stretched ("9-slice").
    static final class NineSlice extends Drawable {
        private final Bitmap bitmap;
        private final int left, top, right, bottom;
        private final float scale;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final Rect from = new Rect(), to = new Rect();

        NineSlice(Bitmap bitmap, int left, int top, int right, int bottom, float factor) {
            this.bitmap = bitmap; this.left = left; this.top = top; this.right = right; this.bottom = bottom; scale = factor;
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            int w = bitmap.getWidth(), h = bitmap.getHeight();
            float lw = left * scale, rw = right * scale, th = top * scale, bh = bottom * scale;
            // If the frame's borders can't fit on a small panel,
            // proportionally shrink the fixed corners.
            if (lw + rw > bounds.width()) { float f = bounds.width() / (lw + rw); lw *= f; rw *= f; }
            if (th + bh > bounds.height()) { float f = bounds.height() / (th + bh); th *= f; bh *= f; }
            int[] sx = { 0, left, w - right, w }, sy = { 0, top, h - bottom, h };
            int[] dx = { bounds.left, bounds.left + Math.round(lw), bounds.right - Math.round(rw), bounds.right };
            int[] dy = { bounds.top, bounds.top + Math.round(th), bounds.bottom - Math.round(bh), bounds.bottom };
            for (int col = 0; col < 3; col++)
                for (int row = 0; row < 3; row++) {
                    // Empty slices are skipped, such as the zero-height rows of the button art or
                    // columns squeezed to nothing.
                    if (sx[col + 1] <= sx[col] || sy[row + 1] <= sy[row] || dx[col + 1] <= dx[col] || dy[row + 1] <= dy[row]) continue;
                    from.set(sx[col], sy[row], sx[col + 1], sy[row + 1]);
                    to.set(dx[col], dy[row], dx[col + 1], dy[row + 1]);
                    canvas.drawBitmap(bitmap, from, to, paint);
                }
        }

        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); invalidateSelf(); }
        @Override public void setColorFilter(ColorFilter cf) { paint.setColorFilter(cf); invalidateSelf(); }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    Bundle meta() throws PackageManager.NameNotFoundException {
        ActivityInfo info = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
        // With no meta-data on the activity, an empty Bundle is returned, so lookups fall back to
        // their defaults.
        return info.metaData != null ? info.metaData : new Bundle();
    }

    long versionCode() throws PackageManager.NameNotFoundException {
        PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
        // getLongVersionCode exists only from API 28. Older versions use the int field.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    private static byte[] get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Short timeouts keep a slow catalog from holding back the start of the game for long.
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        try (InputStream in = connection.getInputStream()) {
            // Any status other than 200 is an error, and check() treats that as no update.
            if (connection.getResponseCode() != 200) throw new IOException("HTTP " + connection.getResponseCode());
            // The catalog is a small JSON document: reading stops at 64 KiB.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                // Reading stops once 64 KiB are collected, so the result is at most one 8 KiB read
                // over that.
                if (out.size() >= 64 * 1024) break;
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        } finally {
            connection.disconnect();
        }
    }

    // Resumable HTTP download with retries.
    static final class Fetch {
        interface Progress { void at(long got, long total); }

        interface Retry { void at(int attempt, IOException cause); }

        static void withRetry(String url, long size, File file, int attempts, long delayMs, Progress progress, Retry retry) throws IOException {
            int attempt = 1;
            while (true) {
                try {
                    once(url, size, file, progress);
                    return;
                } catch (IOException e) {
                    // No more retries for disk full: repeating the download
                    // does not make room.
                    if (attempt >= attempts || noSpace(e)) throw e;
                    if (retry != null) retry.at(attempt, e);
                    try {
                        // The pause grows linearly: with 1500 ms and 4 attempts, the waits are 1.5
                        // s, 3 s and 4.5 s before the last try. An interrupt ends the retries with
                        // the last download error.
                        Thread.sleep(delayMs * attempt);
                        attempt++;
                    } catch (InterruptedException interrupted) {
                        throw e;
                    }
                }
            }
        }

        // Downloads into <file> resuming if it already has bytes. If the
        // catalog declared the final size, the download fails unless that
        // size is reached. The caller checks the SHA-256 when it needs it.
        static void once(String url, long size, File file, Progress progress) throws IOException {
            if (size > 0 && file.length() == size) return;
            // Resume only from a file that is non-empty and still short of the declared size, or
            // of any length when no size is declared. A file already longer than the size cannot
            // be continued, so it is deleted and fetched from byte 0. Example: size 104857600 with
            // 41943040 bytes on disk sends "Range: bytes=41943040-".
            long have = file.length() > 0 && (size == 0 || file.length() < size) ? file.length() : 0;
            if (have == 0) file.delete();
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            // Ask to resume; a server may also answer 200 and ignore it.
            if (have > 0) connection.setRequestProperty("Range", "bytes=" + have + "-");
            try {
                int code = connection.getResponseCode();
                // A 200 carries the whole body, so writing restarts at byte 0. With have reset to
                // 0, the stream below overwrites instead of appending.
                if (code == 200) have = 0; // server ignored the Range: start over
                else if (code == 416 && size > 0 && file.length() == size) return;
                else if (code != 206) throw new IOException("server answered " + code);

                // Without a declared size the total is what is on disk plus what the server
                // announces. Example: 10 MB already present and a 206 with Content-Length 30 MB
                // give 40 MB. A missing Content-Length (-1) counts as 0.
                long total = size > 0 ? size : have + Math.max(0, connection.getContentLength());
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(file, have > 0)) {
                    byte[] buffer = new byte[65536];
                    // Starts at -2 because the computed percentage is never below -1, so the first
                    // chunk is always reported.
                    int read, pct = -2;
                    while ((read = in.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                        have += read;
                        int percent = total > 0 ? (int) (100 * have / total) : -1;
                        if (percent == pct) continue; // same %: nothing to report
                        pct = percent;
                        if (progress != null) progress.at(have, total);
                    }
                }
                // A file longer than the declared size is deleted because it cannot be resumed. A
                // short file is kept so the next attempt continues with Range.
                if (size > 0 && file.length() > size) { file.delete(); throw new IOException("file too long"); }
                if (size > 0 && file.length() != size) throw new IOException("incomplete file, try again");
            } finally {
                connection.disconnect();
            }
        }
    }

    // A patch that can't be used: a distinct exception type, so the caller
    // gives up on the patch and moves on to the full APK instead of stopping
    // the whole update.
    static final class PatchBad extends IOException {
        PatchBad(String message) { super(message); }
    }

    // Binary patcher (.delta). Rebuilds the final APK from the installed one + the
    // patch; everything is streamed. The total SHA-256 is computed while
    // rebuilding and checked against the reference before leaving.
    static final class Delta {
        static final int OP_END = 0, OP_COPY = 1, OP_DATA = 2, OP_XOR = 3;
        static final int MAX_DATA = 1 << 20;

        interface Progress { void at(long got, long total); }

        static void apply(File installed, File patch, File output, String installedSha, String finalSha, long finalSize, Progress progress) throws Exception {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(patch), 65536));
                 RandomAccessFile base = new RandomAccessFile(installed, "r")) {
                try (OutputStream out = new BufferedOutputStream(new FileOutputStream(output), 65536)) {
                    byte[] magic = new byte[8];
                    in.readFully(magic);
                    // ISO-8859-1 maps each byte to one character, so the comparison is byte for
                    // byte.
                    if (!"TGAPKDL1".equals(new String(magic, "ISO-8859-1"))) throw new IOException("not an update patch");
                    long baseSize = in.readLong();
                    byte[] baseSha = new byte[32];
                    in.readFully(baseSha);
                    long newSize = in.readLong();
                    byte[] newSha = new byte[32];
                    in.readFully(newSha);
                    // The header is read uncompressed: 8 magic bytes, base size, base SHA-256, new
                    // size, new SHA-256, then one long and one int that are read and not used.
                    // That is 100 bytes, and only the operations after them are
                    // deflate-compressed.
                    in.readLong();
                    in.readInt();

                    // The patch is only applied to the exact APK it was made for:
                    // size plus the installed file's SHA-256 (when known).
                    if (base.length() != baseSize || (installedSha != null && !hex(baseSha).equalsIgnoreCase(installedSha)))
                        throw new IOException("patch is for another installed version");
                    if (newSize != finalSize || !hex(newSha).equalsIgnoreCase(finalSha))
                        throw new IOException("patch is for another update");

                    DataInputStream ops = new DataInputStream(new BufferedInputStream(new InflaterInputStream(in), 65536));
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    byte[] block = new byte[MAX_DATA];
                    byte[] add = new byte[MAX_DATA];
                    long produced = 0;
                    while (true) {
                        int op = ops.readUnsignedByte();
                        if (op == OP_END) break;
                        if (op == OP_COPY) {
                            long offset = ops.readLong();
                            // The length is an unsigned 32-bit value, so a single copy can span up
                            // to 4 GiB. It is streamed through the 1 MiB block, and the bounds
                            // check keeps it inside the installed file.
                            long remaining = ops.readInt() & 0xFFFFFFFFL;
                            if (offset < 0 || offset + remaining > baseSize) throw new IOException("bad patch (copy)");
                            base.seek(offset);
                            while (remaining > 0) {
                                int chunk = (int) Math.min(remaining, block.length);
                                base.readFully(block, 0, chunk);
                                out.write(block, 0, chunk);
                                digest.update(block, 0, chunk);
                                remaining -= chunk;
                                produced += chunk;
                            }
                        } else if (op == OP_DATA) { // inline data
                            int size = ops.readInt();
                            // Inline data and XOR blocks must fit in the 1 MiB buffers. A negative
                            // or larger size is rejected before anything is read into them.
                            if (size < 0 || size > block.length) throw new IOException("bad patch (data)");
                            ops.readFully(block, 0, size);
                            out.write(block, 0, size);
                            digest.update(block, 0, size);
                            produced += size;
                        } else if (op == OP_XOR) { // diff block: old ^ add -> new
                            long offset = ops.readLong();
                            int size = ops.readInt();
                            if (size < 0 || size > block.length || offset < 0 || offset + size > baseSize) throw new IOException("bad patch (xor)");
                            base.seek(offset);
                            base.readFully(block, 0, size);
                            ops.readFully(add, 0, size);
                            for (int i = 0; i < size; i++) block[i] ^= add[i];
                            out.write(block, 0, size);
                            digest.update(block, 0, size);
                            produced += size;
                        } else throw new IOException("bad patch (op " + op + ")");
                        // Stops a patch that writes past the declared size as soon as that
                        // happens, instead of only at the end.
                        if (produced > newSize) throw new IOException("bad patch (too long)");
                        if (progress != null) progress.at(produced, newSize);
                    }
                    out.flush();
                    // The APK is accepted only if both the byte count and the streamed SHA-256
                    // match the catalog. A patch that ends early fails here.
                    if (produced != newSize || !hex(digest.digest()).equalsIgnoreCase(finalSha))
                        throw new IOException("patched file does not match the update");
                }
            } catch (Exception e) {
                // Resources of a try-with-resources are closed before its catch runs, so the
                // output stream is already closed when the partial file is deleted.
                output.delete(); // never leave a partial APK for install
                throw e;
            }
        }
    }

    // Starts the updater again after the system replaced this package, when
    // an install from the updater was pending.
    public static class Replaced extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) return;
            // Only an install started by this updater triggers a restart. The flag is cleared
            // first, so this happens only once per install.
            if (!context.getSharedPreferences("tg_update", Context.MODE_PRIVATE).getBoolean("pending", false)) return;
            context.getSharedPreferences("tg_update", Context.MODE_PRIVATE).edit().putBoolean("pending", false).apply();
            try {
                context.startActivity(new Intent(context, UpdateActivity.class)
                        .setAction(Intent.ACTION_MAIN)
                        .addCategory(Intent.CATEGORY_LAUNCHER)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED));
            } catch (Exception ignored) {}
        }
    }

    static String hash(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = in.read(buffer)) > 0) digest.update(buffer, 0, read);
        }
        return hex(digest.digest());
    }

    static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        // Always lowercase, two digits per byte (64 characters for SHA-256). Catalog hashes are
        // compared ignoring case.
        for (byte b : bytes) out.append(String.format("%02x", b));
        return out.toString();
    }
}
