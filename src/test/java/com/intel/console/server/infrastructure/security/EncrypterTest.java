/*
 * Checks that secrets survive encryption and decryption unchanged: first through an Encrypter and
 * Decrypter that share one random AES key, then through SecurityManager's root-key methods.
 * Repeated encryptions of the same input must produce different output. Bytes written the older
 * way, with the key itself as IV, must still decrypt.
 */
package com.intel.console.server.infrastructure.security;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.intel.console.TestConsole;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class EncrypterTest {

    /** Every stored secret (user salts, the database password) must come back as it was written. */
    @Test
    void whatIsEncryptedIsDecryptedUnchanged() throws Exception {
        // Sixteen random bytes give an AES-128 key, and the same key object is handed to both
        // sides.
        byte[] raw = new byte[16];
        SecureRandom random = new SecureRandom();
        random.nextBytes(raw);
        SecretKey key = new SecretKeySpec(raw, EncryptionMethod.AES.name());
        Encrypter encrypter = new Encrypter(key);
        Decrypter decrypter = new Decrypter(key);
        for (int i = 0; i < 3000; i++) {
            // The two low bytes of i make each prefix differ (i=300 gives 0x2C,0x01), and the
            // random long varies the suffix.
            String secret = Base64Utils.base64Encode(new byte[] {(byte) i, (byte) (i >> 8)}) + "-salt-" + random.nextLong();
            assertEquals(secret, decrypter.decrypt(encrypter.encrypt(secret)));
        }
        assertNotEquals(encrypter.encrypt("same"), encrypter.encrypt("same"));
    }

    /** Bytes encrypted with the root key take an IV of their own each time; bytes written with the key as IV still read. */
    @Test
    void rootKeyBytesTakeAFreshIvAndOldOnesStillRead() throws Exception {
        // This is called before any SecurityManager use.
        TestConsole.get();
        byte[] secret = "db-password-1".getBytes(StandardCharsets.UTF_8);
        byte[] once = SecurityManager.encryptSecretWithRootkey(secret);
        assertFalse(Arrays.equals(once, SecurityManager.encryptSecretWithRootkey(secret)));
        assertArrayEquals(secret, SecurityManager.decryptSecretWithRootkey(once));
        SecretKey key = new SecretKeySpec(SecurityManager.getRootKey(), EncryptionMethod.AES.name());
        Cipher old = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // CBC with the encoded key bytes as IV reproduces the older ciphertext layout.
        old.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(key.getEncoded()));
        assertArrayEquals(secret, SecurityManager.decryptSecretWithRootkey(old.doFinal(secret)));
    }
}
