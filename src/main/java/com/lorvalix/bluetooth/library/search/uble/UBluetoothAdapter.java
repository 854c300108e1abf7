package com.lorvalix.bluetooth.library.search.uble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * 程序维护 保存本程序所有已经发现过设备地址
 */
public class UBluetoothAdapter {

    /**
     * Lazily created singleton; the static fields are set by the private constructor, so use
     * getDefaultAdapter first.
     */
    public static volatile UBluetoothAdapter uAdapter = null;
    public static BluetoothAdapter adapter = null;

    /**
     * Stays null until the first getDefaultAdapter call; keyed by MAC address.
     */
    public static HashMap<String,BluetoothDevice> deviceHashMap = null;

    /**
     * 获取系统默认蓝牙设配器
     */
    private UBluetoothAdapter() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        deviceHashMap = new HashMap<>();
    }

    /**
     * 静态初始化
     */
    public static UBluetoothAdapter getDefaultAdapter() {

        // Double-checked creation; the field is volatile, so no thread sees it set before the
        // constructor finishes.
        if (uAdapter == null) {
            synchronized (UBluetoothAdapter.class) {
                if (uAdapter == null) {
                    uAdapter = new UBluetoothAdapter();
                }
            }
        }
        return uAdapter;
    }

    /**
     * 给HashMap设置数据
     * @param address MAC地址
     * @param device 蓝牙信息
     */
    public void setLocalDevice(String address,BluetoothDevice device) {
        // A repeat address replaces the earlier device.
        deviceHashMap.put(address,device);
    }

    /**
     * 获取HashMap列表
     * @return 列表
     */
    public static HashMap<String,BluetoothDevice> getDeviceHashMap() {
        return deviceHashMap;
    }

    /**
     * 获取本地存储设备信息
     * @param address  设备MAC地址
     * @return 返回本地设备信息
     */
    private BluetoothDevice getLocalDevice(String address) {
        // Returns null for unknown addresses, so callers must null-check.
        if (deviceHashMap.containsKey(address)){
            return deviceHashMap.get(address);
        }
        return null;
    }

    /**
     * 获取本地设备地址
     * @param device 设备信息
     * @return 设备地址
     */
    public String getAddressByDevice(BluetoothDevice device) {
        // Returns "" both before the map exists and when the device is not found.
        if (deviceHashMap == null) {
            return "";
        }
        // Linear scan over all keys; returns the first key whose device equals the argument.
        if (deviceHashMap.containsValue(device)) {
            Iterator<String> iterator = deviceHashMap.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                BluetoothDevice keptDevice = deviceHashMap.get(key);
                if (keptDevice != null) {
                    if (keptDevice.equals(device)) {
                        return key;
                    }
                }
            }
        }
        return "";
    }

    /**
     *
     * @param address MAC地址
     * @return 设备信息
     */
    public BluetoothDevice getRemoteDevice(String address) {
        // Looks up only the locally kept map, never the system adapter, so unseen devices give
        // null.
        return getLocalDevice(address);
    }


    /**
     *
     * @param address MAC地址
     * @return 设备信息
     */
    public BluetoothDevice getRemoteDevice(byte[] address) {
        // The key is the address text, as the system adapter writes it: "AA:BB:CC:DD:EE:FF".
        return getLocalDevice(String.format(Locale.US, "%02X:%02X:%02X:%02X:%02X:%02X",
                address[0], address[1], address[2], address[3], address[4], address[5]));
    }

    /**
     * 获取蓝牙广播实例
     * @return {@link BluetoothLeAdvertiser}
     */
    public BluetoothLeAdvertiser getBluetoothLeAdvertiser() {
        // All of the following delegate to the system adapter, which is null on devices without
        // Bluetooth.
        return adapter.getBluetoothLeAdvertiser();
    }

    /**
     * 获取蓝牙扫描实例
     * @return {@link BluetoothLeScanner}
     */
    public BluetoothLeScanner getBluetoothLeScanner() {
        return adapter.getBluetoothLeScanner();
    }

    /**
     * 判断手机蓝牙是否开启
     * @return 是否开启
     */
    public boolean isEnabled() {
        return  adapter.isEnabled();
    }

    /**
     * 获取手机蓝牙状态
     * @return 蓝牙状态
     */
    public int getState() {
        return adapter.getState();
    }

    /**
     * 打开手机蓝牙
     * @return 是否成功
     */
    public boolean enable() {
        return adapter.enable();
    }

    /**
     * 关闭手机蓝牙
     * @return 是否成功
     */
    public boolean disable() {
        return adapter.disable();
    }

    /**
     * 获取手机蓝牙地址
     * @return MAC地址
     */
    public String getAddress() {
        return adapter.getAddress();
    }

    /**
     * 获取手机蓝牙名称
     * @return 蓝牙名称
     */
    public String getName() {
        return adapter.getName();
    }

    /**
     * 设置手机蓝牙名称
     * @param name 蓝牙名称
     * @return 设置是否成功
     */
    public boolean setName(String name) {
        return adapter.setName(name);
    }

    /**
     * 手机蓝牙扫描模式
     * @return 模式值
     */
    public int getScanMode() {
        return adapter.getScanMode();
    }

    /**
     * 开始查找蓝牙设备
     * @return 是否成功
     */
    public boolean startDiscovery() {
        return adapter.startDiscovery();
    }

    /**
     * 取消查找蓝牙设备
     * @return 是否成功
     */
    public boolean cancelDiscovery() {
        return adapter.cancelDiscovery();
    }

    /**
     * 判断当前是否在查找设备中
     * @return 是否
     */
    public boolean isDiscovering() {
        return adapter.isDiscovering();
    }

    /**
     * 是否支持多广播
     * @return 是否
     */
    public boolean isMultipleAdvertisementSupported() {
        return adapter.isMultipleAdvertisementSupported();
    }

    /**
     * 是否支持蓝牙离线过滤扫描
     * @return 是否
     */
    public boolean isOffloadedFilteringSupported() {
        return adapter.isOffloadedFilteringSupported();
    }

    /**
     * 获取蓝牙是否支持批量扫描
     * @return 是否
     */
    public boolean isOffloadedScanBatchingSupported() {
        return adapter.isOffloadedScanBatchingSupported();
    }

    /**
     * 获取配对设备信息
     * @return 设备列表
     */
    public Set<BluetoothDevice> getBondedDevices() {
        return adapter.getBondedDevices();
    }

    /**
     * 获取设备连接状态
     * @param profile 协议类型
     * @return 连接状态
     */
    public int getProfileConnectionState(int profile) {
        return adapter.getProfileConnectionState(profile);
    }

    /**
     * 使用Rfcomm协议套接字设备监听
     * @param name 名称
     * @param uuid 唯一标识
     * @return 设备
     * @throws IOException 连接异常
     */
    public BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid)
            throws IOException {
        return adapter.listenUsingRfcommWithServiceRecord(name,uuid);
    }

    /**
     * 监听使用不安全Rfcomm协议连接
     * @param name 名称
     * @param uuid 唯一标示
     * @return 设备
     * @throws IOException 连接异常
     */
    public BluetoothServerSocket listenUsingInsecureRfcommWithServiceRecord(String name, UUID uuid)
            throws IOException {
        return adapter.listenUsingInsecureRfcommWithServiceRecord(name,uuid);
    }

    /**
     * 代理监听
     * @param context 上下文
     * @param listener 当{@link BluetoothProfile}与上下文连接时接受回调的可改变的ServiceListener
     * @param profile 协议类型
     * @return 是否
     */
    public boolean getProfileProxy(Context context, BluetoothProfile.ServiceListener listener,
                                   int profile) {
        return adapter.getProfileProxy(context, listener, profile);
    }

    /**
     * 关闭代理状态
     * @param profile 协议类型
     * @param proxy 代理
     */
    public void closeProfileProxy(int profile, BluetoothProfile proxy) {
        adapter.closeProfileProxy(profile, proxy);
    }

    /**
     * 检查设备地址
     * @param address MAC地址
     * @return 是否有效
     */
    public static boolean checkBluetoothAddress(String address) {
        // Static, so it works without creating the singleton.
        return BluetoothAdapter.checkBluetoothAddress(address);
    }
    /**
     * 开启BLE查找设备
     * 当设备找到时调用该方法 {@link BluetoothAdapter.LeScanCallback}.
     * 扫描需通过调用 {@link #stopLeScan(BluetoothAdapter.LeScanCallback)} 停止
     */
    @Deprecated
    public boolean startLeScan(BluetoothAdapter.LeScanCallback callback) {
            return adapter.startLeScan(callback);
    }

    /**
     * 开启BLE服务UUID查找设备
     * 当设备找到时调用该方法 {@link BluetoothAdapter.LeScanCallback}.
     * 扫描需通过调用 {@link #stopLeScan(BluetoothAdapter.LeScanCallback)} 停止
     */
    @Deprecated
    public boolean startLeScan(UUID[] serviceUuids, BluetoothAdapter.LeScanCallback callback) {
            return adapter.startLeScan(serviceUuids, callback);
    }

    /**
     * 停止BLE设备扫描
     */
    @Deprecated
    public void stopLeScan(BluetoothAdapter.LeScanCallback callback) {
            adapter.stopLeScan(callback);
    }
}
