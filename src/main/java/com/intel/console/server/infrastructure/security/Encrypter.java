/*
 * Encrypts strings with the key's EncryptionMethod transformation. It returns Base64 of the
 * ciphertext followed by a random IV, the layout Decrypter tries first. The constructor
 * initializes the cipher once so an unsupported algorithm or key fails early. encrypt then
 * reinitializes it with a new IV on each call. A failure inside encrypt clears initDone, so the
 * next call reruns initCipher first.
 */
package com.intel.console.server.infrastructure.security;

import com.intel.console.server.exception.ConsoleInternalException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.infrastructure.ConsoleErrorCode;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class Encrypter {
	private Cipher encripter;
	private SecretKey key;
	private boolean initDone = false;

	public Encrypter(SecretKey key) throws ConsoleSecurityException {
		this.key = key;
		initCipher();
	}

	private synchronized void initCipher() throws ConsoleSecurityException {
		EncryptionMethod method = null;
		try {
			method = EncryptionMethod.valueOf(key.getAlgorithm());
		} catch (IllegalArgumentException e) {
			throw new ConsoleSecurityException("Encryption method is not supported",
					ConsoleSecurityException.ConsoleSecurityExceptionReason.ILLEGAL_METHOD, e, ConsoleErrorCode.ERR_INF_SEC_ENC_METHOD);
		}
		try {
			// The key bytes serve as the IV only for this checking init; encrypt replaces the IV
			// before any data is encrypted.
			AlgorithmParameterSpec keySpec = new IvParameterSpec(key.getEncoded());
			encripter = Cipher.getInstance((method.getTransformation()));
			encripter.init(Cipher.ENCRYPT_MODE, key, keySpec);
		} catch (NoSuchAlgorithmException e) {
			throw new ConsoleSecurityException("NoSuchAlgorithmException",
					ConsoleSecurityException.ConsoleSecurityExceptionReason.INIT, e, ConsoleErrorCode.ERR_INF_SEC_ENC_ALGORITHM);
		} catch (NoSuchPaddingException e) {
			throw new ConsoleSecurityException("NoSuchPaddingException",
					ConsoleSecurityException.ConsoleSecurityExceptionReason.INIT, e, ConsoleErrorCode.ERR_INF_SEC_ENC_NO_PADDING);
		} catch (InvalidKeyException e) {
			throw new ConsoleSecurityException("InvalidKeyException",
					ConsoleSecurityException.ConsoleSecurityExceptionReason.INIT, e, ConsoleErrorCode.ERR_INF_SEC_ENC_KEY);
		} catch (InvalidAlgorithmParameterException e) {
			throw new ConsoleSecurityException("InvalidAlgorithmParameterException",
					ConsoleSecurityException.ConsoleSecurityExceptionReason.INIT, e, ConsoleErrorCode.ERR_INF_SEC_ENC_ALGORITHM_PARA);
		}
		initDone = true;
	}

	public synchronized void close() {
		encripter = null;
	}

	/**
	 * Synchronized because init and doFinal on the one shared cipher must not interleave between
	 * threads.
	 */
	public synchronized String encrypt(String value) throws ConsoleInternalException {
		if (!initDone) {
			try {
				initCipher();
			} catch (ConsoleSecurityException e) {
				throw new ConsoleInternalException("Security error", e, e.getErrorCode());
			}
		}
		byte[] enced = null;
		// a fresh IV for each value, written after the ciphertext, as Decrypter reads it
		byte[] randIV = new byte[key.getEncoded().length];
		new SecureRandom().nextBytes(randIV);
		try {
			encripter.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(randIV));
			// The value is turned into bytes in the platform default charset. PKCS5 padding rounds
			// the result up to whole 16-byte AES blocks, so "hello" gives 16 ciphertext bytes.
			enced = encripter.doFinal(value.getBytes());
		} catch (InvalidKeyException | InvalidAlgorithmParameterException e) {
			initDone = false;
			throw new ConsoleInternalException("Security error", e, ConsoleErrorCode.ERR_INF_SEC_ENC_BLOCK_SIZE);
		} catch (IllegalBlockSizeException e) {
			initDone = false;
			throw new ConsoleInternalException("Security error", e, ConsoleErrorCode.ERR_INF_SEC_ENC_BLOCK_SIZE);
		} catch (BadPaddingException e) {
			initDone = false;
			throw new ConsoleInternalException("Security error", e, ConsoleErrorCode.ERR_INF_SEC_ENC_BAD_PADDING);
		}
		// With a 16-byte key, 16 ciphertext bytes plus the 16-byte IV make 32 bytes, which encode
		// to 44 characters ending in one '='.
		byte[] data = Arrays.copyOf(enced, enced.length + randIV.length);
		System.arraycopy(randIV, 0, data, enced.length, randIV.length);
		// This form inserts a CRLF every 76 characters; Decrypter's base64Decode strips them.
		return Base64Utils.base64Encode(data);
	}
}
