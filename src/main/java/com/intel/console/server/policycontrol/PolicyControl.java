/*
 * Manages power policies on data-center entities through DcmStub, and keeps the EPR action and
 * task records in the database in step with them. For EPR, addEPRTasks records a room-level task
 * row for each system and hands each node beneath it to processEPRTasks. processEPRTasks applies
 * the entity's chosen action (a minimum-power policy or a power-off) and records what was done.
 * deleteEPRPolicies and processEPRRoomChange undo or move those records, and deleteEPRPolicies
 * also removes the matching DCM policies. For general policies, setPolicy creates, schedules and
 * enables a policy in that order, and updatePolicy compares incoming data with what
 * convertPolicyDataEx reads back to decide which DCM calls to make. Most public entry points are
 * static synchronized methods, so they run one at a time on the class lock.
 */
package com.intel.console.server.policycontrol;

import com.intel.console.server.bean.IdArrayRequest;
import com.intel.console.server.bean.IdRequest;
import com.intel.console.server.bean.policyControl.EPRActionInfo;
import com.intel.console.server.bean.policyControl.EPRTaskInfo;
import com.intel.console.server.bean.policyControl.EPRTaskList;
import com.intel.console.server.bean.policyControl.IntegerProperty;
import com.intel.console.server.bean.policyControl.PolicyData;
import com.intel.console.server.bean.policyControl.PolicyEntityInfo;
import com.intel.console.server.bean.policyControl.SetStateRequest;
import com.intel.console.server.bean.policyControl.SimpleEntityInfo;
import com.intel.console.server.configuration.Configuration;
import com.intel.console.server.configuration.InternalProperty;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.dcModeling.DcModel;
import com.intel.console.server.dcModeling.EntityFullPath;
import com.intel.console.server.exception.ConsoleConfigException;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.global.DeviceType;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.infrastructure.resource.ConsoleResource;
import com.intel.console.server.infrastructure.ConsoleErrorCode;
import com.intel.dcm.api.constants.Day;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.constants.PolicyType;
import com.intel.dcm.api.constants.PowerOffOption;
import com.intel.dcm.api.constants.PriorityLevel;
import com.intel.dcm.api.helpers.EntityDetailedInfo;
import com.intel.dcm.api.helpers.EntityPriority;
import com.intel.dcm.api.helpers.PolicyDataEx;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.Property;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;

/**
 * Holds no instance state: all persistent state lives in DatabaseAccess rows and on the DCM side,
 * reached only through static calls.
 */
public class PolicyControl {

    /**
     * Lower-case substrings matched against the lower-cased CAPABILITIES property in
     * getPowerCapability and getDirectChildren, so the match ignores the property's case.
     */
    private static final String POWER_CAP_CAPABILITY = "power control";
    private static final String POWER_SAVING_CAPABILITY = "power saving";

    /**
     * Codes held in PolicyData state. setPolicy, updatePolicy and setPolicyState treat every value
     * other than 1 as disabled, including the out-of-date code 2, which only convertPolicyDataEx
     * produces.
     */
    private static final int POLICY_ENABLED = 1;
    private static final int POLICY_DISABLED = 0;
    private static final int POLICY_OUTOFDATE = 2;

    /**
     * Codes returned by isPolicyActive, mapped from the DCM boolean.
     */
    private static final int POLICY_ACTIVE = 1;
    private static final int POLICY_INACTIVE = 0;

    /**
     * Action codes stored as both the user action and the taken action of EPRActionInfo;
     * getPowerCapability reuses 0 and 1 as the supported-type codes for power capping and power
     * saving.
     */
    public static final int EPR_NOT_ENABLED = -1;
    public static final int EPR_ACTION_MIN_POWER = 0;
    public static final int EPR_ACTION_SHUT_DOWN = 1;
    public static final int EPR_ACTION_NO_ACTION = 2;

    /**
     * Indexed by the action codes 0 to 2, so its order must match EPR_ACTION_MIN_POWER,
     * EPR_ACTION_SHUT_DOWN and EPR_ACTION_NO_ACTION.
     */
    public static final String EPR_STRINGS[] = { "Minimize Power Consumption", "Shutdown", "NO Action" };

