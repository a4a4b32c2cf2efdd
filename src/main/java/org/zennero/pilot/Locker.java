/*
 * Encrypts and decrypts byte arrays under one keystore AES key named by alias, which is created on
 * first use. seal puts the cipher-chosen IV in front of the GCM ciphertext and tag, and open
 * splits the first 12 bytes back off as the IV. The context string is bound as associated data, so
 * open fails unless it is given the same context that seal used.
 */
package org.zennero.pilot;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** AES-GCM sealing with a key held in the Android keystore; output is the IV followed by the ciphertext. */
final class Locker {
    final String alias; final boolean requireUnlock;
    Locker(String name, boolean unlock) { alias = name; requireUnlock = unlock; }
    /**
     * This method is synchronized so that two first calls cannot both generate a key. An existing
     * alias is reused as it is, so requireUnlock only affects keys created here.
     */
    private synchronized SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore"); store.load(null);
        if (store.containsAlias(alias)) return (SecretKey) store.getKey(alias, null);
        KeyGenParameterSpec.Builder spec = new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE);
        // Key use is only allowed within five minutes of the user unlocking the device.
        if (requireUnlock) spec.setUserAuthenticationRequired(true).setUserAuthenticationValidityDurationSeconds(300);
        KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore"); generator.init(spec.build());
        return generator.generateKey();
    }
    byte[] seal(String context, byte[] plain) throws Exception {
        // The keystore chooses the IV. For example, a 12-byte IV and 5 bytes of plaintext with a
        // 16-byte tag give 12 + 5 + 16 = 33 bytes of output.
        Cipher cipher=Cipher.getInstance("AES/GCM/NoPadding");cipher.init(Cipher.ENCRYPT_MODE,key());cipher.updateAAD(context.getBytes("UTF-8"));byte[] nonce=cipher.getIV(),sealed=cipher.doFinal(plain);byte[] out=new byte[nonce.length+sealed.length];System.arraycopy(nonce,0,out,0,nonce.length);System.arraycopy(sealed,0,out,nonce.length,sealed.length);return out;
    }
    byte[] open(String context, byte[] sealed) throws Exception {
        // This takes a 12-byte IV and a 128-bit tag. A changed byte or a different context makes
        // doFinal throw instead of returning data.
        Cipher cipher=Cipher.getInstance("AES/GCM/NoPadding");cipher.init(Cipher.DECRYPT_MODE,key(),new GCMParameterSpec(128,Arrays.copyOf(sealed,12)));cipher.updateAAD(context.getBytes("UTF-8"));return cipher.doFinal(sealed,12,sealed.length-12);
    }
}
