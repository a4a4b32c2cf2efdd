/*
 * Keeps observations as sealed JSON in a local SQLite table and shows them only after the Android
 * device credential is confirmed. A confirmed unlock opens a 285-second window. A main-thread
 * timer and allowed() both enforce it, every screen and action re-checks allowed(), and onStop
 * relocks and advances generation. list() decrypts rows on a worker thread, filters them by
 * category and text, and posts buttons back to the UI thread, dropping any result whose
 * searchVersion is stale. An import runs in order: document picker (request 74), credential unlock
 * (request 42), password dialog, then a BlackbookBackup restore on its own thread.
 */
package org.zennero.pilot;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.crypto.AEADBadTagException;

import org.json.JSONArray;
import org.json.JSONObject;

/** Device-credential-gated local vault for sealed observations and Blackbook imports. */
public final class Observations extends Page {
  /**
   * The order is the spinner order in edit(), so a stored category maps to its position by index.
   * Rows without a category but with a blackbook object count as "Imported".
   */
  static final String[] categories = {"General", "Assessment", "Field note", "Imported"};
  /**
   * Every seal and open passes the record id, so a blob is always opened with the same id it was
   * sealed under.
   */
  final Locker vault = new Locker("zennero.vault.v1", true);
  SQLiteDatabase db;
  /**
   * Volatile because the search and import threads read these flags while the main thread changes
   * them.
   */
  volatile boolean unlocked = false, foreground = false;
  boolean authPending = false, importing = false;
  /**
   * An elapsedRealtime deadline, so wall-clock changes cannot stretch the unlock window.
   */
  long unlockUntil;
  final Handler timer = new Handler(Looper.getMainLooper());
  /**
   * The timer runs on the main looper. It only redraws the lock screen while the activity is
   * visible; otherwise onStop has already drawn it.
   */
  final Runnable expire = () -> { unlocked = false; if (foreground) locked(); };
  // Advances when the activity stops; background import work checks it so it can abandon
  // work started while the screen was in the foreground.
  volatile int generation;
  // Advances on every page change so stale search results are not shown.
  volatile int searchVersion;
  /**
   * Both survive list() redraws so the search box and filter button keep their values, and
   * locked() resets them.
   */
  String query = "", category = "All categories";
  /**
   * Holds the most recent dialog so locked() can dismiss it and no record text stays on screen.
   */
  AlertDialog preview;

  @Override public void onCreate(Bundle stored) {
    super.onCreate(stored);
    // The activity closes before any database work when the observations setting is off (it
    // defaults to on) or no member identity is stored.
    if (!settings.getBoolean("observations", true) || !getSharedPreferences("identity", MODE_PRIVATE).contains("member")) { finish(); return; }
    db = openOrCreateDatabase("observations.db", MODE_PRIVATE, null);
    // created is wall-clock milliseconds, used only for list ordering. sealed is the encrypted
    // JSON of one record.
    db.execSQL("CREATE TABLE IF NOT EXISTS records(id TEXT PRIMARY KEY, created INTEGER, sealed BLOB NOT NULL)");
    BlackbookBackup.schema(db); locked();
  }

  @Override protected void onStart() { super.onStart(); foreground = true; }
  @Override protected void onStop() {
    // Advancing generation makes a running import's gate throw and its UI callback do nothing.
    // Clearing unlocked means returning to the activity needs a fresh credential check.
    generation++; foreground = false; unlocked = false; timer.removeCallbacks(expire);
    // db is null when onCreate finished early, and then there is no vault screen to draw.
    if (db != null) locked(); super.onStop();
  }
  /**
   * close() drops only the activity's reference. Worker threads that called acquireReference keep
   * the database open until they release it.
   */
  @Override protected void onDestroy() { timer.removeCallbacks(expire); if (db != null) db.close(); super.onDestroy(); }

  @Override void page(String open) {
    // Bumped before every redraw, so a running search stops at its next row and its queued
    // callbacks add nothing.
    searchVersion++;
    super.page(open); navigation("Observations", screen -> {
      // Choosing another screen hands its name back to the caller as the "screen" extra. Choosing
      // Observations redraws the list or the lock screen depending on state.
      if (!screen.equals("Observations")) { setResult(RESULT_OK, new Intent().putExtra("screen", screen)); finish(); }
      else if (unlocked) list(); else locked();
    });
  }