    /**
     * Applies one entity's user-chosen action within a room, then saves the action record with the
     * room and the action actually taken. Stub exceptions from the two property reads propagate;
     * failures of the action itself are absorbed, and the record then shows no action.
     */
    private static void processEPRTasks(final int entity_id, final int room_id, final Date currentTime)
            throws ConsoleStubException {
        // Only servers and blades, compared ignoring case, are processed; any other entity gets no
        // action or task rows.
        String type = DcmStub.getEntityProperty(entity_id, EntityProperty.DEVICE_TYPE);
        if (!type.equalsIgnoreCase(DeviceType.Server.name()) && !type.equalsIgnoreCase(DeviceType.Blade.name())) {
            return;
        }

        EPRActionInfo actionInfo;
        try {
            actionInfo = DatabaseAccess.getInstance().getEPRActionInfo(entity_id);
            if (actionInfo == null) {
                // A missing record is created with minimum power as the user action, so a new
                // entity takes the power-limit path below.
                actionInfo = new EPRActionInfo(entity_id, EPR_ACTION_MIN_POWER);// Default Action:Minimum Power;
                DatabaseAccess.getInstance().addEPRActionInfo(actionInfo);
            }
        } catch (ConsoleDbException e1) {
            // On a database failure the method carries on with an in-memory default; the update at
            // the end may then fail too, which only logs a warning.
            actionInfo = new EPRActionInfo(entity_id, EPR_ACTION_MIN_POWER);
        }
        String supportedAction = DcmStub.getEntityProperty(entity_id, EntityProperty.CAPABILITIES);

        // Reset before the switch so that an unsupported capability or a failed DCM call leaves
        // the record showing that no action was taken.
        actionInfo.setEpr_action(EPR_ACTION_NO_ACTION);// action not taken yet

        actionInfo.setEpr_room(room_id);

        // A user action of EPR_ACTION_NO_ACTION or any other value matches no case, so only the
        // room and the no-action result are saved.
        switch (actionInfo.getUser_action()) {
            case EPR_ACTION_MIN_POWER:
                if (supportedAction.contains(NodeCapabilityType.CONTROL_POWER_LIMIT.getDescription())) {
                    int policyId = -1;
                    try {
                        // Creates a MIN_PWR policy with zero threshold and reserve budget, no
                        // priorities and an empty name; any exception here abandons the action and
                        // leaves epr_action at no action.
                        policyId = DcmStub.setPolicyEx(entity_id, PolicyType.MIN_PWR, 0, 0, null, "", true);
                    }
                    catch (Exception e) {
                        break;
                    }
                    try {
                        // The task row ties entity, room and DCM policy id together;
                        // deleteEPRPolicies later uses it to find and remove this policy.
                        DatabaseAccess.getInstance().addEPRTaskInfo(new EPRInfo(entity_id, room_id, policyId,
                                currentTime));
                        actionInfo.setEpr_action(EPR_ACTION_MIN_POWER);
                    } catch (ConsoleDbException e) {
                        // Disables and then removes the just-created policy, so no DCM policy is
                        // left without a task row; cleanup errors are ignored.
                        try {// If failed to set db, clean the dcm side.
                            DcmStub.setPolicyState(policyId, false);
                            DcmStub.removePolicy(policyId);
                        } catch (ConsoleStubException e1) {
                        }
                        AppLogger.warn("Fail to set min power policy to entity:" + entity_id);
                    }
                }
                break;

            case EPR_ACTION_SHUT_DOWN:
                if (supportedAction.contains(NodeCapabilityType.SOFT_POWER_OFF.getDescription())) {
                    try {
                        // Power-off errors are swallowed, and the action is still recorded as
                        // shutdown even if the call failed.
                        DcmStub.powerOff(new int[]{entity_id});
                    } catch (ConsoleStubException e) {
                    }
                    actionInfo.setEpr_action(EPR_ACTION_SHUT_DOWN);
                }
                else if (supportedAction.contains(NodeCapabilityType.CONTROL_POWER_LIMIT.getDescription())) {
                    int policyId = -1;
                    try {
                        policyId = DcmStub.setPolicyEx(entity_id, PolicyType.MIN_PWR, 0, 0, null, "", true);
                    }
                    catch (Exception e) {
                        break;
                    }
                    try {
                        DatabaseAccess.getInstance().addEPRTaskInfo(new EPRInfo(entity_id, room_id, policyId,
                                currentTime));
                        actionInfo.setEpr_action(EPR_ACTION_MIN_POWER);
                    } catch (ConsoleDbException e) {
                        try {// If failed to set db, clean the dcm side.
                            DcmStub.setPolicyState(policyId, false);
                            DcmStub.removePolicy(policyId);
                        } catch (ConsoleStubException e1) {
                        }
                        AppLogger.warn("Fail to set min power policy to entity:" + entity_id);
                    }
                }
                break;
        }

        try {// Update action to db
            // Runs after every branch, including the early breaks, so the room and taken action
            // are always written back when the record exists.
            DatabaseAccess.getInstance().updateEPRActionInfo(actionInfo);
        } catch (ConsoleDbException e) {
            AppLogger.warn("Fail to update EPR Action info for entity" + entity_id);
        }
    }

    /**
     * Enable EPR for one or more system's children.
     *
     * @param request
     *            ids of system nodes in the database
     * @throws ConsoleStubException
     * @throws ConsoleDbException
     */
    public synchronized static void addEPRTasks(final IdArrayRequest request) throws ConsoleStubException,
            ConsoleDbException {
        // For each system id, skips rooms that already have a room-level task row; otherwise it
        // inserts one and processes every node found recursively beneath the room.
        int[] system_ids = request.getId();

        if (system_ids == null || system_ids.length == 0) {
            return;
        }

        // One timestamp is shared by every task created in this request.
        Date currentTime = DcmStub.getSystemTime();
        for (int system_id : system_ids) {
            // Checked per id after earlier inserts, so a duplicate id in the request is skipped.
            // For example, [5, 5] processes room 5 once and logs the second as already set.
            EPRInfo[] eprRecords = DatabaseAccess.getInstance().getRoomLevelEPRTaskInfo(new int[] { system_id });
            if (eprRecords == null || eprRecords.length == 0) {// none record
                // Room id as entity id with policy id -1 marks the room-level row;
                // deleteEPRPolicies skips -1 ids when removing DCM policies.
                DatabaseAccess.getInstance().addEPRTaskInfo(new EPRInfo(system_id, system_id, -1, currentTime));
            } else {
                AppLogger.debug("EPR has already set to room" + system_id + ", task ignored...");
                continue;
            }

            int[] entities;
            try {
                // If enumeration fails, the room-level row inserted above remains even though no
                // nodes were processed.
                entities = DcmStub.enumerateEntitiesRecursively(system_id, EntityType.NODE);
            } catch (ConsoleStubException e2) {
                continue;
            }

            if (entities.length == 0) {
                continue;
            }
            for (int i = 0; i < entities.length; i++) {
                int entity_id = entities[i];
                processEPRTasks(entity_id, system_id, currentTime);
            }
        }
    }

