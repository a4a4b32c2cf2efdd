/*
 * Stand-in for the LAN enrollment endpoint on the inviter's Wi-Fi: an HTTPS server at the base URL
 * of assets/endpoint.txt, bound to the address the host name has on this machine, with the
 * certificate the app trusts (assets/lan.cer, key stubs/keys/lan.key). The operator creates
 * one-time local codes of 24 hex digits. POST /enroll checks the device's v1 proof
 * (Identity.request) against the sent key, then the code, and answers {"certificate": …} issued
 * under the members CA, or 403 (code or proof not accepted), 409 (code already used), 410 (code
 * expired) or 429 (too many refused attempts within a minute).
 *   LanEndpoint [NAME]   serves until stopped; prints a code valid 15 minutes for a member NAME,
 *                        and another for each NAME then typed on a line
 */
package org.zennero.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public final class LanEndpoint {
    /** Refused attempts allowed within a minute before every request gets 429. */
    public static final int LIMIT = 5;
    record Grant(String name, long expires) { }

    final HttpsServer server;
    final Map<String, Grant> codes = new HashMap<>();
    final Set<String> used = new HashSet<>();
    final List<Long> refused = new ArrayList<>();

    public LanEndpoint() throws Exception {
        URI base = URI.create(Files.readString(Path.of("src/main/assets/endpoint.txt")).trim());
        server = Operator.https(new InetSocketAddress(InetAddress.getByName(base.getHost()), base.getPort()),
                "lan", Operator.certificate(Path.of("src/main/assets/lan.cer")));
        server.createContext("/enroll", this::enroll);
        server.start();
    }

    /** A new one-time code for a member of that name, valid for the given time. */
    public synchronized String code(String name, long validMillis) {
        String code = Operator.code();
        codes.put(code, new Grant(name, System.currentTimeMillis() + validMillis));
        return code;
    }

    static boolean proven(JSONObject request) {
        try {
            Operator.checkEnroll(request);
            return true;
        } catch (Exception e) { return false; }
    }

    synchronized void enroll(HttpExchange exchange) throws IOException {
        String reply = "";
        int status;
        long now = System.currentTimeMillis();
        refused.removeIf(time -> time < now - 60_000L);
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String code = request.getString("code");
            Grant grant = codes.get(code);
            status = refused.size() >= LIMIT ? 429 : grant == null || !proven(request) ? 403
                    : used.contains(code) ? 409 : grant.expires() < now ? 410 : 200;
            if (status == 403) refused.add(now);
            if (status == 200) {
                reply = Operator.signUsb(request, grant.name()).toString();
                used.add(code);
            }
        } catch (Exception e) { status = 400; }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    public void stop() { server.stop(0); }

    public static void main(String[] args) throws Exception {
        LanEndpoint endpoint = new LanEndpoint();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        for (String name = args.length > 0 ? args[0] : "Local member"; name != null; name = input.readLine())
            if (!name.isBlank()) System.out.println("Local code for " + name.trim() + ": " + endpoint.code(name.trim(), 15 * 60_000L));
    }
}
