/*
 * Network implementation of ICommitRequest: each car command goes out through NetCommitWorker, and
 * its result is translated for a CRListener. Lock, unlock and ignition commands don't report
 * success as soon as the server accepts them. Instead, a check method polls the device status
 * after a delay until the expected state appears or the retry budget runs out. The retry counter
 * checkStateSize is one field of the shared singleton. It is reset to 0 before polling starts and
 * again when it ends, so the code relies on one polled command at a time.
 */
package com.lorvalix.sharecar.net;

import com.lorvalix.sharecar.ble.BleCommitWorker;
import com.lorvalix.sharecar.commit.CRListener;
import com.lorvalix.sharecar.commit.ICommitRequest;
import com.lorvalix.sharecar.vo.ResponseCarState;

public class NetCommitRequest implements ICommitRequest {

	private static NetCommitRequest instance = null;

	// 重试规则
	private static final int CHECK_STATE_SIZE = 2;
	/**
	 * Number of re-polls already made for the current command. With CHECK_STATE_SIZE at 2, a
	 * command gets at most three status queries, each about 2 s apart, before RESULT_CHECK_STATE
	 * is returned.
	 */
	private int checkStateSize = 0;

	private NetCommitRequest() {
	}

	/**
	 * Lazily creates the single instance with double-checked locking, using the BleCommitWorker
	 * class object as the lock.
	 */
	public static NetCommitRequest getInstance() {
		if (instance == null) {
			synchronized (BleCommitWorker.class) {
				if (instance == null) {
					instance = new NetCommitRequest();
				}
			}
		}
		return instance;
	}

	@Override
	public void findCar(String unitType, final String mac, final byte[] passWord, final CRListener listener) {

		// Find-car needs no state check. Only SUCCESS is mapped to RESULT_SUCCESS, and other
		// network codes pass through unchanged with the raw result string.
		NetCommitWorker.findCar(mac, passWord, new NetCommitListener() {
			@Override
			public void result(int errorCode, String message, String resultObject) {
				if (errorCode == NetRequestListener.SUCCESS) {
					listener.result(CRListener.RESULT_SUCCESS, message, resultObject);
				} else {
					listener.result(errorCode, message, resultObject);
				}
			}
		});
	}

	@Override
	public void closeLock(String unitType, final String mac, final byte[] passWord, final CRListener listener) {
		NetCommitWorker.closeLock(mac, passWord, new NetCommitListener() {
			@Override
			public void result(int errorCode, String message, String resultObject) {
				if (errorCode == NetRequestListener.SUCCESS) { // 网络请求成功

					// Reset so the poll below starts with a full retry budget.
					checkStateSize = 0; // 发起新的请求前都重置为 0

					checkCloseLockState(mac, passWord, new NetCommitListener() {
						@Override
						public void result(int errorCode, String message, String resultObject) {
							checkStateSize = 0;
							// The poll's code is forwarded as it came, and the status text is
							// converted with ResponseCarState.parseNetData before it reaches the
							// caller.
							listener.result(errorCode, message, ResponseCarState.parseNetData(resultObject));
						}
					});
				} else {
					// If the command itself failed, no poll is made and the raw result string is
					// passed on.
					listener.result(errorCode, message, resultObject);
				}
			}
		});
	}

	@Override
	public void openLock(String unitType, final String mac, final byte[] passWord, final CRListener listener) {
		NetCommitWorker.openLock(mac, passWord, new NetCommitListener() {
			@Override
			public void result(int errorCode, String message, String resultObject) {
				if (errorCode == NetRequestListener.SUCCESS) { // 网络请求成功

					checkStateSize = 0; // 发起新的请求前都重置为 0

					checkOpenLockState(mac, passWord, new NetCommitListener() {
						@Override
						public void result(int errorCode, String message, String resultObject) {
							checkStateSize = 0;

							listener.result(errorCode, message, ResponseCarState.parseNetData(resultObject));
						}
					});

				} else {
					listener.result(errorCode, message, resultObject);
				}
			}
		});
	}

