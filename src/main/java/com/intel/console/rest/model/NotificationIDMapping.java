/*
 * Shifts notification ids by one billion so ids from the console backend sit in their own range.
 * For example, 42 maps to 1000000042, which maps back to 42, while 500 is below the mask and stays
 * 500.
 */
package com.intel.console.rest.model;

public class NotificationIDMapping {
	public static final Integer NOTIFICATION_ID_MASK = 1000_000_000;
	
	public static Integer mappingNotificationIDFromConsoleBackend(Integer notificationID) {
		return NOTIFICATION_ID_MASK + notificationID;
	}
	
	public static Integer mappingNotificationIDBackToOriginalID(Integer notificationID) {
		if (NotificationIDMapping.isNotificationIDFromConsoleBackend(notificationID))
			return notificationID - NOTIFICATION_ID_MASK;
		return notificationID; 
	}
	
	public static boolean isNotificationIDFromConsoleBackend(Integer notificationID) {
		if (notificationID >= NotificationIDMapping.NOTIFICATION_ID_MASK)
			return true;
		return false;
	}
}
