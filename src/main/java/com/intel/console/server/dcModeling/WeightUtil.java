/*
 * Works out how much weight a datacenter entity carries and how much it can hold, from weight
 * fields stored in each entity's customized info. getStatistics is the entry point: an id of 0 or
 * -1 sums every entity of the given type, and any other id gets used weight from
 * calculateUsedWeight and capacity from calculateWeightCapacity. Used weight adds up enclosures,
 * nodes, the entity's own misc weight and, above rack level, racks. Capacity comes from a declared
 * value, or from the rack-height tables for racks, or else by summing child capacities down the
 * DATACENTER, ROOM, ROW, RACK chain.
 */
package com.intel.console.server.dcModeling;

import com.intel.console.server.dataAccess.DataAccessUtil;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.global.CustomizedInfo;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.helpers.EntityDetailedInfo;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.function.ToDoubleFunction;

public class WeightUtil{
    public static final String CI_WEIGHT = "weight";
    public static final String CI_MISC_WEIGHT = "miscweight";
    public static final String CI_WEIGHT_CAPACITY = "weightcap";
    /**
     * Each constant carries the customized-info key under which that weight value is stored and
     * read.
     */
    public enum WeightDataType {
        WEIGHT(CI_WEIGHT),
        MISC_WEIGHT(CI_MISC_WEIGHT),
        WEIGHT_CAPACITY(CI_WEIGHT_CAPACITY);

        final String customInfoField;
        WeightDataType(String customInfoField){
            this.customInfoField = customInfoField;
        }
    }

    /**
     * Mutable pair of used weight and capacity that getStatistics returns and the aggregate loop
     * sums.
     */
    public static class WeightStatistics {
        private double used;
        private double capacity;

        public WeightStatistics(double used, double capacity) {
            this.used = used;
            this.capacity = capacity;
        }

        public double getCapacity() {
            return capacity;
        }

        public void setCapacity(double capacity) {
            this.capacity = capacity;
        }

        public double getUsed() {
            return used;
        }

        public void setUsed(double used) {
            this.used = used;
        }
    }
    /**
     * Stores the value as Java's default double text, for example 12.0 becomes "12.0", which the
     * getters parse back with Double.parseDouble.
     */
    public static void setCustomInfo(CustomizedInfo ci, WeightDataType weightDataType, double value){
        ci.SetValue(weightDataType.customInfoField, ""+value);
    }

    // default rack weight capacity indexed by rack height
    private static final double DEFAULT_RACK_WEIGHT_CAPACITY_KG[] = {
            0,
            100, 100, 100, 100, 100, 100, 100, 200, 200, 200,
            300, 300, 300, 400, 400, 400, 500, 500, 500, 500,
            600, 600, 600, 700, 700, 700, 800, 800, 800, 900,
            900, 900, 900, 1000, 1000, 1000, 1100, 1100, 1100, 1200, 1200,
            1200, 1300, 1300, 1300, 1300, 1400, 1400
    };

    // given in pounds, converted to kilograms in the static initializer
    private static final double DEFAULT_RACK_WEIGHT_CAPACITY_LB[] = {
            0,
            200, 200, 200, 200, 200, 200, 300, 300, 400, 500,
            500, 600, 700, 700, 800, 900, 900, 1000, 1100, 1100,
            1200, 1300, 1400, 1400, 1500, 1600, 1600, 1700, 1800, 1800,
            1900, 2000, 2000, 2100, 2200, 2200, 2300, 2400, 2400, 2500,
            2600, 2600, 2700, 2800, 2800, 2900, 3000, 3000
    };

    /**
     * Returns -1 when nothing can be found, so callers can tell "no capacity" apart from a
     * declared 0.
     */
    public static double getWeightCapacity(EntityType entityType, CustomizedInfo ci, Property[] ps, String weightUnitConf) {
        double declaredCap = -1.0;

        String weightCapString = ci.GetValue(WeightDataType.WEIGHT_CAPACITY.customInfoField);
        // A declared value ends the lookup for every type except RACK; a rack with a declared
        // capacity of 0 or more still returns it through the final else.
        if(!weightCapString.isEmpty()){
            declaredCap = Double.parseDouble(weightCapString);
            if(entityType != EntityType.RACK ){
                return declaredCap;
            }else{
                // fall through to derive a default capacity for racks
            }
        }

        // derive a default capacity from the rack height if no valid capacity is declared
        if (declaredCap < 0 && entityType == EntityType.RACK) {
            // A rackType of "1" gets no default and returns -1, which the aggregating callers
            // treat as zero.
            String rackType = ci.GetValue("rackType");
            if("1".equals(rackType)){
                return -1;
            }
            // The rack height indexes the default table, so a non-numeric dimension throws
            // NumberFormatException out of this method.
            int dimension = Integer.parseInt(DcModel.getPropertyValue(EntityProperty.DIMENSION, ps));
            // With weightUnitConf "1" the pound-based table is used, whose entries the static
            // initializer has already divided by 2.204622622.
            double rackWeightCapacityList[] = "1".equals(weightUnitConf) ? DEFAULT_RACK_WEIGHT_CAPACITY_LB : DEFAULT_RACK_WEIGHT_CAPACITY_KG;
            // A height past the table's end uses its last entry, and a negative height gets entry
            // 0, which is 0; for example height 8 with the kilogram table returns 200.
            if (dimension >= 0) {
                return rackWeightCapacityList[Math.min(rackWeightCapacityList.length - 1, dimension)];
            } else {
                return rackWeightCapacityList[0];
            }
        } else
            return declaredCap;
    }

