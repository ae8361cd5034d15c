/*
 * Builds one cipher from the transformation EncryptionMethod gives for the key's algorithm name
 * and reuses it for each decrypt. Both methods are synchronized, so one thread at a time uses the
 * shared cipher. initDone tells whether that cipher is ready: a failed doFinal clears it, and the
 * next decrypt rebuilds the cipher. Plain text is made from the decrypted bytes with the
 * platform's default charset.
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

/**
 * Decrypts the format Encrypter writes: Base64 of the cipher text alone, encrypted with the key
 * bytes as IV. Decrypter falls back to this when a value is not in its cipher-text-plus-IV form.
 */
public class OldDecrypter {
	private Cipher decripter;
	private SecretKey key;
	private boolean initDone = false;

	public OldDecrypter(SecretKey key) throws ConsoleSecurityException {
		this.key = key;
		initCipher();
	}

	private synchronized void initCipher() throws ConsoleSecurityException {
		EncryptionMethod method = null;
		try {
			// valueOf needs the key's algorithm name to match an EncryptionMethod constant
			// exactly, case included; any other name is reported as ILLEGAL_METHOD.
			method = EncryptionMethod.valueOf(key.getAlgorithm());
		} catch (IllegalArgumentException e) {
			throw new ConsoleSecurityException("Encryption method is not supported",
					ConsoleSecurityException.ConsoleSecurityExceptionReason.ILLEGAL_METHOD, e, ConsoleErrorCode.ERR_INF_SEC_DEC_METHOD);
		}
		try {
			// An IV length the transformation rejects surfaces as
			// InvalidAlgorithmParameterException, which is mapped below to its own error code.
			AlgorithmParameterSpec keySpec = new IvParameterSpec(key.getEncoded());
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
		// Set only after every step has succeeded; any exception above leaves it false, so the
		// next decrypt tries the setup again.
		initDone = true;
	}

	public synchronized String decrypt(String value) throws ConsoleInternalException {
		if (!initDone) {
			try {
				initCipher();
			} catch (ConsoleSecurityException e) {
				// A retried setup that fails again reaches the caller as ConsoleInternalException,
				// carrying the security error code.
				throw new ConsoleInternalException("Security error", e, e.getErrorCode());
			}
		}
		byte[] deced = null;
		try {
			// A completed doFinal returns the cipher to its initialized state, so the same
			// instance serves the next call.
			deced = decripter.doFinal(Base64Utils.base64Decode(value));
		} catch (IllegalBlockSizeException e) {
			// After a failed doFinal the cipher may need a reset, so clearing initDone forces a
			// fresh init on the next call.
			initDone = false;
			throw new ConsoleInternalException("Security error", e, ConsoleErrorCode.ERR_INF_SEC_DEC_BLOCK_SIZE);
		} catch (BadPaddingException e) {
			initDone = false;
			throw new ConsoleInternalException("Security error", e, ConsoleErrorCode.ERR_INF_SEC_DEC_BAD_PADDING);
		}
		return new String(deced);
	}
}
