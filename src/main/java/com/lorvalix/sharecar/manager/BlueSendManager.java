/*
 * Base for the per-family Bluetooth senders: subclasses implement connect and send, and this class
 * adds shared connection options and a start entry that reads the send option from the command
 * itself. checkBluetooth tests BLE support, turns the adapter on if needed, checks the MAC and
 * then starts an LE search. It reports the first failure to the listener as a CommitListener code.
 * getCodeMsg turns those codes into Chinese messages for the user.
 */
package com.lorvalix.sharecar.manager;

import android.bluetooth.BluetoothAdapter;

import com.lorvalix.bluetooth.library.connect.options.BleConnectOptions;
import com.lorvalix.bluetooth.library.search.SearchRequest;
import com.lorvalix.bluetooth.library.search.SearchResult;
import com.lorvalix.bluetooth.library.search.response.SearchResponse;
import com.lorvalix.bluetooth.library.utils.BluetoothLog;
import com.lorvalix.sharecar.vo.BlueCommit;
import com.lorvalix.sharecar.vo.BlueSendOption;

public abstract class BlueSendManager {

    /**
     * Shared by all subclasses through inheritance: one connect retry and one service-discovery
     * retry, each with a timeout of 3000.
     */
    public BleConnectOptions options = new BleConnectOptions.Builder()
            .setConnectRetry(1)
            .setConnectTimeout(3000)
            .setServiceDiscoverRetry(1)
            .setServiceDiscoverTimeout(3000)
            .build();

    public static final long CONNECT_TIME = 2000;

    public abstract void connect(final String mac, SendListener listener);

    public abstract void send(final String mac, final BlueSendOption option, final BlueCommit commit, SendListener listener);

    /**
     * Sends the commit with the send option it carries, so callers supply only the MAC and a
     * listener.
     */
    public void start(final String mac, final BlueCommit commit, SendListener listener) {
        send(mac, commit.getSendOption(), commit, listener);
    }

    /**
     * Returns true only when every step passes; on false the listener, if not null, has already
     * received ERR_SUPPORT, ERR_OPEN_BLUE or ERR_ADDRESS, in that order of checking.
     */
    public boolean checkBluetooth(String mac, SendListener listener) {
        if (!BlueClientManager.getClient().isBleSupported()) {
            if (listener != null) {
                listener.fail(CommitListener.COMMIT_CODE_ERR_SUPPORT, null);
            }
            return false;
        }
        if (!BlueClientManager.getClient().isBluetoothOpened()) {
            boolean open = BlueClientManager.getClient().openBluetooth();
            if (!open) {
                if (listener != null) {
                    listener.fail(CommitListener.COMMIT_CODE_ERR_OPEN_BLUE, null);
                }
                return false;
            }
            // Blocks the calling thread for 500 ms after the adapter is switched on, so it has
            // time to come up before the address check and search; an interrupt cuts the wait
            // short and the check carries on.
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // checkBluetoothAddress accepts only the upper-case, colon-separated form, so
        // "AA:BB:CC:DD:EE:FF" passes while lower-case or dash-separated addresses fail with
        // ERR_ADDRESS.
        if (!BluetoothAdapter.checkBluetoothAddress(mac)) {
            if (listener != null) {
                listener.fail(CommitListener.COMMIT_CODE_ERR_ADDRESS, null);
            }
            return false;
        }
        startSearchBlue();
        return true;
    }

    public static void startSearchBlue() {
        BluetoothLog.v("tracy open...");
        SearchRequest request = new SearchRequest.Builder()
                .searchBluetoothLeDevice(3000, 2).build();
        BlueClientManager.getClient().search(request, new SearchResponse() {
            @Override
            public void onSearchStarted() {
                BluetoothLog.v("tracy开始扫描...");
            }

            @Override
            public void onDeviceFounded(SearchResult device) {
                BluetoothLog.v("tracy扫描中...");
            }

            @Override
            public void onSearchStopped() {
            }

            @Override
            public void onSearchCanceled() {
            }
        });
    }

    /**
     * Codes with no case, such as COMMIT_CODE_SUCCEED or COMMIT_CODE_ERR_DEVICE_NO_SUPPORT, return
     * the empty string; for example, 20 gives the invalid-MAC message and 23 gives "".
     */
    public static String getCodeMsg(final int code) {
        String msg = "";
        switch (code) {
            case CommitListener.COMMIT_CODE_ERR_TIMED_OUT:
                msg = "命令执行超时";
                break;
            case CommitListener.COMMIT_CODE_ERR_FAIL:
                msg = "命令执行失败";
                break;
            case CommitListener.COMMIT_CODE_ERR_CONNECT:
                msg = "连接异常";
                break;
            case CommitListener.COMMIT_CODE_ERR_SECRET_KEY:
                msg = "密钥错误";
                break;
            case CommitListener.COMMIT_CODE_ERR_PASSWORD:
                msg = "密码错误";
                break;
            case CommitListener.COMMIT_CODE_ERR_AWAIT:
                msg = "寻车指令已发送 稍后再尝试";
                break;
            case CommitListener.COMMIT_CODE_ERR_ADDRESS:
                msg = "mac地址不合法";
                break;
            case CommitListener.COMMIT_CODE_ERR_SUPPORT:
                msg = "手机蓝牙不支持";
                break;
            case CommitListener.COMMIT_CODE_ERR_OPEN_BLUE:
                msg = "蓝牙打开失败";
                break;
        }
        return msg;
    }

}
