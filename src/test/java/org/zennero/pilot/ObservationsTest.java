/*
 * Exercises the private observations vault on an enrolled phone. Each visit needs the device
 * credential; records can be created, edited, searched, filtered by category and locked, either by
 * hand or after an idle window. Encrypted Blackbook backups are built with BlackbookWriter and
 * imported: repeats are skipped, originals are kept, and the import is refused on a wrong
 * password, a flipped byte, a trailing byte or a vault that locked in the meantime. The last test
 * shares a copy of a record with a connected member as a message and as a post.
 */
package org.zennero.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.zennero.stubs.BlackbookWriter;
import org.zennero.stubs.Phone;

@RunWith(RobolectricTestRunner.class)
public class ObservationsTest {
    /** Confirms the device credential on the lock screen that is showing. */
    static Phone unlock(Phone phone) {
        // Answers the credential activity with RESULT_OK, which the vault takes as a confirmed
        // unlock.
        return phone.await("Unlock observations").tap("Unlock observations").answer(Activity.RESULT_OK, null);
    }

    static Phone record(Phone phone, String category, String title, String summary) {
        // Saves privately and waits until the summary shows on screen.
        return phone.tap("New observation").choose("General", category).type("Title", title).type("Shareable summary", summary).tap("Save privately").await(summary);
    }

