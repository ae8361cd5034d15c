/*
 * Builds the REST inventory view of one device. It first confirms through DcModel that the id
 * resolves to a device, then asks DcmStub for the entity type and loads inventory from
 * InventoryManager only for enclosures and nodes. Finally it copies the nested inventory tree into
 * the REST model classes: categories, their properties, their resources and each resource's
 * properties. Stub failures in either lookup become INTERNAL_ERROR, and a missing device becomes
 * TARGET_NOT_EXISTED before any inventory is read.
 */
package com.intel.console.rest.service.device;

import com.intel.console.rest.Infrastructure.ErrorCode;
import com.intel.console.rest.Infrastructure.RestException;
import com.intel.console.rest.model.InventoryRestDeviceData;
import com.intel.console.rest.model.InventoryRestDeviceDetails;
import com.intel.console.rest.model.InventoryRestDeviceResource;
import com.intel.console.rest.model.InventoryRestDeviceResourceCategory;
import com.intel.console.rest.model.InventoryRestDeviceResourceProperty;
import com.intel.console.rest.model.InventoryRestProperty;
import com.intel.console.server.bean.dataAccess.ConsoleInventoryProperty;
import com.intel.console.server.bean.dataAccess.ConsoleInventoryResource;
import com.intel.console.server.bean.dataAccess.ConsoleInventoryResourceCategory;
import com.intel.console.server.bean.dataAccess.InventoryData;
import com.intel.console.server.bean.dcModel.Device;
import com.intel.console.server.dcModeling.DcModel;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.inventory.InventoryManager;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;

import java.util.HashSet;
import java.util.Set;

import org.springframework.stereotype.Service;

@Service
public class GetDeviceInventoryService {

