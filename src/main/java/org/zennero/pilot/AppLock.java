/*
 * Gates activity pages behind a local PIN or password. The secret is never stored. Enabling stores
 * a verifier: a random 16-byte salt followed by the 32-byte PBKDF2 result, sealed by `locker` and
 * Base64-encoded. Static `open` and `pages` are shared by every page: `start` and `stop` count
 * visible pages, and the lock re-arms when the last one stops or `leave` is called. `guard` shows
 * a full-screen unlock dialog whenever `needed`, `settings` enables or disables the lock, and both
 * run their key derivation through `perform` on a background thread.
 */
package org.zennero.pilot;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/** Purely local activity gate. */
final class AppLock {
    interface Job { void run() throws Exception; }
    private static final Locker locker = new Locker("zennero.app-lock.v1", false);
    /**
     * True once unlocked, for all pages, until `leave` or the last `stop` resets it.
     */
    private static boolean open;
    private static int pages;

    final Page page;
    final SharedPreferences prefs;
    Dialog gate;
    AppLock(Page p) { page = p; prefs = p.getSharedPreferences("app-lock", Context.MODE_PRIVATE); }
    boolean needed() { return prefs.contains("verifier") && !open; }
    void start() { pages++; }
    void leave() { open = false; }
    /**
     * Clamped to zero so extra `stop` calls cannot push the count negative and keep the lock open
     * later.
     */
    void stop() { if (--pages <= 0) { pages = 0; open = false; } }
    void destroy() { if (gate != null) { gate.dismiss(); gate = null; } }

    private EditText field(String hint) {
        EditText view = new EditText(page);
        view.setSingleLine();
        view.setHint(hint);
        view.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        view.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        return view;
    }

    private byte[] derive(String secret, byte[] salt) throws Exception {
        // 240,000 PBKDF2-HMAC-SHA256 iterations produce 256 bits, the 32 bytes stored after the
        // salt. Their cost is why callers run this off the UI thread.
        PBEKeySpec spec = new PBEKeySpec(secret.toCharArray(), salt, 240_000, 256);
        try { return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded(); }
        finally { spec.clearPassword(); }
    }

    private boolean verify(String secret) throws Exception {
        // An attempt during the wait period is refused before any check, and it does not add to
        // the failure count.
        if (System.currentTimeMillis() < prefs.getLong("retry", 0L))
            throw new IOException("Wait before trying again.");
        byte[] wrapped = locker.open("app lock", Identity.decode(prefs.getString("verifier", "")));
        byte[] expected = Arrays.copyOfRange(wrapped, 16, 48);
        // Bytes 0–15 of the opened verifier are the salt and bytes 16–47 the expected key.
        // `MessageDigest.isEqual` compares them in time that does not depend on where they differ.
        boolean ok = MessageDigest.isEqual(expected, derive(secret, Arrays.copyOf(wrapped, 16)));
        // From the fifth failure on, retries back off, up to five minutes.
        int failures = ok ? 0 : Math.min(12, prefs.getInt("failures", 0) + 1);
        prefs.edit().putInt("failures", failures).putLong("retry",
                failures >= 5 ? System.currentTimeMillis() + Math.min(300_000L, 30_000L << (failures - 5))
                : 0L).commit();
        return ok;
    }

    /**
     * The button stays disabled while `job` runs, so one attempt cannot overlap another. It is
     * re-enabled on both outcomes, and a failure's message is shown in `status`.
     */
    private void perform(android.widget.Button button, TextView status, Job job, Runnable success) {
        button.setEnabled(false);
        status.setText("Checking…");
        new Thread(() -> {
            try {
                job.run();
                page.runOnUiThread(() -> { if (!page.isDestroyed()) { button.setEnabled(true); success.run(); } });
            } catch (Exception problem) {
                page.runOnUiThread(() -> { button.setEnabled(true); status.setText(problem.getMessage()); });
            }
        }, "DS-app-lock").start();
    }

