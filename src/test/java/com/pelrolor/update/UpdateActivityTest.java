/*
 * Drives the update screen through scripted runs and checks the log each run records, the screen's
 * views and the NineSlice drawable. The first two tests publish a catalog, play a launcher intent
 * with a list of taps, and then look for exact dialog text and for whether the game was started.
 * The third test inspects the background and panel drawables for each channel. The last test draws
 * NineSlice onto a canvas that only records the source and destination rectangles.
 */
package com.pelrolor.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class UpdateActivityTest extends JobCase {
    @Test
    public void noNewerVersionNoServerOrNoUrlStartsTheGameWithTheLauncherExtras() throws Exception {
        // The catalog's code 1 equals the installed code that the request reports below, so no
        // newer version is on offer.
        publish(new JSONObject().put("code", 1).put("url", url("app.apk")));
        start.play(launcher().putExtra("from", "icon"));
        // An index above zero also requires that something was logged before this line.
        assertTrue(start.log.toString(), start.log.indexOf("   Checking for updates…\n") > 0);
        assertTrue(start.log.indexOf("== Android starts stubs.GameActivity Bundle[{from=icon}]") > 0);
        // The exact query string is pinned, so reordering or renaming a parameter in the request
        // breaks this check.
        assertEquals("GET /update.json?channel=release&code=1&sdk=35&delta=1 null", requests.get(0));
        // Nothing listens on port 1 of the loopback address, so the first URL fails to connect,
        // and the empty one leaves no URL at all; both runs must still fall through to the game.
        for (String url : new String[] { "http://127.0.0.1:1/update.json", "" }) {
            meta("tg.update.url", url);
            // Each run gets its own Start, so its log holds only that run.
            Start again = new Start();
            again.play(launcher());
            assertTrue(url, again.log.indexOf("== Android starts stubs.GameActivity") > 0);
        }
    }

    @Test
    public void offerShowsTheVersionLaterStartsTheGameAndARequiredOneCloses() throws Exception {
        // 52428800 bytes is 50 × 1048576, so the dialog's "50 MB" shows that sizes are divided by
        // 1024 × 1024.
        JSONObject catalog = offer(new byte[10]).put("size", 52428800);
        publish(catalog);
        start.play(launcher(), "Later");
        assertTrue(start.log.toString(), start.log.indexOf("   Update available\n   Version 2.0 is ready (50 MB).\n   \n   Faster loading.\n"
                + "   \n   Your progress and downloaded data are kept.\n   [Later]\n   [Update]\n") > 0);
        assertTrue(start.log.indexOf("== Android starts stubs.GameActivity") > 0);

        // put changes the same catalog and returns it, so the republished catalog keeps the size
        // and only adds the required flag.
        publish(catalog.put("required", true));
        Start again = new Start();
        again.play(launcher(), "Close");
        assertTrue(again.log.toString(), again.log.indexOf("   Faster loading.\n   \n   This version is needed to keep playing.\n"
                + "   \n   Your progress and downloaded data are kept.\n   [Close]\n   [Update]\n") > 0);
        // For a required update, Close finishes the screen, and the next check proves that the
        // game is never started.
        assertTrue(again.screen.get().isFinishing());
        assertFalse(again.log.toString().contains("GameActivity"));
    }

    @Test
    public void panelsUseTheArtOverATiledLatticeAndTheOgChannelHasItsOwnLook() throws Exception {
        offer(new byte[10]);
        for (String channel : new String[] { "release", "emulator-og" }) {
            meta("tg.update.channel", channel);
            Start run = new Start();
            run.play(launcher());
            // The root is the first child of the content view; its background stacks a tiled
            // bitmap in layer 0 under a gradient in layer 1.
            ViewGroup root = (ViewGroup) ((ViewGroup) run.screen.get().findViewById(android.R.id.content)).getChildAt(0);
            LayerDrawable background = (LayerDrawable) root.getBackground();
            assertEquals(Shader.TileMode.REPEAT, ((BitmapDrawable) background.getDrawable(0)).getTileModeX());
            ViewGroup panel = (ViewGroup) root.getChildAt(1);
            assertTrue(panel.getBackground() instanceof UpdateActivity.NineSlice);
            // The panel and a view nested inside its third child both draw with NineSlice.
            assertTrue(((ViewGroup) panel.getChildAt(2)).getChildAt(2).getBackground() instanceof UpdateActivity.NineSlice);
            boolean og = channel.equals("emulator-og");
            // Only the gradient's first color and the title's text color differ between the two
            // channels, and both are pinned exactly.
            assertEquals(og ? 0x30FFFFFF : 0x55C8102E, ((GradientDrawable) background.getDrawable(1)).getColors()[0]);
            assertEquals(og ? 0xFF333333 : 0xFF2B2B2B, ((TextView) panel.getChildAt(1)).getCurrentTextColor());
        }
    }

    @Test
    public void nineSliceKeepsScaledCornersShrinksThemToFitAndSkipsEmptySlices() {
        List<String> drawn = new ArrayList<>();
        Canvas canvas = new Canvas() {
            @Override
            public void drawBitmap(Bitmap bitmap, Rect from, Rect to, Paint paint) {
                drawn.add(from.toShortString() + to.toShortString());
            }
        };
        // 640×160 art whose 300-pixel-wide, 64-pixel-high corners are drawn at half scale: in a
        // 400×100 box the first corner lands at 150×32, and the middle slice takes source
        // [300,64]–[340,96] and spans [150,32]–[250,68].
        UpdateActivity.NineSlice panel = new UpdateActivity.NineSlice(Bitmap.createBitmap(640, 160, Bitmap.Config.ARGB_8888), 300, 64, 300, 64, 0.5f);
        panel.setBounds(0, 0, 400, 100);
        panel.draw(canvas);
        assertEquals(9, drawn.size());
        assertEquals("[0,0][300,64][0,0][150,32]", drawn.get(0));
        assertEquals("[300,64][340,96][150,32][250,68]", drawn.get(4));
        drawn.clear();
        // In 200×40 the scaled corners, 150+150 wide and 32+32 high, no longer fit, so each axis
        // shrinks on its own: 150×200/300 = 100 and 32×40/64 = 20. The edge and middle slices then
        // have no size and are not drawn, which leaves 4 calls.
        panel.setBounds(0, 0, 200, 40);
        panel.draw(canvas);
        assertEquals(Arrays.asList("[0,0][300,64][0,0][100,20]", "[0,96][300,160][0,20][100,40]",
                "[340,0][640,64][100,0][200,20]", "[340,96][640,160][100,20][200,40]"), drawn);
        drawn.clear();
        // With zero top and bottom slices only one row exists: the 20-pixel ends stay at scale 1,
        // and the middle stretches from 56 to 160 pixels to fill 200.
        UpdateActivity.NineSlice button = new UpdateActivity.NineSlice(Bitmap.createBitmap(96, 64, Bitmap.Config.ARGB_8888), 20, 0, 20, 0, 1);
        button.setBounds(0, 0, 200, 64);
        button.draw(canvas);
        assertEquals(Arrays.asList("[0,0][20,64][0,0][20,64]", "[20,0][76,64][20,0][180,64]", "[76,0][96,64][180,0][200,64]"), drawn);
    }
}
