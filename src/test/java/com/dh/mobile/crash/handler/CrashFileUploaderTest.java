/*
 * Fills the app's crash directory with four files: a crash log written through FileUtil, a dump, a
 * Lua file and an unrelated notes.txt. It then runs CrashFileUploader against the GameServer's
 * /crash path and waits until the three known kinds of file are deleted. The new CrashService
 * uploads are grouped by their "type" field and their names and contents are compared. The dump
 * goes out gzip-compressed under a ".zip" name; the log and the Lua file go out as they are, and
 * notes.txt is neither sent nor removed.
 */
package com.dh.mobile.crash.handler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dh.Await;
import com.dh.mobile.crash.util.FileUtil;
import com.dh.stub.CrashService;
import com.dh.stub.GameServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashFileUploaderTest {

    @Test
    public void uploadsDumpsLogsAndLuaFilesAndDeletesThem() throws Exception {
        GameServer.start();
        Context context = RuntimeEnvironment.getApplication();
        FileUtil.getInstance().saveAsFile(context, "stack trace", "crash1", false);
        File dir = new File(context.getFilesDir(), "crash");
        final File dump = new File(dir, "core.dmp");
        final File lua = new File(dir, "main.lua");
        final File log = new File(dir, "crash1.log");
        File other = new File(dir, "notes.txt");
        byte[] dumpBytes = new byte[3000];
        for (int i = 0; i < dumpBytes.length; i++) {
            // Multiplying by 7 and truncating to a byte gives varied content, for example i = 37
            // gives 259, stored as 3, so the decompression check compares more than zeros.
            dumpBytes[i] = (byte) (i * 7);
        }
        Files.write(dump.toPath(), dumpBytes);
        Files.write(lua.toPath(), "error()".getBytes(StandardCharsets.UTF_8));
        Files.write(other.toPath(), "keep".getBytes(StandardCharsets.UTF_8));
        // Only uploads recorded after this size belong to this test.
        int from = CrashService.uploads.size();

        CrashFileUploader.getInstance().checkAndUpload(context, "http://127.0.0.1:" + GameServer.PORT + "/crash");
        // The upload has finished once all three files are gone; notes.txt is not part of the
        // wait, because it must stay.
        Await.until(() -> !dump.exists() && !lua.exists() && !log.exists());

        Map<String, CrashService.Upload> byType = new HashMap<String, CrashService.Upload>();
        for (CrashService.Upload upload : CrashService.uploads.subList(from, CrashService.uploads.size())) {
            // The map is keyed by type, so the size check of 3 needs one upload each of dmp, log
            // and lua.
            byType.put(upload.fields.get("type"), upload);
        }
        assertEquals(3, byType.size());
        assertEquals("core.dmp.zip", byType.get("dmp").fileName);
        // The received bytes are gunzipped and compared whole, so all 3000 bytes must survive
        // compression unchanged.
        assertArrayEquals(dumpBytes, IOUtils.toByteArray(new GZIPInputStream(new ByteArrayInputStream(byType.get("dmp").file))));
        assertEquals("crash1.log", byType.get("log").fileName);
        assertEquals("stack trace", new String(byType.get("log").file, StandardCharsets.UTF_8));
        assertEquals("main.lua", byType.get("lua").fileName);
        assertEquals("error()", new String(byType.get("lua").file, StandardCharsets.UTF_8));
        // Only the Lua upload is checked for a lastModifiedTime field.
        assertTrue(byType.get("lua").fields.containsKey("lastModifiedTime"));
        assertTrue(other.exists());
    }
}
