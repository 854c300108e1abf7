/*
 * Static entry points that map each car operation to a gateway service name for NetCommitHelper.
 * Each forwards the result unchanged from a NetRequestListener to a NetCommitListener.
 * delayCarState schedules the status query after a fixed wait, and the polling in NetCommitRequest
 * goes through it.
 */
package com.lorvalix.sharecar.net;

import android.os.Handler;
import android.os.Looper;

/**
 * 通讯:提供给外层调用
 */
public class NetCommitWorker {

	/**
	 * Wait in milliseconds before a delayed status query, so each poll round takes at least 2000
	 * ms.
	 */
	private static final long DELAY_TIME = 2000;

	/**
	 * 寻车
	 */
	public static void findCar(String mac, byte[] passWord, final NetCommitListener listener) {
		// The first argument is the service name, which becomes the path segment before ".do".
		NetCommitHelper.request("findCar", mac, passWord, new NetRequestListener() {
			@Override
			public void result(int errorCode, String message, String resultObject) {
				listener.result(errorCode, message, resultObject);
			}
		});
	}

	/**
	 * 开门
	 */
	public static void openLock(String mac, byte[] passWord, final NetCommitListener listener) {
		NetCommitHelper.request("openLock", mac, passWord, new NetRequestListener() {
			@Override
			public void result(int errorCode, String message, String resultObject) {

				listener.result(errorCode, message, resultObject);

			}
		});
	}

	/**
	 * 关门
	 */
	public static void closeLock(String mac, byte[] passWord, final NetCommitListener listener) {
		NetCommitHelper.request("closeLock", mac, passWord, new NetRequestListener() {
			@Override
			public void result(int errorCode, String message, String resultObject) {
				listener.result(errorCode, message, resultObject);
			}
		});
	}

	/**
	 * 延迟后在主线程查询车状态
	 */
	public static void delayCarState(final String mac, final byte[] passWord, final NetCommitListener listener) {
		// Posts to the main looper, so the request starts on the main thread after DELAY_TIME
		// whatever thread called this. Nothing cancels it once it is posted.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				getCarState(mac, passWord, listener);
			}
		}, DELAY_TIME);
	}

	/**
	 * 查询车状态
	 */
	public static void getCarState(String mac, byte[] passWord, final NetCommitListener listener) {
		// Status reads use the "deviceStatus" service, whose data is what DevicesStatusNew.parse
		// reads during polling.
		NetCommitHelper.request("deviceStatus", mac, passWord, new NetRequestListener() {
			@Override
			public void result(int errorCode, String message, String resultObject) {
				listener.result(errorCode, message, resultObject);
			}
		});
	}

	/**
	 * 开启油电控制
	 */
	public static void openFuelElec(String mac, byte[] passWord, final NetCommitListener listener) {
		// Ignition-on maps to the "enableControl" service, and off maps to "disableControl".
		NetCommitHelper.request("enableControl", mac, passWord, new NetRequestListener() {
			@Override
			public void result(int errorCode, String message, String resultObject) {
				listener.result(errorCode, message, resultObject);
			}
		});
	}

	/**
	 * 关闭油电控制
	 */
	public static void closeFuelElec(String mac, byte[] passWord, final NetCommitListener listener) {
		NetCommitHelper.request("disableControl", mac, passWord, new NetRequestListener() {
			@Override
			public void result(int errorCode, String message, String resultObject) {
				listener.result(errorCode, message, resultObject);
			}
		});
	}

}
