/*
 * Contract for starting a search from a request, with a response that takes the callbacks, and for
 * stopping it.
 */
package com.lorvalix.bluetooth.library.search;

import com.lorvalix.bluetooth.library.search.response.BluetoothSearchResponse;

public interface IBluetoothSearchHelper {

    void startSearch(BluetoothSearchRequest request, BluetoothSearchResponse response);

    void stopSearch();
}
