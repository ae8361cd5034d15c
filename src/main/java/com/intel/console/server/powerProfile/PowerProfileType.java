/*
 * Integer type codes that tell network, server and storage power profiles apart.
 */
package com.intel.console.server.powerProfile;

public final class PowerProfileType {
    public static final int NETWORK = 1;
    public static final int SERVER = 2;
    public static final int STORAGE = 3;
}
