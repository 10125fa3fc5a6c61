/*
 * Drives a USB piano by opening the device and then running two threads that carry note data from
 * the USB endpoint to an event listener. The read thread copies three bytes of each four-byte
 * packet into a shared ByteBuffer. The scheduler thread drains that buffer three bytes at a time,
 * sorts each frame into note on or note off, and queues the key state for the Android handler,
 * which sends one event per queued entry. Calls go init, openDevice, active; inactive or
 * closeDevice stops the threads, and the offline callback tears everything down and then tells the
 * listener.
 */
package com.obrimex.device.core.usb;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.obrimex.device.AbstractPianoDeviceDriver;
import com.obrimex.device.DeviceOfflineEvent;
import com.obrimex.device.DeviceType;
import com.obrimex.device.IDeviceEventListener;
import com.obrimex.device.IDeviceOfflineListener;
import com.obrimex.device.PianoDeviceEvent;
import com.obrimex.device.core.usb.USBFrameConstants.MIDINoteMessageType;
import com.obrimex.device.util.ISOUtils;
import com.obrimex.foundation.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

/**
 * to control difference kinds of usb device connected
 */
public class USBPianoDeviceDriver extends AbstractPianoDeviceDriver implements IDeviceOfflineListener {

	/**
	 * ---------------------------------- Definitions
	 * ----------------------------------
	 */
	public static final int DEFAULT_WRITE_BUFFER_SIZE = 1024;
	public static final int DEFAULT_READ_BUFFER_SIZE = 512;
	/**
	 * Size of the array handed to each bulk transfer, room for eight four-byte packets.
	 */
	public static final int DEFAULT_READ_TMP_SIZE = 32;
	/**
	 * Milliseconds a read waits for a full frame before it throws.
	 */
	private static final long READ_TIMEOUT = 1000;

	/**
	 * ---------------------------------- Variables ----------------------------
	 * ------
	 */

	private Thread readThread;
	private Thread scheduleThread;

	/**
	 * Shared by both threads and synchronized on itself at every access; between accesses it stays
	 * in write mode, so position is the count of bytes held, up to 512.
	 */
	private ByteBuffer readbuf = ByteBuffer.allocate(DEFAULT_READ_BUFFER_SIZE);

	/**
	 * Created with no looper argument, so it is bound to the constructing thread's looper and key
	 * events are sent on that thread, not on the reader threads.
	 */
	private Handler handler = new Handler();

	@Override
	public void init() {
		device = new USBPianoDevice();
	}

	@Override
	public boolean openDevice(Context context, Map<String, ?> params, IDeviceEventListener listener) {

		this.eventListener = listener;
		device.setInitParams(params);

		// The watcher is registered only when open succeeds, so a failed open leaves nothing for
		// closeDevice to unregister.
		boolean isConnect = device.open();

		if (isConnect) {
			deviceWatcher = new USBDeviceWatcher(context, handler, this);
			deviceWatcher.registerDeviceStateReceiver();
		}

		return isConnect;
	}

	@Override
	public void active() {
		readThread = new ReadThread();
		scheduleThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					isProcessing = true;

					// schedule read queue
					scheduleReadQueue();

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// Set before the threads start, so a closeDevice right after active still stops them.
		isProcessing = true;
		readThread.start();
		scheduleThread.start();

	}

	@Override
	public void inactive() {

		// Interrupting the scheduler wakes it from the sleep inside readUntilTimeout, and it
		// returns; interrupting the read thread ends its loop at the next check.
		stopReadThread();
		stopScheduleThread();

		super.inactive();
	}

	@Override
	public boolean closeDevice() {

		// The threads are stopped before the receiver is removed and the device closed.
		if (isProcessing) {
			inactive();
		}

		if (deviceWatcher != null) {
			deviceWatcher.unregisterDeviceStateReceiver();
		}
		return device.close();
	}

	private void stopReadThread() {
		// Waits at most 300 ms for the thread to end, then returns whether or not it has stopped.
		if (readThread != null && !readThread.isInterrupted()) {
			readThread.interrupt();

			try {
				readThread.join(300);
			} catch (InterruptedException e) {
			}
		}
	}

