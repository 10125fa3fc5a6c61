/*
 * Runs a timed Bluetooth device search and reports results through IBlueToothCallback.
 * startDiscovery registers this object for found-device and adapter-state broadcasts, empties the
 * result list, queues a timeout message on a main-looper handler, then either starts discovery or
 * switches the adapter on. onReceive adds each newly seen device, deduplicated by address, and
 * reports it. When the timeout message arrives the handler calls cancelDiscovery, which stops the
 * scan, unregisters the receiver and hands the whole list to finishDiscovery.
 */
package com.obrimex.device.core.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.obrimex.foundation.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class BluetoothManager extends BroadcastReceiver {
    /**
     * Milliseconds until the timeout message ends the search; with 15000 the search stops after 15
     * s unless startDiscovery(int) sets another value.
     */
    private int discoveryTime = 15000;

    private BluetoothAdapter btAdapter;
    private Context context = null;
    private IBlueToothCallback cb = null;
    private List<BluetoothEntity> blueToothList = null;

    /**
     * Bound to the main looper, so the timeout and cancelDiscovery run on the main thread
     * whichever thread started the search.
     */
    private Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            cancelDiscovery();
            return false;
        }
    });

    /** 构造函数
     */
    public BluetoothManager(Context m_context, IBlueToothCallback callback) {
        context = m_context;
        cb = callback;
    }

    /** 开始搜索蓝牙设备
     * @param time : 搜索多长时间
     */
    public void startDiscovery(int time) {
        // Kept for later calls, including the restart made when the adapter reports it is on.
        discoveryTime = time;
        startDiscovery();
    }


    /** 开始搜索蓝牙设备
     * 使用默认时间
     */
    public void startDiscovery() {
        // 先判断是否设定搜索时间
        if (discoveryTime <= 0) {
            // A zero or negative time fails before anything is registered or queued, so no
            // finishDiscovery follows this failure.
            cb.onFail("蓝牙搜索时间错误");
            return;
        }

        if(btAdapter == null){
            btAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        if (btAdapter == null) {
            cb.onFail("设备不支持蓝牙");
            return;
        }
        // 注册蓝牙搜索广播接收者 参数BluetoothDevice.ACTION_FOUND是每次搜索到设备并获取
        // 状态信息时都会发送此广播
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);

        // 参数BluetoothAdapter.ACTION_STATE_CHANGED是本地蓝牙设备状态变化时发出此广播
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

        context.registerReceiver(this, filter);

        // The same list object is reused across searches, so a list handed earlier to
        // finishDiscovery is emptied here as well.
        if (blueToothList == null) {
            blueToothList = new ArrayList<BluetoothEntity>();
        } else {
            blueToothList.clear();
        }

        // When the adapter is off it is only switched on, and the resulting ACTION_STATE_CHANGED
        // broadcast starts discovery again; the timeout ends the search if it never comes on.
        if(btAdapter.isEnabled()){
            //提前发送handle
            handler.sendEmptyMessageDelayed(0, discoveryTime);

            if (isDiscovering()) {
                btAdapter.cancelDiscovery();
            }
            btAdapter.startDiscovery();
            cb.startDiscovery();
        }else{
            // Each call queues another message 0; removeMessages(0) in cancelDiscovery drops all
            // of them together.
            handler.sendEmptyMessageDelayed(0, discoveryTime);
            btAdapter.enable();
        }
    }

    /** 停止搜索蓝牙设备
     */
    public void cancelDiscovery() {
        //结束搜索蓝牙设备，并返回已经搜索到的设备数据
        try {
            // btAdapter is dropped only when a scan was running, so the next startDiscovery
            // fetches the default adapter again.
            if (btAdapter != null && isDiscovering()) {
                btAdapter.cancelDiscovery();
                btAdapter = null;
            }
            handler.removeMessages(0);
            // Unregistering a receiver that is not registered throws; the catch lets
            // finishDiscovery still run.
            context.unregisterReceiver(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Called whether or not the steps above failed, with the devices collected so far.
        cb.finishDiscovery(blueToothList);
    }

    /** 蓝牙设备是否在搜索过程中
     */
    public boolean isDiscovering() {
        return btAdapter == null ? false: btAdapter.isDiscovering();
    }

    /** 判断蓝牙地址是否已经存在
     */
    private boolean isAddressExist(String address) {
        // Linear scan of the found list, reached only for non-empty addresses.
        boolean flag = false;

        for (BluetoothEntity bl : blueToothList) {
            if (address.equals(bl.getAddress())) {
                flag = true;
                break;
            }
        }

        return flag;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = intent.getAction();
            //接受到蓝牙设备的广播
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // 从Intent中获取设备对象
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device == null) {
                    return;
                }

                String name = device.getName();
                String address = device.getAddress();

                Logger.debug("搜索到蓝牙设备：name = "+name+", address = "+address);

                // A device with an empty address skips the duplicate check and is always added;
                // any other address is reported once per search.
                if ((!TextUtils.isEmpty(address)) && isAddressExist(address)) {
                    return;
                }

                // A nameless device is listed under its address.
                if ((TextUtils.isEmpty(name))) {
                    name = address;
                }

                BluetoothEntity blueTooth = new BluetoothEntity();
                blueTooth.setName(name);
                blueTooth.setAddress(address);
                blueToothList.add(blueTooth);

                cb.findBlueTooth(blueTooth);
            }else if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)){
                // Any state change with the adapter on restarts discovery, which registers this
                // receiver again and resets the list; the turning-on state waits for the next one.
                if(btAdapter != null && btAdapter.isEnabled()){
                    startDiscovery(discoveryTime);
                }else if(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF) != BluetoothAdapter.STATE_TURNING_ON){
                    cb.onFail("搜索蓝牙设备失败");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            cb.onFail("搜索蓝牙设备失败");
        }
    }

    // 回调接口
    public interface IBlueToothCallback {
        void onFail(String reason);
        void startDiscovery();
        void findBlueTooth(BluetoothEntity blueTooth);
        void finishDiscovery(List<BluetoothEntity> list);
    }
}
