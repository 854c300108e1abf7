/*
 * Sends one encrypted command to the car over BLE and reports the reply to a SendListener. When
 * the device is not connected, send goes through connect, which waits two seconds before opening
 * the link and then calls send again. Once connected, send subscribes to notifications through
 * readResponse before writing, so that the reply cannot arrive unheard. readResponse collects
 * notification chunks in cacheResult, shared by all sends on this singleton, until a chunk shorter
 * than 20 bytes arrives or 500 ms pass with no data after a full one. It then parses the bytes
 * with BJResponse and reports success only when the reply's sign equals the command's. The write
 * callback reports only transport failures.
 */
package com.lorvalix.sharecar.bj;

import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lorvalix.bluetooth.library.connect.BleConnectWorker;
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
import java.util.UUID;

public class BJSendManager extends BlueSendManager {
    /**
     * Commands are written to, and replies notified from, the same ffe1 characteristic under the
     * ffe0 service.
     */
    public static final UUID bltServerUUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID readDataUUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final UUID writeDataUUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");

    private static BJSendManager sInstance;

    /**
     * Lazily creates the single instance. The check inside the lock prevents a second creation by
     * threads that both saw null.
     */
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
    }

    @Override
    public void connect(final String mac, final SendListener listener) {
        // When checkBluetooth returns false, the method returns at once and schedules nothing.
        if (!checkBluetooth(mac, listener)) {
            return;
        }
        // Connection starts 2 seconds later on the main thread; a device already connected
        // (status 2) by then counts as success.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (BlueClientManager.getClient().getConnectStatus(mac) != BluetoothProfile.STATE_CONNECTED) {
                    BluetoothLog.v("tracy connect...");
                    // Connection outcomes map to listener calls: CODE_SUCCESS gives success(null),
                    // CODE_TIMEOUT gives COMMIT_CODE_ERR_TIMED_OUT, and any other code gives
                    // COMMIT_CODE_ERR_CONNECT.
                    BlueClientManager.getClient().connect(mac, options, new BleConnectResponse() {
                        @Override
                        public void onResponse(int code, BleGattProfile data) {
                            if (code == BleConnectWorker.CODE_SUCCESS) {
                                BluetoothLog.v("tracy connect success...");
                                if (listener != null) {
                                    listener.success(null);
                                }
                            } else if (code == BleConnectWorker.CODE_TIMEOUT) {
                                BluetoothLog.v("tracy connect err...");
                                if (listener != null) {
                                    listener.fail(CommitListener.COMMIT_CODE_ERR_TIMED_OUT, null);
                                }
                            } else {
                                BluetoothLog.v("tracy connect err...");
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
        // When the device is not connected, the send is deferred. Success in connect calls send
        // again with the same arguments, which rechecks the state, and a connect failure forwards
        // its code to the caller's listener.
        if (BlueClientManager.getClient().getConnectStatus(mac) != BluetoothProfile.STATE_CONNECTED) {
            BluetoothLog.v("tracy开始连接...");
            connect(mac, new SendListener() {
                @Override
                public void success(Response data) {
                    send(mac, option, commit, listener);
                }

                @Override
                public void fail(int code, byte[] data) {
                    BluetoothLog.v("tracy连接失败...");
                    if (listener != null) {
                        listener.fail(code, null);
                    }
                }
            });
            return;
        }

        byte[] param;
        // A commit built without a key, or whose encryption failed, throws here, and that becomes
        // COMMIT_CODE_ERR_FAIL before anything is written.
        try {
            param = commit.getCommit();
        } catch (Exception e) {
            if (listener != null) {
                listener.fail(CommitListener.COMMIT_CODE_ERR_FAIL, null);
            }
            return;
        }
        BluetoothLog.v("指令= :" + Arrays.toString(param));
        // The notify subscription is set up before the write, so a fast reply is not lost. The
        // same call also drops earlier notify listeners for this device and resets the buffer.
        readResponse(mac, commit, listener);
        BlueClientManager.getClient().write(mac, bltServerUUID, writeDataUUID, param, new BleWriteResponse() {
            @Override
            public void onResponse(int code) {
                // A successful write only logs, and the listener hears the outcome from the
                // notification handler. Timeouts and other write errors fail the listener
                // directly.
                if (code == BleConnectWorker.CODE_SUCCESS) {
                    BluetoothLog.v("指令发送成功");
                } else if (code == BleConnectWorker.CODE_TIMEOUT) {
                    if (listener != null) {
                        listener.fail(CommitListener.COMMIT_CODE_ERR_TIMED_OUT, null);
                    }
                } else {
                    if (listener != null) {
                        listener.fail(CommitListener.COMMIT_CODE_ERR_FAIL, null);
                    }
                }
            }
        });
    }

    /**
     * Reply bytes gathered for the current command. A single buffer serves the whole singleton and
     * is reset each time readResponse starts.
     */
    private byte[] cacheResult;

    /**
     * Synchronized so that two sends cannot interleave clearing the old listeners and resetting
     * cacheResult. The callbacks below are not synchronized methods, so they do not hold this
     * lock. Clearing earlier notify listeners keeps a previous command's handler from consuming
     * this reply.
     */
    private synchronized void readResponse(final String mac, final BlueCommit commit, final SendListener listener) {
        //清除所有的回调
        BlueClientManager.getClient().clearNotifyListener(mac);
        cacheResult = new byte[0];
        //开始监听返回结果
        BlueClientManager.getClient().notify(mac, bltServerUUID, readDataUUID, new BleNotifyResponse() {

            @Override
            public void onResponse(int code) {
                BluetoothLog.v("响应:code" + code);
            }

            @Override
            public void onNotify(UUID service, UUID character, byte[] value) {
                BluetoothLog.v("响应成功");
                // Each chunk is appended by building a new array of old length plus chunk length.
                // The delayed check below compares this new array's identity.
                byte[] temp = new byte[cacheResult.length];
                if (cacheResult.length > 0) {
                    System.arraycopy(cacheResult, 0, temp, 0, cacheResult.length);
                }
                cacheResult = new byte[value.length + cacheResult.length];
                int index = temp.length;
                System.arraycopy(temp, 0, cacheResult, 0, temp.length);
                System.arraycopy(value, 0, cacheResult, index, value.length);
                // A full 20-byte packet means more data may follow; with none within 500 ms the
                // reply ends there.
                if (value.length == 20) {
                    // 之后再无数据时，这个满包就是最后一个
                    final byte[] received = cacheResult;
                    // Example: chunks of 20, 20 and 7 bytes make a 47-byte reply that is parsed on
                    // the 7-byte chunk, and the two pending checks then see a different array and
                    // do nothing. Chunks of 20 and 20 followed by silence trigger the check 500 ms
                    // later, which calls onNotify with an empty chunk; that call copies the 40
                    // bytes into a new array and parses them.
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
                    String resultTag = response.getSign();
                    // Only a reply whose sign equals the command code counts. A reply for another
                    // command, one without a sign, or one with a non-zero status fails the
                    // listener with the raw bytes.
                    if (TextUtils.equals(commit.getSign(), resultTag)) {
                        if (response.isSuccess()) {
                            if (listener != null) {
                                listener.success(response);
                            }
                        } else {
                            if (listener != null) {
                                listener.fail(CommitListener.COMMIT_CODE_ERR_FAIL, cacheResult);
                            }
                        }
                    } else {
                        if (listener != null) {
                            listener.fail(CommitListener.COMMIT_CODE_ERR_FAIL, cacheResult);
                        }
                    }
                } else {
                    if (listener != null) {
                        listener.fail(CommitListener.COMMIT_CODE_ERR_FAIL, cacheResult);
                    }
                }
            }
        });
    }
}
