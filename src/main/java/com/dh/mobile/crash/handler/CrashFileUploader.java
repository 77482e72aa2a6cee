/*
 * Scans the app's internal files/crash directory for crash dumps, logs and Lua files and posts
 * each one as a multipart upload, adding device and build metadata from CrashManager and Build.
 * .dmp files are gzip-compressed in memory before upload, while .log and .lua files are sent as
 * they are. Uploads run asynchronously through HttpClientUtil. A file is deleted only from its
 * success callback, so a file whose upload fails stays on disk for a later checkAndUpload call.
 */
package com.dh.mobile.crash.handler;

import android.content.Context;
import android.os.Build;

import com.dh.mobile.crash.CrashManager;
import com.dh.mobile.crash.util.Constants;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.http.Header;

public class CrashFileUploader {

    private static final String CRASH_DUMP_EXT = ".dmp";

    private static final String CRASH_LOG_EXT = ".log";
    private static final String CRASH_LUA_EXT = ".lua";

    /**
     * Rebuilt on every checkAndUpload call from the context's files dir.
     */
    private String searchDir;

    private CrashFileUploader() {

    }

    /**
     * Holder idiom: INSTANCE is built on the first getInstance call, and class initialization
     * makes that thread-safe.
     */
    private static class CrashFileUploaderHolder {
        public static final CrashFileUploader INSTANCE = new CrashFileUploader();
    }

    public static CrashFileUploader getInstance() {
        return CrashFileUploaderHolder.INSTANCE;
    }

    // 查找应用files/crash目录下的.dmp、.log、.lua文件并上传，上传成功后删除
    public synchronized void checkAndUpload(Context cxt, String url) {
        try {
            searchDir = cxt.getFilesDir().getAbsolutePath() + "/crash/";
            File dir = new File(searchDir);

            // listFiles returns null when the directory does not exist, and the loop condition
            // treats that as no files.
            File[] files = dir.listFiles();
            ArrayList<File> dumpFiles = new ArrayList<File>();
            for (int i = 0; files != null && i < files.length; i++) {
                File f = files[i];
                String fileName = f.getName();
                if (Constants.DEBUG)
                    System.err.println("==================dumpFiles====" + f.getName());
                // Only the suffix is checked, and the check is case-sensitive, so "a.log" matches
                // while "a.LOG" does not.
                if (fileName.endsWith(CRASH_DUMP_EXT) || fileName.endsWith(CRASH_LOG_EXT) || fileName.endsWith(CRASH_LUA_EXT))
                    dumpFiles.add(f);
            }

            for (int i = 0; i < dumpFiles.size(); i++) {
                final File file = dumpFiles.get(i);
                String fileName = file.getName();
                // Read before the request is queued, so the server receives the time the file was
                // last written, not the upload time.
                long lastModifiedTime = file.lastModified();

                RequestParams params = new RequestParams();

                if (fileName.endsWith(CRASH_DUMP_EXT)) {
                    // 压缩文件再上传; a file that can't be read is left for the next call
                    try {
                        // The whole file is read and compressed in memory; the upload name gets
                        // ".zip" appended, so "x.dmp" is sent as "x.dmp.zip", while the bytes are
                        // gzip output.
                        params.put("dump", new ByteArrayInputStream(compress(FileUtils.readFileToByteArray(file))), fileName + ".zip");
                    } catch (IOException e) {
                        e.printStackTrace();
                        continue;
                    }
                    params.put("type", "dmp");

                } else if (fileName.endsWith(CRASH_LOG_EXT)) {
                    params.put("dump", file);
                    params.put("type", "log");
                } else {
                    params.put("dump", file);
                    params.put("type", "lua");
                }
                params.put("lastModifiedTime", lastModifiedTime);
                params.put("gameVersion", CrashManager.GameVersion);
                params.put("androidVersion", Build.VERSION.RELEASE);
                params.put("manufacturer", Build.MANUFACTURER);
                params.put("model", Build.MODEL);
                params.put("uuid", CrashManager.UUID);
                // The canal field is sent only when CrashManager.CANAL is non-blank after
                // trimming.
                if (!CrashManager.CANAL.trim().equals(""))
                    params.put("canal", CrashManager.CANAL);


                params.put("soFileVersion", CrashManager.SoFileVersion);
                if (Constants.DEBUG)
                    System.err.println("==============================" + fileName);
                HttpClientUtil.post(url, params, new AsyncHttpResponseHandler() {

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        if (Constants.DEBUG)
                            System.err.println("onFailure==============================");
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        // The file reference is final and fixed per iteration, so each callback
                        // deletes exactly the file its own request carried.
                        file.delete();
                        if (Constants.DEBUG)
                            System.err.println("onSuccess==============================" + headers.toString() + "**" + responseBody.toString());
                    }

                });
            }
        } catch (Exception e) {
            // Any exception thrown while scanning or queuing ends the loop, and the remaining
            // files wait for a later call.
            e.printStackTrace();
        }

    }

    /**
     * Gzips the bytes in memory; closing the stream before toByteArray writes the gzip trailer,
     * without which the output would be incomplete. Returns null if writing fails.
     */
    private byte[] compress(byte[] content) {
        byte[] bs = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            GZIPOutputStream gzout = new GZIPOutputStream(baos);

            gzout.write(content);
            gzout.close();

            bs = baos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bs;
    }
}
