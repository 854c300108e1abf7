package com.lorvalix.example;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.lorvalix.sharecar.UShareCar;
import com.lorvalix.sharecar.commit.CRListener;
import com.lorvalix.sharecar.commit.CommitManager;
import com.lorvalix.sharecar.commit.ICommitRequest;
import com.lorvalix.stubs.CarGateway;
import com.lorvalix.stubs.CarUnit;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/**
 * Plays an app on a whitelisted phone under Robolectric: a BT car unit and the car gateway (both
 * stand-ins) are started, then find car, open lock, car state and close lock run through the
 * default route. Not a test: it prints each answer and asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    private static final String MAC = "C0:00:00:00:00:01";
    private static final String PASSWORD = "123456";

    @Test
    public void run() throws Exception {
        // The phone: a whitelisted model with BLE, Bluetooth on.
        Context context = RuntimeEnvironment.getApplication();
        ShadowBuild.setModel("PLK-AL10");
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter.getDefaultAdapter().enable();

        // The car: its BT unit, and the gateway reached through the JVM's proxy settings.
        CarUnit.aes(CarUnit.Type.BT, MAC, PASSWORD).start();
        CarGateway gateway = new CarGateway("AES_KEY_PLACEHOLDER");
        gateway.addCar(MAC, PASSWORD);
        // HttpURLConnection reads these system properties, so the app's plain HTTP requests go to
        // the local gateway whatever host they name. They must be set before the first request.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(gateway.port()));

        // The app.
        UShareCar.init(context);
        ICommitRequest request = CommitManager.build(CommitManager.COMMAND_MODE_BLE_NET);
        String[] jobs = {"findCar", "openLock", "getCarState", "closeLock"};
        for (String job : jobs) {
            Printer printer = new Printer(job);
            if (job.equals("findCar")) {
                // getBytes uses the platform charset; for these ASCII digits that gives the same
                // bytes in any common charset.
                request.findCar("BT", MAC, PASSWORD.getBytes(), printer);
            } else if (job.equals("openLock")) {
                request.openLock("BT", MAC, PASSWORD.getBytes(), printer);
            } else if (job.equals("getCarState")) {
                request.getCarState("BT", MAC, PASSWORD.getBytes(), printer);
            } else {
                request.closeLock("BT", MAC, PASSWORD.getBytes(), printer);
            }
            // There is no overall limit: the loop ends only when the listener is called, so each
            // job finishes before the next one starts.
            while (!printer.done) {
                // Robolectric runs main-looper work only when idled. Advancing the clock 100 ms
                // per turn also lets delayed timeouts fire, e.g. a 5000 ms timer after 50 turns.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                // Gives background threads, such as the HTTP thread, time to post their answers.
                Thread.sleep(3);
            }
        }
        gateway.stop();
    }

    private static class Printer implements CRListener {
        private final String job;
        private boolean done;

        Printer(String job) {
            this.job = job;
        }

        @Override
        public void result(int resultCode, String msg, Object object) {
            System.out.println(job + ": code=" + resultCode + " msg=" + msg);
            // String results are not printed as state.
            if (object != null && !(object instanceof String)) {
                System.out.println("  state: " + object.toString().replace("\n", " / "));
            }
            done = true;
        }
    }
}
