/*
 * Enum of two console modules, each paired with a fixed int returned by getValue.
 */
package com.intel.console.server.infrastructure;

public enum ConsoleModule {
    EVENT(0), POLICY(1);

    private int value;
    private ConsoleModule(int value) {
        this.value = value;
    }
    public int getValue() {
        return value;
    }
}
