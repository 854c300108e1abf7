/*
 * Sends commands over BLE by writing an AES-encrypted frame to one characteristic and then reading
 * the reply from another. connect opens the link after a 2 s delay, sends the token request
 * through start, and stores the token in BTDataUtil before reporting success. send connects first
 * when the link is down, then calls itself again. Find-car commands are throttled to one every 10
 * s using the client's last-time value. After a write, readResponse may wait the option's delay
 * and then reads, decrypts and parses the reply. A 0xCB confirmation frame triggers a second read
 * for the actual data reply.
 */
package com.lorvalix.sharecar.bt;

import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lorvalix.bluetooth.library.connect.BleConnectWorker;
import com.lorvalix.bluetooth.library.connect.response.BleConnectResponse;
import com.lorvalix.bluetooth.library.connect.response.BleReadResponse;
import com.lorvalix.bluetooth.library.connect.response.BleWriteResponse;
import com.lorvalix.bluetooth.library.model.BleGattProfile;
import com.lorvalix.sharecar.manager.BlueClientManager;
import com.lorvalix.sharecar.manager.BlueSendManager;
import com.lorvalix.sharecar.manager.CommitListener;
import com.lorvalix.sharecar.manager.SendListener;
import com.lorvalix.sharecar.utils.AESUtils;
import com.lorvalix.sharecar.vo.BlueCommit;
import com.lorvalix.sharecar.vo.BlueSendOption;
import com.lorvalix.sharecar.vo.Response;

import java.util.Arrays;
import java.util.UUID;

public class BTSendManager extends BlueSendManager {
    private static BTSendManager sInstance;
    /**
     * Service UUID; frames are written to the 36f5 characteristic and replies read from the 36f6
     * characteristic.
     */
    public static final UUID bltServerUUID = UUID.fromString("0000fee7-0000-1000-8000-00805f9b34fb");
    public static final UUID readDataUUID = UUID.fromString("000036f6-0000-1000-8000-00805f9b34fb");
    public static final UUID writeDataUUID = UUID.fromString("000036f5-0000-1000-8000-00805f9b34fb");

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

    private BTSendManager() {
        super();
    }

