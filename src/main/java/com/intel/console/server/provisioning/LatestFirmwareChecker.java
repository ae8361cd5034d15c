/*
 * Keeps a process-wide cache of the newest firmware versions known for each entity and compares
 * them with an entity's current versions to decide whether to return a description of available
 * updates. LatestFirmwareCheckerTask fills the cache through putLatestFirmwareVersion. The two
 * getLatestFirmwareVersion overloads read it, one against a raw property array and one against a
 * Device, and setDeviceLatestFirmwareVersion applies the Device form to a batch. init and close
 * start and stop the background task; both are synchronized on the class so the single task
 * reference is swapped consistently.
 */
package com.intel.console.server.provisioning;

import com.intel.console.server.bean.dcModel.Device;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LatestFirmwareChecker {
    /**
     * The one checker thread, or null when none was started or the OS test skipped it.
     */
    private static LatestFirmwareCheckerTask checkerTask = null;

    /**
     * Keyed by entity id; the concurrent map lets the checker thread write while other threads
     * read, and a later put for the same id replaces the earlier array.
     */
    private static Map<Integer, Property[]> latestFirmwareMap = new ConcurrentHashMap<>();

    public static void putLatestFirmwareVersion(int entityId, Property[] latestVersions) {
        latestFirmwareMap.put(Integer.valueOf(entityId),  latestVersions);
    }
    
    /**
     * Walks the cached array once: the DESCRIPTION entry supplies the text to return, and each
     * other entry is compared with the entity's matching property until one shows an update. The
     * description is returned only when some update was found, so a missing description still
     * yields null, as does an id with no cache entry. Example: cached BMC 2.10 against current 2.9
     * compares 10 > 9, sets the flag and returns the description.
     */
    public static String getLatestFirmwareVersion(int entityId, Property[] entityProp) {
        Property[] lastestVersions = latestFirmwareMap.get(Integer.valueOf(entityId));
        if (lastestVersions == null) {
            return null;
        }
        
        String description = null;
        boolean latestVersionFound = false;
        for(Property version : lastestVersions) {
            // The DESCRIPTION test comes before the found test so the description is still
            // captured when it follows the entry that triggered the update.
            if (version.getName() == EntityProperty.DESCRIPTION) {
                description = version.getValue();
            } else if (latestVersionFound == true) {
                continue;
            } else {
                // When the entity lacks this property the value is an empty string; e.g. cached
                // 2.1 against an empty string compares 2 with the empty string as text and counts
                // as newer.
                String entityVersion = getPropertyValue(version.getName(), entityProp);
                if (version.getName() == EntityProperty.BIOS_FIRMWARE_VERSION) {
                    // BIOS versions are not ordered numerically: a cached value not contained in
                    // the current string counts as an update, e.g. current X.02.01 contains cached
                    // 02.01 so it does not; a null on either side never counts.
                    if ((entityVersion != null && version.getValue() != null) && (entityVersion.contains(version.getValue())) == false) {
                        //Not set description and latestVersionFound is true if versions are different for BIOS
                        latestVersionFound = true;
                    }  
                } else {
                    //Not set description and latestVersionFound is true if latest version is > current version
                    if(compareVersion(version.getValue(), entityVersion) > 0) {
                        // Reached only when the cached version is strictly newer; equal or older
                        // leaves the flag false.
                        latestVersionFound = true;
                    }    
                }
            }
        }
        
        if (latestVersionFound) {
            return description;
        } else {
            return null;
        }
    }
    
    /**
     * A null array is a no-op; devices with nothing newer keep whatever latest-version value they
     * already had, because only non-null results are written.
     */
    public static void setDeviceLatestFirmwareVersion(Device[] devices) {
        if(devices == null) {
            return;
        }
        
        Arrays.asList(devices).forEach(d -> {
            String latestVersion = getLatestFirmwareVersion(d); 
            if (latestVersion != null) {
                d.setLatestFirmwareVersions(latestVersion);
            }
        });
        
    }
    
    /**
     * Same decision as the property-array overload, but current versions come from Device getters,
     * so a missing one is null and compareVersion treats any non-null cached value as newer.
     */
    private static String getLatestFirmwareVersion(Device device) {
        Property[] lastestVersions = latestFirmwareMap.get(Integer.valueOf(device.getDeviceId()));
        if (lastestVersions == null) {
            return null;
        }
        
        String description = null;
        boolean latestVersionFound = false;
        for(Property version : lastestVersions) {
            if (version.getName() == EntityProperty.DESCRIPTION) {
                description = version.getValue();
            } else if (latestVersionFound == true) {
                continue;
            } else {
                String entityVersion = getVersion(version.getName(), device);
                if (version.getName() == EntityProperty.BIOS_FIRMWARE_VERSION) {
                    if ((entityVersion != null && version.getValue() != null) && (entityVersion.contains(version.getValue())) == false) {
                        //Not set description and latestVersionFound is true if versions are different for BIOS
                        latestVersionFound = true;
                    }  
                } else {
                    //Not set description and latestVersionFound is true if latest version is > current version
                    if(compareVersion(version.getValue(), entityVersion) > 0) {
                        latestVersionFound = true;
                    }    
                }
            }
        }
        
        if (latestVersionFound) {
            return description;
        } else {
            return null;
        }
    }
    
    /**
     * Maps the four firmware property names to Device getters; any other name yields null.
     */
    private static String getVersion(EntityProperty name, Device device) {
        switch(name) {
        case FIRMWARE_VERSION:
            return device.getBmcVersion();
        case BIOS_FIRMWARE_VERSION:
            return device.getBiosVersion();
        case SDR_FIRMWARE_VERSION:
            return device.getSdrVersion();
        case ME_FIRMWARE_VERSION:
            return device.getMeVersion();
        }
        return null;
    }
    
    /**
     * Returns the first matching property's value, or an empty string when none matches; the array
     * and each element's name must be non-null since equals is called on the name.
     */
    private static String getPropertyValue(EntityProperty name, Property[] properties) {
        String value = "";
        
        for (Property property: properties) {
            if (property.getName().equals(name)) {
                value = property.getValue();
                break;
            }
        }
        
        return value;
    }
    
    /**
     * Returns positive, zero or negative like compareTo. Null sorts below any string; otherwise
     * dot-separated parts are compared pairwise as integers, falling back to string order for a
     * non-numeric part. Only the common prefix is compared, so 1.2 and 1.2.5 count as equal.
     * Example: 1.10 against 1.9 compares 10 with 9 and returns 1.
     */
    private static int compareVersion(String version1, String version2) {
        // The reference test catches both-null before the one-sided null checks.
        if (version1 == version2) {
            return 0;
        }
        
        if (version1 == null) {
            return -1;
        }
        
        if (version2 == null) {
            return 1;
        }
        
        if (version1.equals(version2)) {
            return 0;
        }
        
        String[] vl1 = version1.split("\\.");
        String[] vl2 = version2.split("\\.");

        int shortVL = Math.min(vl1.length, vl2.length);
        for (int i = 0; i < shortVL; i++) {
            try {
                int v1 = Integer.valueOf(vl1[i]);
                int v2 = Integer.valueOf(vl2[i]);
                
                if (v1 > v2) {
                    return 1;
                } else if (v1 < v2){
                    return -1;
                } else {
                    //if equal, continue to next part
                    continue;
                }
            } catch(Exception e) {
                //non-numeric part such as "123a vs 123b": compare as strings
                int result = vl1[i].compareTo(vl2[i]);   
                // Equal non-numeric parts fall through to the next part.
                if (result != 0) {
                    return result;
                }
            }
        }
    
        return 0;
    }

    /**
     * Ends any previous task first so repeated calls leave at most one thread; that old task is
     * signalled but not joined. On Windows it returns after that, so no checker runs.
     */
    public synchronized static void init() {
        if (checkerTask != null) {
            checkerTask.end();
            checkerTask = null;
        }
        
        String os = System.getProperty("os.name");
        if (os.toLowerCase().contains("windows")) {
            AppLogger.info("LatestFirmwareChecker is closed because OS is not Linux.");
            return;
        }
        
        checkerTask = new LatestFirmwareCheckerTask();
        // Daemon so the checker does not keep the JVM alive at shutdown.
        checkerTask.setDaemon(true);
        checkerTask.start();
    }

    /**
     * Signals the task, waits up to 2.5 seconds for it to finish and drops the reference even if
     * the join fails; the cached versions stay in the map.
     */
    public synchronized static void close() {
        AppLogger.info("Closing LatestFirmwareChecker...");
        if (null != checkerTask) {
            checkerTask.end();
            try {
                checkerTask.safeJoin(2500L);
            } catch (Exception e) {
                AppLogger.warn(e.getMessage());
            }
            checkerTask = null;
        }
        
        AppLogger.info("LatestFirmwareChecker is closed.");
    }

}
