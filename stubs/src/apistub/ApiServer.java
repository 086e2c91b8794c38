package apistub;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the push SDK's API server, which can't be had here. It listens on 127.0.0.1 and
 * checks each read confirmation POSTed to it: a JSON object naming an appUserId and at least one
 * msgId in msgIds is recorded and answered {"code": CODE}, where CODE is "000" (accepted) unless
 * another code is given; anything else is answered {"code": "400"}.
 *
 * Run alone: java stubs/src/apistub/ApiServer.java [port] [code]
 */
public class ApiServer {
    static final String CODE_BAD_REQUEST = "400";

    private final HttpServer server;
    private final List<String> received = new ArrayList<>();

    public ApiServer(int port, String code) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            boolean accepted = isReadConfirmation(body);
            if (accepted) {
                synchronized (received) {
                    received.add(body);
                }
            }
            System.out.println((accepted ? "read confirmation: " : "refused: ") + body);
            byte[] reply = ("{\"code\":\"" + (accepted ? code : CODE_BAD_REQUEST) + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public List<String> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    public void stop() {
        server.stop(0);
    }

    /** Whether body is a JSON object with a non-empty appUserId and a non-empty list of non-empty msgIds. */
    static boolean isReadConfirmation(String body) {
        try {
            Object json = new JsonReader(body).read();
            if (!(json instanceof Map)) return false;
            Object user = ((Map<?, ?>) json).get("appUserId");
            Object ids = ((Map<?, ?>) json).get("msgIds");
            if (!(user instanceof String) || ((String) user).isEmpty() || !(ids instanceof List) || ((List<?>) ids).isEmpty()) {
                return false;
            }
            for (Object id : (List<?>) ids) {
                if (!(id instanceof String) || ((String) id).isEmpty()) return false;
            }
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Reads JSON text (the JDK has no JSON reader): objects become Maps, arrays Lists, strings
     * Strings, and numbers, true, false and null their text. Malformed text throws
     * IllegalArgumentException.
     */
    private static final class JsonReader {
        private final String text;
        private int pos;

        JsonReader(String text) {
            this.text = text;
        }

        Object read() {
            Object value = value();
            skipSpace();
            if (pos != text.length()) throw error();
            return value;
        }

        private Object value() {
            skipSpace();
            if (pos >= text.length()) throw error();
            char c = text.charAt(pos);
            if (c == '{') {
                pos++;
                Map<String, Object> map = new LinkedHashMap<>();
                if (skip('}')) return map;
                do {
                    skipSpace();
                    if (pos >= text.length() || text.charAt(pos) != '"') throw error();
                    String key = string();
                    expect(':');
                    map.put(key, value());
                } while (skip(','));
                expect('}');
                return map;
            }
            if (c == '[') {
                pos++;
                List<Object> list = new ArrayList<>();
                if (skip(']')) return list;
                do {
                    list.add(value());
                } while (skip(','));
                expect(']');
                return list;
            }
            if (c == '"') return string();
            int start = pos;
            while (pos < text.length() && "+-.0123456789Eaeflnrstu".indexOf(text.charAt(pos)) >= 0) pos++;
            String word = text.substring(start, pos);
            if (!word.matches("true|false|null|-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?")) throw error();
            return word;
        }

        private String string() {
            StringBuilder out = new StringBuilder();
            pos++;
            while (true) {
                if (pos >= text.length()) throw error();
                char c = text.charAt(pos++);
                if (c == '"') return out.toString();
                if (c < 0x20) throw error();
                if (c != '\\') {
                    out.append(c);
                    continue;
                }
                if (pos >= text.length()) throw error();
                char escaped = text.charAt(pos++);
                int simple = "\"\\/bfnrt".indexOf(escaped);
                if (simple >= 0) {
                    out.append("\"\\/\b\f\n\r\t".charAt(simple));
                } else if (escaped == 'u' && pos + 4 <= text.length() && text.substring(pos, pos + 4).matches("[0-9a-fA-F]{4}")) {
                    out.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                    pos += 4;
                } else {
                    throw error();
                }
            }
        }

        private void skipSpace() {
            while (pos < text.length() && " \t\r\n".indexOf(text.charAt(pos)) >= 0) pos++;
        }

        private boolean skip(char c) {
            skipSpace();
            if (pos < text.length() && text.charAt(pos) == c) {
                pos++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (!skip(c)) throw error();
        }

        private IllegalArgumentException error() {
            return new IllegalArgumentException("malformed JSON at " + pos);
        }
    }

    public static void main(String[] args) throws IOException {
        ApiServer s = new ApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 8089, args.length > 1 ? args[1] : "000");
        System.out.println("API stand-in on http://127.0.0.1:" + s.port() + "/readMsg");
    }
}
