/*
 * Keeps the console's key material and the secrets protected by it: a 16-byte AES root key and a
 * 16-byte DB password key, both stored base64-encoded as configuration properties, plus the key
 * store password and the DB user password stored encrypted under them. Every property read and
 * write goes through getConfProp and setConfProp, which use Configuration unless setInExternaltool
 * has been called; in that mode they parse and rewrite the XML file named by configfile, so
 * initialize must have set it first. updateRootKey rotates the root key: it writes the new key,
 * opens a PostgreSQL connection into the shared static conn, re-encrypts stored secrets table by
 * table, and finally re-encrypts the key store password. HMAC request signing and a JKS public-key
 * lookup use the same class-wide state.
 */
package com.intel.console.server.infrastructure.security;

import com.intel.console.server.configuration.Configuration;
import com.intel.console.server.configuration.InternalProperty;
import com.intel.console.server.exception.ConsoleConfigException;
import com.intel.console.server.exception.ConsoleInternalException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.exception.ConsoleSecurityException.ConsoleSecurityExceptionReason;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.ConsoleErrorCode;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.InvalidPropertiesFormatException;
import java.util.Properties;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/*
 * Manages the root key, the DB user password key and the secrets encrypted with them.
 * Keys and encrypted passwords are kept in the console configuration, either through
 * Configuration or, when running in an external tool, directly in the config XML file.
 * The key store file "keystore.ssl" is located next to the config file's "conf" directory.
 */
public class SecurityManager {

    /**
     * The raw and string limits go in pairs: 32 raw bytes encode to 44 base64 characters, since
     * base64 writes 4 characters for every 3 bytes and pads the last group, giving 11 groups of 4.
     */
    private static final int HMACSHA128_VALID_RAWKEY_SIZE = 32;
    private static final int HMACSHA128_VALID_STRINGKEY_LEN = 44;

    /**
     * generateKey draws this raw size, so its output is exactly 44 characters and passes the
     * length check in createSignature for either supported algorithm name.
     */
    private static final int HMACSHA256_VALID_RAWKEY_SIZE = 32;
    private static final int HMACSHA256_VALID_STRINGKEY_LEN = 44;

    /**
     * The root key and the DB password key must decode to exactly 16 bytes, that is AES-128;
     * createRandomKey draws this many bytes, and encryptSecretWithRootkey(byte[]) sizes its IV
     * from the key, which equals the 16-byte AES block.
     */
    private static final int AES_VALID_RAWKEY_SIZE = 16;
    /**
     * getKeystorepath removes one of these suffixes from configfile so that the key store file
     * lands in the directory that holds conf; the backslash form is tried first.
     */
    private static final String DcmConfigRelativeFilePathInLinux = "conf/console.config.xml";
    private static final String DcmConfigRelativeFilePathInWin = "conf\\console.config.xml";
    private static final String KeyStoreFileName = "keystore.ssl";

    /**
     * Path of the config XML file, set by initialize and reset to null by close; read by
     * getConfProp and setConfProp in tool mode and by getKeystorepath in both modes.
     */
    private static String configfile = null;
    /**
     * Once set it is not cleared anywhere in this class, so the process stays in file mode; it
     * also makes createRootKey and createDBPasswordKey refuse to replace a key that already
     * exists.
     */
    private static boolean isInExternaltool = false;


    protected static final String POSTGRESQL_DRIVER = "org.postgresql.Driver";
    protected static final String JDBC_DRIVER_PATH = "jdbc:postgresql:";
    protected static final String MACHINE_PREFIX = "//";
    protected static final String MACHINE_POSTFIX = "/";
    protected static final String PORT_SEPARATOR = ":";
    /**
     * Shared connection assigned by createConn and read by the three reEncrypt table methods, so
     * createConn has to run before any of them, as updateRootKey does.
     */
    protected static Connection conn = null;

    /**
     * Switches property access to direct file reads and writes; call initialize as well, so
     * configfile names the XML file those reads and writes use.
     */
    public static void setInExternaltool() {
        isInExternaltool = true;
    }

    /**
     * Only records the path; nothing is read until a property, or the key store path, is needed.
     */
    public static void initialize(String userConfigFile) {
        configfile = userConfigFile;
    }

    public static void close() {
        // The hasInstance check means close never creates a handler just to clear it.
        if (SecurityHandler.hasInstance()) {
            try {
                SecurityHandler handler = SecurityHandler.getInstance();
                if (handler != null) {
                    handler.clearAll();
                }

            } catch (ConsoleSecurityException e) {
                // A failure while clearing is printed rather than thrown, so configfile is still
                // reset below; isInExternaltool keeps its value.
                e.printStackTrace();
            }

        }
        configfile = null;
    }

    /**
     * Creates the HMAC SHA-1 signature for a request payload.
     *
     * @param data
     *            The request data to sign.
     * @param key
     *            The shared secret key byte stream used to sign the request.
     * @return the raw signature bytes
     */
    private static byte[] createHMACSHA1Signature(byte[] data, byte[] key)
            throws ConsoleSecurityException {

        SecretKeySpec signingKey = new SecretKeySpec(key, "HmacSHA1");
        Mac mac;
        try {
            // Mac.getInstance returns a new object on each call, so no state is shared between
            // signatures; init must bind the key before doFinal.
            mac = Mac.getInstance("HmacSHA1");
            mac.init(signingKey);
        } catch (NoSuchAlgorithmException e) {
            // The cause is kept in this wrapper, so callers can inspect the provider's original
            // error.
            throw new ConsoleSecurityException("No such algorithm.",
                    ConsoleSecurityExceptionReason.ILLEGAL_METHOD, e,
                    ConsoleErrorCode.ERR_INF_SEC_MGR_GENERNAL);
        } catch (InvalidKeyException e) {
            throw new ConsoleSecurityException("Invalid key.",
                    ConsoleSecurityExceptionReason.KEY_INVALID, e,
                    ConsoleErrorCode.ERR_INF_SEC_MGR_GENERNAL);
        }
        // HmacSHA1 produces 20 bytes, which createSignature encodes as 28 base64 characters (7
        // groups of 4).
        byte[] rawHmac = mac.doFinal(data);

        return rawHmac;
    }

