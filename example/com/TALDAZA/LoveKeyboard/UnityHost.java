package com.TALDAZA.LoveKeyboard;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Toast;

import com.obrimex.foundation.log.LogService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.BluetoothPiano;
import standin.Microphone;
import standin.UsbPiano;

/**
 * The start: plays Unity's part in front of the plug-in, with Robolectric as Android. It starts
 * MainActivity, then makes the calls of the file -Dcalls one a line, and prints what comes back
 * to Unity and each toast. Run by: mvn -q test -Dtest=UnityHost -Dcalls=example/calls.txt
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { UsbPiano.class, BluetoothPiano.class, BluetoothPiano.Link.class })
public class UnityHost {
	// Counts of Unity log lines and toasts already printed, so each print() reports only what is
	// new.
	private int unityShown = 0;
	private int toastsShown = 0;

	@Test
	public void run() throws Exception {
		// The Bluetooth pianos are turned on before the activity exists, so they are present
		// before any search in the script.
		if (System.getProperty("btPianos") != null) {
			BluetoothPiano.turnOn(System.getProperty("btPianos"), System.getProperty("btPlay", ""));
		}
		Microphone.plugIn(Double.parseDouble(System.getProperty("micHz", "440")));

		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class)
				.create().start().resume();
		// The activity's start-up records a request for LogService. Building and creating the
		// service from that intent is what turns on the file log, so it must come after the
		// activity.
		Robolectric.buildService(LogService.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create();
		String usbPiano = System.getProperty("usbPiano");
		if (usbPiano != null) {
			UsbPiano.plugIn(usbPiano);
		}
		List<String> lines = Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")));
		for (String line : lines) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			System.out.println("> " + line);
			String[] words = line.split("\\s+");
			String[] args = Arrays.copyOfRange(words, 1, words.length);
			if (line.equals("stop")) {
				controller.pause().stop();
			} else if (line.equals("restart")) {
				controller.restart().resume();
			} else if (line.equals("unplug")) {
				UsbPiano.unplug();
			} else if (line.equals("plugin")) {
				UsbPiano.plugIn(usbPiano);
			} else if (line.equals("outofrange")) {
				BluetoothPiano.outOfRange();
			} else if (words[0].contains(".")) {
				int dot = words[0].lastIndexOf('.');
				Object created = Class.forName(words[0].substring(0, dot)).getConstructor().newInstance();
				call(created, words[0].substring(dot + 1), args);
			} else {
				call(controller.get(), words[0], args);
			}
			// Six seconds of looper time follow each line, so replies from device threads are
			// printed before the next call.
			runFor(6000);
		}
	}

	/** Calls a public method by name with string arguments, as Unity's AndroidJavaObject.Call. */
	private void call(Object target, String name, Object[] args) throws Exception {
		for (Method method : target.getClass().getMethods()) {
			// The first public method with a matching name and parameter count is invoked. The
			// words go in as Strings, so only String parameters fit. Only exceptions thrown from
			// inside the method are caught and printed; any others propagate and fail the run.
			if (method.getName().equals(name) && method.getParameterCount() == args.length) {
				try {
					method.invoke(target, args);
				} catch (InvocationTargetException e) {
					System.out.println("Error " + e.getCause());
				}
				return;
			}
		}
		System.out.println("No method " + name + " with " + args.length + " arguments");
	}

	/** Runs the main looper in step with real time, printing what reaches Unity and each toast. */
	private void runFor(long millis) throws InterruptedException {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// 6000 ms in 50 ms steps is 120 rounds, each sleeping 50 ms of real time so that other
		// threads can progress.
		for (long ran = 0; ran < millis; ran += 50) {
			Thread.sleep(50);
			while (!looper.isIdle()) {
				looper.runOneTask();
				print();
			}
			looper.idleFor(Duration.ofMillis(50));
			print();
		}
	}

	private void print() {
		List<ShadowLog.LogItem> unity = ShadowLog.getLogsForTag("Unity");
		for (; unityShown < unity.size(); unityShown++) {
			System.out.println("Unity " + unity.get(unityShown).msg);
		}
		List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
		// When several toasts appear between checks, only the latest one's text is printed.
		if (toastsShown < toasts.size()) {
			toastsShown = toasts.size();
			System.out.println("Toast " + ShadowToast.getTextOfLatestToast());
		}
	}
}