    /**
     * -1 marks a missing weight, so a declared weight of 0 is kept apart from an absent one.
     */
    public static double getWeight( CustomizedInfo ci) {
        String weightString = ci.GetValue(WeightDataType.WEIGHT.customInfoField);
        return weightString.isEmpty() ? -1 : Double.parseDouble(weightString);
    }

    public static double getMiscWeight( CustomizedInfo ci) {
        String weightString = ci.GetValue(WeightDataType.MISC_WEIGHT.customInfoField);
        return weightString.isEmpty() ? -1 : Double.parseDouble(weightString);
    }

    /**
     * Ids 0 and -1 mean "all entities of this type": each one is computed on its own, and only
     * positive used and capacity values are added, so a -1 capacity counts as 0.
     */
    public static WeightStatistics getStatistics(int entityId, EntityType entityType) throws ConsoleStubException {
        if(entityId == 0 || entityId == -1){
            double used = 0, capacity = 0;
            for(int dcId : DcmStub.enumerateEntities(entityId, entityType)){
                WeightStatistics dcStatistics = getStatistics(dcId, entityType);
                used += (dcStatistics.getUsed() > 0 ? dcStatistics.getUsed() : 0);
                capacity += (dcStatistics.getCapacity() > 0 ? dcStatistics.getCapacity() : 0);
            }
            return new WeightStatistics(used, capacity);
        }else{
            // Loads the entity's properties and the configured weight unit, then hands off to the
            // four-argument overload.
            return getStatistics(entityId, entityType, DcmStub.getEntityProperties(entityId), DataAccessUtil.getWeightUnitConf());
        }
    }

    public static WeightStatistics getStatistics(int entityId, EntityType entityType, Property[] entityProperty, String weightUnitConf) throws ConsoleStubException {
        // Nodes and enclosures report zero used weight and zero capacity.
        if(entityType == EntityType.NODE || entityType == EntityType.ENCLOSURE){
            return new WeightStatistics(0, 0);
        }else {
            // calculateWeightCapacity fetches the entity's properties again, so entityProperty is
            // used only for the used weight.
            return new WeightStatistics(calculateUsedWeight(entityId, entityType, entityProperty), calculateWeightCapacity(entityId, entityType, weightUnitConf));
        }
    }