	// 延迟检查车辆状态关门
	private void checkCloseLockState(final String mac, final byte[] passWord, final NetCommitListener listener) {
		// Each round waits the worker's fixed delay, then queries deviceStatus. The reply is
		// parsed with DevicesStatusNew, so an unparseable status counts as not yet reached and is
		// retried.
		checkCarState(mac, passWord, new NetCommitListener() {
			@Override
			public void result(int errorCode, String message, String resultObject) {

				if (errorCode == NetRequestListener.SUCCESS) { // 网络请求成功

					DevicesStatusNew d = DevicesStatusNew.parse(resultObject);

					// doorLockStatus 1 ends the poll with success. A value of 4 ends it at once
					// with RESULT_ERR_DOOR_OPEN and no retry. Any other value, or a null parse,
					// goes to the retry branch.
					if (d != null && d.doorLockStatus == 1) { // 已锁住
						listener.result(errorCode, message, resultObject);
					} else if (d != null && d.doorLockStatus == 4) { // 门未关上
						listener.result(CRListener.RESULT_ERR_DOOR_OPEN, CRListener.RESULT_MSG_DOOR_OPEN, resultObject);
					} else { // 状态未到位，重试
						// Trace: the counter goes from 0 to 1 after the first miss and from 1 to 2
						// after the second. The third miss finds 2 >= 2 and reports
						// RESULT_CHECK_STATE.
						if (checkStateSize >= CHECK_STATE_SIZE) {
							listener.result(CRListener.RESULT_CHECK_STATE, CRListener.RESULT_MSG_CHECK_STATE, resultObject);
							return;
						}

						checkStateSize += 1;
						// Retries by recursing through a new delayed request rather than looping,
						// so each retry is another asynchronous round trip.
						checkCloseLockState(mac, passWord, listener);
					}

				} else { // 网络结果不正常
					// A failed status query ends polling at once with the network error code; it
					// is not retried.
					listener.result(errorCode, message, resultObject);
				}

			}
		});
	}

	// 延迟检查车辆状态开门
	private void checkOpenLockState(final String mac, final byte[] passWord, final NetCommitListener listener) {
		checkCarState(mac, passWord, new NetCommitListener() {
			@Override
			public void result(int errorCode, String message, String resultObject) {
				if (errorCode == NetRequestListener.SUCCESS) {
					DevicesStatusNew d = DevicesStatusNew.parse(resultObject);

					// Unlocking counts as done when doorLockStatus is 2 or 3. Unlike the close
					// check there is no early exit, so every other value is retried.
					if (d != null && (d.doorLockStatus == 2 || d.doorLockStatus == 3)) { // 已打开
						listener.result(errorCode, message, resultObject);
					} else { // 状态未到位，重试
						// 超过一定次数
						if (checkStateSize >= CHECK_STATE_SIZE) {
							listener.result(CRListener.RESULT_CHECK_STATE, CRListener.RESULT_MSG_CHECK_STATE, resultObject);
							return;
						}

						checkStateSize += 1;
						checkOpenLockState(mac, passWord, listener);
					}
				} else {
					listener.result(errorCode, message, resultObject);
				}
			}
		});
	}

	// 检查车辆状态
	private void checkCarState(String mac, byte[] passWord, final NetCommitListener carStateListener) {
		// Delegates to the delayed query, so every poll round, including the first, starts after
		// DELAY_TIME.
		NetCommitWorker.delayCarState(mac, passWord, carStateListener);
	}

	@Override
	public void getCarState(String unitType, String mac, byte[] passWord, final CRListener listener) {
		// A plain status read with no delay or polling. The result string is parsed on both
		// success and failure.
		NetCommitWorker.getCarState(mac, passWord, new NetCommitListener() {
			@Override
			public void result(int errorCode, String message, String resultObject) {
				if (errorCode == NetRequestListener.SUCCESS) {
					listener.result(CRListener.RESULT_SUCCESS, message, ResponseCarState.parseNetData(resultObject));
				} else {
					listener.result(errorCode, message, ResponseCarState.parseNetData(resultObject));
				}
			}
		});
	}

