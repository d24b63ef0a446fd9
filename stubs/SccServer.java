/*
 * Stand-in for the SCC server: a plain HTTP server that prints each request's method, path and
 * body (form fields or JSON) and answers 200 OK. Run: SccServer <port>
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class SccServer {

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (!body.startsWith("{")) {
                body = URLDecoder.decode(body, StandardCharsets.UTF_8);
            }
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.out.println("SCC stand-in listening on port " + args[0]);
    }
}
