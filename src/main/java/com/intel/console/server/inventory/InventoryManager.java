/*
 * Builds inventory views for a single node or for a group of entities from data pulled through the
 * DCM stub. It also maps one console configuration flag onto a global DCM property.
 * getEntityInventory picks node or group handling and asks getInventoryDetails for an Inventory
 * array with one entry per capable id. It then enriches that array with CPU telemetry through
 * Utils and hands it to ViewConvertor. The inventory entry points first check isEnabled, whose
 * probe result is kept in shared static state. The configuration handlers rewrite
 * ConfigurationDatas in place: the set handler consumes the flag and the get handler fills it in.
 */
package com.intel.console.server.inventory;

import com.intel.console.server.bean.PropertyBean;
import com.intel.console.server.bean.dataAccess.InventoryData;
import com.intel.console.server.bean.setting.ConfigurationDatas;
import com.intel.console.server.dcModeling.DcModel;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleInternalException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.global.JobContext;
import com.intel.console.server.infrastructure.ActionLogger;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.constants.GlobalProperty;
import com.intel.dcm.api.helpers.EntityDetailedInfo;
import com.intel.dcm.api.helpers.Inventory;
import com.intel.dcm.api.helpers.InventoryResourceCategory;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactoryConfigurationError;

public class InventoryManager {
    /**
     * Tri-state cache of the inventory probe: null until isEnabled first runs, then the recorded
     * outcome.
     */
    private static Boolean enabled = null;

    public static boolean isEnabled() {
        if (enabled == null) {
            try {
                // Probes with an empty id list. Any exception, not only a stub failure, marks
                // inventory as unavailable, and the stored outcome is reused by every later call.
                DcmStub.getEntityInventory(new int[0]);
                enabled = true;
            } catch (Exception ex) {
                enabled = false;
            }
        }
        return enabled;
    }

    public static InventoryData getEntityInventory(int entityId, EntityType entityType)
            throws ConsoleStubException {
        // Defaults to stored inventory rather than realtime inventory.
        return getEntityInventory(entityId, entityType, false);
    }

    public static InventoryData getEntityInventory(int entityId, EntityType entityType, boolean isRealtime)
            throws ConsoleStubException {
        // Returns null both when inventory is disabled and when anything below throws, so a null
        // result does not tell the caller which of the two happened.
        if (!isEnabled()) {
            return null;
        }

        try {
            InventoryData inventoryData = new InventoryData();
            // Non-node entities are aggregated as groups, keeping only processor, memory and
            // storage categories. A null type is resolved from the entity's own properties first.
            if (entityType == null) {
                // Any failure here, such as a property value that names no EntityType constant,
                // lands in the catch below and yields null.
                entityType = EntityType.valueOf(DcModel.getPropertyValue(EntityProperty.ENTITY_TYPE,
                        DcmStub.getEntityProperties(entityId)));
            }
            if (entityType != null && entityType != EntityType.NODE) {
                Inventory[] details = getInventoryDetails(entityId, entityType, inventoryData, isRealtime, true);
                // The group view is set only if at least one inventory came back; otherwise the
                // returned data carries just the device counts written by getInventoryDetails.
                if (details.length > 0) {
                    Utils.attachCpuTelemetry(details, isRealtime);
                    inventoryData.setDetails(ViewConvertor.convertGroupInventory(details));
                    ViewConvertor.setSupportResourceCounts(inventoryData, details);
                }
            } else if (entityType == null || entityType == EntityType.NODE) {
                Inventory[] details = getInventoryDetails(entityId, entityType, inventoryData, isRealtime, false);
                // The node path yields one item when the node has the inventory capability (an
                // empty placeholder if the SDK returned none) and zero items otherwise, so an
                // incapable node gets counts but no details.
                if (details.length == 1) {
                    Utils.attachCpuTelemetry(details, isRealtime);
                    inventoryData.setDetails(ViewConvertor.convertNodeInventory(details[0]));
                }
            }

            return inventoryData;
        } catch (Exception e) {
            AppLogger.error("Error in getEntityInventory for entity " + entityId + ", " + e.getMessage());
        }

        return null;
    }

