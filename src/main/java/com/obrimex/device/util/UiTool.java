package com.obrimex.device.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows toasts from any thread; MainActivity sets the context at start-up.
 */
public class UiTool {
	/**
	 * Must be set before a posted toast runs.
	 */
	public static Context context;

	/**
	 * Posted to the main thread, since Toast throws on a thread without a Looper.
	 */
	public static void showToast(final String msg) {
		// Posts run on the main thread in the order of the calls.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
