package com.lorvalix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the car gateway (a server that commands cars, not rebuilt here): an HTTP server on
 * 127.0.0.1. It answers {@code GET .../carApi/<service>.do?p=...} by the service name: it decrypts
 * p (AES with the MD5 of the SDK's key string, hex), reads mac and pwd, and answers findCar,
 * openLock, closeLock, deviceStatus, enableControl and disableControl from each car's state. The
 * SDK's gateway URLs are fixed host names: point the JVM's proxy settings at {@link #port()}.
 */
public class CarGateway {

    /** One car behind the gateway; a test may change its state. */
    public static class Car {
        public final String password;
        public boolean locked = true;
        /** Doors 1 to 4 (left front, right front, left rear, right rear) and 5, the trunk. */
        public final boolean[] doorOpen = new boolean[6];
        public boolean ignition;
        public String longitude = "116.397128";
        public String latitude = "39.916527";
        /** False: the gateway takes commands but the car never carries them out. */
        public boolean acts = true;
        public int horns;

        Car(String password) {
            this.password = password;
        }
    }

    private final HttpServer server;
    private final byte[] key;
    private final Map<String, Car> cars = new HashMap<>();
    /** The Host of each request, in order. */
    public final List<String> hosts = new CopyOnWriteArrayList<>();
    /** True: every reply is a page that is not JSON. */
    public volatile boolean garbled;

    public CarGateway(String keyString) throws Exception {
        key = MessageDigest.getInstance("MD5").digest(keyString.getBytes(StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized Car addCar(String mac, String password) {
        Car car = new Car(password);
        cars.put(mac, car);
        return car;
    }

    private void handle(HttpExchange exchange) throws IOException {
        hosts.add(exchange.getRequestHeaders().getFirst("Host"));
        String body;
        try {
            body = garbled ? "<html>502 Bad Gateway</html>" : answer(exchange).toString();
        } catch (Exception e) {
            body = reply(0, "参数错误", null).toString();
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized JSONObject answer(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        String service = path.substring(path.lastIndexOf('/') + 1).replace(".do", "");
        String query = exchange.getRequestURI().getRawQuery();
        JSONObject param = new JSONObject(decrypt(query.substring(query.indexOf("p=") + 2)));
        Car car = cars.get(param.getString("mac"));
        if (car == null) {
            return reply(0, "车辆不存在", null);
        }
        if (!car.password.equals(param.getString("pwd"))) {
            return reply(0, "密码错误", null);
        }
        switch (service) {
            case "findCar":
                car.horns += car.acts ? 1 : 0;
                return reply(1, "寻车成功", null);
            case "openLock":
                car.locked = car.locked && !car.acts;
                return reply(1, "开锁指令已发送", null);
            case "closeLock":
                car.locked = car.locked || car.acts;
                return reply(1, "关锁指令已发送", null);
            case "enableControl":
                car.ignition = car.ignition || car.acts;
                return reply(1, "油电已开启", null);
            case "disableControl":
                car.ignition = car.ignition && !car.acts;
                return reply(1, "油电已关闭", null);
            case "deviceStatus":
                return reply(1, "查询成功", status(car));
            default:
                return reply(0, "未知服务 " + service, null);
        }
    }

    private static JSONObject status(Car car) throws Exception {
        boolean doorOpen = car.doorOpen[1] || car.doorOpen[2] || car.doorOpen[3] || car.doorOpen[4];
        JSONArray doors = new JSONArray();
        for (int door = 1; door <= 5; door++) {
            doors.put(new JSONObject().put("door", door).put("status", car.doorOpen[door] ? 1 : 0));
        }
        return new JSONObject()
                .put("doorLockStatus", car.locked ? (doorOpen ? 4 : 1) : (doorOpen ? 3 : 2))
                .put("lockStatus", car.locked ? 1 : 0)
                .put("ignitionStatus", car.ignition ? 1 : 0)
                .put("engine", car.ignition ? 1 : 0)
                .put("bonnet", 0)
                .put("originalData", "GPS#" + car.longitude + "," + car.latitude)
                .put("doorStatus", doors);
    }

    private static JSONObject reply(int success, String msg, JSONObject data) {
        try {
            return new JSONObject().put("success", success).put("msg", msg).put("data", data == null ? "" : data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String decrypt(String hex) throws Exception {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
        return new String(cipher.doFinal(bytes), StandardCharsets.UTF_8);
    }
}
