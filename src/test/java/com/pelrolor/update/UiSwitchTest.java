/*
 * Tests the switch between the New UI and the Original UI. game plays one more launch with a new
 * Start and returns its final screen, so each call is a fresh start on the same files. The first
 * test covers the copy of ui-og.zip from the assets into tg_ui and its stamp, the second the
 * in-game switch and its restart, and the third the permission check.
 */
package com.pelrolor.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import nt.permission.checker.CheckManager;

import org.json.JSONObject;
import org.junit.Test;

public class UiSwitchTest extends JobCase {
    /**
     * The copy of the asset and the stamp that describes it.
     */
    private final File zip = new File(app.getFilesDir(), "tg_ui/ui-og.zip");
    private final File stamp = new File(app.getFilesDir(), "tg_ui/ui-og.stamp");

    private String game() throws Exception {
        Start again = new Start();
        again.play(launcher());
        return again.describe();
    }

    @Test
    public void firstStartFollowsTheMarkerAndTheOriginalUiIsCopiedCheckedReusedOrRemoved() throws Exception {
        publish(new JSONObject().put("code", 1));
        // The marker straddles the first 64 KiB read.
        byte[] metadata = new byte[70000];
        System.arraycopy("#00aea8#e53063#311aff".getBytes("US-ASCII"), 0, metadata, 65526, 21);
        File marked = new File(app.getFilesDir(), "il2cpp/Metadata/global-metadata.dat");
        marked.getParentFile().mkdirs();
        Files.write(marked.toPath(), metadata);
        // With no skin stored, the start follows the marker to the Original UI.
        assertTrue(game().contains("   Game: Original UI from " + zip.getAbsolutePath() + "\n"));
        byte[] asset;
        try (InputStream in = app.getAssets().open("ui-og.zip")) {
            asset = in.readAllBytes();
        }
        assertArrayEquals(asset, Files.readAllBytes(zip.toPath()));
        // The stamp holds "0", the asset's length and its SHA-256 in hex.
        assertEquals("0 " + asset.length + " " + sha(asset), new String(Files.readAllBytes(stamp.toPath()), "US-ASCII"));

        // The copy is reused; a stale stamp or another length gives a fresh copy.
        zip.setLastModified(1000);
        game();
        assertEquals(1000, zip.lastModified());
        // A stamp that no longer describes the asset forces a new copy.
        Files.write(stamp.toPath(), "1 2 3".getBytes("US-ASCII"));
        game();
        assertTrue(zip.lastModified() > 1000);
        // A 3-byte zip no longer matches the stamp's length, so it is replaced.
        Files.write(zip.toPath(), new byte[3]);
        assertTrue(game().contains("   Game: Original UI from "));
        assertArrayEquals(asset, Files.readAllBytes(zip.toPath()));

        app.getSharedPreferences("tg_ui", 0).edit().putString("skin", "new").commit();
        assertTrue(game().contains("   Game: New UI\n"));
        // With the New UI chosen, the tg_ui folder is emptied.
        assertEquals(0, zip.getParentFile().list().length);
    }

    @Test
    public void inGameSwitchKeepsTheRunningUiOrRestartsIntoTheOther() throws Exception {
        publish(new JSONObject().put("code", 1));
        // A tap stored before the game started is not a new switch.
        app.getSharedPreferences("com.pelrolor.update.v2.playerprefs", 0).edit().putInt("tkr_ui_tap", 5).putInt("tkr_ui", 1).commit();
        start.play(launcher(), "New UI", "Original UI", "Restart now");
        String log = start.log.toString();
        // Tapping the UI that is already running only shows a toast; choosing the other one asks
        // for a restart.
        assertTrue(log, log.indexOf("   [New UI]\n   Update\n-- tap New UI\n   toast: Keeping the New UI\n-- tap Original UI\n") > 0);
        assertTrue(log.contains("   dialog: UI: Original | Restart the game to apply the Original UI. Your progress is kept.\n"
                + "   [Later] [Restart now] \n-- tap Restart now\n"));
        // The restart goes through UiSwitch$Restart with a pid extra, then the launcher activity
        // again, which opens stubs.GameActivity in the Original UI.
        assertTrue(log.matches("(?s).*-- tap Restart now\n.*== Android starts com.pelrolor.update.UiSwitch\\$Restart Bundle\\[\\{pid=\\d+}]\n"
                + ".*== Android starts com.pelrolor.update.UpdateActivity\n.*== Android starts stubs.GameActivity\n== GameActivity\n   Game: Original UI from .*"));
        // The choice is stored as "og" in tg_ui.
        assertEquals("og", app.getSharedPreferences("tg_ui", 0).getString("skin", null));
    }

    @Test
    public void permissionsAreGrantedWhenAllButInstallPackagesAre() throws Exception {
        publish(new JSONObject().put("code", 1));
        start.play(launcher());
        // The start grants INTERNET as Android does; REQUEST_INSTALL_PACKAGES stays off.
        assertTrue(start.describe().contains("   Permissions granted: true\n"));
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // A flags value without the granted bit makes the check fail.
        info.requestedPermissionsFlags[0] = PackageInfo.REQUESTED_PERMISSION_REQUIRED;
        assertFalse(CheckManager.hasPermissions(start.screen.get()));
        // Another bit beside an unset granted bit is still not granted.
        info.requestedPermissionsFlags[0] = PackageInfo.REQUESTED_PERMISSION_IMPLICIT;
        assertFalse(CheckManager.hasPermissions(start.screen.get()));
    }
}
