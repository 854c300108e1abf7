/*
 * Drives the BT-protocol command exchange with a car over BLE. connect checks the link and, on a
 * fresh connection, sends the token command, then stores the first four reply bytes in BTDataUtil.
 * start and send encrypt a BlueCommit with the BTDataUtil key and write it to the write
 * characteristic. After a successful write, readResponse reads the read characteristic, decrypts
 * the frame, parses it into a BTResponse and reports one outcome to the caller's BleSendListener.
 * The key and token live in the shared BTDataUtil singleton, and the find-car throttle uses the
 * last-send time held by the shared BLE client.
 */
package com.lorvalix.sharecar.ble.bt;

import android.os.Handler;
import android.util.Log;

import com.lorvalix.bluetooth.library.connect.BleConnectWorker;
import com.lorvalix.bluetooth.library.connect.response.BleReadResponse;
import com.lorvalix.bluetooth.library.connect.response.BleWriteResponse;
import com.lorvalix.bluetooth.library.utils.BluetoothLog;
import com.lorvalix.sharecar.ble.BleClientManager;
import com.lorvalix.sharecar.ble.BleResultCode;
import com.lorvalix.sharecar.ble.BleSendListener;
import com.lorvalix.sharecar.ble.BleSendManager;
import com.lorvalix.sharecar.ble.UBleUtils;
import com.lorvalix.sharecar.utils.AESUtils;
import com.lorvalix.sharecar.vo.BlueCommit;
import com.lorvalix.sharecar.vo.BlueSendOption;
import com.lorvalix.sharecar.vo.Response;

import java.util.Arrays;
import java.util.UUID;

public class BTSendManager extends BleSendManager {

    /**
     * Service and characteristic UUIDs used for every write and read here; V50SendManager declares
     * the same three values.
     */
    public static final UUID bltServerUUID = UUID.fromString("0000fee7-0000-1000-8000-00805f9b34fb");
    public static final UUID readDataUUID = UUID.fromString("000036f6-0000-1000-8000-00805f9b34fb");
    public static final UUID writeDataUUID = UUID.fromString("000036f5-0000-1000-8000-00805f9b34fb");

    private static BTSendManager sInstance;

    /**
     * Lazily created singleton: the null check is repeated inside the class lock, so threads
     * racing on first use get one instance.
     */
    public static BTSendManager getInstance() {
        if (sInstance == null) {
            synchronized (BTSendManager.class) {
                if (sInstance == null) {
                    sInstance = new BTSendManager();
                }
            }
        }
        return sInstance;
    }

    private BTSendManager() {}

