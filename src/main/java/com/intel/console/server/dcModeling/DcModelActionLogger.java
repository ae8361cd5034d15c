/*
 * Turns data center model changes into single-line audit entries and writes them through
 * ActionLogger.info. Every entry starts with the user, the action name and the affected entity's
 * full path, which DataAccess resolves from the numeric id; association and move entries also
 * resolve a second id for the parent or destination. Group and device edit details are first
 * flattened into an insertion-ordered map from display label to value, then rendered by
 * createPropertiesString as one bracketed list. Cleared values are logged as N/A or left out, and
 * credential properties are masked before they reach the map.
 */
package com.intel.console.server.dcModeling;

import com.intel.console.server.bean.PropertyBean;
import com.intel.console.server.bean.dcModel.AddEditDeviceInfo;
import com.intel.console.server.bean.dcModel.AddEditGroupInfo;
import com.intel.console.server.bean.setting.UserInfo;
import com.intel.console.server.dataAccess.DataAccess;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.ActionLogger;
import com.intel.console.server.sustainability.SustainabilityUtil;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.helpers.CustomAttributeDef;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class DcModelActionLogger {
    /**
     * Protocol property names whose values are masked or blanked in device entries; a PropertyBean
     * name must equal one of these constant names exactly to be hidden.
     */
    private static final Set<String> HIDDEN_PROPERTIES = Set.of(
                EntityProperty.BMC_PASSWORD.name(),
                EntityProperty.HTTP_BASIC_PASSWORD.name(),
                EntityProperty.INBAND_PASSWORD.name(),
                EntityProperty.INBAND_REST_PASSWORD.name(),
                EntityProperty.SNMP_AUTHENTICATION_PASSWORD.name(),
                EntityProperty.SNMP_ENCRYPTION_PASSWORD.name(),
                EntityProperty.SSH_PASSWORD.name(),
                EntityProperty.UCS_PASSWORD.name(),
                EntityProperty.SNMP_COMMUNITY_STRING.name(),
                EntityProperty.BMC_KEY.name()
        );
    /**
     * Logged for a field that holds its cleared value, such as a PUE of 1 or less or a negative
     * weight.
     */
    private static final String CLEARED = "N/A";
    /**
     * Device ages at or above this bound are left out of the entry.
     */
    private static final int MAX_DEVICE_AGE = 10000;

    /**
     * Short form with no sub-action or data, giving e.g.
     * "username=admin,action=DeleteDevice,entity=<path>".
     */
    public static void logEntityAction(String user, DcModelAction action, int id) throws ConsoleStubException {
        logEntityAction(user, action, null, id, null, null);
    }

    /**
     * A sub-action is joined to the action with a colon, e.g. "action=SetEntityProperty:x". The
     * data label depends on which strings are present: one alone is written as "data=...", both as
     * "old=..." followed by "new=...". A comma follows the entity path only when at least one of
     * them is non-null.
     */
    public static void logEntityAction(String user, DcModelAction action, String subAction, int id, String oldData, String newData)
                throws ConsoleStubException {
        // Resolved first, so a failing path lookup throws before anything is logged.
        EntityFullPath fullPathName = DataAccess.getFullPathName(id);
        StringBuilder sb = new StringBuilder();
        sb.append("username=");
        sb.append(user);
        sb.append(",action=");
        sb.append(action);
        if (subAction != null) {
            sb.append(":");
            sb.append(subAction);
        }
        sb.append(",entity=");
        sb.append(fullPathName.pathString);
        if (oldData != null || newData != null) {
            sb.append(",");
        }
        if (oldData != null) {
            sb.append(newData == null ? "data=" : "old=");
            sb.append(oldData);
        }
        if (newData != null) {
            sb.append(oldData == null ? "data=" : "new=");
            sb.append(newData);
        }
        ActionLogger.info(sb.toString());
    }

    public static void logAddGroup(String user, int id, AddEditGroupInfo editInfo) throws ConsoleStubException {
        // Add-group and edit-device entries pass the details as newData alone, so they appear
        // under "data=".
        logEntityAction(user, DcModelAction.AddGroup, null, id, null, groupInfo2ActionLogString(editInfo));
    }

    public static void logEditDevice(String user,
                                      int id,
                                      AddEditDeviceInfo editInfo,
                                      UserInfo[] userInfo,
                                      Map<Integer, CustomAttributeDef> customAttributeDefs) throws ConsoleStubException {
        logEntityAction(user, DcModelAction.EditDevice, null, id, null, deviceInfo2ActionLogString(editInfo, userInfo, customAttributeDefs));
    }

    public static void logEditGroup(String user, int id, AddEditGroupInfo editInfo) throws ConsoleStubException {
        logEntityAction(user, DcModelAction.EditGroup, null, id, null, groupInfo2ActionLogString(editInfo));
    }

    /**
     * Both snapshots are passed, so the entry carries the old= and new= labels.
     */
    public static void logEditGroup(String user, int id, AddEditGroupInfo oldEditInfo, AddEditGroupInfo editInfo) throws ConsoleStubException {
        logEntityAction(user, DcModelAction.EditGroup, null, id, groupInfo2ActionLogString(oldEditInfo), groupInfo2ActionLogString(editInfo));
    }

    /**
     * Both ids are resolved before logging; the parent path follows the entity path under "parent
     * name=".
     */
    public static void logAssociationAction(String user, DcModelAction action, int id, int parentId) throws ConsoleStubException {
        EntityFullPath fullPathName = DataAccess.getFullPathName(id);
        EntityFullPath fullPathParentName = DataAccess.getFullPathName(parentId);
        ActionLogger.info("username=" + user + ",action=" + action + ",entity name=" + fullPathName.pathString + ", parent name=" + fullPathParentName.pathString);
    }

    /**
     * Same layout as association entries, with the target path labelled "destination=".
     */
    public static void logMoveAction(String user, int id, int parentId) throws ConsoleStubException {
        EntityFullPath fullPathName = DataAccess.getFullPathName(id);
        EntityFullPath fullPathParentName = DataAccess.getFullPathName(parentId);
        ActionLogger.info("username=" + user + ",action=" + DcModelAction.Move + ",entity name=" + fullPathName.pathString + ", destination=" + fullPathParentName.pathString);
    }

    private static String groupInfo2ActionLogString(AddEditGroupInfo info) {
        LinkedHashMap<String, String> props = groupInfo2Properties(info);
        String ret = createPropertiesString(props);
        return ret;
    }

    /**
     * Name and Description always come first, with a null description shown as ""; power and space
     * capacities appear only when positive, with no N/A for zero. Type-specific fields follow in a
     * fixed order, and types without a case add nothing more.
     */
    private static LinkedHashMap<String, String> groupInfo2Properties(AddEditGroupInfo info) {
        LinkedHashMap<String, String> props = new LinkedHashMap<>();
        props.put("Name", info.getName());
        props.put("Description", info.getDescription() == null ? "" : info.getDescription());
        if (info.getPower() > 0) {
            props.put("Total Power Capacity", "" + info.getPower());
        }
        if (info.getSpace() > 0) {
            props.put("Space Capacity", "" + info.getSpace());
        }

        // Chooses which type-specific fields are logged.
        EntityType entityType = EntityType.valueOf(info.getType());
        switch (entityType) {
            case DATACENTER:
                // A PUE of 1 or less counts as cleared: 1.0 logs "PUE=N/A" and 1.4 logs "PUE=1.4".
                if (info.getPue() <= 1) {
                    props.put("PUE", CLEARED);
                } else {
                    props.put("PUE", "" + info.getPue());
                }
                if (info.getCefConfig() != null) {
                    props.put("Carbon Emission Factor", SustainabilityUtil.cef2String(info.getCefConfig()));
                }
                // Only negative rates are cleared; a rate of 0 is logged as a number.
                if (info.getElectricityRate() < 0) {
                    props.put("Electricity Cost", CLEARED);
                } else {
                    props.put("Electricity Cost", "" + info.getElectricityRate());
                }
                break;
            case ROOM:
                if (info.getPue() <= 1) {
                    props.put("PUE", CLEARED);
                } else {
                    props.put("PUE", "" + info.getPue());
                }
                if (info.getCefConfig() != null) {
                    props.put("Carbon Emission Factor", SustainabilityUtil.cef2String(info.getCefConfig()));
                }
                // Origin codes 0 to 3 map to the four corners; any other code leaves the field
                // out.
                switch (info.getOriginPos()) {
                    case 0:
                        props.put("Layout Origin Position", "Lower Left");
                        break;
                    case 1:
                        props.put("Layout Origin Position", "Upper Left");
                        break;
                    case 2:
                        props.put("Layout Origin Position", "Upper Right");
                        break;
                    case 3:
                        props.put("Layout Origin Position", "Lower Right");
                        break;
                }
                break;
            case ROW:
                if (info.getWeightCapacity() < 0) {
                    props.put("Weight Capacity (kg)", CLEARED);
                } else {
                    props.put("Weight Capacity (kg)", "" + info.getWeightCapacity());
                }
                // Code 0 means no orientation and logs N/A, codes 1 to 4 give a direction, and
                // other codes are omitted.
                switch (info.getRowOrientation()) {
                    case 0:
                        props.put("Rack Orientation", CLEARED);
                        break;
                    case 1:
                        props.put("Rack Orientation", "Upward");
                        break;
                    case 2:
                        props.put("Rack Orientation", "Downward");
                        break;
                    case 3:
                        props.put("Rack Orientation", "To the Left");
                        break;
                    case 4:
                        props.put("Rack Orientation", "To the Right");
                        break;
                }
                break;
            case RACK:
                if (info.getWeight() < 0) {
                    props.put("Weight (kg)", CLEARED);
                } else {
                    props.put("Weight (kg)", "" + info.getWeight());
                }
                if (info.getMiscWeight() < 0) {
                    props.put("Misc. Weight (kg)", CLEARED);
                } else {
                    props.put("Misc. Weight (kg)", "" + info.getMiscWeight());
                }
                if (info.getWeightCapacity() < 0) {
                    props.put("Weight Capacity (kg)", CLEARED);
                } else {
                    props.put("Weight Capacity (kg)", "" + info.getWeightCapacity());
                }
                // A grid coordinate of -1 is cleared; every other value, 0 included, is logged.
                if (info.getGridCol() != -1) {
                    props.put("Grid X", "" + info.getGridCol());
                } else {
                    props.put("Grid X", CLEARED);
                }
                if (info.getGridRow() != -1) {
                    props.put("Grid Y", "" + info.getGridRow());
                } else {
                    props.put("Grid Y", CLEARED);
                }
                // Slot order codes other than 0 and 1 leave the field out.
                if (info.getSlotOrder() == 0) {
                    props.put("Slot Order", "Bottom-Up");
                } else if (info.getSlotOrder() == 1) {
                    props.put("Slot Order", "Top-Down");
                }
                props.put("PDU Power As Rack Power", info.getUsePduPwr() == 48 ? "No" : "Yes");
                break;
            default:
                break;
        }
        return props;
    }

    private static String deviceInfo2ActionLogString(AddEditDeviceInfo info, UserInfo[] userInfo, Map<Integer, CustomAttributeDef> customAttributeDefs) {
        LinkedHashMap<String, String> props = deviceInfo2Properties(info, userInfo, customAttributeDefs);
        String ret = createPropertiesString(props);
        return ret;
    }

    /**
     * Fields are put in display order, and putting an existing key again replaces its value but
     * keeps its first position in the LinkedHashMap. Protocol properties come right after the
     * name, description, address and hostname fields.
     */
    private static LinkedHashMap<String, String> deviceInfo2Properties(AddEditDeviceInfo info, UserInfo[] userInfo, Map<Integer, CustomAttributeDef> customAttributeDefs) {
        LinkedHashMap<String, String> props = new LinkedHashMap<>();
        props.put("Name", info.getName());
        props.put("Description", info.getDescription());
        props.put("IP Address", info.getIp());
        props.put("Hostname", info.getHostname());
        for (PropertyBean p : info.getProtocolInfo()) {
            // credentials are masked so they never reach the action log
            if (HIDDEN_PROPERTIES.contains(p.getName())) {
                // A null or empty credential logs as "", so the entry still shows whether one was
                // set; any other value becomes "******".
                if (p.getValue() == null || p.getValue().isEmpty()) {
                    props.put(p.getName(), "");
                } else {
                    props.put(p.getName(), "******");
                }
            } else {
                // Other protocol values are logged as they are; a null value prints as "null" when
                // the string is built.
                props.put(p.getName(), p.getValue());
            }
        }

        // Sizes below 1.0 count as cleared.
        if (info.getSize() >= 1.0d) {
            props.put("Size", "" + info.getSize());
        } else {
            props.put("Size", CLEARED);
        }
        // A positive location is logged and -1 is cleared; 0 and other negatives leave the field
        // out.
        if (info.getLocation() > 0) {
            props.put("Location", "" + info.getLocation());
        } else if (info.getLocation() == -1) {
            props.put("Location", CLEARED);
        }
        if (info.getLocation() > 0) {
            props.put("Location", "" + info.getLocation());
        } else if (info.getLocation() == -1) {
            props.put("Location", CLEARED);
        }
        if (info.getDeratedPower() > 0) {
            props.put("Derated Power (W)", "" + info.getDeratedPower());
        }
        // Nameplate power -1 is cleared and 0 is omitted, whereas derated power only appears when
        // positive.
        if (info.getNameplatePower() == -1) {
            props.put("Nameplate Power (W)", CLEARED);
        } else if (info.getNameplatePower() > 0) {
            props.put("Nameplate Power (W)", "" + info.getNameplatePower());
        }
        // EPR codes 0 to 2 map to labels; other codes add nothing.
        switch (info.getEprUserAction()) {
            case 0:
                props.put("EPR Action", "Minimize Power Consumption");
                break;
            case 1:
                props.put("EPR Action", "Shutdown");
                break;
            case 2:
                props.put("EPR Action", "No Action");
                break;
            default:
                break;
        }
        // Left out for optional-only edits as well as when the value is null or empty.
        if (info.getReportInletTemp() != null && !info.getReportInletTemp().isEmpty() && !info.isOnlyOptionalEdit()) {
            props.put("Report Inlet Temperature", info.getReportInletTemp());
        }
        // Weight is left out only at -1; other values, negatives included, are logged.
        if (info.getWeight() != -1) {
            props.put("Weight", "" + info.getWeight());
        }
        if (info.getGridCountX() > 0) {
            props.put("Width in Grids", "" + info.getGridCountX());
        }
        if (info.getGridCountY() > 0) {
            props.put("Height in Grids", "" + info.getGridCountY());
        }
        if (info.getStartGridX() > 0) {
            props.put("Start Grid X", "" + info.getStartGridX());
        }
        if (info.getStartGridY() > 0) {
            props.put("Start Grid Y", "" + info.getStartGridY());
        }
        // Logs ages from 0 to 9999; negative ages and ages of MAX_DEVICE_AGE or more are left out.
        if (info.getAge() >= 0 && info.getAge() < MAX_DEVICE_AGE) {
            props.put("Age", "" + info.getAge());
        }
        // The tenant name is found by matching the owner id in userInfo; with no userInfo or no
        // match, no tenant field is added.
        if (userInfo != null && info.isHasTenantOwner() && info.getTenantOwnerId() > 0) {
            UserInfo tenantUser = Arrays.stream(userInfo).filter(user -> user.getId() == info.getTenantOwnerId()).findAny().orElse(null);
            if (tenantUser != null) {
                props.put("Tenant User", tenantUser.getName());
            }
        }
        if (userInfo != null && info.isHasTenantOwner() && info.getTenantOwnerId() > 0) {
            UserInfo tenantUser = Arrays.stream(userInfo).filter(user -> user.getId() == info.getTenantOwnerId()).findAny().orElse(null);
            if (tenantUser != null) {
                props.put("Tenant User", tenantUser.getName());
            }
        }
        // A positive provisioning user id is shown by name when found and omitted otherwise; an id
        // of 0 or less logs "N/A".
        if (info.getProvisioningUser() > 0) {
            if (userInfo != null) {
                UserInfo provisionUser = Arrays.stream(userInfo).filter(user -> user.getId() == info.getProvisioningUser()).findAny().orElse(null);
                if (provisionUser != null) {
                    props.put("Provisioning User", provisionUser.getName());
                }
            }
        } else {
            props.put("Provisioning User", "N/A");
        }
        // Offline mode codes other than 0 and 1 leave the field out.
        if (info.getOfflineMode() == 0) {
            props.put("Offline Mode", "No");
        } else if (info.getOfflineMode() == 1) {
            props.put("Offline Mode", "Yes");
        }
        // Keys are attribute ids in decimal text parsed with Integer.valueOf, so a non-numeric key
        // throws NumberFormatException, and customAttributeDefs must be non-null here. Ids with no
        // definition are skipped; values are logged under the attribute's current name, e.g. key
        // "12" defined as "Owner" gives "Owner=value".
        if (info.getCustomAttributes() != null) {
            for (Map.Entry<String, String> ca : info.getCustomAttributes().entrySet()) {
                CustomAttributeDef def = customAttributeDefs.get(Integer.valueOf(ca.getKey()));
                if (def != null) {
                    props.put(def.getName(), ca.getValue());
                }
            }
        }
        return props;
    }

    /**
     * Renders entries in map order as "[key=value; key=value]", e.g. "[Name=R1; PUE=N/A]"; an
     * empty map gives "[]".
     */
    private static String createPropertiesString(LinkedHashMap<String, String> props) {
        String[] keyValuePairs = props.entrySet().stream()
                .map(entry -> entry.getKey() + "=" + entry.getValue()).toArray(String[]::new);
        String ret = "[" + String.join("; ", keyValuePairs) + "]";
        return ret;
    }
}
