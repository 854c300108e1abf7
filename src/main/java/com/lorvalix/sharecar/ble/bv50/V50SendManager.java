/*
 * Sends V50 commands and routes replies, which arrive as BLE notifications, back to callers
 * through a table of pending listeners keyed by sign. send files the listener with its start time,
 * subscribes to notifications on the read characteristic, then writes the AES-encrypted frame.
 * Each notification is decrypted, parsed into a V50Response and delivered to the listener filed
 * under the reply's sign. A background thread started with the singleton fails entries older than
 * 8 s. connect checks the link and stores the fetched token in V50DataUtil for later frames.
 */
package com.lorvalix.sharecar.ble.bv50;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.lorvalix.bluetooth.library.connect.BleConnectWorker;
import com.lorvalix.bluetooth.library.connect.response.BleNotifyResponse;
import com.lorvalix.bluetooth.library.connect.response.BleWriteResponse;
import com.lorvalix.sharecar.ble.BleClientManager;
import com.lorvalix.sharecar.ble.BleResultCode;
import com.lorvalix.sharecar.ble.BleSendListener;
import com.lorvalix.sharecar.ble.BleSendManager;
import com.lorvalix.sharecar.ble.UBleUtils;
import com.lorvalix.sharecar.utils.AESUtils;
import com.lorvalix.sharecar.vo.BlueCommit;
import com.lorvalix.sharecar.vo.Response;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

public class V50SendManager extends BleSendManager {

    public static final UUID bltServerUUID = UUID.fromString("0000fee7-0000-1000-8000-00805f9b34fb");
    public static final UUID readDataUUID = UUID.fromString("000036f6-0000-1000-8000-00805f9b34fb");
    public static final UUID writeDataUUID = UUID.fromString("000036f5-0000-1000-8000-00805f9b34fb");

    private static V50SendManager sInstance;

    public static V50SendManager getInstance() {
        if (sInstance == null) {
            synchronized (V50SendManager.class) {
                if (sInstance == null) {
                    // The monitor starts right after construction, so mSendListeners already
                    // exists when it first runs.
                    sInstance = new V50SendManager();
                    // 开启命令监控
                    initMonitor();
                }
            }
        }
        return sInstance;
    }

    /**
     * Maps a sign to {"time": start millis as a Long, "listener": BleSendListener}. The map is
     * shared by send, notification callbacks and the monitor thread, and the constructor wraps it
     * as a synchronized map.
     */
    private static Map<String, HashMap<String, Object>> mSendListeners = null;
    private V50SendManager() {
        mSendListeners = Collections.synchronizedMap(new HashMap<String, HashMap<String, Object>>());
    }

    @Override
    public synchronized boolean connect(final String mac, final BleSendListener listener) {
        if (super.connect(mac, listener)) {

            // 如果已经连接，跳过获取token阶段，直接成功
            if (UBleUtils.isConnect(mac)) {
                // An existing link means success with null data and no token request.
                listener.success(null);
                return true;
            }

            // 检查连接
            UBleUtils.checkConnect(mac, new UBleUtils.ConnectListener() {
                @Override
                public void connectResult(BleResultCode code) {
                    if (code == BleResultCode.SUCCESS) {
                        // 发送获取token命令
                        BlueCommit getToken = V50CommitHelper.getInstance().getToken();
                        send(mac, getToken, new BleSendListener() {
                            @Override
                            public void success(Response data) {
                                // Needs at least 4 data bytes; the first four become the token
                                // that V50Commit.getCommit reads for each later frame.
                                if (data.getData().length < 4) {
                                    fail(BleResultCode.ERR_FAIL, data.getData());
                                    return;
                                }
                                // 成功获取token，并保存
                                byte[] token = V50Commit.subBytes(data.getData(), 0, 4);
                                V50DataUtil.getInstance().setToken(token);
                                if (listener != null) {
                                    listener.success(data);
                                }
                            }

                            @Override
                            public void fail(BleResultCode code, byte[] response) {
                                BleClientManager.getClient().disconnect(mac);
                                if (listener != null) {
                                    listener.fail(code, response);
                                }
                            }
                        });
                    } else {
                        listener.fail(code, null);
                    }
                }
            });
        }
        return false;
    }

    @Override
    public synchronized boolean start(final String mac, final BlueCommit commit, final BleSendListener listener) {
        if (super.start(mac, commit, listener)) {
            // 开始发送
            send(mac, commit, listener);
        }
        return false;
    }

