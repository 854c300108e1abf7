package com.lorvalix.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for a car's Bluetooth unit (a device, not rebuilt here): plays one BT, V50 or BJ unit
 * inside Robolectric's Bluetooth shadows. It advertises, accepts the GATT connection and answers
 * each command by the unit's protocol: AES frames with a token and a password (BT, V50) or RSA
 * commands checked with the public key of the app's private key (BJ). It keeps the car's lock,
 * door and trunk state, which a test may change.
 */
public class CarUnit {

    public enum Type { BT, V50, BJ }

    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final UUID FEE7 = uuid("fee7");
    private static final UUID WRITE_36F5 = uuid("36f5");
    private static final UUID READ_36F6 = uuid("36f6");
    private static final UUID FFE0 = uuid("ffe0");
    private static final UUID FFE1 = uuid("ffe1");
    private static final int BJ_PACKET = 20;

    public final Type type;
    public final String mac;
    private final byte[] password;
    private final byte[] aesKey = new byte[16];
    private PublicKey publicKey;
    private String privateKey;
    private final SecureRandom random = new SecureRandom();
    private byte[] token;
    private byte[] pending;

    /** Car state: true where locked or open. Doors: left front, right front, left rear, right rear. */
    public boolean locked = true;
    public final boolean[] doorOpen = new boolean[4];
    public boolean trunkOpen;
    /** Windows that are down, in the doors' order (BT units report them). */
    public final boolean[] windowOpen = new boolean[4];
    /** How often the unit sounded the horn (find car). */
    public int horns;
    /** False: the unit answers commands but never carries them out. */
    public boolean acts = true;
    /** False: the unit advertises but never completes a connection. */
    public boolean acceptsConnections = true;
    /** True: a BT unit first answers each command with a key confirm frame, then with its reply. */
    public boolean confirmsKey;
    /** How many token bytes the unit hands out (a sound unit: 4). */
    public int tokenLength = 4;

    private CarUnit(Type type, String mac, byte[] password) {
        this.type = type;
        this.mac = mac;
        this.password = password;
    }

    /** A BT or V50 unit with its password; its AES key is all zero, as the SDK's by default. */
    public static CarUnit aes(Type type, String mac, String password) {
        return new CarUnit(type, mac, password.getBytes(StandardCharsets.UTF_8));
    }

    /** A BJ unit with a new RSA key pair; the app passes {@link #getPrivateKey()} as the password. */
    public static CarUnit bj(String mac) throws Exception {
        CarUnit unit = new CarUnit(Type.BJ, mac, null);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        unit.publicKey = pair.getPublic();
        unit.privateKey = Base64.encodeToString(pair.getPrivate().getEncoded(), Base64.NO_WRAP);
        return unit;
    }

    public String getPrivateKey() {
        return privateKey;
    }

