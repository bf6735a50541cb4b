// Stand-in for the attribution backend, which can't be had here; in memory, prints a line a request.
// java stubs/Backend.java PORT 'inviter=42&room=7' (what the download page recorded for the next installs)

import com.sun.net.httpserver.HttpServer;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import static java.nio.charset.StandardCharsets.UTF_8;

public class Backend {

    public static void main(String[] args) throws Exception {
        Map<String, String> recorded = form(args.length > 1 ? args[1] : "");
        Map<String, String> channels = new HashMap<>(); // install_id -> channel of its init
        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        server.createContext("/dis/download_api", ex -> {
            Map<String, String> f = form(new String(ex.getRequestBody().readAllBytes(), UTF_8));
            String id = f.getOrDefault("install_id", "");
            String answer = "{\"code\":1,\"msg\":\"unknown action\"}";
            if (!token(f).equals(f.get("token"))) {
                answer = "{\"code\":1,\"msg\":\"token error\"}";
            } else switch (String.valueOf(f.get("action"))) {
                case "init":
                    if (f.get("app_key").isEmpty()) {
                        id = "appkey_error_no_install_id";
                    } else if (!channels.containsKey(id)) {
                        id = UUID.randomUUID().toString();
                        channels.put(id, f.get("channel"));
                    }
                    answer = "{\"code\":0,\"data\":{\"installId\":\"" + id + "\"}}";
                    break;
                case "statistics":
                    answer = "{\"code\":0,\"msg\":\"ok\"}";
                    break;
                case "register":
                case "get_config":
                    Map<String, String> data = new LinkedHashMap<>(recorded);
                    data.put("channel", channels.get(id));
                    answer = channels.containsKey(id) ? transfer(data) : "{\"code\":1,\"msg\":\"unknown install_id\"}";
                    break;
                case "wakeup":
                    answer = transfer(form(URI.create(f.get("url")).getRawQuery()));
                    break;
                case "get_tmp_domain":
                    answer = "{\"code\":0,\"domain\":\"http://" + ex.getRequestHeaders().getFirst("Host") + "\"}";
            }
            System.out.println(f.get("action") + " " + id + " " + answer);
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().write(answer.getBytes(UTF_8));
            ex.close();
        });
        server.start();
    }

    /** The fields of a form body or query, in order. */
    static Map<String, String> form(String text) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : text == null || text.isEmpty() ? new String[0] : text.split("&")) {
            String[] kv = pair.split("=", 2);
            fields.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
        }
        return fields;
    }

    /** Lowercase hex MD5 of every value before the token. */
    static String token(Map<String, String> fields) {
        StringBuilder values = new StringBuilder();
        fields.forEach((k, v) -> values.append(k.equals("token") ? "" : v));
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(values.toString().getBytes(UTF_8))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String transfer(Map<String, String> data) {
        return "{\"code\":0,\"msg\":\"ok\",\"data\":{" + data.entrySet().stream()
                .map(e -> json(e.getKey()) + ":" + json(e.getValue())).collect(Collectors.joining(",")) + "}}";
    }

    static String json(String s) {
        return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }
}
