// Replacement for the shop's PHP server, which can't be had here. Serves /api/NAME.php by path over
// HTTPS, keeping carts, orders and discount balances in memory, seeded from shop.txt beside it.
// The app reaches it as its HTTPS proxy (the JVM's https.proxyHost/https.proxyPort): each CONNECT
// tunnel ends here in TLS with a self-signed certificate for the app's hosts, made by keytool into
// target/shop.p12; a client trusts it through context().
// Run: java stubs/shop/ShopServer.java PORT [DATA_FILE]
package shop;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Loads pipe-separated lines of the data file into items, delivery prices and discount balances,
 * then accepts loopback connections on one thread and serves each on its own thread. Each
 * connection must open with CONNECT, is answered 200 in plain text, and is then wrapped in
 * server-side TLS before one request line is read. handle splits that request's query into decoded
 * pairs and dispatches on the last path segment to answer, which does all reads and writes of the
 * shared maps under one lock. Answers join their fields with "<br>"; a name that answer doesn't
 * know gives a 404.
 */
public class ShopServer {

    static final Path KEYSTORE = Paths.get("target", "shop.p12");
    static final String PASSWORD = "shopstub";

    final Map<String, String[]> items = new HashMap<>(); // id -> name, price, materialCost, designCost, imageURL
    final Map<String, Integer> discounts = new HashMap<>();
    final Map<String, Map<String, String>> carts = new LinkedHashMap<>(); // cartID -> request
    final List<Map<String, String>> orders = new ArrayList<>();
    String[] deliveryPrices = {"0", "0", "0"};
    int lastCartID = 0;

    /** Listens on the port (0: any free one) until the returned socket is closed. */
    public static ServerSocket start(int port, String dataFile) throws IOException {
        ShopServer shop = new ShopServer();
        for (String line : Files.readAllLines(Paths.get(dataFile))) {
            String[] f = line.split("\\|");
            switch (f[0]) {
                case "item": shop.items.put(f[1], new String[]{f[2], f[3], f[4], f[5], f[6]}); break;
                case "delivery": shop.deliveryPrices = new String[]{f[1], f[2], f[3]}; break;
                case "discount": shop.discounts.put(f[1], Integer.parseInt(f[2])); break;
            }
        }
        SSLSocketFactory tls = context().getSocketFactory();
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    new Thread(() -> shop.serve(client, tls)).start();
                } catch (IOException closed) {
                    return;
                }
            }
        }).start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        ServerSocket server = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "stubs/shop/shop.txt");
        System.out.println("Shop server on port " + server.getLocalPort());
    }

    /** The TLS context of the server's certificate: its key for the server, trust in it for a client. */
    public static SSLContext context() throws IOException {
        try {
            if (!Files.exists(KEYSTORE)) {
                Files.createDirectories(KEYSTORE.getParent());
                Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                        "-genkeypair", "-keystore", KEYSTORE.toString(), "-storetype", "PKCS12", "-storepass", PASSWORD,
                        "-alias", "shop", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=shop.example",
                        "-ext", "SAN=dns:shop.example,dns:stitchshop.example,dns:api.example").inheritIO().start();
                if (keytool.waitFor() != 0) throw new IOException("keytool failed");
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(KEYSTORE)) {
                keys.load(in, PASSWORD.toCharArray());
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, PASSWORD.toCharArray());
            TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagers.init(keys);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
            return context;
        } catch (GeneralSecurityException | InterruptedException e) {
            throw new IOException(e);
        }
    }

    /** One CONNECT tunnel: TLS, then one GET request and its answer. Any other request is refused. */
    void serve(Socket client, SSLSocketFactory tls) {
        try (Socket socket = client) {
            OutputStream plain = socket.getOutputStream();
            if (!head(socket.getInputStream()).startsWith("CONNECT ")) {
                plain.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            plain.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            try (Socket secure = tls.createSocket(socket, null, true)) {
                URI uri = URI.create(head(secure.getInputStream()).split(" ")[1]);
                String answer = handle(uri);
                byte[] body = (answer == null ? "not found" : answer).getBytes(StandardCharsets.UTF_8);
                OutputStream out = secure.getOutputStream();
                out.write(("HTTP/1.1 " + (answer == null ? "404 Not Found" : "200 OK") + "\r\nContent-Length: " + body.length
                        + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(body);
                out.flush();
            }
        } catch (IOException e) {
            System.err.println("Shop server: " + e);
        }
    }

    /** Reads a request's head and returns its first line. */
    static String head(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        while (head.length() < 4 || !head.substring(head.length() - 4).equals("\r\n\r\n")) {
            int b = in.read();
            if (b < 0) throw new EOFException("request ended early");
            head.append((char) b);
        }
        return head.substring(0, head.indexOf("\r\n"));
    }

    synchronized String handle(URI uri) {
        String path = uri.getPath();
        Map<String, String> q = new HashMap<>();
        String query = uri.getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return answer(path.substring(path.lastIndexOf('/') + 1), q);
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
