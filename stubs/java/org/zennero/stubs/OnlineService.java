/*
 * Stand-in for the online membership service at Brand.ORIGIN, which can't be had: an HTTPS server
 * (stubs/keys/service.key, service.pem) on port 443 of the address signal.parent.example resolves
 * to. /enroll checks the device's proof and the SHA-256 of its code against a ready invitation,
 * redeems it and issues a member certificate (CN=@username) under the online issuer
 * (stubs/keys/online-issuer.*, chaining to assets/online-root.cer). /invites checks a signed
 * account call (Identity.accountCall) against a valid member certificate and runs its action: list,
 * create, revoke, visibility, account, edit-account, member-card, membership. /mailbox checks a
 * signed mailbox call the same way and keeps packets for their destination: put (the caller's own),
 * get (the caller's next packet after a cursor token), remove (the caller's). State is in memory.
 * As a program it prints a K- code for a first invitation, then reads operator commands from
 * standard input: invite [LABEL], members, revoke FINGERPRINT.
 */
package org.zennero.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.zennero.pilot.PeerChannel;

public final class OnlineService {
    static final int SLOTS = 5, PAGE = 5, DAYS = 7;
    static final String USERNAME = "[a-z][a-z0-9_]{2,23}";
    static final String[] ACCOUNT = {"revision", "username", "accountId", "display", "bio"},
            ITEM = {"id", "status", "recipient", "recipient_name", "recipient_username", "label", "redeemed", "expires", "created"};
    static OnlineService running;

    final HttpsServer server;
    final X509Certificate issuer, members;
    final PrivateKey issuerKey;
    /** Invitations by code hash, accounts by member fingerprint (PeerChannel.fingerprint). */
    public final Map<String, JSONObject> invitations = new LinkedHashMap<>(), accounts = new LinkedHashMap<>();
    final Set<String> revoked = new TreeSet<>(), nonces = new HashSet<>();
    /** Mailbox packets (Forwarding capsules) by token, in token order. */
    public final TreeMap<String, JSONObject> mailbox = new TreeMap<>();

    /** A refusal: the HTTP status and the JSON reply. */
    static final class Refused extends Exception {
        final int status; final JSONObject reply;
        Refused(int status, JSONObject reply) { this.status = status; this.reply = reply; }
    }

    static Refused refuse(int status, String message) throws JSONException {
        return new Refused(status, new JSONObject().put("message", message));
    }

    interface Action { JSONObject run(JSONObject request) throws Exception; }

    /** Starts the service once for this process, or returns the running one. */
    public static synchronized OnlineService start() throws Exception {
        if (running == null) running = new OnlineService();
        return running;
    }

    public static synchronized void stop() {
        if (running != null) running.server.stop(0);
        running = null;
    }

    OnlineService() throws Exception {
        issuer = Operator.certificate(Operator.KEYS.resolve("online-issuer.pem"));
        issuerKey = Operator.key("online-issuer");
        members = Operator.membersCa();
        server = Operator.https(new InetSocketAddress(InetAddress.getByName("signal.parent.example"), 443),
                "service", Operator.certificate(Operator.KEYS.resolve("service.pem")));
        server.createContext("/enroll", e -> answer(e, this::enroll));
        server.createContext("/invites", e -> answer(e, this::call));
        server.createContext("/mailbox", e -> answer(e, this::mailbox));
        server.start();
    }

    void answer(HttpExchange exchange, Action action) throws IOException {
        int status = 200;
        String reply;
        try (InputStream in = exchange.getRequestBody()) {
            JSONObject request = new JSONObject(new String(in.readNBytes(65536), StandardCharsets.UTF_8));
            synchronized (this) { reply = action.run(request).toString(); }
        } catch (Refused refused) {
            status = refused.status;
            reply = refused.reply.toString();
        } catch (Exception broken) {
            status = 400;
            reply = "{\"message\":" + JSONObject.quote("Bad request: " + broken.getMessage()) + "}";
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream body = exchange.getResponseBody()) { body.write(out); }
    }