    /**
     * Fetches inventory for a node, or for every inventory-capable node under a group, and writes
     * the total and supported device counts onto inventoryData as a side effect. Null SDK results
     * are dropped, and every capable id without a result gets an empty placeholder, so each
     * capable id has an entry. groupAggregation switches to batched partial fetches trimmed to the
     * processor, memory and storage categories.
     */
    static Inventory[] getInventoryDetails(int entityId, EntityType entityType, InventoryData inventoryData,
                                    boolean isRealtime, boolean groupAggregation)
            throws ConsoleStubException {
        Inventory[] details = null;
        Set<Integer> allNodeIds = new HashSet<>();
        if (entityType == EntityType.NODE) {
            // A node counts as one device whether or not it supports inventory; the supported
            // count is set only if the capability check passes.
            inventoryData.setTotalDeviceCount(1);
            Property[] entityProp = DcmStub.getEntityProperties(entityId);
            String nodeCapability = DcModel.getPropertyValue(EntityProperty.CAPABILITIES, entityProp);
            if (DcModel.containsInventoryCap(nodeCapability)) {
                if (isRealtime) {
                    details = DcmStub.getRealtimeEntityInventory(new int[] { entityId });
                } else {
                    details = DcmStub.getEntityInventory(new int[] { entityId });
                }
                // Tracked so that a missing SDK result for this node is filled with a placeholder
                // below.
                allNodeIds.add(entityId);
                inventoryData.setSupportedDeviceCount(1);
            }
        } else {
            EntityDetailedInfo[] nodeDetails = DcmStub.enumerateEntitiesWithDetailsRecursively(entityId, EntityType.NODE);
            int[] enclosureIds = DcmStub.enumerateEntitiesRecursively(entityId, EntityType.ENCLOSURE);

            // Assuming ServerCount + EnclosureCount == DeviceCount
            inventoryData.setTotalDeviceCount(nodeDetails.length + enclosureIds.length);

            // An enclosure is processed even with no nodes beneath it, because the enclosure
            // itself may carry the inventory capability.
            if ((nodeDetails != null && nodeDetails.length > 0) || (entityType == EntityType.ENCLOSURE)) {
                // get inventory of the inventory-capable nodes
                List<Integer> capableNodeIds = getInventoryNodeIds(nodeDetails);
                if (entityType == EntityType.ENCLOSURE) {
                    Property[] entityProp = DcmStub.getEntityProperties(entityId);
                    String chassisCapability = DcModel.getPropertyValue(EntityProperty.CAPABILITIES, entityProp);
                    if (DcModel.containsInventoryCap(chassisCapability)) {
                        // The enclosure's own id joins the capable list, so it is fetched, counted
                        // as supported and placeholder-filled just like a node.
                        capableNodeIds.add(entityId);
                    }
                }
                List<Inventory> detailList = new ArrayList<>(capableNodeIds.size());

                if (groupAggregation) {
                    // Batching keeps each SDK call to at most the iterator's default batch size. A
                    // null entry passes through the mapping unchanged and is dropped by the
                    // nonNull filter further down.
                    for (Inventory[] subInventories : Utils.getInventoryInBatches(capableNodeIds, isRealtime,
                            List.of(
                                    "PROCESSOR",
                                    "MEMORY",
                                    "STORAGE"
                            ))) {
                        List<Inventory> invList = Arrays.stream(subInventories).map(inv -> {
                            if (inv == null) {
                                return null;
                            }
                            // Rebuilds each inventory with only the group categories, keeping its
                            // id, timestamp, incomplete flag and power-on flag; categories stay
                            // null when the SDK returned none.
                            Inventory lessInventory = new Inventory(inv.getEntityId(), inv.getTimeStamp(), null);
                            lessInventory.setIncomplete(inv.getIncomplete());
                            lessInventory.setIsPowerOnState(inv.getIsPowerOnState());
                            if (inv.getResourceCategories() != null) {
                                lessInventory.setResourceCategories(
                                        Arrays.stream(inv.getResourceCategories())
                                                .filter(Utils::isGroupResourceCategory)
                                                .toArray(InventoryResourceCategory[]::new));
                            }
                            return lessInventory;
                        }).collect(Collectors.toList());

                        detailList.addAll(invList);
                    }

                    details = detailList.toArray(new Inventory[detailList.size()]);
                } else {
                    // The non-aggregated path fetches all capable ids in one SDK call with full
                    // categories.
                    int[] capableNodeIdArray = capableNodeIds.stream().mapToInt(i -> i).toArray();
                    if (isRealtime) {
                        details = DcmStub.getRealtimeEntityInventory(capableNodeIdArray);
                    } else {
                        details = DcmStub.getEntityInventory(capableNodeIdArray);
                    }
                }
                // Replaces the empty set, so from here on the expected ids are exactly the capable
                // ones.
                allNodeIds = capableNodeIds.stream().collect(Collectors.toSet());

                // Includes the enclosure itself when it was added above; for example, an enclosure
                // with 3 nodes, 2 of them capable, plus a capable enclosure gives 3.
                inventoryData.setSupportedDeviceCount(capableNodeIds.size());
            }
        }

        // Nothing was fetched, either because a node lacks the capability or because a group that
        // is not an enclosure has no nodes.
        if (details == null) {
            details = new Inventory[0];
        }
        // convert non-null items into inventory list
        List<Inventory> inventoryList = Arrays.stream(details)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

        // get a set of inventory node ids whose SDK call succeeded
        Set<Integer> inventoryNodeIds = inventoryList.stream()
                .map(Inventory::getEntityId)
                .collect(Collectors.toSet());

        // get a set of node ids that got no inventory back
        Set<Integer> noInventoryNodeIds = new HashSet<>(allNodeIds);
        // Example: capable ids {5, 7, 9} with SDK results [inv5, null, inv9] give inventoryNodeIds
        // {5, 9}, so only 7 is left and gets a placeholder. Placeholders are appended after the
        // real results, in HashSet order.
        noInventoryNodeIds.removeAll(inventoryNodeIds);

        // fill the missing item with empty inventory
        for (int noInventoryNodeId : noInventoryNodeIds) {
            inventoryList.add(createEmptyInventory(noInventoryNodeId));
        }

        // now the inventory list is complete
        return inventoryList.toArray(new Inventory[inventoryList.size()]);
    }

