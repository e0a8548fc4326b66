/*
 * Stand-in for the SDK's backend server (accounts, real-name verification, missions, reports), which can't
 * be had here; all state in memory, keyed by device_id. Run alone: java stubs/FNStubServer.java [port] [minorSeconds]
 */
package com.fensatec.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.regex.*;

public class FNStubServer {
    private static final Pattern FIELD = Pattern.compile("\"(\\w+)\":(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,}]+))");

    private final int minorSeconds;
    private final HttpServer server;
    private final Set<String> readPrivacy = new HashSet<>();
    private final Map<String, Integer> ages = new HashMap<>();
    private final Map<String, String> idNames = new HashMap<>();
    /** Every request received, as "path body". */
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());

    private FNStubServer(int port, int minorSeconds) throws IOException {
        this.minorSeconds = minorSeconds;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static FNStubServer start(int port, int minorSeconds) throws IOException {
        return new FNStubServer(port, minorSeconds);
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8090, args.length > 1 ? Integer.parseInt(args[1]) : 3600);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println(path + " " + body);
        received.add(path + " " + body);
        Map<String, String> req = new HashMap<>();
        for (Matcher m = FIELD.matcher(body); m.find(); ) {
            req.put(m.group(1), m.group(2) != null ? m.group(2).replaceAll("\\\\(.)", "$1") : m.group(3));
        }
        String deviceId = req.get("device_id");
        String reply = "{\"ret\":0,\"msg\":\"ok\",\"data\":{}}";
        if (path.equals("/account")) {
            reply = account(deviceId);
        } else if (path.equals("/verify")) {
            reply = verify(deviceId, req.get("name"), req.get("id"));
        } else if (path.equals("/mission") && "read_privacy".equals(req.get("mission"))) {
            readPrivacy.add(deviceId);
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String verify(String deviceId, String name, String id) {
        String date = id.length() == 15 ? "19" + id.substring(6, 12) : id.substring(6, 14);
        int age = LocalDate.parse(date, DateTimeFormatter.BASIC_ISO_DATE).until(LocalDate.now()).getYears();
        String bound = idNames.putIfAbsent(id, name);
        if (bound != null && !bound.equals(name)) {
            return "{\"ret\":1,\"msg\":\"姓名与身份证号码不匹配\"}";
        }
        ages.put(deviceId, age);
        return account(deviceId);
    }

    /** The device's account: its openid, whether it read the policy, and its anti-addiction state. */
    private String account(String deviceId) {
        Integer age = ages.get(deviceId);
        boolean minor = age != null && age < 18;
        int leftTime = minor ? minorSeconds : -1;
        return "{\"ret\":0,\"msg\":\"ok\",\"data\":{\"openid\":\"" + UUID.nameUUIDFromBytes(String.valueOf(deviceId).getBytes())
                + "\",\"read_privacy\":" + readPrivacy.contains(deviceId) + ",\"fcm_switch\":1,\"need_real_name\":true"
                + ",\"is_real_named\":" + (age != null) + ",\"can_login\":" + (leftTime != 0) + ",\"left_time\":" + leftTime
                + ",\"minor_level\":" + (!minor ? 0 : age < 8 ? 1 : age < 16 ? 2 : 3) + "}}";
    }
}
