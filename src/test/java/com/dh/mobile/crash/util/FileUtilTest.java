/*
 * Shows that two calls to FileUtil.saveAsFile with the same name and false as the last argument
 * append to files/crash/<name>.log rather than replace it, leaving both texts in order.
 */
package com.dh.mobile.crash.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileUtilTest {

    @Test
    public void saveAsFileAppendsToTheCrashLog() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The package name is checked first, so a test application under another id fails here
        // rather than in the file check.
        assertEquals("com.bhdmx.twbhdmx1", context.getPackageName());

        FileUtil.getInstance().saveAsFile(context, "first\n", "name", false);
        FileUtil.getInstance().saveAsFile(context, "second\n", "name", false);

        File log = new File(context.getFilesDir(), "crash/name.log");
        assertEquals("first\nsecond\n", new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
    }
}
