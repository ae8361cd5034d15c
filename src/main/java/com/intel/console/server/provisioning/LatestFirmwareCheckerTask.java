/*
 * Runs as a background thread that, after an initial delay and then once per interval, asks the
 * DCM stub for the latest firmware versions of every device with firmware-provisioning capability.
 * Successful results go into LatestFirmwareChecker's cache and are compared with the entity's
 * current properties; a found update raises a NEW_FIRMWARE_AVAILABLE event, while failures raise
 * NEW_FIRMWARE_DETECTION_FAILED. Both normal waits use the task's own monitor so end() wakes the
 * thread at once, and the running flag is rechecked between devices so a stop also takes effect
 * mid-pass.
 */
package com.intel.console.server.provisioning;

import com.intel.console.server.bean.dcModel.Device;
import com.intel.console.server.configuration.Configuration;
import com.intel.console.server.dcModeling.DcModel;
import com.intel.console.server.event.CustomizedPredefinedEventType;
import com.intel.console.server.event.EventReqHandler;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.ConsoleThread;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.Property;
import com.intel.dcm.intf.plugin.helpers.SeverityLevel;

import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

public class LatestFirmwareCheckerTask extends ConsoleThread {
    /**
     * Volatile because end() writes it from another thread while run() reads it.
     */
    private volatile boolean running = true;

    private final String QUERY_INTERVAL_CONFIG = "NODE_FIRMWARE_LATEST_VERSION_QUERYING_INTERVAL";
    private final String QUERY_DELAY_CONFIG = "NODE_FIRMWARE_LATEST_VERSION_QUERYING_DELAY";
    
    /**
     * Defaults of one day and five minutes apply unless configuration overrides them.
     */
    private Duration CHECK_INTERVAL = Duration.ofDays(1);
    private Duration CHECK_DELAY = Duration.ofMinutes(5);
    /**
     * Both settings are whole seconds, e.g. 3600 gives a one-hour interval. A value that fails to
     * parse is logged; because the interval is parsed first, a bad interval also leaves the delay
     * at its default even if the delay setting is valid.
     */
    public  LatestFirmwareCheckerTask() {
        try {
            String intervalStr = Configuration.getProperty(QUERY_INTERVAL_CONFIG);
            String delayStr = Configuration.getProperty(QUERY_DELAY_CONFIG);
            
            if (intervalStr != null) {
                CHECK_INTERVAL = Duration.ofSeconds(Integer.parseInt(intervalStr)); 
            }
            
            if (delayStr != null) {
                CHECK_DELAY = Duration.ofSeconds(Integer.parseInt(delayStr)); 
            }
        } catch (Exception e) {
            AppLogger.error("Fail to initialize LatestFirmwareCheckerTask"+ e.getMessage());
        }
    }
    
    @Override
    public void run() {
        Thread.currentThread().setName("Console Latest Firmware Checker");
        
        // Initial delay before the first check
        synchronized (this) {
            try {
                // Uses wait rather than sleep so the notifyAll in end() cuts the delay short; an
                // interrupt is ignored and the loop begins.
                wait(CHECK_DELAY.toMillis());
            } catch (InterruptedException e) {
            }
        }

        while (running) {
            try {
                if (running) {
                    checkLatestFirmwareVersion();
                }

                synchronized (this) {
                    try {
                        // The interval counts from the end of each pass, not its start; notifyAll
                        // from end() wakes it early so the while test can exit.
                        wait(CHECK_INTERVAL.toMillis());
                    } catch (InterruptedException e) {
                    }
                }
            } catch (Throwable e) {
                // A failed pass, such as the device map call throwing, is logged and retried after
                // the delay length instead of the full interval; this sleep is not woken by end(),
                // only by an interrupt.
                AppLogger.warn("Exception in Latest Firmware Checker: " + e.getMessage(), e);
                try {
                    Thread.sleep(CHECK_DELAY.toMillis());
                } catch (InterruptedException ie) {
                    AppLogger.warn("LatestFirmwareCheckerTask wait interupted", ie);
                }
            }
        }

        Thread.currentThread().setName("Console Latest Firmware Checker - Ended");
    }
    