  void locked() {
    query = ""; category = "All categories";
    // Clearing the reference as well lets later code tell that no dialog is open.
    if (preview != null) { preview.dismiss(); preview = null; }
    page("Observations"); text("Private vault", 19);
    if (pendingBackup != null) text("Unlock to import the selected Blackbook backup.", 16);
    button("Unlock observations", () -> {
      KeyguardManager keys = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
      // Without a secure lock screen, createConfirmDeviceCredentialIntent would return null, so
      // the user is told why instead.
      if (!keys.isDeviceSecure()) { say("Set an Android screen lock to use the private vault"); return; }
      Intent auth = keys.createConfirmDeviceCredentialIntent("Unlock Observations", "Use your device credential to open the private vault.");
      // authPending blocks a second prompt while one is still up. Request 42 is the code
      // activityResult treats as an unlock.
      if (auth != null && !authPending) { authPending = true; startActivityForResult(auth, 42); }
    });
    button("Back to District Signal", this::finish);
  }

  @Override protected void activityResult(int request, int result, Intent data) {
    // Cleared for every result, so a cancelled prompt can be retried.
    authPending = false;
    // Request 74 is the backup picker. The chosen Uri is kept and the vault is relocked, so every
    // import needs a fresh credential check before password() runs.
    if (request == 74 && result == RESULT_OK && data != null) {
      pendingBackup = data.getData(); unlocked = false; locked(); return;
    }
    if (request != 42 || result != RESULT_OK) return;
    // 285,000 ms is 4 minutes 45 seconds from now.
    unlocked = true; unlockUntil = SystemClock.elapsedRealtime() + 285_000;
    // Removing the old callback first leaves only one expiry pending.
    timer.removeCallbacks(expire); timer.postDelayed(expire, 285_000); list();
    // Opened after list() so the password dialog sits above the freshly drawn list.
    if (pendingBackup != null) password();
  }
  boolean allowed() {
    // Checks the deadline as well as the flag, because expire may run late. Example: unlocked at
    // 1,000,000 gives unlockUntil 1,285,000, so a tap at exactly 1,285,000 already fails and draws
    // the lock screen. Callers only need to return.
    if (!unlocked || SystemClock.elapsedRealtime() >= unlockUntil) { unlocked = false; locked(); return false; }
    return true;
  }

