/*
 * Stand-in for the web API that App.request calls, which cannot be had here: a JDK HTTP server on
 * 127.0.0.1 (a free port) that holds its accounts in memory and answers only the routes the app
 * calls. Tests start it in-process and point App.env at url().
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiServer {
    /** The bodies posted to /logs. */
    public final List<String> logs = Collections.synchronizedList(new ArrayList<>());

    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final HttpServer server;

    private static class Account {
        String token;
        String refreshToken;
        JSONObject habits;
        JSONArray medications;
    }

    public ApiServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Adds or replaces an account. prefix is /users/<userId> or
     * /pharmacies/<pharmacyId>/customers/<customerId>; habits has wakeUpTime, breakfastTime,
     * lunchTime, dinnerTime, bedTime and habitExceptions.
     */
    public void addAccount(String prefix, String token, String refreshToken, JSONObject habits, JSONArray medications) {
        Account account = new Account();
        account.token = token;
        account.refreshToken = refreshToken;
        account.habits = habits;
        account.medications = medications;
        accounts.put(prefix, account);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        int code = 404;
        String answer = "{}";
        try {
            if (exchange.getRequestMethod().equals("POST") && path.equals("/logs")) {
                logs.add(body);
                code = 201;
            } else if (exchange.getRequestMethod().equals("POST") && path.endsWith("/login-refresh")) {
                String root = path.startsWith("/users/") ? "userloginrefresh" : "customerloginrefresh";
                String refreshToken = new JSONObject(body).getJSONObject(root).getString("refreshToken");
                String family = path.substring(0, path.length() - "login-refresh".length());
                code = 403;
                for (Map.Entry<String, Account> entry : accounts.entrySet()) {
                    Account account = entry.getValue();
                    if (entry.getKey().startsWith(family) && refreshToken.equals(account.refreshToken)) {
                        account.token = UUID.randomUUID().toString();
                        account.refreshToken = UUID.randomUUID().toString();
                        answer = new JSONObject().put("token", account.token)
                                .put("refreshToken", account.refreshToken).toString();
                        code = 200;
                    }
                }
            } else if (exchange.getRequestMethod().equals("GET")) {
                boolean medications = path.endsWith("/medications");
                Account account = accounts.get(medications ? path.substring(0, path.length() - "/medications".length()) : path);
                if (account != null) {
                    code = ("Bearer " + account.token).equals(authorization) ? 200 : 403;
                    if (code == 200) {
                        answer = medications ? account.medications.toString() : account.habits.toString();
                    }
                }
            }
        } catch (Exception e) {
            code = 400;
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream output = exchange.getResponseBody();
        output.write(bytes);
        output.close();
    }
}