    static String sha256(byte[] data) throws GeneralSecurityException {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    /** The operator's invitation: returns its K- code, grouped as FriendInvites.link groups it. */
    public synchronized String invite(String label) throws Exception {
        String code = Operator.code();
        invitation("operator", sha256(code.getBytes(StandardCharsets.US_ASCII)), label);
        return "K-" + code.replaceAll("(.{4})(?!$)", "$1-");
    }

    /** The operator revokes a member (or an issuer) by fingerprint. */
    public synchronized void revoke(String fingerprint) { revoked.add(fingerprint); }

    JSONObject invitation(String inviter, String hash, String label) throws JSONException {
        long now = System.currentTimeMillis();
        JSONObject invitation = new JSONObject().put("id", hash).put("inviter", inviter).put("label", label)
                .put("status", "ready").put("created", now).put("expires", now + DAYS * Operator.DAY);
        invitations.put(hash, invitation);
        return invitation;
    }

    static String status(JSONObject invitation) throws JSONException {
        String status = invitation.getString("status");
        return status.equals("ready") && invitation.getLong("expires") < System.currentTimeMillis() ? "expired" : status;
    }

    JSONObject revocations() throws JSONException {
        return new JSONObject().put("fingerprints", new JSONArray(revoked));
    }

    boolean taken(String username) throws JSONException {
        for (JSONObject account : accounts.values()) if (account.getString("username").equals(username)) return true;
        return false;
    }

    String assign() throws JSONException {
        int n = accounts.size() + 1;
        while (taken("member" + n)) n++;
        return "member" + n;
    }

    JSONObject account(String fingerprint, String username, String display) throws JSONException {
        JSONObject account = new JSONObject().put("revision", 1).put("username", username).put("accountId", UUID.randomUUID().toString())
                .put("display", display).put("bio", "").put("invitation_name", JSONObject.NULL);
        accounts.put(fingerprint, account);
        return account;
    }

    JSONObject membership(X509Certificate member, JSONObject account, boolean online) throws Exception {
        JSONObject reply = new JSONObject().put("certificate", Operator.b64(member.getEncoded()))
                .put("revocations", revocations()).put("account", new JSONObject(account, ACCOUNT));
        return online ? reply.put("issuer", Operator.b64(issuer.getEncoded())) : reply;
    }

    /** POST /enroll: Identity.enroll's request with a v1 proof, or a v2 proof over the profile. */
    public synchronized JSONObject enroll(JSONObject request) throws Exception {
        String code = request.getString("code"), key = request.getString("public"), profile = request.optString("profile");
        try {
            Operator.verify(key, profile.isEmpty() ? "Zennero enroll v1\n" + code + "\n" + key
                    : "Zennero enroll v2\n" + code + "\n" + key + "\n" + profile, request.getString("proof"));
        } catch (GeneralSecurityException | IllegalArgumentException wrong) {
            throw refuse(403, "Code not accepted. Check it with your inviter.");
        }
        JSONObject invitation = invitations.get(sha256(code.getBytes(StandardCharsets.US_ASCII)));
        String status = invitation == null ? "" : status(invitation);
        if (status.equals("redeemed")) throw refuse(409, "Another phone already used this invitation. Ask for a new one.");
        if (status.equals("expired")) throw refuse(410, "Invitation expired. Ask for a new one.");
        if (!status.equals("ready")) throw refuse(403, "Code not accepted. Check it with your inviter.");
        JSONObject named = profile.isEmpty() ? new JSONObject() : new JSONObject(new String(Operator.decode(profile), StandardCharsets.UTF_8));
        String username = named.optString("username").replaceFirst("^@", "").toLowerCase(Locale.ROOT);
        if (username.isEmpty()) username = assign();
        else if (!username.matches(USERNAME)) throw refuse(400, "Use 3–24 letters, digits or underscores for your username.");
        else if (taken(username)) throw refuse(409, "That username is taken. Choose another.");
        X509Certificate member = Operator.issue(key, "@" + username, issuer, issuerKey, 90);
        String fingerprint = PeerChannel.fingerprint(member), display = named.optString("display");
        JSONObject account = account(fingerprint, username, display);
        invitation.put("status", "redeemed").put("redeemed", System.currentTimeMillis()).put("recipient", fingerprint)
                .put("recipient_username", username).put("recipient_name", display.isEmpty() ? JSONObject.NULL : display);
        return membership(member, account, true);
    }

    /** Checks a signed call (cert, action, nonce, time, data, sig) whose text starts with prefix; returns its member. */
    X509Certificate signed(JSONObject call, String prefix) throws Exception {
        X509Certificate member = Operator.certificate(Operator.decode(call.getString("cert")));
        boolean online = member.getIssuerX500Principal().equals(issuer.getSubjectX500Principal());
        String action = call.getString("action"), nonce = call.getString("nonce"), data = call.getString("data");
        long time = call.getLong("time");
        try {
            member.verify((online ? issuer : members).getPublicKey());
            member.checkValidity();
            Operator.verify(member.getPublicKey(), prefix + action + "\n" + nonce + "\n" + time + "\n" + data, call.getString("sig"));
        } catch (GeneralSecurityException wrong) {
            throw refuse(401, "Membership certificate or signature not accepted.");
        }
        if (Math.abs(System.currentTimeMillis() - time) > 300_000 || !nonces.add(nonce))
            throw refuse(401, "Stale or repeated request. Check the phone clock.");
        String fingerprint = PeerChannel.fingerprint(member);
        if (revoked.contains(fingerprint) || revoked.contains(PeerChannel.fingerprint(online ? issuer : members))) throw new Refused(403, new JSONObject().put("revoked", true).put("revocations", revocations()));
        return member;
    }

    /** POST /invites: a signed account call from a member. */
    JSONObject call(JSONObject call) throws Exception {
        X509Certificate member = signed(call, "Zennero invitations v1\n");
        boolean online = member.getIssuerX500Principal().equals(issuer.getSubjectX500Principal());
        String action = call.getString("action"), data = call.getString("data"), fingerprint = PeerChannel.fingerprint(member);
        JSONObject account = accounts.get(fingerprint);
        // A member of the members CA has an account from its first call on.
        if (account == null) account = account(fingerprint, assign(), "");
        JSONObject in = new JSONObject(new String(Operator.decode(data), StandardCharsets.UTF_8));
        switch (action) {
            case "list": return list(fingerprint, account, in);
            case "create": {
                String hash = in.getString("hash"), label = in.getString("label");
                if (!hash.matches("[0-9a-f]{64}") || !label.matches("[A-Za-z0-9][A-Za-z0-9 ]{0,31}")) throw refuse(400, "Invalid invitation.");
                JSONObject known = invitations.get(hash);
                if (known != null && !known.getString("inviter").equals(fingerprint)) throw refuse(409, "Invalid invitation.");
                if (known == null && used(fingerprint) >= SLOTS) throw refuse(409, "No invitations left.");
                if (known == null) known = invitation(fingerprint, hash, label);
                return new JSONObject().put("id", hash).put("status", status(known));
            }
            case "revoke": {
                JSONObject known = invitations.get(in.getString("id"));
                if (known == null || !known.getString("inviter").equals(fingerprint) || !status(known).equals("ready"))
                    throw refuse(409, "This invitation can no longer be revoked.");
                known.put("status", "revoked");
                return new JSONObject().put("id", known.getString("id")).put("status", "revoked");
            }
            case "visibility": {
                String name = in.optString("name").trim();
                if (name.length() > 48) throw refuse(400, "Shorten the name.");
                account.put("invitation_name", in.optBoolean("follow") ? "@profile" : name.isEmpty() ? JSONObject.NULL : name);
                return new JSONObject().put("invitation_name", account.get("invitation_name"));
            }
            case "account": return new JSONObject(account, ACCOUNT);
            case "edit-account": return edit(fingerprint, in);
            case "member-card": {
                JSONObject card = accounts.get(in.getString("peer"));
                if (card == null) throw refuse(404, "No registered member for this peer.");
                return new JSONObject().put("username", card.getString("username"));
            }
            case "membership":
                return membership(online ? Operator.issue(Operator.b64(member.getPublicKey().getEncoded()), "@" + account.getString("username"),
                        issuer, issuerKey, 90) : member, account, online);
            default: throw refuse(400, "Unknown action.");
        }
    }

    /** POST /mailbox: a signed mailbox call (OperatorMailbox.call); put, get after a cursor, remove. */
    JSONObject mailbox(JSONObject call) throws Exception {
        String me = PeerChannel.fingerprint(signed(call, "Zennero mailbox v1\n"));
        JSONObject in = new JSONObject(new String(Operator.decode(call.getString("data")), StandardCharsets.UTF_8));
        switch (call.getString("action")) {
            case "put": {
                if (!in.getString("src").equals(me)) throw refuse(403, "Only your own packets.");
                mailbox.put(in.getString("type") + "." + me + "." + in.getString("id"), in);
                return new JSONObject().put("ok", true);
            }
            case "get": {
                for (var e : mailbox.tailMap(in.optString("after"), false).entrySet())
                    if (e.getValue().getString("dst").equals(me)) return new JSONObject().put("packet", e.getValue());
                return new JSONObject();
            }
            case "remove": {
                JSONObject packet = mailbox.get(in.getString("token"));
                if (packet != null && packet.getString("dst").equals(me)) mailbox.remove(in.getString("token"));
                return new JSONObject().put("ok", true);
            }
            default: throw refuse(400, "Unknown action.");
        }
    }

    int used(String inviter) throws JSONException {
        int used = 0;
        for (JSONObject invitation : invitations.values())
            if (invitation.getString("inviter").equals(inviter) && (status(invitation).equals("ready") || status(invitation).equals("redeemed"))) used++;
        return used;
    }

    /** Newest first; an older page starts after the before/last cursor (created time and id). */
    JSONObject list(String inviter, JSONObject account, JSONObject in) throws JSONException {
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject invitation : invitations.values()) if (invitation.getString("inviter").equals(inviter)) mine.add(invitation);
        mine.sort((a, b) -> a.optLong("created") != b.optLong("created") ? Long.compare(b.optLong("created"), a.optLong("created"))
                : b.optString("id").compareTo(a.optString("id")));
        long before = in.optLong("before", Long.MAX_VALUE);
        String last = in.optString("last");
        JSONArray items = new JSONArray();
        boolean more = false;
        for (JSONObject invitation : mine) {
            long created = invitation.getLong("created");
            if (created > before || created == before && invitation.getString("id").compareTo(last) >= 0) continue;
            if (items.length() == PAGE) { more = true; break; }
            items.put(new JSONObject(invitation, ITEM).put("status", status(invitation)));
        }
        return new JSONObject().put("slots", SLOTS).put("used", used(inviter)).put("registrations_open", 1).put("allowed", 1)
                .put("room", 1).put("days", DAYS).put("require_approval", 0)
                .put("invitation_name", account.get("invitation_name")).put("items", items).put("more", more);
    }

