/*
 * Takes the update through download, verification, patching and installation by playing scripted
 * taps against a local server whose requests are recorded. The trouble hook cuts a download to
 * show resuming. Catalog hashes are set to show deletion and refusal. A hand-built delta stream is
 * applied against the installed APK, and the installer status is followed through sessions and
 * broadcasts. Each test then runs a second or third Start to check what carries over: the cached
 * file, the pending flag and the number of full downloads.
 */
package com.pelrolor.update;

import static com.pelrolor.update.UpdateActivity.Delta.OP_COPY;
import static com.pelrolor.update.UpdateActivity.Delta.OP_DATA;
import static com.pelrolor.update.UpdateActivity.Delta.OP_END;
import static com.pelrolor.update.UpdateActivity.Delta.OP_XOR;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class UpdateFlowTest extends JobCase {
    /**
     * The fixed seed makes the 300000 bytes the same on every run; that size is what the "0.3 MB"
     * in the progress line comes from.
     */
    private final byte[] apk = new byte[300000];

    {
        new Random(7).nextBytes(apk);
    }

    private static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException ignored) {}
    }

    /**
     * Where the tests expect the finished download: the external cache when one exists, else the
     * internal cache.
     */
    private File cached() {
        return new File(app.getExternalCacheDir() != null ? app.getExternalCacheDir() : app.getCacheDir(), "update-2.apk");
    }

    /**
     * Prefix matching counts both plain and ranged requests for the same path.
     */
    private long count(String request) {
        return requests.stream().filter(line -> line.startsWith(request)).count();
    }

    @Test
    public void fullDownloadResumesAfterACutShowsProgressVerifiesAndReusesTheFile() throws Exception {
        offer(apk);
        // Only while no more than one /app.apk request has been recorded is the answer cut: it
        // promises all 300000 bytes, writes 100000, and stalls a second before letting go.
        trouble = exchange -> {
            if (!exchange.getRequestURI().getPath().equals("/app.apk") || count("GET /app.apk") > 1) return false;
            exchange.sendResponseHeaders(200, apk.length);
            exchange.getResponseBody().write(apk, 0, 100000);
            exchange.getResponseBody().flush();
            sleep(1000);
            return true;
        };
        start.play(launcher(), "Update");
        String log = start.log.toString();
        assertTrue(log, log.contains("   Connection lost, retrying… (1)\n"));
        // The last request asks for the rest from some offset, proving the resume reuses the bytes
        // already stored.
        assertTrue(requests.toString(), requests.get(requests.size() - 1).matches("GET /app.apk bytes=\\d+-"));
        // 100000 / 1048576 ≈ 0.095 shows as 0.1, and 300000 / 1048576 ≈ 0.286 shows as 0.3.
        assertTrue(log.matches("(?s).*\n   \\d+%   ·   0\\.1 / 0\\.3 MB\n.*") && log.contains("   Allow updates\n"));
        assertArrayEquals(apk, Files.readAllBytes(cached().toPath()));

        Start again = new Start();
        again.play(launcher(), "Update");
        assertTrue(again.log.toString(), again.log.toString().contains("   Allow updates\n"));
        // The second run finds the verified file in the cache, so the count stays at 2: the cut
        // request and its resume.
        assertEquals(requests.toString(), 2, count("GET /app.apk"));
    }

    @Test
    public void damagedDownloadIsDeletedAndAnUnverifiableOneIsRefused() throws Exception {
        // The SHA-256 of a single zero byte never matches the APK, so verification fails and the
        // file must be deleted.
        JSONObject catalog = offer(apk).put("sha256", sha(new byte[1]));
        publish(catalog);
        start.play(launcher(), "Update");
        assertTrue(start.log.toString(), start.log.indexOf("   Update failed\n   The download failed: the file is damaged, try again\n"
                + "   \n   You can also get the new version from the website.\n   [Play now]\n   [Try again]\n") > 0);
        assertFalse(cached().exists());

        publish(catalog.put("sha256", "").put("required", true));
        Start again = new Start();
        again.play(launcher(), "Update");
        assertTrue(again.log.toString(), again.log.indexOf("   The download failed: the update cannot be verified\n"
                + "   \n   You can also get the new version from the website.\n   [Close]\n   [Try again]\n") > 0);
        // With no usable hash the update is refused before downloading, so only the first run's
        // request is counted.
        assertEquals(1, count("GET /app.apk"));
    }

    @Test
    public void patchRebuildsTheUpdateFromTheInstalledApkAndAnUnusableOneFallsBackToTheFullApk() throws Exception {
        byte[] base = Files.readAllBytes(Paths.get(app.getPackageCodePath()));
        // The target is the installed APK plus 2 << 20 = 2097152 zero bytes, with bytes 1000 to
        // 1099 XORed with 0x5A.
        byte[] target = Arrays.copyOf(base, base.length + (2 << 20));
        for (int i = 1000; i < 1100; i++) target[i] ^= 0x5A;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream ops = new DataOutputStream(bytes);
        // The ops rebuild the target in order: copy 1000 bytes, XOR the next 100 with the bytes
        // that follow, copy the rest of the base, add two 1 MiB data blocks, end.
        op(ops, OP_COPY, 0, 1000);
        op(ops, OP_XOR, 1000, 100);
        byte[] add = new byte[100];
        Arrays.fill(add, (byte) 0x5A);
        ops.write(add);
        op(ops, OP_COPY, 1100, base.length - 1100);
        for (int i = 0; i < 2; i++) {
            op(ops, OP_DATA, 0, 1 << 20);
            ops.write(new byte[1 << 20]);
        }
        ops.writeByte(OP_END);
        byte[] patch = delta(base, target, bytes.toByteArray());
        Files.write(dir.resolve("app.delta"), patch);
        // The delta is keyed by the hash of the installed APK, so it applies to this install.
        JSONObject catalog = offer(target).put("deltas", new JSONArray().put(new JSONObject()
                .put("from", sha(base)).put("url", url("app.delta")).put("size", patch.length)));
        publish(catalog);
        start.play(launcher(), "Update");
        String log = start.log.toString();
        // The offer shows the delta's size, which rounds to 0 MB, not the target's more than 2 MB.
        assertTrue(log, log.contains("Version 2.0 is ready (0 MB).") && log.contains("   Allow updates\n"));
        assertArrayEquals(target, Files.readAllBytes(cached().toPath()));
        assertEquals(0, count("GET /app.apk"));

        cached().delete();
        // A one-byte op stream that cannot rebuild the target; the advertised size is updated to
        // match the new file.
        patch = delta(base, target, new byte[] { 9 });
        Files.write(dir.resolve("app.delta"), patch);
        catalog.getJSONArray("deltas").getJSONObject(0).put("size", patch.length);
        publish(catalog);
        Start again = new Start();
        again.play(launcher(), "Update");
        assertTrue(again.log.toString().contains("   Allow updates\n"));
        assertArrayEquals(target, Files.readAllBytes(cached().toPath()));
        // The unusable patch falls back to exactly one full APK download.
        assertEquals(1, count("GET /app.apk"));
    }

    @Test
    public void installAsksForThePermissionCommitsASessionAndFollowsTheInstallerStatus() throws Exception {
        JSONObject catalog = offer(apk);
        // Taps go in order: leave the settings screen once with Back, then grant the permission,
        // and finally cancel Android's install prompt.
        start.play(launcher(), "Update", "Open settings", "Back", "Open settings", "Allow", "Cancel");
        String log = start.log.toString();
        assertTrue(log, log.indexOf("== Android settings: Install unknown apps, package:com.pelrolor.update\n   [Allow] [Back]\n-- tap Back\n"
                + "== UpdateActivity\n   Allow updates\n") > 0);
        assertTrue(log.contains("   Installing update\n   Confirm the installation when Android asks.\n"));
        // The confirmation that the installer hands over is started; Cancel aborts, and the game starts.
        assertTrue(log.contains("== Android: Do you want to install this update?\n   [Install] [Cancel]\n-- tap Cancel\n"
                + "== Android starts stubs.GameActivity"));
        assertEquals(1, app.getPackageManager().getPackageInstaller().getMySessions().size());
        // The default of true means this passes only if the flag was actually written as false.
        assertFalse(app.getSharedPreferences("tg_update", 0).getBoolean("pending", true));

        publish(catalog.put("required", true));
        Start again = new Start();
        again.play(launcher(), "Update", "Cancel");
        assertTrue(again.log.toString(), again.log.indexOf("   The update was cancelled.\n   \n   You can also get the new version from the website.\n"
                + "   [Close]\n   [Try again]\n") > 0);
        Start third = new Start();
        third.play(launcher(), "Update");
        // A failure status with a message is broadcast as the installer would send it, and the
        // main looper is idled so the screen receives it before the check.
        app.sendBroadcast(new Intent("com.pelrolor.update.INSTALL_STATUS").setPackage(app.getPackageName())
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_INSUFFICIENT_STORAGE"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(third.log + third.describe(), third.describe().contains("   Update failed\n   The update could not be installed: INSTALL_FAILED_INSUFFICIENT_STORAGE\n"));
    }

    @Test
    public void installedUpdateStartsTheUpdaterAgainOnce() throws Exception {
        offer(apk);
        // After Install the package is replaced and the updater is started again with the pending
        // flag cleared. A later MY_PACKAGE_REPLACED broadcast must start nothing more, and that is
        // the "once".
        start.play(launcher(), "Update", "Open settings", "Allow", "Install");
        String log = start.log.toString();
        assertTrue(log, log.indexOf("-- tap Install\n== UpdateActivity\n   Installing update\n   Done. Starting the new version…\n") > 0);
        assertTrue(log.contains("== Android replaces the package\n== Android starts com.pelrolor.update.UpdateActivity\n"));
        assertFalse(app.getSharedPreferences("tg_update", 0).getBoolean("pending", true));
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
