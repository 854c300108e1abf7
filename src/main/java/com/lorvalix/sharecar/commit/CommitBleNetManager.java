/*
 * Sends each car command over Bluetooth first and falls back to the network when the Bluetooth
 * attempt does not succeed. Each method takes the Bluetooth path only when
 * UShareCar.getPhoneWhiteEnabled() and BleWhitelist.check() both hold; otherwise it goes straight
 * to NetCommitRequest with no Bluetooth attempt at all. On fallback the caller's listener gets the
 * network result code and object, with the two messages joined by an underscore. All four commands
 * follow the same pattern, and the shared instance holds no state of its own.
 */
package com.lorvalix.sharecar.commit;

import com.lorvalix.sharecar.UShareCar;
import com.lorvalix.sharecar.ble.BleCommitRequest;
import com.lorvalix.sharecar.ble.BleCommitWorker;
import com.lorvalix.sharecar.ble.BleWhitelist;
import com.lorvalix.sharecar.net.NetCommitRequest;

/**
 * @Class ：CommitBleNetManager
 * @Descripe ：优先使用蓝牙控车，蓝牙受限使用网络控车
 */
class CommitBleNetManager implements ICommitRequest {
    /**
     * Lazily created shared instance returned by getInstance; the class keeps no other state.
     */
    private static CommitBleNetManager instance = null;

    private CommitBleNetManager() {
    }

    /**
     * Creates the instance on the first call; the second null check inside the synchronized block
     * stops two threads that both saw null from each building one.
     */
    public static CommitBleNetManager getInstance() {
        if (instance == null) {
            synchronized (BleCommitWorker.class) {
                if (instance == null) {
                    instance = new CommitBleNetManager();
                }
            }
        }
        return instance;
    }

    @Override
    public void findCar(final String unitType, final String mac, final byte[] password, final CRListener listener) {
        // BleWhitelist.check() runs only when the phone whitelist setting is on, because &&
        // short-circuits; if either is false, Bluetooth is skipped entirely.
        if (UShareCar.getPhoneWhiteEnabled() && BleWhitelist.check()) {
            BleCommitRequest.getInstance().findCar(unitType, mac, password, new CRListener() {
                @Override
                public void result(int resultCode, String msg, Object object) {
                    // Only RESULT_SUCCESS counts as done; any other code, such as
                    // RESULT_ERR_BLE_CONNECT (-21), triggers the network retry with the same
                    // arguments.
                    if (resultCode == RESULT_SUCCESS) {
                        listener.result(resultCode, msg, object);
                    } else {
                        NetCommitRequest.getInstance().findCar(unitType, mac, password, new CRListener() {
                            @Override
                            public void result(int resultCode, String msgSub, Object object) {
                                // The caller sees the network's code and object with a combined
                                // message: a Bluetooth msg "A" and a network msg "B" arrive as
                                // "A_B", so the Bluetooth failure reason is kept.
                                listener.result(resultCode, msg + "_" + msgSub, object);
                            }
                        });
                    }

                }
            });
        } else {
            // The wrapper passes the network result through unchanged.
            NetCommitRequest.getInstance().findCar(unitType, mac, password, new CRListener() {
                @Override
                public void result(int resultCode, String msg, Object object) {
                    listener.result(resultCode, msg, object);
                }
            });
        }
    }

    @Override
    public void openLock(final String unitType, final String mac, final byte[] password, final CRListener listener) {
        // Same gate as findCar: both whitelist conditions must hold for a Bluetooth attempt.
        if (UShareCar.getPhoneWhiteEnabled() && BleWhitelist.check()) {
            BleCommitRequest.getInstance().openLock(unitType, mac, password, new CRListener() {
                @Override
                public void result(int resultCode, String msg, Object object) {
                    if (resultCode == RESULT_SUCCESS) {
                        listener.result(resultCode, msg, object);
                    } else {
                        // Unlock retry over the network; its code replaces the Bluetooth one,
                        // while msg keeps both reasons joined by "_".
                        NetCommitRequest.getInstance().openLock(unitType, mac, password, new CRListener() {
                            @Override
                            public void result(int resultCode, String msgSub, Object object) {
                                listener.result(resultCode, msg + "_" + msgSub, object);
                            }
                        });
                    }

                }
            });
        } else {
            NetCommitRequest.getInstance().openLock(unitType, mac, password, new CRListener() {
                @Override
                public void result(int resultCode, String msg, Object object) {
                    listener.result(resultCode, msg, object);
                }
            });
        }
    }

    @Override
    public void closeLock(final String unitType, final String mac, final byte[] password, final CRListener listener) {
        // Locking follows the same Bluetooth-then-network order; the gate is evaluated on every
        // call, so a changed whitelist setting takes effect on the next command.
        if (UShareCar.getPhoneWhiteEnabled() && BleWhitelist.check()) {
            BleCommitRequest.getInstance().closeLock(unitType, mac, password, new CRListener() {
                @Override
                public void result(int resultCode, String msg, Object object) {
                    if (resultCode == RESULT_SUCCESS) {
                        listener.result(resultCode, msg, object);
                    } else {
                        NetCommitRequest.getInstance().closeLock(unitType, mac, password, new CRListener() {
                            @Override
                            public void result(int resultCode, String msgSub, Object object) {
                                listener.result(resultCode, msg + "_" + msgSub, object);
                            }
                        });
                    }

                }
            });
        } else {
            NetCommitRequest.getInstance().closeLock(unitType, mac, password, new CRListener() {
                @Override
                public void result(int resultCode, String msg, Object object) {
                    listener.result(resultCode, msg, object);
                }
            });
        }
    }

    @Override
    public void getCarState(final String unitType, final String mac, final byte[] password, final CRListener listener) {
        // The state query follows the same order; on fallback the object passed on comes from the
        // network query, not from Bluetooth.
        if (UShareCar.getPhoneWhiteEnabled() && BleWhitelist.check()) {
            BleCommitRequest.getInstance().getCarState(unitType, mac, password, new CRListener() {
                public void result(int resultCode, String msg, Object object) {
                    if (resultCode == RESULT_SUCCESS) {
                        listener.result(resultCode, msg, object);
                    } else {
                        NetCommitRequest.getInstance().getCarState(unitType, mac, password, new CRListener() {
                            public void result(int resultCode, String msgSub, Object object) {
                                listener.result(resultCode, msg + "_" + msgSub, object);
                            }
                        });
                    }

                }
            });
        } else {
            NetCommitRequest.getInstance().getCarState(unitType, mac, password, new CRListener() {
                @Override
                public void result(int resultCode, String msg, Object object) {
                    listener.result(resultCode, msg, object);
                }
            });
        }
    }
}
