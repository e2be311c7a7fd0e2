package com.pelrolor.update;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;

/**
 * Runs either the New UI or the Original UI from one merged APK.
 *
 * The New UI is the package's own and the default. The Original UI ships as assets/ui-og.zip
 * and is copied into private storage when it is the chosen skin. The skin is picked in-game:
 * the patched game bumps a tap counter in its player prefs, this class polls for it, saves the
 * choice and offers a restart of the process so the other UI is loaded.
 */
public final class UiSwitch {

    private static final String TAG = "tg-ui";
    private static final String PREFS = "tg_ui";
    private static final String KEY = "skin";
    static final String ORIGINAL = "og", NEW = "new";

    /** The marker searched for in the metadata of the Original build. */
    private static final byte[] OG_MARK = "#00aea8#e53063#311aff".getBytes(java.nio.charset.StandardCharsets.US_ASCII);

    private UiSwitch() {}

    /**
     * Decides which interface runs and returns the path of the Original UI zip, or null when
     * the New interface runs. Starts polling for in-game switches when given an activity.
     */
    public static String overlay(Context context) {
        String result = null;
        try {
            String chosen = chosen(context);
            if (ORIGINAL.equals(chosen)) {
                result = prepare(context);
            } else {
                deleteOverlay(context);
            }
            running = result != null ? ORIGINAL : NEW;
            Log.i(TAG, "skin " + chosen + " -> running " + running + (result != null ? " (" + result + ")" : ""));
        } catch (Throwable failure) {
            Log.e(TAG, "overlay", failure);
            running = NEW;
        }
        // Polling has its own try, so a failure there neither changes the chosen interface nor
        // loses the returned path.
        try {
            if (context instanceof Activity) {
                startPolling((Activity) context);
            }
        } catch (Throwable failure) {
            Log.e(TAG, "poll", failure);
        }
        return result;
    }

    /** The chosen skin ("og" or "new"). On the first start of the merged APK it is derived from the installed game. */
    static String chosen(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String chosen = prefs.getString(KEY, null);
        if (chosen == null) {
            chosen = wasOriginal(context) ? ORIGINAL : NEW;
            // commit writes synchronously, so the derived choice is stored before overlay acts on
            // it.
            prefs.edit().putString(KEY, chosen).commit();
            Log.i(TAG, "first start of the merged APK: " + chosen);
        }
        // Any stored value other than "og" is treated as the New UI.
        return ORIGINAL.equals(chosen) ? ORIGINAL : NEW;
    }