    /**
     * Creates the HMAC SHA-256 signature for a request payload.
     *
     * @param data
     *            The request data to sign.
     * @param key
     *            The shared secret key byte stream used to sign the request.
     * @return the raw signature bytes
     */
    private static byte[] createHMACSHA256Signature(byte[] data, byte[] key)
            throws ConsoleSecurityException {

        SecretKeySpec signingKey = new SecretKeySpec(key, "HmacSHA256");
        Mac mac;
        try {
            // Same steps as the SHA-1 helper with a different algorithm name; here the wrapped
            // exceptions do not carry the cause.
            mac = Mac.getInstance("HmacSHA256");
            mac.init(signingKey);
        } catch (NoSuchAlgorithmException e) {
            throw new ConsoleSecurityException("No such algorithm.",
                    ConsoleSecurityExceptionReason.ILLEGAL_METHOD,
                    ConsoleErrorCode.ERR_INF_SEC_MGR_GENERNAL);
        } catch (InvalidKeyException e) {
            throw new ConsoleSecurityException("Invalid key.",
                    ConsoleSecurityExceptionReason.KEY_INVALID,
                    ConsoleErrorCode.ERR_INF_SEC_MGR_GENERNAL);
        }
        // HmacSHA256 produces 32 bytes, encoded by createSignature as 44 characters.
        byte[] rawHmac = mac.doFinal(data);

        return rawHmac;
    }

    /**
     * Creates HASH-HMAC signature.
     *
     * @param message
     *            The request message to sign.
     * @param key
     *            The shared secret key, base 64 encoded.
     * @param algorithm
     *            "HMAC-SHA-128" or "HMAC-SHA-256"
     * @return the base 64 encoded signature
     */
    public static String createSignature(String message, String key, String algorithm)
            throws ConsoleSecurityException {
        byte[] rawSignature;
        // The name is compared case-insensitively, so "hmac-sha-128" also matches; this name is
        // served by HmacSHA1 through createHMACSHA1Signature.
        if (algorithm.equalsIgnoreCase("HMAC-SHA-128")) {
            // The length is checked on the encoded string before decoding: any 44-character key
            // passes, and it decodes to at most 32 bytes depending on trailing padding.
            if (key.length() != HMACSHA128_VALID_STRINGKEY_LEN) {
                throw new ConsoleSecurityException("Invalid key size.",
                        ConsoleSecurityExceptionReason.KEY_INVALID,
                        ConsoleErrorCode.ERR_INF_SEC_MGR_GENERNAL);
            }
            byte[] rawKey;
            try {
                // Any exception from decoding, of whatever type, is reported as KEY_INVALID.
                rawKey = Base64Utils.base64Decode(key);
            } catch (Exception e) {
                throw new ConsoleSecurityException("Invalid base 64 encoded key.",
                        ConsoleSecurityExceptionReason.KEY_INVALID,
                        ConsoleErrorCode.ERR_INF_SEC_MGR_GENERNAL);
            }
            // String.getBytes() uses the platform default charset, so signer and verifier must
            // share it for the signatures of non-ASCII messages to match.
            rawSignature = createHMACSHA1Signature(message.getBytes(), rawKey);
        } else if (algorithm.equalsIgnoreCase("HMAC-SHA-256")) {
            // The SHA-256 branch repeats the same length check, decode and error mapping, only the
            // HMAC algorithm differs.
            if (key.length() != HMACSHA256_VALID_STRINGKEY_LEN) {
                throw new ConsoleSecurityException("Invalid key size.",
                        ConsoleSecurityExceptionReason.KEY_INVALID,
                        ConsoleErrorCode.ERR_INF_SEC_MGR_GENERNAL);
            }
            byte[] rawKey;
            try {
                rawKey = Base64Utils.base64Decode(key);
            } catch (Exception e) {
                throw new ConsoleSecurityException("Invalid base 64 encoded key.",
                        ConsoleSecurityExceptionReason.KEY_INVALID,
                        ConsoleErrorCode.ERR_INF_SEC_MGR_GENERNAL);
            }
            rawSignature = createHMACSHA256Signature(message.getBytes(), rawKey);
        } else {
            // Any other name, for example "HMAC-SHA-512", is rejected before the key is looked at,
            // so a bad key goes unreported in that case.
            throw new ConsoleSecurityException("Unsupported algorithm!",
                    ConsoleSecurityExceptionReason.ILLEGAL_METHOD,
                    ConsoleErrorCode.ERR_INF_SEC_MGR_GENERNAL);
        }
        // The caller receives base64 text; verifySignature compares against this same text form.
        String strSignature = Base64Utils.base64Encode(rawSignature);
        return strSignature;
    }

    /**
     * Verifies the HMAC signature for a request message.
     *
     * @param message
     *            The request message to be verified
     * @param key
     *            The shared secret key.
     * @param signature
     *            The signature to be verified
     * @param algorithm
     *            the algorithm to use for signature
     */
    public static boolean verifySignature(String message,
                                          String key,
                                          String signature,
                                          String algorithm) throws ConsoleSecurityException {
        // Recomputes the signature with the same key and algorithm; a bad key or algorithm name
        // throws instead of returning false.
        String sig = createSignature(message, key, algorithm);
        // String.equals returns false for a null signature, so a missing signature fails
        // verification rather than throwing.
        return sig.equals(signature);
    }

    /**
     * Encrypts secret data with the root key.
     * @param secret
     *            the plain text of secret data
     * @return encrypted secret data
     */
    public static String encryptSecretWithRootkey(String secret)
            throws ConsoleSecurityException {
        // Root key problems from getRootKey propagate unchanged; the output is meant to be read
        // back by decryptSecretWithRootkey(String) through Decrypter with the same key.
        byte[] rawRootKey = getRootKey();
        SecretKey key = new SecretKeySpec(rawRootKey, EncryptionMethod.AES.name());
        Encrypter encrypter = new Encrypter(key);
        return encrypter.encrypt(secret);
    }