    /**
     * remove EPR for one or more system's children.
     *
     * @param request
     *            ids of system nodes
     * @throws ConsoleDbException
     * @throws ConsoleStubException
     */
    public synchronized static void removeEPRTasks(final IdArrayRequest request) throws ConsoleStubException,
            ConsoleDbException {
        // An empty or null id array does nothing; otherwise rows are selected by system (isSystem
        // true).
        int[] system_ids = request.getId();
        if (system_ids == null || system_ids.length == 0) {
            return;
        }
        deleteEPRPolicies(system_ids, true);
    }

    /**
     * delete EPR polices.
     *
     * @param ids
     *            ids of systems or nodes depends on isSystem
     * @param isSystem
     *            true, deleting EPR policies for system sub nodes; or deleting EPR policies only for node
     * @throws ConsoleDbException
     * @throws ConsoleStubException
     */
    public synchronized static void deleteEPRPolicies(final int[] ids, final boolean isSystem)
            throws ConsoleStubException, ConsoleDbException {

        // Database errors here propagate before any DCM call is made.
        EPRInfo[] eprrecords = DatabaseAccess.getInstance().getEPRTaskInfo(ids, isSystem);
        if (eprrecords != null && eprrecords.length > 0) {
            for (EPRInfo eprinfo : eprrecords) {
                // Room-level rows carry -1 and have no DCM policy to remove.
                if (eprinfo.getPolicyId() != -1) {
                    try {
                        // Each policy is disabled before removal, as elsewhere in this class. A
                        // stub failure on one policy is swallowed, so the loop continues and the
                        // rows are still deleted.
                        DcmStub.setPolicyState(eprinfo.getPolicyId(), false);
                        DcmStub.removePolicy(eprinfo.getPolicyId());
                    } catch (ConsoleStubException e) {
                        if (e.getSDKErrorCode() == 2399806720L) {
                            // do nothing
                        }
                    }

                }
            }
        }

        // Deletes the rows even when some DCM removals failed above.
        DatabaseAccess.getInstance().deleteEPRTaskInfo(ids, isSystem);
    }

    /**
     * Get the list of system(node) with EPR enabled(with some taken action) from the database.
     *
     * @return
     * @throws ConsoleDbException
     * @throws ConsoleStubException
     */
    public synchronized static EPRTaskList getEPRTaskInfo() throws ConsoleDbException, ConsoleStubException {
        // Builds one EPRTaskInfo per room-level task row, with the room's name and start date,
        // plus the configured disabled flag.
        EPRInfo[] eprrecords = DatabaseAccess.getInstance().getRoomLevelEPRTaskInfo(null);
        ArrayList<EPRTaskInfo> eprTaskList = new ArrayList<>(eprrecords.length);
        for (EPRInfo eprinfo : eprrecords) {
            EPRTaskInfo task = null;
            // Any failure for one room (property read, path lookup) drops that room from the list
            // instead of failing the whole call.
            try {
                task = new EPRTaskInfo();
                task.setEntityId(eprinfo.getRoomId());
                Property[] props = DcmStub.getEntityProperties(eprinfo.getRoomId());
                for (Property prop : props) {
                    if (prop.getName() == EntityProperty.NAME) {
                        // The display name is the room's full path string followed by its NAME
                        // property; if the room has no NAME property, the name stays unset.
                        task.setEntityName(DcModel.getFullPath(eprinfo.getRoomId()).pathString + prop.getValue());

                        break;
                    }
                }

                task.setStartTime(eprinfo.getStartDate());
            } catch (Exception e) {
                continue;
            }

            if (task != null) {
                eprTaskList.add(task);
            }
        }

        EPRTaskList ret = new EPRTaskList();
        ret.setEprTaskList(eprTaskList.toArray(new EPRTaskInfo[eprTaskList.size()]));

        String isEPRDisabledString = Configuration.getProperty(InternalProperty.DISABLE_EPR.name());
        // parseBoolean gives false for a null or any value other than "true" in any case, so a
        // missing property means EPR is enabled.
        ret.setEprDisabled(Boolean.parseBoolean(isEPRDisabledString));

        return ret;
    }

    /**
     * get epr status for all systems or one particular system.
     *
     * @param system_id
     *            id of the system
     * @return
     * @throws ConsoleStubException
     * @throws IOException
     * @throws ConsoleSecurityException
     * @throws ConsoleDbException
     * @throws ConsoleConfigException
     * @throws ConsoleIllegalArgumentException
     */
    public synchronized static EPRActionInfo[] getEPRActionData(final int system_id) throws ConsoleStubException,
            ConsoleIllegalArgumentException, ConsoleConfigException, ConsoleDbException, ConsoleSecurityException,
            IOException {
        // Reads the action rows for the system and fills in names, paths and status through
        // addEntityPathInfo before returning them.
        EPRActionInfo[] actionInfo = DatabaseAccess.getInstance().getRoomLevelEPRActionInfo(system_id);
        addEntityPathInfo(actionInfo);
        return actionInfo;
    }

