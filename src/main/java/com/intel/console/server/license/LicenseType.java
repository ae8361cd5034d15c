package com.intel.console.server.license;

/**
 * The license type named in a license's Type element.
 */
public enum LicenseType {
    /**
     * Matched by exact name against the Type text, so renaming this constant rejects licenses
     * naming it.
     */
    Perpetual
}
