/*
 * Plays a crash and then three starts against the local update server: one while the server
 * refuses posts, one with no URL, and one with posts accepted. It checks the file count under
 * files/tg_crash each time and the report's content as the server stored it.
 */
package com.pelrolor.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class CrashSenderTest extends JobCase {
    private volatile boolean failing = true;

    @Test
    public void crashIsStoredSentBeforeTheCatalogOnTheNextStartAndKeptWhileTheServerFails() throws Exception {
        publish(new JSONObject().put("code", 1));
        // While failing is set, each POST gets 500 and the report stays; GETs still reach the
        // server.
        trouble = exchange -> {
            if (!failing || !exchange.getRequestMethod().equals("POST")) return false;
            exchange.sendResponseHeaders(500, -1);
            return true;
        };
        start.play(launcher(), "Crash");
        assertTrue(start.log.toString(), start.log.toString().matches("(?s).*== the app crashed; stored reports: \\[[^,]+\\.txt]\n.*"));
        File reports = new File(app.getFilesDir(), "tg_crash");
        assertEquals(1, reports.list().length);
        // Without a server URL nothing is sent.
        meta("tg.update.url", "");
        new Start().play(launcher());
        assertEquals(1, reports.list().length);

        meta("tg.update.url", url("update.json"));
        failing = false;
        new Start().play(launcher());
        assertEquals(0, reports.list().length);
        List<String> sent = Files.readAllLines(Files.list(dir.resolve("crashes")).findFirst().get());
        // The report's lines are the version code and SDK level, the thread name, then the stack
        // trace.
        assertEquals("1 35", sent.get(0));
        assertEquals("game-main", sent.get(1));
        assertEquals("java.lang.IllegalStateException: crash thrown by the start", sent.get(2));
        // Each start sends the reports before it asks for the catalog.
        assertTrue(requests.toString(), requests.subList(1, 5).toString().matches(
                "\\[POST /update.json null, GET /update.json\\?\\S+ null, POST /update.json null, GET /update.json\\?\\S+ null]"));
    }
}
