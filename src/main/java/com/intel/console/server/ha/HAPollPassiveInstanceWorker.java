/*
 * Polls the database on a timer, compares the currently connected passive instances with a
 * persisted map of address to last-known connected flag, sends a disconnect event for each address
 * that was true and is now absent and a connect event for each address that is new or was false,
 * then writes the map back. Two static address lists mirror the last poll for getPassivesStatus,
 * which HAManager calls from other threads, so each is guarded by locking on the list itself.
 */
package com.intel.console.server.ha;

import com.intel.console.server.bean.ha.HaStatus;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.event.CustomizedPredefinedEventType;
import com.intel.console.server.event.EventReqHandler;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.dcm.intf.plugin.helpers.SeverityLevel;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

class HAPollPassiveInstanceWorker extends TimerTask {
    /**
     * Addresses connected in the latest successful poll; lastPassives holds every address in the
     * persisted map as read at that poll's start.
     */
    private static List<String> currentPassives = new ArrayList<>();
    private static List<String> lastPassives = new ArrayList<>();


    public static HaStatus getPassivesStatus(boolean haEnabled, boolean keyProvisioned, boolean haAvailable) {
        HaStatus status = new HaStatus();
        status.setHaAvailable(haAvailable);
        status.setHaEnabled(haEnabled);
        status.setKeyProvisioned(keyProvisioned);
        if (haEnabled) {
            synchronized (currentPassives) {
                if (currentPassives.size() > 0) {
                    status.setPassiveInstanceIP(currentPassives.get(0));
                    status.setPassiveInstanceStatus("Connected");
                } else {
                    // Locks are taken currentPassives then lastPassives; run never holds both at
                    // once.
                    synchronized (lastPassives) {
                        if (lastPassives.size() > 0) {
                            status.setPassiveInstanceIP(lastPassives.get(0));
                            status.setPassiveInstanceStatus("Disconnected");
                        } else {
                            status.setPassiveInstanceIP("");
                            status.setPassiveInstanceStatus("NA");
                        }
                    }
                }
            }
        }
        return status;
    }

    @Override
    public void run() {
        Map<String, String > currentConnectedPassiveInstances = null;
        try {
            currentConnectedPassiveInstances = DatabaseAccess.getInstance().getConnectedPassiveInstances();
        } catch (ConsoleDbException e) {
            AppLogger.error("Failed to getConnectedPassiveInstances with exception.", e);
        }

        Map<String, Boolean> lastConnectedPassiveInstances = null;

        try {
            lastConnectedPassiveInstances = DatabaseAccess.getInstance().getLastConnectedPassiveInstances();
        } catch (ConsoleDbException e) {
            AppLogger.error("Failed to getLastConnectedPassiveInstances with exception.", e);
        }

        // If either read fails nothing changes: the lists keep the previous poll's addresses, no
        // events fire and nothing is persisted.
        if (currentConnectedPassiveInstances == null || lastConnectedPassiveInstances == null) {
            AppLogger.error("Failed to fire passive instance connect/disconnect events.");
        } else {
            // firstly, check the disconnect events
            synchronized (lastPassives) {
                // The lists are cleared and refilled one address at a time, so a concurrent status
                // read can briefly see them empty or partly filled.
                lastPassives.clear();
            }
            for (String address : lastConnectedPassiveInstances.keySet()) {
                synchronized (lastPassives) {
                    lastPassives.add(address);
                }
                // Flipping the flag to false means the same absent address raises no second
                // disconnect event on later polls.
                if (!currentConnectedPassiveInstances.containsKey(address)
                        && lastConnectedPassiveInstances.get(address).booleanValue()) {

                    lastConnectedPassiveInstances.put(address, false);

                    String msg = String.format("Passive instance disconnected: %s", address);
                    try {
                        EventReqHandler.sendCustomizedPredefinedEvent(-1,
                                CustomizedPredefinedEventType.PASSIVE_INSTANCE_DISCONNECTED.toString(),
                                SeverityLevel.WARNING, CustomizedPredefinedEventType.PASSIVE_INSTANCE_DISCONNECTED.get_value(),
                                new Date(), msg);
                    } catch (Exception e) {
                        AppLogger.error("Failed to send the predefined event PASSIVE_INSTANCE_DISCONNECTED with exception.", e);
                    }
                }
            }

            // then, check the connect events
            synchronized (currentPassives) {
                currentPassives.clear();
            }

            for (String address : currentConnectedPassiveInstances.keySet()) {
                synchronized (currentPassives) {
                    currentPassives.add(address);
                }
                // An address already recorded as true stays quiet, so a connect event fires once
                // per transition.
                if (!lastConnectedPassiveInstances.containsKey(address)
                        || !lastConnectedPassiveInstances.get(address).booleanValue()) {

                    // A newly connected passive wipes every record of a passive not connected now,
                    // including any that were just marked false. As a result, only passives
                    // connected in this cycle are persisted.
                    lastConnectedPassiveInstances.keySet().retainAll(currentConnectedPassiveInstances.keySet()); // drop previously recorded instances that are not connected now
                    String msg = String.format("Passive instance connected: %s", address);
                    try {
                        EventReqHandler.sendCustomizedPredefinedEvent(-1,
                                CustomizedPredefinedEventType.PASSIVE_INSTANCE_CONNECTED.toString(),
                                SeverityLevel.INFORMATIVE, CustomizedPredefinedEventType.PASSIVE_INSTANCE_CONNECTED.get_value(),
                                new Date(), msg);
                    } catch (Exception e) {
                        AppLogger.error("Failed to send the predefined event PASSIVE_INSTANCE_CONNECTED with exception.", e);
                    }
                }
                // Marked true whether or not an event fired, so the next poll treats the address
                // as known and connected.
                lastConnectedPassiveInstances.put(address, true);
            }// end of connect event

            try {
                // A failed write is only logged; the next poll rereads the old map and may send
                // the same events again.
                DatabaseAccess.getInstance().updateConnectedPassiveInstances(lastConnectedPassiveInstances);
            } catch (ConsoleDbException e) {
                AppLogger.error("Failed to updateConnectedPassiveInstances with exception.", e);
            }
        }
    }
}
