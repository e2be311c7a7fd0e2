/*
 * Base of the job tests. Before each test it clears the static state of UiSwitch and CrashSender
 * and turns off the install-unknown-apps permission. It then serves a fresh temp folder through
 * UpdateServer, behind a filter that logs every request and may answer it through trouble, and
 * points tg.update.url at update.json there. After the test it stops the server and puts back the
 * default uncaught-exception handler. The helpers publish catalogs and APKs into that folder and
 * build patch files for UpdateActivity.Delta.
 */
package com.pelrolor.update;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.sun.net.httpserver.Filter;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.UpdateServer;

/*
 * What the job tests share: a fresh process (Robolectric keeps the statics of one test for the
 * next), the stand-in update server on a folder of the test's, with the requests it got, and the
 * start, which runs the app as Android does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobCase {
    /**
     * Returns true when it has answered the exchange itself, which skips the server's own handler.
     */
    interface Trouble { boolean answer(HttpExchange exchange) throws IOException; }

    final Application app = RuntimeEnvironment.getApplication();
    final Start start = new Start();
    /**
     * Synchronized because the server's threads add to it while the test reads it.
     */
    final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** Answers in place of the stand-in when it returns true: cut or failing answers. */
    volatile Trouble trouble = exchange -> false;
    Path dir;
    private HttpServer server;
    private Thread.UncaughtExceptionHandler handler;

    @Before
    public void freshProcess() throws Exception {
        // Saved first, since CrashSender.start replaces the default handler and stop puts this one
        // back.
        handler = Thread.getDefaultUncaughtExceptionHandler();
        for (String name : new String[] { "UiSwitch.polling", "UiSwitch.running", "CrashSender.installed", "CrashSender.loop" }) {
            Field field = Class.forName("com.pelrolor.update." + name.split("\\.")[0]).getDeclaredField(name.split("\\.")[1]);
            field.setAccessible(true);
            // Boolean fields go back to false and all others to null, as in a new process.
            field.set(null, field.getType() == boolean.class ? false : null);
        }
        // The "install unknown apps" permission starts off; Robolectric keeps it across tests.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        dir = Files.createTempDirectory("catalog");
        HttpContext context = UpdateServer.start(dir, 0);
        context.getFilters().add(new Filter() {
            @Override
            public void doFilter(HttpExchange exchange, Chain chain) throws IOException {
                // Logged as method, URI and Range header, e.g. "GET /app.apk bytes=8-", or ending
                // in "null" without a Range header.
                requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("Range"));
                if (!trouble.answer(exchange)) chain.doFilter(exchange);
                // Closed on both paths, so a trouble that only sends headers still ends the
                // exchange.
                exchange.close();
            }

            @Override
            public String description() { return "records and troubles"; }
        });
        server = context.getServer();
        meta("tg.update.url", url("update.json"));
    }

    @After
    public void stop() {
        server.stop(0);
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    String url(String name) {
        // The port is read back from the running server.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /** Publishes an APK and a catalog that offers it as version code 2. */
    JSONObject offer(byte[] apk) throws Exception {
        Files.write(dir.resolve("app.apk"), apk);
        JSONObject catalog = new JSONObject().put("code", 2).put("name", "2.0").put("url", url("app.apk"))
                .put("size", apk.length).put("sha256", sha(apk)).put("notes", "Faster loading.");
        publish(catalog);
        return catalog;
    }

    void publish(JSONObject catalog) throws IOException {
        Files.write(dir.resolve("update.json"), catalog.toString().getBytes("UTF-8"));
    }

    static void meta(String key, String value) {
        // Edits the meta-data of each UpdateActivity entry of the package in place, so the next
        // start sees the new value.
        for (ActivityInfo activity : shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.pelrolor.update").activities)
            if (activity.name.endsWith(".UpdateActivity")) activity.metaData.putString(key, value);
    }

    Intent launcher() {
        return start.launcher();
    }

    /** One patch op: OP_COPY and OP_XOR take an offset, and OP_DATA and OP_XOR the bytes that follow. */
    static void op(DataOutputStream ops, int op, long offset, int length) throws IOException {
        ops.writeByte(op);
        // An OP_DATA op is 1 + 4 bytes; the others are 1 + 8 + 4 = 13.
        if (op != UpdateActivity.Delta.OP_DATA) ops.writeLong(offset);
        ops.writeInt(length);
    }

    /** A .delta: the header for base and target, then the deflated ops (which end with OP_END). */
    static byte[] delta(byte[] base, byte[] target, byte[] ops) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Header: 8 magic bytes, base length and SHA-256, target length and SHA-256, then a zero
        // long and a zero int, which is 8 + 8 + 32 + 8 + 32 + 8 + 4 = 100 bytes before the
        // deflated ops.
        out.writeBytes("TGAPKDL1");
        out.writeLong(base.length);
        out.write(MessageDigest.getInstance("SHA-256").digest(base));
        out.writeLong(target.length);
        out.write(MessageDigest.getInstance("SHA-256").digest(target));
        out.writeLong(0);
        out.writeInt(0);
        // Closing the deflater finishes the compressed stream before toByteArray reads it.
        try (DeflaterOutputStream deflated = new DeflaterOutputStream(out)) {
            deflated.write(ops);
        }
        return bytes.toByteArray();
    }

    static String sha(byte[] data) throws Exception {
        return UpdateActivity.hex(MessageDigest.getInstance("SHA-256").digest(data));
    }
}
