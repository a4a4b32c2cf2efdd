/*
 * Builds the profile editor and the helpers that keep the locally cached account in step with the
 * registered one. Saving writes a draft into identity state first, then `run` calls `flush` on a
 * background thread to send it and `cache` to store the confirmed account. `cache` also serves the
 * refresh button. `run` drops its UI callbacks once the social generation changes or the activity
 * is destroyed. The pending draft is shared state: `open` prefers its fields, `cache` leaves local
 * name and bio alone while it exists, and `flush` removes it only if no newer draft replaced it.
 */
package org.zennero.pilot;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.EditText;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

final class AccountScreen {
    interface Work { void run() throws Exception; }

    static void open(Main main) {
        main.section("Edit profile");
        // An unsent draft wins over cached settings, so edits that are not yet confirmed reappear
        // when the screen is reopened; a corrupt draft falls back to an empty object.
        String pending = main.identity.state.getString("pendingProfile", "");
        JSONObject edit = new JSONObject();
        try { if (!pending.isEmpty()) edit = new JSONObject(pending); } catch (JSONException ignored) {}
        // -1 means no account revision has been cached yet; `flush` treats any negative revision
        // as unknown and fetches the current one.
        long revision = main.settings.getLong("accountRevision", -1);
        main.text("Choose a nickname. Friends can distinguish matching names by their registered @username.", 16);
        EditText name = main.field("Display name", false);
        name.setText(edit.optString("display", main.settings.getString("profileName", "")));
        EditText username = main.field("Registered username", false);
        username.setText(edit.optString("username", main.settings.getString("username", "")));
        EditText bio = main.field("Biography (optional)", false);
        bio.setText(edit.optString("bio", main.settings.getString("bio", "")));
        // The listener is attached afterwards because it must refer to `save` itself to disable
        // and re-enable it.
        Button save = main.primary("Save profile", () -> {});
        save.setOnClickListener(ignored -> main.social.attempt(() -> {
            String display = Names.text(name.getText().toString(), 48);
            String body = Names.text(bio.getText().toString(), 240);
            String chosen = username.getText().toString().trim().replaceFirst("^@", "")
                    .toLowerCase(java.util.Locale.ROOT);
            // Empty is allowed and means "keep the registered username", which `flush` fills in.
            // Otherwise the name must start with a letter and be 3 to 24 characters long, for
            // example "@Ann_1" becomes "ann_1" and passes.
            if (!chosen.isEmpty() && !chosen.matches("[a-z][a-z0-9_]{2,23}")) throw new IOException(
                    "Use 3\u201324 letters, digits or underscores for your username.");
            JSONObject draft = new JSONObject().put("display", display).put("bio", body).put("username", chosen)
                    .put("revision", revision).put("draft", java.util.UUID.randomUUID().toString());
            // `commit` is synchronous, so the draft is on disk before any network work starts, and
            // a failed write stops the save. Clearing the review flag marks this as a fresh
            // attempt.
            if (!main.identity.state.edit().putString("pendingProfile", draft.toString())
                    .remove("profileNeedsReview").commit()) throw new IOException("Unable to save the profile draft.");
            main.settings.edit().putString("profileName", display).putString("bio", body).apply();
            save.setEnabled(false);
            main.say("Saving your profile\u2026");
            run(main, () -> {
                flush(main.identity);
                main.identity.online.refresh(true, null);
            }, () -> {
                main.profile();
                main.say("Profile saved.");
            }, () -> save.setEnabled(true));
        }));
        // The fetched account is cached, and the screen is rebuilt so it shows the new values.
        main.button("Refresh registered profile", () -> run(main, () -> cache(main,
                main.identity.accountCall("account", new JSONObject())), () -> open(main), () -> {}));
        main.toggle("Show my display name and biography to connected peers", "profileEnabled", false, () -> {});
        if (!pending.isEmpty()) main.text("Your edits are saved here until confirmed online. "
                + "Refresh before retrying a conflicting change.", 15);
    }

