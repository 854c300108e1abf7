/*
 * Runs the network jobs in NET mode against a local gateway holding one car, and the fuel and
 * power calls through NetCommitRequest itself. The tests check codes, bracketed messages, decoded
 * state and the hosts the gateway recorded. Expected codes are -3 for a refused request, -4 for an
 * unreachable gateway and -5 for a reply that is not JSON. An open or close the state does not
 * confirm gives -13 or -11. setUp and tearDown give each test a new gateway, so car state and
 * recorded hosts never carry over.
 */
package com.lorvalix.sharecar.net;

import static com.lorvalix.sharecar.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorvalix.sharecar.SdkTestSupport;
import com.lorvalix.sharecar.SdkTestSupport.Answer;
import com.lorvalix.sharecar.UShareCar;
import com.lorvalix.sharecar.commit.CommitManager;
import com.lorvalix.sharecar.commit.ICommitRequest;
import com.lorvalix.sharecar.vo.ResponseCarState;
import com.lorvalix.stubs.CarGateway;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The network jobs through CommitManager.build(COMMAND_MODE_NET), against the gateway stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class NetJobsTest {

    private static final String MAC = "C0:00:00:00:00:01";
    /**
     * Platform-default bytes, which match the password the car is added with in setUp.
     */
    private static final byte[] PASSWORD = "123456".getBytes();

    private final ICommitRequest net = CommitManager.build(CommitManager.COMMAND_MODE_NET);
    private CarGateway gateway;
    private CarGateway.Car car;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.startApp();
        // startGateway points the JVM's HTTP proxy at the local gateway, so requests to the real
        // hosts arrive there and their host names are recorded.
        gateway = SdkTestSupport.startGateway();
        car = gateway.addCar(MAC, "123456");
    }

    @After
    public void tearDown() {
        gateway.stop();
    }

    /**
     * The fuel jobs are not part of ICommitRequest, so they go through NetCommitRequest directly.
     * Names other than the five listed run getCarState.
     */
    private Answer call(String job, byte[] password) throws InterruptedException {
        Answer answer = new Answer();
        if (job.equals("find")) {
            net.findCar("BT", MAC, password, answer);
        } else if (job.equals("open")) {
            net.openLock("BT", MAC, password, answer);
        } else if (job.equals("close")) {
            net.closeLock("BT", MAC, password, answer);
        } else if (job.equals("fuelOn")) {
            NetCommitRequest.getInstance().openFuelElec("BT", MAC, password, answer);
        } else if (job.equals("fuelOff")) {
            NetCommitRequest.getInstance().closeFuelElec("BT", MAC, password, answer);
        } else {
            net.getCarState("BT", MAC, password, answer);
        }
        return await(answer);
    }

    private Answer call(String job) throws InterruptedException {
        return call(job, PASSWORD);
    }

    @Test
    public void findCar() throws Exception {
        Answer answer = call("find");
        assertEquals(answer.msg, 0, answer.code);
        assertEquals("[网络]寻车成功", answer.msg);
        assertEquals(1, car.horns);
    }

    @Test
    public void openLockIsConfirmedByTheCarStateOrGivesMinus13() throws Exception {
        Answer answer = call("open");
        assertEquals(answer.msg, 0, answer.code);
        assertFalse(((ResponseCarState) answer.object).lockClose);

        // The car is locked and ignores commands. The open is sent once and the state is queried
        // three times before -13, so the host count rises by four.
        car.locked = true;
        car.acts = false;
        int before = gateway.hosts.size();
        answer = call("open");
        assertEquals(-13, answer.code);
        assertTrue(((ResponseCarState) answer.object).lockClose);
        assertEquals("the command and three state queries", 4, gateway.hosts.size() - before);
    }

    @Test
    public void closeLockIsConfirmedAndAnOpenDoorGivesMinus11() throws Exception {
        car.locked = false;
        Answer answer = call("close");
        assertEquals(answer.msg, 0, answer.code);
        assertTrue(((ResponseCarState) answer.object).lockClose);

        car.locked = false;
        // Index 3 shows up as the left-back door in the -11 answer.
        car.doorOpen[3] = true;
        answer = call("close");
        assertEquals(-11, answer.code);
        assertFalse(((ResponseCarState) answer.object).lbDoorClose);
    }

    @Test
    public void carStateHasTheDoorsAndThePositionFromOriginalData() throws Exception {
        car.locked = false;
        // Two doors are open, and the asserts show one of them as the right-front door.
        car.doorOpen[2] = true;
        car.doorOpen[5] = true;
        Answer answer = call("state");
        assertEquals(answer.msg, 0, answer.code);
        ResponseCarState state = (ResponseCarState) answer.object;
        assertFalse(state.lockClose);
        assertFalse(state.rfDoorClose);
        assertTrue(state.lfDoorClose);
        assertFalse(state.doorClose);
        assertFalse(state.trunkClose);
        // The position comes from the gateway reply's original data, as strings.
        assertEquals("116.397128", state.longitude);
        assertEquals("39.916527", state.latitude);
    }

    @Test
    public void fuelAndPowerAreTurnedOnAndOffAsIgnitionStatusConfirms() throws Exception {
        // Fuel-on must turn the car's ignition on and report oil open, and fuel-off must do the
        // reverse.
        Answer answer = call("fuelOn");
        assertEquals(answer.msg, 0, answer.code);
        assertTrue(car.ignition);
        assertFalse(((ResponseCarState) answer.object).oilClose);

        answer = call("fuelOff");
        assertEquals(answer.msg, 0, answer.code);
        assertFalse(car.ignition);
        assertTrue(((ResponseCarState) answer.object).oilClose);
    }

    @Test
    public void setEnvPicksTheGateway() throws Exception {
        // Each environment sends to its own host, in order: dev, pre, then production without a
        // port.
        int[] envs = {UShareCar.ENV_DEV, UShareCar.ENV_PRE, UShareCar.ENV_PRO};
        for (int env : envs) {
            UShareCar.setEnv(env);
            call("find");
        }
        assertEquals(Arrays.asList("api-test.example:8000", "api-pre.example:8000", "api.example"), gateway.hosts);
    }

    @Test
    public void theGatewaySayingNoGivesMinus3AndItsMessage() throws Exception {
        // The gateway refuses a wrong password: -3 with its message behind the [网络] prefix.
        Answer answer = call("find", "000000".getBytes());
        assertEquals(-3, answer.code);
        assertEquals("[网络]密码错误", answer.msg);
    }

    @Test
    public void aReplyThatIsNotJsonGivesMinus5() throws Exception {
        // Garbled replies give -5 for both find and state. The state job still returns a state
        // object, here showing the lock closed.
        gateway.garbled = true;
        assertEquals(-5, call("find").code);
        Answer answer = call("state");
        assertEquals(-5, answer.code);
        assertTrue(((ResponseCarState) answer.object).lockClose);
    }

    @Test
    public void anUnreachableGatewayGivesMinus4() throws Exception {
        // With the gateway stopped the connection fails, giving -4 and a message without the [网络]
        // prefix.
        gateway.stop();
        Answer answer = call("find");
        assertEquals(-4, answer.code);
        assertEquals("网络异常", answer.msg);
    }
}
