/*
 * Turns car commands into CRListener results and, for lock commands, confirms the outcome by
 * reading the car state. Each public call hands the work to BleCommitWorker; findCar and
 * getCarState report once, while openLock and closeLock, after the command succeeds, poll the
 * state through BleCommitWorker.delayGetCarState, each read 2 s later, until the lock shows the
 * wanted position or the retry limit is hit. Every failure passes through convertResult. The retry
 * counter is a field of the one shared instance, so open and close checks use the same count.
 */
package com.lorvalix.sharecar.ble;

import com.lorvalix.bluetooth.library.utils.BluetoothLog;
import com.lorvalix.sharecar.commit.CRListener;
import com.lorvalix.sharecar.commit.ICommitRequest;
import com.lorvalix.sharecar.vo.ResponseCarState;

import java.util.Arrays;

public class BleCommitRequest implements ICommitRequest {

    /**
     * 开锁关锁状态校验次数
     */
    private int checkStateSize = 0;

    /**
     * 开锁校验状态最大连续次数
     */
    private static final int CHECK_STATE_SIZE = 3;

    /**
     * Holds the one instance handed out by getInstance.
     */
    private static BleCommitRequest instance = null;

    private BleCommitRequest() {
    }

    /**
     * Creates the instance on first call, rechecking inside a lock on BleCommitWorker.class so two
     * racing first calls make only one.
     */
    public static BleCommitRequest getInstance() {
        if (instance == null) {
            synchronized (BleCommitWorker.class) {
                if (instance == null) {
                    instance = new BleCommitRequest();
                }
            }
        }
        return instance;
    }

    @Override
    public void findCar(String unitType, String mac, byte[] password, final CRListener listener) {
        // Find-car needs no confirmation: success reports RESULT_SUCCESS with a null payload, and
        // failure goes through convertResult with no device bytes, so its payload is "[]".
        BleCommitWorker.findCar(unitType, mac, password, new BleCommitListener() {
            @Override
            public void success() {
                if (listener != null) {
                    listener.result(CRListener.RESULT_SUCCESS, BleResultCode.SUCCESS.getMsg(), null);
                }
            }

            @Override
            public void fail(BleResultCode code) {
                convertResult(listener, code, null);
            }
        });
    }

    @Override
    public void openLock(final String unitType, final String mac, final byte[] password, final CRListener listener) {
        BleCommitWorker.openLock(unitType, mac, password, new BleCommitListener() {
            @Override
            public void success() {
                // The counter starts at 0 for each accepted open command, so the first state read
                // is attempt 1 of at most 4.
                checkStateSize = 0;
                // The caller hears nothing about the command itself; its result comes only from
                // this state check, and the wrapper clears the counter on every outcome, read
                // failures included, because convertResult is handed this same wrapper.
                checkOpenLockState(unitType, mac, password, new CRListener() {
                    @Override
                    public void result(int code, String msg, Object o) {
                        if (listener != null) {
                            listener.result(code, msg, o);
                        }
                        checkStateSize = 0;
                    }
                });
            }

            @Override
            public void fail(BleResultCode code) {
                // Command failure: no state check runs, the counter is cleared and the code is
                // mapped with an empty payload.
                checkStateSize = 0;
                convertResult(listener, code, null);
            }
        });
    }

    private void checkOpenLockState(final String unitType, final String mac,
                                    final byte[] password, final CRListener listener) {

        checkCarState(unitType, mac, password, new BleCommitCarStateListener() {

            @Override
            public void succeed(ResponseCarState data) {

                BluetoothLog.v("nolan:确实开锁状态次数="+(checkStateSize+1));
                if (listener != null) {
                    // Lock reported open (lockClose false) means success, with the
                    // ResponseCarState as payload.
                    if (!data.lockClose) {
                        listener.result(CRListener.RESULT_SUCCESS, BleResultCode.SUCCESS.getMsg(), data);
                    } else {
                        // Retry trace: reads with the counter at 0, 1 and 2 that still show the
                        // lock closed raise it to 1, 2 and 3; the fourth read, at 3, reports
                        // RESULT_CHECK_STATE, so at most four reads with about 8 s of delay in
                        // all.
                        if (checkStateSize >= CHECK_STATE_SIZE) {
                            listener.result(CRListener.RESULT_CHECK_STATE,
                                    CRListener.RESULT_MSG_CHECK_STATE, data);
                        } else {
                            checkStateSize++;
                            checkOpenLockState(unitType, mac, password, listener);
                        }
                    }
                }
            }

            @Override
            public void fail(BleResultCode code, byte[] bytes) {
                // A failed read ends the check at once, without retrying, and keeps the device
                // bytes for the payload.
                convertResult(listener, code, bytes);
            }
        });
    }

    /**
     * Every confirmation read takes the delayed path, not the immediate getCarState.
     */
    private void checkCarState(String unitType, String mac, byte[] password, BleCommitCarStateListener listener) {
        BleCommitWorker.delayGetCarState(unitType, mac, password, listener);
    }

