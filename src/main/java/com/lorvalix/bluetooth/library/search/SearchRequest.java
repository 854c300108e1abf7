/*
 * Built through its Builder. Fields left unset are 0, which gives one scan round of zero duration
 * in BluetoothLESearcher.
 */
package com.lorvalix.bluetooth.library.search;

public class SearchRequest extends BluetoothSearchRequest {

    private SearchRequest(int duration, int times) {
        super(duration, times);
    }

    public static class Builder {
        private int duration;
        private int times;

        public Builder searchBluetoothLeDevice(int duration, int times) {
            this.duration = duration;
            this.times = times;
            return this;
        }

        public SearchRequest build() {
            return new SearchRequest(duration, times);
        }
    }
}
