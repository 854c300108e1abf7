package com.lorvalix.sharecar.net;

/**
 * errorCode is a NetRequestListener code, or a CRListener code when it comes from the state checks
 * in NetCommitRequest.
 */
public interface NetCommitListener {

	/**
	 * 返回结果
	 *
	 * @param errorCode
	 *            错误码
	 * @param message
	 *            提示语
	 * @param resultObject
	 *            真实数据
	 */
	public void result(int errorCode, String message, String resultObject);
}
