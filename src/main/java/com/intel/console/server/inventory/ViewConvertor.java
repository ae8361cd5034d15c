/*
 * Turns raw inventory from the DCM helper types into console view objects. For one node,
 * convertNodeInventory resolves each resource's contains ids into a tree and keeps only root
 * resources in each category. getResourcesInCategory and the recursive mergeProperties then
 * flatten each root's subtree into one property list with path-prefixed localized names. A shared
 * set records which resources were reached, so any that were not can be logged as loops.
 * translateName supplies every localized label from ConsoleResource, while convertGroupInventory
 * sums processor, memory and storage totals across nodes and setSupportResourceCounts counts how
 * many nodes report each category type.
 */
package com.intel.console.server.inventory;

import com.intel.console.server.bean.dataAccess.ConsoleInventory;
import com.intel.console.server.bean.dataAccess.ConsoleInventoryProperty;
import com.intel.console.server.bean.dataAccess.ConsoleInventoryResource;
import com.intel.console.server.bean.dataAccess.ConsoleInventoryResourceCategory;
import com.intel.console.server.bean.dataAccess.InventoryData;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.resource.ConsoleResource;
import com.intel.dcm.api.helpers.Inventory;
import com.intel.dcm.api.helpers.InventoryProperty;
import com.intel.dcm.api.helpers.InventoryResource;
import com.intel.dcm.api.helpers.InventoryResourceCategory;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

public class ViewConvertor {

    /**
     * Output property names for the summed totals built by convertGroupInventory; the input
     * lookups there match the same strings case-insensitively as literals.
     */
    private final static String PROP_TOTAL_MEM_CAPACITY = "TotalCapacityGiB";
    private final static String PROP_TOTAL_DRIVE_CAPACITY = "DiskTotalCapacityGB";
    public final static String PROP_PROCESSOR_COUNT = "ProcessorCount";

    /**
     * Mutates the input first: resources with a null or empty type take their category's type, so
     * later translations and display names use that type.
     */
    public static ConsoleInventory convertNodeInventory(Inventory inventory) {
        for (InventoryResourceCategory category : inventory.getResourceCategories()) {
            for (InventoryResource resource : category.getResources()) {
                if (resource.getType() == null
                        || resource.getType().isEmpty()) {
                    resource.setType(category.getType());
                }
            }
        }

        // Gathers the resources of all categories into one set; duplicates collapse according to
        // InventoryResource equality.
        Set<InventoryResource> allResources = Arrays
                .stream(inventory.getResourceCategories())
                .flatMap(rc -> Arrays.stream(rc.getResources()))
                .collect(Collectors.toSet());

        Set<String> resourceIdsBeingContained = allResources
                .stream()
                .filter(r -> r.getContains() != null)
                .flatMap(r -> Arrays.stream(r.getContains()))
                .collect(Collectors.toSet());
        // A root is any resource without an id, or one whose id no resource lists in contains;
        // only roots appear directly in a category, and everything else is reached through them.
        // Example: if A contains B and B contains C, only A is a root.
        Set<InventoryResource> rootResources = allResources
                .stream()
                .filter(r -> r.getId() == null || r.getId().isEmpty()
                        || !resourceIdsBeingContained.contains(r.getId()))
                .collect(Collectors.toSet());

        // Id lookup for following contains references; Collectors.toMap throws
        // IllegalStateException if two resources share an id, which aborts the whole conversion.
        Map<String, InventoryResource> resourceIdMap = allResources
                .stream()
                .filter(r -> r.getId() != null && !r.getId().isEmpty())
                .collect(Collectors.toMap(InventoryResource::getId, Function.identity()));

        List<ConsoleInventoryResourceCategory> newCategories =
                new LinkedList<>();
        // Filled by mergeProperties with every resource it visits, then compared with allResources
        // after all categories are built.
        Set<InventoryResource> resourcesInView = new HashSet<>();

        for (InventoryResourceCategory category : inventory.getResourceCategories()) {

            ConsoleInventoryResourceCategory newCategory = new ConsoleInventoryResourceCategory();
            List<InventoryResource> rootResourceInCategory = Arrays
                    .stream(category.getResources())
                    .filter(r -> rootResources.contains(r)).collect(Collectors.toList());

            // A category is shown only if it has properties of its own or at least one root
            // resource; one with no properties whose resources are all contained elsewhere is
            // dropped, and its resources surface under their containers' categories.
            if (category.getProperties() != null && category.getProperties().length > 0
                    || !rootResourceInCategory.isEmpty()) {
                newCategory.setName(translateName("INV", "CATE", category.getType()));

                if (category.getProperties() != null) {
                    ConsoleInventoryProperty[] newProperties =
                            Arrays.stream(category.getProperties()).map(p -> {
                                ConsoleInventoryProperty np =
                                        new ConsoleInventoryProperty();
                                np.setName(p.getName());
                                // Category property labels use INV_CATE_PROP with the category
                                // type in the middle, e.g. MEMORY and TotalCapacityGiB try
                                // INV_CATE_PROP_MEMORY_TOTALCAPACITYGIB before the * fallback.
                                np.setLocalizedName(translateName("INV_CATE_PROP", category.getType(), p.getName()));
                                np.setValue(p.getValue());
                                return np;
                            }).toArray(ConsoleInventoryProperty[]::new);
                    newCategory.setProperties(newProperties);
                }

                newCategory.setType(category.getType());

                List<ConsoleInventoryResource> resourcesInCategory = getResourcesInCategory(rootResourceInCategory,
                        resourcesInView, resourceIdMap);
                newCategory.setResources(resourcesInCategory
                        .toArray(new ConsoleInventoryResource[resourcesInCategory.size()]));
                newCategories.add(newCategory);
            }
        }

        // Resources never reached from any root end up here; that happens when every member of a
        // containment cycle is contained by another, e.g. A contains B and B contains A with
        // nothing else containing either, so neither is a root. They are only logged, not shown.
        if (!resourcesInView.containsAll(allResources)) {
            Set<InventoryResource> resourcesNotInView = new HashSet<>(allResources);
            resourcesNotInView.removeAll(resourcesInView);
            resourcesNotInView.forEach(r -> AppLogger.warn(String
                    .format("There is resource loop containing: id=%s, name=%s, type=%s",
                            r.getId(), r.getName(), r.getType())));
        }
        // Sorting runs after all categories are built, so categories, their properties and each
        // resource's properties appear in natural order, while resources keep their category
        // order.
        sortInvetoryData(newCategories);
        ConsoleInventory viewInventory = new ConsoleInventory();
        viewInventory.setResourceCategories(newCategories
                .toArray(new ConsoleInventoryResourceCategory[newCategories.size()]));

        viewInventory.setTimestamp(inventory.getTimeStamp());
        viewInventory.setIncomplete(inventory.getIncomplete());
        return viewInventory;
    }

