/*
 * Base for unit-specific senders that brings the phone's Bluetooth adapter up and links to the
 * unit before a subclass sends. start works as a small state machine: it turns the adapter on,
 * then connects, and re-enters itself after each step succeeds. It returns true only when the
 * address is already connected, which is when sending can go ahead. bleState is shared by all
 * calls on one instance and turns away new requests while an open or connect is in progress.
 */
package com.lorvalix.sharecar.ble;

import com.lorvalix.bluetooth.library.utils.BluetoothLog;
import com.lorvalix.sharecar.vo.BlueCommit;
import com.lorvalix.sharecar.vo.Response;

public abstract class BleSendManager {
    /**
     * Volatile so that state written from the callback paths is visible to the next start call on
     * any thread.
     */
    public volatile int bleState = BLE_STATE_UNKNOWN;
    public static final int BLE_STATE_OPENINT=1;
    public static final int BLE_STATE_OPENED=BLE_STATE_OPENINT<<1;
    public static final int BLE_STATE_CONNECTINT=1;
    public static final int BLE_STATE_CONNECTED=BLE_STATE_CONNECTINT<<1;
    public static final int BLE_STATE_UNKNOWN=0;




    /**
     * When the adapter is off, it is opened asynchronously and the result comes later through a
     * repeated connect or through listener.fail. A false return only means the adapter was not on
     * yet; true means it already was.
     */
    public synchronized boolean connect(String mac, BleSendListener listener){
        if (!UBleUtils.isBleOpen()){
            UBleUtils.checkBleOpen(mac, new UBleUtils.ConnectListener() {
                @Override
                public void connectResult(BleResultCode code) {
                    if (code==BleResultCode.SUCCESS){
                        connect(mac,listener);
                    }else{
                        listener.fail(code,null);
                    }
                }
            });
            return false;
        }
        return true;
    }


    /**
     * Each asynchronous step ends by calling start again from the top, so the checks run in order:
     * busy, adapter off, link down, ready.
     */
    public synchronized boolean start(String mac, BlueCommit commit, BleSendListener listener){
        // A second request arriving while opening or connecting fails at once, so its listener
        // still gets its one answer.
        if(bleState==BLE_STATE_OPENINT||bleState==BLE_STATE_CONNECTINT){
            BluetoothLog.v("tracy:蓝牙"+(bleState==BLE_STATE_OPENINT?"蓝牙打开中":"蓝牙连接中")+",稍等...");
            if (listener!=null) {
                listener.fail(BleResultCode.ERR_FAIL, null);
            }
        }else if (!UBleUtils.isBleOpen()){
            // Set before the asynchronous open begins, so a concurrent start takes the busy branch
            // instead of opening a second time.
            bleState = BLE_STATE_OPENINT;
            UBleUtils.checkBleOpen(mac, new UBleUtils.ConnectListener() {
                @Override
                public void connectResult(BleResultCode code) {
                  if (code==BleResultCode.SUCCESS){
                      BluetoothLog.v("tracy:蓝牙打开成功...");
                      bleState=BLE_STATE_OPENED;
                      // Re-entering start re-runs the checks, so with the adapter now on, the next
                      // pass goes to the connection step.
                      BleSendManager.this.start(mac,commit,listener);
                  }else{
                      BluetoothLog.v("tracy:蓝牙打开失败...");
                      bleState=BLE_STATE_UNKNOWN;
                      listener.fail(code,null);
                  }
                }
            });
            return false;
        }else if (!UBleUtils.isConnect(mac)){
            // Marks the instance busy for the length of the subclass connect, so overlapping
            // requests fail fast.
            bleState=BLE_STATE_CONNECTINT;
            // Each unit's connect calls success once the link is up, or fail.
            connect(mac, new BleSendListener() {
                @Override
                public void success(Response data) {
                    bleState=BLE_STATE_CONNECTED;
                    BleSendManager.this.start(mac,commit,listener);
                }

                @Override
                public void fail(BleResultCode errCode, byte[] data) {
                    // Clears the busy state so a later start can try again from the adapter check.
                    bleState = BLE_STATE_UNKNOWN;
                    if (listener!=null) {
                        listener.fail(errCode, null);
                    }
                }
            });
            return false;
        }else {
            // The adapter is on and the link is up, so the state is cleared before the caller goes
            // on to send.
            bleState = BLE_STATE_UNKNOWN;
            return true;
        }
        // Reached only after the busy branch, which has already reported failure to the listener.
        return false;
    }
    abstract public void send(String mac, BlueCommit commit, BleSendListener listener);

}
