/*
 * A notification-based variant. It subscribes to notifications on the read characteristic and
 * routes each decrypted reply to a pending listener by sign, instead of reading after each write.
 * Pending listeners live in a static synchronized map keyed by the command's sign, together with
 * their registration time. A background thread started with the singleton fails any entry older
 * than 8 s, calling the listener on the main thread. Replies are parsed with V50Response. Because
 * entries are keyed by sign, a second command with the same sign replaces the first entry, and the
 * first listener then gets neither a reply nor a timeout.
 */
package com.lorvalix.sharecar.bt;

import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.lorvalix.bluetooth.library.connect.BleConnectWorker;
import com.lorvalix.bluetooth.library.connect.options.BleConnectOptions;
import com.lorvalix.bluetooth.library.connect.response.BleConnectResponse;
import com.lorvalix.bluetooth.library.connect.response.BleNotifyResponse;
import com.lorvalix.bluetooth.library.connect.response.BleWriteResponse;
import com.lorvalix.bluetooth.library.model.BleGattProfile;
import com.lorvalix.sharecar.bv50.V50Response;
import com.lorvalix.sharecar.bv50.V50SendManager;
import com.lorvalix.sharecar.manager.BlueClientManager;
import com.lorvalix.sharecar.manager.BlueSendManager;
import com.lorvalix.sharecar.manager.CommitListener;
import com.lorvalix.sharecar.manager.SendListener;
import com.lorvalix.sharecar.utils.AESUtils;
import com.lorvalix.sharecar.vo.BlueCommit;
import com.lorvalix.sharecar.vo.BlueSendOption;
import com.lorvalix.sharecar.vo.Response;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

public class BTSendManager1 extends BlueSendManager {

    /**
     * No connect or service-discovery retries; each step may take up to 5000 ms.
     */
    public final BleConnectOptions options = new BleConnectOptions
            .Builder()
            .setConnectRetry(0)
            .setConnectTimeout(5000)
            .setServiceDiscoverRetry(0)
            .setServiceDiscoverTimeout(5000)
            .build();

    private static BTSendManager1 sInstance;
    public static final UUID bltServerUUID = UUID.fromString("0000fee7-0000-1000-8000-00805f9b34fb");
    public static final UUID readDataUUID = UUID.fromString("000036f6-0000-1000-8000-00805f9b34fb");
    public static final UUID writeDataUUID = UUID.fromString("000036f5-0000-1000-8000-00805f9b34fb");

    /**
     * Maps a command sign to an entry holding "time" (a Long, in ms) and "listener" (the
     * SendListener).
     */
    private static Map<String, HashMap<String, Object>> mSendListeners = null;

    public static BTSendManager1 getInstance() {
        if (sInstance == null) {
            // The first caller creates the instance and starts the monitor thread, which loops as
            // long as sInstance is set.
            synchronized (V50SendManager.class) {
                if (sInstance == null) {
                    sInstance = new BTSendManager1();
                    initMonitor();
                }
            }
        }
        return sInstance;
    }

    private BTSendManager1() {
        super();
        // The map is created here, before initMonitor first reads it.
        mSendListeners = Collections.synchronizedMap(new HashMap<String, HashMap<String, Object>>());
    }

    @Override
    public void connect(final String mac, final SendListener listener) {
        // Unlike BTSendManager there is no 2 s delay; the token is fetched and stored in the same
        // way.
        BlueClientManager.getClient().connect(mac, options, new BleConnectResponse() {
            @Override
            public void onResponse(int code, BleGattProfile data) {
                if (code == BleConnectWorker.CODE_SUCCESS) {
                    // 获取令牌
                    BlueCommit getToken = BTCommitHelper.getInstance().getToken();
                    start(mac, getToken, new SendListener() {

                        @Override
                        public void success(Response data) {
                            // 保存令牌
                            byte[] result = data.getData();
                            // A token reply needs at least 4 data bytes; the first 4 become the
                            // shared token.
                            if (result.length < 4) {
                                fail(CommitListener.COMMIT_CODE_ERR_FAIL, result);
                                return;
                            }
                            byte[] token = BTCommit.subBytes(result, 0, 4);
                            BTDataUtil.getInstance().setToken(token);
                            if (listener != null)
                                listener.success(data);
                        }

                        @Override
                        public void fail(int code, byte[] result) {
                            if (listener != null)
                                listener.fail(code, result);
                        }
                    });
                } else if (code == BleConnectWorker.CODE_TIMEOUT) {
                    if (listener != null)
                        listener.fail(CommitListener.COMMIT_CODE_ERR_TIMED_OUT, null);
                } else {
                    if (listener != null)
                        listener.fail(CommitListener.COMMIT_CODE_ERR_CONNECT, null);
                }
            }
        });
    }

    @Override
    public void send(final String mac, final BlueSendOption option, final BlueCommit commit, final SendListener listener) {
        if (!super.checkBluetooth(mac, listener))
            return;
        if (BlueClientManager.getClient().getConnectStatus(mac) != BluetoothProfile.STATE_CONNECTED) {
            connect(mac, new SendListener() {

                @Override
                public void success(Response data) {
                    send(mac, option, commit, listener);
                }

                @Override
                public void fail(int code, byte[] result) {
                    if (listener != null)
                        listener.fail(code, result);
                }
            });
        } else {
            // The same 10 s throttle on find-car as in BTSendManager; only calls that pass the
            // check update the stored time.
            if (BTCommit.TAG_COM_FIND_CAR.equals(commit.getSign())) {
                long now = System.currentTimeMillis();
                long lastTime = BlueClientManager.getClient().getLastTime();
                if ((now - lastTime) < 10000) {
                    if (listener != null)
                        listener.fail(CommitListener.COMMIT_CODE_ERR_AWAIT, null);
                    return;
                } else {
                    BlueClientManager.getClient().setLastTime(System.currentTimeMillis());
                }
            }
            write(mac, commit, listener);
        }
    }

