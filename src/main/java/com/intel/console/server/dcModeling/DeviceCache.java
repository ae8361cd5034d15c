/*
 * Holds one snapshot of the device list with an index by device id, stamped with a version from a
 * process-wide counter that rises by one for each snapshot built.
 */
package com.intel.console.server.dcModeling;

import com.intel.console.server.bean.dcModel.Device;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;

public class DeviceCache {
    private static AtomicInteger CACHE_VER = new AtomicInteger(0);

    private final Device[] deviceList;
    private final Map<Integer, Device> deviceIdMap;
    /**
     * Taken when the object is built, so the first snapshot in the process is version 0.
     */
    private final int version = CACHE_VER.getAndIncrement();

    public DeviceCache(Device[] deviceList) {
        if (deviceList == null) {
            this.deviceList = new Device[0];
            this.deviceIdMap = Map.of();
        } else {
            this.deviceList = deviceList;
            // Collectors.toMap throws IllegalStateException if two devices share an id.
            this.deviceIdMap = Arrays.stream(this.deviceList)
                    .collect(Collectors.toMap(Device::getDeviceId, Function.identity()));
        }
    }

    public Device[] getDeviceList() {
        return deviceList;
    }

    public Map<Integer, Device> getDeviceIdMap() {
        return deviceIdMap;
    }

    public long getVersion() {
        return version;
    }
}
