/*
 * Runs the app under Robolectric the way Android would for one user. play queues the taps, grants
 * INTERNET, opens the launcher activity, and then loops. Each round, settle runs the main looper
 * until the app is quiet; then a started activity is followed, a new installer session brings the
 * install confirmation, or else the next tap is made. The fields screen, system, shown, toast and
 * sessions carry state between rounds, and everything printed also goes to log, which the tests
 * read.
 */
package com.pelrolor.update;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/*
 * The program's start. Android is Robolectric here, so this plays Android: it launches
 * UpdateActivity with the launcher intent, runs the main looper until the app settles, prints
 * each screen (texts, [buttons]), taps the buttons named in order by -Dtap, and follows into the
 * activities that the app starts. Where the app hands over to Android's own screens (the "install
 * unknown apps" setting, the install confirmation) it shows them with their buttons and does what
 * Android does. The tap "Crash" throws an uncaught exception on a thread of the app, and the user
 * starts the app again. Not part of the test run:
 *   mvn -q test -Dtest=Start "-Dtap=Update,Open settings,Allow,Install"
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Labels left to tap, taken from the front.
     */
    private final Deque<String> taps = new ArrayDeque<>();
    final StringBuilder log = new StringBuilder();
    ActivityController<? extends Activity> screen;
    private boolean echo;
    /**
     * shown is the last printed screen text. system names the Android screen in front, "settings"
     * or "confirm", and is null while the app's own screen is in front.
     */
    private String shown = "", system;
    private Toast toast;
    /**
     * Installer sessions already seen, so each new session brings one confirmation.
     */
    private int sessions;

    @Test
    public void run() throws Exception {
        echo = true;
        // Without -Dtap the label is "", which play skips as blank.
        play(launcher(), System.getProperty("tap", "").split(","));
    }

    Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, UpdateActivity.class);
    }

    void play(Intent launcher, String... labels) throws Exception {
        for (String tap : labels) if (!tap.trim().isEmpty()) taps.add(tap.trim());
        // Android grants the normal permission INTERNET at install; Robolectric leaves it off.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // requestedPermissions and requestedPermissionsFlags are parallel, so flag i belongs to
        // permission i.
        for (int i = 0; i < info.requestedPermissions.length; i++)
            if (Manifest.permission.INTERNET.equals(info.requestedPermissions[i]))
                info.requestedPermissionsFlags[i] |= PackageInfo.REQUESTED_PERMISSION_GRANTED;
        sessions = app.getPackageManager().getPackageInstaller().getMySessions().size();
        open(launcher);
        // Ends when no screen is left, as after an install that starts no activity, or when the
        // taps run out.
        while (screen != null) {
            settle();
            Intent started = shadowOf(app).getNextStartedActivity();
            // A started activity is handled before any tap, and the loop settles again after it.
            if (started != null) { follow(started); continue; }
            int now = app.getPackageManager().getPackageInstaller().getMySessions().size();
            if (now > sessions) {
                // The installer asks the user to confirm, as Android does after a commit.
                sessions = now;
                // sessions is raised first, so each session is confirmed only once.
                status(PackageInstaller.STATUS_PENDING_USER_ACTION, new Intent("android.content.pm.action.CONFIRM_INSTALL"));
                continue;
            }
            if (taps.isEmpty()) break;
            tap(taps.pop(), launcher);
        }
        say("== end\n");
    }

    private void say(String text) {
        log.append(text);
        if (echo) System.out.print(text);
    }

    private void open(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        say("== Android starts " + type.getName() + (intent.getExtras() != null ? " " + intent.getExtras() : "") + "\n");
        // An activity that called finish is torn down before the next one is built; one that did
        // not stays alive behind it.
        if (screen != null && screen.get().isFinishing()) screen.pause().stop().destroy();
        screen = Robolectric.buildActivity(type, intent).setup();
        say(shown = describe());
    }

    private void follow(Intent intent) throws Exception {
        // An intent for any other package is taken as one of Android's screens: the settings
        // action gives the settings screen, and anything else gives the install confirmation.
        if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())) {
            open(intent);
        } else if (Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(intent.getAction())) {
            system = "settings";
            // Pausing the app mirrors the settings screen covering it; system resumes it.
            screen.pause();
            say("== Android settings: Install unknown apps, " + intent.getData() + "\n   [Allow] [Back]\n");
        } else {
            system = "confirm";
            say("== Android: Do you want to install this update?\n   [Install] [Cancel]\n");
        }
    }

    // What Android does on its own screens.
    private void system(String label) throws Exception {
        if ("settings".equals(system)) {
            // Only "Allow" turns the permission on; any other label leaves it off.
            shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(label.equals("Allow"));
            screen.resume();
            // Clearing shown makes the next settle print the app's screen again.
            shown = "";
        } else if (label.equals("Install")) {
            status(PackageInstaller.STATUS_SUCCESS, null);
            settle();
            // The package is replaced: the old process ends, and Android tells the new one.
            say("== Android replaces the package\n");
            // screen stays null from here unless the replaced-package broadcast starts an
            // activity.
            screen.pause().stop().destroy();
            screen = null;
            app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
            // The broadcast is delivered on the main looper, so the looper is idled before looking
            // for a started activity.
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null) open(started);
        } else {
            // Any label other than Install on the confirmation counts as the user cancelling.
            status(PackageInstaller.STATUS_FAILURE_ABORTED, null);
        }
        system = null;
    }

    private void status(int status, Intent confirm) {
        Intent intent = new Intent("com.pelrolor.update.INSTALL_STATUS").setPackage(app.getPackageName())
                .putExtra(PackageInstaller.EXTRA_STATUS, status);
        // The confirmation intent rides as EXTRA_INTENT only when given.
        if (confirm != null) intent.putExtra(Intent.EXTRA_INTENT, confirm);
        app.sendBroadcast(intent);
    }

    private void tap(String label, Intent launcher) throws Exception {
        say("-- tap " + label + "\n");
        // While an Android screen is in front, taps go to it instead of the app.
        if (system != null) { system(label); return; }
        if (label.equals("Crash")) {
            // An uncaught exception on a thread of the app ends its process; the user starts it again.
            Thread thread = new Thread(() -> { throw new IllegalStateException("crash thrown by the start"); }, "game-main");
            thread.start();
            // join returns only after the thread's uncaught-exception handler has run, so the
            // report file is already there to list below.
            thread.join();
            say("== the app crashed; stored reports: " + Arrays.toString(new File(app.getFilesDir(), "tg_crash").list()) + "\n");
            screen.pause().stop().destroy();
            screen = null;
            open(launcher);
            return;
        }
        // A showing dialog is searched first, positive button then negative; after that come the
        // clickable text views in layout order, and the first match is clicked.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing())
            for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE })
                if (label.contentEquals(((AlertDialog) dialog).getButton(which).getText())) {
                    ((AlertDialog) dialog).getButton(which).performClick();
                    return;
                }
        for (TextView button : texts(screen.get().getWindow().getDecorView(), new ArrayList<>()))
            if (button.hasOnClickListeners() && label.contentEquals(button.getText())) {
                button.performClick();
                return;
            }
        // A label with no match fails the run.
        throw new AssertionError("no button " + label + " on the screen");
    }

    // The text views on screen, in layout order.
    private static List<TextView> texts(View view, List<TextView> found) {
        // A hidden view hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return found;
        if (view instanceof TextView) found.add((TextView) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), found);
        return found;
    }

    // Runs the main looper, printing each new screen, until the app's own threads have ended and
    // the screen stayed the same for a while (2 s of the looper's clock and 0.8 s of real time),
    // or an activity was started.
    private void settle() {
        long quiet = System.currentTimeMillis();
        // Ends once 20 quiet rounds and 800 ms of quiet have both passed, or as soon as an
        // activity start is pending. Each round moves the looper 100 ms, so 20 rounds make the 2
        // s.
        for (int rounds = 0; (rounds++ < 20 || System.currentTimeMillis() - quiet < 800) && shadowOf(app).peekNextStartedActivity() == null;) {
            boolean installing = false, busy = false;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                installing |= thread.getName().equals("update-install");
                // Threads are matched by name across all live threads: any "update-" thread or
                // crash-send keeps the app busy.
                busy |= thread.getName().startsWith("update-") || thread.getName().equals("crash-send");
            }
            // Robolectric's own install status, sent at commit without extras, is not Android's:
            // the receiver that listen() registers only hears the statuses sent here.
            if (!installing) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
            String now = describe();
            boolean toasted = ShadowToast.getLatestToast() != toast;
            // A changed screen, a new toast or a busy thread starts the quiet count over.
            if (busy || toasted || !now.equals(shown)) { quiet = System.currentTimeMillis(); rounds = 0; }
            if (!now.equals(shown)) say(shown = now);
            if (toasted) say("   toast: " + ShadowToast.getTextOfLatestToast() + "\n");
            // Compared by identity next round, so each toast is printed once.
            toast = ShadowToast.getLatestToast();
        }
    }

    String describe() {
        // The output is a "== Activity" line, then each visible text view indented with clickable
        // ones in brackets, then a showing dialog with its title, message and [negative]
        // [positive] buttons.
        StringBuilder out = new StringBuilder("== " + screen.get().getClass().getSimpleName() + "\n");
        for (TextView view : texts(screen.get().getWindow().getDecorView(), new ArrayList<>())) {
            // Multi-line texts keep the indent on each line.
            String text = view.getText().toString().replace("\n", "\n   ");
            out.append("   ").append(view.hasOnClickListeners() ? "[" + text + "]" : text).append("\n");
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            out.append("   dialog: ").append(shadowOf((AlertDialog) dialog).getTitle()).append(" | ")
                    .append(shadowOf((AlertDialog) dialog).getMessage()).append("\n   ");
            for (int which : new int[] { AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE })
                out.append("[").append(((AlertDialog) dialog).getButton(which).getText()).append("] ");
            out.append("\n");
        }
        return out.toString();
    }
}
