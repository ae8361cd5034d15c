/*
 * Decrypts Base64 strings whose decoded bytes are AES/CBC ciphertext followed by an IV as long as
 * the key, the layout Encrypter writes. decrypt tries that layout first. On any exception it hands
 * the same value to an OldDecrypter built from the same key and returns its result. Each attempt
 * reinitializes the one shared cipher field with the extracted IV and then uses it, which is why
 * decrypt is synchronized.
 */
package com.intel.console.server.infrastructure.security;

import com.intel.console.server.exception.ConsoleInternalException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.infrastructure.ConsoleErrorCode;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class Decrypter {
	private Cipher decripter;

	private SecretKey key;
	private int keySize = 0;
	OldDecrypter oldDecrypter;

	public Decrypter(SecretKey key) throws ConsoleSecurityException {

		this.key = key;
		// The key length in bytes is also the IV length, for example 16 for an AES-128 key.
		keySize = key.getEncoded().length;
		oldDecrypter = new OldDecrypter(key);
	}

	private synchronized void initCipher(byte[] randIV) throws ConsoleSecurityException {
		EncryptionMethod method = null;
		try {
			// The key's algorithm name must equal an EncryptionMethod constant exactly; otherwise
			// the error carries ILLEGAL_METHOD.
			method = EncryptionMethod.valueOf(key.getAlgorithm());
		} catch (IllegalArgumentException e) {
			throw new ConsoleSecurityException("Encryption method is not supported",
					ConsoleSecurityException.ConsoleSecurityExceptionReason.ILLEGAL_METHOD, e, ConsoleErrorCode.ERR_INF_SEC_DEC_METHOD);
		}
		try {
			AlgorithmParameterSpec keySpec = new IvParameterSpec(randIV);

			decripter = Cipher.getInstance((method.getTransformation()));
			decripter.init(Cipher.DECRYPT_MODE, key, keySpec);
		} catch (NoSuchAlgorithmException e) {
			throw new ConsoleSecurityException("NoSuchAlgorithmException",
					ConsoleSecurityException.ConsoleSecurityExceptionReason.INIT, e, ConsoleErrorCode.ERR_INF_SEC_DEC_ALGORITHM);
		} catch (NoSuchPaddingException e) {
			throw new ConsoleSecurityException("NoSuchPaddingException",
					ConsoleSecurityException.ConsoleSecurityExceptionReason.INIT, e, ConsoleErrorCode.ERR_INF_SEC_DEC_NO_PADDING);
		} catch (InvalidKeyException e) {
			throw new ConsoleSecurityException("InvalidKeyException",
					ConsoleSecurityException.ConsoleSecurityExceptionReason.INIT, e, ConsoleErrorCode.ERR_INF_SEC_DEC_KEY);
		} catch (InvalidAlgorithmParameterException e) {
			throw new ConsoleSecurityException("InvalidAlgorithmParameterException",
					ConsoleSecurityException.ConsoleSecurityExceptionReason.INIT, e, ConsoleErrorCode.ERR_INF_SEC_DEC_ALGORITHM_PARA);
		}
	}

	/**
	 * Dropping the cipher does not stop later decryption, since every call initializes a new one.
	 */
	public void close() {
		decripter = null;
	}

	public String decryptWithNewDecrypter(String value) throws ConsoleInternalException {
		byte[] encryptedData;
		byte[] deced;
		try {
			byte[] data = Base64Utils.base64Decode(value);
			// At least one ciphertext byte must come before the IV. With a 16-byte key, 48 decoded
			// bytes split into 32 ciphertext bytes and a 16-byte IV.
			if (data.length <= key.getEncoded().length)
				throw new ConsoleInternalException("Invalid encrypted text length", ConsoleErrorCode.ERR_CFG_ILLEGAL_VALUE);

			// the IV follows the ciphertext and is as long as the key
			int encryptedSize = data.length - keySize;
			encryptedData = new byte[data.length - keySize];
			byte[] randIV = new byte[keySize];
			System.arraycopy(data, 0, encryptedData, 0, encryptedSize);
			System.arraycopy(data, encryptedSize, randIV, 0, keySize);
			initCipher(randIV);
		} catch (ConsoleSecurityException e1) {
			throw new ConsoleInternalException("Security error", e1, e1.getErrorCode());
		}

		try {

			// A wrong key or altered ciphertext can surface here as BadPaddingException.
			deced = decripter.doFinal(encryptedData);
		} catch (IllegalBlockSizeException e) {
			throw new ConsoleInternalException("Security error", e, ConsoleErrorCode.ERR_INF_SEC_DEC_BLOCK_SIZE);
		} catch (BadPaddingException e) {
			throw new ConsoleInternalException("Security error", e, ConsoleErrorCode.ERR_INF_SEC_DEC_BAD_PADDING);
		}
		// Bytes become text in the platform default charset, the same charset Encrypter uses for
		// value.getBytes().
		return new String(deced);
	}


	public String decryptWithOldDecrypter(String value) throws ConsoleInternalException {
		return oldDecrypter.decrypt(value);
	}

	public synchronized String decrypt(String value) throws ConsoleInternalException {
		try {
			return decryptWithNewDecrypter(value);
		} catch (Exception e) {
			return oldDecrypter.decrypt(value);
		}

	}
	
}
