/*
 * Variant of the BLE command sender that tracks pending commands in a static map keyed by command
 * sign, rather than tying each reply to the command just written. write records the listener with
 * its start time, subscribes to notifications and then writes. A reply is assembled from chunks,
 * parsed by BJResponse, and routed by the sign it carries to whichever listener waits under that
 * sign. A background thread, started with the first instance, fails any entry still waiting after
 * 8 seconds. Every completion path removes the entry before calling its listener, so a listener
 * registered once is called at most once.
 */
package com.lorvalix.sharecar.bj;

import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lorvalix.bluetooth.library.connect.BleConnectWorker;
import com.lorvalix.bluetooth.library.connect.options.BleConnectOptions;
import com.lorvalix.bluetooth.library.connect.response.BleConnectResponse;
import com.lorvalix.bluetooth.library.connect.response.BleNotifyResponse;
import com.lorvalix.bluetooth.library.connect.response.BleWriteResponse;
import com.lorvalix.bluetooth.library.model.BleGattProfile;
import com.lorvalix.bluetooth.library.utils.BluetoothLog;
import com.lorvalix.sharecar.manager.BlueClientManager;
import com.lorvalix.sharecar.manager.BlueSendManager;
import com.lorvalix.sharecar.manager.CommitListener;
import com.lorvalix.sharecar.manager.SendListener;
import com.lorvalix.sharecar.vo.BlueCommit;
import com.lorvalix.sharecar.vo.BlueSendOption;
import com.lorvalix.sharecar.vo.Response;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

public class BJSendManager1 extends BlueSendManager {
    public static final UUID bltServerUUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID readDataUUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final UUID writeDataUUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");

    private static BJSendManager1 sInstance;

    /**
     * Creates the instance and starts the timeout monitor together inside the lock, so only one
     * monitor thread is ever started.
     */
    public static BJSendManager1 getInstance() {
        if (sInstance == null) {
            synchronized (BJSendManager1.class) {
                if (sInstance == null) {
                    sInstance = new BJSendManager1();
                    initMonitor();
                }
            }
        }
        return sInstance;
    }

    private final BleConnectOptions options;

    private BJSendManager1() {
        // No automatic retries: a connect attempt gives up after 3 s and service discovery after 5
        // s.
        options = new BleConnectOptions.Builder().setConnectRetry(0).setConnectTimeout(3000)
                .setServiceDiscoverRetry(0).setServiceDiscoverTimeout(5000)
                .build();
        //指令超时时间5s，但是指令发送过程有可能连接的需要3s，故设置超时时间的8s
        mSendListeners = Collections.synchronizedMap(new HashMap<String, HashMap<String, Object>>());
    }

