/*
 * Static helpers over the shared BLE client that turn the adapter on, scan for one address and
 * connect to it. Each reports a BleResultCode through a single-method listener. checkBleOpen does
 * the blocking open on a new thread and posts the result to the main looper. checkConnect first
 * scans with startSearchBlue and, only if the address is seen, connects with the fixed options,
 * turning the library's codes into result codes. Both return SUCCESS at once when the adapter is
 * already on or the address is already connected.
 */
package com.lorvalix.sharecar.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lorvalix.bluetooth.library.BluetoothClient;
import com.lorvalix.bluetooth.library.connect.BleConnectWorker;
import com.lorvalix.bluetooth.library.connect.options.BleConnectOptions;
import com.lorvalix.bluetooth.library.connect.response.BleConnectResponse;
import com.lorvalix.bluetooth.library.model.BleGattProfile;
import com.lorvalix.bluetooth.library.search.SearchRequest;
import com.lorvalix.bluetooth.library.search.SearchResult;
import com.lorvalix.bluetooth.library.search.response.SearchResponse;
import com.lorvalix.bluetooth.library.utils.BluetoothLog;

public class UBleUtils {


    /**
     * Returns a new instance, although every member shown here is static.
     */
    public static UBleUtils build(){
        return new UBleUtils();
    }

    /**
     * Built once and reused by every connect call in checkConnect.
     */
    static final BleConnectOptions options = new BleConnectOptions.Builder()
            .setConnectRetry(2)   // 连接如果失败重试2次
            .setConnectTimeout(3000)   // 连接超时3s
            .setServiceDiscoverRetry(2)  // 发现服务如果失败重试2次
            .setServiceDiscoverTimeout(3000)  // 发现服务超时3s
            .build();

    /**
     * The listener must be non-null: the already-connected and scan-failure paths call it without
     * a null check, while the connect paths guard it.
     */
    public static void checkConnect(final String mac, final ConnectListener listener){

        if (isConnect(mac)) {
            listener.connectResult(BleResultCode.SUCCESS);
            return;
        }


        // Taken before the scan starts, so the first log measures scan time only.
        final long startConnectTime = System.currentTimeMillis();
        startSearchBlue(mac, new SearchListener() {
            @Override
            public void searchResult(BleResultCode code) {
                if (code == BleResultCode.SUCCESS) {

                    long stopConnectTime = System.currentTimeMillis();
                    BluetoothLog.v("tracy: 扫描设备时间="+(stopConnectTime-startConnectTime));

                    // Shadows the outer start time so the second log measures only the connection
                    // phase.
                    final long startConnectTime = System.currentTimeMillis();
                    BleClientManager.getClient().connect(mac, options, new BleConnectResponse() {
                        @Override
                        public void onResponse(int code, BleGattProfile data) {

                            long stopConnectTime = System.currentTimeMillis();
                            BluetoothLog.v("tracy 建立连接时间="+(stopConnectTime-startConnectTime));

                            // Maps the library outcome to a result code: success, timeout, no
                            // device, and ERR_CONNECT for anything else.
                            if (code == BleConnectWorker.CODE_SUCCESS) {
                                BluetoothLog.v("tracy connect success...");
                                if (listener != null) {
                                    listener.connectResult(BleResultCode.SUCCESS);
                                }
                                // Stops scanning after a successful link; the failure branches
                                // leave the client's search state alone.
                                BleClientManager.getClient().stopSearch();
                            } else if (code == BleConnectWorker.CODE_TIMEOUT){
                                BluetoothLog.v("tracy connect err...");
                                if (listener != null) {
                                    listener.connectResult(BleResultCode.ERR_CONNECT_TIMEOUT);
                                }
                            } else if (code == BluetoothClient.CODE_NO_DEVICE){
                                BluetoothLog.v("tracy connect err...");
                                if (listener != null) {
                                    listener.connectResult(BleResultCode.ERR_CONNECT_NO_DEVICE);
                                }
                            } else {
                                if (listener != null) {
                                    listener.connectResult(BleResultCode.ERR_CONNECT);
                                }
                            }
                        }
                    });
                }else{

                    long stopConnectTime = System.currentTimeMillis();
                    BluetoothLog.v("tracy: 扫描设备时间="+(stopConnectTime-startConnectTime));

                    // Passes the scan failure through; startSearchBlue only ever reports
                    // ERR_CONNECT_NO_DEVICE here.
                    listener.connectResult(code);
                }
            }
        });
    }



