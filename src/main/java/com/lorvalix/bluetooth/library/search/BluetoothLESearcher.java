/*
 * Runs a search as back-to-back LE scan rounds timed on the main looper. startSearch cancels any
 * running search, then each round starts a scan and posts mRoundEnd after the duration. mRoundEnd
 * stops the scan and either starts the next round or ends with onSearchStopped, while stopSearch
 * ends early with onSearchCanceled. Only one search runs at a time, and mResponse is non-null
 * exactly while one does.
 */
package com.lorvalix.bluetooth.library.search;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import com.lorvalix.bluetooth.library.search.response.BluetoothSearchResponse;
import com.lorvalix.bluetooth.library.search.uble.UBluetoothAdapter;

/**
 * Runs a search as LE scans, one round after another; each device found is kept in
 * UBluetoothAdapter and reported on the main thread.
 */
public class BluetoothLESearcher implements IBluetoothSearchHelper {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private BluetoothSearchResponse mResponse;
    private BluetoothLeScanner mScanner;
    private int mDuration;
    private int mRoundsLeft;

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            final BluetoothDevice device = result.getDevice();
            // The device is stored on the scanner's callback thread before posting, even if the
            // search ends in between.
            UBluetoothAdapter.getDefaultAdapter().setLocalDevice(device.getAddress(), device);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A result that arrives after the search has ended is stored but not reported.
                    if (mResponse != null) {
                        mResponse.onDeviceFounded(new SearchResult(device));
                    }
                }
            });
        }
    };

    private final Runnable mRoundEnd = new Runnable() {
        @Override
        public void run() {
            stopScan();
            // With getTimes 3, startRound leaves 2, then 1, then 0, so three rounds run; a times
            // of 0 or less still runs one round.
            if (mRoundsLeft > 0) {
                startRound();
            } else {
                BluetoothSearchResponse response = mResponse;
                mResponse = null;
                response.onSearchStopped();
            }
        }
    };

    @Override
    public void startSearch(BluetoothSearchRequest request, BluetoothSearchResponse response) {
        stopSearch();
        mResponse = response;
        mDuration = request.getDuration();
        mRoundsLeft = request.getTimes();
        response.onSearchStarted();
        startRound();
    }

    private void startRound() {
        mRoundsLeft--;
        mScanner = UBluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        // Without a scanner the round makes no scan but still ends after its duration.
        if (mScanner != null) {
            mScanner.startScan(mScanCallback);
        }
        mHandler.postDelayed(mRoundEnd, mDuration);
    }

    private void stopScan() {
        if (mScanner != null) {
            mScanner.stopScan(mScanCallback);
            mScanner = null;
        }
    }

    @Override
    public void stopSearch() {
        // No search is running, so no callback is made.
        if (mResponse == null) {
            return;
        }
        mHandler.removeCallbacks(mRoundEnd);
        stopScan();
        BluetoothSearchResponse response = mResponse;
        mResponse = null;
        response.onSearchCanceled();
    }
}