    private void checkLatestFirmwareVersion() throws ConsoleStubException {
        // The elapsed time is used only in the log lines.
        long t1 = new Date().getTime();
        AppLogger.info("start the checkEntityFirmwareVersion task");
        
        Map<Integer, Device> deviceMap = DcModel.getAllDeviceFast();
        for (Device device: deviceMap.values()) {
            int entityId = device.getDeviceId();
            // Checked per device so end() stops a pass before the next stub call rather than after
            // all devices.
            if (running == false) {
                long t2 = new Date().getTime();
                AppLogger.info("CheckEntityFirmwareVersion task end because running is false and consumed time="+ (t2-t1)+"miliseconds");
                return;
            }

            try {
                // Devices whose capability string lacks the firmware-provisioning description are
                // skipped silently; a null capability throws here and is logged by the outer
                // catch.
                String caps = device.getCapability();
                if (caps.contains(NodeCapabilityType.FIRMWARE_PROVISIONING.getDescription())) {
                    try {
                        AppLogger.debug(String.format("checkEntityFirmwareVersion for entity %d", entityId));
                        Property[] versions = DcmStub.getLatestFirmwareVersion(entityId);
                        //result will always > 1 if success
                        //result may have only one element: result sent from sdptool if failed to get latest version
                        if (versions != null && versions.length > 1) {
                            AppLogger.debug(String.format("checkEntityFirmwareVersion result for entity %d: %s", entityId, Arrays.toString(versions)));
                            // The cache is updated before comparing because getStr reads these
                            // versions back through LatestFirmwareChecker.
                            LatestFirmwareChecker.putLatestFirmwareVersion(entityId, versions);

                            Property[] entityProp = DcmStub.getEntityProperties(entityId);
                            String latestFirmwareVersions = getStr(entityId, entityProp);
                            // This code raises the event on each pass that still finds an update.
                            if (latestFirmwareVersions != null) {
                                String msg = "New firmware detected - " + latestFirmwareVersions;
                                sendEvent(entityId, CustomizedPredefinedEventType.NEW_FIRMWARE_AVAILABLE, SeverityLevel.INFORMATIVE, msg);
                            }
                        } else if (versions == null || versions.length == 0) {
                            AppLogger.warn(String.format("checkEntityFirmwareVersion fail to get result for entity %d", entityId));
                            String msg = "Failed to detect new firmware";
                            sendEvent(entityId, CustomizedPredefinedEventType.NEW_FIRMWARE_DETECTION_FAILED, SeverityLevel.WARNING, msg);
                        } else if (versions.length == 1) {
                            // A single element is the tool's error reply; its value goes into the
                            // log and the event text, with the literal null when the element
                            // itself is null.
                            Property sdptoolResponse = versions[0];
                            String response = sdptoolResponse != null ? sdptoolResponse.getValue() : "null";
                            AppLogger.warn(String.format("checkEntityFirmwareVersion fail to get result for entity %d, response:%s", entityId, response));
                            String msg = "Failed to detect new firmware - response:"+response;
                            sendEvent(entityId, CustomizedPredefinedEventType.NEW_FIRMWARE_DETECTION_FAILED, SeverityLevel.WARNING, msg);
                        }
                    } catch (Throwable e) {
                        // Exceptions from the stub calls or the comparison become a
                        // detection-failed event for this device, and the pass moves on to the
                        // next one.
                        AppLogger.error(String.format("Exception in latest firmware version check for entity %d: %s", entityId, e.getMessage()), e);
                        String msg = "Failed to detect new firmware.";
                        sendEvent(entityId, CustomizedPredefinedEventType.NEW_FIRMWARE_DETECTION_FAILED, SeverityLevel.WARNING, msg);
                    }
                }
            } catch (Throwable e) {
                AppLogger.error(String.format("Failed in latest firmware version check for entity %d: %s", entityId, e.getMessage()), e);    
            }
        }
        
        long t2 = new Date().getTime();
        AppLogger.info("checkEntityFirmwareVersion task end and consumed time="+ (t2-t1)+"miliseconds");
    }
    
    /**
     * Returns null for missing or empty properties and for a null or blank description, so the
     * caller needs only a null check before raising an event.
     */
    private String getStr(int entityId, Property[] entityProp) {
        if (entityProp != null && entityProp.length != 0) {
            String latestFirmwareVersions = LatestFirmwareChecker.getLatestFirmwareVersion(entityId, entityProp);
            if (latestFirmwareVersions != null && !latestFirmwareVersions.isBlank()) {
                return latestFirmwareVersions;
            }
        }
        return null;
    }
    
    /**
     * Send failures are logged and swallowed so one bad event cannot end the pass.
     */
    private void sendEvent(int entityId, CustomizedPredefinedEventType type, SeverityLevel severity, String msg ) {
        try {
            EventReqHandler.sendPredefinedEvent(entityId, type.toString(), severity, type.get_value(), new Date(), msg, false);
        } catch (Throwable e) {
            e.printStackTrace();
            AppLogger.error("Failed to send firmware version detection event(entityId="+ entityId+",type="+type.toString()+",msg=" + msg +") with e:"+e, e);
        }
    }

    /**
     * The flag is set before notifyAll so the woken thread sees running false when it tests the
     * loop; notifyAll needs the monitor, hence the synchronized block.
     */
    public void end() {
        running = false;
        
        synchronized (this) {
            notifyAll();
        }
    }

}
