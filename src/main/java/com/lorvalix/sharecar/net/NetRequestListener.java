/*
 * Package-private callback for raw gateway replies, with its result codes and fixed error
 * messages.
 */
package com.lorvalix.sharecar.net;

interface NetRequestListener {
	String type = "[网络]";
	int SUCCESS = 0;
	int ERR_FAIL = -3;
	int ERR_NET = -4;
	int ERR_DATA = -5;
	String MSG_NET = "网络异常";
	String MSG_ERR_DATA = "服务器返回数据异常";

	/**
	 * 结果回调
	 */
	public void result(int errorCode, String message, String resultObject);
}