    /**
     *
     * @param entityIds
     * @param oldRoom
     * @param newRoom
     * @throws ConsoleDbException
     * @throws ConsoleStubException
     */
    public synchronized static void processEPRRoomChange(final int[] entityIds, final int oldRoom, final int newRoom)
            throws ConsoleDbException, ConsoleStubException {
        // 1. Update the EPR action records
        for (int entityId : entityIds) {
            // Step 1 moves each server or blade action record to the new room, creating a default
            // minimum-power record if missing. A database failure skips only that entity, but a
            // stub exception from the type lookup ends the whole method.
            try {
                String type = DcmStub.getEntityProperty(entityId, EntityProperty.DEVICE_TYPE);
                if (type.equalsIgnoreCase(DeviceType.Server.name()) || type.equalsIgnoreCase(DeviceType.Blade.name())) {
                    EPRActionInfo actionInfo = DatabaseAccess.getInstance().getEPRActionInfo(entityId);
                    if (actionInfo == null) {
                        actionInfo = new EPRActionInfo(entityId, EPR_ACTION_MIN_POWER);// Default Action:
                                                                                       // Minimum Power;
                        DatabaseAccess.getInstance().addEPRActionInfo(actionInfo);
                    }
                    actionInfo.setEpr_room(newRoom);
                    DatabaseAccess.getInstance().updateEPRActionInfo(actionInfo);
                }
            } catch (ConsoleDbException e) {
                // ignore that entity
                continue;
            }
        }

        // 2. Update the EPR task records
        EPRInfo[] eprInfo = new EPRInfo[0];
        try {
            // Any failure reading the task rows ends the method after step 1, leaving the task
            // records as they were.
            eprInfo = DatabaseAccess.getInstance().getRoomLevelEPRTaskInfo(new int[] { oldRoom, newRoom });
        } catch (Exception e) {
            return;
        }

        if (eprInfo.length == 0) {
            return;
        }

        boolean oldRoomHasEPR = false;
        boolean newRoomHasEPR = false;
        // Sets one flag per room, from whichever of the two rooms has a room-level task row.
        for (EPRInfo eprinfo : eprInfo) {
            if (eprinfo.getRoomId() == oldRoom) {
                oldRoomHasEPR = true;
            }

            if (eprinfo.getRoomId() == newRoom) {
                newRoomHasEPR = true;
            }
        }

        // With EPR on both rooms the task rows are re-pointed to the new room and the policies
        // kept. With EPR only on the old room the entities' policies and rows are removed. With
        // EPR only on the new room actions are applied fresh, and with neither nothing changes.
        // For example, moving from room 3 with EPR to room 7 without calls
        // deleteEPRPolicies(entityIds, false).
        if (oldRoomHasEPR && newRoomHasEPR) {
            DatabaseAccess.getInstance().editEPRTaskInfo(entityIds, newRoom);
        } else if (oldRoomHasEPR) {
            deleteEPRPolicies(entityIds, false);
        } else if (newRoomHasEPR) {

            Date currentTime = DcmStub.getSystemTime();
            for (int entity_id : entityIds) {
                // processEPRTasks re-reads the action record that step 1 already moved and applies
                // the user action in the new room.
                processEPRTasks(entity_id, newRoom, currentTime);
            }
        }
    }

    /**
     * set policy state
     *
     * @param reqData
     *
     * @throws ConsoleStubException
     */
    public synchronized static void setPolicyState(final SetStateRequest reqData) throws ConsoleStubException {
        // Any requested state other than 1 disables the policy.
        boolean state = reqData.getState() == POLICY_ENABLED ? true : false;
        DcmStub.setPolicyState(reqData.getId(), state);
    }

    /**
     * Remove policy using DcmStub. Also disable the policy before removing.
     */
    public synchronized static void removePolicies(final IdArrayRequest reqData) {
        // A failure on one id is skipped, so the remaining ids are still disabled and removed.
        int[] ids = reqData.getId();
        for (int id : ids) {
            try {
                DcmStub.setPolicyState(id, false);
                DcmStub.removePolicy(id);
            } catch (ConsoleStubException e) {
                continue;
            }
        }
    }

    private static int isPolicyActive(final int policyId) throws ConsoleStubException {
        boolean isActive = DcmStub.isPolicyActive(policyId);
        int active = isActive ? POLICY_ACTIVE : POLICY_INACTIVE;
        return active;
    }

    private static int getPolicyState(final int policyId) throws ConsoleStubException {
        // Converts the DCM enabled flag into 1 or 0; the out-of-date code is applied later by
        // convertPolicyDataEx.
        boolean isEnabled = DcmStub.getPolicyState(policyId);
        int enabled = isEnabled ? POLICY_ENABLED : POLICY_DISABLED;
        return enabled;
    }

