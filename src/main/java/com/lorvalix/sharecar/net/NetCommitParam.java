/*
 * Serializable holder for a device's mac address and password.
 */
package com.lorvalix.sharecar.net;

import java.io.Serializable;

/**
 * 参数封装
 */
public class NetCommitParam implements Serializable {

	public String mac;//设备mac地址
	public String pwd;//设备密码
}
