/*
 * Static layer that turns car operations into Bluetooth traffic for a given unit type and MAC. The
 * command operations findCar, getCarState, openLock and closeLock first let MockHelper answer,
 * then check that BleCommitFactory knows the unit type, failing with ERR_SDK_SUPPORT if not. They
 * then build the BlueCommit with that helper and send it through the BleSendFactory sender for the
 * same type, translating its callbacks for BleCommitListener or BleCommitCarStateListener. State
 * confirmation goes through delayGetCarState, which runs getCarState 2 s later from the main
 * looper.
 */
package com.lorvalix.sharecar.ble;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lorvalix.sharecar.mock.MockHelper;
import com.lorvalix.sharecar.utils.SystemUtils;
import com.lorvalix.sharecar.vo.BlueCommit;
import com.lorvalix.sharecar.vo.Response;
import com.lorvalix.sharecar.vo.ResponseCarState;

public class BleCommitWorker {

    /**
     * 获取车机状态-延迟时间
     */
    private static final long FIND_STATE_DELAYED = 2000;

    /**
     * 断开蓝牙连接
     *
     * @param unitType 车机类型
     */
    public static void disconnect(String unitType, String mac) {
        // Exact match on "BJ" here, unlike the substring match in BleCommitFactory: "BJ" keeps the
        // link when SystemUtils.isMimu() is true, while "BJ-01" still disconnects.
        if (TextUtils.equals(unitType, "BJ") && SystemUtils.isMimu()) {
            // do nothing
            return;
        }
        BleClientManager.getClient().disconnect(mac);
    }

    /**
     * Disconnects without the unit-type exception.
     */
    public static void disconnect(String mac) {
        BleClientManager.getClient().disconnect(mac);
    }

    /**
     * 测试连接
     *
     * @param unitType 车机类型
     */
    public static void connect(final String unitType, final String mac, final BleCommitListener listener) {
        // When MockHelper takes the call it returns true and nothing is sent from here.
        if (MockHelper.mock(listener)) {
            return;
        }
        // Fails the listener with ERR_SDK_SUPPORT for an unknown type before any Bluetooth work.
        if (!checkDeviceSupport(unitType, listener)) {
            return;
        }

        // Only opens the link; the success Response is dropped and the failure bytes are not
        // passed on.
        BleSendFactory.create(unitType).connect(mac, new BleSendListener() {
            @Override
            public void success(Response data) {
                if (listener != null) {
                    listener.success();
                }
            }

            @Override
            public void fail(BleResultCode code, byte[] bytes) {
                if (listener != null) {
                    listener.fail(code);
                }
            }
        });
    }

    /**
     * 查找车
     *
     * @param unitType 车机类型
     */
    public static void findCar(String unitType, final String mac, byte[] password, final BleCommitListener listener) {
        if (MockHelper.mock(listener)) {
            return;
        }
        if (!checkDeviceSupport(unitType, listener)) {
            return;
        }
        // BleCommitFactory.create runs again here; checkDeviceSupport has already shown it is
        // non-null for this type.
        BlueCommit commit = BleCommitFactory.create(unitType).getFindCar(password);
        BleSendFactory.create(unitType).start(mac, commit, new BleSendListener() {
            @Override
            public void success(Response data) {
                if (listener != null) {
                    listener.success();
                }
            }

            @Override
            public void fail(BleResultCode code, byte[] bytes) {
                if (listener != null) {
                    listener.fail(code);
                }
            }
        });
    }

    /**
     * 获取车状态
     *
     * @param unitType 车机类型
     */
    public static void getCarState(String unitType, final String mac, final byte[] password, final BleCommitCarStateListener listener) {
        // Uses the car-state mock hook, since this listener type differs.
        if (MockHelper.mockCarState(listener)) {
            return;
        }
        if (!checkDeviceSupport(unitType, listener)) {
            return;
        }
        BlueCommit commit = BleCommitFactory.create(unitType).getCarState(password);
        BleSendFactory.create(unitType).start(mac, commit, new BleSendListener() {
            @Override
            public void success(Response data) {
                // The parsed state comes from the Response, while the failure path keeps the raw
                // bytes for the caller.
                ResponseCarState responseCarState = data.getCarState();
                if (listener != null) {
                    listener.succeed(responseCarState);
                }
            }

            @Override
            public void fail(BleResultCode code, byte[] bytes) {
                if (listener != null) {
                    listener.fail(code, bytes);
                }
            }
        });
    }