    /**
     * Get the policies that fall under a group or node, without the EPR policies.
     *
     * @param reqData
     *            The group or node id passed from front end
     *
     * @return the policies found
     *
     * @throws ConsoleStubException
     * @throws ConsoleDbException
     */
    public synchronized static PolicyData[] getPolicies(final IdRequest reqData) throws ConsoleStubException,
            ConsoleDbException {
        // Ids below -1 return an empty array without any DCM call; -1 itself is passed on to
        // enumeratePolicies.
        if (reqData.getId() < -1) { // invalid id, nothing to look up
            return new PolicyData[0];
        }
        int[] ids = DcmStub.enumeratePolicies(reqData.getId());
        LinkedList<PolicyData> policies = new LinkedList<>();

        // Loads every task row so that policies created by processEPRTasks are left out of the
        // result; the scan is linear for each policy id.
        EPRInfo[] epr = DatabaseAccess.getInstance().getEPRTaskInfo(null, false);
        for (int id : ids) {

            boolean isSkipped = false;// To skip the entity which was set as EPR
            for (EPRInfo eprinfo : epr) {// Skip POLICY
                if (id == eprinfo.getPolicyId()) {
                    isSkipped = true;
                    break;
                }
            }

            if (isSkipped) {
                continue;
            }

            PolicyData policyData = convertPolicyDataEx(id);
            // Entity name and type come from the policy's entity properties and are empty strings
            // when absent.
            Property[] props = DcmStub.getEntityProperties(policyData.getEntityId());
            policyData.setEntityName(getPropertyValue(props, EntityProperty.NAME));
            policyData.setEntityType(getPropertyValue(props, EntityProperty.ENTITY_TYPE));
            policies.add(policyData);

        }
        return policies.toArray(new PolicyData[0]);
    }

    /**
     * Not synchronized, unlike the other policy reads; it only reads from DCM.
     */
    public static PolicyData getPolicy(final int policyId) throws ConsoleStubException {
        return convertPolicyDataEx(policyId);
    }

    private static PolicyData convertPolicyDataEx(final int policyId) throws ConsoleStubException {
        // Copies the DCM policy fields into a PolicyData, converting days to names and priorities
        // to 1 to 4. It queries active and enabled state separately and attaches the entity's full
        // path.
        PolicyDataEx pDataEx = DcmStub.getPolicyDataEx(policyId);
        PolicyData policyData = new PolicyData();
        policyData.setPolicyId(policyId);
        policyData.setType(pDataEx.getPolicyType().name());
        policyData.setEntityId(pDataEx.getEntityId());
        policyData.setThreshold(pDataEx.getThreshold());
        policyData.setName(pDataEx.getPolicyDescription());
        policyData.setStartTime(pDataEx.getStartTime());
        policyData.setEndTime(pDataEx.getEndTime());
        policyData.setStartHour(pDataEx.getStartHour());
        policyData.setEndHour(pDataEx.getEndHour());
        policyData.setDays(revertDayArray(pDataEx.getDays()));
        policyData.setInfo(revertPriorityArray(pDataEx.getPriorityList()));
        policyData.setReserveBudget(pDataEx.getReserveBudget());
        policyData.setIsActive(isPolicyActive(policyId));
        policyData.setState(getPolicyState(policyId));

        // The local clock is compared, not DcmStub.getSystemTime. For example, an enabled policy
        // whose end time has passed reports state 2, while a disabled one stays 0.
        if (policyData.getEndTime() != null && policyData.getState() == POLICY_ENABLED) {
            Date now = new Date();
            if (now.after(policyData.getEndTime())) {
                policyData.setState(POLICY_OUTOFDATE);
            }
        }

        EntityFullPath efp = DcModel.getFullPath(policyData.getEntityId());
        policyData.setEntityPath(efp.entityPath);
        policyData.setFullGroup(efp.pathString);

        return policyData;
    }

    private static boolean isStateChanged(final PolicyData oldData, final PolicyData newData) {
        // A stored state of 2 against an incoming 1 counts as a change, so updatePolicy enables an
        // out-of-date policy again.
        if (oldData.getState() != newData.getState()) {
            return true;
        }
        return false;
    }

    private static boolean isBasicInfoChanged(final PolicyData oldData, final PolicyData newData) {
        // Compares name, threshold, reserve budget and the priority list; the list is compared
        // ignoring order.
        if (!oldData.getName().equals(newData.getName())) {
            return true;
        }

        if (oldData.getThreshold() != newData.getThreshold()) {
            return true;
        }

        if (oldData.getReserveBudget() != newData.getReserveBudget()) {
            return true;
        }

        IntegerProperty[] oldInfo = oldData.getInfo();
        IntegerProperty[] newInfo = newData.getInfo();
        // convertPolicyDataEx turns a null priority list into an empty array, so an incoming null
        // against old data from it counts as changed.
        if (oldInfo == null && newInfo != null) {
            return true;
        } else if (oldInfo != null && newInfo == null) {
            return true;
        } else if (oldInfo != null) {
            if (oldInfo.length != newInfo.length) {
                return true;
            }

            // Sorts both caller arrays in place. For example, old [(4,1),(2,3)] and new
            // [(2,3),(4,1)] both become [(2,3),(4,1)] and compare equal.
            sortIntegerPropertyByIds(oldInfo);
            sortIntegerPropertyByIds(newInfo);

            for (int i = 0; i < oldInfo.length; i++) {
                if (oldInfo[i].getId() != newInfo[i].getId()) {
                    return true;
                }

                if (oldInfo[i].getValue() != newInfo[i].getValue()) {
                    return true;
                }
            }
        }

        return false;
    }

