// Stand-in for the app's backend (the expiry server): answers GET ?username=NAME with that
// account's expiry date from an accounts file of NAME=DATE lines, read at each request; empty
// for none. Start: java stubs/backend/ExpiryServer.java PORT ACCOUNTS_FILE (on 127.0.0.1).
package backend;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

public class ExpiryServer {
    public static HttpServer start(int port, Path accounts) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            Properties dates = new Properties();
            try (Reader reader = Files.newBufferedReader(accounts)) {
                dates.load(reader);
            }
            String name = "";
            String query = exchange.getRequestURI().getRawQuery();
            for (String part : query == null ? new String[0] : query.split("&")) {
                if (part.startsWith("username=")) name = URLDecoder.decode(part.substring(9), StandardCharsets.UTF_8);
            }
            byte[] body = dates.getProperty(name, "").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Path.of(args[1]));
    }
}
