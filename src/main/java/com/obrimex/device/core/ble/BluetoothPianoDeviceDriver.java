/*
 * Drives a Bluetooth piano: it opens the device, watches for its disconnection and turns the bytes
 * it sends into key events for the listener. active starts two threads: ReadThread copies whatever
 * the socket input stream has into the shared readbuf, and the schedule thread pulls three-byte
 * MIDI messages out of readbuf, maps each note on or note off to a key id and queues it. Each
 * queued message is posted to a Handler whose Runnable delivers it as a PianoDeviceEvent. inactive
 * interrupts both threads, and closeDevice also unregisters the watcher and closes the device.
 */
package com.obrimex.device.core.ble;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.obrimex.device.AbstractPianoDeviceDriver;
import com.obrimex.device.DeviceOfflineEvent;
import com.obrimex.device.DeviceType;
import com.obrimex.device.IDeviceEventListener;
import com.obrimex.device.PianoDeviceEvent;
import com.obrimex.device.core.usb.USBFrameConstants;
import com.obrimex.device.util.ISOUtils;
import com.obrimex.foundation.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

public class BluetoothPianoDeviceDriver extends AbstractPianoDeviceDriver {
    /**
     * Capacity of readbuf; when a put would overflow it, the whole buffer is cleared and the bytes
     * held in it are dropped.
     */
    private static final int _READ_BUFFER = 8192;
    private static final int _BT_READ_BUFFER = 2048;
    private ReadThread readThread;
    private Thread scheduleThread;
    private Integer[] msgType;
    private String[] currentNoteOnKeys;
    /**
     * Filled by the schedule thread and drained on the handler thread, hence a concurrent queue;
     * each post takes one entry.
     */
    private ConcurrentLinkedQueue<String[]> pendingNoteKeys = new ConcurrentLinkedQueue<String[]>();
    private List<Integer> chordNoteKeys = new ArrayList<Integer>();
    /**
     * The no-argument Handler binds to the looper of the thread that creates the driver, which is
     * where both key and offline events are delivered.
     */
    private Handler handler = new Handler();
    /**
     * Takes the keys of the oldest message not yet sent, on the handler thread, so each posted
     * message gives its own event.
     */
    private Runnable onKeyboardReceive = new Runnable() {
        @Override
        public void run() {
            String[] noteKeys = pendingNoteKeys.poll();
            Logger.debug("USB on keyboard receive : "+noteKeys+", listener: "+eventListener);
            if( eventListener != null ){
                PianoDeviceEvent event = new PianoDeviceEvent();
                if( noteKeys != null ){
                    event.keyIds = noteKeys.clone();
                }
                Logger.debug("USB dispatch event : "+event.keyIds);
                eventListener.onEvent(event);
            }
        }
    };

    @Override
    public void init(){
        this.device = new BluetoothPianoDevice();
    }

    @Override
    public boolean openDevice(Context context,Map<String,?> params,IDeviceEventListener listener){
        eventListener = listener;
        this.device.setInitParams(params);
        boolean isConnect = device.open();

        if(isConnect){
            // The driver is its own offline listener, and the watcher posts through the same
            // handler as key events.
            this.deviceWatcher = new BluetoothDeviceWatcher(context,this.handler,this);
            deviceWatcher.registerDeviceStateReceiver();
        }

        return isConnect;
    }

    @Override
    public void active() {
        // Captures the stream the device has at this moment, so a device reopened later needs
        // active to run again.
        this.readThread = new ReadThread(this.device.getInputStream());
        this.scheduleThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    isProcessing = true;
                    scheduleReadQueue();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Set before the threads start, so a closeDevice right after active still stops them.
        this.isProcessing = true;
        this.readThread.start();
        this.scheduleThread.start();
    }

    @Override
    public void inactive() {
        this.stopReadThread();
        this.stopScheduleThread();
        super.inactive();
    }

    @Override
    public boolean closeDevice() {
        if (isProcessing){
            this.inactive();
        }
        if( this.deviceWatcher != null) {
            this.deviceWatcher.unregisterDeviceStateReceiver();
        }
        return this.device.close();
    }

    private void stopReadThread(){
        // The interrupt ends ReadThread either at its loop check or by making its sleep throw into
        // the empty catch; join waits at most 300 ms and returns even if the thread is still
        // running.
        if (this.readThread != null && !this.readThread.isInterrupted()){
            this.readThread.interrupt();
            try {
                this.readThread.join(300);
            } catch (InterruptedException e) {
            }
        }
    }

