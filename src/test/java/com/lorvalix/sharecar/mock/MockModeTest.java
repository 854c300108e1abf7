/*
 * With MockManager's mode on, a BLE openLock to an address where no unit runs is answered from
 * values set on MockManager. Code 0 returns a ResponseCarState built from its lock and door flags.
 * A failing code returns that BleResultCode's message.
 */
package com.lorvalix.sharecar.mock;

import static com.lorvalix.sharecar.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorvalix.sharecar.SdkTestSupport;
import com.lorvalix.sharecar.SdkTestSupport.Answer;
import com.lorvalix.sharecar.ble.BleResultCode;
import com.lorvalix.sharecar.commit.CommitManager;
import com.lorvalix.sharecar.vo.ResponseCarState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Mock mode answers the Bluetooth calls from MockManager, with no car present.
 */
@RunWith(RobolectricTestRunner.class)
public class MockModeTest {

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.startApp();
        // This must come after startApp, which turns mock mode off.
        MockManager.getInstance().setModel(true);
    }

    private Answer openLock() throws InterruptedException {
        Answer answer = new Answer();
        CommitManager.build(CommitManager.COMMAND_MODE_BLE).openLock("BT", "C0:00:00:00:00:01", "123456".getBytes(), answer);
        return await(answer);
    }

    @Test
    public void openLockAnswersWithMockManagersStateOrItsFailingCode() throws Exception {
        // Code 0 means success, and the flags set next fill the returned state.
        MockManager.getInstance().setCode(0);
        MockManager.getInstance().setLockClose(false);
        MockManager.getInstance().setDoorClose(true);
        Answer answer = openLock();
        assertEquals(0, answer.code);
        ResponseCarState state = (ResponseCarState) answer.object;
        assertFalse(state.lockClose);
        assertTrue(state.doorClose);

        // The password error code makes the call fail with -23 and that code's message.
        MockManager.getInstance().setCode(BleResultCode.ERR_PASSWORD.getCode());
        answer = openLock();
        assertEquals(-23, answer.code);
        assertEquals(BleResultCode.ERR_PASSWORD.getMsg(), answer.msg);
    }
}
