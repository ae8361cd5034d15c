/*
 * Shared constants: attribute names, the separators for device couples and fields, and integer
 * markers, where NO_VALUE is Integer.MIN_VALUE and NO_DATA and ALL_ENTITY_ID share -1.
 */
package com.intel.console.server.global;

public class Const {
	public static final String SERVER_PLACEMENT_ATTRIBUTE = "com.intel.dcm.server_placement";
	public static final String DEVICE_COUPLE_SEPARATOR = "\u28ff";
	public static final String DEVICE_FIELD_SEPARATOR = "\u2800";
    public static final String LOGIN_TIME_ATTRIBUTE = "com.intel.dcm.login_time";
	public static final int NO_VALUE = Integer.MIN_VALUE;
	public static final int NO_DATA = -1;
	public static final int ALL_ENTITY_ID = -1;
	public static final int ALL_USER_ID = 0;
	public static final String SELECTED_ENERGY_ATTRIBUTE = "com.intel.dcm.selected_energy";
}