    private static void sortInvetoryData(
                List<ConsoleInventoryResourceCategory> newCategories) {
        // A null comparator and Arrays.sort both use natural ordering, so
        // ConsoleInventoryResourceCategory and ConsoleInventoryProperty must implement Comparable
        // or a ClassCastException is thrown.
        newCategories.sort(null);
        for (ConsoleInventoryResourceCategory category : newCategories) {
            if (category.getProperties() != null) {
                Arrays.sort(category.getProperties());
            }
            if (category.getResources() != null) {
                for (ConsoleInventoryResource resource : category.getResources()) {
                    if (resource.getProperties() != null) {
                        Arrays.sort(resource.getProperties());
                    }
                }
            }
        }
    }

    /**
     * Builds one view resource per root, in the given order; each root's contained subtree is
     * flattened into its property list rather than appearing as separate resources.
     */
    private static List<ConsoleInventoryResource> getResourcesInCategory(
            List<InventoryResource> rootResourceInCategory,
            Set<InventoryResource> resourcesInView,
            Map<String, InventoryResource> resourceIdMap) {

        List<ConsoleInventoryResource> resourceList = new LinkedList<>();
        for (InventoryResource resource : rootResourceInCategory) {
            ConsoleInventoryResource newResource = new ConsoleInventoryResource();
            newResource.setId(resource.getId());
            newResource.setType(resource.getType());
            newResource.setInstanceId(resource.getInstanceId());
            // Stays empty when the instance id is null, because the NullPointerException is
            // swallowed, so the display name then ends in a space.
            String resourceIndex = "";
            try {
                // GPU resources are indexed by their id, others by the last word of the instance id
                if ("GPU".equals(resource.getType())) {
                    resourceIndex = resource.getId();
                } else {
                    // Without a space lastIndexOf returns -1, so the whole instance id is used;
                    // e.g. "CPU Socket 2" yields "2".
                    resourceIndex = resource.getInstanceId().substring(resource.getInstanceId().lastIndexOf(' ') + 1);
                }
            } catch (Exception e) {
                // ignore if index is invalid
            }
            // Display name is the translated type plus the index, e.g. "PROCESSOR 2" when the type
            // has no translation.
            newResource.setName(String.format("%s %s",
                    translateName("INV_RES", "TYPE", resource.getType()),
                    resourceIndex));
            List<ConsoleInventoryProperty> mergedProperties = new LinkedList<>();
            // The resource's own name leads the list as a Name property, ahead of all merged
            // properties.
            if (resource.getName() != null && !resource.getName().isEmpty()) {
                mergedProperties.add(new ConsoleInventoryProperty(ConsoleResource.getMessage("INV_PROP_NAME"), "Name",
                        resource.getName()));
            }
            // A fresh path set per root keeps cycle detection local to that walk, while
            // resourcesInView is shared across all roots and categories.
            mergeProperties(mergedProperties, resource, "", resourcesInView,
                    resourceIdMap, new HashSet<>());
            newResource.setProperties(mergedProperties
                    .toArray(
                            new ConsoleInventoryProperty[mergedProperties.size()]));
            resourceList.add(newResource);
        }
        return resourceList;
    }