    @Override
    public synchronized boolean connect(final String mac, final BleSendListener listener) {
        // The link is checked and the token fetched only when BleSendManager.connect returns true.
        if (super.connect(mac, listener)) {
            // 如果已经连接，跳过获取token阶段，直接成功
            if (UBleUtils.isConnect(mac)) {
                // On this path the listener receives null instead of a Response; only the freshly
                // connected path below delivers the token reply.
                listener.success(null);
                return true;
            }

            // 检查连接
            UBleUtils.checkConnect(mac, new UBleUtils.ConnectListener() {
                @Override
                public void connectResult(BleResultCode code) {
                    // Any result other than SUCCESS goes straight to the caller, and no token
                    // command is sent.
                    if (code == BleResultCode.SUCCESS) {
                        BluetoothLog.v("获取token...");
                        // 发送获取token命令
                        BlueCommit getToken = BTCommitHelper.getInstance().getToken();
                        send(mac, getToken, new BleSendListener() {
                            @Override
                            public void success(Response data) {
                                BluetoothLog.v("获取token成功");
                                // The token is the first four data bytes. A reply with fewer, for
                                // example 2, is turned into a failure through this same listener,
                                // which also disconnects.
                                if (data.getData().length < 4) {
                                    fail(BleResultCode.ERR_FAIL, data.getData());
                                    return;
                                }
                                // 成功获取token，并保存
                                byte[] token = BTCommit.subBytes(data.getData(), 0, 4);
                                // The token is saved before the caller is notified, so code run
                                // from the caller's success callback already reads it from
                                // BTDataUtil.
                                BTDataUtil.getInstance().setToken(token);
                                if (listener != null) {
                                    listener.success(data);
                                }
                            }

                            @Override
                            public void fail(BleResultCode code, byte[] response) {
                                // A failed token exchange drops the link rather than leaving it
                                // connected without a token.
                                BleClientManager.getClient().disconnect(mac);
                                BluetoothLog.v("获取token失败...");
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
        // Returns true whether or not the base accepted the request; the outcome is delivered only
        // through the listener.
        return true;
    }

    @Override
    public synchronized boolean start(final String mac, final BlueCommit commit, final BleSendListener listener) {
        if (super.start(mac, commit, listener)) {
            // 开始发送
            send(mac, commit, listener);
        }
        // Returns false on both paths, so callers learn the result only through the listener.
        return false;
    }

    @Override
    public synchronized void send(final String mac, final BlueCommit commit, final BleSendListener listener) {
        final BlueSendOption option = commit.getSendOption();
        // Find-car commands are throttled. One sent within 10000 ms of the client's last recorded
        // time fails at once with ERR_AWAIT, and nothing is written. For example, a find-car sent
        // 4 s after the previous one gets ERR_AWAIT, while one sent after 12 s goes out and
        // becomes the new reference time.
        if (BTCommit.TAG_COM_FIND_CAR.equals(commit.getSign())) {
            // 需要阻塞
            long current = System.currentTimeMillis();
            if (current - BleClientManager.getClient().getLastTime() < 10000) {
                if (listener != null) {
                    listener.fail(BleResultCode.ERR_AWAIT, null);
                }
                return;
            }
            // 记录最新时间
            BleClientManager.getClient().setLastTime(System.currentTimeMillis());
        }
        byte[] param = commit.getCommit();

        Log.v("ShareCar", "命令= :" + Arrays.toString(param));
        // The plain frame is logged; only the AES output made with the BTDataUtil key is written.
        param = AESUtils.encrypt(param, BTDataUtil.getInstance().getKey());

        BleClientManager.getClient().write(mac, bltServerUUID, writeDataUUID, param, new BleWriteResponse() {

            @Override
            public void onResponse(int code) {
                // Only CODE_SUCCESS leads to a read; a timeout maps to ERR_TIMEOUT and any other
                // code to ERR_FAIL.
                if (code == BleConnectWorker.CODE_SUCCESS) {
                    Log.v("ShareCar", "发送成功");
                    // 发送成功尝试读取响应
                    if (option != null && option.delayTime > 0) {
                        // new Handler() binds to the Looper of the thread running this callback,
                        // so that thread must have one.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                readResponse(mac, commit, listener);
                            }
                        }, option.delayTime);
                    } else {
                        readResponse(mac, commit, listener);
                    }
                } else if (code == BleConnectWorker.CODE_TIMEOUT) {
                    if (listener != null) {
                        listener.fail(BleResultCode.ERR_TIMEOUT, null);
                    }
                } else {
                    if (listener != null) {
                        listener.fail(BleResultCode.ERR_FAIL, null);
                    }
                }
            }
        });
    }

    /**
     * 读取响应
     */
    private synchronized void readResponse(final String mac, final BlueCommit commit, final BleSendListener listener) {
        // Reads one frame and classifies it. For a confirm frame this method calls itself again,
        // so one send can take two reads.
        BleClientManager.getClient().read(mac, bltServerUUID, readDataUUID, new BleReadResponse() {

            @Override
            public void onResponse(int code, byte[] result) {
                if (code == BleConnectWorker.CODE_SUCCESS) {
                    result = AESUtils.decrypt(result, BTDataUtil.getInstance().getKey());
                    Log.v("ShareCar", "接收响应= :" + Arrays.toString(result));

                    // Data that decrypts to null, or to anything other than exactly BTCommit.size
                    // bytes, fails with ERR_FAIL before parsing.
                    if (result == null || result.length != BTCommit.size) {
                        if (listener != null) {
                            listener.fail(BleResultCode.ERR_FAIL, result);
                        }
                        return;
                    }
                    BTResponse response = BTResponse.parse(result);
                    String retSign = response.getSign();
                    Log.v("ShareCar", retSign + "");
                    if (response.isConfirmResult()) {
                        // A confirm frame only checks the key against the sent BTCommit: on a
                        // mismatch the caller gets ERR_SECRET, otherwise the command's own reply
                        // is read next.
                        if (!response.isSecretKeyCorrect((BTCommit)commit)) {
                            if (listener != null) {
                                listener.fail(BleResultCode.ERR_SECRET, result);
                            }
                        } else {
                            // 密钥正确，继续读取指令的数据响应
                            readResponse(mac, commit, listener);
                        }
                    } else if (commit.getSign().equals(BTCommit.getTokenCom().getSign())) {
                        // 获取token
                        if (listener != null) {
                            // A token reply counts as success whatever its sign or status; connect
                            // checks its length.
                            listener.success(response);
                        }
                    } else {
                        // Otherwise the reply must carry the command's sign. A match with success
                        // goes to success, a match without success to ERR_PASSWORD, and any other
                        // sign to ERR_FAIL.
                        if (commit.getSign().equals(retSign) && response.isSuccess()){
                            // 指令匹配并且接收成功啊
                            if (listener != null) {
                                listener.success(response);
                            }
                        } else if (commit.getSign().equals(retSign) && !response.isSuccess()){
                            // 指令匹配，但是接收失败
                            if (listener != null) {
                                listener.fail(BleResultCode.ERR_PASSWORD, result);
                            }
                        } else {
                            if (listener != null) {
                                listener.fail(BleResultCode.ERR_FAIL, result);
                            }
                        }
                    }

                } else {
                    // A failed read maps like a failed write: CODE_TIMEOUT becomes ERR_TIMEOUT,
                    // any other code ERR_FAIL, both without data.
                    if (code == BleConnectWorker.CODE_TIMEOUT) {
                        if (listener != null) {
                            listener.fail(BleResultCode.ERR_TIMEOUT, null);
                        }
                        Log.v("ShareCar", "接收失败");
                    } else {
                        if (listener != null) {
                            listener.fail(BleResultCode.ERR_FAIL, null);
                        }
                    }
                }
            }
        });
    }
}