  void list() {
    if (!allowed()) return; page("Observations");
    button("New observation", () -> edit(null, null));
    button("Import encrypted Blackbook backup", () -> {
      // The importing guard stops a second backup from being picked while a restore runs.
      if (!importing) startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), 74);
    });
    EditText needle = field("Search title or summary", false); needle.setText(query);
    button("Search", () -> { query = needle.getText().toString().trim(); list(); });
    // The filter button shows the current category. Choosing one also applies whatever is typed in
    // the box, even if Search was not pressed.
    button(category, () -> {
      final String[] filters = {"All categories", "General", "Assessment", "Field note", "Imported"};
      preview = new AlertDialog.Builder(this).setTitle("Category")
        .setItems(filters, (dialog, chosen) -> { category = filters[chosen]; query = needle.getText().toString().trim(); list(); }).show();
    });
    button("Lock vault", () -> { unlocked = false; locked(); });
    // The results column is attached now, and rows are appended to it as they are decrypted.
    LinearLayout results = column(); add(content, results, 8);
    // Snapshots taken on the main thread, so the worker filters with the values in place when this
    // page was drawn.
    final int version = searchVersion; final String search = query.toLowerCase(Locale.ROOT); final String selected = category;
    // Keeps the database open if onDestroy closes it mid-search; the finally block releases it.
    db.acquireReference();
    new Thread(() -> {
      // Newest first, with id breaking ties so rows sharing a timestamp keep a stable order.
      try (Cursor rows = db.rawQuery("SELECT id,sealed FROM records ORDER BY created DESC,id", null)) {
        int shown = 0;
        boolean refine = false;
        while (rows.moveToNext() && version == searchVersion && unlocked && SystemClock.elapsedRealtime() < unlockUntil) {
          final String recordId = rows.getString(0);
          // A blob that fails to open ends the whole search through the catch, which shows a
          // single message.
          final JSONObject row = new JSONObject(new String(vault.open(recordId, rows.getBlob(1)), "UTF-8"));
          String rowCategory = row.optString("category", row.has("blackbook") ? "Imported" : "General");
          if (!selected.equals("All categories") && !selected.equals(rowCategory)) continue;
          String haystack = (row.optString("title") + " " + row.optString("summary")).toLowerCase(Locale.ROOT);
          // An empty query matches every row, because contains("") is true.
          if (!haystack.contains(search)) continue; shown++;
          // The 101st match stops the loop before it is posted, so at most 100 rows appear and the
          // refine hint replaces the rest.
          if (shown > 100) { refine = true; break; }
          // Version and lock are re-checked on the UI thread, because either can change between
          // posting and running.
          runOnUiThread(() -> { if (version == searchVersion && allowed()) add(results, control(row.optString("title"), () -> view(recordId, row), false), 6); });
        }
        final boolean showRefine = refine; final int count = shown;
        runOnUiThread(() -> {
          if (version != searchVersion || !allowed()) return;
          if (showRefine) add(results, label("Refine your search to see more records.", 15, muted), 8);
          else if (count == 0) add(results, label("No matching observations.", 15, muted), 8);
        });
      } catch (Exception e) { runOnUiThread(() -> { if (version == searchVersion && allowed()) say("Unable to unlock record · " + problem(e)); }); }
      finally { db.releaseReference(); }
    }, "Zennero-vault-search").start();
  }

  /**
   * Set from the picker result and consumed once by password().
   */
  Uri pendingBackup;
  void password() {
    // Cleared at once so a later unlock does not reopen the password prompt.
    final Uri input = pendingBackup; pendingBackup = null;
    final EditText field = new EditText(this);
    field.setSingleLine(true); field.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
    // Keeps the backup password out of autofill services.
    field.setImportantForAutofill(android.view.View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
    preview = new AlertDialog.Builder(this).setTitle("Blackbook backup password").setView(field)
      .setNegativeButton("Cancel", null).setPositiveButton("Import privately", (dialog, chosen) -> {
        // The dialog can outlive the unlock window, so the window is re-checked on tap, and
        // importing stops a double tap from starting two restores.
        if (!allowed() || importing) return;
        final int length = field.length(); final char[] secret = new char[length];
        // Copies the password into a char array and empties the field, so the text does not linger
        // in the view. The array is zeroed in the finally block.
        field.getText().getChars(0, length, secret, 0); field.setText("");
        final int captured = generation; importing = true; page("Importing backup");
        text("Verifying records and original photo fingerprints…", 17);
        // Keep the database open until the import thread has finished with it.
        db.acquireReference();
        new Thread(() -> {
          // result is either restore's own message or a catch text; an AEADBadTagException is
          // reported as a wrong password or damaged backup.
          String result;
          try (InputStream source = getContentResolver().openInputStream(input)) {
            // restore receives this gate. When invoked, it throws if the activity stopped since
            // the import began, left the foreground, or the vault locked or expired.
            BlackbookBackup.Gate gate = () -> { if (captured != generation || !foreground || !unlocked || SystemClock.elapsedRealtime() >= unlockUntil) throw new IOException("Vault locked during import"); };
            result = new BlackbookBackup(source, db, vault, gate).restore(secret);
          }
          catch (AEADBadTagException e) { result = "Wrong backup password or damaged backup. No records imported."; }
          catch (Exception e) { result = "Import failed · " + problem(e); }
          finally { Arrays.fill(secret, '\0'); db.releaseReference(); }
          // importing is always cleared so a later import can start. The outcome is shown only if
          // the same visible, still-unlocked session remains.
          final String complete = result; runOnUiThread(() -> { importing = false; if (captured != generation || !foreground || !allowed()) return; list(); say(complete); });
        }, "Blackbook-private-import").start();
      }).show();
  }

  /**
   * A null id means a new record; otherwise old holds the decrypted JSON being edited.
   */
  void edit(String id, JSONObject old) {
    if (!allowed()) return; page(id == null ? "New observation" : "Edit observation");
    // names and labels are parallel. Indices 0–2 stay on the main page and 3–6 go into the
    // collapsible assessment section.
    final String[] names = {"title", "summary", "privateNotes", "assessmentName", "scope", "technicalFinding", "physicalFinding"};
    final String[] labels = {"Title", "Shareable summary", "Private notes", "Assessment name", "Assessment scope", "Technical finding", "Physical security finding"};
    final EditText[] inputs = new EditText[names.length];
    final Spinner assessmentCategory = new Spinner(this); text("Category", 15);
    assessmentCategory.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, categories)); content.addView(assessmentCategory);
    // Uses the same fallback as list(). An unknown category gives indexOf −1, which is clamped to
    // 0 ("General").
    if (old != null) assessmentCategory.setSelection(Math.max(0, Arrays.asList(categories).indexOf(old.optString("category", old.has("blackbook") ? "Imported" : "General"))));
    // The inherited content target is swapped so the helpers draw into the assessment column, then
    // restored before the buttons.
    final LinearLayout main = content;
    final LinearLayout assessment = column();
    for (int index = 0; index < names.length; index++) {
      // Assessment fields and the severity go into a collapsible section.
      if (index == 3) { button("Assessment details", () -> assessment.setVisibility(assessment.getVisibility() == android.view.View.VISIBLE ? android.view.View.GONE : android.view.View.VISIBLE)); content.addView(assessment); assessment.setVisibility(android.view.View.GONE); content = assessment; }
      // From index 3 on, these land in the assessment column because content was switched.
      text(labels[index], 15);
      inputs[index] = field(labels[index], index != 0);
      if (old != null) inputs[index].setText(old.optString(names[index]));
    }
    text("Finding severity", 15);
    final Spinner severity = new Spinner(this);
    // The empty first entry means no severity. An unrecognised stored value also selects it.
    final String[] levels = {"", "informational", "low", "medium", "high", "critical"};
    severity.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, levels));
    content.addView(severity); if (old != null) severity.setSelection(Math.max(0, Arrays.asList(levels).indexOf(old.optString("severity"))));
    content = main;
    primary("Save privately", () -> {
      try {
        if (!allowed()) return;
        JSONObject next = new JSONObject();
        for (int index = 0; index < names.length; index++) next.put(names[index], inputs[index].getText().toString().trim());
        // The 24,000-character limit applies to the text fields only, checked before category,
        // severity and blackbook are added.
        if (next.getString("title").isEmpty() || next.toString().length() > 24_000) throw new Exception("Enter a title and keep this record under 24,000 characters");
        next.put("category", assessmentCategory.getSelectedItem().toString());
        next.put("severity", severity.getSelectedItem().toString());
        // Carries the imported blackbook object forward, so an edited import keeps its original
        // data and its Imported fallback.
        if (old != null && old.has("blackbook")) next.put("blackbook", old.getJSONObject("blackbook"));
        // A new record gets a random UUID, which also becomes its sealing key.
        final String recordId = id == null ? UUID.randomUUID().toString() : id;
        byte[] sealed = vault.seal(recordId, next.toString().getBytes("UTF-8"));
        // created is written only on insert, so edits keep the record's place in the list.
        if (id == null) db.execSQL("INSERT INTO records VALUES(?,?,?)", new Object[]{recordId, System.currentTimeMillis(), sealed});
        else db.execSQL("UPDATE records SET sealed=? WHERE id=?", new Object[]{sealed, id});
        // Shows the JSON just saved without reading it back from the database.
        view(recordId, next);
      } catch (Exception e) { say(problem(e)); }
    });
    button("Cancel", this::list);
  }

  void view(String id, JSONObject row) {
    if (!allowed()) return; page("Observations"); text(row.optString("title"), 24);
    text(row.optString("summary"), 17);
    // Empty fields are skipped. The rest are labelled with their raw JSON key.
    for (String field : new String[]{"privateNotes", "assessmentName", "scope", "technicalFinding", "physicalFinding", "severity"}) if (!row.optString(field).isEmpty()) text(field + " · " + row.optString(field), 15);
    button("Edit private record", () -> edit(id, row));
    if (row.has("blackbook")) button("Original Blackbook record", () -> {
      if (!allowed()) return; page("Original Blackbook record");
      try {
        final JSONObject backup = row.getJSONObject("blackbook");
        JSONArray photos = backup.optJSONArray("images");
        if (photos != null) for (int photo = 0; photo < photos.length(); photo++) {
          // position is 1-based for the button label. The image's url value is the id handed to
          // thumbnail.
          final int position = photo + 1; final String photoId = photos.getJSONObject(photo).optString("url");
          button("View original photo " + position, () -> {
            if (!allowed()) return;
            try {
              ImageView thumb = new ImageView(this); thumb.setAdjustViewBounds(true);
              thumb.setImageBitmap(BlackbookBackup.thumbnail(db, vault, photoId));
              preview = new AlertDialog.Builder(this).setTitle("Verified private original").setView(thumb).setPositiveButton("Close", null).show();
            } catch (Exception e) { say(problem(e)); }
          });
        }
        // The whole imported object is printed with a two-space indent.
        text(backup.toString(2), 15);
      } catch (Exception e) { say(problem(e)); }
      button("Back to observation", () -> view(id, row));
    });
    // Sharing is off by default. Post additionally needs the feed setting, which defaults to on.
    if (settings.getBoolean("sharing", false)) {
      button("Share as Message", () -> pick(row, "message"));
      if (settings.getBoolean("feed", true)) button("Share as Post", () -> pick(row, "post"));
    }
    button("All observations", this::list);
  }

  void pick(JSONObject row, String type) {
    if (!allowed()) return;
    // ids and names are parallel arrays, so the index chosen in the dialog maps back to the peer
    // id.
    Map<String, String> recipients = PeerHub.get(this).mail.recipients(); String[] ids = recipients.keySet().toArray(new String[0]), names = new String[ids.length];
    if (ids.length == 0) { say("Connect to a friend before sharing."); return; }
    for (int index = 0; index < ids.length; index++) names[index] = recipients.get(ids[index]);
    preview = new AlertDialog.Builder(this).setTitle("Choose recipient").setItems(names, (dialog, chosen) -> share(row, type, ids[chosen], recipients.get(ids[chosen]))).show();
  }
  void share(JSONObject row, String type, String peer, String name) {
    // Re-checked because the sharing setting can change while the picker is open.
    if (!allowed() || !settings.getBoolean("sharing", false)) return;
    if (peer.isEmpty()) { say("Connect to a recipient before sharing"); return; }
    page("Share a copy"); text("Audience · " + name, 16);
    CheckBox title = new CheckBox(this), summary = new CheckBox(this); title.setText("Title"); summary.setText("Summary");
    title.setTextColor(ink); summary.setTextColor(ink); content.addView(title); content.addView(summary);
    primary("Preview " + type, () -> {
      if (!title.isChecked() && !summary.isChecked()) { say("Select at least one field"); return; }
      // Both boxes ticked gives the title, a newline, then the summary; only Summary ticked gives
      // just the summary.
      String shown = (title.isChecked() ? row.optString("title") : "") + (title.isChecked() && summary.isChecked() ? "\n" : "") + (summary.isChecked() ? row.optString("summary") : "");
      preview = new AlertDialog.Builder(this).setTitle("Confirm " + type + " to " + name).setMessage(shown).setNegativeButton("Cancel", null)
        .setPositiveButton("Queue copy", (dialog, value) -> {
          if (!allowed() || !settings.getBoolean("sharing", false)) return;
          try {
            JSONObject selected = new JSONObject(); if (title.isChecked()) selected.put("title", row.optString("title")); if (summary.isChecked()) selected.put("summary", row.optString("summary"));
            boolean rich = settings.getBoolean("rich." + peer, false);
            // Peers flagged rich receive the chosen fields as JSON under an observationPost or
            // observationMessage type. Others receive the plain preview text under "message" or
            // "post".
            PeerHub.get(this).mail.queue(peer, rich ? (type.equals("post") ? "observationPost" : "observationMessage") : type, rich ? selected.toString() : shown);
            list(); say("Copy queued for " + name);
          } catch (Exception e) { say(problem(e)); }
        }).show();
    });
    button("Cancel", this::list);
  }
}
