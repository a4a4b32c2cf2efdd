/*
 * Stand-in for the Blackbook ("observe-and-report") app, which writes the encrypted v1 backups
 * that Observations imports. It writes the header (magic, version 1, settings JSON with a random
 * salt), then AES-256-GCM records under a PBKDF2-SHA256 key, each bound to the header hash and its
 * position: the manifest (observations export and photo list), one record per photo and the
 * closing summary. Command line:
 * write BACKUP PASSWORD OBSERVATIONS.json [PHOTO...]; each photo's reference is its file name.
 */
package org.zennero.stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BlackbookWriter {
    final DataOutputStream out;
    final SecretKeySpec key;
    final byte[] headerHash;
    final SecureRandom random = new SecureRandom();
    int index;

    BlackbookWriter(OutputStream target, char[] password) throws Exception {
        out = new DataOutputStream(target);
        byte[] salt = new byte[16];
        random.nextBytes(salt);
        int iterations = 120_000;
        byte[] settings = new JSONObject().put("kdf", "PBKDF2-SHA256").put("cipher", "AES-256-GCM")
                .put("iterations", iterations).put("salt", Base64.getEncoder().encodeToString(salt)).toString().getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        h.write("OARBACKUP".getBytes(StandardCharsets.US_ASCII));
        h.writeByte(1);
        h.writeInt(settings.length);
        h.write(settings);
        out.write(header.toByteArray());
        headerHash = MessageDigest.getInstance("SHA-256").digest(header.toByteArray());
        key = new SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(password, salt, iterations, 256)).getEncoded(), "AES");
    }

    /** One sealed record: length, nonce, then the type byte and body encrypted with its tag. */
    void record(int type, byte[]... parts) throws Exception {
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        plain.write(type);
        for (byte[] part : parts) plain.write(part);
        byte[] nonce = new byte[12];
        random.nextBytes(nonce);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, nonce));
        cipher.updateAAD(ByteBuffer.allocate(36).put(headerHash).putInt(index++).array());
        byte[] sealed = cipher.doFinal(plain.toByteArray());
        out.writeInt(nonce.length + sealed.length);
        out.write(nonce);
        out.write(sealed);
    }

    /** Writes a whole backup of the observations (Blackbook records) and photos keyed by reference. */
    public static void write(OutputStream target, char[] password, JSONArray observations, Map<String, byte[]> photos) throws Exception {
        BlackbookWriter writer = new BlackbookWriter(target, password);
        JSONArray listed = new JSONArray();
        for (Map.Entry<String, byte[]> photo : photos.entrySet())
            listed.put(new JSONObject().put("ref", photo.getKey()).put("bytes", photo.getValue().length)
                    .put("sha256", Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(photo.getValue()))));
        JSONObject export = new JSONObject().put("format", "observe-and-report").put("version", 2).put("observations", observations);
        writer.record(1, new JSONObject().put("observations", export).put("photos", listed).toString().getBytes(StandardCharsets.UTF_8));
        for (Map.Entry<String, byte[]> photo : photos.entrySet()) {
            byte[] ref = photo.getKey().getBytes(StandardCharsets.UTF_8);
            writer.record(2, new byte[]{(byte) ref.length}, ref, photo.getValue());
        }
        writer.record(3, new JSONObject().put("records", writer.index + 1).toString().getBytes(StandardCharsets.UTF_8));
        writer.out.flush();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3 || !args[0].equals("write")) throw new IllegalArgumentException("write BACKUP PASSWORD OBSERVATIONS.json [PHOTO...]");
        Map<String, byte[]> photos = new LinkedHashMap<>();
        for (int i = 4; i < args.length; i++) photos.put(Path.of(args[i]).getFileName().toString(), Files.readAllBytes(Path.of(args[i])));
        try (OutputStream target = new FileOutputStream(args[1])) {
            write(target, args[2].toCharArray(), new JSONArray(Files.readString(Path.of(args[3]))), photos);
        }
    }
}
