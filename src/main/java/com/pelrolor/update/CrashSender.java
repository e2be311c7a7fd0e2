/*
 * Keeps crash reports across process deaths and uploads them on a later start. start installs,
 * once per process, a default uncaught-exception handler that writes each crash as a text file
 * under files/tg_crash and then calls the handler it replaced. On every call, start also reads the
 * server URL and, if one is set, launches the crash-send thread that runs send. send posts the
 * files in name order and deletes each one the server accepts. awaitCrashLoop lets a caller wait
 * for the thread of the latest start.
 */
package com.pelrolor.update;

import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

/*
 * Crash reports of the app. An uncaught exception is written to files/tg_crash/ before the
 * process dies, and the next start posts the stored reports to the update server (the
 * tg.update.url meta-data of the updater), oldest first.
 */
final class CrashSender {
    /**
     * Set under the class lock in start and never cleared here, so later starts only launch a new
     * send thread.
     */
    private static boolean installed;
    /**
     * The thread of the latest start that had a URL; it keeps its old value when start returns
     * early.
     */
    private static Thread loop;

    private CrashSender() {}

    static synchronized void start(UpdateActivity activity) {
        File dir = new File(activity.getFilesDir(), "tg_crash");
        // Once per process: the handler writes the report, then hands on to the one before it,
        // so the process still dies as it would.
        if (!installed) {
            installed = true;
            String version;
            try {
                version = String.valueOf(activity.versionCode());
            } catch (PackageManager.NameNotFoundException e) {
                version = "?";
            }
            // First report line, the version code and the SDK level, e.g. "1 35"; "?" takes the
            // version's place when the package lookup fails.
            String first = version + " " + Build.VERSION.SDK_INT;
            Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
                try {
                    StringWriter report = new StringWriter();
                    PrintWriter out = new PrintWriter(report);
                    out.println(first);
                    out.println(thread.getName());
                    error.printStackTrace(out);
                    out.flush();
                    // The folder is made at the first crash; until then listFiles in send gives
                    // null and nothing is posted.
                    dir.mkdirs();
                    // Millisecond names sort oldest first.
                    try (OutputStream file = new FileOutputStream(new File(dir, System.currentTimeMillis() + "-" + thread.getId() + ".txt"))) {
                        file.write(report.toString().getBytes("UTF-8"));
                    }
                } catch (Throwable ignored) {}
                if (previous != null) previous.uncaughtException(thread, error);
            });
        }
        String url;
        try {
            url = activity.meta().getString("tg.update.url", "");
        } catch (PackageManager.NameNotFoundException e) {
            url = "";
        }
        // Without a server the reports stay for a later start.
        if (url.isEmpty()) return;
        String server = url;
        loop = new Thread(() -> send(dir, server), "crash-send");
        loop.start();
    }

    // Posts each report, oldest first; a sent report is deleted, and the first failure stops the
    // loop so the rest wait for the next start.
    private static void send(File dir, String url) {
        File[] reports = dir.listFiles();
        if (reports == null) return;
        // Files sort by path; millisecond prefixes of equal digit count compare the same as text
        // and as numbers, so the oldest report goes first.
        Arrays.sort(reports);
        for (File report : reports) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(UpdateActivity.CONNECT_TIMEOUT_MS);
                connection.setReadTimeout(UpdateActivity.READ_TIMEOUT_MS);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
                try (InputStream in = new FileInputStream(report); OutputStream out = connection.getOutputStream()) {
                    byte[] buffer = new byte[8192];
                    // The body goes out in 8192-byte chunks, and the request completes at
                    // getResponseCode.
                    for (int n; (n = in.read(buffer)) > 0;) out.write(buffer, 0, n);
                }
                int code = connection.getResponseCode();
                connection.disconnect();
                // Only 2xx counts: 204 / 100 = 2 deletes the report, while 500 / 100 = 5 ends the
                // loop and keeps this file and the later ones.
                if (code / 100 != 2) return;
                report.delete();
            } catch (Exception e) {
                return;
            }
        }
    }

    static void awaitCrashLoop() {
        Thread running = loop;
        if (running == null) return;
        try {
            // Waits at most 9000 ms; an interrupt ends the wait early and is dropped.
            running.join(9000);
        } catch (InterruptedException ignored) {}
    }
}
