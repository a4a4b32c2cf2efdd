/*
 * Lets the user view personal nicknames and copy them between their own devices through an
 * encrypted file. Export reads the nicknames table into a JSON array and encrypts it with a fresh
 * random key. It holds the encoded file and the hex code in fields until exported writes the file
 * to the chosen document and shows the code. Import asks for the code, then merge checks, decrypts
 * and merges every entry in a single database transaction.
 */
package org.zennero.pilot;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;

final class NicknameFile {
    /**
     * Bound into every encryption as AES-GCM associated data, so decryption fails unless both
     * sides use exactly these bytes.
     */
    static final byte[] CONTEXT = "Zennero personal nicknames v1".getBytes(StandardCharsets.US_ASCII);
    /**
     * The file and code fields are set by export and cleared by exported, so exported only works
     * after a matching export.
     */
    final Main main; byte[] file; String code;
    NicknameFile(Main main) { this.main = main; }

    void screen() {
        main.section("Personal nicknames");
        main.text("Linked Android devices sync automatically. To copy nicknames to another device you own, transfer an encrypted file and enter its separate code.", 16);
        main.button("Export encrypted nicknames", () -> main.social.attempt(this::export));
        main.button("Import encrypted nicknames", () -> main.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), 88));
        // Rows with an empty name are left off the list, but export still includes them.
        try (var cursor = main.mail.getReadableDatabase().rawQuery("SELECT peer,name FROM nicknames WHERE name!='' ORDER BY name", null)) {
            // The peer is copied into a local so each button's callback keeps its own row's value,
            // and screen is passed back so the list can be rebuilt.
            while (cursor.moveToNext()) { String peer = cursor.getString(0); main.button(cursor.getString(1), () -> AccountScreen.nickname(main, peer, this::screen)); }
        }
    }
    static Cipher cipher(int mode, byte[] key, byte[] iv) throws Exception {
        var cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // A 16-byte key gives AES-128, and the tag is 128 bits, so every ciphertext ends with 16
        // tag bytes.
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        cipher.updateAAD(CONTEXT); return cipher;
    }
    // File format: "KNN1." followed by Base64 of the 12-byte IV and the AES-GCM ciphertext; the key is shown to the user as the code.
    void export() throws Exception {
        var entries = new JSONArray();
        try (var cursor = main.mail.getReadableDatabase().rawQuery("SELECT peer,name,clock,origin FROM nicknames ORDER BY peer LIMIT 4097", null)) {
            while (cursor.moveToNext()) entries.put(new JSONArray().put(cursor.getString(0)).put(cursor.getString(1)).put(cursor.getLong(2)).put(cursor.getString(3)));
        }
        if (entries.length() > 4096) throw new IOException("The nickname file supports up to 4,096 entries.");
        var key = new byte[16]; var iv = new byte[12]; var random = new SecureRandom(); random.nextBytes(key); random.nextBytes(iv);
        var ciphertext = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(entries.toString().getBytes(StandardCharsets.UTF_8));
        var bytes = new ByteArrayOutputStream(); bytes.write(iv); bytes.write(ciphertext);
        file = ("KNN1." + Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)).getBytes(StandardCharsets.US_ASCII);
        // The code is the 16-byte key as 32 hex characters; the key array is zeroed once the code
        // string exists.
        code = FriendInvites.hex(key); Arrays.fill(key, (byte) 0);
        main.startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("application/octet-stream").putExtra(Intent.EXTRA_TITLE, "zennero-nicknames.knn"), 87);
    }
    void exported(Uri uri) throws Exception {
        if (file == null) throw new IOException("Start the export again.");
        // Mode "wt" truncates the target, so a longer file that was there before leaves no
        // trailing bytes.
        try (var out = main.getContentResolver().openOutputStream(uri, "wt")) { out.write(file); }
        // Puts a dash after every group of four characters except the last, turning 32 characters
        // into 8 groups, 39 characters in all.
        var text = main.label(code.replaceAll("(.{4})(?!$)", "$1-"), 19, main.ink); text.setTextIsSelectable(true); main.pad(text, 20, 16);
        new AlertDialog.Builder(main).setTitle("Nickname file code").setMessage("Enter this code on your other device. Keep it separate from the file.").setView(text).setPositiveButton("Done", null).show();
        file = null; code = null;
    }
    void imported(Uri uri) {
        var code = new EditText(main); code.setHint("Code from your other device"); code.setSingleLine(true);
        // The text is read when Import is tapped, and the list is refreshed only after merge
        // completes.
        new AlertDialog.Builder(main).setTitle("Import personal nicknames").setView(code).setNegativeButton("Cancel", null).setPositiveButton("Import", (dialog, button) -> { var entered = code.getText().toString(); AccountScreen.run(main, () -> merge(uri, entered), () -> { screen(); main.say("Nicknames merged."); }, () -> {}); }).show();
    }
    void merge(Uri uri, String entered) throws Exception {
        // Dashes and spaces are stripped first, so the grouped form shown at export is accepted as
        // typed.
        var hex = entered.replace("-", "").replace(" ", ""); if(!hex.matches("[0-9a-fA-F]{32}")) throw new IOException("Enter the 32-character file code.");
        var key = new byte[16]; for(int i=0;i<key.length;i++) key[i]=(byte)Integer.parseInt(hex.substring(i*2,i*2+2),16);
        // The size check runs before each write, so the buffer never holds more than 2 MiB.
        var output=new ByteArrayOutputStream(); try(var in=main.getContentResolver().openInputStream(uri)){ var buffer=new byte[4096]; int n; while((n=in.read(buffer))!=-1){ if(output.size()+n>2*1024*1024) throw new IOException("Nickname file is too large."); output.write(buffer,0,n); } }
        var text=output.toString("US-ASCII").trim(); if(!text.startsWith("KNN1.")) throw new IOException("Choose an encrypted District Signal nickname file.");
        // 28 is the smallest valid length: a 12-byte IV plus a 16-byte tag over an empty
        // plaintext.
        var bytes=Base64.decode(text.substring(5),Base64.DEFAULT); if(bytes.length<28) throw new IOException("Incomplete nickname file.");
        // A wrong code, a damaged file and a context mismatch all fail the GCM tag check, and all
        // give the same message.
        byte[] plain; try{ plain=cipher(Cipher.DECRYPT_MODE,key,Arrays.copyOf(bytes,12)).doFinal(bytes,12,bytes.length-12); }catch(GeneralSecurityException e){ throw new IOException("Check the file and its code."); }
        var entries=new JSONArray(new String(plain,StandardCharsets.UTF_8)); if(entries.length()>4096) throw new IOException("Too many nicknames in file.");
        // If any entry is malformed or any merge throws, endTransaction runs without success
        // having been set, so none of the entries are kept.
        synchronized(main.mail){ var db=main.mail.getWritableDatabase(); db.beginTransaction(); try{ for(int i=0;i<entries.length();i++){ var item=entries.getJSONArray(i); Names.merge(db,item.getString(0),item.getString(1),item.getLong(2),item.getString(3)); } db.setTransactionSuccessful(); } finally{ db.endTransaction(); } }
    }
}
