/*
 * Pairs each of two email priorities with a text code: HIGH "1", NORMAL "3".
 */
package com.intel.console.server.event.emailGroup;

public enum EmailPriority {
	HIGH("1"), NORMAL("3");

	private final String value;

	EmailPriority(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
