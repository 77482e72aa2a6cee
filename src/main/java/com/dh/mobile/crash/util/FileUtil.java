/*
 * Appends crash log text to "<fileName>.log" files and also finds or deletes those files. The
 * files live either in the app's internal files/crash directory, which is the one
 * CrashFileUploader scans, or in a fixed folder on external storage.
 */
package com.dh.mobile.crash.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;

public class FileUtil {

	public static final String CRASH_TYPE = ".log";

	/**
	 * getInstance is synchronized, so concurrent first calls do not create two instances.
	 */
	private static FileUtil fileUtilInstance = null;

	public static synchronized FileUtil getInstance() {
		if (fileUtilInstance == null) {
			fileUtilInstance = new FileUtil();
		}
		return fileUtilInstance;
	}

	/**
	 * 保存到文件中
	 * 
	 * @param context
	 * @param logInfo
	 *            :日志内容
	 * @param fileName
	 *            :文件名
	 * @param isSDAvailable
	 *            :是否保存到sdcard
	 */
	public void saveAsFile(Context context, String logInfo, String fileName,
			boolean isSDAvailable) {

		try {
			File dir = null;
			// When external storage is requested but not mounted, dir stays null and nothing is
			// written.
			if (isSDAvailable) {
				String sdCardState = Environment.getExternalStorageState();
				if (Environment.MEDIA_MOUNTED.equals(sdCardState)) {
					dir = new File(
							Environment.getExternalStorageDirectory()
									.getAbsolutePath()
									+ "/com.dh.mobile.mm"
									+ "/crash/");
				}
			} else {
				dir = new File(context.getFilesDir().getAbsolutePath(), "crash");
			}
			if (dir != null) {
				if (!dir.exists()) {
					dir.mkdirs();
				}
				File file = new File(dir, fileName + CRASH_TYPE);
				// Opened in append mode, so repeated saves with the same fileName build up in one
				// file; try-with-resources closes the stream even if the write throws.
				try (FileOutputStream fos = new FileOutputStream(file, true)) {
					fos.write(logInfo.getBytes("UTF-8"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取上传的文件
	 * 
	 * @param context
	 * @param fileName
	 * @return 文件不存在时返回null
	 */
	public File getUploadFile(Context context, String fileName) {
		// Only the internal directory is searched, so files saved with isSDAvailable true are
		// never returned here or removed by deleteUploadFile.
		File dir = new File(context.getFilesDir(), "crash");
		File file = new File(dir, fileName + CRASH_TYPE);
		if (!file.exists()) {
			file = null;
		}
		return file;
	}

	/**
	 * 删除上传成功的文件
	 * 
	 * @param context
	 * @param fileName
	 * @return
	 */
	public boolean deleteUploadFile(Context context, String fileName) {
		File dir = new File(context.getFilesDir(), "crash");
		File file = new File(dir, fileName + CRASH_TYPE);
		// Returns false when the file is absent or cannot be deleted.
		return file.delete();
	}
}
