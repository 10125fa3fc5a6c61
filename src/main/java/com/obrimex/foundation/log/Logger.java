/*
 * Static logging front end: each level writes to Android logcat under one tag, and debug, info and
 * warn also append the message to a file on external storage. isLogDisable turns all of it off,
 * error goes to logcat only, and the file copy happens only once context is set.
 */
package com.obrimex.foundation.log;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * log or write file
 */
public class Logger {

	public static final String APP_LOGGER_TAG = "com.obrimex.app.log";
	public static final String APP_LOGGER_THREADNAME = "com.obrimex.app.thread.log";
	public static final String APP_LOGGER_FILENAME = "com.obrimex.app.log";
	public static boolean isLogDisable = false;
	/**
	 * Only checked for null; setting it turns on the file copy in write.
	 */
	public static Context context;

	/**
	 * ---------------------------------- Logger Implement
	 * ----------------------------------
	 */
	public static void debug(String msg) {
		if (!isLogDisable) {
			Log.d(APP_LOGGER_TAG, msg);
			write(msg);
		}
	}

	public static void info(String msg) {
		if (!isLogDisable) {
			Log.i(APP_LOGGER_TAG, msg);
			write(msg);
		}
	}

	public static void error(String msg) {
		if (!isLogDisable) {
			Log.e(APP_LOGGER_TAG, msg);
		}
	}

	public static void warn(String msg) {
		if (!isLogDisable) {
			Log.w(APP_LOGGER_TAG, msg);
			write(msg);
		}
	}


	public static void warn(String msg, Exception ex) {
		if (!isLogDisable) {
			Log.w(APP_LOGGER_TAG, msg + " exception: " + ex);
			write(msg + " exception: " + ex);
		}
	}

	private static String saveDir;

	public static void write(String msg) {
		if (context != null) {
			// Each call opens the file in append mode, writes the message followed by "\n\r", and
			// closes it, creating the directories and file on first use; it runs only while
			// saveDir is null.
			if (saveDir == null) {

				try {
					String SDCard = Environment.getExternalStorageDirectory() + "/";
					String dirPath = SDCard + "LoveKeyboard/" + "log";
					String pathName = dirPath + "/" + APP_LOGGER_FILENAME;
					File file = new File(pathName);

					if (!file.exists()) {
						File dirFile = new File(dirPath);
						dirFile.mkdirs();
						file.createNewFile();
					}

					FileOutputStream fileOutput = new FileOutputStream(file, true);

					try {
						// A failed write is printed and the stream closed, and open or create
						// errors are printed, so neither reaches the caller.
						fileOutput.write((msg + "\n\r").getBytes());
						fileOutput.flush();
						fileOutput.close();
					} catch (Exception ex) {
						Log.d(APP_LOGGER_FILENAME, "\u8bbe\u7f6e\u6587\u4ef6\u7684\u8bfb\u5199\u6743\u9650\u5931\u8d25!");
						ex.printStackTrace();
						fileOutput.close();
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
