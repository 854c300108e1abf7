/*
 * Public entry point for car commands over Bluetooth. Each call first honours a mock mode that
 * answers at once from MockManager. It then checks that the unit type has a command builder,
 * builds the command with BlueCommitFactory and sends it through the manager from BlueSendFactory.
 * Sender callbacks are adapted to the caller's listener, which may be null outside mock mode.
 * Finding the car falls back to a network request when Bluetooth fails, and the confirm variants
 * follow a lock command with a state query, delayed for V50 units.
 */
package com.lorvalix.sharecar.manager;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lorvalix.sharecar.mock.MockManager;
import com.lorvalix.sharecar.service.NetCommitListener;
import com.lorvalix.sharecar.service.NetCommitManager;
import com.lorvalix.sharecar.utils.SystemUtils;
import com.lorvalix.sharecar.vo.BlueCommit;
import com.lorvalix.sharecar.vo.Response;
import com.lorvalix.sharecar.vo.ResponseCarState;

public class CommitManager {

    /**
     * Milliseconds the V50 state query waits after a lock command, applied through postDelayed.
     */
    private static final long FIND_STATE_DELAYED = 1000;

    /**
     * Compares with exact equality, so only the type "BJ" on a device where isMimu is true keeps
     * the link open; "BJ01" is still disconnected.
     */
    public static void disconnect(final String unitType, final String mac) {
        if (TextUtils.equals(unitType, SCSDKInfo.UNIT_TYPE_BJ) && SystemUtils.isMimu()) {
            return;
        } else {
            BlueClientManager.getClient().disconnect(mac);
        }
    }

    public static void disconnect(final String mac) {
        BlueClientManager.getClient().disconnect(mac);
    }

    public static void connect(final String unitType, final String mac, final CommitListener listener) {
        // A true return means mock mode has already answered the listener, so the real path must
        // not run.
        if (mock(listener)) return;
        if (!checkDeviceSupport(unitType)) {
            if (listener != null) {
                listener.fail(CommitListener.COMMIT_CODE_ERR_DEVICE_NO_SUPPORT);
            }
            return;
        }
        // create cannot return null here, because checkDeviceSupport passed and both factories
        // match types the same way.
        BlueSendFactory.create(unitType).connect(mac, new SendListener() {
            @Override
            public void success(Response data) {
                if (listener != null) {
                    listener.success();
                }
            }

            @Override
            public void fail(int code, byte[] data) {
                if (listener != null) {
                    listener.fail(code);
                }
            }
        });
    }

    /**
     * Answers with the mock code: any code other than COMMIT_CODE_SUCCEED goes to fail, so a code
     * of 17 gives fail(17) while 0 gives success.
     */
    private static boolean mock(CommitListener listener) {
        if (MockManager.getInstance().getModel()) {
            if (MockManager.getInstance().getCode() != CommitListener.COMMIT_CODE_SUCCEED) {
                listener.fail(MockManager.getInstance().getCode());
            } else {
                listener.success();
            }
            return true;
        }
        return false;
    }

    /**
     * Does no support check of its own, so callers must first confirm that unitType resolves;
     * openLock and closeLock both do.
     */
    private static void executeCommon(final String unitType, final String mac, final CommitListener listener, BlueCommit commit) {
        BlueSendFactory.create(unitType).start(mac, commit, new SendListener() {
            @Override
            public void success(Response data) {
                if (listener != null) {
                    listener.success();
                }
            }

            @Override
            public void fail(int code, byte[] data) {
                if (listener != null) {
                    listener.fail(code);
                }
            }
        });
    }

    /**
     * The password is used twice: once to build the Bluetooth command, and again with the MAC in
     * the network request if Bluetooth fails.
     */
    public static void findCar(final String unitType, final String mac,final byte[] password, final CommitListener listener) {
        if (mock(listener)) return;
        if (!checkDeviceSupport(unitType)) {
            if (listener != null) {
                listener.fail(CommitListener.COMMIT_CODE_ERR_DEVICE_NO_SUPPORT);
            }
            return;
        }
        BlueCommit commit = BlueCommitFactory.create(unitType).getFindCar(password);
        BlueSendFactory.create(unitType).start(mac, commit, new SendListener() {
            @Override
            public void success(Response data) {
                if (listener != null) {
                    listener.success();
                }
            }

            @Override
            public void fail(int code, byte[] bytes) {
                // Bluetooth failed, fall back to sending the command over the network
                NetCommitManager.request(mac,password,new NetCommitListener() {
                    @Override
                    public void result(int code, String msg) {
                        // Only network code 1 counts as success; any other code becomes
                        // COMMIT_CODE_ERR_FAIL, and the earlier Bluetooth failure code is not
                        // passed on.
                        if (code == 1) {
                            if (listener != null) {
                                listener.success();
                            }
                        } else {
                            if (listener != null) {
                                listener.fail(CommitListener.COMMIT_CODE_ERR_FAIL);
                            }
                        }
                    }
                });
            }
        });
    }