    private static void sortIntegerPropertyByIds(final IntegerProperty[] properties) {

        IntegerProperty key = null;
        // Insertion sort, ascending by id and stable; equal ids keep their order because only
        // strictly greater ids are shifted.
        for (int i = 1; i < properties.length; i++) {
            int j = i - 1;
            key = properties[i];
            for (; j >= 0 && (key.getId() < properties[j].getId());) {
                properties[j + 1] = properties[j];
                j--;
            }
            properties[j + 1] = key;
        }
    }

    /**
     * Checks whether the trigger hours, start/end time or days differ between the two policies.
     */
    private static boolean isScheduleChanged(final PolicyData oldData, final PolicyData newData) {
        if (oldData.getStartHour() != newData.getStartHour() || oldData.getEndHour() != newData.getEndHour()) {
            return true;
        }
        if ((oldData.getStartTime() == null && newData.getStartTime() != null)
                || (oldData.getStartTime() != null && newData.getStartTime() == null)) {
            return true;
        }
        if ((oldData.getEndTime() == null && newData.getEndTime() != null)
                || (oldData.getEndTime() != null && newData.getEndTime() == null)) {
            return true;
        }

        // The earlier null checks guarantee that when the old time is non-null the new one is too,
        // so comparing milliseconds cannot hit a null.
        if (oldData.getStartTime() != null && oldData.getStartTime().getTime() != newData.getStartTime().getTime()) {
            return true;
        }

        if (oldData.getEndTime() != null && oldData.getEndTime().getTime() != newData.getEndTime().getTime()) {
            return true;
        }

        String[] oldDays = oldData.getDays();
        String[] newDays = newData.getDays();

        // a missing day list counts the same as an empty list or a list with all 7 days
        if (oldDays == null && newDays != null && newDays.length != 0 && newDays.length != 7) {
            return true;
        } else if (newDays == null && oldDays != null && oldDays.length != 0 && oldDays.length != 7) {// the same as
                                                                                                      // above
            return true;
        } else if (oldDays != null && newDays != null) {
            if (oldDays.length != newDays.length) {// for cases [] vs. [SUNDAY]
                return true;
            }

            // Sorting in place reorders the callers' day arrays; after sorting, equal-length lists
            // compare ignoring order.
            Arrays.sort(oldDays);
            Arrays.sort(newDays);

            for (int i = 0; i < oldDays.length; i++) {
                if (!(oldDays[i].equals(newDays[i]))) {
                    return true;
                }
            }
        }

        return false;
    }