    /**
     * Encrypts secret data with the root key.
     * @param secret
     *            the plain text of secret data
     * @return encrypted secret data
     */
    public static byte[] encryptSecretWithRootkey(byte[] secret)
            throws ConsoleSecurityException {
        byte[] rawRootKey;
        try {
            // getRootKey declares only ConsoleSecurityException; an IllegalArgumentException
            // escaping from it is mapped here to ILLEGAL_METHOD.
            rawRootKey = getRootKey();
        } catch (IllegalArgumentException ex) {
            throw new ConsoleSecurityException("Encryption method is not supported",
                    ConsoleSecurityExceptionReason.ILLEGAL_METHOD,
                    ConsoleErrorCode.ERR_INF_SEC_MGR_GENERNAL);
        }

        SecretKey key = new SecretKeySpec(rawRootKey, EncryptionMethod.AES.name());
        // a fresh IV for each secret, written after the ciphertext, as decryptSecretWithRootkey reads it
        byte[] randIV = new byte[rawRootKey.length];
        new SecureRandom().nextBytes(randIV);
        AlgorithmParameterSpec paramSpec = new IvParameterSpec(randIV);
        try {
            // PKCS5 padding rounds up to whole 16-byte blocks, always adding at least one byte: a
            // 20-byte secret gives 32 bytes of ciphertext, and a 16-byte secret also gives 32.
            Cipher ecipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            ecipher.init(Cipher.ENCRYPT_MODE, key, paramSpec);
            byte[] enced = ecipher.doFinal(secret);
            // copyOf widens the array with zero bytes, then arraycopy overwrites that tail with
            // the IV, giving the layout ciphertext followed by IV; for a 20-byte secret the result
            // is 32 + 16 = 48 bytes.
            byte[] data = Arrays.copyOf(enced, enced.length + randIV.length);
            System.arraycopy(randIV, 0, data, enced.length, randIV.length);
            return data;
        } catch (NoSuchAlgorithmException e) {
            // Each JCE failure is mapped to a ConsoleSecurityException; the reason only groups
            // them, and the original exception is not attached.
            throw new ConsoleSecurityException("NoSuchAlgorithmException",
                    ConsoleSecurityExceptionReason.ILLEGAL_METHOD,
                    ConsoleErrorCode.ERR_INF_SEC_MGR_GENERNAL);
        } catch (NoSuchPaddingException e) {
            throw new ConsoleSecurityException("NoSuchPaddingException",
                    ConsoleSecurityExceptionReason.ILLEGAL_METHOD,
                    ConsoleErrorCode.ERR_INF_SEC_MGR_GENERNAL);
        } catch (InvalidKeyException e) {
            throw new ConsoleSecurityException("InvalidKeyException",
                    ConsoleSecurityExceptionReason.KEY_INVALID,
                    ConsoleErrorCode.ERR_INF_SEC_MGR_GENERNAL);
        } catch (InvalidAlgorithmParameterException e) {
            throw new ConsoleSecurityException("InvalidAlgorithmParameterException",
                    ConsoleSecurityExceptionReason.ILLEGAL_METHOD,
                    ConsoleErrorCode.ERR_INF_SEC_MGR_GENERNAL);
        } catch (IllegalBlockSizeException e) {
            // Block size and padding errors are tagged INIT, unlike the key and algorithm errors
            // above.
            throw new ConsoleSecurityException("IllegalBlockSizeException",
                    ConsoleSecurityExceptionReason.INIT,
                    ConsoleErrorCode.ERR_INF_SEC_MGR_GENERNAL);
        } catch (BadPaddingException e) {
            throw new ConsoleSecurityException("BadPaddingException",
                    ConsoleSecurityExceptionReason.INIT,
                    ConsoleErrorCode.ERR_INF_SEC_MGR_GENERNAL);
        }
    }

