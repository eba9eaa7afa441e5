/*
 * Each path has its own handler on a cached thread pool. Request bodies are parsed as JSON, and
 * answers are a flat JSON map whose result field carries the status. Download URLs are built from
 * the request's Host header under /files/, which serves only the last path segment from the
 * folder, or gives 404. An apk counts as newer only if its trailing number exceeds the posted
 * versionCode. A patch matches when its .bin name contains the posted version; the first listed
 * match wins, and its hex MD5 is sent with it.
 */
package com.cynerix.bmsmate.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the maker's HTTP server (port 8550, the paths the classes in net/ call), on
 * 127.0.0.1. It serves the files of one folder: apks named with their versionCode
 * ("bms_mate_174.apk") and firmware patches whose names hold the battery version they are for.
 * checkAppUpdate and checkHexUpdate answer from that folder; the diagnostic, location and
 * activation-record posts are kept; the activation check (the licence check) always refuses.
 */
public class MakerServer {
    public static final int PORT = 8550;
    private static final Pattern APK = Pattern.compile(".*?(\\d+)\\.apk");
    private final HttpServer server;
    private final File folder;
    public final List<String> messages = Collections.synchronizedList(new ArrayList<>());
    public final List<String> locations = Collections.synchronizedList(new ArrayList<>());
    public final List<String> records = Collections.synchronizedList(new ArrayList<>());

    public MakerServer(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/checkAppUpdate", ex -> answer(ex, checkAppUpdate(ex)));
        server.createContext("/checkHexUpdate", ex -> answer(ex, checkHexUpdate(ex)));
        server.createContext("/diagnostic/postMessage", ex -> keep(ex, messages));
        server.createContext("/diagnostic/postLocation", ex -> keep(ex, locations));
        server.createContext("/activation_record/postRecord", ex -> keep(ex, records));
        server.createContext("/activation_record/checkLocation", ex -> answer(ex, result("FAIL")));
        server.createContext("/files/", this::serveFile);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private Map<String, String> checkAppUpdate(HttpExchange ex) throws IOException {
        long installed = body(ex).get("versionCode").getAsLong();
        String newest = null;
        long newestCode = installed;
        for (String name : fileNames()) {
            Matcher m = APK.matcher(name);
            long code = m.matches() ? Long.parseLong(m.group(1)) : -1;
            if (code > newestCode) {
                newestCode = code;
                newest = name;
            }
        }
        if (newest == null) return result("NO_NEW_VERSION");
        Map<String, String> answer = result("HAS_NEW_VERSION");
        answer.put("url", fileUrl(ex, newest));
        return answer;
    }

    private Map<String, String> checkHexUpdate(HttpExchange ex) throws IOException {
        String version = body(ex).get("version").getAsString();
        for (String name : fileNames()) {
            if (name.endsWith(".bin") && name.contains(version)) {
                Map<String, String> answer = result("HAS_NEW_VERSION");
                answer.put("hexName", name);
                answer.put("url", fileUrl(ex, name));
                answer.put("MD5", md5(Files.readAllBytes(new File(folder, name).toPath())));
                return answer;
            }
        }
        return result("NO_NEW_VERSION");
    }

    private void keep(HttpExchange ex, List<String> kept) throws IOException {
        kept.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        answer(ex, result("MESSAGE_RECEIVED"));
    }

    private void serveFile(HttpExchange ex) throws IOException {
        File file = new File(folder, new File(ex.getRequestURI().getPath()).getName());
        if (!file.isFile()) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        send(ex, Files.readAllBytes(file.toPath()));
    }

    private String[] fileNames() {
        String[] names = folder.list();
        return names == null ? new String[0] : names;
    }

    private static String fileUrl(HttpExchange ex, String name) {
        return "http://" + ex.getRequestHeaders().getFirst("Host") + "/files/" + name;
    }

    private static JsonObject body(HttpExchange ex) throws IOException {
        return JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static Map<String, String> result(String result) {
        Map<String, String> answer = new HashMap<>();
        answer.put("result", result);
        return answer;
    }

    private static void answer(HttpExchange ex, Map<String, String> answer) throws IOException {
        send(ex, new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, byte[] bytes) throws IOException {
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String md5(byte[] bytes) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