    @Override
    public void connect(final String mac, final SendListener listener) {
        if (!checkBluetooth(mac, listener)) {
            return;
        }
        // The connect attempt is posted to the main looper 2000 ms later, so this method returns
        // before any result.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {

                BlueClientManager.getClient().connect(mac, options, new BleConnectResponse() {
                    @Override
                    public void onResponse(int code, BleGattProfile data) {
                        if (code == BleConnectWorker.CODE_SUCCESS) {
                            // 获取令牌
                            BlueCommit getToken = BTCommitHelper.getInstance().getToken();
                            // Every frame embeds the token, so the token is fetched before connect
                            // reports success to the caller.
                            start(mac, getToken, new SendListener() {

                                @Override
                                public void success(Response data) {
                                    // 保存令牌
                                    byte[] result = data.getData();
                                    // A token reply needs at least 4 data bytes; a shorter one is
                                    // passed on as a failure with the raw data.
                                    if (result.length < 4) {
                                        fail(CommitListener.COMMIT_CODE_ERR_FAIL, result);
                                        return;
                                    }
                                    // The first 4 data bytes become the token that every later
                                    // BTCommit.getCommit writes into its frame.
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
        }, 2000);
    }

    @Override
    public void send(final String mac, final BlueSendOption option, final BlueCommit commit, final SendListener listener) {
        if (!super.checkBluetooth(mac, listener))
            return;
        // When the link is down, send connects and then repeats itself with the same arguments.
        // Connect failures reach the caller with their original code.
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
            // Example: if the last find-car was 3 s ago, 3000 < 10000 and the call fails with
            // AWAIT without updating the time. After 12 s the time is stamped and the frame is
            // sent. Only calls that pass the check update the stored time.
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
            // Builds the frame now so it carries the current token.
            byte[] param = commit.getCommit();
            Log.v("ShareCar", "命令= :" + Arrays.toString(param));
            byte[] key = BTDataUtil.getInstance().getKey();
            // Encrypted with the current key; readResponse decrypts the reply with the key as it
            // is then.
            final byte[] encrypt = AESUtils.encrypt(param, key);
            BlueClientManager.getClient().write(mac, bltServerUUID, writeDataUUID, encrypt, new BleWriteResponse() {
                @Override
                public void onResponse(int code) {
                    if (code == BleConnectWorker.CODE_SUCCESS) {
                        Log.v("ShareCar", "发送成功");
                        // The wait comes from the option argument, not from the commit's own send
                        // option. Example: a delayTime of 1000 delays the read by one second; null
                        // or 0 reads at once.
                        if (option != null && option.delayTime > 0) {
                            new Handler().postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    readResponse(mac, commit, listener);
                                }
                            }, option.delayTime);
                        } else
                            readResponse(mac, commit, listener);
                    } else if (code == BleConnectWorker.CODE_TIMEOUT) {
                        if (listener != null)
                            listener.fail(CommitListener.COMMIT_CODE_ERR_TIMED_OUT, null);
                    } else {
                        if (listener != null)
                            listener.fail(CommitListener.COMMIT_CODE_ERR_FAIL, null);
                    }
                }
            });
        }
    }

    /**
     * synchronized only covers issuing the read; the reply callback runs later, outside the lock.
     */
    private synchronized void readResponse(String mac, final BlueCommit commit, final SendListener listener) {
        BlueClientManager.getClient().read(mac, bltServerUUID, readDataUUID, new BleReadResponse() {
            @Override
            public void onResponse(int code, byte[] data) {
                if (code == BleConnectWorker.CODE_SUCCESS) {
                    byte[] key = BTDataUtil.getInstance().getKey();
                    byte[] result = AESUtils.decrypt(data, key);
                    Log.v("ShareCar", "接收响应= :" + Arrays.toString(result));
                    // Any reply that does not decrypt to exactly 16 bytes is reported as FAIL
                    // together with that result.
                    if (result != null && result.length == BTCommit.size) {
                        BTResponse response = BTResponse.parse(result);
                        String resultTag = response.getSign();
                        Log.v("ShareCar", "" + resultTag);
                        // Checks run in order: confirmation frame first, then the token command,
                        // then a reply sign equal to the command sign. This order lets a
                        // confirmation trigger another read before its tag is compared.
                        if (response.isConfirmResult()) {
                            // The cast requires the commit to be a BTCommit. If the key is
                            // accepted, the method reads again on the same listener for the data
                            // reply.
                            if (!response.isSecretKeyCorrect((BTCommit) commit)) {
                                if (listener != null)
                                    listener.fail(CommitListener.COMMIT_CODE_ERR_SECRET_KEY, result);
                            } else {
                                // 密钥正确，继续读取指令的数据响应
                                readResponse(mac, commit, listener);
                            }
                        } else if (commit.getSign().equals(BTCommit.getTokenCom().getSign())) {
                            if (listener != null)
                                listener.success(response);
                        } else if (commit.getSign().equals(resultTag) && response.isSuccess()) {
                            if (listener != null)
                                listener.success(response);
                        } else if (commit.getSign().equals(resultTag) && !response.isSuccess()) {
                            if (listener != null)
                                listener.fail(CommitListener.COMMIT_CODE_ERR_PASSWORD, result);
                        } else {
                            if (listener != null)
                                listener.fail(CommitListener.COMMIT_CODE_ERR_FAIL, result);
                        }
                    } else {
                        if (listener != null)
                            listener.fail(CommitListener.COMMIT_CODE_ERR_FAIL, result);
                    }
                } else if (code == BleConnectWorker.CODE_TIMEOUT) {
                    if (listener != null)
                        listener.fail(CommitListener.COMMIT_CODE_ERR_TIMED_OUT, null);
                    Log.v("ShareCar", "接收失败");
                } else {
                    if (listener != null)
                        listener.fail(CommitListener.COMMIT_CODE_ERR_FAIL, null);
                }
            }
        });
    }
}
