/*
 * Reads framed key-press data from a Bluetooth piano and turns each verified frame into a
 * PianoDeviceEvent. After openDevice, active() starts two threads that share readbuf: ReadThread
 * copies bytes from the device input stream into it, and the schedule thread drains it through
 * read(). For each frame, the schedule thread finds the STX byte, reads the 15-byte payload and
 * checks its checksum. It then acks OK or error on the output stream and queues a decoded
 * KeyboardPadyload for the handler. inactive(), closeDevice() and onDeviceOffline() stop the
 * threads and release the device.
 */
package com.obrimex.device.core.ble;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import com.obrimex.device.AbstractPianoDeviceDriver;
import com.obrimex.device.DeviceOfflineEvent;
import com.obrimex.device.DeviceType;
import com.obrimex.device.IDeviceEventListener;
import com.obrimex.device.PianoDeviceEvent;
import com.obrimex.device.util.ISOUtils;
import com.obrimex.foundation.log.Logger;
import com.obrimex.piano.core.Key;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

public class BluetoothPianoDeviceDriverMidi extends AbstractPianoDeviceDriver {
	
	private static final int _BT_READ_BUFFER     = 2048;
	/**
	 * Capacity of readbuf, which holds several 2048-byte ReadThread chunks; when a put does not
	 * fit, putReadBuffer clears the whole buffer.
	 */
	private static final int _READ_BUFFER        = 8192;
	
	public static final int DEFAULT_READ_BUFFER_SIZE = 512;
	public static final int DEFAULT_READ_TMP_SIZE = 16;
	public static final int DEFAULT_WRITE_BUFFER_SIZE = DEFAULT_READ_BUFFER_SIZE * 2;
	/**
	 * Milliseconds read() waits for the full byte count before throwing; scheduleReadQueue treats
	 * that as a restart of the STX hunt or a dropped frame.
	 */
	private static final long READ_TIMEOUT = 50;
	
	/**
	 * Created with no Looper argument, so it binds to the Looper of the thread that builds the
	 * driver, and posted key events run on that thread.
	 */
	private Handler handler = new Handler();
	
	@Override
	public void init() {
		this.device = new BluetoothPianoDevice();
	}

	@Override
	public boolean openDevice(Context context, Map<String,?> params,IDeviceEventListener listener) {
		this.eventListener = listener;
		this.device.setInitParams(params);
		boolean isConnect = this.device.open();
		if(isConnect) {
			this.deviceWatcher = new BluetoothDeviceWatcher(context,handler,this);
			this.deviceWatcher.registerDeviceStateReceiver();
		}
		return isConnect;
	}