    /** A Blackbook backup of a warehouse audit with one photo and an undated-title observation. */
    static File backup(String password) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 40×30 PNG is the only photo, stored under the name that the first observation's
        // image entry refers to.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // The first observation carries an assessment with a name and scope, plus the photo. The
        // second has only notes, so the import gives it a title built from its date.
        JSONArray observations = new JSONArray()
                .put(new JSONObject().put("uuid", "6f1c2a9e-audit").put("date", "2026-02-11").put("notes", "Loading dock door propped")
                        .put("assessment", new JSONObject().put("assessmentName", "Warehouse audit").put("scope", "Dock B"))
                        .put("images", new JSONArray().put(new JSONObject().put("url", "dock.png"))))
                .put(new JSONObject().put("uuid", "80d4-walk").put("date", "2026-03-01").put("notes", "Fence gap"));
        File file = File.createTempFile("blackbook", ".oar");
        try (FileOutputStream out = new FileOutputStream(file)) {
            BlackbookWriter.write(out, password.toCharArray(), observations, Map.of("dock.png", png.toByteArray()));
        }
        return file;
    }

    static Phone importing(Phone phone, File backup, String password) {
        phone.tap("Import encrypted Blackbook backup").pick(backup).await("Unlock to import the selected Blackbook backup.");
        return unlock(phone).await("Blackbook backup password").type("", password).tap("Import privately");
    }

    @Test public void vaultNewEditViewSearchFilterLockAndWindow() throws Exception {
        Phone phone = unlock(Members.enrolled("Ann").tap("Observations"));
        record(phone, "Field note", "Gate left open", "North gate unlocked at night");
        // Edited private notes appear in the record view as a field named privateNotes.
        phone.tap("Edit private record").type("Private notes", "Padlock cut").tap("Save privately").await("privateNotes · Padlock cut");
        record(phone.tap("All observations"), "General", "Badge reader", "Reader accepts cloned cards").tap("All observations").await("Gate left open");
        // The search ignores case: the upper-case query finds the lower-case summary.
        phone.type("Search title or summary", "CLONED").tap("Search").await("Badge reader");
        assertFalse(phone.texts().contains("Gate left open"));
        // Clearing the search and picking a category filters on category alone.
        phone.type("Search title or summary", "").tap("All categories").tap("Field note").await("Gate left open");
        assertFalse(phone.texts().contains("Badge reader"));
        phone.tap("Gate left open").await("privateNotes · Padlock cut");
        phone.tap("All observations").tap("Lock vault").await("Unlock observations");
        assertFalse(phone.texts().contains("Gate left open"));

        unlock(phone).await("Badge reader");
        // 284 idle seconds leave the vault open and one more second locks it, so the idle window
        // ends between 284 and 285 seconds.
        ShadowLooper.idleMainLooper(284, TimeUnit.SECONDS);
        assertTrue(phone.idle(0).texts().contains("Badge reader"));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        phone.idle(0).await("Unlock observations");
        assertFalse(phone.texts().contains("Badge reader"));
    }

    @Test public void blackbookImportKeepsOriginalsAndSkipsRepeats() throws Exception {
        File backup = backup("river stone 42");
        // Both observations are new, and the single photo passes verification.
        Phone phone = importing(unlock(Members.enrolled("Ann").tap("Observations")), backup, "river stone 42")
                .await("Imported 2 observations · 0 already present · 1 verified photos");
        phone.await("Observation 2026-03-01").tap("Warehouse audit").await("privateNotes · Loading dock door propped");
        assertTrue(phone.texts().contains("scope · Dock B"));
        phone.tap("Original Blackbook record").tap("View original photo 1").await("Verified private original");
        // The original-record view shows the imported JSON unchanged, including its uuid.
        assertTrue(String.join("\n", phone.texts()).contains("\"uuid\": \"6f1c2a9e-audit\""));
        phone.tap("Close").tap("Back to observation").tap("All observations").tap("All categories").tap("Imported").await("Warehouse audit");
        // A second import of the same file adds nothing, finds both records already present, and
        // still counts the photo as verified.
        importing(phone, backup, "river stone 42").await("Imported 0 observations · 2 already present · 1 verified photos");
    }

    @Test public void importRefusesWrongPasswordTamperingAndALockedVault() throws Exception {
        File backup = backup("river stone 42");
        Phone phone = unlock(Members.enrolled("Ann").tap("Observations"));
        importing(phone, backup, "river stone 43").await("Wrong backup password or damaged backup. No records imported.");
        // Flips the lowest bit of the byte 30 from the end, keeping the length; the import reports
        // this the same way as a wrong password.
        try (RandomAccessFile file = new RandomAccessFile(backup, "rw")) {
            file.seek(file.length() - 30);
            int value = file.read();
            file.seek(file.length() - 30);
            file.write(value ^ 1);
        }
        importing(phone, backup, "river stone 42").await("Wrong backup password or damaged backup. No records imported.");
        File longer = backup("river stone 42");
        // One extra zero byte at the end gets a separate message about the end marker or length.
        try (FileOutputStream file = new FileOutputStream(longer, true)) { file.write(0); }
        importing(phone, longer, "river stone 42").await("Import failed · Backup end marker or length is invalid");

        phone.tap("Import encrypted Blackbook backup").pick(backup("river stone 42"));
        unlock(phone).await("Blackbook backup password").type("", "river stone 42");
        // Lets the idle window pass between typing the password and tapping Import. The vault then
        // asks to unlock again, and the import is dropped without a password prompt.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(285));
        unlock(phone.tap("Import privately")).await("No matching observations.");
        assertFalse(phone.texts().contains("Blackbook backup password"));
    }

    @Test public void sharesACopyAsMessageAndPostWithAConnectedMember() throws Exception {
        Phone phone = Members.enrolled("Ann");
        // Turning on sharing of observation copies in Settings is what later offers the Share as
        // Message and Share as Post actions.
        phone.tap("Profile").tap("Settings").tap("Observations").tap("Share selected observation copies");
        String bob = "bb".repeat(32);
        // What a session with Bob's phone records: the authenticated peer, its hello and profile.
        Mail mail = PeerHub.get(phone.top()).mail;
        mail.peer(bob, "Bob");
        // Set directly in the mail settings, as the existing comment describes for a session.
        mail.settings.edit().putBoolean("rich." + bob, true).apply();
        mail.profile(bob, "Bob");
        record(unlock(phone.tap("Home").tap("Observations")), "Assessment", "Gate left open", "North gate unlocked at night");
        phone.tap("Share as Message").tap("Bob").tap("Title").tap("Summary").tap("Preview message").await("Confirm message to Bob")
                .tap("Queue copy").await("Copy queued for Bob");
        phone.tap("Gate left open").tap("Share as Post").tap("Bob").tap("Summary").tap("Preview post").tap("Queue copy").await("Copy queued for Bob");
        // Exactly one outgoing observationPost row is queued.
        assertEquals(1, mail.count("kind='observationPost' AND dir='out' AND state='queued'"));
        // The next outgoing item for the peer has a body holding just the title and summary as
        // compact JSON; the private notes are not in it.
        assertEquals("{\"title\":\"Gate left open\",\"summary\":\"North gate unlocked at night\"}",
                mail.next(bob, true, true, false).getString("body"));
    }
}
