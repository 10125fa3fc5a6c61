/*
 * Reads what the app has logged under the Unity tag and waits on it. unity() lists the messages in
 * order, keys() keeps only key messages, and await() and waitFor() poll a condition while
 * advancing the main looper.
 */
package com.TALDAZA.LoveKeyboard;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLog;

/** Test helper: what reached Unity, and bounded waits that run the main looper meanwhile. */
public class Host {

	public static List<String> unity() {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			messages.add(item.msg);
		}
		return messages;
	}

	/** The key messages that reached Unity, in order, such as "1,40". */
	public static List<String> keys() {
		List<String> keys = new ArrayList<String>();
		for (String message : unity()) {
			if (message.startsWith("KeyboardReceiver/GetKeyboardMessage: ")) {
				// The text is cut after the first ": ", so "KeyboardReceiver/GetKeyboardMessage:
				// 1,40" gives "1,40".
				keys.add(message.substring(message.indexOf(": ") + 2));
			}
		}
		return keys;
	}

	public static void await(String message) {
		waitFor(() -> unity().contains(message));
	}

	public static void waitFor(BooleanSupplier condition) {
		// At most 400 rounds of 10 ms real sleep plus 20 ms of looper time, which is about 4 s
		// real and 8 s of looper time. The condition is then checked once more and asserted, with
		// the Unity messages in the failure text.
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		assertTrue("waited in vain; Unity got " + unity(), condition.getAsBoolean());
	}
}
