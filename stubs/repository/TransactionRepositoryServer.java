// Stands in for the remote transaction repository: serves its REST API (workspaces, their
// services, their transactions) on a loopback port from a JSON data file.
package repository;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Small transaction repository server. The data file holds
 * {@code {"workspaces":[{"id","name","services":[{"id","name","transactions":[{"id","name",
 * "tags","created","updated","createdBy","updatedBy","dsl"}]}]}]}}; every request needs
 * HTTP Basic auth apiKey:apiSecret.
 */
public class TransactionRepositoryServer {

    private final HttpServer server;
    private final JSONArray workspaces;
    private final String authorization;

    /**
     * @param port     port on 127.0.0.1, 0 for a free one
     * @param dataFile JSON data file
     */
    public TransactionRepositoryServer(int port, Path dataFile, String apiKey, String apiSecret) throws IOException {
        String text = new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8);
        this.workspaces = new JSONObject(text).getJSONArray("workspaces");
        this.authorization = "Basic " + Base64.getEncoder()
                .encodeToString((apiKey + ":" + apiSecret).getBytes(StandardCharsets.UTF_8));
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public TransactionRepositoryServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getUri() {
        return "http://127.0.0.1:" + getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                send(exchange, 401, "{\"error\":\"unauthorized\"}");
            } else {
                String reply = reply(exchange.getRequestURI().getPath().split("/"));
                if (reply == null) {
                    send(exchange, 404, "{\"error\":\"not found\"}");
                } else {
                    send(exchange, 200, reply);
                }
            }
        } finally {
            exchange.close();
        }
    }

    /**
     * @param path the request path split at "/" (first element empty)
     * @return the JSON reply, null when the path or an id is unknown
     */
    private String reply(String[] path) {
        if (path.length < 2 || !path[1].equals("workspaces")) {
            return null;
        }
        if (path.length == 2) {
            return summaries(workspaces).toString();
        }
        JSONObject workspace = findById(workspaces, path[2]);
        if (workspace == null || path.length < 4 || !path[3].equals("services")) {
            return null;
        }
        JSONArray services = workspace.optJSONArray("services");
        if (path.length == 4) {
            return summaries(services).toString();
        }
        JSONObject service = findById(services, path[4]);
        if (service == null || path.length != 6 || !path[5].equals("transactions")) {
            return null;
        }
        JSONArray transactions = service.optJSONArray("transactions");
        if (transactions == null) {
            return "[]";
        }
        for (int i = 0; i < transactions.length(); i++) {
            transactions.getJSONObject(i).put("serviceName", service.getString("name"));
        }
        return transactions.toString();
    }

    /**
     * @return [{"id","name"}] of the given objects
     */
    private static JSONArray summaries(JSONArray items) {
        JSONArray result = new JSONArray();
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            result.put(new JSONObject().put("id", item.getLong("id")).put("name", item.getString("name")));
        }
        return result;
    }

    private static JSONObject findById(JSONArray items, String id) {
        for (int i = 0; items != null && i < items.length(); i++) {
            if (String.valueOf(items.getJSONObject(i).getLong("id")).equals(id)) {
                return items.getJSONObject(i);
            }
        }
        return null;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
