/*
 * Builds an XML inventory document for one entity and its descendants and writes it to a writer
 * supplied by the caller. exportInventory creates the DOM with an Inventory root and calls
 * createInventoryDomTree. That method reads each entity's properties through DcmStub, emits an
 * element per entity, and recurses into the children. Racks, enclosures and logical groups fetch
 * their children's inventory in batches and pass it down as a map keyed by entity id. Node
 * entities then expand their map entry into category and resource elements. Static lookup tables
 * rename source types and property names into XML tags and attributes.
 */
package com.intel.console.server.inventory;

import com.intel.console.server.bean.dataAccess.ConsoleInventory;
import com.intel.console.server.bean.dataAccess.ConsoleInventoryProperty;
import com.intel.console.server.bean.dataAccess.ConsoleInventoryResource;
import com.intel.console.server.bean.dataAccess.ConsoleInventoryResourceCategory;
import com.intel.console.server.dcModeling.DcModel;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.global.DeviceType;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.helpers.Inventory;
import com.intel.dcm.api.helpers.InventoryResourceCategory;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;

import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Exporter gathers the inventory of Entities and exports to an XML file
 */
public class Exporter {
    /**
     * ENCLOSURE and NODE both map to "Device". A node directly under a chassis element is written
     * as "Blade" instead, in createInventoryDomTree.
     */
    private static final HashMap<EntityType, String> EntityType2XmlNodeTag;
    /**
     * Keys are upper-case and are looked up with upper-cased, whitespace-stripped category types,
     * so "Processor" and "PROCESSOR" both give "Processors". Unlisted types keep their own text as
     * the tag.
     */
    private static final HashMap<String, String> ResourceCategoryType2NodeTag;
    /**
     * Uses the same upper-case keying for resource types; for example "Memory" becomes a "Dimm"
     * element.
     */
    private static final HashMap<String, String> ResourceType2NodeTag;
    /**
     * Renames CPU telemetry property names, looked up upper-cased, into attribute names that carry
     * their unit; for example "PCC_TDP" becomes "TdpW".
     */
    private static final HashMap<String, String> PccTelemetry2NodeAttribute;
    /**
     * A two-level table: the upper-cased category type, then the exact, case-sensitive property
     * name with whitespace removed, gives the attribute name. Only PROCESSOR's "ProcessorCount" is
     * renamed, to "CPUCount".
     */
    private static final HashMap<String, HashMap<String, String>> CategoryPropertyName2AttrName;

    static {
        EntityType2XmlNodeTag = new HashMap<EntityType, String>();
        EntityType2XmlNodeTag.put(EntityType.LOGICAL_GROUP, "Group");
        EntityType2XmlNodeTag.put(EntityType.DATACENTER, "Datacenter");
        EntityType2XmlNodeTag.put(EntityType.ROOM, "Room");
        EntityType2XmlNodeTag.put(EntityType.ROW, "Row");
        EntityType2XmlNodeTag.put(EntityType.RACK, "Rack");
        EntityType2XmlNodeTag.put(EntityType.ENCLOSURE, "Device");
        EntityType2XmlNodeTag.put(EntityType.NODE, "Device");

        ResourceCategoryType2NodeTag = new HashMap<String, String>();
        ResourceCategoryType2NodeTag.put("PROCESSOR".toUpperCase(Locale.US), "Processors");
        ResourceCategoryType2NodeTag.put("MEMORY".toUpperCase(Locale.US), "Memory");
        ResourceCategoryType2NodeTag.put("STORAGE".toUpperCase(Locale.US), "Storage");
        ResourceCategoryType2NodeTag.put("NIC".toUpperCase(Locale.US), "NICs");

        ResourceType2NodeTag = new HashMap<String, String>();
        ResourceType2NodeTag.put("Disk".toUpperCase(Locale.US), "Disk");
        ResourceType2NodeTag.put("Memory".toUpperCase(Locale.US), "Dimm");
        ResourceType2NodeTag.put("NIC".toUpperCase(Locale.US), "NIC");
        ResourceType2NodeTag.put("Processor".toUpperCase(Locale.US), "Processor");

        PccTelemetry2NodeAttribute = new HashMap<String, String>();
        PccTelemetry2NodeAttribute.put("PCC_BASEFREQUENCY", "BaseFrequencyMHz");
        PccTelemetry2NodeAttribute.put("PCC_ENABLEDCORES", "EnabledCores");
        PccTelemetry2NodeAttribute.put("PCC_MAXFREQUENCY", "MaxFrequencyMHz");
        PccTelemetry2NodeAttribute.put("PCC_POWERLIMIT", "PowerLimitW");
        PccTelemetry2NodeAttribute.put("PCC_TDP", "TdpW");
        PccTelemetry2NodeAttribute.put("PCC_TJ", "TjMax");

        CategoryPropertyName2AttrName = new HashMap<String, HashMap<String, String>>();
        CategoryPropertyName2AttrName.put("PROCESSOR".toUpperCase(Locale.US), new HashMap<String, String>());
        CategoryPropertyName2AttrName.get("PROCESSOR".toUpperCase(Locale.US)).put("ProcessorCount", "CPUCount");
    }

