package com.lorvalix.sharecar;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.lorvalix.bluetooth.library.search.uble.UBluetoothAdapter;
import com.lorvalix.sharecar.ble.BleClientManager;
import com.lorvalix.sharecar.ble.bj.BJSendManager;
import com.lorvalix.sharecar.ble.bt.BTSendManager;
import com.lorvalix.sharecar.ble.bv50.V50SendManager;
import com.lorvalix.sharecar.commit.CRListener;
import com.lorvalix.sharecar.mock.MockManager;
import com.lorvalix.stubs.CarGateway;

import java.lang.reflect.Field;
import java.time.Duration;

import org.robolectric.RuntimeEnvironment;

/**
 * Puts the SDK's singletons, which outlive a test, into the state an app starts from, and runs
 * the main looper until an answer comes.
 */
public final class SdkTestSupport {

    private SdkTestSupport() {
    }

    /** A new app on a BLE phone with Bluetooth on. */
    public static void startApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UShareCar.init(app);
        UShareCar.setEnv(UShareCar.ENV_PRO);
        UShareCar.setPhoneWhiteEnabled(true);
        MockManager.getInstance().setModel(false);
        // The SDK keeps these in statics across tests. They are cleared so that each test builds
        // them again against its own Robolectric adapter and starts with no connection state.
        UBluetoothAdapter.uAdapter = null;
        // mClient is private and static, so reflection is the only way to null it. Without this a
        // test would reuse a client bound to an earlier test's devices.
        Field client = BleClientManager.class.getDeclaredField("mClient");
        client.setAccessible(true);
        client.set(null, null);
        BTSendManager.getInstance().bleState = 0;
        V50SendManager.getInstance().bleState = 0;
        BJSendManager.getInstance().bleState = 0;
        // Without the BLE feature every Bluetooth job answers -24.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Bluetooth starts on; BleRulesTest turns it off to check that a job switches it back on.
        BluetoothAdapter.getDefaultAdapter().enable();
    }

    /** The gateway stand-in, with the JVM's HTTP proxy pointed at it; the key is NetCommitHelper's. */
    public static CarGateway startGateway() throws Exception {
        // The gateway decrypts requests with this key, so it must match the key the SDK uses when
        // it sends them.
        CarGateway gateway = new CarGateway("AES_KEY_PLACEHOLDER");
        // Sending plain HTTP through this proxy brings requests for every env host to the gateway,
        // which records each Host header in gateway.hosts.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(gateway.port()));
        return gateway;
    }

    /** Runs the main looper (its clock too) until the answer comes; threads get real time. */
    public static Answer await(Answer answer) throws InterruptedException {
        // Allows at most 2000 rounds, which is 200 s of looper time and about 6 s of real sleep.
        // Timeouts on the looper clock therefore fire quickly, and the short sleep lets worker
        // threads move on.
        for (int i = 0; i < 2000 && answer.count == 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(3);
        }
        assertTrue("no answer", answer.count > 0);
        return answer;
    }

    /** What a CRListener was told. */
    public static class Answer implements CRListener {
        /**
         * Counts every call; the other fields hold only the last one.
         */
        public int count;
        public int code;
        public String msg;
        public Object object;

        @Override
        public void result(int resultCode, String msg, Object object) {
            count++;
            this.code = resultCode;
            this.msg = msg;
            this.object = object;
        }
    }
}