    /**
     * Calls back on the caller's thread when the adapter is already on, otherwise on the main
     * thread after the background open. The address is checked only on the background path.
     */
    public static void checkBleOpen( final String mac,final ConnectListener listener){

        if (isBleOpen()) {
            listener.connectResult(BleResultCode.SUCCESS);
            return;
        }

        // A separate thread because doOpen can sleep for about 3 s while polling and must not
        // block the caller.
        Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final BleResultCode resultCode = doOpen(mac);
                        new Handler(Looper.getMainLooper())
                                .post(new Runnable() {
                            @Override
                            public void run() {
                                    listener.connectResult(resultCode);
                            }
                        });
                    }
                });
        thread.start();
    }

    /**
     * Checks the address format, then BLE support, then opens the adapter if needed and polls
     * until it reports on. The first failing check decides the code.
     */
    private static BleResultCode doOpen(String mac) {

        if (!BluetoothAdapter.checkBluetoothAddress(mac)) { // 检查地址是否合法
            return BleResultCode.ERR_ADDRESS;
        }

        if (!BleClientManager.getClient().isBleSupported()) {//检查蓝牙是否支持
            return BleResultCode.ERR_SUPPORT;
        }

        if (!BleClientManager.getClient().isBluetoothOpened()) {//检查蓝牙是否已经打开
            BluetoothLog.v("tracy 打开蓝牙");
            boolean success = BleClientManager.getClient().openBluetooth();//打开蓝牙
            if (!success) {
                return BleResultCode.ERR_OPEN_BLUE;
            }
            boolean isBluetoothEnable = BleClientManager.getClient().isBluetoothOpened();
            long startTime = System.currentTimeMillis();
            if (!isBluetoothEnable) {
                // 150 polls of 20 ms give 3000 ms of sleep at most, and each status query adds to
                // the real time.
                long times = 150;
                long stepTime = 20;//毫秒
                //最多等待约3s，检查蓝牙是否打开成功
                while (!isBluetoothEnable && times > 0) {
                    times--;
                    try {
                        Thread.sleep(stepTime);
                    } catch (InterruptedException e) {
                        // An interrupt is only logged; the loop keeps polling until the count runs
                        // out.
                        e.printStackTrace();
                    }
                    isBluetoothEnable = BleClientManager.getClient().isBluetoothOpened();
                }
            }
            BluetoothLog.v("tracy:打开蓝牙需要时间=" + (System.currentTimeMillis() - startTime));
            // The result rests on this last read, whether the loop ended because the adapter came
            // on or because the count ran out.
            isBluetoothEnable = BleClientManager.getClient().isBluetoothOpened();
            if (!isBluetoothEnable) {
                return BleResultCode.ERR_OPEN_BLUE;
            }
        }

        return BleResultCode.SUCCESS;
    }

    /**
     * Only the platform's connected state counts; connecting or any other status returns false.
     */
    public static boolean isConnect(String mac) {
        return BleClientManager.getClient().getConnectStatus(mac) == BluetoothProfile.STATE_CONNECTED;
    }

    public static interface ConnectListener{
        void connectResult(BleResultCode code);

    }

    public static boolean isBleOpen(){
        return BleClientManager.getClient().isBluetoothOpened();
    }


    /**
     * Runs a BLE scan and reports exactly once when a match is seen: SUCCESS on the first device
     * whose address equals mac, or ERR_CONNECT_NO_DEVICE when the scan stops without a match.
     */
    public static void startSearchBlue(final String mac, final SearchListener listener){
        SearchRequest request = new SearchRequest.Builder()
                .searchBluetoothLeDevice(3000,2)
                .build();
        // A one-element array so the anonymous callbacks can set the flag. It stops duplicate
        // reports from repeated sightings and from onSearchStopped after a match.
        final boolean[] isFind = {false};
        BleClientManager.getClient().search(request, new SearchResponse() {
            @Override
            public void onSearchStarted() {
                BluetoothLog.v("tracy开始扫描...");
            }

            @Override
            public void onDeviceFounded(SearchResult device) {
                String address = device.getAddress();
                // TextUtils.equals compares case-sensitively, so mac must use the same letter case
                // as the addresses the scan reports.
                if (TextUtils.equals(address,mac)){
                    if (!isFind[0]) {
                        isFind[0] = true;
                        listener.searchResult(BleResultCode.SUCCESS);
                        BleClientManager.getClient().stopSearch();
                    }
                }

                BluetoothLog.v("tracy:扫描中..."+address);
            }

            @Override
            public void onSearchStopped() {
                if (!isFind[0]) {
                    listener.searchResult(BleResultCode.ERR_CONNECT_NO_DEVICE);
                }
                BluetoothLog.v("tracy:停止扫描");

            }

            @Override
            public void onSearchCanceled() {

            }
        });
    }
    public interface SearchListener{
        void searchResult(BleResultCode code);
    }
}