    private static void choose(Context context, String skin) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, skin).commit();
    }

    /** Whether the installed game is the Original build, by the marker in its extracted metadata file. */
    private static boolean wasOriginal(Context context) {
        File metadata = new File(context.getFilesDir(), "il2cpp/Metadata/global-metadata.dat");
        if (!metadata.isFile()) {
            return false;
        }
        byte[] head = new byte[65536];
        int keep = OG_MARK.length - 1;
        try (java.io.InputStream in = new java.io.FileInputStream(metadata)) {
            int filled = 0;
            // The buffer keeps only the last marker length minus one bytes between reads, so a
            // marker split across two reads is still found. With the 21-byte marker, 20 bytes
            // carry over. The loop ends at end of file or on a failed read.
            for (int n; filled < head.length && (n = in.read(head, filled, head.length - filled)) > 0;) {
                filled += n;
                if (indexOf(head, filled, OG_MARK) >= 0) {
                    return true;
                }
                int moved = Math.min(keep, filled);
                System.arraycopy(head, filled - moved, head, 0, moved);
                filled = moved;
            }
        } catch (Exception failure) {
            Log.w(TAG, "metadata check", failure);
        }
        return false;
    }

    private static int indexOf(byte[] haystack, int length, byte[] needle) {
        outer:
        for (int i = 0; i + needle.length <= length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (haystack[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static File dir(Context context) {
        return new File(context.getFilesDir(), "tg_ui");
    }

    /** Removes the overlay files. */
    private static void deleteOverlay(Context context) {
        File[] leftovers = dir(context).listFiles();
        if (leftovers != null) {
            for (File leftover : leftovers) {
                //noinspection ResultOfMethodCallIgnored
                leftover.delete();
            }
        }
    }

    /**
     * Makes sure the Original UI zip exists privately and returns its path, copying it out of
     * assets/ when the copy is missing or stale. A stamp file records the archive it holds (the
     * update timestamp plus the archive length and SHA-256).
     */
    private static String prepare(Context context) throws Exception {
        String expected;
        try (java.io.InputStream in = context.getAssets().open(ASSET_SUM)) {
            byte[] sum = new byte[256];
            int n = in.read(sum);
            expected = new String(sum, 0, Math.max(n, 0), java.nio.charset.StandardCharsets.US_ASCII).trim();
        } catch (Exception absent) {
            Log.w(TAG, "no " + ASSET_SUM + ": not a merged APK");
            return null;
        }
        // <length> <sha256>: the length is checked for free, the hash only on a fresh copy.
        String[] parts = expected.split("\\s+");
        // A sum file without both fields throws here. overlay catches it and runs the New UI.
        long length = Long.parseLong(parts[0]);
        String sha = parts[1].toLowerCase();
        long installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime;
        // The stamp includes the APK's last update time, so reinstalling or updating the APK
        // forces a fresh copy even when the archive length is unchanged.
        String stamp = installed + " " + length + " " + sha;
        File zip = new File(dir(context), "ui-og.zip");
        File stampFile = new File(dir(context), "ui-og.stamp");
        // A missing zip has length 0 and a missing stamp reads as null, so either one leads to a
        // new copy.
        if (zip.length() == length && stamp.equals(read(stampFile))) {
            return zip.getAbsolutePath();
        }
        dir(context).mkdirs();
        // This also removes the stamp, so a copy that fails below leaves no stamp matching an
        // older zip.
        deleteOverlay(context); // remove a previous copy
        File temp = new File(dir(context), "ui-og.zip.tmp");
        java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA-256");
        try (java.io.InputStream in = context.getAssets().open(ASSET);
             java.io.OutputStream out = new java.io.FileOutputStream(temp)) {
            byte[] block = new byte[65536];
            for (int n; (n = in.read(block)) > 0;) {
                digest.update(block, 0, n);
                out.write(block, 0, n);
            }
        }
        StringBuilder actual = new StringBuilder();
        for (byte b : digest.digest()) {
            actual.append(String.format("%02x", b));
        }
        if (temp.length() != length || !actual.toString().equals(sha)) {
            Log.e(TAG, "overlay copy damaged: " + temp.length() + " " + actual + ", want " + length + " " + sha);
            //noinspection ResultOfMethodCallIgnored
            temp.delete();
            return null;
        }
        if (!temp.renameTo(zip)) {
            //noinspection ResultOfMethodCallIgnored
            temp.delete();
            return null;
        }
        // The zip is written under a temporary name and renamed only after length and hash match,
        // so ui-og.zip never holds a partial or damaged copy.
        try (java.io.OutputStream out = new java.io.FileOutputStream(stampFile)) {
            // The stamp is written last. If the process dies before this, the next start finds no
            // stamp and copies again.
            out.write(stamp.getBytes(java.nio.charset.StandardCharsets.US_ASCII));
        }
        Log.i(TAG, "overlay copied: " + zip + " (" + length + " bytes)");
        return zip.getAbsolutePath();
    }

    private static String read(File file) {
        // Reads are capped at 4096 bytes; a larger file counts as no stamp.
        if (!file.isFile() || file.length() > 4096) {
            return null;
        }
        try (java.io.InputStream in = new java.io.FileInputStream(file)) {
            byte[] data = new byte[(int) file.length()];
            int n = in.read(data);
            return new String(data, 0, Math.max(n, 0), java.nio.charset.StandardCharsets.US_ASCII);
        } catch (Exception failure) {
            return null;
        }
    }

    private static final String TAP_KEY = "tkr_ui_tap", UI_KEY = "tkr_ui";
    private static final int POLL_MS = 500;
    private static boolean polling;
    /** The interface this process runs: {@link #ORIGINAL} or {@link #NEW}. */
    private static String running;

    /**
     * Polls the game's player prefs ("<package>.v2.playerprefs") on the main thread while the
     * activity lives. Each change of the "tkr_ui_tap" counter is a switch activation, and
     * "tkr_ui" holds the target UI (1 = Original).
     */
    private static void startPolling(final Activity activity) {
        // The flag is static and shared by all activities; it is cleared only when the polled
        // activity finishes or is destroyed.
        if (polling) {
            return;
        }
        polling = true;
        final int[] seen = new int[1];
        final SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE);
        final Handler handler = new Handler(Looper.getMainLooper());
        // The counter starts at its current value, so a tap stored in an earlier session is not
        // taken as a new activation.
        seen[0] = readInt(prefs, TAP_KEY);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Returning here without reposting ends the polling loop, and the cleared flag
                // lets a later activity start it again.
                if (activity.isFinishing() || activity.isDestroyed()) {
                    polling = false;
                    return;
                }
                int tap = readInt(prefs, TAP_KEY);
                if (tap != seen[0]) {
                    seen[0] = tap;
                    try {
                        int ui = readInt(prefs, UI_KEY);
                        chooseSkin(activity, ui == 1 ? ORIGINAL : NEW);
                    } catch (Throwable failure) {
                        Log.e(TAG, "prompt", failure);
                    }
                }
                handler.postDelayed(this, POLL_MS);
            }
        }, POLL_MS);
    }

    /** An int player pref, 0 when it is absent or not stored as an int. */
    private static int readInt(SharedPreferences prefs, String name) {
        try {
            return prefs.getInt(name, 0);
        } catch (ClassCastException failure) {
            return 0;
        }
    }

    /** Saves the given skin and, when it differs from the running one, offers a restart into it. */
    private static void chooseSkin(final Activity activity, final String skin) {
        String label = NEW.equals(skin) ? "New" : "Original";
        String runningNow = running != null ? running : NEW;
        Log.i(TAG, "UI skin " + skin + " chosen (running " + runningNow + ", saved before " + chosen(activity) + ")");
        // Picking the UI the process already runs needs no restart: it is only saved, without a dialog.
        if (skin.equals(runningNow)) {
            if (!skin.equals(chosen(activity))) {
                choose(activity, skin);
            }
            android.widget.Toast.makeText(activity, "Keeping the " + label + " UI", android.widget.Toast.LENGTH_SHORT).show();
            return;
        }
        choose(activity, skin);
        new android.app.AlertDialog.Builder(activity).setTitle("UI: " + label)
                .setMessage("Restart the game to apply the " + label + " UI. Your progress is kept.")
                .setPositiveButton("Restart now", (dialog, which) -> restart(activity))
                .setNegativeButton("Later", null)
                .show();
    }

    /**
     * Starts the {@link Restart} helper with this process' pid, finishes the task and kills
     * this process after 1.5 seconds.
     */
    private static void restart(final Activity activity) {
        // The helper starts in its own task before this task is finished, and it gets this pid so
        // it can end the old process.
        activity.startActivity(new Intent(activity, Restart.class)
                .putExtra("pid", android.os.Process.myPid())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        activity.finishAffinity();
        // This kills the old process after 1.5 s even if the helper never kills it.
        new Handler(Looper.getMainLooper()).postDelayed(() -> android.os.Process.killProcess(android.os.Process.myPid()), 1500);
    }

    private static final String ASSET = "ui-og.zip", ASSET_SUM = "ui-og.sha256";

    /**
     * The restart helper: kills the old process given by the "pid" extra, relaunches the
     * game's launch activity in a fresh task and ends itself.
     */
    public static final class Restart extends Activity {

        @Override
        protected void onCreate(Bundle state) {
            super.onCreate(state);
            int pid = getIntent().getIntExtra("pid", -1);
            // The pid is not killed when it is the helper's own process or when the extra is
            // missing (-1).
            if (pid > 0 && pid != android.os.Process.myPid()) {
                android.os.Process.killProcess(pid);
            }
            Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (intent != null) {
                // CLEAR_TASK together with NEW_TASK starts the launch activity in an emptied task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // Give the killed process a moment to end before relaunching.
                try {
                    Thread.sleep(300);
                } catch (InterruptedException ignored) {}
                startActivity(intent);
            }
            finish();
            // The helper's process is ended after the relaunch so that it does not outlive the
            // restart.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }
}
