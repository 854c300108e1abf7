/*
 * Runs openLock in BLE_NET and NET_BLE modes with one car set up twice: as a BT unit and as a
 * gateway car with the same address and password. Whether the unit was started, the phone model
 * and the whitelist switch decide which route is tried. The answer message joins each tried
 * route's message with an underscore. gateway.hosts records every network request, so an empty
 * list means the network was never used.
 */
package com.lorvalix.sharecar.commit;

import static com.lorvalix.sharecar.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorvalix.sharecar.SdkTestSupport;
import com.lorvalix.sharecar.SdkTestSupport.Answer;
import com.lorvalix.sharecar.UShareCar;
import com.lorvalix.stubs.CarGateway;
import com.lorvalix.stubs.CarUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

/**
 * BLE_NET and NET_BLE with both stand-ins: one car, reachable by its BT unit and by the gateway.
 */
@RunWith(RobolectricTestRunner.class)
public class FallbackRoutesTest {

    private static final String MAC = "C0:00:00:00:00:01";
    private static final String PASSWORD = "123456";

    private CarUnit unit;
    private CarGateway gateway;
    private CarGateway.Car car;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.startApp();
        // This model is the one these tests expect Bluetooth to be tried on; the Pixel 8 set below
        // is not.
        ShadowBuild.setModel("PLK-AL10");
        // The unit is built but not started, so tests that want Bluetooth to work call
        // unit.start() themselves.
        unit = CarUnit.aes(CarUnit.Type.BT, MAC, PASSWORD);
        gateway = SdkTestSupport.startGateway();
        car = gateway.addCar(MAC, PASSWORD);
    }

    @After
    public void tearDown() {
        // Stops this test's gateway, since each setUp starts a new one.
        gateway.stop();
    }

    private Answer openLock(int mode) throws InterruptedException {
        Answer answer = new Answer();
        CommitManager.build(mode).openLock("BT", MAC, PASSWORD.getBytes(), answer);
        return await(answer);
    }

    @Test
    public void bleNetOpensOverBluetoothOnAWhitelistedPhone() throws Exception {
        unit.start();
        Answer answer = openLock(CommitManager.COMMAND_MODE_BLE_NET);
        assertEquals(answer.msg, 0, answer.code);
        assertFalse(unit.locked);
        assertTrue(car.locked);
        // Bluetooth succeeded, so the gateway car stays locked and got no request.
        assertTrue(gateway.hosts.isEmpty());
    }

    @Test
    public void bleNetFallsBackToTheGatewayAndJoinsBothMessages() throws Exception {
        // The unit was never started, so Bluetooth finds no device and the gateway opens the car.
        // The message keeps both parts.
        Answer answer = openLock(CommitManager.COMMAND_MODE_BLE_NET);
        assertEquals(answer.msg, 0, answer.code);
        assertEquals("[蓝牙]未搜索到设备_[网络]查询成功", answer.msg);
        assertFalse(car.locked);
    }

    @Test
    public void bleNetGoesToTheGatewayAloneWhenTheSwitchIsOffOrTheModelIsNotListed() throws Exception {
        unit.start();
        UShareCar.setPhoneWhiteEnabled(false);
        Answer answer = openLock(CommitManager.COMMAND_MODE_BLE_NET);
        assertEquals("[网络]查询成功", answer.msg);

        UShareCar.setPhoneWhiteEnabled(true);
        ShadowBuild.setModel("Pixel 8");
        car.locked = true;
        answer = openLock(CommitManager.COMMAND_MODE_BLE_NET);
        assertEquals("[网络]查询成功", answer.msg);
        assertFalse(car.locked);
        // The started unit stays locked, which shows Bluetooth was skipped for an unlisted model.
        assertTrue("Bluetooth never tried", unit.locked);
    }

    @Test
    public void netBleFallsBackToBluetoothWhenTheGatewayRefuses() throws Exception {
        unit.start();
        // Adding the address again with another password makes the gateway refuse, so NET_BLE
        // moves on to Bluetooth.
        gateway.addCar(MAC, "another password");
        Answer answer = openLock(CommitManager.COMMAND_MODE_NET_BLE);
        assertEquals(answer.msg, 0, answer.code);
        assertEquals("[网络]密码错误_[蓝牙]成功", answer.msg);
        assertFalse(unit.locked);
    }
}
