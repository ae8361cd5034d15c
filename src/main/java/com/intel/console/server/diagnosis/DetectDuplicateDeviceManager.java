/*
 * Finds devices in the device cache that share an asset tag with another device, and returns
 * clones whose type field holds a localized string. detectDuplicateDeviceList runs the scan and
 * stores the result and its time in static fields under a lock. getDuplicateDeviceList and
 * getDetectTime return those stored values, giving an empty array and null before the first
 * detection.
 */
package com.intel.console.server.diagnosis;

import com.intel.console.server.bean.dcModel.Device;
import com.intel.console.server.dcModeling.DeviceCacheManager;
import com.intel.console.server.global.DeviceType;
import com.intel.console.server.infrastructure.AppLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DetectDuplicateDeviceManager {
    /**
     * Set together with duplicateDeviceList inside the lock, so it records when the stored list
     * was computed.
     */
    private static Date detectTime;
    private static Device[] duplicateDeviceList;
    private static Object lock = new Object();

    /**
     * Detects devices that share their asset tag with at least one other device.
     * @return localized copies of all devices with a duplicate asset tag
     */
    public static Device[] detectDuplicateDeviceInternal() {
        AppLogger.debug("Enter getDuplicateDeviceList.");
        Device[] allDevices = DeviceCacheManager.getCache().getDeviceList();

        List<Device> duplicateDevices = new ArrayList<>();
        // group devices by asset tag; only groups with more than one device are returned
        Map<String, List<Device>> map = new HashMap<>();
        for (Device device : allDevices) {
            String assetTag = device.getAssetTag();
            // Devices with a null asset tag are never reported as duplicates.
            if (assetTag != null) {
                List<Device> devices = map.get(assetTag);
                if (devices == null) {
                    devices = new ArrayList<>();
                }
                devices.add(device);
                map.put(assetTag, devices);
            }
        }

        // Output order follows HashMap iteration, not cache order, and devices with the same tag
        // end up next to each other.
        for(String key : map.keySet()) {
            List<Device> devices = map.get(key);
            if(devices.size() == 1) {
                continue;
            }

            duplicateDevices.addAll(devices);
        }

        Device[] ret = duplicateDevices.toArray(new Device[0]);
        for(int i=0;i<ret.length;i++) {
            ret[i] = localize(ret[i]);
        }

        AppLogger.debug("Exit getDuplicateDeviceList.");
        return ret;
    }

    /**
     * Changes only the clone: the raw type goes to deviceType and type gets the localized name.
     */
    private static Device localize(Device device) {
        Device localizedDevice = (Device) device.clone();
        localizedDevice.setDeviceType(device.getType());
        localizedDevice.setType(DeviceType.getLocalString(device.getType()));
        return localizedDevice;
    }

    public static Device[] getDuplicateDeviceList(){
        return duplicateDeviceList == null?new Device[0]:duplicateDeviceList;
    }

    public static Date getDetectTime() {
        return detectTime;
    }

    public static Device[] detectDuplicateDeviceList() {
        // Serializes concurrent detections so the list and its time are replaced as a pair.
        synchronized (lock) {
            duplicateDeviceList = detectDuplicateDeviceInternal();
            detectTime = new Date();
        }
        return duplicateDeviceList;
    }

}
