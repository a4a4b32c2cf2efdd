/*
 * Covers profile data kept on the phone: the profile picture, stored in settings as Base64 image
 * bytes under "avatar", and the nickname list, exported to an encrypted file with a code and
 * imported back. Both tests start from Members.enrolled.
 */
package org.zennero.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.zennero.stubs.Phone;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    @Test public void profilePictureIsPreparedAndRemoved() throws Exception {
        Phone phone = Members.enrolled("Ann");
        File png = File.createTempFile("face", ".png");
        Bitmap face = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        face.eraseColor(Color.BLUE);
        // The 120×80 blue bitmap becomes the PNG file the picker returns.
        try (FileOutputStream out = new FileOutputStream(png)) { face.compress(Bitmap.CompressFormat.PNG, 100, out); }
        phone.tap("Profile").tap("Profile picture").tap("Choose picture").pick(png).await("Profile picture saved.");
        byte[] jpeg = Base64.decode(phone.main.get().settings.getString("avatar", ""), Base64.NO_WRAP);
        Bitmap small = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // The 120×80 picture is stored at 64×64, so it is both shrunk and made square.
        assertEquals(64, small.getWidth());
        assertEquals(64, small.getHeight());
        phone.tap("Profile picture").tap("Remove").await("Profile picture removed.");
        // Removal deletes the key rather than storing an empty value.
        assertFalse(phone.main.get().settings.contains("avatar"));
    }

    @Test public void nicknamesTravelInAnEncryptedFileWithItsCode() throws Exception {
        Phone phone = Members.enrolled("Ann");
        Main main = phone.main.get();
        // A 64-hex-digit peer value not tied to any session.
        String peer = "cd".repeat(32);
        Names.nickname(main.mail, peer, "Cousin Bo");
        File file = File.createTempFile("nicknames", ".knn");
        phone.tap("Profile").tap("Settings").tap("Account").tap("Personal nicknames");
        assertTrue(phone.texts().contains("Cousin Bo"));
        phone.tap("Export encrypted nicknames").pick(file).await("Nickname file code");
        // The file code is eight dash-joined groups of four hex digits.
        String code = phone.texts().stream().filter(t -> t.matches("([0-9A-F]{4}-){7}[0-9A-F]{4}")).findFirst().orElseThrow();
        // The file begins with the "KNN1." marker rather than plain names.
        assertTrue(Files.readString(file.toPath()).startsWith("KNN1."));
        phone.tap("Done");

        // The same list arrives on an empty device: a wrong code is refused, the right one merges.
        main.mail.getWritableDatabase().delete("nicknames", null, null);
        phone.tap("Import encrypted nicknames").pick(file)
                .type("Code from your other device", "0".repeat(32)).tap("Import").await("Check the file and its code.");
        assertEquals("", Names.value(main.mail.getReadableDatabase(), "SELECT name FROM nicknames WHERE peer=?", peer));
        phone.tap("Import encrypted nicknames").pick(file)
                .type("Code from your other device", code).tap("Import").await("Nicknames merged.");
        assertTrue(phone.texts().contains("Cousin Bo"));
    }
}