    /**
     * Example: a rack with nodes of 20 and 30 and a misc weight of 5 yields 55; the rack's own
     * weight field is never added here.
     */
    private static double calculateUsedWeight(int entityId, EntityType entityType, Property[] entityProperty) throws ConsoleStubException {
        double used = 0;
        //enclosure weight
        EntityDetailedInfo[] entityInfo = DcmStub.getEntityPropertyRecursively(entityId, EntityType.ENCLOSURE, EntityProperty.CUSTOMIZED_INFO);
        // Enclosures and nodes are fetched recursively under the entity, so all of them are
        // counted at any depth.
        used += Arrays.stream(entityInfo).mapToDouble(entityDetailInfo2WeightMapper(EntityType.ENCLOSURE, WeightDataType.WEIGHT)).sum();
        //node weight
        entityInfo = DcmStub.getEntityPropertyRecursively(entityId, EntityType.NODE, EntityProperty.CUSTOMIZED_INFO);
        used += Arrays.stream(entityInfo).mapToDouble(entityDetailInfo2WeightMapper(EntityType.NODE, WeightDataType.WEIGHT)).sum();

        //misc weight of the entity itself
        CustomizedInfo ci = new CustomizedInfo(DcModel.getPropertyValue(EntityProperty.CUSTOMIZED_INFO, entityProperty));
        double miscWeight = WeightUtil.getMiscWeight(ci);
        // A missing misc weight is -1, and this check keeps it out of the sum.
        if(miscWeight > 0){
            used += miscWeight;
        }

        // Only levels above rack add rack weights, using both the weight and the misc weight of
        // each rack found recursively.
        if (entityType == EntityType.DATACENTER ||
                entityType == EntityType.ROOM ||
                entityType == EntityType.ROW) {
            //rack weight
            entityInfo = DcmStub.getEntityPropertyRecursively(entityId, EntityType.RACK, EntityProperty.CUSTOMIZED_INFO);
            used += Arrays.stream(entityInfo).mapToDouble(entityDetailInfo2WeightMapper(EntityType.RACK, WeightDataType.WEIGHT)).sum();
            //rack misc weight
            used += Arrays.stream(entityInfo).mapToDouble(entityDetailInfo2WeightMapper(EntityType.RACK, WeightDataType.MISC_WEIGHT)).sum();
        }
        return used;
    }
    /**
     * Builds a per-entity extractor of one weight field; missing or negative values count as 0,
     * and non-numeric text throws out of the stream sum.
     */
    private static ToDoubleFunction<EntityDetailedInfo> entityDetailInfo2WeightMapper(EntityType entityType, WeightDataType weightDataType){
        return entityDetailedInfo -> {
            String customInfoString = DcModel.getPropertyValue(EntityProperty.CUSTOMIZED_INFO, entityDetailedInfo.getEntityProperty());
            CustomizedInfo customInfo;
            // Customized info of nodes and enclosures is parsed with its own pair of separator
            // characters, and other types use the default constructor.
            if (entityType == EntityType.NODE || entityType == EntityType.ENCLOSURE) {
                customInfo = new CustomizedInfo(customInfoString,"\u28ff","\u2800");
            } else{
                customInfo = new CustomizedInfo(customInfoString);
            }
            String weightString = customInfo.GetValue(weightDataType.customInfoField);
            if (weightString != null && !weightString.isEmpty()) {
                double weight = Double.parseDouble(weightString);
                return Math.max(0, weight);
            } else {
                return 0;
            }
        };
    }

    /**
     * Any exception is logged and turned into -1, which a parent's sum then skips because it adds
     * only positive child capacities.
     */
    private static double calculateWeightCapacity(int entityId, EntityType entityType, String weightUnitConf) {
        try {
            Property[] ps = DcmStub.getEntityProperties(entityId);
            CustomizedInfo ci = new CustomizedInfo(DcModel.getPropertyValue(EntityProperty.CUSTOMIZED_INFO, ps));
            double weightCap = WeightUtil.getWeightCapacity(entityType, ci, ps, weightUnitConf);

            // A rack always returns its own value, even -1; any other entity with a declared
            // capacity of 0 or more returns that value.
            if (entityType == EntityType.RACK || weightCap >= 0) {
                return weightCap;
            } else {
                double capacity = 0;
                LinkedList<EntityType> subEntityTypes = new LinkedList<>();
                // Each level descends only to its direct child type, and the recursion reaches
                // racks through rooms and rows; an unknown type gets 0.
                switch (entityType) {
                case DATACENTER:
                    subEntityTypes.add(EntityType.ROOM);
                    break;
                case ROOM:
                    subEntityTypes.add(EntityType.ROW);
                    break;
                case ROW:
                    subEntityTypes.add(EntityType.RACK);
                    break;
                default:
                    return 0;
                }
                for (EntityType subGroupType : subEntityTypes) {
                    for (int subGroupId : DcmStub.enumerateEntities(entityId, subGroupType)) {
                        double subGroupCapacity = calculateWeightCapacity(subGroupId, subGroupType, weightUnitConf);
                        // Example: a row with no declared capacity and racks of 1400, -1 and 200
                        // returns 1600.
                        if (subGroupCapacity > 0) {
                            capacity += subGroupCapacity;
                        }
                    }
                }
                return capacity;
            }
        } catch (Exception e) {
            AppLogger.error( "Error in calculating entity weight capacity", e);
            return -1;
        }
    }

    public static double convertGrams2Pounds(long gram) {
        // Example: 1000 grams gives about 2.2046 pounds.
        return gram * 0.002204622622;
    }
    static {
        // Runs once when the class loads, after the array is filled, so each entry changes in
        // place; for example 200 becomes about 90.72.
        for(int i = 0; i< DEFAULT_RACK_WEIGHT_CAPACITY_LB.length; ++i){
            DEFAULT_RACK_WEIGHT_CAPACITY_LB[i] /= 2.204622622;
        }
    }

}
