package com.lorvalix.bluetooth.library.search.response;

import com.lorvalix.bluetooth.library.search.SearchResult;

/**
 * Same callback set as BluetoothSearchResponse; it extends that type, so a search helper takes it.
 */
public interface SearchResponse extends BluetoothSearchResponse {

    /**
     * 开始搜索时回调
     */
    void onSearchStarted();

    /**
     * 搜索到新设备时回调
     */
    void onDeviceFounded(SearchResult result);

    /**
     * 搜索结束时回调
     */
    void onSearchStopped();

    /**
     * 当用户手动停止搜索未完成的时候回调
     */
    void onSearchCanceled();
}