	private void stopScheduleThread() {
		if (scheduleThread != null && !scheduleThread.isInterrupted()) {
			scheduleThread.interrupt();

			try {
				scheduleThread.join(300);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * ---------------------------------- IDeviceOfflineListener Implement
	 * ----------------------------------
	 */

	@Override
	public void onDeviceOffline(Object aDevice) {
		Logger.info("receive disconnected from usb device:" + aDevice);
		// Teardown order: receiver removed, threads stopped, device closed, then the listener is
		// told; the listener is cleared afterwards, so a later onKeyboardReceive run sends
		// nothing.
		deviceWatcher.unregisterDeviceStateReceiver();
		inactive();
		try {
			closeDevice();
		} catch (Exception e) {
			Log.e("org.sinyos.common.thread.device_scheduller", e.getMessage());
		}

		// let device listener process this message
		if (eventListener != null) {
			eventListener.onEvent(new DeviceOfflineEvent(DeviceType.USB));
			eventListener = null;
		}
	}

	/**
	 * Appends under the buffer lock; if the bytes don't fit in the 512 bytes, the whole buffer is
	 * cleared, so unread frames are dropped along with the new bytes.
	 */
	private void putReadBuffer(byte[] output, int offset, int count) {
		synchronized (readbuf) {
			try {
				readbuf.put(output, offset, count);
				System.out.println("usb put buf: " + ISOUtils.hexString(output, offset, count));
			} catch (Exception e) {
				Logger.warn("failed to put buf:" + output.length + "," + offset + "," + count + " exception: " + e);
				readbuf.clear();
			}
		}
	}

	/**
	 * Polls the shared buffer every 5 ms, taking at most the missing count on each pass, until len
	 * bytes are gathered, then copies them to buffer at offset. E.g. with len 3 and 2 bytes
	 * waiting it takes 2, sleeps, then takes 1. Past the timeout it throws, and the bytes already
	 * taken are lost.
	 */
	private int readUntilTimeout(byte[] buffer, int offset, int len, long timeout, TimeUnit timeunit)
			throws IOException, InterruptedException, Exception {

		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		long startTimeStamp = System.currentTimeMillis();
		while (bos.size() < len) {
			synchronized (readbuf) {
				// flip switches the buffer to read mode; the compact below moves unread bytes to
				// the front and returns it to write mode, so the reader's later puts keep
				// appending.
				readbuf.flip();
				int available = readbuf.remaining();
				if (available > 0) {
					int expected = len - bos.size();
					if (expected > available) {
						expected = available;
					}

					byte[] temp = new byte[expected];
					readbuf.get(temp);
					bos.write(temp);
				}
				readbuf.compact();
			}

			if (bos.size() >= len) {
				break;
			}

			long endTimeStamp = System.currentTimeMillis();
			if (endTimeStamp - startTimeStamp > timeunit.toMillis(timeout)) {
				throw new Exception("read buffer timeout!expected len:" + len + ",but " + bos.size());
			}
			Thread.sleep(5);
		}

		// copy to the expected buffer
		System.arraycopy(bos.toByteArray(), 0, buffer, offset, len);

		return len;
	}

	protected int read(byte[] buffer) throws IOException, InterruptedException, Exception {
		return readUntilTimeout(buffer, 0, buffer.length, READ_TIMEOUT, TimeUnit.MILLISECONDS);
	}

	protected int read(byte[] buffer, int offset, int len) throws IOException, InterruptedException, Exception {
		return readUntilTimeout(buffer, offset, len, READ_TIMEOUT, TimeUnit.MILLISECONDS);
	}

	public void write(byte[] buffer) throws IOException {
		((USBPianoDevice) device).write(buffer);
	}

	/**
	 * Discards every byte held in the read buffer.
	 */
	public void clearBuffer(int expectedMaxmium) throws IOException, InterruptedException {
		synchronized (readbuf) {
			readbuf.clear();
		}
	}

	/**
	 * read queue scheduler
	 */

	private void scheduleReadQueue() throws Exception {
		// Reads three-byte frames while isProcessing holds, and the inner loop repeats until a
		// frame sorts as note on or note off. A read timeout or any other non-interrupt exception
		// is swallowed and the loop starts over; an interrupt during the read's sleep makes it
		// return.
		isProcessing = true;

		String paymeta = null;
		System.out.println("USB start schedule read queue!");

		while (isProcessing) {
			byte[] stxbuf = new byte[3];
			MIDINoteMessageType msgType = MIDINoteMessageType.UNKNOWN;
			try {
				do {
					msgType = MIDINoteMessageType.UNKNOWN;
					read(stxbuf);
					String hexString = null;
					if ((ISOUtils.hexString(stxbuf) != null) && ISOUtils.hexString(stxbuf).length() > 4) {
						hexString = ISOUtils.hexString(stxbuf);
						// paymeta keeps its previous value when the hex string is not longer than
						// four characters.
						paymeta = hexString.substring(0, 2);
					}
					Logger.debug("read sub msg\u951b\ufffd" + hexString);

					byte[] stxtemp = ISOUtils.hex2Bytes(hexString);

					System.out.println("ble read meta:" + paymeta);
					if (paymeta != null) {
						// Matches substrings of the first two hex characters: "80" or "08" gives
						// NOTE_OFF, then "90" or "09" gives NOTE_ON; anything else stays UNKNOWN
						// and is not sent.
						if (((paymeta.indexOf("80") >= 0) || paymeta.indexOf("08") >= 0)) {
							msgType = MIDINoteMessageType.NOTE_OFF;
						} else if (((paymeta.indexOf("90") >= 0) || paymeta.indexOf("09") >= 0)) {
							msgType = MIDINoteMessageType.NOTE_ON;
						}
					}

					System.out.println("msgType value is:" + msgType);

					Logger.debug("read msg: " + ISOUtils.hexString(stxtemp));

					// Parses the hex from the fifth character on and subtracts 20; e.g. "90403C"
					// yields "3C" = 60, so the key is 40.
					int noteKey = ISOUtils.HexToInt(hexString.substring(4));
					System.out.println("usb read notekey:--------------" + noteKey);
					noteKey = noteKey - 20;

					System.out.println("usb read note key: " + noteKey + ", type: " + msgType);

					Integer[] keyIds = new Integer[] { Integer.valueOf(noteKey) };

					Logger.debug("USB process midi msg: " + keyIds + "msgType: " + msgType);

					if (msgType != MIDINoteMessageType.UNKNOWN) {
						processPayload(keyIds, msgType);
					}
				} while (msgType == MIDINoteMessageType.UNKNOWN);
			} catch (InterruptedException e) {
				// inactive() interrupts this thread to stop it
				return;
			} catch (Exception e) {
			}
		}
	}

	private void processPayload(Integer[] notekey, MIDINoteMessageType msgType) {

		System.out.println("USB key on : " + notekey[0]);

		// Builds ["1", key] for note on or ["0", key] for note off, then queues it and posts one
		// handler run for each queued entry.
		if (msgType == MIDINoteMessageType.NOTE_ON) {
			// Key state is passed as ["1" or "0", key]; each frame is queued, so every frame
			// gives its own event even when several come before the handler runs.
			currentNoteOnKeys = new String[] { "1", notekey[0] + "" };
		}

		if (msgType == MIDINoteMessageType.NOTE_OFF) {
			currentNoteOnKeys = new String[] { "0", notekey[0] + "" };
		}

		// 进行音频对应的动作进行分发
		pendingNoteKeys.offer(currentNoteOnKeys);
		handler.post(onKeyboardReceive);

	}

	private String[] currentNoteOnKeys = null;
	/**
	 * Carries key states from the scheduler thread to the handler thread; each onKeyboardReceive
	 * run polls one entry.
	 */
	private ConcurrentLinkedQueue<String[]> pendingNoteKeys = new ConcurrentLinkedQueue<String[]>();

	private Runnable onKeyboardReceive = new Runnable() {
		@Override
		public void run() {

			// A null entry still sends an event, with keyIds left unset.
			String[] noteKeys = pendingNoteKeys.poll();
			System.out.println("USB on keyboard receive : " + noteKeys + ", listener: " + eventListener);

			if (eventListener != null) {
				PianoDeviceEvent event = new PianoDeviceEvent();
				if (noteKeys != null) {
					// Copied so the listener gets an array of its own.
					event.keyIds = noteKeys.clone();
				}

				System.out.println("USB dispatch event : " + event.keyIds);

				eventListener.onEvent(event);

			}

		}
	};


	/**
	 * Reads from the USB device into the read buffer
	 */
	private class ReadThread extends Thread implements Runnable {

		@Override
		public void run() {
			try {
				System.out.println("USB start read thread!");
				// Loops until interrupted and passes 0 as the transfer timeout; any exception ends
				// the thread.
				final USBPianoDevice usbDevice = (USBPianoDevice) device;

				while (!Thread.currentThread().isInterrupted()) {
					byte[] temp = new byte[DEFAULT_READ_TMP_SIZE];
					int numBytesRead = usbDevice.bulkTransfer(temp, temp.length, 0);
					System.out.println(numBytesRead);
					if (numBytesRead > 0) {
						// A transfer may hold several 4-byte USB-MIDI packets; the first three bytes
						// of each are queued, matching the three-byte note frame read by the scheduler.
						for (int i = 0; i + 3 <= numBytesRead; i += 4) {
							// E.g. an 8-byte transfer queues bytes 0–2 and 4–6, while a 6-byte one
							// queues only bytes 0–2, since a packet at 4 would need 7.
							putReadBuffer(temp, i, 3);
						}
						Thread.sleep(6);
					}

				}

			} catch (Exception e) {
				System.out.println("read inputstream failed!");
			}
		}
	}

}
