// Stand-in for the SOS relay server, which can't be had here: a small working relay, plain JDK.
// Start: java stubs/relay/Relay.java <port> <code>...  (the codes it accepts, in plain text)
// Every request carries "Authorization: Bearer <SHA-256 hex of the code>", as SosApi sends it.
//   POST /verify  204 known code, 401 unknown code, 429 after too many wrong tries from a client
//   POST /alert   401 unknown code, 400 body not a JSON object with name and timestamp, else 200;
//                 the alert is kept and printed as one line.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Relay {
    static final int MAX_WRONG_TRIES = 5;
    static final long WRONG_TRIES_WINDOW_MS = 15 * 60 * 1000L;

    static final Set<String> codeHashes = new HashSet<>();
    static final Map<String, Deque<Long>> wrongTries = new HashMap<>();
    static final List<Map<String, Object>> alerts = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        for (int i = 1; i < args.length; i++) codeHashes.add(sha256Hex(args[i]));
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/verify", exchange -> handle(exchange, Relay::verify));
        server.createContext("/alert", exchange -> handle(exchange, Relay::alert));
        server.start();
        System.out.println("Relais SOS à l'écoute sur le port " + port);
    }

    interface Handler {
        int status(HttpExchange exchange, String codeHash, String body);
    }

    static void handle(HttpExchange exchange, Handler handler) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 405;
        if (exchange.getRequestMethod().equals("POST")) {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String codeHash = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
            synchronized (Relay.class) {
                status = handler.status(exchange, codeHash, body);
            }
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    static int verify(HttpExchange exchange, String codeHash, String body) {
        String client = exchange.getRemoteAddress().getAddress().getHostAddress();
        Deque<Long> tries = wrongTries.computeIfAbsent(client, k -> new ArrayDeque<>());
        long now = System.currentTimeMillis();
        while (!tries.isEmpty() && now - tries.peekFirst() > WRONG_TRIES_WINDOW_MS) tries.pollFirst();
        if (tries.size() >= MAX_WRONG_TRIES) return 429;
        if (codeHashes.contains(codeHash)) return 204;
        tries.addLast(now);
        return 401;
    }

    static int alert(HttpExchange exchange, String codeHash, String body) {
        if (!codeHashes.contains(codeHash)) return 401;
        Object value;
        try {
            Json json = new Json(body);
            value = json.value();
            json.end();
        } catch (RuntimeException e) {
            return 400;
        }
        if (!(value instanceof Map)) return 400;
        @SuppressWarnings("unchecked")
        Map<String, Object> alert = (Map<String, Object>) value;
        if (!(alert.get("name") instanceof String) || !(alert.get("timestamp") instanceof Number)) return 400;
        alerts.add(alert);
        String position = alert.get("latitude") instanceof Number && alert.get("longitude") instanceof Number
            ? "position " + alert.get("latitude") + ", " + alert.get("longitude")
                + (alert.get("accuracy") != null ? " (± " + alert.get("accuracy") + " m)" : "")
            : "position inconnue";
        System.out.println("ALERTE de " + alert.get("name") + " à "
            + Instant.ofEpochMilli(((Number) alert.get("timestamp")).longValue()) + ", " + position);
        return 200;
    }

    static String sha256Hex(String code) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(code.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** A small JSON reader: objects, arrays, strings, numbers, true, false and null. */
    static final class Json {
        static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?([eE][+-]?\\d+)?");
        final String text;
        int at;

        Json(String text) {
            this.text = text;
        }

        Object value() {
            skipSpace();
            char c = text.charAt(at);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                at++;
                if (!eat('}')) {
                    do {
                        skipSpace();
                        String key = string();
                        expect(':');
                        map.put(key, value());
                    } while (eat(','));
                    expect('}');
                }
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                at++;
                if (!eat(']')) {
                    do list.add(value()); while (eat(','));
                    expect(']');
                }
                return list;
            }
            if (c == '"') return string();
            for (String word : new String[] {"true", "false", "null"}) {
                if (text.startsWith(word, at)) {
                    at += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            Matcher m = NUMBER.matcher(text).region(at, text.length());
            if (!m.lookingAt()) throw new IllegalArgumentException("JSON invalide à " + at);
            at = m.end();
            return Double.valueOf(m.group());
        }

        String string() {
            if (text.charAt(at++) != '"') throw new IllegalArgumentException("chaîne attendue à " + at);
            StringBuilder out = new StringBuilder();
            for (char c = text.charAt(at++); c != '"'; c = text.charAt(at++)) {
                if (c == '\\') {
                    char e = text.charAt(at++);
                    switch (e) {
                        case 'n': out.append('\n'); break;
                        case 't': out.append('\t'); break;
                        case 'r': out.append('\r'); break;
                        case 'b': out.append('\b'); break;
                        case 'f': out.append('\f'); break;
                        case 'u': out.append((char) Integer.parseInt(text.substring(at, at += 4), 16)); break;
                        default: out.append(e);
                    }
                } else {
                    out.append(c);
                }
            }
            return out.toString();
        }

        boolean eat(char c) {
            skipSpace();
            if (at < text.length() && text.charAt(at) == c) {
                at++;
                return true;
            }
            return false;
        }

        void expect(char c) {
            if (!eat(c)) throw new IllegalArgumentException("'" + c + "' attendu à " + at);
        }

        void end() {
            skipSpace();
            if (at != text.length()) throw new IllegalArgumentException("texte après le JSON à " + at);
        }

        void skipSpace() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++;
        }
    }
}
