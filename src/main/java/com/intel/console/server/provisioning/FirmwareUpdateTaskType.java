/*
 * Enumerates the kinds of provisioning task, each paired with a fixed integer from 0 to 11 that
 * matches its declaration order.
 */
package com.intel.console.server.provisioning;

public enum FirmwareUpdateTaskType {
    FIRMWARE_UPDATE(0),
    SYS_CONF_UPDATE(1),
    SINGLE_CONF_UPDATE(2),
    MOUNT_ISO(3),
    UNMOUNT_ISO(4),
    BOOT_OVERRIDE(5),
    LOAD_BIOS_DEFAULT(6),
    BATCH_UPDATE(7),
    REDFISH_FIRMWARE_UPDATE(8),
    REDFISH_MOUNT_ISO(9),
    REDFISH_UNMOUNT_ISO(10),
    SYS_CONF_GET(11);


    public int value;

    FirmwareUpdateTaskType(int value) {
        this.value = value;
    }

}