    /**
     * Export the Inventory of the Entity to the given PrintWriter as an XML document.
     *
     * @param entityId entityId
     * @param writer   PrintWriter
     * @throws ParserConfigurationException
     * @throws TransformerFactoryConfigurationError
     * @throws TransformerException
     * @throws ConsoleStubException
     */
    public static void exportInventory(final int entityId, PrintWriter writer) throws ParserConfigurationException,
            TransformerFactoryConfigurationError, TransformerException, ConsoleStubException {

        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

        Document doc;
        doc = docBuilder.newDocument();

        Element rootElement = doc.createElement("Inventory");
        doc.appendChild(rootElement);

        // isRoot is true, so the requested entity's element is appended even when nothing below it
        // has inventory. The map is null because a container fetches its own children's inventory.
        createInventoryDomTree(true, rootElement, entityId, false, null);

        Transformer tf;
        tf = TransformerFactory.newInstance().newTransformer();

        tf.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        tf.setOutputProperty(OutputKeys.INDENT, "yes");

        Source source = new DOMSource(doc);
        Result output = new StreamResult(writer);
        tf.transform(source, output);
        // The writer is flushed but not closed, so closing it stays with the caller.
        writer.flush();
    }

    /**
     * A null inventory, or one with no categories, fails. Two or more categories always pass. With
     * exactly one category, it fails only when that category is PROCESSOR (in any case) with no
     * resources. So a single empty PROCESSOR category gives false, while a single empty MEMORY
     * category gives true.
     */
    private static boolean validInventory(Inventory inv) {
        if ((inv != null) && (inv.getResourceCategories() != null) && (inv.getResourceCategories().length != 0)) {
            if (inv.getResourceCategories().length > 1) {
                return true;
            }
            InventoryResourceCategory category = inv.getResourceCategories()[0];
            if (category.getType().equalsIgnoreCase("PROCESSOR") && category.getResources().length == 0) {
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Collect inventory of the given entityId and its children entities recursively. Then add
     * proper tree nodes to the parent element.
     * inventoryDetails holds the inventory fetched in batches by the parent entity.
     *
     * @param isRoot            is root
     * @param parentElement     parent element
     * @param entityId          entity id
     * @param inLogicalGroup    is logical group
     * @param inventoryDetails  input inventory details
     * @return whether the entity or any of its children has inventory

     * @throws ConsoleStubException ConsoleStubException
     */
    private static boolean createInventoryDomTree(boolean isRoot, Element parentElement, final int entityId,
                                                  boolean inLogicalGroup, final Map<Integer, ConsoleInventory> inventoryDetails)
            throws ConsoleStubException {
        // Properties are read before the enclosure check below, so a skipped enclosure still costs
        // one stub call.
        Property[] props = DcmStub.getEntityProperties(entityId);
        String entityName = DcModel.getPropertyValue(EntityProperty.NAME, props);
        DeviceType deviceType = getDeviceType(props);
        EntityType entityType = EntityType.valueOf(DcModel.getPropertyValue(EntityProperty.ENTITY_TYPE, props));
        String assetTag = DcModel.getPropertyValue(EntityProperty.ASSET_TAG, props);

        //skip exporting enclosures inside logical group
        if (inLogicalGroup && entityType == EntityType.ENCLOSURE) {

            return false;
        }
        Document doc = parentElement.getOwnerDocument();
        Element entityNode;

        // Only enclosure elements get Type "Chassis" (set below), so each direct child of an
        // enclosure becomes a Blade with no Type attribute. DOM getAttribute returns an empty
        // string when the attribute is absent, so other parents never match.
        boolean isBlade = "Chassis".equals(parentElement.getAttribute("Type"));
        if (isBlade) {
            entityNode = doc.createElement("Blade");
        } else {
            entityNode = doc.createElement(EntityType2XmlNodeTag.get(entityType));
        }
        entityNode.setAttribute("Name", entityName);

        if (entityType == EntityType.ENCLOSURE) {
            entityNode.setAttribute("Type", "Chassis");
        } else if (entityType == EntityType.NODE && !isBlade) {
            entityNode.setAttribute("Type", deviceType.name());
        }

        // Blank or whitespace-only asset tags are left out rather than written as empty
        // attributes.
        if (assetTag != null && assetTag.trim().length() > 0) {
            entityNode.setAttribute("SerialNumber", assetTag);
        }

        boolean nodeHasInventory = false;
        if (entityType != EntityType.NODE) {
            // Only non-node entities are enumerated. Nodes are leaves whose content comes from the
            // inventory map passed in by their parent.
            int[] subEntities = DcmStub.enumerateEntities(entityId, null);

            // Only these container types prefetch their children's inventory. Children of other
            // containers, such as rows or rooms, recurse with a null map, so node children there
            // have no inventory and are not appended.
            if ((entityType == EntityType.RACK) || (entityType == EntityType.ENCLOSURE) || entityType == EntityType.LOGICAL_GROUP) {
                // fetch the inventory of the sub entities in batches
                for (Inventory[] subInventories : Utils.getInventoryInBatches(subEntities, false)) {
                    // A null batch is treated as empty, so no children are visited for it.
                    // Telemetry is attached only to non-null batches.
                    if (subInventories == null) {
                        subInventories = new Inventory[]{};
                    } else {
                        Utils.attachCpuTelemetry(subInventories, false);
                    }

                    // Children are taken from the ids in the returned inventories, not from
                    // subEntities. A child whose inventory appears in no batch is therefore never
                    // visited.
                    int[] subNodeIdsArray = Arrays.stream(subInventories).mapToInt(Inventory::getEntityId).toArray();
                    // Invalid inventories are dropped here. Their ids are still visited below, but
                    // those nodes find no map entry and are left out of the document.
                    ConsoleInventory[] subConsoleInventories = Arrays.stream(subInventories)
                            .filter(Exporter::validInventory)
                            .map(SdkDataConvertor::fromSdkInventory)
                            .toArray(ConsoleInventory[]::new);

                    // Collectors.toMap throws IllegalStateException if two inventories in one
                    // batch share an entity id.
                    Map<Integer, ConsoleInventory> entityInventoryMap = (subConsoleInventories != null ? Stream
                            .of(subConsoleInventories) : Stream.<
                                                                         ConsoleInventory>empty()).filter(Objects::nonNull)
                            .collect(Collectors.toMap(ConsoleInventory::getEntityId, Function.identity()));

                    for (int subEntityId : subNodeIdsArray) {
                        if (createInventoryDomTree(false, entityNode, subEntityId,
                                inLogicalGroup || (entityType == EntityType.LOGICAL_GROUP), entityInventoryMap)) {
                            nodeHasInventory = true;
                        }
                    }
                }
            } else {
                for (int subEntityId : subEntities) {
                    if (createInventoryDomTree(false, entityNode, subEntityId,
                            inLogicalGroup || (entityType == EntityType.LOGICAL_GROUP), null)) {
                        nodeHasInventory = true;
                    }
                }
            }
        } else if (inventoryDetails != null && inventoryDetails.get(entityId) != null) {
            createInventoryDomNodes(entityNode, inventoryDetails.get(entityId));
            nodeHasInventory = true;
        }

        // For example, a rack whose three nodes all lack inventory returns false and its element
        // is dropped, unless that rack is the exported root.
        if (nodeHasInventory || isRoot) {
            parentElement.appendChild(entityNode);
        }

        return nodeHasInventory;
    }

    /**
     * Category and resource types have all whitespace removed before they are used as tag keys,
     * because XML element names cannot contain whitespace; "Network Card", for instance, becomes
     * "NetworkCard".
     */
    private static void createInventoryDomNodes(Element entityNode, ConsoleInventory entityInventory) {
        Document doc = entityNode.getOwnerDocument();
        if (entityInventory.getResourceCategories() != null) {
            for (ConsoleInventoryResourceCategory category : entityInventory.getResourceCategories()) {
                String categoryNodeTagKey = category.getType().replaceAll("\\s", "").trim();
                Element categoryNode = doc.createElement(getCategoryTagName(categoryNodeTagKey));

                if (category.getProperties() != null) {
                    for (ConsoleInventoryProperty categoryProperty : category.getProperties()) {
                        String propertyName = categoryProperty.getName().replaceAll("\\s", "");
                        if (CategoryPropertyName2AttrName.containsKey(categoryNodeTagKey.toUpperCase(Locale.US))
                                && CategoryPropertyName2AttrName.get(categoryNodeTagKey.toUpperCase(Locale.US)).containsKey(propertyName)) {
                            propertyName = CategoryPropertyName2AttrName.get(categoryNodeTagKey.toUpperCase(Locale.US)).get(propertyName);
                        }
                        // Category properties that end up with the same name overwrite each other
                        // through setAttribute, so the last one wins.
                        categoryNode.setAttribute(propertyName, categoryProperty.getValue());
                    }
                }

                if (category.getResources() != null) {
                    for (ConsoleInventoryResource resource : category.getResources()) {
                        String resourceNodeTagKey = resource.getType().replaceAll("\\s", "").trim();
                        Element resourceNode = doc.createElement(getResourceTagName(resourceNodeTagKey));

                        if (resource.getName() != null && !resource.getName().isEmpty()) {
                            resourceNode.setAttribute("Name", resource.getName());
                        }

                        // The set is seeded with "NAME" so that a property called Name, in any
                        // case, never overwrites the Name attribute set above. Other duplicates
                        // are compared upper-cased after renaming, and the first one wins: "Speed"
                        // followed by "SPEED" keeps only the first value.
                        HashSet<String> attributes = new HashSet<String>();
                        attributes.add("NAME");
                        if (resource.getProperties() != null) {
                            for (ConsoleInventoryProperty resourceProperty : resource.getProperties()) {
                                String attName = resourceProperty.getName().replaceAll("\\s", "");
                                attName = getResourceAttributeName(attName);
                                if (attributes.add(attName.toUpperCase(Locale.US))) {
                                    resourceNode.setAttribute(attName, resourceProperty.getValue());
                                }
                            }
                        }

                        categoryNode.appendChild(resourceNode);
                    }
                }

                entityNode.appendChild(categoryNode);
            }
        }
    }

    /**
     * The DEVICE_TYPE property is used first. Only when it maps to Unknown does the method fall
     * back to the first element DcModel.getTypeModel returns for CUSTOMIZED_INFO. An
     * IllegalArgumentException from that second lookup leaves the result Unknown.
     */
    private static DeviceType getDeviceType(Property[] props) {
        String deviceType = DcModel.getPropertyValue(EntityProperty.DEVICE_TYPE, props);
        DeviceType dType = DeviceType.getEnumType(deviceType);
        if (dType == DeviceType.Unknown) {
            String[] typeAndModel = DcModel.getTypeModel(
                    DcModel.getPropertyValue(EntityProperty.CUSTOMIZED_INFO, props));
            try {
                dType = DeviceType.getEnumType(typeAndModel[0]);
            } catch (IllegalArgumentException e) {
                dType = DeviceType.Unknown;
            }
        }
        return dType;
    }

    /**
     * Falls back to the input as given, whitespace-stripped and in its original case, so unmapped
     * types keep the casing of their source.
     */
    private static String getCategoryTagName(String categoryType) {
        return ResourceCategoryType2NodeTag.getOrDefault(categoryType.toUpperCase(Locale.US), categoryType);
    }

    private static String getResourceTagName(String resourceType) {
        return ResourceType2NodeTag.getOrDefault(resourceType.toUpperCase(Locale.US), resourceType);
    }

    /**
     * The lookup is case-insensitive, so "pcc_tdp" also maps to "TdpW". Non-telemetry names pass
     * through unchanged.
     */
    private static String getResourceAttributeName(String attribute) {
        return PccTelemetry2NodeAttribute.getOrDefault(attribute.toUpperCase(Locale.US), attribute);
    }
}
