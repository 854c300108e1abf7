package com.lorvalix.sharecar.mock;

import com.lorvalix.sharecar.ble.BleCommitCarStateListener;
import com.lorvalix.sharecar.ble.BleCommitListener;

public class MockHelper {

    /**
     * Returns true only while mock mode is on.
     */
    public static boolean mockCarState(BleCommitCarStateListener listener) {

        if (MockManager.getInstance().getModel() == true) {
            return true;
        }
        return false;
    }

    /**
     * Returns true only while mock mode is on; otherwise returns false.
     */
    public static boolean mock(BleCommitListener listener) {

        if (MockManager.getInstance().getModel() == true) {
            return true;
        }
        return false;
    }
}