    @Override
    public synchronized void send(final String mac, final BlueCommit commit, final BleSendListener listener) {
        // The listener is filed under the request's sign before the write, so even a fast reply
        // finds it. A second send with the same sign replaces the earlier entry, and that earlier
        // listener gets no callback.
        final String key = commit.getSign();

        // 注册发送监听
        registerSendListener(key, listener);
        byte[] param = commit.getCommit();

        Log.v("ShareCar", "命令= :" + Arrays.toString(param));
        param = AESUtils.encrypt(param, V50DataUtil.getInstance().getKey());

        // Notifications are subscribed on every send before the write. Replies are routed by the
        // sign they carry, not by which send installed this callback.
        BleClientManager.getClient().notify(mac, bltServerUUID, readDataUUID, new BleNotifyResponse() {
            @Override
            public void onNotify(UUID service, UUID character, byte[] result) {
                // Null or wrongly sized data fails the listener filed under this request's own
                // sign, not the reply's.
                if (result == null) {
                    V50SendManager.expenseListener(key, BleResultCode.ERR_FAIL, null, result);
                    return;
                }
                result = AESUtils.decrypt(result, V50DataUtil.getInstance().getKey());
                Log.v("ShareCar", "接收响应= :" + Arrays.toString(result));

                if (result == null || result.length != V50Commit.size) {
                    V50SendManager.expenseListener(key, BleResultCode.ERR_FAIL, null, result);
                    return;
                }
                V50Response response = V50Response.parse(result);
                String retSign = response.getSign();
                Log.v("ShareCar", retSign + "");

                // A reply signed "58" goes to the listener under "513", the sign getCloseDoor
                // builds from 0x05 0x0C (5 followed by 12 + 1).
                if (TextUtils.equals(retSign, "58")) {
                    retSign = "513";
                }
                // If no listener is filed under the reply's sign, for example because it already
                // timed out, the reply is dropped.
                if (response.isSuccess()) {
                    V50SendManager.expenseListener(retSign, BleResultCode.SUCCESS, response, result);
                } else {
                    V50SendManager.expenseListener(retSign, BleResultCode.ERR_FAIL, null, result);
                }
            }

            @Override
            public void onResponse(int code) {
                Log.v("ShareCar", "接收响应= :" + code);
            }
        });
        BleClientManager.getClient().write(mac, bltServerUUID, writeDataUUID, param, new BleWriteResponse() {
            @Override
            public void onResponse(int code) {
                // A successful write only logs, since the answer comes through onNotify; a failed
                // write fails the pending listener at once.
                if (code == BleConnectWorker.CODE_SUCCESS) {
                    Log.v("ShareCar", "发送成功");
                } else {
                    V50SendManager.expenseListener(key, BleResultCode.ERR_FAIL, null, null);
                }
            }
        });
    }

    /**
     * Every 3 s, scans the table and fails entries at least 8 s old with ERR_TIMEOUT, so a command
     * that gets no reply is reported 8 to 11 s after sending. The loop runs while sInstance is
     * set, and nothing in this class clears it.
     */
    private static void initMonitor() {
        final Handler sHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (sInstance != null) {
                    try {
                        Thread.sleep(3 * 1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (mSendListeners != null) {
                        // iterating a synchronized map needs its lock
                        synchronized (mSendListeners) {
                            Iterator<String> it = mSendListeners.keySet().iterator();
                            while (it.hasNext()) {

                                long curTime = System.currentTimeMillis();
                                String key = it.next();
                                HashMap<String, Object> params = mSendListeners.get(key);
                                // Entries without a time are skipped and stay in the table.
                                if (!params.containsKey("time")) {
                                    continue;
                                }
                                long time = (Long)params.get("time");
                                if (curTime - time >= 8 * 1000) {
                                    // 已经超时
                                    it.remove();
                                    final BleSendListener listener = (BleSendListener)params.get("listener");
                                    sHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            listener.fail(BleResultCode.ERR_TIMEOUT, null);
                                        }
                                    });
                                }
                            }
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Each registration records its own time, so the 8 s limit counts from the latest send for
     * that sign.
     */
    private void registerSendListener(String key, BleSendListener listener) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("time", System.currentTimeMillis());
        params.put("listener", listener);
        mSendListeners.put(key, params);
    }

    private static Map<String, Object> unregisterSendListener(String key) {
        if (mSendListeners.containsKey(key)) {
            return mSendListeners.remove(key);
        }
        return null;
    }

    private static void expenseListener(String key, BleResultCode code, Response data, byte[] result) {
        // The entry is removed before the callback, so each listener fires once and a later
        // timeout scan cannot fire it again. A code whose getCode() is 0 goes to success with the
        // response; any other code goes to fail with the raw bytes.
        Map<String, Object> params = unregisterSendListener(key);
        if (params != null) {
            BleSendListener listener = (BleSendListener)params.get("listener");
            if (code.getCode() == 0) {
                listener.success(data);
            } else {
                listener.fail(code, result);
            }
        }
    }
}