    /**
     * Depth-first walk that appends this resource's properties and then, recursively, those of
     * each contained resource, with parentPath holding the slash-joined names of contained
     * resources below the root.
     */
    private static void mergeProperties(
            List<ConsoleInventoryProperty> mergedProperties,
            InventoryResource resource, String parentPath,
            Set<InventoryResource> resourcesInView,
            Map<String, InventoryResource> resourceIdMap,
            HashSet<InventoryResource> resourcesInDfsPath) {

        // Only resources on the current path count as a loop; because the resource is removed
        // again on exit, one reachable by two different paths is merged twice.
        if (resourcesInDfsPath.contains(resource)) {
            return; // found an resource loop, ignore
        }

        resourcesInDfsPath.add(resource);
        resourcesInView.add(resource);

        if (resource.getProperties() != null) {
            HashSet<String> propNames = new HashSet<>();
            for (InventoryProperty p : resource.getProperties()) {
                ConsoleInventoryProperty newProperty =
                        new ConsoleInventoryProperty();
                String translatedPropertyName = translateName("INV_PROP", resource.getType(), p.getName());
                // Deduplication is per resource and case-insensitive on the translated label, so
                // the first of two properties with the same label wins; a parent and a child may
                // both keep the same label, told apart by the path prefix.
                if (propNames.add(translatedPropertyName.toUpperCase(Locale.US))) {
                    String newName = parentPath.isEmpty()
                            ? translatedPropertyName :
                            parentPath + "/" + translatedPropertyName;
                    // Properties from contained resources are flagged as children and labelled
                    // with the path, e.g. an untranslated Size on a child named Disk1 becomes
                    // Disk1/Size, and Disk1/Part1/Size one level deeper.
                    newProperty.setChildProperty(!parentPath.isEmpty());
                    newProperty.setName(p.getName());
                    newProperty.setLocalizedName(newName);
                    newProperty.setValue(p.getValue());
                    mergedProperties.add(newProperty);
                }
            }
        }
        if (resource.getContains() != null) {
            for (String containedId : resource.getContains()) {
                InventoryResource containedResource =
                        resourceIdMap.get(containedId);
                // An id with no matching resource is skipped with a warning; the remaining
                // contained ids are still processed.
                if (containedResource != null) {
                    String newParentPath = parentPath.isEmpty()
                            ? containedResource.getName() :
                            parentPath + "/" + containedResource.getName();
                    mergeProperties(mergedProperties, containedResource,
                            newParentPath,
                            resourcesInView, resourceIdMap, resourcesInDfsPath);
                } else {
                    AppLogger
                            .warn(String.format(
                                    "Resource-id: '%s' not found. The parent resource is id=%s, name=%s, type=%s",
                                    containedId, resource.getId(),
                                    resource.getName(), resource.getType()));
                }
            }
        }

        // Removing on the way out restores the path set for the caller's next contained resource.
        resourcesInDfsPath.remove(resource);
    }

    /**
     * Looks up a localized label in two passes, first PREFIX_TYPE_NAME and then PREFIX_*_NAME as a
     * type-independent default, and returns the raw name if neither resolves. Example: (INV_PROP,
     * DIMM, Speed) tries INV_PROP_DIMM_SPEED, then INV_PROP_*_SPEED.
     */
    private static String translateName(
            String prefix, String type, String name) {
        for (int i = 0; i < 2; i++) {
            String sanitated_key = "";
            try {
                String key = String.join("_", prefix, type, name);
                // Characters other than letters, digits, underscore and asterisk are removed and
                // the key is uppercased with a fixed locale, so a name of "Clock Speed (MHz)"
                // contributes CLOCKSPEEDMHZ.
                sanitated_key = key.replaceAll("[^a-zA-Z0-9_\\*]", "").trim().toUpperCase(Locale.US);
                if (!sanitated_key.isEmpty()) {
                    String result = ConsoleResource.tryGetMessage(sanitated_key);
                    if (result != null) {
                        return result;
                    }
                }
            } catch (Exception e) {
                // ignore if sanitated key is not valid
            }
            type = "*";
        }
        AppLogger.debug(String.format("no translation for prefix=%s, type=%s, name=%s", prefix, type, name));
        return name;
    }

