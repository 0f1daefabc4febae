/*
 * Stand-in for the courier API that the app calls on courier-api.example, courier.example and
 * api.courier.example: a small working replacement on 127.0.0.1 with only those calls. It holds
 * couriers (token, status, orders, fixes and push token) and answers from that state. start()
 * serves it on a free loopback port and points the three hosts at it through the kurye.api system
 * property, read by an https handler installed once in the JVM.
 */
package courier.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CourierApiServer {

    public static final List<String> HOSTS = List.of("courier-api.example", "courier.example", "api.courier.example");

    public static final class Order {
        public final String id;
        public final String restaurantId;
        public final String platform;
        public final double restaurantLat;
        public final double restaurantLng;
        public volatile String status;
        public volatile boolean accepted;
        public volatile boolean onTheWay;

        Order(String id, String status, String restaurantId, String platform, double restaurantLat, double restaurantLng) {
            this.id = id;
            this.status = status;
            this.restaurantId = restaurantId;
            this.platform = platform;
            this.restaurantLat = restaurantLat;
            this.restaurantLng = restaurantLng;
        }
    }

    public static final class Courier {
        public final String token;
        public volatile String status;
        public volatile String pushToken;
        public final List<Order> orders = new ArrayList<>();
        /** Each kept fix as the JSON body it came in. */
        public final List<JSONObject> fixes = new ArrayList<>();

        Courier(String token, String status) {
            this.token = token;
            this.status = status;
        }
    }

    public volatile int minimumVersionCode;
    public volatile int latestVersionCode;
    public volatile String updateUrl = "https://courier-api.example/indir/kurye.apk";

    private final Map<String, Courier> couriers = new HashMap<>();
    private final Map<String, Courier> socketTokens = new HashMap<>();
    private final HttpServer server;

    private CourierApiServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Serves on a free loopback port and sends the courier hosts there. */
    public static CourierApiServer start() throws IOException {
        CourierApiServer api = new CourierApiServer();
        System.setProperty("kurye.api", "http://127.0.0.1:" + api.server.getAddress().getPort());
        installRouting();
        return api;
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized Courier addCourier(String token, String status) {
        Courier courier = new Courier(token, status);
        couriers.put(token, courier);
        return courier;
    }

    public synchronized Order addOrder(Courier courier, String id, String status, String restaurantId, String platform,
            double restaurantLat, double restaurantLng) {
        Order order = new Order(id, status, restaurantId, platform, restaurantLat, restaurantLng);
        courier.orders.add(order);
        return order;
    }

    /**
     * https on the courier hosts goes to the URL in kurye.api; no other https host is reached.
     */
    private static void installRouting() {
        try {
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    String api = System.getProperty("kurye.api");
                    if (api == null || !HOSTS.contains(url.getHost()))
                        throw new IOException("No route to " + url.getHost());
                    return new URL(api + url.getFile()).openConnection();
                }
            });
        } catch (Error alreadyInstalled) {
            // Installed by an earlier start in this JVM; it reads kurye.api on every connection.
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code;
        JSONObject reply;
        try {
            synchronized (this) {
                String path = exchange.getRequestURI().getPath();
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                JSONObject request = body.isEmpty() ? new JSONObject() : new JSONObject(body);
                reply = new JSONObject().put("ok", true);
                code = route(path, exchange, request, reply);
                if (code != 200)
                    reply.put("ok", false);
            }
        } catch (JSONException badBody) {
            code = 400;
            reply = new JSONObject();
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    private static String bearer(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null && authorization.startsWith("Bearer "))
            return authorization.substring(7).trim();
        return exchange.getRequestHeaders().getFirst("X-Courier-Token");
    }

    private static Order findOrder(Courier courier, String id) {
        for (Order order : courier.orders)
            if (order.id.equals(id))
                return order;
        return null;
    }

    private int route(String path, HttpExchange exchange, JSONObject request, JSONObject reply) throws JSONException {
        if (path.equals("/api/app_version.php")) {
            reply.put("minimum_version_code", minimumVersionCode).put("latest_version_code", latestVersionCode).put("update_url", updateUrl);
            return 200;
        }
        if (path.equals("/app/onTheWay")) {
            Courier courier = socketTokens.get(bearer(exchange));
            if (courier == null)
                return 401;
            Order order = findOrder(courier, request.optString("order_id"));
            if (order == null)
                return 404;
            order.onTheWay = true;
            return 200;
        }
        Courier courier = couriers.get(bearer(exchange));
        if (courier == null)
            return 401;
        switch (path) {
            case "/api/update_location.php":
                return updateLocation(courier, request, reply);
            case "/api/active_orders.php": {
                JSONArray orders = new JSONArray();
                for (Order order : courier.orders)
                    orders.put(new JSONObject().put("id", order.id).put("status", order.status)
                            .put("restaurant_id", order.restaurantId).put("platform", order.platform)
                            .put("restaurant_location", new JSONObject().put("lat", order.restaurantLat).put("lng", order.restaurantLng)));
                reply.put("courier", new JSONObject().put("status", courier.status))
                        .put("has_active_order", orders.length() > 0).put("active_orders", orders);
                return 200;
            }
            case "/api/accept_order.php": {
                Order order = findOrder(courier, request.optString("order_id"));
                if (order == null)
                    return 404;
                order.accepted = true;
                return 200;
            }
            case "/api/register_push_token.php": {
                String token = request.optString("token").trim();
                if (token.isEmpty())
                    return 422;
                courier.pushToken = token;
                return 200;
            }
            case "/api/ws_auth_token.php": {
                String token = UUID.randomUUID().toString();
                socketTokens.put(token, courier);
                reply.put("token", token);
                return 200;
            }
            default:
                return 404;
        }
    }

    private static int updateLocation(Courier courier, JSONObject fix, JSONObject reply) throws JSONException {
        double lat = fix.optDouble("lat", Double.NaN);
        double lng = fix.optDouble("lng", Double.NaN);
        double accuracy = fix.optDouble("accuracy", Double.NaN);
        if (!(lat >= -90 && lat <= 90 && lng >= -180 && lng <= 180 && accuracy > 0))
            return 422;
        if ("pasif".equals(courier.status)) {
            reply.put("skipped", true).put("reason", "courier_passive");
            return 200;
        }
        if (!courier.fixes.isEmpty()) {
            JSONObject last = courier.fixes.get(courier.fixes.size() - 1);
            if (last.getDouble("lat") == lat && last.getDouble("lng") == lng) {
                reply.put("skipped", true).put("reason", "same_coordinate");
                return 200;
            }
        }
        courier.fixes.add(fix);
        return 200;
    }

}