    public static void getCarState(final String unitType, final String mac, final byte[] password, final CommitCarStateListener listener) {
        if (mockCarState(listener)) return;
        if (!checkDeviceSupport(unitType)) {
            if (listener != null) {
                listener.fail(CommitListener.COMMIT_CODE_ERR_DEVICE_NO_SUPPORT, null);
            }
            return;
        }
        BlueCommit commit = BlueCommitFactory.create(unitType).getCarState(password);
        BlueSendFactory.create(unitType).start(mac, commit, new SendListener() {
            @Override
            public void success(Response data) {
                // Passes on the car state taken from the response; on failure the raw data bytes
                // go to the caller as they came.
                ResponseCarState responseCarState = data.getCarState();
                if (listener != null) {
                    listener.succeed(responseCarState);
                }
            }

            @Override
            public void fail(int code, byte[] data) {
                if (listener != null) {
                    listener.fail(code, data);
                }
            }
        });
    }

    public static void openLock(final String unitType, final String mac, final byte[] password, final CommitListener listener) {
        if (mock(listener)) return;
        if (!checkDeviceSupport(unitType)) {
            if (listener != null) {
                listener.fail(CommitListener.COMMIT_CODE_ERR_DEVICE_NO_SUPPORT);
            }
            return;
        }
        BlueCommit commit = BlueCommitFactory.create(unitType).getOpenDoor(password);
        executeCommon(unitType, mac, listener, commit);
    }

    public static void closeLock(final String unitType, final String mac, final byte[] password, final CommitListener listener) {
        if (mock(listener)) return;
        // Support is decided by the built command rather than by checkDeviceSupport. An unmatched
        // type gives a null helper, and a helper may return null for close; both cases report
        // COMMIT_CODE_ERR_DEVICE_NO_SUPPORT.
        CommitHelper commitHelper = BlueCommitFactory.create(unitType);
        BlueCommit commit = commitHelper == null ? null : commitHelper.getCloseDoor(password);
        if (commit == null) {
            if (listener != null) {
                listener.fail(CommitListener.COMMIT_CODE_ERR_DEVICE_NO_SUPPORT);
            }
            return;
        }
        executeCommon(unitType, mac, listener, commit);
    }

    public static void openLockConfirm(final String unitType, final String mac, final byte[] password, final CommitCarStateListener listener) {
        if (mockCarState(listener)) return;
        // Both outcomes lead to a state query, so the caller learns the actual lock and door state
        // even when the open command reported failure.
        openLock(unitType, mac, password, new CommitListener() {
            @Override
            public void success() {
                delayGetCarState(unitType, mac, password, listener);
            }

            @Override
            public void fail(int code) {
                delayGetCarState(unitType, mac, password, listener);
            }
        });
    }

    /**
     * Works like mock for state queries; on success it builds a ResponseCarState whose lockClose
     * and doorClose come from MockManager.
     */
    private static boolean mockCarState(CommitCarStateListener listener) {
        if (MockManager.getInstance().getModel()) {
            if (MockManager.getInstance().getCode() != CommitListener.COMMIT_CODE_SUCCEED) {
                listener.fail(MockManager.getInstance().getCode(), null);
            } else {
                ResponseCarState responseCarState = new ResponseCarState();
                responseCarState.lockClose = MockManager.getInstance().getLockClose();
                responseCarState.doorClose = MockManager.getInstance().getDoorClose();
                listener.succeed(responseCarState);
            }
            return true;
        }
        return false;
    }

    public static void closeLockConfirm(final String unitType, final String mac, final byte[] password, final CommitCarStateListener listener) {
        if (mockCarState(listener)) return;
        // As in openLockConfirm, both success and failure of the close lead to a state query.
        closeLock(unitType, mac, password, new CommitListener() {
            @Override
            public void success() {
                delayGetCarState(unitType, mac, password, listener);
            }

            @Override
            public void fail(int code) {
                delayGetCarState(unitType, mac, password, listener);
            }
        });
    }

    private static void delayGetCarState(final String unitType, final String mac, final byte[] password, final CommitCarStateListener listener) {
        // A type containing "V50", such as "V50A", runs the query after FIND_STATE_DELAYED on the
        // main thread; other types run it at once on the current thread.
        if (unitType.contains(SCSDKInfo.UNIT_TYPE_V50)) {
            Handler mHandler = new Handler(Looper.getMainLooper());
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    CommitManager.getCarState(unitType, mac, password, listener);
                }
            }, FIND_STATE_DELAYED);
        } else {
            getCarState(unitType, mac, password, listener);
        }
    }

    /**
     * Support means BlueCommitFactory resolves the type; for example "BT2" is supported, while
     * null, "" and "XYZ" are not.
     */
    private static boolean checkDeviceSupport(final String unitType) {
        CommitHelper commitHelper = BlueCommitFactory.create(unitType);
        return commitHelper != null;
    }

}