    private void stopScheduleThread(){
        // The interrupt makes the sleep inside readUntilTimeout throw InterruptedException, which
        // ends scheduleReadQueue.
        if (this.scheduleThread != null && !this.scheduleThread.isInterrupted()){
            this.scheduleThread.interrupt();
            try {
                this.scheduleThread.join(300);
            } catch (InterruptedException e) {
            }
        }
    }

    @Override
    public void onDeviceOffline(Object offlineDevice) {
        BluetoothDevice device = (BluetoothDevice)offlineDevice;
        BluetoothPianoDevice piano = (BluetoothPianoDevice)this.device;
        // Disconnects of other devices are ignored; shutdown and the offline event happen only for
        // the address this driver connected to.
        if (piano.getConnectedAddress().equalsIgnoreCase(device.getAddress())) {
            Logger.info("receive disconnected from ble device:"
                    + piano.getConnectedAddress());
            // closeDevice unregisters the watcher; inactive has already run, so it skips that.
            this.inactive();
            try {
                this.closeDevice();
            } catch (Exception e) {
                Log.e("org.sinyos.common.thread.device_scheduller", e.getMessage());
            }

            if (eventListener != null) {
                eventListener.onEvent(new DeviceOfflineEvent(
                        DeviceType.BLE));
                // Cleared after sending, so the driver delivers no further key or offline events
                // to this listener.
                eventListener = null;
            }
        }
    }

    /**
     * Only the first key id is used; the flag string is "1" for note on and "0" for note off.
     */
    private void processPayload(Integer[] notekey, USBFrameConstants.MIDINoteMessageType msgType) {
        Logger.debug("USB key on : "+notekey.length);
        if (msgType == USBFrameConstants.MIDINoteMessageType.NOTE_ON)
            currentNoteOnKeys = new String[]{"1", "" + notekey[0]};
        if (msgType == USBFrameConstants.MIDINoteMessageType.NOTE_OFF)
            currentNoteOnKeys = new String[]{"0", "" + notekey[0]};

        pendingNoteKeys.offer(currentNoteOnKeys);
        handler.post(onKeyboardReceive);
    }

