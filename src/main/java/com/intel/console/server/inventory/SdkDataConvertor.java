/*
 * Copies DCM SDK inventory objects into their console counterparts field by field, recursing from
 * the inventory to its categories and then to their properties and resources. Categories and
 * properties are sorted after conversion by the console types' natural ordering, while resources
 * keep the SDK order. A null nested array is left unset rather than replaced with an empty one.
 */
package com.intel.console.server.inventory;

import com.intel.console.server.bean.dataAccess.ConsoleInventory;
import com.intel.console.server.bean.dataAccess.ConsoleInventoryProperty;
import com.intel.console.server.bean.dataAccess.ConsoleInventoryResource;
import com.intel.console.server.bean.dataAccess.ConsoleInventoryResourceCategory;
import com.intel.dcm.api.helpers.Inventory;
import com.intel.dcm.api.helpers.InventoryProperty;
import com.intel.dcm.api.helpers.InventoryResource;
import com.intel.dcm.api.helpers.InventoryResourceCategory;

import java.util.Arrays;

/**
 * DS and SDK data convertor
 */
public class SdkDataConvertor {
    /**
     * Only the entity id, timestamp and categories are copied; the incomplete and power-on flags
     * the SDK Inventory carries are not.
     */
    public static ConsoleInventory fromSdkInventory(Inventory inv) {
        ConsoleInventory consoleInventory = new ConsoleInventory();

        consoleInventory.setEntityId(inv.getEntityId());
        consoleInventory.setTimestamp(inv.getTimeStamp());
        if (inv.getResourceCategories() != null) {
            ConsoleInventoryResourceCategory[] categories = Arrays.stream(inv.getResourceCategories())
                    .map(SdkDataConvertor::fromSdkCategory)
                    .toArray(ConsoleInventoryResourceCategory[]::new);
            // Arrays.sort on objects needs the console category type to be Comparable, or it
            // throws ClassCastException; after sorting, the output order does not depend on the
            // SDK order.
            Arrays.sort(categories);
            consoleInventory.setResourceCategories(categories);
        }

        return consoleInventory;
    }

    public static ConsoleInventoryResourceCategory fromSdkCategory(InventoryResourceCategory cate) {
        ConsoleInventoryResourceCategory consoleInventoryResourceCategory = new ConsoleInventoryResourceCategory();
        consoleInventoryResourceCategory.setName(cate.getName());
        consoleInventoryResourceCategory.setType(cate.getType());
        if (cate.getProperties() != null) {
            ConsoleInventoryProperty[] properties = Arrays.stream(cate.getProperties())
                    .map(SdkDataConvertor::fromSdkProperty)
                    .toArray(ConsoleInventoryProperty[]::new);
            Arrays.sort(properties);
            consoleInventoryResourceCategory.setProperties(properties);
        }
        if (cate.getResources() != null) {
            ConsoleInventoryResource[] resources = Arrays.stream(cate.getResources())
                    .map(SdkDataConvertor::fromSdkResource)
                    .toArray(ConsoleInventoryResource[]::new);
            // Resources are converted in SDK order and not sorted, unlike categories and
            // properties.
            consoleInventoryResourceCategory.setResources(resources);
        }
        return consoleInventoryResourceCategory;
    }

    /**
     * Plain copy of name and value; a null prop throws NullPointerException.
     */
    public static ConsoleInventoryProperty fromSdkProperty(InventoryProperty prop) {
        ConsoleInventoryProperty consoleInventoryProperty = new ConsoleInventoryProperty();
        consoleInventoryProperty.setName(prop.getName());
        consoleInventoryProperty.setValue(prop.getValue());
        return consoleInventoryProperty;
    }

    public static ConsoleInventoryResource fromSdkResource(InventoryResource res) {
        ConsoleInventoryResource consoleInventoryResource = new ConsoleInventoryResource();
        // The identifying fields and the contains value are set directly; only the properties are
        // converted and sorted.
        consoleInventoryResource.setContains(res.getContains());
        consoleInventoryResource.setId(res.getId());
        consoleInventoryResource.setName(res.getName());
        consoleInventoryResource.setType(res.getType());
        consoleInventoryResource.setInstanceId(res.getInstanceId());
        if (res.getProperties() != null) {
            ConsoleInventoryProperty[] properties = Arrays.stream(res.getProperties())
                    .map(SdkDataConvertor::fromSdkProperty)
                    .toArray(ConsoleInventoryProperty[]::new);
            Arrays.sort(properties);
            consoleInventoryResource.setProperties(properties);
        }
        return consoleInventoryResource;
    }
}