    /**
     * Returns counts and details for targetId. The returned object always has a details object
     * set, though that object holds no categories when the inventory has none or when the device
     * is neither an enclosure nor a node.
     */
    public InventoryRestDeviceData getDeviceInventoryData(int targetId) {
        try {
            // DcModel.getDeviceList takes a set of ids, so the single id is wrapped in a
            // one-element set only to check that it exists; the devices found are not used
            // afterwards.
            Set<Integer> deviceIdList = new HashSet<>();
            deviceIdList.add(targetId);
            Device[] devices = DcModel.getDeviceList(deviceIdList);

            // A null or empty result means the id matched nothing, so the request fails here
            // instead of going on to read inventory.
            if (devices == null || devices.length == 0) {
                throw new RestException(ErrorCode.TARGET_NOT_EXISTED);
            }
        } catch (ConsoleStubException csex) {
            throw new RestException(ErrorCode.INTERNAL_ERROR, csex.getMessage());
        }

        // Starts as a fresh InventoryData so that, when the entity type matches neither branch,
        // the mapping below reads this default object instead of dereferencing null.
        InventoryData result = new InventoryData();
        try {
            String entityType = DcmStub.getEntityProperty(targetId, EntityProperty.ENTITY_TYPE);
            // The type string is compared case-insensitively against the enum names, so "node" and
            // "NODE" both select the NODE branch; a null type matches neither branch.
            if (EntityType.ENCLOSURE.name().equalsIgnoreCase(entityType)) {
                result = InventoryManager.getEntityInventory(targetId, EntityType.ENCLOSURE);
            } else if (EntityType.NODE.name().equalsIgnoreCase(entityType)) {
                result = InventoryManager.getEntityInventory(targetId, EntityType.NODE);
            }
        } catch (ConsoleStubException cse) {
            throw new RestException(ErrorCode.INTERNAL_ERROR, cse.getMessage());
        }

        InventoryRestDeviceData inventoryRestDeviceData = new InventoryRestDeviceData();
        inventoryRestDeviceData.setTotalDeviceCount(result.getTotalDeviceCount());
        inventoryRestDeviceData.setSupportedDeviceCount(result.getSupportedDeviceCount());
        InventoryRestDeviceDetails inventoryRestDeviceDetails = new InventoryRestDeviceDetails();
        // Each level of the tree is null-checked and skipped when empty, which leaves the matching
        // REST field unset rather than set to an empty array.
        if (result.getDetails() != null) {
            ConsoleInventoryResourceCategory[] consoleInventoryResourceCategories =
                result.getDetails().getResourceCategories();
            if (consoleInventoryResourceCategories != null && consoleInventoryResourceCategories.length > 0) {
                InventoryRestDeviceResourceCategory[] inventoryRestDeviceResourceCategories =
                    new InventoryRestDeviceResourceCategory[consoleInventoryResourceCategories.length];
                for (int i = 0; i < consoleInventoryResourceCategories.length; i++) {
                    inventoryRestDeviceResourceCategories[i] = new InventoryRestDeviceResourceCategory();
                    inventoryRestDeviceResourceCategories[i].setCategoryType(
                        consoleInventoryResourceCategories[i].getType());
                    inventoryRestDeviceResourceCategories[i].setCategoryName(
                        consoleInventoryResourceCategories[i].getName());

                    // Category-level properties are copied as name/value pairs into
                    // InventoryRestProperty, separate from the properties that belong to
                    // individual resources.
                    ConsoleInventoryProperty[] consoleInventoryProperties =
                        consoleInventoryResourceCategories[i].getProperties();
                    if (consoleInventoryProperties != null && consoleInventoryProperties.length > 0) {
                        InventoryRestProperty[] inventoryRestProperties =
                            new InventoryRestProperty[consoleInventoryProperties.length];
                        for (int j = 0; j < consoleInventoryProperties.length; j++) {
                            inventoryRestProperties[j] = new InventoryRestProperty();
                            inventoryRestProperties[j].setCategoryPropertyName(
                                consoleInventoryProperties[j].getName());
                            inventoryRestProperties[j].setCategoryPropertyValue(
                                consoleInventoryProperties[j].getValue());
                        }
                        inventoryRestDeviceResourceCategories[i].setCategoryProperties(inventoryRestProperties);
                    }

                    // Resources under a category carry their own property arrays, which are mapped
                    // into InventoryRestDeviceResourceProperty rather than the category property
                    // type.
                    ConsoleInventoryResource[] consoleInventoryResources =
                        consoleInventoryResourceCategories[i].getResources();
                    if (consoleInventoryResources != null && consoleInventoryResources.length > 0) {
                        InventoryRestDeviceResource[] inventoryRestDeviceResources =
                            new InventoryRestDeviceResource[consoleInventoryResources.length];
                        for (int k = 0; k < consoleInventoryResources.length; k++) {
                            inventoryRestDeviceResources[k] = new InventoryRestDeviceResource();
                            inventoryRestDeviceResources[k].setResourceName(consoleInventoryResources[k].getName());
                            inventoryRestDeviceResources[k].setResourceType(consoleInventoryResources[k].getType());

                            ConsoleInventoryProperty[] consoleInventoryRProperties =
                                consoleInventoryResources[k].getProperties();
                            if (consoleInventoryRProperties != null && consoleInventoryRProperties.length > 0) {
                                InventoryRestDeviceResourceProperty[] iRestResourceProperties =
                                    new InventoryRestDeviceResourceProperty[consoleInventoryRProperties.length];

                                for (int m = 0; m < consoleInventoryRProperties.length; m++) {
                                    iRestResourceProperties[m] = new InventoryRestDeviceResourceProperty();
                                    iRestResourceProperties[m].setResourcePropertyName(
                                        consoleInventoryRProperties[m].getName());
                                    iRestResourceProperties[m].setResourcePropertyValue(
                                        consoleInventoryRProperties[m].getValue());
                                }

                                inventoryRestDeviceResources[k].setResourceProperties(iRestResourceProperties);
                            }
                        }

                        inventoryRestDeviceResourceCategories[i].setCategoryResources(inventoryRestDeviceResources);
                    }
                }

                // Categories are attached only when at least one exists; otherwise the details
                // object is returned with no categories.
                inventoryRestDeviceDetails.setResourceCategories(inventoryRestDeviceResourceCategories);
            }
        }
        inventoryRestDeviceData.setDetails(inventoryRestDeviceDetails);

        return inventoryRestDeviceData;
    }
}
