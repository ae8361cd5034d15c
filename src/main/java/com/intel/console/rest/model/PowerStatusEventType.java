/*
 * Five kinds of power-status event, carried by PowerStatusEvent.
 */
package com.intel.console.rest.model;

public enum PowerStatusEventType {
	ADDED, ON, OFF, REMOVED, UNKNOWN
}