	/**
	 * Ignition-on command, followed by polling until ignitionStatus reads 1.
	 */
	public void openFuelElec(String unitType, final String mac, final byte[] passWord, final CRListener listener) {
		NetCommitWorker.openFuelElec(mac, passWord, new NetCommitListener() {
			@Override
			public void result(int errorCode, String message, String resultObject) {

				if (errorCode == NetRequestListener.SUCCESS) { // 网络请求成功

					checkStateSize = 0; // 发起新的请求前都重置为 0

					checkOpenFuelElecState(mac, passWord, new NetCommitListener() {
						@Override
						public void result(int errorCode, String message, String resultObject) {
							checkStateSize = 0;
							listener.result(errorCode, message, ResponseCarState.parseNetData(resultObject));
						}
					});

				} else {
					listener.result(errorCode, message, resultObject);
				}

			}
		});
	}

	// 延迟检查点火状态（开启）
	private void checkOpenFuelElecState(final String mac, final byte[] passWord, final NetCommitListener listener) {
		checkCarState(mac, passWord, new NetCommitListener() {
			@Override
			public void result(int errorCode, String message, String resultObject) {
				if (errorCode == NetRequestListener.SUCCESS) {
					DevicesStatusNew d = DevicesStatusNew.parse(resultObject);

					if (d != null && d.ignitionStatus == 1) {// 已开启
						listener.result(errorCode, message, resultObject);
					} else { // 状态未到位，重试
						// 超过一定次数
						if (checkStateSize >= CHECK_STATE_SIZE) {
							listener.result(CRListener.RESULT_CHECK_STATE, CRListener.RESULT_MSG_CHECK_STATE, resultObject);
							return;
						}

						checkStateSize += 1;
						checkOpenFuelElecState(mac, passWord, listener);
					}
				} else {
					listener.result(errorCode, message, resultObject);
				}
			}
		});
	}

	/**
	 * Ignition-off command, followed by polling until ignitionStatus reads 0.
	 */
	public void closeFuelElec(String unitType, final String mac, final byte[] passWord, final CRListener listener) {
		NetCommitWorker.closeFuelElec(mac, passWord, new NetCommitListener() {
			@Override
			public void result(int errorCode, String message, String resultObject) {
				if (errorCode == NetRequestListener.SUCCESS) { // 网络请求成功

					checkStateSize = 0; // 发起新的请求前都重置为 0

					checkCloseElecState(mac, passWord, new NetCommitListener() {
						@Override
						public void result(int errorCode, String message, String resultObject) {
							checkStateSize = 0;
							listener.result(errorCode, message, ResponseCarState.parseNetData(resultObject));
						}
					});
				} else {
					listener.result(errorCode, message, resultObject);
				}
			}
		});
	}

	// 延迟检查点火状态（关闭）
	private void checkCloseElecState(final String mac, final byte[] passWord, final NetCommitListener listener) {
		checkCarState(mac, passWord, new NetCommitListener() {
			@Override
			public void result(int errorCode, String message, String resultObject) {
				if (errorCode == NetRequestListener.SUCCESS) {
					DevicesStatusNew d = DevicesStatusNew.parse(resultObject);

					// d must be non-null to match, so a null parse is not taken as ignition off. A
					// malformed status is retried instead.
					if (d != null && d.ignitionStatus == 0) { // 已关闭
						listener.result(errorCode, message, resultObject);
					} else { // 状态未到位，重试
						// 超过一定次数
						if (checkStateSize >= CHECK_STATE_SIZE) {
							listener.result(CRListener.RESULT_CHECK_STATE, CRListener.RESULT_MSG_CHECK_STATE, resultObject);
							return;
						}

						checkStateSize += 1;
						checkCloseElecState(mac, passWord, listener);
					}
				} else {
					listener.result(errorCode, message, resultObject);
				}
			}
		});
	}
}
