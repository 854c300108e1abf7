/*
 * Sends each car command over the network first and falls back to Bluetooth when the network
 * result is not RESULT_SUCCESS. Unlike the Bluetooth-first manager, there is no whitelist check
 * here, so the Bluetooth fallback is tried whenever the network attempt fails. On fallback the
 * caller gets the Bluetooth code and object, with both messages joined by "_". All four commands
 * share this pattern, and the shared instance holds no state of its own.
 */
package com.lorvalix.sharecar.commit;

import com.lorvalix.sharecar.ble.BleCommitRequest;
import com.lorvalix.sharecar.ble.BleCommitWorker;
import com.lorvalix.sharecar.net.NetCommitRequest;

/**
 * @Class ：CommitNetBleManager
 * @Descripe ：优先使用网络控车，网络受限使用蓝牙控车
 */
class CommitNetBleManager implements ICommitRequest {
    /**
     * Lazily created shared instance; the class keeps no other state.
     */
    private static CommitNetBleManager instance = null;

    private CommitNetBleManager() {
    }

    /**
     * The inner null check, made while holding the lock, stops two threads that both saw null from
     * each creating an instance.
     */
    public static CommitNetBleManager getInstance() {
        if (instance == null) {
            synchronized (BleCommitWorker.class) {
                if (instance == null) {
                    instance = new CommitNetBleManager();
                }
            }
        }
        return instance;
    }

    @Override
    public void findCar(final String unitType, final String mac, final byte[] password, final CRListener listener) {
        NetCommitRequest.getInstance().findCar(unitType, mac, password, new CRListener() {
            @Override
            public void result(int resultCode, String msg, Object object) {
                // Any code other than RESULT_SUCCESS, for example RESULT_ERR (-12), sends the same
                // arguments to Bluetooth.
                if (resultCode == RESULT_SUCCESS) {
                    listener.result(resultCode, msg, object);
                } else {
                    BleCommitRequest.getInstance().findCar(unitType, mac, password, new CRListener() {
                        @Override
                        public void result(int resultCode, String msgSub, Object object) {
                            // A network msg "A" and a Bluetooth msg "B" reach the caller as "A_B"
                            // with the Bluetooth resultCode, so even a Bluetooth success still
                            // carries the network failure text.
                            listener.result(resultCode, msg + "_" + msgSub, object);
                        }
                    });
                }

            }
        });
    }

    @Override
    public void openLock(final String unitType, final String mac, final byte[] password, final CRListener listener) {
        NetCommitRequest.getInstance().openLock(unitType, mac, password, new CRListener() {
            @Override
            public void result(int resultCode, String msg, Object object) {
                if (resultCode == RESULT_SUCCESS) {
                    listener.result(resultCode, msg, object);
                } else {
                    // Unlock falls back to Bluetooth on any non-success network result.
                    BleCommitRequest.getInstance().openLock(unitType, mac, password, new CRListener() {
                        @Override
                        public void result(int resultCode, String msgSub, Object object) {
                            listener.result(resultCode, msg + "_" + msgSub, object);
                        }
                    });
                }

            }
        });
    }

    @Override
    public void closeLock(final String unitType, final String mac, final byte[] password, final CRListener listener) {
        NetCommitRequest.getInstance().closeLock(unitType, mac, password, new CRListener() {
            @Override
            public void result(int resultCode, String msg, Object object) {
                if (resultCode == RESULT_SUCCESS) {
                    listener.result(resultCode, msg, object);
                } else {
                    // Lock fallback; the caller sees the Bluetooth result code, not the network
                    // one.
                    BleCommitRequest.getInstance().closeLock(unitType, mac, password, new CRListener() {
                        @Override
                        public void result(int resultCode, String msgSub, Object object) {
                            listener.result(resultCode, msg + "_" + msgSub, object);
                        }
                    });
                }

            }
        });

    }

    @Override
    public void getCarState(final String unitType, final String mac, final byte[] password, final CRListener listener) {
        NetCommitRequest.getInstance().getCarState(unitType, mac, password, new CRListener() {
            public void result(int resultCode, String msg, Object object) {
                // On fallback the state object passed to the caller comes from the Bluetooth
                // query.
                if (resultCode == RESULT_SUCCESS) {
                    listener.result(resultCode, msg, object);
                } else {
                    BleCommitRequest.getInstance().getCarState(unitType, mac, password, new CRListener() {
                        public void result(int resultCode, String msgSub, Object object) {
                            listener.result(resultCode, msg + "_" + msgSub, object);
                        }
                    });
                }

            }
        });
    }
}