    /**
     * Using the root key to decrypt encrypted data.
     * @param secret
     *            the encrypted secret data
     * @return decrypted secret data
     */
    public static byte[] decryptSecretWithRootkey(byte[] secret)
            throws ConsoleSecurityException {
        byte[] rawRootKey;
        try {
            rawRootKey = getRootKey();
        } catch (IllegalArgumentException ex) {
            throw new ConsoleSecurityException("Encryption method is not supported",
                    ConsoleSecurityExceptionReason.ILLEGAL_METHOD,
                    ConsoleErrorCode.ERR_INF_SEC_MGR_GENERNAL);
        }

        SecretKey key = new SecretKeySpec(rawRootKey, EncryptionMethod.AES.name());
        // This default IV is the raw key itself; it is used for inputs too short to hold an
        // appended IV, and as the fallback when the appended-IV attempt fails.
        AlgorithmParameterSpec paramSpec = new IvParameterSpec(key.getEncoded());
        try {
            Cipher dcipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // Only inputs longer than the key can hold ciphertext plus a trailing IV; for a
            // 48-byte input, bytes 32 to 47 become the IV and bytes 0 to 31 are decrypted. A
            // 16-byte input skips straight to the key-as-IV path.
            if (secret.length > rawRootKey.length) {
                // the IV follows the ciphertext and is as long as the key
                try {
                    dcipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(secret, secret.length - rawRootKey.length, rawRootKey.length));
                    // An IllegalBlockSizeException or BadPaddingException from this attempt is
                    // caught below, and the whole array, trailing bytes included, is then
                    // decrypted again with the key as IV; init errors here still go to the outer
                    // handlers.
                    return dcipher.doFinal(secret, 0, secret.length - rawRootKey.length);
                } catch (IllegalBlockSizeException | BadPaddingException e) {
                    // written with the key as IV, before each secret had an IV of its own
                }
            }
            // Reached for short inputs and after a failed first attempt; a failure here is final
            // and is mapped below.
            dcipher.init(Cipher.DECRYPT_MODE, key, paramSpec);
            return dcipher.doFinal(secret);
        } catch (NoSuchAlgorithmException e) {
            throw new ConsoleSecurityException("NoSuchAlgorithmException",
                    ConsoleSecurityExceptionReason.ILLEGAL_METHOD,
                    ConsoleErrorCode.ERR_INF_SEC_MGR_GENERNAL);
        } catch (NoSuchPaddingException e) {
            throw new ConsoleSecurityException("NoSuchPaddingException",
                    ConsoleSecurityExceptionReason.ILLEGAL_METHOD,
                    ConsoleErrorCode.ERR_INF_SEC_MGR_GENERNAL);
        } catch (InvalidKeyException e) {
            throw new ConsoleSecurityException("InvalidKeyException",
                    ConsoleSecurityExceptionReason.KEY_INVALID,
                    ConsoleErrorCode.ERR_INF_SEC_MGR_GENERNAL);
        } catch (InvalidAlgorithmParameterException e) {
            throw new ConsoleSecurityException("InvalidAlgorithmParameterException",
                    ConsoleSecurityExceptionReason.ILLEGAL_METHOD,
                    ConsoleErrorCode.ERR_INF_SEC_MGR_GENERNAL);
        } catch (IllegalBlockSizeException e) {
            throw new ConsoleSecurityException("IllegalBlockSizeException",
                    ConsoleSecurityExceptionReason.INIT,
                    ConsoleErrorCode.ERR_INF_SEC_MGR_GENERNAL);
        } catch (BadPaddingException e) {
            throw new ConsoleSecurityException("BadPaddingException",
                    ConsoleSecurityExceptionReason.INIT,
                    ConsoleErrorCode.ERR_INF_SEC_MGR_GENERNAL);
        }
    }

    /**
     * Using the root key to decrypt encrypted data.
     * @param encryptedsecret
     *            the encrypted secret data
     * @return secret data after decryption
     */
    public static String decryptSecretWithRootkey(String encryptedsecret)
            throws ConsoleSecurityException {
        // getRootKey errors propagate before the try, so only Decrypter failures are turned into
        // the generic message below.
        byte[] rawRootKey = getRootKey();
        SecretKey key = new SecretKeySpec(rawRootKey, EncryptionMethod.AES.name());
        Decrypter decrypter = new Decrypter(key);
        try {
            String str = decrypter.decrypt(encryptedsecret);
            return str;
        } catch (Exception e) {
            // Every Decrypter failure, whatever its type, becomes reason NONE; getKeystorepasswd
            // instead maps only ConsoleInternalException.
            throw new ConsoleSecurityException("Decryption failed",
                    ConsoleSecurityExceptionReason.NONE,
                    ConsoleErrorCode.ERR_INF_SEC_MGR_GENERNAL);
        }
    }


    /**
     * Returns null when the property is absent in either mode; callers decide what that means, for
     * example createRootKey treats it as no key yet and createConn substitutes defaults.
     */
    private static String getConfProp(String propName) throws ConsoleSecurityException {
        String propStr = null;
        if (!isInExternaltool) {
            // Server mode delegates to Configuration and touches no file here.
            propStr = Configuration.getProperty(propName);
        } else {
            // In tool mode the whole XML file is parsed on every call, so each read sees the
            // latest write made by setConfProp.
            Properties prop = new Properties();

            FileInputStream file = null;
            try {
                file = new FileInputStream(configfile);
                prop.loadFromXML(file);
            } catch (InvalidPropertiesFormatException e) {
                throw new ConsoleSecurityException("Invalid properties format",
                        ConsoleSecurityExceptionReason.INIT,
                        ConsoleErrorCode.ERR_INF_SEC_MGR_GENERNAL);
            } catch (FileNotFoundException e) {
                throw new ConsoleSecurityException("File not found",
                        ConsoleSecurityExceptionReason.INIT,
                        ConsoleErrorCode.ERR_INF_SEC_MGR_GENERNAL);
            } catch (IOException e) {
                throw new ConsoleSecurityException("I/O error",
                        ConsoleSecurityExceptionReason.INIT,
                        ConsoleErrorCode.ERR_INF_SEC_MGR_GENERNAL);
            } finally {
                // Close failures are only printed, so a property already loaded is still returned.
                if (file != null) {
                    try {
                        file.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Lookup happens after the stream is closed; the parsed Properties object holds
            // everything needed.
            propStr = prop.getProperty(propName);
        }
        return propStr;
    }


    /**
     * Persists one property: through Configuration in server mode, or by rewriting the whole XML
     * file in tool mode.
     */
    private static void setConfProp(String propName, String propValue)
            throws ConsoleSecurityException {

        if (!isInExternaltool) {
            try {
                // Configuration's own config and I/O errors are both mapped to reason INIT, while
                // file-mode errors below use KEY_STORAGE.
                Configuration.setProperty(propName, propValue);
            } catch (ConsoleConfigException e) {
                throw new ConsoleSecurityException("Dcm config error",
                        ConsoleSecurityExceptionReason.INIT,
                        ConsoleErrorCode.ERR_INF_SEC_MGR_GENERNAL);
            } catch (IOException e) {
                throw new ConsoleSecurityException("I/O error",
                        ConsoleSecurityExceptionReason.INIT,
                        ConsoleErrorCode.ERR_INF_SEC_MGR_GENERNAL);
            }
            // Returning here keeps the file-based path below for tool mode only.
            return;
        }

        // Read, change, write: all existing properties are loaded first so that setting one key
        // keeps the rest of the file.
        Properties prop = new Properties();

        FileInputStream infile = null;
        FileOutputStream outfile = null;


        try {
            infile = new FileInputStream(configfile);
            // A missing or malformed file stops the write before the file is opened for output.
            prop.loadFromXML(infile);
        } catch (InvalidPropertiesFormatException e) {
            throw new ConsoleSecurityException("Invalid properties format",
                    ConsoleSecurityExceptionReason.KEY_STORAGE,
                    ConsoleErrorCode.ERR_INF_SEC_MGR_GENERNAL);
        } catch (FileNotFoundException e) {
            throw new ConsoleSecurityException("File not found",
                    ConsoleSecurityExceptionReason.KEY_STORAGE,
                    ConsoleErrorCode.ERR_INF_SEC_MGR_GENERNAL);
        } catch (IOException e) {
            throw new ConsoleSecurityException("I/O error",
                    ConsoleSecurityExceptionReason.KEY_STORAGE,
                    ConsoleErrorCode.ERR_INF_SEC_MGR_GENERNAL);
        } finally {
            if (infile != null) {
                try {
                    infile.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // setProperty replaces any existing value for the same name, so repeated calls never leave
        // duplicates.
        prop.setProperty(propName, propValue);

        try {
            // Opening the output stream truncates the file, and storeToXML then writes every
            // loaded property, with the change, as UTF-8 XML with no comment.
            outfile = new FileOutputStream(configfile);
            prop.storeToXML(outfile, null);
        } catch (InvalidPropertiesFormatException e) {
            throw new ConsoleSecurityException("Invalid properties format",
                    ConsoleSecurityExceptionReason.KEY_STORAGE,
                    ConsoleErrorCode.ERR_INF_SEC_MGR_GENERNAL);
        } catch (FileNotFoundException e) {
            throw new ConsoleSecurityException("File not found",
                    ConsoleSecurityExceptionReason.KEY_STORAGE,
                    ConsoleErrorCode.ERR_INF_SEC_MGR_GENERNAL);
        } catch (IOException e) {
            throw new ConsoleSecurityException("I/O error",
                    ConsoleSecurityExceptionReason.KEY_STORAGE,
                    ConsoleErrorCode.ERR_INF_SEC_MGR_GENERNAL);
        } finally {
            if (outfile != null) {
                try {
                    outfile.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Example: "/opt/app/conf/console.config.xml" loses its suffix to become "/opt/app/", then
     * "/opt/app/keystore.ssl"; with no configfile the bare name is resolved against the working
     * directory.
     */
    public static String getKeystorepath() {

        String keystorepath;
        if (null != configfile) {

            // replace removes every occurrence of the suffix and leaves the trailing separator, so
            // concat needs no separator of its own; a path ending in neither suffix is kept whole
            // with the file name appended.
            if (configfile.contains(DcmConfigRelativeFilePathInWin)) {
                keystorepath = configfile.replace(DcmConfigRelativeFilePathInWin, "");
            } else {
                keystorepath = configfile.replace(DcmConfigRelativeFilePathInLinux, "");
            }
            keystorepath = keystorepath.concat(KeyStoreFileName);
        } else {
            keystorepath = KeyStoreFileName;
        }
        return keystorepath;

    }

    /**
     * Reads the property fresh on every call, so a key written by createRootKey or updateRootKey
     * is seen at once by the next caller.
     */
    public static byte[] getRootKey() throws ConsoleSecurityException {
        String strRootkey = getConfProp(InternalProperty.APP_ROOT_KEY.toString());
        byte[] rawKey;
        try {
            // Any exception from decoding is reported as KEY_INVALID, with no cause attached.
            rawKey = Base64Utils.base64Decode(strRootkey);
        } catch (Exception e) {
            throw new ConsoleSecurityException("Invalid base 64 encoded key.",
                    ConsoleSecurityExceptionReason.KEY_INVALID,
                    ConsoleErrorCode.ERR_INF_SEC_MGR_GENERNAL);
        }

        // Only 16 bytes pass; a 24- or 32-byte AES key would decode fine but is rejected here.
        if (rawKey.length != AES_VALID_RAWKEY_SIZE) {
            throw new ConsoleSecurityException("Invalid key size",
                    ConsoleSecurityExceptionReason.KEY_INVALID,
                    ConsoleErrorCode.ERR_INF_SEC_MGR_GENERNAL);
        }
        return rawKey;
    }

    /**
     * Create a new AES key used to encrypt other secret data.
     */
    public static void createRootKey() throws ConsoleSecurityException {
        // The existence check only applies in tool mode; in server mode an existing key is
        // replaced without a check, and secrets encrypted under the old key are not re-encrypted,
        // which updateRootKey does instead.
        String strRootkey = getConfProp(InternalProperty.APP_ROOT_KEY.toString());

        if (strRootkey != null && isInExternaltool) {
            throw new ConsoleSecurityException("Root key already exists",
                    ConsoleSecurityExceptionReason.NONE,
                    ConsoleErrorCode.ERR_INF_SEC_MGR_GENERNAL);
        }

        byte[] rawRootKey = createRandomKey();
        // Stored as base64 so getRootKey can decode it back to the same 16 bytes.
        strRootkey = Base64Utils.base64Encode(rawRootKey);
        setConfProp(InternalProperty.APP_ROOT_KEY.toString(), strRootkey);
    }

    /**
     * Create a new AES key used to encrypt dcm user db password.
     */
    public static void createDBPasswordKey() throws ConsoleSecurityException {
        // Same guard as createRootKey: tool mode refuses to replace an existing key, while server
        // mode replaces it.
        String dbpasswdkey = getConfProp(InternalProperty.DB_USER_PASSWD_KEY.toString());

        if (dbpasswdkey != null && isInExternaltool) {
            throw new ConsoleSecurityException("DB user password key already exists.",
                    ConsoleSecurityExceptionReason.NONE,
                    ConsoleErrorCode.ERR_INF_SEC_MGR_GENERNAL);
        }

        // Draws the same kind of 16-byte random AES key as the root key.
        byte[] rawRootKey = createRandomKey();
        dbpasswdkey = Base64Utils.base64Encode(rawRootKey);
        setConfProp(InternalProperty.DB_USER_PASSWD_KEY.toString(), dbpasswdkey);
    }

    /**
     * Mirrors getRootKey for the DB password key, with the same decode and 16-byte size checks.
     */
    public static byte[] getDBPasswordKey() throws ConsoleSecurityException {
        String strRootkey = getConfProp(InternalProperty.DB_USER_PASSWD_KEY.toString());
        byte[] rawKey;
        try {
            rawKey = Base64Utils.base64Decode(strRootkey);
        } catch (Exception e) {
            throw new ConsoleSecurityException("Invalid base 64 encoded key.",
                    ConsoleSecurityExceptionReason.KEY_INVALID,
                    ConsoleErrorCode.ERR_INF_SEC_MGR_GENERNAL);
        }

        if (rawKey.length != AES_VALID_RAWKEY_SIZE) {
            throw new ConsoleSecurityException("Invalid key size",
                    ConsoleSecurityExceptionReason.KEY_INVALID,
                    ConsoleErrorCode.ERR_INF_SEC_MGR_GENERNAL);
        }

        return rawKey;
    }

    /**
     * Needs both the current root key and the stored encrypted password; only
     * ConsoleInternalException from Decrypter is mapped, so other runtime errors pass through
     * unchanged.
     */
    public static String getKeystorepasswd() throws ConsoleSecurityException {
        byte[] rawRootKey = getRootKey();
        String encryptedPW = getConfProp(InternalProperty.APP_KEYSOTRE_PASSWD.toString());

        SecretKey key = new SecretKeySpec(rawRootKey, EncryptionMethod.AES.name());
        Decrypter decrypter = new Decrypter(key);
        try {
            String pw = decrypter.decrypt(encryptedPW);
            return pw;
        } catch (ConsoleInternalException e) {
            throw new ConsoleSecurityException("Infalid key store password or root key, decryption failed",
                    ConsoleSecurityExceptionReason.KEY_STORAGE,
                    ConsoleErrorCode.ERR_INF_SEC_MGR_GENERNAL);
        }
    }

    /**
     * Encrypts under the current root key, so after a rotation the password stays readable by
     * getKeystorepasswd.
     */
    public static void setKeystorepasswd(String password) throws ConsoleSecurityException {
        byte[] rawRootKey = getRootKey();

        SecretKey key = new SecretKeySpec(rawRootKey, EncryptionMethod.AES.name());
        Encrypter encrypter = new Encrypter(key);
        String encryptedPW = encrypter.encrypt(password);
        setConfProp(InternalProperty.APP_KEYSOTRE_PASSWD.toString(), encryptedPW);
    }

    /**
     * Uses the DB password key, not the root key, so rotating the root key leaves this value
     * untouched.
     */
    public static String getDBUserpasswd() throws ConsoleSecurityException {
        byte[] rawDBPasswdKey = getDBPasswordKey();
        String encryptedPW = getConfProp(InternalProperty.DB_USER_PASSWD.toString());

        SecretKey key = new SecretKeySpec(rawDBPasswdKey, EncryptionMethod.AES.name());
        Decrypter decrypter = new Decrypter(key);
        try {
            String pw = decrypter.decrypt(encryptedPW);
            return pw;
        } catch (ConsoleInternalException e) {
            throw new ConsoleSecurityException("Infalid DB user password or db password key, decryption failed",
                    ConsoleSecurityExceptionReason.KEY_STORAGE,
                    ConsoleErrorCode.ERR_INF_SEC_MGR_GENERNAL);
        }
    }


    /**
     * Requires an existing DB password key; getDBPasswordKey throws KEY_INVALID if it is missing
     * or not 16 bytes.
     */
    public static void setDBUserpasswd(String password) throws ConsoleSecurityException {
        byte[] rawDBPasswdKey = getDBPasswordKey();

        SecretKey key = new SecretKeySpec(rawDBPasswdKey, EncryptionMethod.AES.name());
        Encrypter encrypter = new Encrypter(key);
        String encryptedPW = encrypter.encrypt(password);
        setConfProp(InternalProperty.DB_USER_PASSWD.toString(), encryptedPW);
    }

    /**
     * Create a new AES key used to encrypt secret data.
     */
    private static byte[] createRandomKey() {
        // A new SecureRandom is created for each key, and 16 bytes give an AES-128 key.
        byte[] rawKey = new byte[AES_VALID_RAWKEY_SIZE];
        SecureRandom rand = new SecureRandom();
        rand.nextBytes(rawKey);
        return rawKey;
    }

    /**
     * Generate a random 256 bits key used to sign signature.
     */
    public static String generateKey() {
        // 32 random bytes encode to a 44-character base64 string, the exact length createSignature
        // requires.
        byte[] rawKey = new byte[HMACSHA256_VALID_RAWKEY_SIZE];
        SecureRandom rand = new SecureRandom();
        rand.nextBytes(rawKey);
        String key = Base64Utils.base64Encode(rawKey);
        return key;
    }

    protected static void createConn() throws ConsoleSecurityException {

        // A missing server name defaults to localhost and a missing database name to dcm; user and
        // port have no default.
        String serverName = getConfProp(InternalProperty.DB_SERVER_NAME.toString());
        if (serverName == null)
        {
            serverName = "localhost";
        }
        String databaseName = getConfProp(InternalProperty.DB_DATABASE_NAME.toString());
        if (databaseName == null)
        {
            databaseName = "dcm";
        }

        String user = getConfProp(InternalProperty.DB_USER_NAME.toString());
        String port = getConfProp(InternalProperty.DB_SERVER_PORT.toString());
        // Decrypting here means the DB password key and the encrypted password must already be in
        // place before any root key rotation can open its connection.
        String dbUserPassword = getDBUserpasswd();
        String serverPath = JDBC_DRIVER_PATH;

        if (serverName.length() != 0) {
            serverPath = serverPath + MACHINE_PREFIX;
            serverPath = serverPath + serverName;
            if (port != null && port.length() != 0) {
                serverPath = serverPath + PORT_SEPARATOR;
                serverPath = serverPath + port;
            }
            serverPath = serverPath + MACHINE_POSTFIX;
        }
        serverPath = serverPath + databaseName;

        try {
            // Loads the PostgreSQL driver class so DriverManager can find it; a missing driver jar
            // shows up here as INIT.
            Class.forName(POSTGRESQL_DRIVER);
        } catch (ClassNotFoundException e) {
            throw new ConsoleSecurityException("No jdbc driver found for database postgresql.",
                    ConsoleSecurityExceptionReason.INIT,
                    ConsoleErrorCode.ERR_INF_SEC_MGR_GENERNAL);
        }

        try {
            // The connection replaces whatever conn held before and is what the reEncrypt table
            // methods use.
            conn = DriverManager.getConnection(serverPath,
                    user, dbUserPassword);
        } catch (SQLException e) {
            throw new ConsoleSecurityException("Create connection failed to database postgresql.",
                    ConsoleSecurityExceptionReason.DB_STORAGE,
                    ConsoleErrorCode.ERR_INF_SEC_MGR_GENERNAL);
        }

    }

    /**
     * Decrypts with the old key using the old key bytes as IV, then encrypts with the new key
     * using the new key bytes as IV; values written this way carry no appended IV, unlike the
     * output of encryptSecretWithRootkey(byte[]).
     */
    private static byte[] reEncryptSecret(
            byte[] oldkey, byte[] newkey, byte[] secret) throws ConsoleSecurityException {

        SecretKey dkey = new SecretKeySpec(oldkey, EncryptionMethod.AES.name());
        SecretKey ekey = new SecretKeySpec(newkey, EncryptionMethod.AES.name());

        AlgorithmParameterSpec dparamSpec = new IvParameterSpec(dkey.getEncoded());
        AlgorithmParameterSpec eparamSpec = new IvParameterSpec(ekey.getEncoded());

        try {
            Cipher dcipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            dcipher.init(Cipher.DECRYPT_MODE, dkey, dparamSpec);
            // The plaintext exists only in temp between the two ciphers and is never returned.
            byte[] temp = dcipher.doFinal(secret);

            Cipher ecipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            ecipher.init(Cipher.ENCRYPT_MODE, ekey, eparamSpec);

            // Ciphertext length stays the same, since the plaintext and the padding rules are
            // unchanged.
            return ecipher.doFinal(temp);
        } catch (NoSuchAlgorithmException e) {
            throw new ConsoleSecurityException("NoSuchAlgorithmException",
                    ConsoleSecurityExceptionReason.ILLEGAL_METHOD,
                    ConsoleErrorCode.ERR_INF_SEC_MGR_GENERNAL);
        } catch (NoSuchPaddingException e) {
            throw new ConsoleSecurityException("NoSuchPaddingException",
                    ConsoleSecurityExceptionReason.ILLEGAL_METHOD,
                    ConsoleErrorCode.ERR_INF_SEC_MGR_GENERNAL);
        } catch (InvalidKeyException e) {
            throw new ConsoleSecurityException("InvalidKeyException",
                    ConsoleSecurityExceptionReason.KEY_INVALID,
                    ConsoleErrorCode.ERR_INF_SEC_MGR_GENERNAL);
        } catch (InvalidAlgorithmParameterException e) {
            throw new ConsoleSecurityException("InvalidAlgorithmParameterException",
                    ConsoleSecurityExceptionReason.ILLEGAL_METHOD,
                    ConsoleErrorCode.ERR_INF_SEC_MGR_GENERNAL);
        } catch (IllegalBlockSizeException e) {
            throw new ConsoleSecurityException("IllegalBlockSizeException",
                    ConsoleSecurityExceptionReason.INIT,
                    ConsoleErrorCode.ERR_INF_SEC_MGR_GENERNAL);
        } catch (BadPaddingException e) {
            throw new ConsoleSecurityException("BadPaddingException",
                    ConsoleSecurityExceptionReason.INIT,
                    ConsoleErrorCode.ERR_INF_SEC_MGR_GENERNAL);
        }
    }

    /**
     * Rewrites each stored user secret key in place through an updatable ResultSet on the shared
     * conn, so createConn must have run.
     */
    private static void  reEncryptUserKey(
            byte[] rawoldkey, byte[] rawnewkey) throws ConsoleSecurityException {

        Statement sqlStatement = null;
        try {
            // A scrollable, updatable statement lets each row be changed through the ResultSet
            // itself with updateString and updateRow.
            sqlStatement = conn.createStatement(
                    ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_UPDATABLE);
        } catch (SQLException e1) {
            // A creation failure is printed, and then reported as an exception by the null check
            // below.
            e1.printStackTrace();
        }
        if (sqlStatement == null) {
            throw new ConsoleSecurityException("Fail to create sql statement.",
                    ConsoleSecurityExceptionReason.NONE,
                    ConsoleErrorCode.ERR_INF_SEC_MGR_GENERNAL);
        }

        ResultSet res = null;
        try {
            // re-encrypt every stored user secret key in place
            StringBuilder queryStmt = new StringBuilder();
            queryStmt.append("SELECT secret_id, secret_key FROM \"T_SecretKey\" ");
            queryStmt.append("ORDER BY secret_id;");
            res = sqlStatement.executeQuery(queryStmt.toString());
            if (res == null) {
                throw new ConsoleSecurityException("Fail to excute query in DB.",
                        ConsoleSecurityExceptionReason.NONE,
                        ConsoleErrorCode.ERR_INF_SEC_MGR_GENERNAL);
            }

            // Each row is base64-decoded, re-encrypted and re-encoded; under the JDBC default of
            // auto-commit each updateRow takes effect on its own.
            while (res.next()) {
                byte[] temp1 = Base64Utils.base64Decode(res.getString("secret_key"));
                byte[] temp2 = reEncryptSecret(rawoldkey, rawnewkey, temp1);
                res.updateString("secret_key", Base64Utils.base64Encode(temp2));
                res.updateRow();
            }
        } catch (SQLException e) {
            // Only SQLException is mapped here; a ConsoleSecurityException from reEncryptSecret
            // passes straight up to updateRootKey.
            throw new ConsoleSecurityException("Fail in updating user secret key.",
                    ConsoleSecurityExceptionReason.DB_STORAGE,
                    ConsoleErrorCode.ERR_INF_SEC_MGR_GENERNAL);
        } finally {
            // Result set first, then statement; the nesting closes the statement even if closing
            // the result set throws, and an exception thrown here replaces any exception from the
            // try block.
            try {
                if (res != null) {
                    res.close();
                }
            } catch (Exception e) {
                throw new ConsoleSecurityException("Fail to close sql result set.",
                        ConsoleSecurityExceptionReason.DB_STORAGE,
                        ConsoleErrorCode.ERR_INF_SEC_MGR_GENERNAL);
            } finally {
                try {
                    sqlStatement.close();
                } catch (SQLException e1) {
                    throw new ConsoleSecurityException("Fail to close sql statement.",
                            ConsoleSecurityExceptionReason.NONE,
                            ConsoleErrorCode.ERR_INF_SEC_MGR_GENERNAL);
                }
            }
        }
    }

    /**
     * Same steps as reEncryptUserKey, applied to the security_key column of
     * T_Event_Client_Handler.
     */
    private static void  reEncryptEventAuthKey(
            byte[] rawoldkey, byte[] rawnewkey) throws ConsoleSecurityException {

        Statement sqlStatement = null;
        try {
            sqlStatement = conn.createStatement(
                    ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_UPDATABLE);
        } catch (SQLException e1) {
            e1.printStackTrace();
        }
        if (sqlStatement == null) {
            throw new ConsoleSecurityException("Fail to create sql statement.",
                    ConsoleSecurityExceptionReason.NONE,
                    ConsoleErrorCode.ERR_INF_SEC_MGR_GENERNAL);
        }

        ResultSet res = null;
        try {
            // re-encrypt every stored event client security key in place
            StringBuilder queryStmt = new StringBuilder();
            queryStmt.append("SELECT id, security_key ");
            queryStmt.append("FROM \"T_Event_Client_Handler\" ");
            queryStmt.append("ORDER BY id;");
            res = sqlStatement.executeQuery(queryStmt.toString());
            if (res == null) {
                throw new ConsoleSecurityException("Fail to excute query in DB.",
                        ConsoleSecurityExceptionReason.NONE,
                        ConsoleErrorCode.ERR_INF_SEC_MGR_GENERNAL);
            }

            // Each event client key is rewritten row by row, in id order, through the same decode,
            // re-encrypt and encode sequence.
            while (res.next()) {
                byte[] temp1 = Base64Utils.base64Decode(res.getString("security_key"));
                byte[] temp2 = reEncryptSecret(rawoldkey, rawnewkey, temp1);
                res.updateString("security_key", Base64Utils.base64Encode(temp2));
                res.updateRow();
            }
        } catch (SQLException e) {
            throw new ConsoleSecurityException("Fail in updating event authentication key.",
                    ConsoleSecurityExceptionReason.DB_STORAGE,
                    ConsoleErrorCode.ERR_INF_SEC_MGR_GENERNAL);
        } finally {
            try {
                if (res != null) {
                    res.close();
                }
            } catch (Exception e) {
                throw new ConsoleSecurityException("Fail to close sql result set.",
                        ConsoleSecurityExceptionReason.DB_STORAGE,
                        ConsoleErrorCode.ERR_INF_SEC_MGR_GENERNAL);
            } finally {
                try {
                    sqlStatement.close();
                } catch (SQLException e1) {
                    throw new ConsoleSecurityException("Fail to close sql statement.",
                            ConsoleSecurityExceptionReason.NONE,
                            ConsoleErrorCode.ERR_INF_SEC_MGR_GENERNAL);
                }
            }
        }
    }

    /**
     * Same steps as reEncryptUserKey, limited to the entity property rows that hold secrets.
     */
    private static void  reEncryptEntityProperties(
            byte[] rawoldkey, byte[] rawnewkey) throws ConsoleSecurityException {

        Statement sqlStatement = null;
        try {
            sqlStatement = conn.createStatement(
                    ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_UPDATABLE);
        } catch (SQLException e1) {
            e1.printStackTrace();
        }
        if (sqlStatement == null) {
            throw new ConsoleSecurityException("Fail to create sql statement.",
                    ConsoleSecurityExceptionReason.NONE,
                    ConsoleErrorCode.ERR_INF_SEC_MGR_GENERNAL);
        }

        ResultSet res = null;
        try {
            // re-encrypt every stored secret entity property in place
            StringBuilder queryStmt = new StringBuilder();
            queryStmt.append("SELECT entity_id, property_name, value ");
            queryStmt.append("FROM \"T_Entity_Property\" ");
            // Only these four property names are re-encrypted; every other row of
            // T_Entity_Property is left untouched.
            queryStmt.append("WHERE property_name = 'SNMP_ENCRYPTION_PASSWORD' ");
            queryStmt.append("OR property_name = 'SNMP_AUTHENTICATION_PASSWORD'  ");
            queryStmt.append("OR property_name = 'BMC_KEY' ");
            queryStmt.append("OR property_name = 'BMC_PASSWORD' ");
            queryStmt.append("ORDER BY entity_id;");
            res = sqlStatement.executeQuery(queryStmt.toString());
            if (res == null) {
                throw new ConsoleSecurityException("Fail to excute query in DB.",
                        ConsoleSecurityExceptionReason.NONE,
                        ConsoleErrorCode.ERR_INF_SEC_MGR_GENERNAL);
            }

            // The value column is rewritten in entity_id order, through the same decode,
            // re-encrypt and encode sequence.
            while (res.next()) {
                byte[] temp1 = Base64Utils.base64Decode(res.getString("value"));
                byte[] temp2 = reEncryptSecret(rawoldkey, rawnewkey, temp1);
                res.updateString("value",
                        Base64Utils.base64Encode(temp2));
                res.updateRow();
            }
        } catch (SQLException e) {
            throw new ConsoleSecurityException("Fail in updating entity properties.",
                    ConsoleSecurityExceptionReason.DB_STORAGE,
                    ConsoleErrorCode.ERR_INF_SEC_MGR_GENERNAL);
        } finally {
            try {
                if (res != null) {
                    res.close();
                }
            } catch (Exception e) {
                throw new ConsoleSecurityException("Fail to close sql result set.",
                        ConsoleSecurityExceptionReason.DB_STORAGE,
                        ConsoleErrorCode.ERR_INF_SEC_MGR_GENERNAL);
            } finally {
                try {
                    sqlStatement.close();
                } catch (SQLException e1) {
                    throw new ConsoleSecurityException("Fail to close sql statement.",
                            ConsoleSecurityExceptionReason.NONE,
                            ConsoleErrorCode.ERR_INF_SEC_MGR_GENERNAL);
                }
            }
        }
    }

    /**
     * Replaces the root key and moves every value it protects onto the new key: database secrets
     * first, then the stored key store password.
     */
    public static void updateRootKey() throws ConsoleSecurityException {
        byte[] rawOldKey = getRootKey();
        byte[] rawNewKey = createRandomKey();
        String newRootkey = Base64Utils.base64Encode(rawNewKey);

        // The key store password must be decrypted before the key property changes, because
        // afterwards getKeystorepasswd would decrypt with the new key.
        String keystorePassword = getKeystorepasswd();
        // The new key is stored before the database work; the catch below writes the old key back
        // if that work fails.
        setConfProp(InternalProperty.APP_ROOT_KEY.toString(), newRootkey);

        // Re-encrypt the secrets protected by the root key.
        try {
            // update database
            createConn();
            // Tables are processed in this order: entity properties, then event client keys, then
            // user secret keys; the first failure stops the sequence.
            reEncryptEntityProperties(rawOldKey, rawNewKey);
            reEncryptEventAuthKey(rawOldKey, rawNewKey);
            reEncryptUserKey(rawOldKey, rawNewKey);

        } catch (ConsoleSecurityException e) {

            // rollback root key in configuration file.
            String oldRootkey = Base64Utils.base64Encode(rawOldKey);
            // Restores only the configuration property, then rethrows the original exception.
            setConfProp(InternalProperty.APP_ROOT_KEY.toString(), oldRootkey);
            throw e;
        }

        // The key store password is re-encrypted with the new root key as the last step.
        try {
            // Uses rawNewKey directly rather than reading the property just written, and encrypts
            // the password recovered before the rotation.
            SecretKey key = new SecretKeySpec(rawNewKey, EncryptionMethod.AES.name());
            Encrypter encrypter = new Encrypter(key);
            String encryptedPW = encrypter.encrypt(keystorePassword);
            setConfProp(InternalProperty.APP_KEYSOTRE_PASSWD.toString(), encryptedPW);

        } catch (ConsoleSecurityException e) {
            throw e;
        }
    }


    /**
     * Rotates the DB password key: the current password is decrypted with the old key, encrypted
     * under a new key, and both are stored.
     */
    public static void updateDBPasswordKey() throws ConsoleSecurityException {

        byte[] rawNewKey = createRandomKey();
        // Must run before either property changes, since it needs the old key to recover the
        // plaintext password.
        String dbUserPassword = getDBUserpasswd();

        SecretKey key = new SecretKeySpec(rawNewKey, EncryptionMethod.AES.name());
        Encrypter encrypter = new Encrypter(key);
        String encryptedPW = encrypter.encrypt(dbUserPassword);
        // The re-encrypted password is stored first and the new key second, both through
        // setConfProp.
        setConfProp(InternalProperty.DB_USER_PASSWD.toString(), encryptedPW);
        String newRootkey = Base64Utils.base64Encode(rawNewKey);

        setConfProp(InternalProperty.DB_USER_PASSWD_KEY.toString(), newRootkey);

    }


    /**
     * Only the stored encrypted value changes, under the current DB password key; the database
     * account itself is not changed here.
     */
    public static void updateDBUserPassword(String newpasswd) throws ConsoleSecurityException {
        setDBUserpasswd(newpasswd);
    }

    /**
     * Only the stored encrypted password changes; the key store file is not opened or re-keyed
     * here.
     */
    public static void updateKeystorePassword(String newpasswd) throws ConsoleSecurityException {
        setKeystorepasswd(newpasswd);
    }


    /**
     * Opens the JKS key store at getKeystorepath with the decrypted key store password and returns
     * the public key of the certificate under the alias, base64-encoded without line breaks.
     */
    public static String getKeyByAlias(String keyAlias) throws Exception {
        FileInputStream is = null;
        try {
            KeyStore ks = KeyStore.getInstance("JKS");
            char[] keyCharArray = getKeystorepasswd().toCharArray();
            is = new FileInputStream(getKeystorepath());
            ks.load(is, keyCharArray);
            // KeyStore.getCertificate returns null for an unknown alias; getPublicKey then throws
            // NullPointerException, which is logged and rethrown like every other error.
            Certificate cert = ks.getCertificate(keyAlias);
            Key key = cert.getPublicKey();

            // getEncoded gives the public key's standard encoded form, which is then
            // base64-encoded on a single line.
            String ret = Base64Utils.base64EncodeWithoutNewLine(key.getEncoded());
            return ret;
        } catch (Exception e) {
            AppLogger.error("Fail to get key for key store", e);
            // Rethrows the same exception after logging, so callers see its real type.
            throw e;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                // A close failure only logs a warning, so it never hides the returned key or the
                // exception being thrown.
                AppLogger.warn("exception during close:" + e.getMessage());
            }
        }

    }

}