    /**
     * `work` runs off the UI thread. `success` or `failure` runs on the UI thread only if the
     * social generation captured here is unchanged and the activity still exists; otherwise the
     * result, including any error message, is discarded.
     */
    static void run(Main main, Work work, Runnable success, Runnable failure) {
        int generation = main.social.generation;
        new Thread(() -> {
            try {
                work.run();
                main.runOnUiThread(() -> {
                    if (generation == main.social.generation && !main.isDestroyed()) success.run();
                });
            } catch (Exception error) {
                main.runOnUiThread(() -> {
                    if (generation == main.social.generation && !main.isDestroyed()) {
                        failure.run();
                        main.say(main.problem(error));
                    }
                });
            }
        }, "Zennero-account").start();
    }

    static void cache(Context context, JSONObject account) throws Exception {
        SharedPreferences settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        long revision = account.getLong("revision");
        // Equal revisions are still applied. An older one is ignored, for example a response with
        // revision 6 when 7 is stored.
        if (revision < settings.getLong("accountRevision", -1)) return;
        SharedPreferences.Editor editor = settings.edit().putLong("accountRevision", revision)
                .putString("username", account.getString("username"))
                .putString("accountId", account.getString("accountId"));
        // While a draft is pending, the local display name and bio are the user's newer edits and
        // must not be overwritten.
        if (!context.getSharedPreferences("identity", Context.MODE_PRIVATE).contains("pendingProfile")) {
            String display = account.getString("display");
            // An empty remote name is stored only once a name has been set before, so a blank
            // registration does not wipe a local name that was never synced.
            if (!display.isEmpty() || settings.getBoolean("hasProfileName", false))
                editor.putString("profileName", display).putBoolean("hasProfileName", true);
            editor.putString("bio", account.getString("bio"));
        }
        editor.apply();
    }

    /**
     * Synchronized, so concurrent flushes never send the same draft twice at the same time.
     */
    static synchronized void flush(Identity identity) throws Exception {
        String draft = identity.state.getString("pendingProfile", "");
        if (draft.isEmpty()) return;
        JSONObject request = new JSONObject(draft);
        if (request.optLong("revision", -1) < 0 || request.optString("username").isEmpty()) {
            // Fill a missing revision or username from the registered account.
            JSONObject fresh = identity.accountCall("account", new JSONObject());
            if (request.optLong("revision", -1) < 0) request.put("revision", fresh.getLong("revision"));
            if (request.optString("username").isEmpty()) request.put("username", fresh.getString("username"));
        }
        JSONObject account;
        try {
            account = identity.accountCall("edit-account", request);
        } catch (PublicMembership.ServiceMessage rejected) {
            // The rejection is flagged only if the draft is still the one that was sent; a newer
            // save in the meantime is left unflagged.
            if (draft.equals(identity.state.getString("pendingProfile", "")))
                identity.state.edit().putBoolean("profileNeedsReview", true).apply();
            throw rejected;
        }
        // The draft is removed only if it is unchanged, so edits saved during the request survive
        // and are sent later.
        if (draft.equals(identity.state.getString("pendingProfile", "")))
            identity.state.edit().remove("pendingProfile").remove("profileNeedsReview").apply();
        cache(identity.context, account);
    }

    static void nickname(Main main, String peer, Runnable refresh) {
        EditText input = new EditText(main);
        input.setSingleLine(true);
        input.setHint("Private nickname");
        // The field is prefilled with any stored nickname for this peer.
        input.setText(Names.value(main.mail.getReadableDatabase(),
                "SELECT name FROM nicknames WHERE peer=?", peer));
        new AlertDialog.Builder(main).setTitle("Personal nickname")
                .setMessage("Only you and your linked devices see this. Clear the field to use their profile name.")
                .setView(input).setNegativeButton("Cancel", null).setPositiveButton("Save", (dialog, id) ->
                        main.social.attempt(() -> {
                            Names.nickname(main.mail, peer, input.getText().toString());
                            refresh.run();
                        })).show();
    }

    static void check(Main main, String peer, Runnable refresh) {
        main.say("Checking registered username\u2026");
        run(main, () -> {
            // The registered username from the member card replaces the stored handle for this
            // peer; `refresh` then runs on success.
            JSONObject card = main.identity.accountCall("member-card", new JSONObject().put("peer", peer));
            main.mail.getWritableDatabase().execSQL("UPDATE contact_cards SET handle=? WHERE peer=?",
                    new Object[]{card.getString("username"), peer});
        }, refresh, () -> {});
    }
}