    /**
     * The listener is registered first, then notify is set up, then the frame is written. A reply
     * that arrives quickly therefore finds both the subscription and the entry.
     */
    private synchronized void write(final String mac, final BlueCommit commit, final SendListener listener) {
        final String key = commit.getSign();
        // Registering under the commit's sign replaces any pending entry with the same sign.
        registerSendListener(key, listener);

        byte[] param = commit.getCommit();
        Log.v("ShareCar", "命令= :" + Arrays.toString(param));
        byte[] aesKey = BTDataUtil.getInstance().getKey();
        byte[] bytes = AESUtils.encrypt(param, aesKey);
        // The notify subscription is set up again on every write, on this same characteristic.
        BlueClientManager.getClient().clearNotifyListener(mac);
        BlueClientManager.getClient().notify(mac, bltServerUUID, readDataUUID, new BleNotifyResponse() {
            @Override
            public void onNotify(UUID service, UUID character, byte[] value) {
                // A null value fails the entry of the command written in this call, found by its
                // own key.
                if (value == null) {
                    expenseListener(key, CommitListener.COMMIT_CODE_ERR_FAIL, null, value);
                    return;
                }

                byte[] result = AESUtils.decrypt(value, BTDataUtil.getInstance().getKey());
                Log.v("ShareCar", "接收响应= :" + Arrays.toString(result));

                if (result != null && result.length == 16) {
                    V50Response response = V50Response.parse(result);
                    String resultTag = response.getSign();
                    Log.v("ShareCar", "" + resultTag);
                    // A reply signed "58" is delivered to the entry registered under "513".
                    // Replies are routed by their own sign, not by key. A reply whose sign matches
                    // no entry is dropped, and that command later times out.
                    if (TextUtils.equals(resultTag, "58"))
                        resultTag = "513";

                    if (response.isSuccess()) {
                        expenseListener(resultTag, CommitListener.COMMIT_CODE_SUCCEED, response, result);
                    } else {
                        expenseListener(resultTag, CommitListener.COMMIT_CODE_ERR_FAIL, null, result);
                    }
                } else {
                    // A reply that does not decrypt to exactly 16 bytes fails this call's own
                    // entry.
                    expenseListener(key, CommitListener.COMMIT_CODE_ERR_FAIL, null, result);
                }

            }

            @Override
            public void onResponse(int code) {
                Log.v("ShareCar", "接收响应= :" + code);
            }
        });

        BlueClientManager.getClient().write(mac, bltServerUUID, writeDataUUID, bytes, new BleWriteResponse() {
            @Override
            public void onResponse(int code) {
                if (code == BleConnectWorker.CODE_SUCCESS) {
                    Log.v("ShareCar", "发送成功");
                } else {
                    // A successful write only logs here; the result arrives later through onNotify
                    // or the monitor's timeout.
                    expenseListener(key, CommitListener.COMMIT_CODE_ERR_FAIL, null, null);
                }
            }
        });
    }

    private static void initMonitor() {
        final Handler sHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {

            @Override
            public void run() {
                // The entries are checked every 3 s, so a timeout fires between 8 s and about 11 s
                // after registration.
                while (sInstance != null) {
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (mSendListeners != null) {
                        // iterating a synchronized map needs its lock
                        synchronized (mSendListeners) {
                            for (Iterator<String> keys = mSendListeners.keySet().iterator(); keys.hasNext(); ) {
                                long now = System.currentTimeMillis();
                                String key = keys.next();
                                HashMap<String, Object> listenItem = mSendListeners.get(key);
                                if (listenItem.containsKey("time")) {
                                    long time = (Long) listenItem.get("time");
                                    if ((now - time) >= 8000) {
                                        // Removing through the iterator avoids a
                                        // ConcurrentModificationException. The entry is removed
                                        // before the callback is posted, so a late reply finds
                                        // nothing.
                                        keys.remove();
                                        final SendListener listener = (SendListener) listenItem.get("listener");
                                        // Timeout callbacks run on the main thread, not on the
                                        // monitor thread.
                                        sHandler.post(new Runnable() {

                                            @Override
                                            public void run() {
                                                if (listener != null)
                                                    listener.fail(CommitListener.COMMIT_CODE_ERR_TIMED_OUT, null);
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
        HashMap<String, Object> item = new HashMap<>();
        item.put("time", new Long(System.currentTimeMillis()));
        item.put("listener", listener);
        // put replaces any earlier entry under the same key, and the old listener is dropped.
        mSendListeners.put(key, item);
    }

    /**
     * Returns null when no entry exists, for example after the monitor has already timed it out.
     */
    private static Map<String, Object> unregisterSendListener(String key) {
        if (mSendListeners.containsKey(key)) {
            return mSendListeners.remove(key);
        }
        return null;
    }

    /**
     * The entry is removed before any callback, so for one registration at most one of the reply
     * path and the monitor delivers a result. SUCCEED calls success with the parsed response; any
     * other code calls fail with the raw bytes.
     */
    private static void expenseListener(String key, int code, Response data, byte[] result) {
        Map<String, Object> listenItem = unregisterSendListener(key);
        SendListener listener = listenItem == null ? null : (SendListener) listenItem.get("listener");
        if (listener != null) {
            if (code == CommitListener.COMMIT_CODE_SUCCEED) {
                listener.success(data);
            } else {
                listener.fail(code, result);
            }
        }
    }
}