	@Override
	public void active() {
		// ReadThread takes the input stream of the device opened in openDevice, so openDevice must
		// succeed before this call.
		this.readThread = new ReadThread(device.getInputStream());
		this.scheduleThread = new Thread(new Runnable(){
			@Override
			public void run() {
				try {
	                isProcessing = true;
		    		scheduleReadQueue();
				} catch (Exception e) {
					// Any exception leaving scheduleReadQueue, including a failed ack write, ends
					// this thread once the stack trace is printed.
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
		this.stopReadThread();
		this.stopScheduleThread();
		super.inactive();
	}
	
	@Override
	public boolean closeDevice() {
		// isProcessing is only set by active(), so a device opened but never activated skips
		// inactive().
		if(this.isProcessing)
			this.inactive();
		if(deviceWatcher != null)
			this.deviceWatcher.unregisterDeviceStateReceiver();
		return this.device.close();
	}
	
	private void stopReadThread() {
		// The interrupt makes ReadThread's sleep throw, which ends its loop; join waits at most
		// 300 ms, so the thread may still be finishing when this returns.
		if(readThread != null && !readThread.isInterrupted()) {
			readThread.interrupt();
			try {
				readThread.join(300);
			} catch (InterruptedException e) {
				
			}
		}
	}
	
	private void stopScheduleThread() {
		if(scheduleThread != null && !scheduleThread.isInterrupted()){
			scheduleThread.interrupt();
			try {
				scheduleThread.join(300);
			} catch (InterruptedException e) {
			}
		}
	}
	
	@Override
	public void onDeviceOffline(Object offlineDevice) {
		BluetoothDevice device = (BluetoothDevice)offlineDevice;
		BluetoothPianoDevice piano = (BluetoothPianoDevice)this.device;
		// Only a disconnect of the address this driver is connected to is handled; other Bluetooth
		// devices going offline are ignored.
		if(piano.getConnectedAddress().equalsIgnoreCase(device.getAddress())) {
			Logger.info("receive disconnected from ble device:" + piano.getConnectedAddress());
			this.inactive();
			this.closeDevice();
			if(this.eventListener != null) {
				this.eventListener.onEvent(new DeviceOfflineEvent(DeviceType.BLE));
				// Clearing the listener means the offline event is sent once, even if more
				// matching disconnect broadcasts arrive.
				this.eventListener = null;
			}
		}
	}
	
	/**
	 * Last payload handed to processPayload; generateKeys compares each new frame against it.
	 */
	private KeyboardPadyload currentPayLoad;
	private ConcurrentLinkedQueue<KeyboardPadyload> pendingPayloads = new ConcurrentLinkedQueue<KeyboardPadyload>();
	
	private void processPayload(KeyboardPadyload payload) {
		// Each payload is queued, so every frame gives its own event even when several are
		// posted before the handler runs.
		this.currentPayLoad = payload;
		pendingPayloads.offer(payload);
		handler.post(onKeyboardReceive);
	}
	
	private Runnable onKeyboardReceive = new Runnable() {
		@Override
		public void run() {
			// One poll per posted run matches the one offer in processPayload; a payload with no
			// keys still gives an event with an empty keyIds array.
			KeyboardPadyload payload = pendingPayloads.poll();
			if (eventListener != null) {
				PianoDeviceEvent event = new PianoDeviceEvent();
				if (payload != null) {
					event.keyIds = new String[payload.keyIds.size()];
					for (int i = 0; i < event.keyIds.length; i++)
						event.keyIds[i] = String.valueOf(payload.keyIds.get(i));
				}
				eventListener.onEvent(event);
			}
		}
	};
	
	/**
	 * Each pass hunts byte by byte for STX, reads the 15 payload bytes after it, verifies them,
	 * acks and decodes; each read waits at most READ_TIMEOUT, so a stalled frame costs about 50
	 * ms.
	 */
	private void scheduleReadQueue() throws Exception{
		this.isProcessing = true;
		byte[] STX = new byte[]{BluetoothFrameConstants.STX};
		while (this.isProcessing) {
			//reader stx
			byte[] stxbuf = new byte[1];
			try {
				do {
					this.read(stxbuf);
	                Logger.debug("read msg: " + ISOUtils.hexString(stxbuf));
				} while(!Arrays.equals(STX,stxbuf));
			} catch (InterruptedException e) {
				// inactive() interrupts this thread to stop it
				return;
			} catch (Exception e) {
				// A timeout while hunting STX just starts another one-byte read.
				continue;
			}
			
			//read payload
			byte[] payload = new byte[15];
			try {
				this.read(payload);
                Logger.debug("ble read payload: " + ISOUtils.hexString(payload));
            } catch (InterruptedException e) {
				return;
			} catch (Exception e) {
				// A frame cut short by the read timeout is dropped, and the hunt for 0x55 starts again.
				Logger.error(e.getLocalizedMessage());
				continue;
			}
			
			//check checksum
			byte[] keyCodes = null;
			byte[] timeIntervals = null;
			boolean isOk = false;
			int headerIndex = 0;
			int keyCodesIndex = headerIndex + 1;
			// Payload layout: index 0 is the frame type, then LOAD_DATA_LEN key-bitmap bytes, then
			// TIME_INTERVAL_LEN time bytes, then the checksum; any other frame type is never OK
			// and gets an error ack.
			if (BluetoothFrameConstants.FRAME_TYPE_IN == payload[headerIndex]) {
                keyCodes = new byte[BluetoothFrameConstants.LOAD_DATA_LEN];
                System.arraycopy(payload, keyCodesIndex, keyCodes, 0, keyCodes.length);

				int timeIntervalsIndex = keyCodesIndex + keyCodes.length;
				timeIntervals = new byte[BluetoothFrameConstants.TIME_INTERVAL_LEN];
				System.arraycopy(payload, timeIntervalsIndex, timeIntervals, 0, timeIntervals.length);

				int checksumIndex = timeIntervalsIndex + timeIntervals.length;
				byte checksum = payload[checksumIndex++];
				// The sum covers payload bytes 0 to 13, with the STX value added as the seed
				// inside calculateChecksum.
				if (checksum == calculateChecksum(payload, 0, payload.length - 1)) {
					isOk = true;
                }
			}
			
			//process
			if(isOk) {
				sendRespOk();
				processPayload(new KeyboardPadyload(keyCodes,timeIntervals));
			}else 
				sendRespError();
			
			// This sleep throws InterruptedException when inactive() interrupts the thread, which
			// ends the loop.
			Thread.sleep(5);
		}
	}
	
	/**
	 * Sums bytes from offset up to, but not including, end.
	 */
	private byte calculateChecksum(byte[] bytes, int offset, int end) {
		// Seeded with STX because that byte was read before the payload. Signed byte values are
		// added, but only the low 8 bits are kept, so a total of 0x1A3 gives 0xA3.
		int rslt = BluetoothFrameConstants.STX;
		for (int i = offset; i < end; i++) {
			rslt += bytes[i];
		}
		return (byte) (rslt & 0xff);
	}
	
	private void sendResponse(byte[] data) throws Exception {
		// A null stream throws, and the exception leaves scheduleReadQueue.
		OutputStream ops = this.device.getOutputStream();
		if (ops == null)
			throw new Exception("ble output stream is null! can't send response.");
		ops.write(data);
		ops.flush();
	}
	
	private void sendRespError() throws Exception {
		sendResponse(new byte[]{BluetoothFrameConstants.FRAME_ACK_ERR});
	}
	
	private void sendRespOk() throws Exception {
		sendResponse(new byte[]{BluetoothFrameConstants.FRAME_ACK_OK});
	}
	
	/**
	 * Holds one verified frame: the raw key bitmap and time bytes, plus the Key objects and key
	 * ids decoded from the bitmap at construction.
	 */
	class KeyboardPadyload {
		protected byte[] keyCodes;
		
		protected byte[] timeIntervals;
		
		protected Vector<Key> keys = new Vector<Key>();
		
		protected ArrayList<Integer> keyIds = new ArrayList<Integer>();

		public KeyboardPadyload(byte[] keyCodes, byte[] timeIntervals) {
			this.keyCodes = keyCodes;
			this.timeIntervals = timeIntervals;
			
			this.generateKeys();
		}

		final int[] BIT_MASK = new int[] { 0x1, 2, 4, 8, 16, 32, 64, 128 };
		public void generateKeys() {
			boolean shouldGenerateKeys = false;
			for (int i = 0; i < BluetoothFrameConstants.LOAD_DATA_LEN; i++) {
				byte keyByte = this.keyCodes[i];
				for (int j = 0; j < 8; j++) {
					if ((BIT_MASK[j] & keyByte) != 0) {
						// Bit j of byte i maps to key i*8+j+1. For example, byte 0 = 0x05 sets
						// bits 0 and 2, giving keys 1 and 3, and byte 1 = 0x80 sets bit 7, giving
						// key 16.
						Key key = new Key(i * 8 + j + 1);
						keys.add(key);
						keyIds.add(key.getKeyId());
						// currentPayLoad is replaced only after this constructor returns, so the
						// check is against the previous frame; one key not in it keeps every key
						// of this frame.
						if(!shouldGenerateKeys && (currentPayLoad == null || !currentPayLoad.keyIds.contains(key.getKeyId())))
							shouldGenerateKeys = true;
					}
				}
			}
			// keep the keys only if at least one is not in the current payload
			if(!shouldGenerateKeys){
				keys.clear();
				keyIds.clear();
			}
		}
		
		public int getTimeInterval(){
			// Combines the whole timeIntervals array into one int through ISOUtils.
			return ISOUtils.unPackIntFromBytes(timeIntervals, 0, timeIntervals.length, true);
		}

	}
	
	private Thread readThread;

	private class ReadThread extends Thread implements Runnable {

		private InputStream is;

		private ReadThread(InputStream is) {
			this.is = is;
		}

		@Override
		public void run() {
			// Any exception, including the InterruptedException from a sleep after stopReadThread
			// interrupts, ends the thread with nothing logged.
			try {
				Logger.debug("reading start ...");

				Thread.sleep(150);
				byte[] temp = new byte[_BT_READ_BUFFER];
				while (!Thread.currentThread().isInterrupted()) {
					// Polls available() every 5 ms instead of blocking in read(), so an interrupt
					// is seen on the next pass; a reported count of 65535 leads to no read.
					int read = is.available();
					if (read > 0 && read != 65535) {
						synchronized (rwLock) {
							read = is.read(temp);
						}
						if (read > 0) {
							// Only bytes actually read are appended, since read may return fewer
							// than available() reported.
							putReadBuffer(temp, 0, read);
						}
					}
					 Thread.sleep(5);
				}
			} catch (Exception e) {
			}
		}
	}
	
	private ByteBuffer readbuf = ByteBuffer.allocate(_READ_BUFFER);
	private Object rwLock = new Object();
	private Thread scheduleThread;
	
	private void putReadBuffer(byte[] output,int offset,int count) {
		synchronized(this.readbuf) {
			try{
				// ByteBuffer.put moves nothing when the chunk does not fit; the catch then clears
				// the buffer, so the unread bytes and this chunk are both lost and the scheduler
				// resyncs on a later STX.
				this.readbuf.put(output,offset,count);
			}catch(Exception e){
				Logger.debug("failed to put buf:" + output.length + "," + offset + "," + count + e);
				((Buffer) this.readbuf).clear();
			}
		}
	}
	
	/**
	 * Collects exactly len bytes in pieces: with len 15 and 10 bytes buffered, the first pass
	 * takes 10 and a later pass takes 5; if 50 ms pass from the start without 15 bytes, it throws
	 * and the bytes taken are discarded.
	 */
	private int readUntilTimeout(byte[] buffer,int offset,int len,long timeout,TimeUnit timeunit) throws IOException,InterruptedException,Exception{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		long startTimeStamp = System.currentTimeMillis();
		while(bos.size() < len) {
			// flip switches readbuf to draining and compact switches it back, keeping unread bytes
			// at the front so ReadThread appends after them.
			synchronized(this.readbuf){
				((Buffer) this.readbuf).flip();
				int available = this.readbuf.remaining();
				if(available > 0) {
					int expected = len - bos.size();
					if(expected > available)
						expected = available;
					byte[] temp = new byte[expected];
					this.readbuf.get(temp);
					bos.write(temp);
				}
				this.readbuf.compact();
			}
			if(bos.size() < len) {
				long endTimeStamp = System.currentTimeMillis();
				if((endTimeStamp - startTimeStamp) > timeunit.toMillis(timeout))
					throw new Exception("read buffer timeout!expected len:" + len + ",but " + bos.size());
			}
			
			// The 3 ms pause also runs after the pass that completes the read.
			Thread.sleep(3);
		}
		
		System.arraycopy(bos.toByteArray(), 0, buffer, offset, len);
		
		return len;
	}
	
	protected int read(byte[] buffer) throws IOException,InterruptedException,Exception{
		return this.readUntilTimeout(buffer, 0, buffer.length, READ_TIMEOUT, TimeUnit.MILLISECONDS);
	}
	
	protected int read(byte[] buffer,int offset,int len) throws IOException,InterruptedException,Exception{
		return this.readUntilTimeout(buffer, offset, len, READ_TIMEOUT, TimeUnit.MILLISECONDS);
	}
	
}