    /** edit-account; a stale revision (the account changed elsewhere) is refused. */
    public synchronized JSONObject edit(String fingerprint, JSONObject in) throws Exception {
        JSONObject account = accounts.get(fingerprint);
        if (in.getLong("revision") != account.getLong("revision"))
            throw refuse(409, "Your profile was changed elsewhere. Refresh it, then save again.");
        String username = in.getString("username"), display = in.optString("display"), bio = in.optString("bio");
        if (!username.matches(USERNAME)) throw refuse(400, "Use 3–24 letters, digits or underscores for your username.");
        if (!username.equals(account.getString("username")) && taken(username)) throw refuse(409, "That username is taken. Choose another.");
        if (display.length() > 48 || bio.length() > 240) throw refuse(400, "Shorten the name or biography.");
        account.put("revision", account.getLong("revision") + 1).put("username", username).put("display", display).put("bio", bio);
        return new JSONObject(account, ACCOUNT);
    }

    public static void main(String[] args) throws Exception {
        OnlineService service = start();
        System.out.println("Online service on https://signal.parent.example ("
                + InetAddress.getByName("signal.parent.example").getHostAddress() + ":443)");
        System.out.println("First invitation: " + service.invite("First member"));
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = input.readLine()) != null; ) {
            String[] words = line.trim().split("\\s+", 2);
            switch (words[0]) {
                case "invite" -> System.out.println(service.invite(words.length > 1 ? words[1] : "Operator"));
                case "members" -> { synchronized (service) { for (var e : service.accounts.entrySet())
                        System.out.println(e.getKey() + " @" + e.getValue().getString("username")); } }
                case "revoke" -> service.revoke(words[1]);
                default -> System.out.println("Commands: invite [LABEL] | members | revoke FINGERPRINT");
            }
        }
    }
}
