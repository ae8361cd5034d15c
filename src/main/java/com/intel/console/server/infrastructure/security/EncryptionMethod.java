/*
 * Maps key algorithm names, matched exactly through valueOf, to Cipher transformation strings; AES
 * is the only entry.
 */
package com.intel.console.server.infrastructure.security;

public enum EncryptionMethod {
	AES("AES/CBC/PKCS5Padding");

	private String transformation;

	EncryptionMethod(String transformation) {
		this.transformation = transformation;
	}

	public String getTransformation() {
		return transformation;
	}
}
