package com.intel.console.server.infrastructure.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.security.SecureRandom;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class EncrypterTest {

    /** Every stored secret (user salts, the database password) must come back as it was written. */
    @Test
    void whatIsEncryptedIsDecryptedUnchanged() throws Exception {
        // 16 random bytes make an AES-128 key that is new on every run.
        byte[] raw = new byte[16];
        SecureRandom random = new SecureRandom();
        random.nextBytes(raw);
        SecretKey key = new SecretKeySpec(raw, EncryptionMethod.AES.name());
        Encrypter encrypter = new Encrypter(key);
        Decrypter decrypter = new Decrypter(key);
        for (int i = 0; i < 3000; i++) {
            // The two bytes of i vary the Base64 prefix over 3000 values, and the random long
            // varies the tail.
            String secret = Base64Utils.base64Encode(new byte[] {(byte) i, (byte) (i >> 8)}) + "-salt-" + random.nextLong();
            assertEquals(secret, decrypter.decrypt(encrypter.encrypt(secret)));
        }
        // Encrypting the same text twice must give different ciphertexts.
        assertNotEquals(encrypter.encrypt("same"), encrypter.encrypt("same"));
    }
}