    private static EntityPriority[] getPriorityArray(final IntegerProperty[] info)
            throws ConsoleIllegalArgumentException {
        // A null list stays null and is passed on to DCM as no priorities.
        if (info == null) {
            return null;
        }
        EntityPriority[] result = new EntityPriority[info.length];
        for (int i = 0; i < result.length; i++) {
            PriorityLevel priority = null;
            // Front-end values 1 to 4 map to LOW to CRITICAL; for example {id 9, value 3} becomes
            // EntityPriority(9, HIGH). Any other value throws, so setPolicy and updatePolicy
            // reject it before any DCM call.
            switch (info[i].getValue()) {
                case 1:
                    priority = PriorityLevel.LOW;
                    break;
                case 2:
                    priority = PriorityLevel.MEDIUM;
                    break;
                case 3:
                    priority = PriorityLevel.HIGH;
                    break;
                case 4:
                    priority = PriorityLevel.CRITICAL;
                    break;
                default:
                    throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("pl_ill_riority"),
                            ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE,
                            ConsoleErrorCode.ERR_PL_ILL_PRIORITY);
            }
            result[i] = new EntityPriority(info[i].getId(), priority);
        }
        return result;
    }

    private static IntegerProperty[] revertPriorityArray(final EntityPriority[] priorities) {
        if (priorities == null) {
            return new IntegerProperty[0];
        }
        IntegerProperty[] info = new IntegerProperty[priorities.length];
        for (int i = 0; i < info.length; i++) {
            // Defaults to 2 (medium) if a priority matches none of the four cases.
            int value = 2;
            info[i] = new IntegerProperty();
            info[i].setId(priorities[i].getEntityId());
            switch (priorities[i].getPriority()) {
                case LOW:
                    value = 1;
                    break;
                case MEDIUM:
                    value = 2;
                    break;
                case HIGH:
                    value = 3;
                    break;
                case CRITICAL:
                    value = 4;
                    break;
            }
            info[i].setValue(value);
        }
        return info;
    }

    private static Day[] getDayArray(final String[] days) {
        if (days == null) {
            return null;
        }
        Day[] result = new Day[days.length];
        for (int i = 0; i < result.length; i++) {
            // Enum valueOf needs the exact constant name and throws IllegalArgumentException for
            // any other string, such as a lower-case day.
            result[i] = Day.valueOf(days[i]);
        }
        return result;
    }

    private static String[] revertDayArray(final Day[] days) {
        if (days == null) {
            // Returns an empty array, never null, so callers can read length without a null check.
            return new String[0];
        }
        String[] result = new String[days.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = days[i].name();
        }
        return result;
    }

    /**
     * If start and end hours are both set to -1, then no trigger hours is set on policy schedule.
     */
    private static boolean isScheduled(final PolicyData policyData) {
        // dcm server doesn't make difference between empty list and list with all 7 days
        if (policyData.getStartHour() == -1 && policyData.getEndHour() == -1 && policyData.getStartTime() == null
                && policyData.getEndTime() == null && (policyData.getDays() == null || policyData.getDays().length == 0
                        || policyData.getDays().length == 7)) {
            // Unscheduled only when both hours are -1, both dates are null and the day list is
            // null, empty or all 7. For example, hours -1/-1 with [MONDAY] still counts as
            // scheduled.
            return false;
        } else {
            return true;
        }
    }

    /**
     * Set a new policy.
     */
    public synchronized static void setPolicy(final PolicyData policyData) throws ConsoleStubException,
            ConsoleIllegalArgumentException {
        // Only state 1 enables; the policy is created disabled and enabled last, after any
        // schedule has been applied.
        boolean enabled = policyData.getState() == POLICY_ENABLED ? true : false;
        PolicyType pType = null;
        try {
            // The type string must exactly match a PolicyType constant name; anything else becomes
            // a console argument error.
            pType = PolicyType.valueOf(policyData.getType());
        }
        catch (java.lang.IllegalArgumentException e) {
            throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("pl_ill_type"),
                    ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE, ConsoleErrorCode.ERR_PL_ILL_TYPE);
        }

        // getPriorityArray is evaluated before setPolicyEx runs, so an invalid priority throws
        // before any policy is created.
        int id = DcmStub.setPolicyEx(policyData.getEntityId(), pType, policyData.getThreshold(),
                policyData.getReserveBudget(), getPriorityArray(policyData.getInfo()), policyData.getName(), false);
        if (isScheduled(policyData)) {
            try {
                DcmStub.schedulePolicy(id, policyData.getStartTime(), policyData.getEndTime(),
                        policyData.getStartHour(), policyData.getEndHour(), getDayArray(policyData.getDays()));
            }
            catch (ConsoleStubException e) {
                // Undoes the creation by disabling and then removing the policy before rethrowing
                // the schedule error.
                DcmStub.setPolicyState(id, false);
                DcmStub.removePolicy(id);
                throw e;
            }
        }

        if (enabled) {
            DcmStub.setPolicyState(id, enabled);
        }

        // Writes the new DCM id back into the caller's object.
        policyData.setPolicyId(id);
    }

    /**
     * update policy data in DCM.
     */
    public synchronized static void updatePolicy(final PolicyData policyData) throws ConsoleStubException,
            ConsoleIllegalArgumentException {
        // Reads the current DCM state as the baseline. Basic info, schedule and state are then
        // applied in that order, and each call happens only if its part differs.
        PolicyData oldData = convertPolicyDataEx(policyData.getPolicyId());

        if (isBasicInfoChanged(oldData, policyData)) {
            DcmStub.updatePolicyEx(policyData.getPolicyId(), policyData.getThreshold(), policyData.getReserveBudget(),
                    getPriorityArray(policyData.getInfo()), true, policyData.getName());
        }

        if (isScheduleChanged(oldData, policyData)) {
            // roll back the basic info when scheduling the policy fails
            try {
                DcmStub.schedulePolicy(policyData.getPolicyId(), policyData.getStartTime(), policyData.getEndTime(),
                        policyData.getStartHour(), policyData.getEndHour(), getDayArray(policyData.getDays()));
            } catch (ConsoleStubException e) {
                // Restores the previous basic info before rethrowing, so a failed schedule leaves
                // threshold, budget, priorities and name as they were; the state step is then
                // skipped.
                DcmStub.updatePolicyEx(oldData.getPolicyId(), oldData.getThreshold(), oldData.getReserveBudget(),
                        getPriorityArray(oldData.getInfo()), true, oldData.getName());
                throw e;
            }

        }

        if (isStateChanged(oldData, policyData)) {
            // Enables only for state 1; a state of 0 or 2 that differs from the stored one
            // disables the policy.
            boolean enabled = policyData.getState() == POLICY_ENABLED ? true : false;
            DcmStub.setPolicyState(policyData.getPolicyId(), enabled);
        }
    }

    private static String getPropertyValue(final Property[] props, final EntityProperty name) {
        // Returns the value of the first property whose name matches by identity, or an empty
        // string when none does, so callers can use string methods without null checks.
        String result = "";
        for (Property prop : props) {
            if (prop.getName() == name) {
                result = prop.getValue();
                break;
            }
        }
        return result;
    }

    /**
     * Return the supported policy types: for a node, power capping and/or power saving depending on its
     * capabilities; for other entities, power capping only.
     *
     * @param props
     * @return
     */
    private static int[] getPowerCapability(final Property[] props) {
        LinkedList<Integer> capa = new LinkedList<Integer>();
        String entityType = getPropertyValue(props, EntityProperty.ENTITY_TYPE);
        // For a node, each capability adds a type code. For example, capabilities "Power Control,
        // Power Saving" lower-case to a string containing both and give [0, 1]; any other entity
        // type gets [0].
        if (entityType.equals(EntityType.NODE.name())) {
            String capabilities = getPropertyValue(props, EntityProperty.CAPABILITIES).toLowerCase();
            if (capabilities.contains(POWER_CAP_CAPABILITY)) {
                capa.add(EPR_ACTION_MIN_POWER);
            }
            if (capabilities.contains(POWER_SAVING_CAPABILITY)) {
                capa.add(EPR_ACTION_SHUT_DOWN);
            }
        } else {
            capa.add(EPR_ACTION_MIN_POWER);
        }

        int[] result = new int[capa.size()];
        int index = 0;
        for (Integer i : capa) {
            result[index++] = i;
        }
        return result;
    }

    public static PolicyEntityInfo getDirectChildren(final IdRequest reqData) throws ConsoleStubException,
            ConsoleIllegalArgumentException {

        // Describes which policy types may target the entity and which direct children can take a
        // power-cap policy.
        PolicyEntityInfo entityInfo = new PolicyEntityInfo();

        int id = reqData.getId();
        Property[] props = DcmStub.getEntityProperties(id);
        String type = getPropertyValue(props, EntityProperty.ENTITY_TYPE);

        // A node returns its supported types with no children, and throws when it supports neither
        // type.
        if (type.equals(EntityType.NODE.name())) {
            int[] capabilities = getPowerCapability(props);
            if (capabilities.length == 0) {
                throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("pl_not_supported"),
                        ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE,
                        ConsoleErrorCode.ERR_PL_NOT_SUPPORTED);
            }

            entityInfo.setSupportedTypes(capabilities);
            entityInfo.setEntities(new SimpleEntityInfo[0]);
            return entityInfo;

        } else if (type.equals(EntityType.ENCLOSURE.name())) {
            String capabilityString = getPropertyValue(props, EntityProperty.CAPABILITIES);
            if (capabilityString.toLowerCase().contains(POWER_CAP_CAPABILITY)) {
                entityInfo.setEntities(new SimpleEntityInfo[0]);
                entityInfo.setSupportedTypes(new int[] { EPR_ACTION_MIN_POWER });
                return entityInfo;
            }
        }

        // Only children whose capabilities contain power control are listed by id and name, and
        // the supported types are always [0] on this path.
        EntityDetailedInfo[] childrenWithDetails = DcmStub.enumerateEntitiesWithDetails(id, null);

        LinkedList<SimpleEntityInfo> result = new LinkedList<>();
        for (EntityDetailedInfo info : childrenWithDetails) {
            String capabilityString = getPropertyValue(info.getEntityProperty(), EntityProperty.CAPABILITIES);
            if (capabilityString.toLowerCase().contains(POWER_CAP_CAPABILITY)) {
                result.add(new SimpleEntityInfo(info.getEntityId(), getPropertyValue(info.getEntityProperty(),
                        EntityProperty.NAME)));
            }
        }
        entityInfo.setSupportedTypes(new int[] { EPR_ACTION_MIN_POWER });

        entityInfo.setEntities(result.toArray(new SimpleEntityInfo[0]));
        return entityInfo;
    }

    public static void addEntityPathInfo(final EPRActionInfo[] datas) {
        if (datas == null || datas.length == 0) {
            return;
        }

        for (EPRActionInfo data : datas) {
            String name = "";
            try {
                // A failed name lookup leaves an empty name instead of aborting the other entries.
                name = DcmStub.getEntityProperty(data.getEntity_id(), EntityProperty.NAME);
            } catch (Exception e1) {
                name = "";
            }
            data.setEntityName(name);
            EntityFullPath path = DcModel.getFullPath(data.getEntity_id());
            data.setEntityPath(path.entityPath);
            data.setEntityPathString(path.pathString);

            // Taken action 0 maps to minimum-power status. Shutdown maps to powered-on or
            // powered-off from the live node status, and keeps no-action for any other status or
            // on a failed read. Any other action stays at no-action.
            EPR_STATUS eprStatus = EPR_STATUS.EPR_NO_ACTION;
            switch (data.getEpr_action()) {
                case EPR_ACTION_MIN_POWER:
                    eprStatus = EPR_STATUS.EPR_MIN_POWER;
                    break;
                case EPR_ACTION_SHUT_DOWN:
                    try {
                        String powerStatus = DcmStub.getEntityProperty(data.getEntity_id(), EntityProperty.NODE_STATUS);
                        if (powerStatus.equalsIgnoreCase("On")) {
                            eprStatus = EPR_STATUS.EPR_POWERED_ON;
                        } else if (powerStatus.equalsIgnoreCase("Off")) {
                            eprStatus = EPR_STATUS.EPR_POWERED_OFF;
                        }
                    }
                    catch (Exception e) {
                        break;
                    }
                default:
                    break;
            }
            // Stored as the enum ordinal, so the order of EPR_STATUS constants is what the caller
            // receives.
            data.setEprStatus(eprStatus.ordinal());
        }
    }

    public static void powerOnServer(final IdRequest reqData) throws ConsoleStubException {
        DcmStub.powerOnServer(reqData.getId());
    }

    public static void powerOffServer(final IdRequest reqData) throws ConsoleStubException {
        try {
            // Soft power-off is tried first. The one error code checked is logged and rethrown;
            // any other stub error falls back to a hard power-off, whose own failure propagates.
            DcmStub.powerOffServer(reqData.getId(), PowerOffOption.SOFT_OFF);
        } catch (ConsoleStubException e) {
            if (e.getErrorCode() == 2399807744L) {
                AppLogger.error("Entity Id does not exist or entity type is not server or blade");
                throw e;
            } else {
                DcmStub.powerOffServer(reqData.getId(), PowerOffOption.HARD_OFF);
            }
        }
    }

}
