/*
 * Synchronizes queued items with a remote mailbox over HTTPS on a background thread. sync uploads
 * pending items, fetches up to four items after a saved cursor, passes each to local processing,
 * removes the accepted ones, then uploads again and stores the cursor. Every request goes through
 * call, which signs the request with the member identity, enforces Wi-Fi or a daily mobile byte
 * allowance, and caps replies at 12 KiB. A generation counter shared by cancel and the worker
 * makes a running sync fail at its next check once cancelled or once the "mailbox" preference is
 * off, and busy allows only one run at a time.
 */
package org.zennero.pilot;

import android.net.Network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.Date;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class OperatorMailbox {
 volatile String status = "Ready";
 private final PeerHub hub;
 private boolean busy;
 private volatile int generation;
 private volatile HttpsURLConnection active;
 OperatorMailbox(PeerHub hub) { this.hub = hub; }
 /**
  * Bumping generation makes every later check in a running call fail, and disconnecting the active
  * connection breaks a blocked read or write.
  */
 synchronized void cancel() { generation++; if (active != null) active.disconnect(); status = "Disabled"; }
 private void check(int call) throws IOException {
  if (call != generation || !hub.prefs.getBoolean("mailbox", false)) throw new IOException("Mailbox disabled");
 }
 private JSONObject call(int generation, String action, JSONObject request) throws Exception {
  check(generation);
  Network wifi = hub.wifi.wifi();
  if (wifi != null) hub.checkPolicy("Wi-Fi");
  int limit = hub.prefs.getInt("mobileKiB", 0);
  // With no Wi-Fi and a mobile limit of zero, nothing is built or sent.
  if (wifi == null && limit == 0) throw new IOException("Waiting for Wi-Fi. Mobile mailbox traffic is disabled.");
  String data = Identity.b64(request.toString().getBytes(StandardCharsets.UTF_8));
  long now = System.currentTimeMillis(), day = now / 86400000L;
  String nonce = UUID.randomUUID().toString();
  // The signature covers the action, nonce, timestamp and encoded payload joined by newlines, so
  // none of them can change without invalidating sig.
  String canonical = "Zennero mailbox v1\n" + action + "\n" + nonce + "\n" + now + "\n" + data;
  JSONObject body = new JSONObject().put("cert", Identity.b64(hub.identity.member().getEncoded()))
   .put("action", action).put("nonce", nonce).put("time", now).put("data", data)
   .put("sig", Identity.b64(hub.identity.sign(canonical.getBytes(StandardCharsets.UTF_8))));
  byte[] out = body.toString().getBytes(StandardCharsets.UTF_8);
  if (wifi == null) {
   // The same day number reuses the stored total, and a new day starts from zero. A further 12 KiB
   // is reserved for the largest accepted reply. Example: limit 64 gives 65536 bytes, and a
   // 2000-byte body on a fresh day counts 2000 + 12288 = 14288.
   long used = (day == hub.prefs.getLong("cellDay", -1) ? hub.prefs.getLong("cellUsed", 0) : 0) + out.length + 12 * 1024L;
   if (used > limit * 1024L) throw new IOException("Daily mobile data allowance reached");
   // The allowance is committed synchronously before sending, so it stays charged even if the
   // request then fails.
   if (!hub.prefs.edit().putLong("cellDay", day).putLong("cellUsed", used).commit()) throw new IOException("Cannot save data allowance");
  }
  HttpsURLConnection c = PublicMembership.connection("/mailbox", wifi);
  try {
   // active is published before the second check so that a cancel arriving in between either is
   // seen by check or can disconnect this connection.
   active = c;
   check(generation);
   c.setRequestProperty("Content-Type", "application/json");
   c.setFixedLengthStreamingMode(out.length);
   hub.prefs.edit().putLong("mailCalls", hub.prefs.getLong("mailCalls", 0) + 1).apply();
   try (OutputStream os = c.getOutputStream()) { os.write(out); }
   hub.prefs.edit().putLong("mailTx", hub.prefs.getLong("mailTx", 0) + out.length).apply();
   int code = c.getResponseCode();
   if (code != 200) throw new IOException("Mailbox declined the request (" + code + "). Check membership, clock and quota.");
   ByteArrayOutputStream bytes = new ByteArrayOutputStream();
   try (InputStream in = c.getInputStream()) {
    byte[] buf = new byte[1024];
    for (int got; (got = in.read(buf)) != -1; ) {
     // The size is checked before writing, so a reply of exactly 12288 bytes is accepted and one
     // more byte fails.
     if (bytes.size() + got > 12 * 1024) throw new IOException("Mailbox reply exceeds limit");
     bytes.write(buf, 0, got);
    }
   }
   hub.prefs.edit().putLong("mailRx", hub.prefs.getLong("mailRx", 0) + bytes.size()).apply();
   // Results from a run cancelled during the reply are discarded rather than returned.
   check(generation);
   return new JSONObject(bytes.toString("UTF-8"));
  } finally { c.disconnect(); active = null; }
 }
 /**
  * Sends at most four queued items per pass, marking each as accepted only after the mailbox
  * answers ok; a refusal stops the pass.
  */
 private void upload(int generation) throws Exception {
  for (int i = 0; i < 4; i++) {
   JSONObject packet = hub.forwarding.nextMailbox();
   if (packet == null) return;
   if (!call(generation, "put", packet).getBoolean("ok")) throw new IOException("Mailbox did not accept the item");
   hub.forwarding.accepted(Forwarding.MAILBOX, Forwarding.token(packet));
  }
 }
 synchronized void sync() {
  if (busy || !hub.prefs.getBoolean("mailbox", false)) return;
  // The generation is captured under the lock so the worker is tied to the run that started it.
  int generation = this.generation;
  busy = true;
  status = "Synchronizing…";
  new Thread(() -> {
   try {
    upload(generation);
    String cursor = hub.prefs.getString("mailCursor", "");
    int failed = 0;
    for (int i = 0; i < 4; i++) {
     JSONObject packet = call(generation, "get", new JSONObject().put("after", cursor)).optJSONObject("packet");
     // No further packet means the end was reached, so the cursor resets and the next sync starts
     // from the beginning again, revisiting items left on the mailbox.
     if (packet == null) { cursor = ""; break; }
     // The cursor advances even for rejected items, so one run never loops on the same failing
     // item.
     cursor = Forwarding.token(packet);
     try { hub.forwarding.receive(Forwarding.MAILBOX, packet); }
     // A rejected item remains on the mailbox.
     catch (Exception discarded) { failed++; continue; }
     // Remove from the mailbox only after local processing succeeded.
     call(generation, "remove", new JSONObject().put("token", cursor));
    }
    upload(generation);
    // Reached only when the whole run succeeds, so an exception keeps the previously saved cursor.
    hub.prefs.edit().putString("mailCursor", cursor).apply();
    status = "Last sync " + DateFormat.getTimeInstance().format(new Date()) + (failed == 0 ? "" : " · " + failed + " pending verification");
   } catch (Exception e) { status = e.getMessage() == null ? "Mailbox unavailable" : e.getMessage(); }
   finally { synchronized (OperatorMailbox.this) { busy = false; } }
  }, "Zennero-mailbox").start();
 }
}