    void guard() {
        // Only one gate is shown at a time; a finishing page gets none.
        if (!needed() || page.isFinishing() || gate != null && gate.isShowing()) return;
        gate = new Dialog(page, android.R.style.Theme_Material_NoActionBar);
        gate.setCancelable(false);
        LinearLayout root = page.column();
        page.pad(root, 24, 64);
        root.setBackgroundColor(Color.rgb(18, 20, 22));
        root.addView(page.label("Unlock District Signal", 26, Color.WHITE));
        EditText value = field("PIN or password");
        root.addView(value);
        TextView status = page.label("", 16, Color.WHITE);
        android.widget.Button unlock = new android.widget.Button(page);
        unlock.setText("Unlock");
        root.addView(unlock); root.addView(status);
        android.widget.Button close = new android.widget.Button(page);
        close.setText("Close app");
        close.setOnClickListener(ignored -> page.finishAffinity());
        root.addView(close);
        unlock.setOnClickListener(ignored -> {
            String secret = value.getText().toString();
            // The field is cleared at once, so the typed secret does not stay on screen during the
            // check.
            value.setText("");
            perform(unlock, status, () -> {
                if (!verify(secret)) throw new IOException("Incorrect PIN or password.");
            }, () -> {
                // The lock opens only if the page is still visible and this gate is still up, so a
                // late result cannot unlock a page that was left meanwhile.
                if (page.visible && gate != null && gate.isShowing()) {
                    open = true;
                    gate.dismiss();
                    gate = null;
                    page.deliverPending();
                }
            });
        });
        gate.setContentView(root);
        // FLAG_SECURE keeps the dialog out of screenshots and screen recordings.
        gate.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
        gate.show(); gate.getWindow().setLayout(-1, -1);
    }

    void settings() {
        boolean enabled = prefs.contains("verifier");
        LinearLayout box = page.column(); page.pad(box, 18, 8);
        EditText first = field(enabled ? "Current PIN or password" : "New PIN or password");
        box.addView(first);
        EditText second = field("Confirm PIN or password");
        if (!enabled) box.addView(second);
        TextView hint = page.label(enabled ? "Enter your current secret to disable App Lock."
                : "Use six or more characters. Keep a private copy. The service cannot recover this secret.", 15, page.ink);
        box.addView(hint);
        AlertDialog dialog = new AlertDialog.Builder(page)
                .setTitle(enabled ? "Disable App Lock" : "Enable App Lock")
                .setView(box).setNegativeButton("Cancel", null)
                .setPositiveButton(enabled ? "Disable" : "Enable", null).create();
        dialog.show();
        dialog.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
        // The click handler is replaced after `show`, because the button only exists then and the
        // default handler would close the dialog even on invalid input.
        android.widget.Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positive.setOnClickListener(ignored -> {
            String secret = first.getText().toString();
            if (!enabled && (secret.length() < 6 || secret.length() > 128
                    || !secret.equals(second.getText().toString()))) {
                hint.setText("Enter matching secrets of 6–128 characters.");
                return;
            }
            perform(positive, hint, () -> {
                if (enabled) {
                    if (!verify(secret)) throw new IOException("Incorrect PIN or password.");
                    // Clearing the whole file removes the verifier together with the failure count
                    // and wait time.
                    prefs.edit().clear().commit();
                } else {
                    byte[] salt = new byte[16];
                    new SecureRandom().nextBytes(salt);
                    byte[] clear = Arrays.copyOf(salt, 48);
                    System.arraycopy(derive(secret, salt), 0, clear, 16, 32);
                    if (!prefs.edit().putString("verifier", Identity.b64(locker.seal("app lock", clear))).commit())
                        throw new IOException("Unable to save App Lock.");
                }
            }, () -> {
                // After enabling, a visible page counts as unlocked, so the user is not locked out
                // right away.
                open = page.visible; dialog.dismiss();
                page.say(enabled ? "App Lock disabled." : "App Lock enabled.");
            });
        });
    }
}
