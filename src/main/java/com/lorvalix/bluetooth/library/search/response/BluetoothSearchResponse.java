/*
 * Callbacks a search reports to as it starts, finds a device, stops, or is stopped by hand.
 */
package com.lorvalix.bluetooth.library.search.response;

import com.lorvalix.bluetooth.library.search.SearchResult;

public interface BluetoothSearchResponse {

    /**
     * 开始搜索
     */
    void onSearchStarted();

    /**
     * 发现设备
     */
    void onDeviceFounded(SearchResult result);

    /**
     * 停止搜索
     */
    void onSearchStopped();

    /**
     * 手动终止搜索
     */
    void onSearchCanceled();
}