    /**
     * Sums three totals over every node inventory and returns exactly three categories, PROCESSOR,
     * MEMORY and STORAGE in that order, each with one property and no resources.
     */
    public static ConsoleInventory convertGroupInventory(Inventory[] inventory) {
        // A non-numeric value makes Integer.valueOf throw NumberFormatException out of this
        // method. Example: ProcessorCount values 2 and 4 on two nodes give 6.
        int processorCount = Arrays.stream(inventory)
                .flatMap(inv -> Arrays.stream(inv.getResourceCategories()))
                .filter(rc -> "PROCESSOR".equalsIgnoreCase(rc.getType()))
                .filter(rc -> Objects.nonNull(rc.getProperties()))
                .flatMap(rc -> Arrays.stream(rc.getProperties()))
                .filter(p -> "ProcessorCount".equalsIgnoreCase(p.getName()))
                .mapToInt(p -> Integer.valueOf(p.getValue()))
                .sum();

        // Example: TotalCapacityGiB values 64 and 32.5 give 96.5; when nothing matches, the sum is
        // 0 and String.valueOf writes it as "0.0".
        double memoryCapacityGiB = Arrays.stream(inventory)
                .flatMap(inv -> Arrays.stream(inv.getResourceCategories()))
                .filter(rc -> "MEMORY".equalsIgnoreCase(rc.getType()))
                .filter(rc -> Objects.nonNull(rc.getProperties()))
                .flatMap(rc -> Arrays.stream(rc.getProperties()))
                .filter(p -> "TotalCapacityGiB".equalsIgnoreCase(p.getName()))
                .mapToDouble(p -> Double.valueOf(p.getValue()))
                .sum();

        double storageCapacityGB = Arrays.stream(inventory)
                .flatMap(inv -> Arrays.stream(inv.getResourceCategories()))
                .filter(rc -> "STORAGE".equalsIgnoreCase(rc.getType()))
                .filter(rc -> Objects.nonNull(rc.getProperties()))
                .flatMap(rc -> Arrays.stream(rc.getProperties()))
                .filter(p -> "DiskTotalCapacityGB".equalsIgnoreCase(p.getName()))
                .mapToDouble(p -> Double.valueOf(p.getValue()))
                .sum();

        ConsoleInventoryResourceCategory[] categories = {new ConsoleInventoryResourceCategory(),
                new ConsoleInventoryResourceCategory(), new ConsoleInventoryResourceCategory()};

        categories[0].setType("PROCESSOR");
        categories[0].setProperties(new ConsoleInventoryProperty[] {
                new ConsoleInventoryProperty(PROP_PROCESSOR_COUNT, String.valueOf(processorCount)) });
        categories[1].setType("MEMORY");
        categories[1].setProperties(new ConsoleInventoryProperty[] {
                new ConsoleInventoryProperty(PROP_TOTAL_MEM_CAPACITY, String.valueOf(memoryCapacityGiB)) });
        categories[2].setType("STORAGE");
        categories[2].setProperties(new ConsoleInventoryProperty[] {
                new ConsoleInventoryProperty(PROP_TOTAL_DRIVE_CAPACITY, String.valueOf(storageCapacityGB)) });
        ConsoleInventory groupInventory = new ConsoleInventory();
        groupInventory.setResourceCategories(categories);

        return groupInventory;
    }

    /**
     * Counts nodes, not categories: an inventory counts once for a type if any of its categories
     * has that type, case-insensitively. Example: three inventories where one lacks STORAGE give a
     * storage count of 2.
     */
    public static void setSupportResourceCounts(InventoryData inventoryData, Inventory[] details) {
        long supportedProcessorDeviceCount = Arrays.stream(details)
                .filter(inv -> Arrays.stream(inv.getResourceCategories())
                        .anyMatch(rc -> "PROCESSOR".equalsIgnoreCase(rc.getType()))).count();

        long supportedMemoryDeviceCount = Arrays.stream(details)
                .filter(inv -> Arrays.stream(inv.getResourceCategories())
                        .anyMatch(rc -> "MEMORY".equalsIgnoreCase(rc.getType()))).count();

        long supportedStorageDeviceCount = Arrays.stream(details)
                .filter(inv -> Arrays.stream(inv.getResourceCategories())
                        .anyMatch(rc -> "STORAGE".equalsIgnoreCase(rc.getType()))).count();

        long supportedNicDeviceCount = Arrays.stream(details)
                .filter(inv -> Arrays.stream(inv.getResourceCategories())
                        .anyMatch(rc -> "NIC".equalsIgnoreCase(rc.getType()))).count();
        inventoryData.setSupportedProcessorDeviceCount((int) supportedProcessorDeviceCount);
        inventoryData.setSupportedMemoryDeviceCount((int) supportedMemoryDeviceCount);
        inventoryData.setSupportedStorageDeviceCount((int) supportedStorageDeviceCount);
        inventoryData.setSupportedNicDeviceCount((int) supportedNicDeviceCount);
    }
}
