// Replacement for the shop's PHP server, which can't be had here. Serves /api/NAME.php by path,
// whatever the host (the app reaches it through the JVM's http.proxyHost/http.proxyPort), keeping
// carts, orders and discount balances in memory, seeded from shop.txt beside it.
// Run: java stubs/shop/ShopServer.java PORT [DATA_FILE]
package shop;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ShopServer {

    final Map<String, String[]> items = new HashMap<>(); // id -> name, price, materialCost, designCost, imageURL
    final Map<String, Integer> discounts = new HashMap<>();
    final Map<String, Map<String, String>> carts = new LinkedHashMap<>(); // cartID -> request
    final List<Map<String, String>> orders = new ArrayList<>();
    String[] deliveryPrices = {"0", "0", "0"};
    int lastCartID = 0;

    public static HttpServer start(int port, String dataFile) throws IOException {
        ShopServer shop = new ShopServer();
        for (String line : Files.readAllLines(Paths.get(dataFile))) {
            String[] f = line.split("\\|");
            switch (f[0]) {
                case "item": shop.items.put(f[1], new String[]{f[2], f[3], f[4], f[5], f[6]}); break;
                case "delivery": shop.deliveryPrices = new String[]{f[1], f[2], f[3]}; break;
                case "discount": shop.discounts.put(f[1], Integer.parseInt(f[2])); break;
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/", shop::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "stubs/shop/shop.txt");
        System.out.println("Shop server on port " + server.getAddress().getPort());
    }

    synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> q = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String answer = answer(path.substring(path.lastIndexOf('/') + 1), q);
        byte[] body = (answer == null ? "not found" : answer).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    String answer(String name, Map<String, String> q) {
        StringBuilder out = new StringBuilder();
        switch (name) {
            case "fetchdeliveryprice.php":
                for (String price : deliveryPrices) out.append(price).append("<br>");
                return out.toString();
            case "addtocart.php":
                if (!items.containsKey(q.get("itemid")) || q.get("email") == null) return "error";
                carts.put(String.valueOf(++lastCartID), q);
                return "success";
            case "mycart.php":
                for (Map.Entry<String, Map<String, String>> entry : carts.entrySet()) {
                    Map<String, String> c = entry.getValue();
                    if (!c.get("email").equals(q.get("email"))) continue;
                    String[] item = items.get(c.get("itemid"));
                    int total = Integer.parseInt(item[1])
                            + ("y".equals(c.get("material")) ? Integer.parseInt(item[2]) : 0)
                            + ("y".equals(c.get("design")) ? Integer.parseInt(item[3]) : 0);
                    append(out, entry.getKey(), c.get("itemid"), item[0], total, item[2], item[3], item[4], c.get("material"), c.get("design"));
                }
                return out.toString();
            case "removeitemfromcart.php":
                return carts.remove(q.get("cartID")) != null ? "success" : "error";
            case "fetchdiscount.php":
                return String.valueOf(discounts.getOrDefault(q.get("email"), 0));
            case "reducediscount.php":
                discounts.put(q.get("email"), Integer.parseInt(q.get("amount")));
                return "success";
            case "addorder.php":
                if (!items.containsKey(q.get("itemid")) || q.get("email") == null) return "error";
                q.put("date", LocalDate.now().toString());
                orders.add(q);
                return "success";
            case "myorders.php":
                for (Map<String, String> o : orders) {
                    if (!o.get("email").equals(q.get("email"))) continue;
                    String[] item = items.get(o.get("itemid"));
                    String address = String.join(", ", o.get("add1"), o.get("add2"), o.get("add3"), o.get("add4"), o.get("add5"));
                    append(out, o.get("itemid"), item[0], o.get("finalprice"), o.get("material"), o.get("design"), item[4], o.get("deliveryspeed"), address, o.get("date"));
                }
                return out.toString();
            default:
                return null;
        }
    }

    static void append(StringBuilder out, Object... fields) {
        for (Object field : fields) out.append(field).append("<br>");
    }
}
