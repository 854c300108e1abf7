package com.lorvalix.sharecar.mock;

import com.lorvalix.sharecar.ble.BleCommitCarStateListener;
import com.lorvalix.sharecar.ble.BleCommitListener;
import com.lorvalix.sharecar.ble.BleResultCode;
import com.lorvalix.sharecar.vo.ResponseCarState;

public class MockHelper {

    /**
     * While mock mode is on, answers with MockManager's code, and on success with its lock and door
     * state, then returns true; otherwise returns false.
     */
    public static boolean mockCarState(BleCommitCarStateListener listener) {

        if (MockManager.getInstance().getModel()) {
            MockManager mock = MockManager.getInstance();
            if (mock.getCode() != BleResultCode.SUCCESS.getCode()) {
                listener.fail(resultCode(mock.getCode()), null);
            } else {
                ResponseCarState responseCarState = new ResponseCarState();
                responseCarState.lockClose = mock.getLockClose();
                responseCarState.doorClose = mock.getDoorClose();
                listener.succeed(responseCarState);
            }
            return true;
        }
        return false;
    }

    /**
     * While mock mode is on, answers with MockManager's code and returns true; otherwise returns
     * false.
     */
    public static boolean mock(BleCommitListener listener) {

        if (MockManager.getInstance().getModel()) {
            int code = MockManager.getInstance().getCode();
            if (code != BleResultCode.SUCCESS.getCode()) {
                listener.fail(resultCode(code));
            } else {
                listener.success();
            }
            return true;
        }
        return false;
    }

    /**
     * The BleResultCode that carries the code; ERR_FAIL for a code that none carries.
     */
    private static BleResultCode resultCode(int code) {
        for (BleResultCode resultCode : BleResultCode.values()) {
            if (resultCode.getCode() == code) {
                return resultCode;
            }
        }
        return BleResultCode.ERR_FAIL;
    }
}
