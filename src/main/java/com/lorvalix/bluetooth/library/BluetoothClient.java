/*
 * Wraps LE scanning and per-device GATT links behind MAC addresses. Searches go to one
 * BluetoothLESearcher, and each connected MAC gets its own BleConnectWorker kept in a map. Write,
 * read and notify are handed to that worker, which queues them. A MAC must be connected before its
 * requests can work, and requests for a MAC with no worker fail. Answers come through the given
 * response objects on the main looper.
 */
package com.lorvalix.bluetooth.library;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.lorvalix.bluetooth.library.connect.BleConnectWorker;
import com.lorvalix.bluetooth.library.connect.options.BleConnectOptions;
import com.lorvalix.bluetooth.library.connect.response.BleConnectResponse;
import com.lorvalix.bluetooth.library.connect.response.BleNotifyResponse;
import com.lorvalix.bluetooth.library.connect.response.BleReadResponse;
import com.lorvalix.bluetooth.library.connect.response.BleWriteResponse;
import com.lorvalix.bluetooth.library.search.BluetoothLESearcher;
import com.lorvalix.bluetooth.library.search.IBluetoothSearchHelper;
import com.lorvalix.bluetooth.library.search.SearchRequest;
import com.lorvalix.bluetooth.library.search.response.SearchResponse;
import com.lorvalix.bluetooth.library.search.uble.UBluetoothAdapter;

import java.util.HashMap;
import java.util.UUID;

/**
 * Searches for BLE devices and talks to them by MAC address. Every answer comes on the main thread.
 */
public class BluetoothClient {

    /** 设备未被扫描到 */
    public static final int CODE_NO_DEVICE = -10;

    private final Context mContext;
    /**
     * Used only to post the no-device answer, so connect answers later on the main thread even
     * when it fails at once.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final IBluetoothSearchHelper mSearcher = new BluetoothLESearcher();
    /**
     * Keyed by the MAC string exactly as passed. A worker stays here after a link drop until
     * disconnect removes it or the next connect replaces it.
     */
    private final HashMap<String, BleConnectWorker> mWorkers = new HashMap<>();

    /**
     * 上次寻车时间
     */
    private long mLastTime;

    public BluetoothClient(Context context) {
        mContext = context;
    }

    public boolean isBleSupported() {
        return hasAdapter() && mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean isBluetoothOpened() {
        return hasAdapter() && UBluetoothAdapter.getDefaultAdapter().isEnabled();
    }

    /**
     * The call's result is ignored; only the static adapter field is checked after it.
     */
    private static boolean hasAdapter() {
        UBluetoothAdapter.getDefaultAdapter();
        return UBluetoothAdapter.adapter != null;
    }

    public boolean openBluetooth() {
        return UBluetoothAdapter.getDefaultAdapter().enable();
    }

    public void search(SearchRequest request, SearchResponse response) {
        mSearcher.startSearch(request, response);
    }

    public void stopSearch() {
        mSearcher.stopSearch();
    }

    /**
     * Connects to a device that a scan found; -10 when no scan has seen it.
     */
    public void connect(String mac, BleConnectOptions options, final BleConnectResponse response) {
        BluetoothDevice device = UBluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        // When getRemoteDevice gives null, the response is posted with CODE_NO_DEVICE (-10) and no
        // worker is made.
        if (device == null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    response.onResponse(CODE_NO_DEVICE, null);
                }
            });
            return;
        }
        BleConnectWorker worker = mWorkers.get(mac);
        // A connected or connecting worker is reused, and a connected one answers at once with its
        // services. One in STATE_DISCONNECTED is replaced by a fresh worker.
        if (worker == null || worker.getStatus() == BluetoothProfile.STATE_DISCONNECTED) {
            worker = new BleConnectWorker(mContext, device);
            mWorkers.put(mac, worker);
        }
        worker.connect(options, response);
    }

    public int getConnectStatus(String mac) {
        BleConnectWorker worker = mWorkers.get(mac);
        // A MAC never connected, or already disconnected through this client, reads as
        // STATE_DISCONNECTED.
        return worker == null ? BluetoothProfile.STATE_DISCONNECTED : worker.getStatus();
    }

    public void disconnect(String mac) {
        // The worker is removed before it disconnects, so the next connect for this MAC builds a
        // new worker.
        BleConnectWorker worker = mWorkers.remove(mac);
        if (worker != null) {
            worker.disconnect();
        }
    }

    public void write(String mac, UUID service, UUID character, byte[] value, BleWriteResponse response) {
        worker(mac).write(service, character, value, response);
    }

    public void read(String mac, UUID service, UUID character, BleReadResponse response) {
        worker(mac).read(service, character, response);
    }

    public void notify(String mac, UUID service, UUID character, BleNotifyResponse response) {
        worker(mac).notify(service, character, response);
    }

    /**
     * The device's link; one that was never connected fails each request.
     */
    private BleConnectWorker worker(String mac) {
        BleConnectWorker worker = mWorkers.get(mac);
        // The fallback worker has no device and status STATE_DISCONNECTED, so each request queued
        // on it fails with CODE_FAIL (-1) on the main thread. It is not stored in the map.
        return worker != null ? worker : new BleConnectWorker(mContext, null);
    }

    public void clearNotifyListener(String mac) {
        // For an unknown MAC this clears a throwaway worker and has no effect.
        worker(mac).clearNotifyListener();
    }

    public long getLastTime() {
        // Only stored and returned here; nothing in this class reads it.
        return mLastTime;
    }

    public void setLastTime(long lastTime) {
        mLastTime = lastTime;
    }
}
