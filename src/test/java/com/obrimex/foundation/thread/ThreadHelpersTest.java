/*
 * Checks MutexLock, MutexThreadManager and ThreadRunQueue with tasks that record their names in a
 * shared list. Tasks that block wait on one latch until the test releases it.
 */
package com.obrimex.foundation.thread;

import static com.TALDAZA.LoveKeyboard.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThreadHelpersTest {
	private final List<String> ran = Collections.synchronizedList(new ArrayList<String>());
	private final CountDownLatch release = new CountDownLatch(1);
	/**
	 * Each task sets this to the thread running it, so the test can hold that thread's monitor.
	 */
	private volatile Thread worker;

	private Runnable task(final String name, final boolean blocks) {
		return () -> {
			worker = Thread.currentThread();
			ran.add(name);
			if (blocks) {
				try {
					release.await();
				} catch (InterruptedException e) {
				}
			}
		};
	}

	@Test
	public void mutexLockHoldsANameUntilReleased() {
		assertTrue(MutexLock.lock("key"));
		assertFalse(MutexLock.lock("key"));
		assertTrue(MutexLock.isLock("key"));
		MutexLock.release("key");
		assertFalse(MutexLock.isLock("key"));
		assertTrue(MutexLock.lock("key"));
		MutexLock.release("key");
		// An empty name is refused.
		assertFalse(MutexLock.lock(""));
	}

	@Test
	public void runThreadDropsASecondRunOfABusyName() {
		MutexThreadManager.runThread("busy", task("first", true));
		waitFor(() -> ran.size() == 1);
		// This run is dropped because the first task still holds the name. The third runs only
		// after the wait has seen the lock released.
		MutexThreadManager.runThread("busy", task("second", false));
		release.countDown();
		waitFor(() -> !MutexLock.isLock("busy"));
		MutexThreadManager.runThread("busy", task("third", false));
		waitFor(() -> ran.size() == 2);
		assertEquals(Arrays.asList("first", "third"), ran);
	}

	@Test
	public void threadRunQueueRunsTheNewestKeyFirst() throws Exception {
		ThreadRunQueue queue = new ThreadRunQueue();
		queue.add("a", task("a", true));
		waitFor(() -> ran.size() == 1);
		queue.add("b", task("b", false));
		queue.add("c", task("c", false));
		// the worker runs c and b, then is held on its way to wait while d is added
		synchronized (worker) {
			release.countDown();
			Thread.sleep(200);
			queue.add("d", task("d", false));
		}
		waitFor(() -> ran.size() == 4);
		// a runs alone first. c before b shows the newest key taken first, and d, added while the
		// worker was held, runs last.
		assertEquals(Arrays.asList("a", "c", "b", "d"), ran);
		queue.destroy();
	}
}