    @Override
    public void connect(final String mac, final SendListener listener) {
        if (!checkBluetooth(mac, listener)) {
            return;
        }
        // Connection starts two seconds later on the main thread. A device that is already
        // connected by then is reported as success without reconnecting.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (BlueClientManager.getClient().getConnectStatus(mac) != BluetoothProfile.STATE_CONNECTED) {
                    // CODE_SUCCESS gives success(null), CODE_TIMEOUT gives
                    // COMMIT_CODE_ERR_TIMED_OUT, and any other code gives COMMIT_CODE_ERR_CONNECT.
                    BlueClientManager.getClient().connect(mac, options, new BleConnectResponse() {
                        @Override
                        public void onResponse(int code, BleGattProfile data) {
                            if (code == BleConnectWorker.CODE_SUCCESS) {
                                if (listener != null) {
                                    listener.success(null);
                                }
                            } else if (code == BleConnectWorker.CODE_TIMEOUT) {
                                if (listener != null) {
                                    listener.fail(CommitListener.COMMIT_CODE_ERR_TIMED_OUT, null);
                                }
                            } else {
                                if (listener != null) {
                                    listener.fail(CommitListener.COMMIT_CODE_ERR_CONNECT, null);
                                }
                            }
                        }
                    });
                } else if (listener != null) {
                    listener.success(null);
                }
            }
        }, 2000);
    }

    @Override
    public void send(final String mac, final BlueSendOption option, final BlueCommit commit, final SendListener listener) {
        if (!checkBluetooth(mac, listener)) {
            return;
        }
        // When not connected, the method connects first and on success re-enters send, which
        // rechecks the link before writing.
        if (BlueClientManager.getClient().getConnectStatus(mac) != BluetoothProfile.STATE_CONNECTED) {
            connect(mac, new SendListener() {
                @Override
                public void success(Response data) {
                    send(mac, option, commit, listener);
                }

                @Override
                public void fail(int code, byte[] data) {
                    if (listener != null) {
                        listener.fail(code, null);
                    }
                }
            });
            return;
        }
        write(mac, commit, listener);
    }

    private void write(final String mac, final BlueCommit commit, final SendListener listener) {
        // The command code is the key. If two commands with the same code are outstanding at once,
        // the second registration replaces the first, whose listener is then never called.
        final String key = commit.getSign();
        registerSendListener(key, listener);
        //订阅指令回调
        BlueClientManager.getClient().notify(mac, bltServerUUID, readDataUUID, new BleNotifyResponse() {

            @Override
            public void onResponse(int code) {
                // The buffer is emptied when the subscription reports its result, so chunks start
                // fresh for this command. The field starts as an empty array, so a notification
                // before that still has an array to append to.
                cacheResult = new byte[0];
                BluetoothLog.v("响应:code" + code);
            }

            @Override
            public void onNotify(UUID service, UUID character, byte[] value) {
                BluetoothLog.v("响应成功");
                byte[] temp = new byte[cacheResult.length];
                if (cacheResult.length > 0) {
                    System.arraycopy(cacheResult, 0, temp, 0, cacheResult.length);
                }
                cacheResult = new byte[value.length + cacheResult.length];
                int index = temp.length;
                System.arraycopy(temp, 0, cacheResult, 0, temp.length);
                System.arraycopy(value, 0, cacheResult, index, value.length);
                // A 20-byte notification means the reply may continue; a shorter one, or none
                // within 500 ms, ends it.
                if (value.length == 20) {
                    // 之后再无数据时，这个满包就是最后一个
                    final byte[] received = cacheResult;
                    // Example: three 20-byte chunks and then nothing. Each chunk schedules a
                    // check, but only the last one finds cacheResult unchanged after 500 ms; it
                    // feeds an empty chunk, which reassembles the 60 bytes and parses them.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (cacheResult == received) {
                                onNotify(service, character, new byte[0]);
                            }
                        }
                    }, 500);
                    //还没有读完
                    return;
                }
                if (cacheResult != null) {
                    BJResponse response = BJResponse.parse(cacheResult);
                    // The reply's own sign, not key, picks the listener. A reply carrying another
                    // pending command's code completes that command. A sign with no entry reports
                    // to nobody and leaves this command to time out.
                    String resultTag = response.getSign();
                    // Status "0" passes the parsed response; any other status fails with the raw
                    // bytes.
                    if (response.isSuccess()) {
                        expenseListener(resultTag, CommitListener.COMMIT_CODE_SUCCEED, response,cacheResult);
                    } else {
                        expenseListener(resultTag, CommitListener.COMMIT_CODE_ERR_FAIL, null,cacheResult);
                    }
                } else {
                    expenseListener(key, CommitListener.COMMIT_CODE_ERR_FAIL, null,cacheResult);
                }
            }
        });
        //发送指令
        byte[] param;
        try {
            param = commit.getCommit();
        } catch (Exception e) {
            // Removes the registered entry as it reports, so the watcher does not fail it again.
            expenseListener(key, CommitListener.COMMIT_CODE_ERR_FAIL, null, null);
            return;
        }
        BluetoothLog.v("指令= :" + Arrays.toString(param));
        BlueClientManager.getClient().write(mac, bltServerUUID, writeDataUUID, param, new BleWriteResponse() {
            @Override
            public void onResponse(int code) {
                // A successful write only logs, and the result arrives through onNotify or the
                // monitor's timeout. A failed write completes the entry at once with
                // COMMIT_CODE_ERR_FAIL.
                if (code == BleConnectWorker.CODE_SUCCESS) {
                    Log.v("ShareCar", "发送成功");
                } else {
                    //失败立即回调
                    expenseListener(key, CommitListener.COMMIT_CODE_ERR_FAIL, null,null);
                }
            }
        });
    }

    private byte[] cacheResult = new byte[0];
    /**
     * Pending commands: each sign maps to a map holding "time" (registration millis) and
     * "listener". It is static so that the monitor thread can reach it. It is created in the
     * constructor and is null before that.
     */
    private static Map<String, HashMap<String, Object>> mSendListeners = null;

    private static void initMonitor() {
        //监听回调超时
        final Handler sHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // sInstance is private and never reset in this class, so the loop runs for the
                // rest of the process, waking every 3 s. An interrupt is only printed and the loop
                // continues.
                while (sInstance != null) {
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (mSendListeners != null) {
                        // iterating a synchronized map needs its lock
                        synchronized (mSendListeners) {
                            Iterator<String> iterator = mSendListeners.keySet().iterator();
                            while (iterator.hasNext()) {
                                long now = System.currentTimeMillis();
                                String key = iterator.next();
                                HashMap<String, Object> map = mSendListeners.get(key);
                                if (map.containsKey("time")) {
                                    long time = (long) map.get("time");
                                    // Example: an entry registered at t = 10,000 ms is kept on a
                                    // pass at 17,999 and failed on the first pass at or after
                                    // 18,000. With 3 s between passes, a timeout is reported
                                    // between 8 and about 11 s after registration.
                                    if (now - time >= 8000) {
                                        // Removing through the iterator is the only way to drop
                                        // entries during iteration. The failure is posted to the
                                        // main thread, so the listener runs neither on this thread
                                        // nor under the map lock.
                                        iterator.remove();
                                        final SendListener listener = (SendListener) map.get("listener");
                                        sHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (listener != null) {
                                                    listener.fail(CommitListener.COMMIT_CODE_ERR_TIMED_OUT, null);
                                                }
                                            }
                                        });
                                    }
                                }

                            }
                        }
                    }
                }
            }
        }).start();
    }

    private void registerSendListener(String key, SendListener listener) {
        HashMap<String, Object> map = new HashMap<>();
        // The timestamp is taken at registration, which comes after any connection step, so the 8
        // s cover the notify set-up, the write and the reply.
        map.put("time", System.currentTimeMillis());
        map.put("listener", listener);
        mSendListeners.put(key, map);
    }

    /**
     * Returns the removed entry, or null when the key is absent, as happens when the monitor or an
     * earlier reply already completed it.
     */
    private static Map<String, Object> unregisterSendListener(String key) {
        Map<String, Object> map = null;
        if (mSendListeners.containsKey(key)) {
            map = mSendListeners.remove(key);
        }
        return map;
    }

    /**
     * Completing an entry removes it first, so later replies, write failures or timeouts for the
     * same key find nothing and call no listener. COMMIT_CODE_SUCCEED calls success with data; any
     * other code calls fail with the given bytes.
     */
    private static void expenseListener(String key, int code, Response data,byte[] cacheResult) {
        Map<String, Object> map = unregisterSendListener(key);
        SendListener listener = map == null ? null : (SendListener) map.get("listener");
        if (listener != null) {
            if (code == CommitListener.COMMIT_CODE_SUCCEED) {
                listener.success(data);
            } else {
                listener.fail(code,cacheResult);
            }
        }
    }
}
