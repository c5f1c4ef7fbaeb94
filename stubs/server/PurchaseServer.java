// Stand-in for the maker's server, which can't be had: records and prints the reasons that
// purchases were given up for, and answers a user's purchases of a magazine from a data file
// (one purchase a line: user_id magazine_id type product_id).
// Run: java stubs/server/PurchaseServer.java 8080 stubs/purchases.txt
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class PurchaseServer {

    public final List<Map<String, String>> reasons = Collections.synchronizedList(new ArrayList<>());
    private final List<String[]> purchases;
    private final HttpServer server;

    public PurchaseServer(int port, Path purchasesFile) throws IOException {
        purchases = Files.readAllLines(purchasesFile).stream().filter(line -> !line.isBlank())
                .map(line -> line.trim().split("\\s+")).collect(Collectors.toList());
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/purchase-failure-reason", exchange -> {
            Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            reasons.add(form);
            System.out.println("Purchase failure reason: " + form);
            answer(exchange, "{}");
        });
        server.createContext("/purchases", exchange -> {
            Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
            answer(exchange, purchases.stream()
                    .filter(p -> p[0].equals(query.get("user_id")) && p[1].equals(query.get("magazine_id")) && p[2].equals(query.get("type")))
                    .map(p -> "{\"product_id\":\"" + p[3] + "\"}")
                    .collect(Collectors.joining(",", "[", "]")));
        });
        server.start();
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : form.split("&")) {
            String[] field = pair.split("=", 2);
            fields.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8),
                    field.length > 1 ? URLDecoder.decode(field[1], StandardCharsets.UTF_8) : "");
        }
        return fields;
    }

    private static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Serving on " + new PurchaseServer(Integer.parseInt(args[0]), Path.of(args[1])).url());
    }
}
