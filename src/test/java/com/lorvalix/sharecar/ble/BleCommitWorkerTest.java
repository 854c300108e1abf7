/*
 * Drives BleCommitWorker directly against simulated BT, V50 and BJ units. Its two listener kinds
 * are adapted to an Answer so that SdkTestSupport.await can wait on them. Each test starts from
 * startApp, so connection state is reset between tests. Results are read from the answer, from
 * BleClientManager's client connection status and from the unit's own lock flag.
 */
package com.lorvalix.sharecar.ble;

import static com.lorvalix.sharecar.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothProfile;

import com.lorvalix.sharecar.SdkTestSupport;
import com.lorvalix.sharecar.SdkTestSupport.Answer;
import com.lorvalix.sharecar.vo.ResponseCarState;
import com.lorvalix.stubs.CarUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * BleCommitWorker called directly, as an app may.
 */
@RunWith(RobolectricTestRunner.class)
public class BleCommitWorkerTest {

    /**
     * Runs before each test because the SDK singletons and the client outlive a single test.
     */
    @Before
    public void setUp() throws Exception {
        SdkTestSupport.startApp();
    }

    /** Passes a BleCommitListener's answer on as a CRListener's. */
    private static BleCommitListener listener(final Answer answer) {
        // Success becomes code 0 with no message; failure becomes the BleResultCode's code and
        // message, with the code object as the answer's object.
        return new BleCommitListener() {
            @Override
            public void success() {
                answer.result(0, null, null);
            }

            @Override
            public void fail(BleResultCode code) {
                answer.result(code.getCode(), code.getMsg(), code);
            }
        };
    }

    /**
     * Same mapping for car-state jobs. Success carries the ResponseCarState as the object, and the
     * raw bytes passed with a failure are dropped.
     */
    private static BleCommitCarStateListener stateListener(final Answer answer) {
        return new BleCommitCarStateListener() {
            @Override
            public void succeed(ResponseCarState data) {
                answer.result(0, null, data);
            }

            @Override
            public void fail(BleResultCode code, byte[] bytes) {
                answer.result(code.getCode(), code.getMsg(), code);
            }
        };
    }

    /**
     * Asks the shared client for the connection state of the unit's address, to compare with
     * BluetoothProfile constants.
     */
    private static int status(CarUnit unit) {
        return BleClientManager.getClient().getConnectStatus(unit.mac);
    }

    @Test
    public void connectThenDisconnectButABjUnitOnMiuiStaysConnected() throws Exception {
        // Connects all three units in turn, and each must be connected before any disconnect is
        // checked.
        CarUnit[] units = BleJobsTest.units();
        for (CarUnit unit : units) {
            Answer answer = new Answer();
            BleCommitWorker.connect(unit.type.name(), unit.mac, listener(answer));
            await(answer);
            assertEquals(unit.type + " " + answer.msg, 0, answer.code);
            assertEquals(BluetoothProfile.STATE_CONNECTED, status(unit));
        }

        BleCommitWorker.disconnect("BT", units[0].mac);
        assertEquals(BluetoothProfile.STATE_DISCONNECTED, status(units[0]));

        // With the MIUI property set, disconnecting a BJ unit is expected to leave it connected,
        // while the BT disconnect above went through.
        ShadowSystemProperties.override("ro.miui.ui.version.name", "V125");
        BleCommitWorker.disconnect("BJ", units[2].mac);
        assertEquals(BluetoothProfile.STATE_CONNECTED, status(units[2]));

        // An empty property makes isMimu false, so the same BJ disconnect now takes effect.
        ShadowSystemProperties.override("ro.miui.ui.version.name", "");
        BleCommitWorker.disconnect("BJ", units[2].mac);
        assertEquals(BluetoothProfile.STATE_DISCONNECTED, status(units[2]));
    }

    @Test
    public void openLockConfirmAnswersWithTheStateAfterOpening() throws Exception {
        // Index 1 of units() is the V50 unit.
        CarUnit unit = BleJobsTest.units()[1];
        Answer answer = new Answer();
        BleCommitWorker.openLockConfirm("V50", unit.mac, BleJobsTest.password(unit), stateListener(answer));
        await(answer);
        assertEquals(answer.msg, 0, answer.code);
        assertFalse(((ResponseCarState) answer.object).lockClose);
        // Both the reported state and the unit's own flag must show the lock open.
        assertFalse(unit.locked);
    }

    @Test
    public void closeLockConfirmAnswersWithTheStateEvenWhenTheCommandFails() throws Exception {
        CarUnit unit = BleJobsTest.units()[0];
        // The unit starts open, so the wrong-password attempt has a state to leave unchanged.
        unit.locked = false;
        Answer answer = new Answer();
        // A wrong password still answers 0, because closeLockConfirm reports the queried state.
        // Only the state's lockClose shows that the close failed.
        BleCommitWorker.closeLockConfirm("BT", unit.mac, "000000".getBytes(), stateListener(answer));
        await(answer);
        assertEquals(answer.msg, 0, answer.code);
        assertFalse("a wrong password leaves the car open", ((ResponseCarState) answer.object).lockClose);

        answer = new Answer();
        BleCommitWorker.closeLockConfirm("BT", unit.mac, BleJobsTest.password(unit), stateListener(answer));
        await(answer);
        assertTrue(((ResponseCarState) answer.object).lockClose);
        assertTrue(unit.locked);
    }
}
