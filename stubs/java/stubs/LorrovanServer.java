/*
 * Each request's path without its leading slash names the endpoint: "catalog" is answered with an
 * HTML page and is not recorded, and any other body is parsed as JSON and added to received before
 * it is answered, so refused calls are recorded too, while a body that does not parse is not. A
 * Refusal is sent with its code as the HTTP status and a JSON error body, a JSONException becomes
 * a 400, and answer and catalogPage both lock the server while they read its content.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the Lorrovan game-services server, which is not part of this source: a small HTTP
 * server on loopback that answers the SDK's JSON calls (SdkCore.call) from the content the run or
 * test that starts it gives it, keeps stats, rewards and events, and records every request. It
 * accepts no purchase receipt unless acceptReceipt is called.
 */
public class LorrovanServer implements HttpHandler {

    public String availability = "SERVICE_AVAILABLE";
    public final Map<String, Object> user = new HashMap<String, Object>();
    public final Map<String, Object> experiments = new HashMap<String, Object>();
    public final List<String> nonConsumables = new ArrayList<String>();
    public final List<Map<String, Object>> stats = new ArrayList<Map<String, Object>>();
    public final List<Map<String, Object>> toasts = new ArrayList<Map<String, Object>>();
    public final Map<String, Object> assets = new HashMap<String, Object>();
    public final Map<String, Object> presentationParams = new HashMap<String, Object>();
    public final Map<String, Object> toastConfig = new HashMap<String, Object>();
    public final List<Map<String, Object>> catalogItems = new ArrayList<Map<String, Object>>();
    public final Set<String> rewardTokens = new HashSet<String>();
    /** Every request: "endpoint" and the JSON body's fields. */
    public final List<Map<String, Object>> received = Collections.synchronizedList(new ArrayList<Map<String, Object>>());

    private final Set<String> acceptedReceipts = new HashSet<String>();
    private final HttpServer server;

    /**
     * Starts on the given loopback port; 0 takes a free one. Serves stubs/art's close button.
     */
    public LorrovanServer(int port) throws IOException {
        assets.put("catalog_close_button", Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get("stubs/art/catalog_close_button.png"))));
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this);
        server.start();
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public void acceptReceipt(String receipt) {
        acceptedReceipts.add(receipt);
    }

    /** The requests received at one endpoint, oldest first. */
    public List<Map<String, Object>> received(String endpoint) {
        List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
        synchronized (received) {
            for (Map<String, Object> request : received) {
                if (endpoint.equals(request.get("endpoint"))) found.add(request);
            }
        }
        return found;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String endpoint = exchange.getRequestURI().getPath().substring(1);
        try {
            if (endpoint.equals("catalog")) {
                reply(exchange, 200, "text/html", catalogPage());
                return;
            }
            JSONObject request = new JSONObject(read(exchange.getRequestBody()));
            Map<String, Object> record = new HashMap<String, Object>();
            record.put("endpoint", endpoint);
            for (java.util.Iterator<String> keys = request.keys(); keys.hasNext(); ) {
                String key = keys.next();
                record.put(key, request.get(key));
            }
            received.add(record);
            JSONObject answer = answer(endpoint, request);
            reply(exchange, 200, "application/json", answer.toString());
        } catch (Refusal refusal) {
            JSONObject error = new JSONObject();
            try {
                error.put("error_code", refusal.code).put("error_message", refusal.getMessage());
            } catch (JSONException e) {
                throw new IOException(e);
            }
            reply(exchange, refusal.code, "application/json", error.toString());
        } catch (JSONException e) {
            reply(exchange, 400, "application/json", "{\"error_code\":400,\"error_message\":\"Bad request\"}");
        }
    }

    private static class Refusal extends Exception {
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private synchronized JSONObject answer(String endpoint, JSONObject request) throws JSONException, Refusal {
        JSONObject answer = new JSONObject();
        if (endpoint.equals("connect")) {
            answer.put("availability", availability);
            answer.put("user", new JSONObject(user));
            answer.put("experiments", new JSONObject(experiments));
            answer.put("non_consumables", new JSONArray(nonConsumables));
            answer.put("server_reward_count", rewardTokens.size());
            answer.put("stats", new JSONArray(stats));
            answer.put("toasts", new JSONArray(toasts));
            display(answer);
        } else if (endpoint.equals("display")) {
            display(answer);
        } else if (endpoint.equals("stats")) {
            answer.put("stats", new JSONArray(stats));
        } else if (endpoint.equals("stat")) {
            Map<String, Object> stat = stat(request.getString("name"));
            stat.put("value", request.getInt("value"));
            answer.put("stats", new JSONArray(stats));
        } else if (endpoint.equals("reward")) {
            if (!rewardTokens.remove(request.getString("token"))) {
                throw new Refusal(404, "Unknown reward token");
            }
            answer.put("server_reward_count", rewardTokens.size());
        } else if (endpoint.equals("purchase")) {
            if (!acceptedReceipts.contains(request.getString("receipt"))) {
                throw new Refusal(402, "Receipt refused");
            }
            answer.put("product_id", request.getString("product_id"));
            answer.put("quantity", request.getInt("quantity"));
        } else if (endpoint.equals("redeem")) {
            if (item(request.getString("product_id")) == null) {
                throw new Refusal(404, "Unknown item");
            }
        } else if (!endpoint.equals("event") && !endpoint.equals("device") && !endpoint.equals("dismissal") && !endpoint.equals("report")) {
            throw new Refusal(404, "Unknown call " + endpoint);
        }
        return answer;
    }

    private void display(JSONObject answer) throws JSONException {
        answer.put("assets", new JSONObject(assets));
        answer.put("presentation_params", new JSONObject(presentationParams));
        answer.put("toast_config", new JSONObject(toastConfig));
    }

    private Map<String, Object> stat(String name) throws Refusal {
        for (Map<String, Object> stat : stats) {
            if (name.equals(stat.get("name"))) return stat;
        }
        throw new Refusal(404, "Unknown stat " + name);
    }

    private Map<String, Object> item(String productId) {
        for (Map<String, Object> item : catalogItems) {
            if (productId.equals(item.get("product_id"))) return item;
        }
        return null;
    }

    /** A plain page: one redeem button per item, and the page's other calls. */
    private synchronized String catalogPage() {
        StringBuilder page = new StringBuilder("<html><body><script>var items = ");
        page.append(new JSONArray(catalogItems).toString().replace("</", "<\\/")).append(";</script>\n");
        for (int i = 0; i < catalogItems.size(); i++) {
            page.append("<button onclick=\"Android.redeem(JSON.stringify(items[").append(i).append("]))\">")
                .append(String.valueOf(catalogItems.get(i).get("name")).replace("<", "&lt;")).append("</button>\n");
        }
        page.append("<button onclick=\"Android.login()\">Log in</button>\n");
        page.append("<button onclick=\"Android.purchasePage()\">Buy</button>\n");
        page.append("<button onclick=\"Android.close()\">Close</button>\n</body></html>");
        return page.toString();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
        return body.toString("UTF-8");
    }

    private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
