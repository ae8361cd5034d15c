/*
 * Supplies three helpers for the inventory manager. One is a single-use iterator that fetches
 * inventory for long id lists in fixed-size batches. Another tests for the processor, memory and
 * storage category types kept in group views, and the third merges per-CPU telemetry into each
 * inventory's processor category. The batch iterator pads failed or null SDK results, so each
 * returned array has one entry per requested id. attachCpuTelemetry mutates the given Inventory
 * objects in place; InventoryManager calls it before conversion so the merged values reach the
 * view.
 */
package com.intel.console.server.inventory;

import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.dcm.api.helpers.Inventory;
import com.intel.dcm.api.helpers.InventoryProperty;
import com.intel.dcm.api.helpers.InventoryResource;
import com.intel.dcm.api.helpers.InventoryResourceCategory;
import com.intel.dcm.api.helpers.ServerCPUTelemetry;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.ListUtils;

public class Utils {


    /**
     * Information of iterating over multiple batches of nodes in an group
     */
    private static class BatchInventoryIterator implements Iterable<Inventory[]>, Iterator<Inventory[]> {
        /**
         * Upper bound on ids per SDK call when the caller passes a non-positive batch size.
         */
        private final static int DEFAULT_BATCH_SIZE = 2000;

        /**
         * Remaining batches; each call to next removes the head, so the iterator is consumed as it
         * runs.
         */
        private final LinkedList<List<Integer>> batchIds;
        private final boolean isRealtime;
        private final List<String> categoryTypes;

        @Override
        public Iterator<Inventory[]> iterator() {
            // Returns itself, so the Iterable can be walked only once; a second for-each over the
            // same object sees no batches.
            return this;
        }

        @Override
        public boolean hasNext() {
            return !batchIds.isEmpty();
        }

        @Override
        public Inventory[] next() {
            Inventory[] subInventories;

            // Example: 4500 ids at the default size form batches of 2000, 2000 and 500, so hasNext
            // is true three times.
            List<Integer> entityIds = batchIds.pollFirst();
            if (entityIds == null || entityIds.size() == 0) {
                // With no batches left, pollFirst gives null and this returns null instead of
                // throwing NoSuchElementException.
                return null;
            }

            int[] subNodeIdsArray = entityIds.stream().mapToInt(i -> i).toArray();
            subInventories = null;
            try {
                // Realtime requests ignore categoryTypes and fetch full inventory. Otherwise a
                // null categoryTypes means full stored inventory, and a list asks for only those
                // categories.
                if (this.isRealtime) {
                    subInventories = DcmStub.getRealtimeEntityInventory(subNodeIdsArray);
                } else if (categoryTypes == null) {
                    subInventories = DcmStub.getEntityInventory(subNodeIdsArray);
                } else {
                    subInventories = DcmStub.getPartialEntityInventory(subNodeIdsArray, categoryTypes);
                }
            } catch (ConsoleStubException e) {
                // A stub failure is logged and the batch falls back to placeholders, so one
                // failing batch does not stop the later ones.
                AppLogger.warn("Error in getting entity inventory from DCM SDK", e);
            }
            // on a failed call every entity gets an empty inventory below
            if (subInventories == null) {
                subInventories = new Inventory[subNodeIdsArray.length];
            }
            AppLogger.debug(String.format("SDK returned inventory array size (%d) with entity id size (%d)",
                    subInventories.length, subNodeIdsArray.length));

            // the batch iterator returned value, each item correspond to input entity id,
            // but null could be possible
            for (int i = 0; i < subNodeIdsArray.length; ++i) {
                // Each placeholder gets the id at the same index of subNodeIdsArray, the epoch
                // date and no categories.
                if (subInventories[i] == null) {
                    subInventories[i] = new Inventory(subNodeIdsArray[i], new Date(0), new InventoryResourceCategory[0]);
                }
            }

            return subInventories;
        }