    /** Advertises (a scan finds the unit from now on) and accepts GATT connections. */
    public void start() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0));
    }

    private void accept(BluetoothGatt gatt) {
        if (!acceptsConnections) {
            return;
        }
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        boolean bj = type == Type.BJ;
        BluetoothGattService service = new BluetoothGattService(bj ? FFE0 : FEE7, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = characteristic(service, bj ? FFE1 : WRITE_36F5,
                BluetoothGattCharacteristic.PROPERTY_WRITE | (bj ? BluetoothGattCharacteristic.PROPERTY_NOTIFY : 0));
        BluetoothGattCharacteristic reply = bj ? write : characteristic(service, READ_36F6,
                type == Type.BT ? BluetoothGattCharacteristic.PROPERTY_READ : BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        reply.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(reply);
        shadowGatt.setGattCallback(new Link(shadowGatt.getGattCallback(), reply));
        shadowGatt.notifyConnection(mac);
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, UUID uuid, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(c);
        return c;
    }

    private static UUID uuid(String shortId) {
        return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
    }

    /** The app's GATT callback, with the unit answering each write that reaches it. */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback app;
        private final BluetoothGattCharacteristic reply;

        Link(BluetoothGattCallback app, BluetoothGattCharacteristic reply) {
            this.app = app;
            this.reply = reply;
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            byte[] answer = type == Type.BJ ? answerBj(c.getValue()) : answerAes(c.getValue());
            app.onCharacteristicWrite(gatt, c, status);
            if (type == Type.BT) {
                reply.setValue(answer);
                return;
            }
            if (type == Type.V50) {
                notifyApp(gatt, answer);
                return;
            }
            for (int from = 0; from < answer.length; from += BJ_PACKET) {
                notifyApp(gatt, Arrays.copyOfRange(answer, from, Math.min(answer.length, from + BJ_PACKET)));
            }
        }

        private void notifyApp(BluetoothGatt gatt, byte[] value) {
            reply.setValue(value);
            app.onCharacteristicChanged(gatt, reply);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicRead(gatt, c, status);
            if (pending != null) {
                reply.setValue(pending);
                pending = null;
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(gatt, descriptor, status);
        }
    }

    private boolean anyDoorOpen() {
        return doorOpen[0] || doorOpen[1] || doorOpen[2] || doorOpen[3];
    }

    // ---- BT and V50: cmd1, cmd2, len, data, 4-byte token, padding; AES with the unit's key ----

    private byte[] answerAes(byte[] written) {
        byte[] frame = aes(Cipher.DECRYPT_MODE, written);
        int cmd1 = frame[0];
        int cmd2 = frame[1];
        int len = frame[2];
        byte[] data = Arrays.copyOfRange(frame, 3, 3 + len);
        if (cmd1 == 6 && cmd2 == 1) {
            token = new byte[4];
            random.nextBytes(token);
            return reply(cmd1, cmd2, Arrays.copyOf(token, tokenLength));
        }
        if (token == null || !Arrays.equals(token, Arrays.copyOfRange(frame, 3 + len, 7 + len))) {
            return reply(cmd1, cmd2, (byte) 0xFF);
        }
        if (type == Type.BT && confirmsKey) {
            pending = answerBt(cmd1, cmd2, data);
            byte[] confirm = new byte[16];
            confirm[0] = (byte) 0xCB;
            confirm[1] = (byte) cmd1;
            confirm[2] = (byte) cmd2;
            return aes(Cipher.ENCRYPT_MODE, confirm);
        }
        return type == Type.BT ? answerBt(cmd1, cmd2, data) : answerV50(cmd1, cmd2, data);
    }

    private byte[] answerBt(int cmd1, int cmd2, byte[] data) {
        if (cmd1 == 2 && cmd2 == 1) {
            int first = (locked ? 0x80 : 0) | (doorOpen[0] ? 0 : 0x40) | (doorOpen[2] ? 0x02 : 0) | (doorOpen[1] ? 0x01 : 0);
            int second = (doorOpen[3] ? 0x80 : 0) | (windowOpen[0] ? 0 : 0x40) | (windowOpen[2] ? 0 : 0x20)
                    | (windowOpen[1] ? 0 : 0x10) | (windowOpen[3] ? 0 : 0x08) | (trunkOpen ? 0x04 : 0);
            return reply(cmd1, cmd2, (byte) first, (byte) second);
        }
        if (cmd1 != 5 || (cmd2 != 9 && cmd2 != 1 && cmd2 != 7)) {
            return reply(cmd1, cmd2, (byte) 0xFF);
        }
        if (!Arrays.equals(password, data)) {
            return reply(cmd1, cmd2, (byte) 0x01);
        }
        act(cmd2 == 9 ? "67" : cmd2 == 1 ? "82" : "83");
        return reply(cmd1, cmd2, (byte) 0x00);
    }

    private byte[] answerV50(int cmd1, int cmd2, byte[] data) {
        if (cmd1 == 5 && cmd2 == 0x0E) {
            return reply(cmd1, cmd2, (byte) (locked ? 1 : 0), closed(0), closed(1), closed(2), closed(3),
                    (byte) (trunkOpen ? 0 : 1));
        }
        if (cmd1 == 5 && cmd2 == 0x01 && !Arrays.equals(password, data)) {
            return reply(cmd1, cmd2, (byte) 0x01);
        }
        String action = cmd1 != 5 ? null : cmd2 == 0x08 ? "67" : cmd2 == 0x01 ? "82" : cmd2 == 0x0C ? "83" : null;
        if (action == null) {
            return reply(cmd1, cmd2, (byte) 0xFF);
        }
        act(action);
        return reply(cmd1, cmd2, (byte) 0x00);
    }

    private byte closed(int door) {
        return (byte) (doorOpen[door] ? 0 : 1);
    }

    private byte[] reply(int cmd1, int cmd2, byte... data) {
        byte[] frame = new byte[16];
        frame[0] = (byte) cmd1;
        frame[1] = (byte) (cmd2 + 1);
        frame[2] = (byte) data.length;
        System.arraycopy(data, 0, frame, 3, data.length);
        return aes(Cipher.ENCRYPT_MODE, frame);
    }

    private byte[] aes(int mode, byte[] bytes) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(aesKey, "AES"));
            return cipher.doFinal(bytes);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Carries out a command: 67 find car, 82 open lock, 83 close lock. */
    private void act(String cmd) {
        if (!acts) {
            return;
        }
        if ("67".equals(cmd)) {
            horns++;
        } else if ("82".equals(cmd)) {
            locked = false;
        } else if ("83".equals(cmd)) {
            locked = true;
        }
    }

    // ---- BJ: "<secs>|013|S|00000000|<cmd>" encrypted with the private key, Base64 ----

    private byte[] answerBj(byte[] written) {
        String command;
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, publicKey);
            command = new String(cipher.doFinal(Base64.decode(written, Base64.DEFAULT)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "0|013|R|00|1".getBytes(StandardCharsets.UTF_8);
        }
        String[] fields = command.split("\\|");
        String cmd = fields[4];
        String head = fields[0] + "|013|R|" + cmd + "|";
        if ("61".equals(cmd)) {
            int bits = (locked ? bit(19) : 0) | (anyDoorOpen() ? bit(18) : 0) | (doorOpen[1] ? bit(17) : 0)
                    | (doorOpen[2] || doorOpen[3] ? bit(16) : 0) | (doorOpen[0] ? bit(15) : 0) | (trunkOpen ? bit(14) : 0);
            return (head + "0,0," + String.format("%06X", bits)).getBytes(StandardCharsets.UTF_8);
        }
        if (!"67".equals(cmd) && !"82".equals(cmd) && !"83".equals(cmd)) {
            return (head + "1").getBytes(StandardCharsets.UTF_8);
        }
        act(cmd);
        return (head + "0").getBytes(StandardCharsets.UTF_8);
    }

    /** Bit i of the 24-bit state, counted from the left. */
    private static int bit(int i) {
        return 1 << (23 - i);
    }
}
