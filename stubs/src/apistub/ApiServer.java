package apistub;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the push SDK's API server, which can't be had here. It listens on 127.0.0.1,
 * records the JSON body of each read confirmation POSTed to it and answers {"code": CODE}, where
 * CODE is "000" (accepted) unless another code is given.
 *
 * Run alone: java stubs/src/apistub/ApiServer.java [port] [code]
 */
public class ApiServer {
    private final HttpServer server;
    private final List<String> received = new ArrayList<>();

    public ApiServer(int port, String code) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (received) {
                received.add(body);
            }
            System.out.println("read confirmation: " + body);
            byte[] reply = ("{\"code\":\"" + code + "\"}").getBytes(StandardCharsets.UTF_8);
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

    public static void main(String[] args) throws IOException {
        ApiServer s = new ApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 8089, args.length > 1 ? args[1] : "000");
        System.out.println("API stand-in on http://127.0.0.1:" + s.port() + "/readMsg");
    }
}
