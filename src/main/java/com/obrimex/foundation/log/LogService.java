package com.obrimex.foundation.log;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Turns on the file log: once created, Logger writes to its file through this context.
 */
public class LogService extends Service {

	@Override
	public void onCreate() {
		super.onCreate();
		// Until this runs, Logger.context is null and nothing reaches the log file.
		Logger.context = getApplicationContext();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
