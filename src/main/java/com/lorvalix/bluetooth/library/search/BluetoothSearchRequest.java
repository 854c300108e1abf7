package com.lorvalix.bluetooth.library.search;

/**
 * A search of {@code times} rounds, each an LE scan of {@code duration} milliseconds.
 */
public class BluetoothSearchRequest {

    private final int duration;
    private final int times;

    /**
     * duration is in milliseconds. times of 0 or less still gives one round.
     */
    public BluetoothSearchRequest(int duration, int times) {
        this.duration = duration;
        this.times = times;
    }

    public int getDuration() {
        return duration;
    }

    public int getTimes() {
        return times;
    }
}