        /**
         * Constructor of the BatchInventoryIterator
         * @param allEntityIds inventory entity ids to be iterated over
         * @param isRealtime whether the request is for realtime inventory or not
         * @param categoryTypes the types of inventory category to be requested (null for all which is the default)
         * @param batchSize size of each Inventory array returned, the default batch size is used when batchSize <= 0
         */
        public BatchInventoryIterator(List<Integer> allEntityIds, boolean isRealtime, List<String> categoryTypes,
                                      int batchSize) {

            // allEntityIds can be null, in which case there is an iterator with no elements
            this.batchIds = allEntityIds != null ?
                    new LinkedList(ListUtils.partition(allEntityIds, batchSize <= 0? DEFAULT_BATCH_SIZE: batchSize)):
                    new LinkedList<List<Integer>>();
            this.isRealtime = isRealtime;
            this.categoryTypes = categoryTypes;
        }
    }

    /**
     * Matches the upper-case type names case-sensitively, unlike attachCpuTelemetry, which looks
     * up the processor category ignoring case; a null category is excluded.
     */
    static boolean isGroupResourceCategory(InventoryResourceCategory rc) {
        if (rc == null) {
            return false;
        }
        switch(rc.getType()) {
            case "PROCESSOR":
            case "MEMORY":
            case "STORAGE":
                return true;
        }

        return false;
    }

    /**
     * Telemetry keys in this set are left out when CPU metrics are merged into inventory
     * properties.
     */
    private static final HashSet<String> IgnoredPccTelemetries  = new HashSet(Arrays.asList("averagePower", "averageUtilization"));

    /**
     * Attach PCC CPU metrics to each of the inventory array
     */
    static void attachCpuTelemetry(Inventory[] details, boolean isRealtime) {
        for (Inventory inventory : details) {
            // Any exception from the telemetry call counts as no telemetry, so a failure on one
            // node skips only that node.
            ServerCPUTelemetry cpuTelemetry = null;
            try {
                if (isRealtime) {
                    cpuTelemetry = DcmStub.getRealtimeCPUTelemetryData(inventory.getEntityId());
                } else {
                    cpuTelemetry = DcmStub.getLatestCPUTelemetryData(inventory.getEntityId());
                }
            } catch (Exception ex) {
                cpuTelemetry = null;
            }


            // skip nodes without CPU telemetry or without resource categories
            if (cpuTelemetry == null || cpuTelemetry.getCpuList() == null
                    || cpuTelemetry.getCpuList().length <= 0 || inventory.getResourceCategories() == null) {
                continue;
            }

            // Takes the first category whose type equals PROCESSOR ignoring case; if there is
            // none, a blank one with empty resources and properties is appended to the inventory's
            // categories.
            InventoryResourceCategory processorCategory = Arrays.stream(inventory.getResourceCategories())
                    .filter(rc -> ("PROCESSOR".equalsIgnoreCase(rc.getType())))
                    .findFirst()
                    .orElse(null);
            if (processorCategory == null) {
                processorCategory = new InventoryResourceCategory();
                processorCategory.setType("PROCESSOR");
                processorCategory.setName("");
                processorCategory.setResources(new InventoryResource[0]);
                processorCategory.setProperties(new InventoryProperty[0]);
                List<InventoryResourceCategory> newCategories = new LinkedList(
                        Arrays.asList(inventory.getResourceCategories()));
                newCategories.add(processorCategory);
                inventory.setResourceCategories(
                        newCategories.toArray(new InventoryResourceCategory[newCategories.size()]));
            }
            // A null resource array is replaced with an empty one so the stream and the copy below
            // can run.
            if (processorCategory.getResources() == null) {
                processorCategory.setResources(new InventoryResource[0]);
            }
            // Only resources typed Processor, in any case, are paired with telemetry, by position:
            // the i-th such resource gets the i-th CPU's metrics.
            InventoryResource[] cpuResources = Arrays.stream(processorCategory.getResources())
                    .filter(r -> "Processor".equalsIgnoreCase(r.getType()))
                    .toArray(InventoryResource[]::new);
            // Example: two Processor resources and telemetry for three CPUs give totalCpu 3.
            int totalCpu = Math.max(cpuResources.length, cpuTelemetry.getCpuList().length);
            // ProcessorCount is written only when properties is an empty array, as on a newly
            // created category; a null or non-empty array is left alone.
            if (processorCategory.getProperties() != null && processorCategory.getProperties().length == 0) {
                // If properties are empty, bootstrap them with the processor count
                processorCategory.setProperties(new InventoryProperty[]{
                    new InventoryProperty("ProcessorCount", "" + totalCpu),

                });
            }

            List<InventoryResource> pccOnlyResources = new LinkedList<>();
            // Each kept telemetry key k becomes a property named pcc_k, placed after the
            // resource's existing properties.
            for (int i = 0; i < cpuTelemetry.getCpuList().length; ++i) {
                InventoryProperty[] resourceProps = (i < cpuResources.length &&
                        cpuResources[i].getProperties() != null) ?
                        cpuResources[i].getProperties() :
                        new InventoryProperty[0];
                InventoryProperty[] telemetryProps;
                if (cpuTelemetry.getCpuList()[i].getTelemetryList() != null) {
                    telemetryProps = cpuTelemetry.getCpuList()[i].getTelemetryList().entrySet().stream()
                            .filter(kv -> !IgnoredPccTelemetries.contains(kv.getKey()))
                            .map(kv -> new InventoryProperty("pcc_" + kv.getKey(), kv.getValue()))
                            .toArray(InventoryProperty[]::new);
                } else {
                    telemetryProps = new InventoryProperty[0];
                }
                InventoryProperty[] combinedProps = Stream.concat(Arrays.stream(resourceProps),
                        Arrays.stream(telemetryProps))
                        .toArray(InventoryProperty[]::new);

                // In the example above, CPUs 0 and 1 update the existing resources, and CPU 2
                // becomes a new unnamed Processor resource.
                if (i < cpuResources.length) {
                    cpuResources[i].setProperties(combinedProps);
                } else {
                    InventoryResource pccCpuResource = new InventoryResource();
                    pccCpuResource.setProperties(combinedProps);
                    pccCpuResource.setName("");
                    pccCpuResource.setType("Processor");
                    pccOnlyResources.add(pccCpuResource);
                }
            }
            if (!pccOnlyResources.isEmpty()) {
                // New telemetry-only resources go after all existing resources, including
                // non-Processor ones, whose order is kept.
                InventoryResource[] allResources = Arrays.copyOf(processorCategory.getResources(),
                        processorCategory.getResources().length + pccOnlyResources.size());
                int i = processorCategory.getResources().length;
                for (InventoryResource pccResource : pccOnlyResources) {
                    allResources[i++] = pccResource;
                }
                processorCategory.setResources(allResources);
            }

        }
    }

