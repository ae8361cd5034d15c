/*
 * Lists four group kinds: DC, Room, Rack and Row.
 */
package com.intel.console.server.global;

public enum GroupType {
    DC,
    Room,
    Rack,
    Row;

}
