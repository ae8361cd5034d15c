/*
 * Carries a single control action as a string, with no check on which values are allowed.
 */
package com.intel.console.rest.model;

public class ControlAction {
    private String controlAction;

    public String getControlAction() {
        return controlAction;
    }

    public void setControlAction(String controlAction) {
        this.controlAction = controlAction;
    }
}
