/*
 * Drives one device's GATT link as a small state machine on the main looper. connect moves the
 * status from DISCONNECTED to CONNECTING, arms a connect timeout and calls connectGatt. The
 * connected callback then starts service discovery, and only a successful discovery sets CONNECTED
 * and answers the connect response; timeouts retry as the options allow. Requests wait in a FIFO
 * queue with at most one running, each guarded by a 5-second timeout and finished by its GATT
 * callback, and closing the link fails the running and queued ones. GATT callbacks are re-posted
 * to the main thread and dropped when they come from a closed BluetoothGatt.
 */
package com.lorvalix.bluetooth.library.connect;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lorvalix.bluetooth.library.connect.options.BleConnectOptions;
import com.lorvalix.bluetooth.library.connect.response.BleConnectResponse;
import com.lorvalix.bluetooth.library.connect.response.BleNotifyResponse;
import com.lorvalix.bluetooth.library.connect.response.BleReadResponse;
import com.lorvalix.bluetooth.library.connect.response.BleWriteResponse;
import com.lorvalix.bluetooth.library.model.BleGattProfile;
import com.lorvalix.bluetooth.library.utils.BluetoothLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * The GATT link to one device. It connects and discovers the services as the options say, then
 * runs the requests one at a time, in the order asked. Every GATT callback is handled, and every
 * answer given, on the main thread.
 */
public class BleConnectWorker extends BluetoothGattCallback {

    /**
     * These codes go to every response here: 0 for success, -1 for any refusal or failed GATT
     * status, and -7 for a timeout.
     */
    public static final int CODE_SUCCESS = 0;
    public static final int CODE_FAIL = -1;
    public static final int CODE_TIMEOUT = -7;

    /**
     * Milliseconds that each queued request may run before it is failed with CODE_TIMEOUT.
     */
    private static final long REQUEST_TIMEOUT = 5000;
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context mContext;
    private final BluetoothDevice mDevice;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Null whenever the link is closed. post compares each callback's gatt against it to drop
     * stale callbacks.
     */
    private BluetoothGatt mGatt;
    /**
     * Becomes CONNECTED only after services are discovered, so requests made during discovery
     * still fail.
     */
    private int mStatus = BluetoothProfile.STATE_DISCONNECTED;

    private BleConnectOptions mOptions;
    /**
     * Non-null only while a connect is unanswered. connectDone clears it so the caller is answered
     * at most once.
     */
    private BleConnectResponse mConnectResponse;
    /**
     * Retries used so far. Each connect resets both counts, and each count is compared with its
     * option.
     */
    private int mConnectTries;
    private int mDiscoverTries;

    private final LinkedList<Request> mRequests = new LinkedList<>();
    private Request mCurrent;
    /**
     * Holds notify requests whose descriptor write succeeded. It is matched against changed
     * characteristics and emptied whenever the link closes.
     */
    private final List<Request> mNotifyListeners = new ArrayList<>();

    private final Runnable mConnectTimeout = new Runnable() {
        @Override
        public void run() {
            BluetoothLog.v("connect timeout " + mDevice.getAddress());
            // Closing first drops the old BluetoothGatt, so any late callback from it is ignored
            // by post.
            closeGatt();
            // With getConnectRetry 2 there are up to three connectGatt calls, each given
            // getConnectTimeout ms, before CODE_TIMEOUT is answered.
            if (mConnectTries < mOptions.getConnectRetry()) {
                mConnectTries++;
                startConnect();
            } else {
                connectDone(CODE_TIMEOUT);
            }
        }
    };

    private final Runnable mDiscoverTimeout = new Runnable() {
        @Override
        public void run() {
            discoverFailed(CODE_TIMEOUT);
        }
    };

    private final Runnable mRequestTimeout = new Runnable() {
        @Override
        public void run() {
            requestDone(CODE_TIMEOUT, null);
        }
    };

    public BleConnectWorker(Context context, BluetoothDevice device) {
        mContext = context;
        mDevice = device;
    }

    public int getStatus() {
        return mStatus;
    }

