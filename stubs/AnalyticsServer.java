/*
 * Stand-in for the analytics server, which can't be had here. Run it with
 * `java stubs/AnalyticsServer.java 8090`: it listens on 127.0.0.1 at that port, prints each
 * request's method, path, Cookie header and body, and answers 200.
 */
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class AnalyticsServer {

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()
                    + " Cookie: " + exchange.getRequestHeaders().getFirst("Cookie") + "\n" + body);
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.out.println("analytics stand-in listening on 127.0.0.1:" + args[0]);
    }
}
