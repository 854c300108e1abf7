/*
 * Holds one shared Bluetooth client for the whole SDK, built on first use and reused by every send
 * manager and disconnect call. getClient creates it with double-checked locking over the volatile
 * field. The first creation also registers a Bluetooth state listener. startSearchBlue starts an
 * LE device search whose callbacks record nothing.
 */
package com.lorvalix.sharecar.manager;

import com.lorvalix.bluetooth.library.BluetoothClient;
import com.lorvalix.bluetooth.library.BluetoothContext;
import com.lorvalix.bluetooth.library.connect.listener.BluetoothStateListener;
import com.lorvalix.bluetooth.library.search.SearchRequest;
import com.lorvalix.bluetooth.library.search.SearchResult;
import com.lorvalix.bluetooth.library.search.response.SearchResponse;

public class BlueClientManager {

    /**
     * Shared client, created lazily by getClient; volatile, so a thread reading it outside the
     * lock sees it whole.
     */
    private static volatile BluetoothClient mClient;

    /**
     * Returns the same instance to all threads; the inner null check stops two threads that both
     * saw null from each building a client.
     */
    public static BluetoothClient getClient() {
        if (mClient == null) {
            synchronized (BlueClientManager.class) {
                if (mClient == null) {
                    mClient = new BluetoothClient(BluetoothContext.get());
                    // Runs after mClient is set, so the getClient call inside init returns this
                    // new client instead of creating another; the lock is reentrant for the same
                    // thread.
                    init();

                }
            }
        }
        return mClient;
    }

    private static void init() {
        BluetoothStateListener mBluetoothStateListener = new BluetoothStateListener() {
            @Override
            public void onBluetoothStateChanged(boolean openOrClosed) {
            }
        };
        getClient().registerBluetoothStateListener(mBluetoothStateListener);
    }

    public static void startSearchBlue() {
        SearchRequest request = new SearchRequest.Builder()
                .searchBluetoothLeDevice(3000, 2).build();
        getClient().search(request, new SearchResponse() {
            @Override
            public void onSearchStarted() {
            }

            @Override
            public void onDeviceFounded(SearchResult device) {
            }

            @Override
            public void onSearchStopped() {
            }

            @Override
            public void onSearchCanceled() {
            }
        });
    }

}