    /**
     * Generate a list of node entity ids that can have inventory data
     */
    private static List<Integer> getInventoryNodeIds(EntityDetailedInfo[] nodeDetails) {
        return Arrays.stream(nodeDetails)
                .filter(d -> {
                    String nodeCapability = DcModel.getPropertyValue(EntityProperty.CAPABILITIES, d.getEntityProperty());
                    try {
                        return DcModel.containsInventoryCap(nodeCapability);
                    } catch (ConsoleStubException e) {
                        return false;
                    }
                })
                .map(EntityDetailedInfo::getEntityId)
                .collect(Collectors.toList());
    }

    /* generate an empty inventory item for a node whose inventory could not be fetched */
    private static Inventory createEmptyInventory(int entityId) {
        // A null timestamp and zero categories mark an inventory the SDK did not return; the batch
        // iterator's placeholders use the epoch date instead.
        return new Inventory(entityId, null, new InventoryResourceCategory[0]);
    }

    public static void exportInventory(int entityId, PrintWriter writer)
            throws ParserConfigurationException, TransformerFactoryConfigurationError, TransformerException,
                                ConsoleStubException {
        // Disabled inventory writes nothing. Errors from Exporter are logged rather than rethrown,
        // and anything it wrote before failing stays in the writer.
        if (!isEnabled()) {
            return;
        }

        try {
            Exporter.exportInventory(entityId, writer);
        } catch (Exception e) {
            AppLogger.error("Error in exportInventory for entity " + entityId + ", " + e.getMessage());
        }

    }

    public static void handleSetConfigurations(JobContext context, ConfigurationDatas data)
            throws ConsoleInternalException, ConsoleDbException, ConsoleSecurityException, ConsoleStubException {
        // Collects every property except the asset-change flag; the flag is consumed here and is
        // not written back into data.
        LinkedList<PropertyBean> ret = new LinkedList<>();
        for (PropertyBean prop : data.getDatas()) {
            // The name match ignores case. The value is inverted: "1" sets
            // ASSET_CHANGE_WHEN_POWER_OFF to false and "0" sets it to true.
            if (!prop.getName().equalsIgnoreCase("no_power_off_asset_change")) {
                ret.add(prop);
            } else {
                String noPowerOffAssetChange = prop.getValue();
                if ("1".equals(noPowerOffAssetChange)) {
                    DcmStub.setGlobalProperty(GlobalProperty.ASSET_CHANGE_WHEN_POWER_OFF,
                            Boolean.toString(false));
                    ActionLogger.info("username=" + context.user
                            + ",action=setGlobalProperty,property=ASSET_CHANGE_WHEN_POWER_OFF,value=false");
                } else if ("0".equals(noPowerOffAssetChange)) {
                    DcmStub.setGlobalProperty(GlobalProperty.ASSET_CHANGE_WHEN_POWER_OFF,
                            Boolean.toString(true));
                    ActionLogger.info("username=" + context.user
                            + ",action=setGlobalProperty,property=ASSET_CHANGE_WHEN_POWER_OFF,value=true");
                } else {
                    // Any other value, including null, changes no global property, but the flag is
                    // still removed from data.
                    AppLogger.warn("Unexpected value of no_power_off_asset_change: " + noPowerOffAssetChange);
                }
            }
        }
        // Replaces the caller's array, so the caller afterwards sees only the properties this
        // handler did not consume.
        data.setDatas(ret.toArray(new PropertyBean[ret.size()]));
    }

    public static void handleGetConfigurations(ConfigurationDatas data) throws ConsoleInternalException,
            ConsoleDbException, ConsoleSecurityException, ConsoleStubException {
        for (PropertyBean prop : data.getDatas()) {
            if (prop.getName().equalsIgnoreCase("no_power_off_asset_change")) {
                // Inverse of the set mapping: a global true gives "0" and false gives "1".
                // Boolean.valueOf yields false for null or for any text other than "true"
                // (ignoring case), so such values report "1".
                prop.setValue(Boolean.valueOf(DcmStub.getGlobalProperty(GlobalProperty.ASSET_CHANGE_WHEN_POWER_OFF))?
                            "0" : "1");
            }
        }
    }
}