    /**
     * 开锁
     *
     * @param unitType 车机类型
     */
    public static void openLock(String unitType, String mac, byte[] password, BleCommitListener listener) {
        if (MockHelper.mock(listener)){
            return;
        }
        if (!checkDeviceSupport(unitType, listener)) {
            return;
        }
        BlueCommit commit = BleCommitFactory.create(unitType).getOpenDoor(password);
        executeCommon(unitType, mac, listener, commit);
    }

    /**
     * 关闭车锁
     *
     * @param unitType 车机类型
     */
    public static void closeLock(String unitType, String mac, byte[] password, BleCommitListener listener) {
        if (MockHelper.mock(listener)){
            return;
        }
        if (!checkDeviceSupport(unitType, listener)) {
            return;
        }
        BlueCommit commit = BleCommitFactory.create(unitType).getCloseDoor(password);
        executeCommon(unitType, mac, listener, commit);

    }

    /**
     * 开锁后延迟获取车状态
     *
     * @param unitType 车机类型
     */
    public static void openLockConfirm(final String unitType, final String mac, final byte[] password,
                                       final BleCommitCarStateListener listener) {
        // The command outcome is ignored: success or failure both lead to a state read 2 s later,
        // and the caller gets only that read's result.
        if (MockHelper.mockCarState(listener)){
            return;
        }

        // openLock applies its own MockHelper.mock and type checks with the inner listener; for an
        // unknown type its fail still triggers a delayed read, which then fails with
        // ERR_SDK_SUPPORT unless mockCarState answers it.
        openLock(unitType,  mac,  password, new BleCommitListener() {
            @Override
            public void success() {
                delayGetCarState(unitType, mac, password,listener);
            }

            @Override
            public void fail(BleResultCode code) {
                delayGetCarState(unitType, mac, password,listener);
            }
        });
    }

    /**
     * Same flow as openLockConfirm, for the close command.
     */
    public static void closeLockConfirm(final String unitType, final String mac, final byte[] password,
                                        final BleCommitCarStateListener listener) {
        if (MockHelper.mockCarState(listener)){
            return;
        }

        closeLock(unitType, mac, password, new BleCommitListener() {
            @Override
            public void success() {
                delayGetCarState(unitType, mac, password,listener);

            }

            @Override
            public void fail(BleResultCode code) {
                delayGetCarState(unitType, mac, password,listener);
            }
        });
    }

    /**
     * Returns at once; a new main-looper Handler starts getCarState after FIND_STATE_DELAYED (2000
     * ms), so the read starts on the main thread.
     */
    public static void delayGetCarState(final String unitType, final String mac, final byte[] password,
                                        final BleCommitCarStateListener listener) {
        Handler mHandler = new Handler(Looper.getMainLooper());
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getCarState(unitType, mac, password, listener);
            }
        }, FIND_STATE_DELAYED);

    }

    /**
     * Returns false and fails the listener with ERR_SDK_SUPPORT when BleCommitFactory has no
     * helper; with a null listener nobody is told.
     */
    private static boolean checkDeviceSupport(String unitType, BleCommitListener listener) {
        BleCommitHelper commitHelper = BleCommitFactory.create(unitType);
        if (commitHelper == null && listener != null) {
            listener.fail(BleResultCode.ERR_SDK_SUPPORT);
        }
        return commitHelper != null;
    }

    /**
     * Car-state form; it passes null bytes, which BleCommitRequest.convertResult renders as "[]".
     */
    private static boolean checkDeviceSupport(String unitType, BleCommitCarStateListener listener) {
        BleCommitHelper commitHelper = BleCommitFactory.create(unitType);
        if (commitHelper == null && listener != null) {
            listener.fail(BleResultCode.ERR_SDK_SUPPORT, null);
        }
        return commitHelper != null;
    }

    /**
     * Shared send for open and close: success ignores the Response data, and failure passes only
     * the code.
     */
    protected static void executeCommon(String unitType, String mac, final BleCommitListener listener, BlueCommit commit) {
        BleSendFactory.create(unitType).start(mac, commit, new BleSendListener() {
            @Override
            public void success(Response data) {
                if (listener != null) {
                    listener.success();
                }
            }

            @Override
            public void fail(BleResultCode code, byte[] bytes) {
                if (listener != null) {
                    listener.fail(code);
                }
            }
        });
    }
}