    private void scheduleReadQueue() throws Exception {
        this.isProcessing = true;
        String paymeta = null;
        byte[] STX = new byte[]{BluetoothFrameConstants.STX};
        // Exceptions, including read timeouts, are swallowed, so the loop keeps polling until
        // isProcessing is cleared or the thread is interrupted.
        while (this.isProcessing) {
            USBFrameConstants.MIDINoteMessageType type = USBFrameConstants.MIDINoteMessageType.UNKNOWN;
            // A MIDI note message is three bytes: status, note number and velocity; only the first
            // two are used below.
            byte[] stxbuf = new byte[3];
            try {
                do {
                    USBFrameConstants.MIDINoteMessageType msgType = USBFrameConstants.MIDINoteMessageType.UNKNOWN;
                    read(stxbuf);

                    String stxbuftmp = null;
                    // Takes the first four hex digits, the status and note bytes; with two digits
                    // per byte, bytes 90 3C 40 give "903C" and paymeta "90".
                    if (ISOUtils.hexString(stxbuf) != null && ISOUtils.hexString(stxbuf).length() > 4) {
                        stxbuftmp = ISOUtils.hexString(stxbuf).substring(0, 4);
                        paymeta = stxbuftmp.substring(0, 2);
                    }
                    Logger.debug("read sub msg：" + stxbuftmp);
                    byte[] stxtemp = ISOUtils.hex2Bytes(stxbuftmp);
                    System.out.println("ble read meta:"+paymeta);

                    if (paymeta != null) {
                        // The status byte's high nibble is checked for 8 (note off) and then 9
                        // (note on); the low nibble is the channel.
                        if (paymeta.startsWith("8"))
                            msgType = USBFrameConstants.MIDINoteMessageType.NOTE_OFF;
                        else if (paymeta.startsWith("9"))
                            msgType = USBFrameConstants.MIDINoteMessageType.NOTE_ON;
                    }
                    System.out.println("msgType value is:"+msgType);

                    Logger.debug("read msg: " + ISOUtils.hexString(stxtemp));
                    // Note number from the second byte, shifted down by 20: in the example 3C is
                    // 60, giving key id 40 and keys {"1", "40"} for a note on.
                    int noteKey =ISOUtils.HexToInt(stxbuftmp.substring(2));
                    noteKey -= 20;
                    Logger.debug("usb read note key: " + noteKey + ", type: " + msgType);
                    Integer[] keyIds = {noteKey};
                    Logger.debug("USB process midi msg: " + keyIds + "msgType: " + msgType);
                    // Messages whose status is neither 8x nor 9x are read and dropped.
                    if( msgType != USBFrameConstants.MIDINoteMessageType.UNKNOWN )
                        processPayload(keyIds,msgType);
                } while( !Arrays.equals(STX,stxbuf) );
            } catch (InterruptedException e) {
                // inactive interrupts this thread to stop it
                return;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Written by ReadThread and read by the schedule thread; both accesses synchronize on the
     * buffer itself, and it is left in write mode between them.
     */
    private ByteBuffer readbuf = ByteBuffer.allocate(_READ_BUFFER);

    /**
     * 将数据放入读缓冲区
     *
     * @param output
     */
    private void putReadBuffer(byte[] output, int offset, int count) {
        synchronized (readbuf) {
            try {
                // Overflow throws BufferOverflowException, and the catch clears the buffer,
                // dropping the new bytes together with the unread ones.
                readbuf.put(output, offset, count);
            } catch (Exception e) {
                Logger.debug("failed to put buf:" + output.length + "," + offset + "," + count + e);
                readbuf.clear();
            }
        }
    }

    private int readUntilTimeout(byte[] buffer, int offset, int len, long timeoutInterval, TimeUnit timeunit)
            throws IOException, InterruptedException, Exception {

        byte[] temp = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        long startTimeStamp = System.currentTimeMillis();

        // Gathers bytes across polls until len are collected, so a message split between two
        // socket reads is joined.
        while (bos.size() < len) {
            synchronized (readbuf) {
                // flip switches to reading what was written; compact then moves unread bytes to
                // the front and returns to write mode for putReadBuffer.
                readbuf.flip();
                int available = readbuf.remaining();
                if (available > 0) {
                    // Takes no more than is still needed: with len 3, 1 byte already gathered and
                    // 5 available, it takes 2 and leaves 3 for the next call.
                    int expected = len - bos.size();
                    if (expected > available) {
                        expected = available;
                    }
                    temp = new byte[expected];
                    readbuf.get(temp);
                    bos.write(temp);
                }
                readbuf.compact();
            }
            if (bos.size() < len) {
                long endTimeStamp = System.currentTimeMillis();
                // With READ_TIMEOUT of 50 ms, a partial message still short after 50 ms throws,
                // and the bytes already taken from readbuf are not put back.
                if (endTimeStamp - startTimeStamp > timeunit.toMillis(timeoutInterval)) {
                    throw new Exception("read buffer timeout!expected len:" + len + ",but " + bos.size());
                }
            }
            // The 3 ms sleep paces the polling and is where an interrupt from stopScheduleThread
            // surfaces as InterruptedException.
            Thread.sleep(3);
        }

        System.arraycopy(bos.toByteArray(), 0, buffer, offset, len);

        return len;
    }

    /**
     * 数据读取，直至达到参数要求的数组长度
     * @param buffer
     * @return
     * @throws IOException
     * @throws InterruptedException
     * @throws Exception
     */

    protected int read(byte[] buffer) throws IOException, InterruptedException, Exception {
        return readUntilTimeout(buffer, 0, buffer.length, READ_TIMEOUT, TimeUnit.MILLISECONDS);
    }

    private static final long READ_TIMEOUT = 50L;
    protected int read(byte[] buffer, int offset, int len) throws IOException, InterruptedException, Exception{
        return readUntilTimeout(buffer, offset, len, READ_TIMEOUT, TimeUnit.MILLISECONDS);
    }

    private Object rwLock = new Object();

    private class ReadThread extends Thread implements Runnable {
        private InputStream is;

        private ReadThread(InputStream is) {
            this.is = is;
        }

        @Override
        public void run() {
            try {
                Logger.debug("reading start ...");
                // Waits 150 ms before the first poll; an interrupt during this or any later sleep
                // ends the thread through the empty catch.
                Thread.sleep(150);
                int read = 0;
                byte[] temp = new byte[_BT_READ_BUFFER];

                while (!Thread.currentThread().isInterrupted()) {
                    read = is.available();
                    // Calls read only when available reports bytes other than 65535; otherwise it
                    // just sleeps 5 ms and polls again.
                    if (read > 0 && (read != 65535)) {
                        synchronized (rwLock) {
                            read = is.read(temp);
                        }

                        if (read > 0) {
                            putReadBuffer(temp, 0, read);
                        }
                    }
                    Thread.sleep(5);
                }
            } catch (Exception e) {
            }
        }
    }
}
