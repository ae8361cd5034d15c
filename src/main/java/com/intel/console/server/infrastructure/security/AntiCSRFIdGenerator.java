package com.intel.console.server.infrastructure.security;

import java.security.SecureRandom;

/**
 * Makes the anti-CSRF id kept in the session attribute "anticsrfid" and echoed by the client
 * with each request.
 */
public class AntiCSRFIdGenerator {

    private static final int TOKEN_SIZE = 32;
    /**
     * One SecureRandom is shared by all callers. SecureRandom instances can be used from several
     * threads at once.
     */
    private static final SecureRandom random = new SecureRandom();

    /**
     * @return 32 random bytes as lower-case hex
     */
    public static String getToken() {
        byte[] token = new byte[TOKEN_SIZE];
        random.nextBytes(token);
        // 32 bytes give a 64-character string.
        return SecurityUtility.toHex(token);
    }
}
