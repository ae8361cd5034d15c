package com.intel.console.server.infrastructure.security;

/**
 * Keeps only the characters a name may hold: letters, digits, space and the punctuation that
 * console user names may contain ("#_.-@" when created, "!#&$%^*()_+|.:=-" when renamed). Callers
 * reject a name that the filter changes.
 */
public class NameStyleFilter {

    /**
     * Space is allowed. Example: "bob<x>" gives "bobx".
     */
    private static final String ALLOWED_PUNCTUATION = " #_.-@!&$%^*()+|:=";

    /**
     * @return the name without the characters a name may not hold; null stays null
     */
    public static String filter(String name) {
        if (name == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // Letters and digits of any script are kept, e.g. "é". A character outside the BMP is
            // tested as two surrogates, which are neither letters nor digits, so it is dropped.
            if (Character.isLetterOrDigit(c) || ALLOWED_PUNCTUATION.indexOf(c) >= 0) {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
