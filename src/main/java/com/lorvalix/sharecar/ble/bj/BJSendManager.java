/*
 * Sends a command to a BJ vehicle over BLE and reports the reply through a BleSendListener. send
 * registers a notify listener before writing, so the reply cannot arrive unobserved. readResponse
 * joins the notification chunks in the shared cacheResult buffer until the reply looks complete.
 * It then parses them with BJResponse and matches the reply sign against the command's sign. Write
 * errors and reply results both arrive on the same listener.
 */
package com.lorvalix.sharecar.ble.bj;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lorvalix.bluetooth.library.connect.BleConnectWorker;
import com.lorvalix.bluetooth.library.connect.response.BleNotifyResponse;
import com.lorvalix.bluetooth.library.connect.response.BleWriteResponse;
import com.lorvalix.bluetooth.library.utils.BluetoothLog;
import com.lorvalix.sharecar.ble.BleClientManager;
import com.lorvalix.sharecar.ble.BleResultCode;
import com.lorvalix.sharecar.ble.BleSendListener;
import com.lorvalix.sharecar.ble.BleSendManager;
import com.lorvalix.sharecar.ble.UBleUtils;
import com.lorvalix.sharecar.vo.BlueCommit;

import java.util.Arrays;
import java.util.UUID;

//BJ 车型的蓝牙发送管理者
public class BJSendManager extends BleSendManager {

    /**
     * Commands are written to, and replies read from, the same characteristic, ffe1, under service
     * ffe0.
     */
    public final static UUID bltServerUUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public final static UUID readDataUUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public final static UUID writeDataUUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");

    private static BJSendManager sInstance;

    public static BJSendManager getInstance() {
        if (sInstance == null) {
            synchronized (BJSendManager.class) {
                if (sInstance == null) {
                    sInstance = new BJSendManager();
                }
            }
        }
        return sInstance;
    }

    private BJSendManager() {
        //私有构造方法
    }

    /**
     * Returns true only when the device is already connected, after calling listener.success at
     * once. Otherwise the connection check runs asynchronously, false is returned, and the
     * listener hears the result later.
     */
    @Override
    public synchronized boolean connect(final String mac, final BleSendListener listener) {
        if (super.connect(mac, listener)) {
            if (UBleUtils.isConnect(mac)) {
                listener.success(null);
                return true;
            } else {
                UBleUtils.checkConnect(mac, new UBleUtils.ConnectListener() {
                    @Override
                    public void connectResult(BleResultCode code) {
                        if (code == BleResultCode.SUCCESS) {
                            listener.success(null);
                        } else {
                            listener.fail(code, null);
                        }
                    }
                });
            }
        }
        return false;
    }

    /**
     * Always returns false, even when send ran. The outcome of the command reaches the caller only
     * through the listener.
     */
    @Override
    public synchronized boolean start(String mac, BlueCommit commit, BleSendListener listener) {
        if (super.start(mac, commit, listener)) {
            send(mac, commit, listener);
        }
        return false;
    }

    @Override
    public synchronized void send(final String mac, final BlueCommit commit, final BleSendListener listener) {
        byte[] param;
        try {
            param = commit.getCommit();
        } catch (Exception e) {
            listener.fail(BleResultCode.ERR_FAIL, null);
            return;
        }
        BluetoothLog.v("指令= :" + Arrays.toString(param));
        // The notify subscription must be made before the write, or a fast reply could be lost.
        readResponse(mac, commit, listener);
        BleClientManager.getClient().write(mac, bltServerUUID, writeDataUUID, param, new BleWriteResponse() {
            @Override
            public void onResponse(int code) {
                if (code == BleConnectWorker.CODE_SUCCESS) {
                    BluetoothLog.v("指令发送成功");
                } else if (code == BleConnectWorker.CODE_TIMEOUT) {
                    if (listener != null) {
                        listener.fail(BleResultCode.ERR_TIMEOUT, null);
                    }
                } else if (listener != null) {
                    listener.fail(BleResultCode.ERR_FAIL, null);
                }
            }
        });

    }

    /**
     * Reply bytes gathered so far for the command in flight. A new readResponse resets it, so only
     * one command's reply is collected at a time.
     */
    private byte[] cacheResult;

    private synchronized void readResponse(final String mac, final BlueCommit commit, final BleSendListener listener) {
        // Removes notify listeners left over from an earlier command, so that a late reply is not
        // sent to an earlier listener.
        BleClientManager.getClient().clearNotifyListener(mac);
        cacheResult = new byte[0];
        BleClientManager.getClient().notify(mac, bltServerUUID, readDataUUID, new BleNotifyResponse() {
            @Override
            public void onResponse(int code) {
                BluetoothLog.v("响应:code" + code);
            }

            @Override
            public void onNotify(UUID service, UUID character, byte[] bytes) {
                BluetoothLog.v("响应成功");
                // Grows the buffer by copying the old bytes and then appending the new chunk. A
                // 20-byte buffer plus a 5-byte chunk gives 25 bytes.
                byte[] temp = new byte[cacheResult.length];
                if (cacheResult.length > 0)
                    System.arraycopy(cacheResult, 0, temp, 0, cacheResult.length);
                cacheResult = new byte[bytes.length + cacheResult.length];
                int index = temp.length;
                System.arraycopy(temp, 0, cacheResult, 0, temp.length);
                System.arraycopy(bytes, 0, cacheResult, index, bytes.length);
                //满 20 字节的包表示后面可能还有数据，继续等待
                if (bytes.length == 20) {
                    // 之后再无数据时，这个满包就是最后一个
                    final byte[] received = cacheResult;
                    // After 500 ms, if no other chunk has replaced the buffer, checked by
                    // reference, an empty chunk is fed back in. Zero bytes is not 20, so parsing
                    // goes ahead. For a 45-byte reply sent as 20+20+5, the final 5 bytes trigger
                    // parsing at once and both timers do nothing. For exactly 40 bytes the second
                    // timer finishes the reply.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (cacheResult == received) {
                                onNotify(service, character, new byte[0]);
                            }
                        }
                    }, 500);
                    return;
                }

                if (cacheResult != null) {
                    BJResponse response = BJResponse.parse(cacheResult);
                    String resultTag = response.getSign();
                    // The command's sign is its bare code, such as "82". It must equal field 3 of
                    // the reply, and the status must be "0", for success. Any mismatch or failure
                    // passes the raw bytes to listener.fail.
                    if (TextUtils.equals(commit.getSign(), resultTag)) {
                        if (response.isSuccess()) {
                            if (listener != null) {
                                listener.success(response);
                            }
                        } else {
                            if (listener != null) {
                                listener.fail(BleResultCode.ERR_FAIL, cacheResult);
                            }
                        }
                    } else if (listener != null) {
                        listener.fail(BleResultCode.ERR_FAIL, cacheResult);
                    }
                } else if (listener != null) {
                    listener.fail(BleResultCode.ERR_FAIL, cacheResult);
                }

            }
        });
    }
}