    public void connect(BleConnectOptions options, final BleConnectResponse response) {
        // An already connected worker ignores the new options and posts success with its current
        // services.
        if (mStatus == BluetoothProfile.STATE_CONNECTED) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    response.onResponse(CODE_SUCCESS, new BleGattProfile(mGatt.getServices()));
                }
            });
            return;
        }
        // In any other state, including one already connecting, the options and response are
        // stored and a fresh connect starts with both retry counts at zero.
        mOptions = options;
        mConnectResponse = response;
        mConnectTries = 0;
        mDiscoverTries = 0;
        startConnect();
    }

    private void startConnect() {
        mStatus = BluetoothProfile.STATE_CONNECTING;
        // The timeout is armed before connectGatt, which is called with autoConnect false and the
        // LE transport.
        mHandler.postDelayed(mConnectTimeout, mOptions.getConnectTimeout());
        mGatt = mDevice.connectGatt(mContext, false, this, BluetoothDevice.TRANSPORT_LE);
    }

    private void startDiscover() {
        // Each discovery try re-arms the timeout. A false return from discoverServices counts as a
        // failed try at once.
        mHandler.postDelayed(mDiscoverTimeout, mOptions.getServiceDiscoverTimeout());
        if (!mGatt.discoverServices()) {
            discoverFailed(CODE_FAIL);
        }
    }

    private void discoverFailed(int code) {
        // The pending timeout is removed first, so at most one discovery timeout is armed across
        // retries.
        mHandler.removeCallbacks(mDiscoverTimeout);
        // With getServiceDiscoverRetry 1, discovery runs at most twice before the link is closed
        // and the connect is answered with the last code.
        if (mDiscoverTries < mOptions.getServiceDiscoverRetry()) {
            mDiscoverTries++;
            startDiscover();
        } else {
            closeGatt();
            connectDone(code);
        }
    }

    private void connectDone(int code) {
        // The response is taken and cleared before the call, so a second failure path that reaches
        // here answers nothing.
        BleConnectResponse response = mConnectResponse;
        mConnectResponse = null;
        if (response != null) {
            // The profile is built only on success, because every failure path has already closed
            // mGatt and set it to null.
            response.onResponse(code, code == CODE_SUCCESS ? new BleGattProfile(mGatt.getServices()) : null);
        }
    }

    private void closeGatt() {
        mHandler.removeCallbacks(mConnectTimeout);
        mHandler.removeCallbacks(mDiscoverTimeout);
        // The status is set before requests are failed, so nextRequest sees DISCONNECTED and fails
        // each queued request instead of starting it.
        mStatus = BluetoothProfile.STATE_DISCONNECTED;
        if (mGatt != null) {
            mGatt.disconnect();
            mGatt.close();
            mGatt = null;
        }
        // Notification registrations do not survive the link; notify must be asked again after a
        // reconnect.
        mNotifyListeners.clear();
        // Once disconnected, nextRequest fails each waiting request in turn.
        if (mCurrent != null) {
            requestDone(CODE_FAIL, null);
        } else {
            nextRequest();
        }
    }

    public void disconnect() {
        closeGatt();
    }

    public void write(UUID service, UUID character, final byte[] value, final BleWriteResponse response) {
        enqueue(new Request(service, character) {
            @Override
            boolean start(BluetoothGattCharacteristic characteristic) {
                // The value is set on the shared characteristic object. A false return from
                // writeCharacteristic fails the request at once.
                characteristic.setValue(value);
                return mGatt.writeCharacteristic(characteristic);
            }

            @Override
            void respond(int code, byte[] data) {
                response.onResponse(code);
            }
        });
    }

    public void read(UUID service, UUID character, final BleReadResponse response) {
        enqueue(new Request(service, character) {
            @Override
            boolean start(BluetoothGattCharacteristic characteristic) {
                return mGatt.readCharacteristic(characteristic);
            }

            @Override
            void respond(int code, byte[] data) {
                response.onResponse(code, data);
            }
        });
    }

    public void notify(UUID service, UUID character, final BleNotifyResponse response) {
        enqueue(new Request(service, character) {
            @Override
            boolean start(BluetoothGattCharacteristic characteristic) {
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG);
                // Notifications need the client configuration descriptor. Without it, or if
                // enabling them locally fails, the request fails with CODE_FAIL.
                if (descriptor == null || !mGatt.setCharacteristicNotification(characteristic, true)) {
                    return false;
                }
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                return mGatt.writeDescriptor(descriptor);
            }

            @Override
            void respond(int code, byte[] data) {
                if (code == CODE_SUCCESS) {
                    // The listener is registered only once the descriptor write has succeeded, so
                    // a failed notify never receives changes.
                    mNotifyListeners.add(this);
                }
                response.onResponse(code);
            }

            @Override
            void onNotify(byte[] value) {
                response.onNotify(service, character, value);
            }
        });
    }

    public void clearNotifyListener() {
        mNotifyListeners.clear();
    }

    private void enqueue(Request request) {
        mRequests.add(request);
        // When idle, the start is posted rather than run, so answers never arrive inside the
        // caller's own call. Otherwise requestDone starts the new request after the running one.
        if (mCurrent == null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    nextRequest();
                }
            });
        }
    }

    private void nextRequest() {
        // Extra posted starts, and calls made while a request runs, return here, which keeps one
        // request in flight.
        if (mCurrent != null || mRequests.isEmpty()) {
            return;
        }
        mCurrent = mRequests.poll();
        // The lookup happens only when CONNECTED. Otherwise the service and characteristic stay
        // null and the request fails.
        BluetoothGattService service = mStatus == BluetoothProfile.STATE_CONNECTED
                ? mGatt.getService(mCurrent.service) : null;
        BluetoothGattCharacteristic characteristic = service == null
                ? null : service.getCharacteristic(mCurrent.character);
        // The timeout is armed before start, so a refused start cancels it in requestDone and a
        // device that never answers gets CODE_TIMEOUT after 5000 ms.
        mHandler.postDelayed(mRequestTimeout, REQUEST_TIMEOUT);
        if (characteristic == null || !mCurrent.start(characteristic)) {
            requestDone(CODE_FAIL, null);
        }
    }

    private void requestDone(int code, byte[] data) {
        mHandler.removeCallbacks(mRequestTimeout);
        Request request = mCurrent;
        // mCurrent is cleared before respond, so a response that queues a new request sees the
        // worker idle, and the queue then moves on.
        mCurrent = null;
        // This is null when a GATT answer arrives with no request running, and then nothing is
        // answered.
        if (request != null) {
            request.respond(code, data);
        }
        nextRequest();
    }

    /**
     * Hands a GATT callback to the main thread; callbacks of an earlier, closed link are dropped.
     */
    private void post(final BluetoothGatt gatt, final Runnable runnable) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // A closed or replaced link leaves mGatt different from gatt, so its callback is
                // discarded.
                if (gatt == mGatt) {
                    runnable.run();
                }
            }
        });
    }

    @Override
    public void onConnectionStateChange(final BluetoothGatt gatt, int status, final int newState) {
        post(gatt, new Runnable() {
            @Override
            public void run() {
                // A connected event outside CONNECTING is ignored, so a repeated callback cannot
                // restart discovery.
                if (newState == BluetoothProfile.STATE_CONNECTED && mStatus == BluetoothProfile.STATE_CONNECTING) {
                    mHandler.removeCallbacks(mConnectTimeout);
                    startDiscover();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // This is read before closeGatt. A drop while connecting fails the connect
                    // with CODE_FAIL and uses no retry, while a later drop only fails the
                    // requests.
                    boolean connecting = mConnectResponse != null;
                    closeGatt();
                    if (connecting) {
                        connectDone(CODE_FAIL);
                    }
                }
            }
        });
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, final int status) {
        post(gatt, new Runnable() {
            @Override
            public void run() {
                // Discovery results that arrive after the connect was already answered are
                // ignored.
                if (mConnectResponse == null) {
                    return;
                }
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    mHandler.removeCallbacks(mDiscoverTimeout);
                    mStatus = BluetoothProfile.STATE_CONNECTED;
                    connectDone(CODE_SUCCESS);
                } else {
                    discoverFailed(CODE_FAIL);
                }
            }
        });
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        answer(gatt, status, null);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // The value is copied on the callback thread before posting, so the bytes handed on don't
        // change if the characteristic is used again.
        answer(gatt, status, copy(characteristic.getValue()));
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        answer(gatt, status, null);
    }

    private void answer(BluetoothGatt gatt, final int status, final byte[] data) {
        post(gatt, new Runnable() {
            @Override
            public void run() {
                // Any GATT status other than GATT_SUCCESS becomes CODE_FAIL; the original status
                // is not passed on.
                requestDone(status == BluetoothGatt.GATT_SUCCESS ? CODE_SUCCESS : CODE_FAIL, data);
            }
        });
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
        final byte[] value = copy(characteristic.getValue());
        post(gatt, new Runnable() {
            @Override
            public void run() {
                // A copy is iterated so a listener may change the list during the loop. Every
                // registration matching both the service and characteristic UUIDs gets the value.
                for (Request listener : new ArrayList<>(mNotifyListeners)) {
                    if (listener.service.equals(characteristic.getService().getUuid())
                            && listener.character.equals(characteristic.getUuid())) {
                        listener.onNotify(value);
                    }
                }
            }
        });
    }

    private static byte[] copy(byte[] value) {
        return value == null ? null : Arrays.copyOf(value, value.length);
    }

    /**
     * A queued GATT operation. start issues it and returns false if it is refused, respond gets
     * the final code and any read data, and onNotify is used only by notify requests.
     */
    private abstract static class Request {
        final UUID service;
        final UUID character;

        Request(UUID service, UUID character) {
            this.service = service;
            this.character = character;
        }

        abstract boolean start(BluetoothGattCharacteristic characteristic);

        abstract void respond(int code, byte[] data);

        void onNotify(byte[] value) {
        }
    }
}
