package com.obrimex.foundation.thread;

import com.obrimex.foundation.log.Logger;

/**
 * Runs each task on a new thread of the given name, one thread a name at a time.
 */
public class MutexThreadManager {

	/**
	 * The name is locked through MutexLock while the task runs; a call while it is held is
	 * dropped.
	 */
	public static void runThread(final String name, final Runnable runnable) {
		// The lock is taken on the caller's thread before the new thread starts, so two quick
		// calls cannot both start a thread.
		if (!MutexLock.lock(name)) {
			Logger.info("thread " + name + " is running, call dropped");
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					runnable.run();
				} finally {
					// Released in finally, so a task that throws does not hold its name for good.
					MutexLock.release(name);
				}
			}
		}, name).start();
	}
}
