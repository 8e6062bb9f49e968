/*
 * Stand-in for the exam score servers (subject1/subject3 .../submitscore.ashx), which can't be had
 * here. It checks the request's signature and parameters the way the app builds them, keeps each
 * score it accepts, and answers {"result":true}, or {"result":false} when they don't hold.
 * The app reaches it as an HTTP proxy: run it, then start the app with
 * -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>.
 *
 *   java stubs/score-server/scoreserver/ScoreServer.java [port] [sign key]
 */
package scoreserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer {

    private static final String[] REQUIRED = {"nickname", "avatar", "gender", "citycode", "schoolcode", "score",
            "elapsed", "examtime", "city", "school", "province", "examtype", "cartype", "userid"};

    private final HttpServer server;
    private final String signKey;
    private final List<Map<String, String>> scores = Collections.synchronizedList(new ArrayList<>());

    public ScoreServer(int port, String signKey) throws Exception {
        this.signKey = signKey;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/submitscore.ashx", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The scores accepted so far, each as its request parameters. */
    public List<Map<String, String>> getScores() {
        return scores;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        Map<String, String> params = check(exchange.getRequestURI());
        if (params != null) {
            scores.add(params);
            System.out.println("accepted score " + params.get("score") + " of user " + params.get("userid"));
        }
        byte[] body = ("{\"result\":" + (params != null) + "}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** The request's parameters when its signature and values hold, else null. */
    Map<String, String> check(URI uri) {
        String query = uri.getRawQuery();
        int signAt = query == null ? -1 : query.lastIndexOf("&sign=");
        if (signAt < 0) {
            return null;
        }
        String signed = uri.getRawPath() + "?" + query.substring(0, signAt) + signKey;
        if (!md5(signed).equals(query.substring(signAt + 6))) {
            return null;
        }
        Map<String, String> params = new HashMap<>();
        for (String pair : query.substring(0, signAt).split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        for (String name : REQUIRED) {
            if (!params.containsKey(name)) {
                return null;
            }
        }
        try {
            int score = Integer.parseInt(params.get("score"));
            long elapsed = Long.parseLong(params.get("elapsed"));
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(params.get("examtime"));
            boolean valid = score >= 0 && score <= 100 && elapsed >= 0
                    && params.get("gender").matches("[01]") && params.get("examtype").matches("[13]")
                    && "02".equals(params.get("cartype")) && params.get("userid").matches("[0-9a-f]{32}");
            return valid ? params : null;
        } catch (NumberFormatException | ParseException ex) {
            return null;
        }
    }

    static String md5(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        String key = args.length > 1 ? args[1] : "SIGN_KEY_PLACEHOLDER";
        ScoreServer server = new ScoreServer(port, key);
        System.out.println("score server on 127.0.0.1:" + server.getPort());
    }
}
