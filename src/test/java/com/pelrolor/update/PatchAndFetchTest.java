/*
 * Checks the two file jobs of UpdateActivity against the local server. Fetch.once resumes a
 * partial file with a Range request, starts over when the server sends the whole file, and rejects
 * a file longer than the expected size; withRetry reports each failed attempt. Delta.apply runs on
 * a table of broken patches, each of which must fail with its message and leave no output, and
 * then on a good one.
 */
package com.pelrolor.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class PatchAndFetchTest extends JobCase {
    private final byte[] data = "0123456789abcdefghij".getBytes();

    /**
     * Returns the IOException message of a single fetch, and fails the test if the fetch succeeds.
     */
    private String fetchFails(File file, long size) throws Exception {
        try {
            UpdateActivity.Fetch.once(url("app.apk"), size, file, null);
        } catch (IOException e) {
            return e.getMessage();
        }
        throw new AssertionError("no failure");
    }

    @Test
    public void fetchResumesRestartsWhenRangeIsIgnoredAndRejectsWhatItCannotFinish() throws Exception {
        Files.write(dir.resolve("app.apk"), data);
        File file = File.createTempFile("fetch", ".apk");
        Files.write(file.toPath(), Arrays.copyOf(data, 8));
        // The 8 bytes on disk make the request start at byte 8, and the other 12 are appended.
        UpdateActivity.Fetch.once(url("app.apk"), data.length, file, null);
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
        assertEquals("GET /app.apk bytes=8-", requests.get(0));

        // A server that ignores Range answers 200 with the whole file: written from byte 0.
        trouble = exchange -> {
            exchange.sendResponseHeaders(200, data.length);
            exchange.getResponseBody().write(data);
            return true;
        };
        Files.write(file.toPath(), Arrays.copyOf(data, 8));
        // Size 0 gives no expected length here.
        UpdateActivity.Fetch.once(url("app.apk"), 0, file, null);
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));

        // Longer than the catalog says: deleted. With no size, a complete file gets 416.
        file.delete();
        // The trouble still answers with all 20 bytes, more than the 10 given.
        assertEquals("file too long", fetchFails(file, 10));
        assertFalse(file.exists());
        trouble = exchange -> false;
        Files.write(file.toPath(), data);
        // A request for bytes 20 onward of a 20-byte file lies past its end.
        assertEquals("server answered 416", fetchFails(file, 0));

        List<Integer> retries = new ArrayList<>();
        try {
            // The callback hears attempts 1 and 2; the 404 of the last attempt is thrown.
            UpdateActivity.Fetch.withRetry(url("absent.apk"), 0, file, 3, 1, null, (attempt, error) -> retries.add(attempt));
            fail();
        } catch (IOException e) {
            assertEquals("server answered 404", e.getMessage());
        }
        assertEquals(Arrays.asList(1, 2), retries);
    }

    @Test
    public void deltaRejectsPatchesForOtherFilesBadOpsAndWrongResults() throws Exception {
        File base = File.createTempFile("base", ".apk"), patch = File.createTempFile("patch", ".delta"), out = File.createTempFile("out", ".apk");
        Files.write(base.toPath(), data);
        byte[] target = "0123456789XYZ".getBytes();
        String baseSha = sha(data), targetSha = sha(target);
        ByteArrayOutputStream good = new ByteArrayOutputStream();
        DataOutputStream ops = new DataOutputStream(good);
        // The good ops copy bytes 0 to 9 of the base and add "XYZ", giving the 13-byte target.
        op(ops, UpdateActivity.Delta.OP_COPY, 0, 10);
        op(ops, UpdateActivity.Delta.OP_DATA, 0, 3);
        ops.writeBytes("XYZ");
        ops.writeByte(UpdateActivity.Delta.OP_END);
        byte[] copyPastEnd = good.toByteArray().clone();
        // Byte 12 is the last byte of the copy's length (1 op byte, 8 offset bytes, 4 length
        // bytes), so the op asks for 30 bytes from a 20-byte base.
        copyPastEnd[9 + 3] = 30;
        byte[] dataTooLong = good.toByteArray().clone();
        // The data op starts at byte 13, so byte 17 ends its length. A length of 4 instead of 3
        // pulls in the byte after "XYZ" and gives 10 + 4 = 14 bytes for a 13-byte target; its case
        // below adds one more byte after the ops.
        dataTooLong[13 + 4] = 4;
        // Columns: patch bytes, expected base hash, expected target hash, message. A wrong base
        // hash rejects the patch, and so does, with no hash given, a header base length of 5
        // against the 20-byte base.
        Object[][] cases = {
            { "XXAPKDL1".getBytes(), baseSha, targetSha, "not an update patch" },
            { delta(data, target, good.toByteArray()), sha(target), targetSha, "patch is for another installed version" },
            { delta(Arrays.copyOf(data, 5), target, good.toByteArray()), null, targetSha, "patch is for another installed version" },
            { delta(data, target, good.toByteArray()), baseSha, baseSha, "patch is for another update" },
            { delta(data, target, new byte[] { 9 }), baseSha, targetSha, "bad patch (op 9)" },
            { delta(data, target, copyPastEnd), baseSha, targetSha, "bad patch (copy)" },
            { delta(data, target, Arrays.copyOf(dataTooLong, dataTooLong.length + 1)), baseSha, targetSha, "bad patch (too long)" },
            { delta(data, target, new byte[] { 0 }), baseSha, targetSha, "patched file does not match the update" },
        };
        for (Object[] c : cases) {
            Files.write(patch.toPath(), (byte[]) c[0]);
            try {
                UpdateActivity.Delta.apply(base, patch, out, (String) c[1], (String) c[2], target.length, null);
                fail(c[3].toString());
            } catch (IOException e) {
                assertEquals(c[3], e.getMessage());
            }
            // No output file may remain after a failure.
            assertFalse(out.exists());
        }
        Files.write(patch.toPath(), delta(data, target, good.toByteArray()));
        UpdateActivity.Delta.apply(base, patch, out, baseSha, targetSha, target.length, null);
        assertArrayEquals(target, Files.readAllBytes(out.toPath()));
    }
}