    @Override
    public void closeLock(final String unitType, final String mac, final byte[] password, final CRListener listener) {
        BleCommitWorker.closeLock(unitType, mac, password, new BleCommitListener() {
            @Override
            public void success() {
                checkStateSize = 0;
                checkCloseLockState(unitType, mac, password, new CRListener() {
                    @Override
                    public void result(int code, String msg, Object o) {
                        // The counter is cleared before the caller is told, whereas openLock's
                        // wrapper clears it after.
                        checkStateSize = 0;
                        if (listener != null) {
                            listener.result(code, msg, o);
                        }
                    }
                });
            }

            @Override
            public void fail(BleResultCode code) {
                checkStateSize = 0;
                convertResult(listener, code, null);
            }
        });
    }

    private void checkCloseLockState(final String unitType, final String mac, final byte[] password, final CRListener listener) {
        checkCarState(unitType, mac, password, new BleCommitCarStateListener() {

            @Override
            public void succeed(ResponseCarState data) {
                if (listener != null) {
                    BluetoothLog.v("nolan:确实关锁状态次数="+(checkStateSize+1));
                    // 已锁并且门已关闭
                    if (data.lockClose && data.doorClose) {
                        listener.result(CRListener.RESULT_SUCCESS, BleResultCode.SUCCESS.getMsg(), data);
                    } else if (data.lockClose && !data.doorClose) {
                        listener.result(CRListener.RESULT_ERR_DOOR_OPEN, CRListener.RESULT_MSG_DOOR_OPEN, data);
                    } else {
                        // Only an unlocked reading is retried, with the same limit as the open
                        // check.
                        if (checkStateSize >= CHECK_STATE_SIZE) {
                            listener.result(CRListener.RESULT_CHECK_STATE,
                                    CRListener.RESULT_MSG_CHECK_STATE, data);
                        } else {
                            checkStateSize++;
                            checkCloseLockState(unitType, mac, password, listener);
                        }
                    }
                }
            }

            @Override
            public void fail(BleResultCode code, byte[] bytes) {
                convertResult(listener, code, bytes);
            }
        });
    }

    /**
     * Single immediate read with no retry; the success payload is the ResponseCarState object, and
     * the failure payload is the device bytes as text.
     */
    @Override
    public void getCarState(String unitType, String mac, byte[] password, final CRListener listener) {
        BleCommitWorker.getCarState(unitType, mac, password, new BleCommitCarStateListener() {
            @Override
            public void succeed(ResponseCarState data) {
                if (listener != null) {
                    listener.result(CRListener.RESULT_SUCCESS, BleResultCode.SUCCESS.getMsg(), data);
                }
            }

            @Override
            public void fail(BleResultCode code, byte[] bytes) {
                convertResult(listener, code, bytes);
            }
        });
    }

    /**
     * The three connect errors collapse into RESULT_ERR_BLE_CONNECT, and any code the switch
     * doesn't name keeps RESULT_ERR; code must be non-null, since a switch on null throws
     * NullPointerException, and a null listener gets nothing.
     */
    private void convertResult(CRListener listener, BleResultCode code, byte[] bytes) {
        if (listener != null) {
            int re = CRListener.RESULT_ERR;
            switch (code) {
                case SUCCESS:
                    re = CRListener.RESULT_SUCCESS;
                    break;
                case ERR_AWAIT:
                    re = CRListener.RESULT_ERR_AWAIT;
                    break;
                case ERR_CONNECT:
                case ERR_CONNECT_TIMEOUT:
                case ERR_CONNECT_NO_DEVICE:
                    re = CRListener.RESULT_ERR_BLE_CONNECT;
                    break;
                case ERR_DOOR_OPEN:
                    re = CRListener.RESULT_ERR_DOOR_OPEN;
                    break;
                case ERR_FAIL:
                    re = CRListener.RESULT_ERR_BLE_COMMIT_FAIL;
                    break;
                case ERR_PASSWORD:
                    re = CRListener.RESULT_ERR_PASSWORD;
                    break;
                case ERR_SUPPORT:
                    re = CRListener.RESULT_ERR_BLE_PHONE_SUPPORT;
                    break;
                case ERR_OPEN_BLUE:
                    re = CRListener.RESULT_ERR_BLE_OPEN_BLUE;
                    break;
                case ERR_SDK_SUPPORT:
                    re = CRListener.RESULT_ERR_BLE_SDK_SUPPORT;
                    break;
            }
            // The payload is the array's contents as text.
            if (bytes == null) {
                // No bytes gives "[]"; {1, -2} gives "[1, -2]".
                bytes = new byte[0];
            }
            if (listener != null) {
                listener.result(re, code.getMsg(), Arrays.toString(bytes));
            }
        }
    }
}
