/*
 * Runs the find, open, close and state jobs through the BLE commit request against one unit of
 * each type. Each test checks both the answer and the unit's resulting state. The units() and
 * password() helpers are shared with the other BLE tests. The -13 and -11 cases show that open and
 * close are judged by a state read after the command, not by the command's reply alone.
 */
package com.lorvalix.sharecar.ble;

import static com.lorvalix.sharecar.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorvalix.sharecar.SdkTestSupport;
import com.lorvalix.sharecar.SdkTestSupport.Answer;
import com.lorvalix.sharecar.commit.CommitManager;
import com.lorvalix.sharecar.commit.ICommitRequest;
import com.lorvalix.sharecar.vo.ResponseCarState;
import com.lorvalix.stubs.CarUnit;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The Bluetooth jobs through CommitManager.build(COMMAND_MODE_BLE), against each unit type.
 */
@RunWith(RobolectricTestRunner.class)
public class BleJobsTest {

    /**
     * CommitManager returns a shared request object, so one field is enough.
     */
    private final ICommitRequest ble = CommitManager.build(CommitManager.COMMAND_MODE_BLE);

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.startApp();
    }

    /** One started unit of each type, BT, V50 and BJ. */
    static CarUnit[] units() throws Exception {
        // The BT and V50 units get a six-digit password, and the BJ unit carries a private key
        // that password() reads back.
        CarUnit[] units = {
                CarUnit.aes(CarUnit.Type.BT, "C0:00:00:00:00:01", "123456"),
                CarUnit.aes(CarUnit.Type.V50, "C0:00:00:00:00:02", "654321"),
                CarUnit.bj("C0:00:00:00:00:03")};
        // Each unit is started so that it can be found and connected.
        for (CarUnit unit : units) {
            unit.start();
        }
        return units;
    }

    static byte[] password(CarUnit unit) {
        // This must match units(): a BJ unit uses its private key string, BT uses 123456 and V50
        // uses 654321.
        String password = unit.type == CarUnit.Type.BJ ? unit.getPrivateKey()
                : unit.type == CarUnit.Type.BT ? "123456" : "654321";
        return password.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Maps a job name to an ICommitRequest call; any name other than find, open or close runs
     * getCarState.
     */
    private Answer call(String job, CarUnit unit) throws InterruptedException {
        Answer answer = new Answer();
        String type = unit.type.name();
        if (job.equals("find")) {
            ble.findCar(type, unit.mac, password(unit), answer);
        } else if (job.equals("open")) {
            ble.openLock(type, unit.mac, password(unit), answer);
        } else if (job.equals("close")) {
            ble.closeLock(type, unit.mac, password(unit), answer);
        } else {
            ble.getCarState(type, unit.mac, password(unit), answer);
        }
        return await(answer);
    }

    @Test
    public void findCarSoundsTheHornOfEachUnitType() throws Exception {
        for (CarUnit unit : units()) {
            Answer answer = call("find", unit);
            assertEquals(unit.type + " " + answer.msg, 0, answer.code);
            // A horn count of exactly one shows the find command reached the unit once.
            assertEquals(unit.type.name(), 1, unit.horns);
        }
    }

    @Test
    public void openLockIsConfirmedByTheCarStateOrGivesMinus13() throws Exception {
        CarUnit[] units = units();
        for (CarUnit unit : units) {
            Answer answer = call("open", unit);
            assertEquals(unit.type + " " + answer.msg, 0, answer.code);
            assertFalse(unit.type.name(), unit.locked);
            assertFalse(unit.type.name(), ((ResponseCarState) answer.object).lockClose);
        }

        // The unit is locked and ignores commands, so the open changes nothing. The job answers
        // -13 together with the state that still shows it locked.
        units[0].locked = true;
        units[0].acts = false;
        Answer answer = call("open", units[0]);
        assertEquals(-13, answer.code);
        assertTrue(((ResponseCarState) answer.object).lockClose);
    }

    @Test
    public void closeLockIsConfirmedAndAnOpenDoorGivesMinus11() throws Exception {
        for (CarUnit unit : units()) {
            unit.locked = false;
            Answer answer = call("close", unit);
            assertEquals(unit.type + " " + answer.msg, 0, answer.code);
            assertTrue(unit.type.name(), ((ResponseCarState) answer.object).lockClose);

            // With a door open, the close still locks the unit, but the job answers -11.
            unit.locked = false;
            unit.doorOpen[0] = true;
            answer = call("close", unit);
            assertEquals(unit.type + " " + answer.msg, -11, answer.code);
            assertTrue(unit.type.name(), unit.locked);
        }
    }

    @Test
    public void carStateIsDecodedForEachUnitType() throws Exception {
        // Sets the same open parts on every unit type and expects them decoded alike. Index 1 of
        // doorOpen and windowOpen shows up as the right-front door and window.
        for (CarUnit unit : units()) {
            unit.locked = false;
            unit.doorOpen[1] = true;
            unit.trunkOpen = true;
            unit.windowOpen[1] = true;
            Answer answer = call("state", unit);
            assertEquals(unit.type + " " + answer.msg, 0, answer.code);
            ResponseCarState state = (ResponseCarState) answer.object;
            String type = unit.type.name();
            assertFalse(type, state.lockClose);
            assertFalse(type, state.rfDoorClose);
            assertTrue(type, state.lfDoorClose);
            assertTrue(type, state.lbDoorClose);
            assertFalse(type, state.doorClose);
            assertFalse(type, state.trunkClose);
            // The window flags are asserted for BT units only.
            if (unit.type == CarUnit.Type.BT) {
                assertTrue(type, state.lfWindowClose);
                assertFalse(type, state.rfWindowClose);
            }
        }
    }
}
