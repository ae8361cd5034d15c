/*
 * Converts a group's inventory from InventoryManager into the REST inventory model. Device totals
 * are copied, and the nested resource categories and their name/value properties are rebuilt as
 * REST arrays of the same length and order. The id is validated against the entity type first, and
 * a stub failure becomes INTERNAL_ERROR carrying the original message.
 */
package com.intel.console.rest.service;

import com.intel.console.rest.Infrastructure.ErrorCode;
import com.intel.console.rest.Infrastructure.RestException;
import com.intel.console.rest.model.InventoryRestData;
import com.intel.console.rest.model.InventoryRestDetails;
import com.intel.console.rest.model.InventoryRestProperty;
import com.intel.console.rest.model.InventoryRestResourceCategory;
import com.intel.console.rest.service.dc.GroupUtil;
import com.intel.console.server.bean.dataAccess.ConsoleInventoryProperty;
import com.intel.console.server.bean.dataAccess.ConsoleInventoryResourceCategory;
import com.intel.console.server.bean.dataAccess.InventoryData;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.inventory.InventoryManager;
import com.intel.dcm.api.constants.EntityType;

import org.springframework.stereotype.Service;

@Service
public class GetGroupInventoryDataService {
    public InventoryRestData getInventoryData(int id, EntityType entityType) {
        GroupUtil.validateType(id, entityType);
        // This placeholder is replaced by the manager's result whenever the call returns; on
        // exception the method throws instead, so the placeholder never reaches the output.
        InventoryData inventoryData = new InventoryData();
        try {
            inventoryData = InventoryManager.getEntityInventory(id,
                    entityType);
        } catch (ConsoleStubException e) {
            throw new RestException(ErrorCode.INTERNAL_ERROR, e.getMessage());
        }
        InventoryRestData inventoryRestData = new InventoryRestData();
        inventoryRestData.setTotalDeviceCount(inventoryData.getTotalDeviceCount());
        inventoryRestData.setSupportedDeviceCount(inventoryData.getSupportedDeviceCount());
        // Details are always attached, even when empty. resourceCategories stays unset when the
        // source has no details or zero categories.
        InventoryRestDetails inventoryRestDetails = new InventoryRestDetails();
        if (inventoryData.getDetails() != null) {
            ConsoleInventoryResourceCategory[] consoleInventoryResourceCategories =
                    inventoryData.getDetails().getResourceCategories();
            if (consoleInventoryResourceCategories != null && consoleInventoryResourceCategories.length > 0) {
                InventoryRestResourceCategory[] inventoryRestResourceCategories = new InventoryRestResourceCategory[consoleInventoryResourceCategories.length];
                for (int i = 0; i < consoleInventoryResourceCategories.length; i++) {
                    inventoryRestResourceCategories[i] = new InventoryRestResourceCategory();
                    inventoryRestResourceCategories[i].setCategoryType(consoleInventoryResourceCategories[i].getType());
                    ConsoleInventoryProperty[] consoleInventoryProperties = consoleInventoryResourceCategories[i].getProperties();
                    // A category with null or empty properties keeps its categoryType but never
                    // gets setCategoryProperties. Example: two categories, the first with three
                    // properties and the second with none, give two REST categories, with three
                    // properties on the first and none set on the second.
                    if (consoleInventoryProperties != null && consoleInventoryProperties.length > 0) {
                        InventoryRestProperty[] inventoryRestProperties = new InventoryRestProperty[consoleInventoryProperties.length];
                        for (int j = 0; j < consoleInventoryProperties.length; j++) {
                            inventoryRestProperties[j] = new InventoryRestProperty();
                            inventoryRestProperties[j].setCategoryPropertyName(consoleInventoryProperties[j].getName());
                            inventoryRestProperties[j].setCategoryPropertyValue(consoleInventoryProperties[j].getValue());
                        }
                        inventoryRestResourceCategories[i].setCategoryProperties(inventoryRestProperties);
                    }
                }
                inventoryRestDetails.setResourceCategories(inventoryRestResourceCategories);
            }
        }
        inventoryRestData.setDetails(inventoryRestDetails);
        return inventoryRestData;
    }
}
