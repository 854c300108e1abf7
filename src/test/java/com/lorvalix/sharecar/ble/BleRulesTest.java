/*
 * Checks the error rules under the BLE jobs: Bluetooth switching, missing BLE support, scan and
 * connect failures, wrong passwords, repeated BT finds, concurrent requests, key confirmation,
 * reply parsing and unknown unit types. Most tests use the started BT unit from setUp and findCar
 * as the probe. The last test calls UBleUtils directly and checks which devices UBluetoothAdapter
 * returns after a scan.
 */
package com.lorvalix.sharecar.ble;

import static com.lorvalix.sharecar.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;

import com.lorvalix.bluetooth.library.search.uble.UBluetoothAdapter;
import com.lorvalix.sharecar.SdkTestSupport;
import com.lorvalix.sharecar.SdkTestSupport.Answer;
import com.lorvalix.sharecar.ble.bt.BTResponse;
import com.lorvalix.sharecar.ble.bv50.V50Response;
import com.lorvalix.sharecar.commit.CommitManager;
import com.lorvalix.sharecar.commit.ICommitRequest;
import com.lorvalix.stubs.CarUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules that the Bluetooth jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class BleRulesTest {

    private final ICommitRequest ble = CommitManager.build(CommitManager.COMMAND_MODE_BLE);
    private CarUnit bt;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.startApp();
        // Only the BT unit is kept, but units() starts all three, so the V50 unit is also
        // reachable in each test.
        bt = BleJobsTest.units()[0];
    }

    /**
     * The password goes in as platform-default bytes, which for these ASCII digits are the same as
     * UTF-8.
     */
    private Answer findCar(String unitType, String mac, String password) throws InterruptedException {
        Answer answer = new Answer();
        ble.findCar(unitType, mac, password.getBytes(), answer);
        return await(answer);
    }

    @Test
    public void bluetoothThatIsOffIsTurnedOnButNotForABadMacOrAPhoneWithoutBle() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With Bluetooth off, a malformed address must fail with -12 and leave the adapter off.
        adapter.disable();
        assertEquals(-12, findCar("BT", "not a mac", "123456").code);
        assertFalse(adapter.isEnabled());

        // Without the BLE feature the job fails with -24, and Bluetooth stays off.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertEquals(-24, findCar("BT", bt.mac, "123456").code);
        assertFalse(adapter.isEnabled());

        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // With BLE back and a valid unit, the job turns the adapter on itself and sounds the horn
        // once.
        Answer answer = findCar("BT", bt.mac, "123456");
        assertEquals(answer.msg, 0, answer.code);
        assertTrue(adapter.isEnabled());
        assertEquals(1, bt.horns);
    }

    @Test
    public void aUnitThatNoScanFindsGivesMinus21() throws Exception {
        // No unit answers at this address, so the scan finds nothing. It gives -21 with the
        // no-device message; the timeout below shares this code and differs only in its message.
        Answer answer = findCar("BT", "C0:00:00:00:00:09", "123456");
        assertEquals(-21, answer.code);
        assertEquals(BleResultCode.ERR_CONNECT_NO_DEVICE.getMsg(), answer.msg);
    }

    @Test
    public void aConnectWithNoAnswerIsTriedThreeTimesThenTimesOut() throws Exception {
        // The unit is present but ignores connects. Three GATT objects on the device show the
        // connect was tried three times before the -21 timeout.
        bt.acceptsConnections = false;
        Answer answer = findCar("BT", bt.mac, "123456");
        assertEquals(-21, answer.code);
        assertEquals(BleResultCode.ERR_CONNECT_TIMEOUT.getMsg(), answer.msg);
        assertEquals(3, shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(bt.mac)).getBluetoothGatts().size());
    }

    @Test
    public void aWrongPasswordGivesMinus23() throws Exception {
        // A wrong password fails with -23 and never reaches the horn.
        assertEquals(-23, findCar("BT", bt.mac, "999999").code);
        assertEquals(0, bt.horns);
    }

    @Test
    public void aSecondBtFindCarWithinTenSecondsGivesMinus10() throws Exception {
        // Two BT finds in a row: the second is refused with -10, and the horn count stays at one.
        assertEquals(0, findCar("BT", bt.mac, "123456").code);
        assertEquals(-10, findCar("BT", bt.mac, "123456").code);
        assertEquals(1, bt.horns);
    }

    @Test
    public void aRequestWhileTheUnitIsConnectingFailsAtOnce() throws Exception {
        Answer first = new Answer();
        Answer second = new Answer();
        // Both requests are sent before the looper runs. The second arrives while the first is
        // still connecting and fails at once with -22, and the first then completes normally.
        ble.getCarState("BT", bt.mac, "123456".getBytes(), first);
        ble.getCarState("BT", bt.mac, "123456".getBytes(), second);
        assertEquals(-22, await(second).code);
        assertEquals(0, await(first).code);
    }

    @Test
    public void aBtUnitsKeyConfirmIsFollowedByItsReplyAndAShortTokenFails() throws Exception {
        // With confirmsKey on, the BT unit sends a key-confirm frame before its reply, and the job
        // must wait past it and still succeed.
        bt.confirmsKey = true;
        Answer answer = findCar("BT", bt.mac, "123456");
        assertEquals(answer.msg, 0, answer.code);
        assertEquals(1, bt.horns);

        CarUnit v50 = BleJobsTest.units()[1];
        // A two-byte V50 token is too short: the job fails with -22 before any horn sounds.
        v50.tokenLength = 2;
        assertEquals(-22, findCar("V50", v50.mac, "654321").code);
        assertEquals(0, v50.horns);
    }

    @Test
    public void eachParsedReplyKeepsItsOwnFrame() {
        // Each parse gets its own copy of the frame. Parsing a second, different frame must leave
        // the first results unchanged, so no parsed value may sit in shared state.
        byte[] frame = new byte[16];
        frame[0] = 5;
        frame[1] = 10;
        frame[2] = 1;
        BTResponse bt = BTResponse.parse(frame.clone());
        V50Response v50 = V50Response.parse(frame.clone());
        frame[1] = 2;
        frame[3] = 1;
        BTResponse.parse(frame.clone());
        V50Response.parse(frame.clone());
        // Sign 510 and success must still be the first frame's results.
        assertEquals("510", bt.getSign());
        assertTrue(bt.isSuccess());
        assertEquals("510", v50.getSign());
        assertTrue(v50.isSuccess());
    }

    @Test
    public void anUnknownUnitTypeGivesMinus26() throws Exception {
        // X9 matches no unit type, which gives -26.
        assertEquals(-26, findCar("X9", bt.mac, "123456").code);
    }

    @Test
    public void theAdapterKeepsEachDeviceThatAScanFound() throws Exception {
        // A one-element array lets the anonymous listener set the flag.
        final boolean[] found = new boolean[1];
        UBleUtils.startSearchBlue(bt.mac, new UBleUtils.SearchListener() {
            @Override
            public void searchResult(BleResultCode code) {
                found[0] = code == BleResultCode.SUCCESS;
            }
        });
        // The scan reports on the main looper, and up to ten idle passes give it time to do so.
        for (int i = 0; i < 10 && !found[0]; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        assertTrue(found[0]);
        // After a scan, the adapter returns the same device object the platform adapter holds, and
        // null for an address no scan found.
        assertSame(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(bt.mac),
                UBluetoothAdapter.getDefaultAdapter().getRemoteDevice(bt.mac));
        assertNull(UBluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:00:00:00:00:09"));
        // Parses each two-digit hex pair of the address into a byte, so "C0" at offset 0 becomes
        // 192, stored as (byte) -64. The byte-array lookup must then find the same device.
        byte[] address = new byte[6];
        for (int i = 0; i < 6; i++) {
            address[i] = (byte) Integer.parseInt(bt.mac.substring(i * 3, i * 3 + 2), 16);
        }
        assertSame(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(bt.mac),
                UBluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
    }
}
