package com.intel.console.server.infrastructure.security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Hashes and random values for passwords and signatures. A console password is stored as
 * generatePasswordSaltHash(generateSaltHash(password, salt), salt) with a fresh salt per user.
 *
 * The exact hash recipe of earlier installations is not known, so the plainest standard ones are
 * used: generateSaltHash is SHA-256 over the text followed by the salt, and
 * generatePasswordSaltHash is PBKDF2 with HMAC-SHA256 (10000 iterations, 256-bit result) with the
 * salt's UTF-8 bytes as salt. All hashes are written as lower-case hex. Password hashes stored
 * with another recipe do not match these.
 */
public class SecurityUtility {

    private static final int SALT_SIZE = 16;
    private static final String PBKDF2_ALGORITHM = "PBKDF2WithHmacSHA256";
    private static final int PBKDF2_ITERATIONS = 10000;
    private static final int PBKDF2_KEY_LENGTH = 256;
    private static final String RANDOM_STRING_CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    /**
     * SecureRandom can be used from several threads, so one shared generator serves all callers.
     */
    private static final SecureRandom random = new SecureRandom();
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    /**
     * Two hex digits per byte, high nibble first. The mask drops the sign bits the shift carries
     * in, so (byte) 0xAB gives "ab" rather than a negative index.
     */
    static String toHex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            chars[i * 2] = HEX_DIGITS[(bytes[i] >> 4) & 0x0F];
            chars[i * 2 + 1] = HEX_DIGITS[bytes[i] & 0x0F];
        }
        return new String(chars);
    }

    /**
     * @return the SHA-256 of the UTF-8 bytes of value, as lower-case hex
     */
    public static String getSHA256(String value) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        return toHex(md.digest(value.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * @return 16 random bytes, Base64 encoded
     */
    public static String generateSalt() {
        // 16 bytes give a 24-character Base64 text ending in "==".
        byte[] salt = new byte[SALT_SIZE];
        random.nextBytes(salt);
        return Base64Utils.base64EncodeWithoutNewLine(salt);
    }

    /**
     * @return the SHA-256 of value followed by salt, as lower-case hex
     */
    public static String generateSaltHash(String value, String salt) throws NoSuchAlgorithmException {
        // Value and salt are joined with no separator; changing the order or adding one changes
        // every stored hash.
        return getSHA256(value + salt);
    }

    /**
     * @return the PBKDF2 (HMAC-SHA256) hash of password with the salt, as lower-case hex
     */
    public static String generatePasswordSaltHash(String password, String salt)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        // The salt text's UTF-8 bytes are the PBKDF2 salt, not its Base64-decoded bytes. Changing
        // that, the iteration count or the key length makes stored hashes stop matching.
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt.getBytes(StandardCharsets.UTF_8),
                PBKDF2_ITERATIONS, PBKDF2_KEY_LENGTH);
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance(PBKDF2_ALGORITHM);
            return toHex(factory.generateSecret(spec).getEncoded());
        } finally {
            // Wipes the spec's copy of the password even when the factory throws; the caller's
            // String is untouched.
            spec.clearPassword();
        }
    }

    /**
     * @return length random letters and digits
     */
    public static String generateRandomString(int length) {
        // A length of 0 gives ""; a negative length makes the StringBuilder constructor throw.
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // Each character is drawn uniformly from the 62 letters and digits.
            sb.append(RANDOM_STRING_CHARS.charAt(random.nextInt(RANDOM_STRING_CHARS.length())));
        }
        return sb.toString();
    }
}