    /**
     * Return an iterable over batches of inventory arrays of the default batch size
     */
    public static Iterable<Inventory[]> getInventoryInBatches(List<Integer> allEntityIds,
                                                              boolean isRealtime,
                                                              List<String> categoryTypes) {
        // Passing -1 makes the iterator constructor use DEFAULT_BATCH_SIZE.
        return new BatchInventoryIterator(allEntityIds, isRealtime, categoryTypes, -1);
    }

    public static Iterable<Inventory[]> getInventoryInBatches(List<Integer> allEntityIds,
                                                              boolean isRealtime) {
        // A null categoryTypes requests full inventory.
        return getInventoryInBatches(allEntityIds, isRealtime, null);
    }

    public static Iterable<Inventory[]> getInventoryInBatches(int[] allEntityIds, boolean isRealtime) {
        // A null array is passed on as a null list, which gives an iterator with no batches.
        List<Integer> list = allEntityIds != null ? Arrays.stream(allEntityIds).boxed().collect(Collectors.toList()) : null;
        return getInventoryInBatches(list, isRealtime);
    }

    public static Iterable<Inventory[]> getInventoryInBatches(int[] allEntityIds,
                                                              boolean isRealtime,
                                                              List<String> categoryTypes) {
        List<Integer> list = allEntityIds != null ? Arrays.stream(allEntityIds).boxed().collect(Collectors.toList()) : null;
        return getInventoryInBatches(list, isRealtime, categoryTypes);
    }
}
