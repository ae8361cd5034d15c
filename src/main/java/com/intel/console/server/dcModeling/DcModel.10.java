package com.intel.console.server.dcModeling;

import com.intel.console.server.bean.dcModel.AddEditGroupInfo;
import com.intel.console.server.bean.dcModel.RoomPositionData;
import com.intel.console.server.bean.setting.CarbonEmissionFactorConfig;
import com.intel.console.server.dataAccess.DataAccessUtil;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.global.CustomizedInfo;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.sustainability.SustainabilityHandler;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;

import java.io.IOException;
import java.util.HashSet;

/**
 * Builds the data for the add/edit group dialog from entity properties, the database configuration
 * and customized info.
 */
public class DcModel
{
    /**
     * All getEntityProperties calls in this class run while holding this lock, so only one such
     * call runs at a time.
     */
    protected static Object memoryLock = new Object();

    /**
     * With one id, the fields are filled from that entity's properties. With several ids, a field
     * gets a value only where all of them share it, and -1 otherwise. An empty array fills neither
     * branch and returns only the ids with -1 weights.
     */
    public static AddEditGroupInfo getGroupEditInfo(int[] ids) throws
    ConsoleStubException
    {

        AddEditGroupInfo info = new AddEditGroupInfo();
        info.setId(ids);

        // The value -1 marks a weight as unknown or not shared. It stays -1 when the properties
        // are null, when no CUSTOMIZED_INFO is present, or when a multi-selection disagrees.
        info.setWeight(-1.0);
        info.setMiscWeight(-1.0);
        info.setWeightCapacity(-1.0);

        String weightUnitConf = DataAccessUtil.getWeightUnitConf();

        // The CEF config is loaded only when a single entity is selected.
        if (ids.length == 1)
        {

            CarbonEmissionFactorConfig cef = SustainabilityHandler.loadSingleCefConfig(ids);
            info.setCefConfig(cef);

            Property[] ps = null;
            int id = ids[0];

            synchronized (memoryLock)
            {
                ps = DcmStub.getEntityProperties(id);
            }

            // With no properties, the result still carries the CEF config and the -1 weights.
            if (ps == null)
            {
                return info;
            }

            for (Property p : ps)
            {
                switch (p.getName())
                {
                    case NAME:
                        info.setName(p.getValue());
                        break;
                    case DESCRIPTION:
                        info.setDescription(p.getValue());
                        break;
                    case ENTITY_TYPE:
                        // The type is compared case-insensitively. The grid position comes from
                        // the first rack returned for this single id.
                        if (p.getValue().equalsIgnoreCase("Rack"))
                        {
                            try
                            {
                                RoomPositionData pos =
                                        DatabaseAccess.getInstance()
                                                      .getRoomRackPosition(new int[]{id});
                                // If the result holds no racks, indexing throws an unchecked
                                // exception that these catch blocks do not handle.
                                info.setGridRow(pos.getRacks()[0].getY());
                                info.setGridCol(pos.getRacks()[0].getX());
                                info.setRackDir(pos.getRacks()[0].getDir());
                            }
                            catch (ConsoleDbException e)
                            {
                                e.printStackTrace();
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                            }
                        }
                        else if (p.getValue().equalsIgnoreCase("ROOM"))
                        {
                            try
                            {

                                // The room origin is stored as a configuration entry keyed by the
                                // room id, for example room_12_origin for id 12.
                                String conf = "room_" + id + "_origin";
                                String originValue = DatabaseAccess.getInstance()
                                                                   .getConfiguration(0, conf);

                                if (originValue != null)
                                {
                                    // If the stored value is not a number, parseInt throws and the
                                    // catch block below logs the failure.
                                    info.setOriginPos(Integer.parseInt(originValue));
                                }
                            }
                            catch (Exception e)
                            {
                                AppLogger.error(
                                        "fail to get room origin with id:  " + id
                                                + " with exception: "
                                                + e.getMessage());

                            }
                        }
                        else if (p.getValue().equalsIgnoreCase("ROW"))
                        {
                            try
                            {

                                CustomizedInfo
                                        rowCustomInfo =
                                        new CustomizedInfo(
                                                DcmStub.getEntityProperty(
                                                        id, EntityProperty.CUSTOMIZED_INFO));
                                String
                                        orientation =
                                        rowCustomInfo.GetValue("ORIENTATION");

                                // An empty or missing orientation gives 0.
                                info.setRowOrientation((orientation != null
                                                        && orientation != "")
                                                       ? Integer.parseInt(
                                                               orientation) : 0);

                            }
                            catch (Exception e)
                            {
                                AppLogger.error(
                                        "fail to get room origin with id:  " + id
                                                + " with exception: "
                                                + e.getMessage());

                            }
                        }

                        break;
                    case CUSTOMIZED_INFO:
                        CustomizedInfo ci = new CustomizedInfo(p.getValue());
                        String
                                pueString =
                                ci.GetValue("pue");
                        if (pueString != "")
                        {
                            info.setPue(
                                    Double.parseDouble(
                                            ci.GetValue("pue")));
                        }
                        String
                                rackType =
                                ci.GetValue("rackType");
                        if (rackType != "")
                        {
                            info.setRackType(Integer.parseInt(rackType));
                        }

                        String
                                slotOrder =
                                ci.GetValue("slotOrder");
                        if (slotOrder != "")
                        {
                            info.setSlotOrder(Integer.parseInt(slotOrder));
                        }
                        else
                        {
                            // With no slotOrder stored, the slot order defaults to 0.
                            info.setSlotOrder(0);
                        }

                        // The entity type is looked up in the whole property array rather than
                        // taken from an earlier case, so this works in any property order.
                        // EntityType.valueOf is case-sensitive and throws IllegalArgumentException
                        // if the stored text is not exactly a constant name.
                        EntityType
                                entityType =
                                EntityType.valueOf(
                                        getPropertyValue(EntityProperty.ENTITY_TYPE, ps));

                        info.setWeight(
                                WeightUtil.getWeight(ci));
                        info.setMiscWeight(
                                WeightUtil.getMiscWeight(ci));
                        info.setWeightCapacity(
                                WeightUtil.getWeightCapacity(entityType, ci, ps, weightUnitConf));

                        String ownId = ci.GetValue("ownerid");
                        // The tenant owner is set only when ownerid holds text, and the text must
                        // parse as an int.
                        if (!ownId.isEmpty()) {
                            info.setTenantOwnerId(Integer.parseInt(ownId));
                            info.setHasTenantOwner(true);
                        }

                        // The electricity rate is read only for a DATACENTER entity.
                        if (entityType == EntityType.DATACENTER) {
                            String
                                    electricityRateString =
                                    ci.GetValue("electricityRate");
                            if (electricityRateString != "")
                            {
                                info.setElectricityRate(Double.parseDouble(
                                        electricityRateString));
                            }
                        }

                        break;
                    case DIMENSION:
                        info.setSpace(Integer.parseInt(p.getValue()));
                        break;
                    case PDU_PWR_LIMIT:
                        info.setPower(Integer.parseInt(p.getValue()));
                        break;
                    case PDU_PWR_AS_IT_EQPMNT_PWR:
                        // Only "False", in any letter case, gives 0. Every other value, including
                        // an empty one, gives 1.
                        info.setUsePduPwr(p.getValue().equalsIgnoreCase("False") ? 0 : 1);
                        break;
                    default:
                        break;
                }
            }

        }
        else if (ids.length > 1)
        {

            // -1 means the selected entities do not share one value
            int allRoomOrigin = -1;
            int allRowOrientation = -1;
            int allRackSlotOrder = -1;

            // Each flag turns true once a mismatch is found, which stops further comparison for
            // that field.
            boolean gotRoomOrigin = false;
            boolean gotRowOrientation = false;
            boolean gotRackSlotOrder = false;

            int rackType = 0;

            HashSet<Double> weights = new HashSet<>();
            HashSet<Double> weightCaps = new HashSet<>();
            HashSet<Double> miscWeights = new HashSet<>();

            for (Integer id : ids)
            {
                Property[] ps = null;

                synchronized (memoryLock)
                {
                    ps = DcmStub.getEntityProperties(id);
                }

                // Every id is expected to have an ENTITY_TYPE property. Entities that are neither
                // room, row nor rack do not change any shared value.
                String entityType = getPropertyValue(EntityProperty.ENTITY_TYPE, ps);

                CustomizedInfo customInfo = null;
                // CustomizedInfo is built only for rows and racks. The ROW and RACK branches below
                // reuse this object instead of reading the property again.
                if (entityType.equalsIgnoreCase(EntityType.ROW.name()) || entityType
                        .equalsIgnoreCase(EntityType.RACK.name()))
                {
                    EntityType parsedType = EntityType.valueOf(entityType);
                    customInfo = new CustomizedInfo(
                            getPropertyValue(EntityProperty.CUSTOMIZED_INFO, ps));

                    weights.add(WeightUtil.getWeight(customInfo));
                    weightCaps.add(WeightUtil.getWeightCapacity(parsedType, customInfo, ps, weightUnitConf));
                    miscWeights.add(WeightUtil.getMiscWeight(customInfo));
                }

                if (entityType.equalsIgnoreCase(EntityType.ROOM.name()) && !gotRoomOrigin)
                {
                    try
                    {

                        String conf = "room_" + id + "_origin";
                        String originValue = DatabaseAccess.getInstance().getConfiguration(0, conf);

                        int
                                curValue =
                                (originValue != null
                                 && originValue
                                        .length() > 0) ? Integer
                                        .parseInt(originValue) : 0;

                        // The first value read becomes the shared value. A later mismatch resets
                        // it to -1 and sets the flag, so no more rooms are checked. For example,
                        // origins 2, 2, 3 give 2, then 2, then -1.
                        if (allRoomOrigin == -1)
                        {
                            allRoomOrigin = curValue;
                        }
                        else if (allRoomOrigin != curValue)
                        {
                            allRoomOrigin = -1;
                            gotRoomOrigin = true;
                        }
                    }
                    catch (Exception e)
                    {
                        AppLogger.error("fail to get room origin with id:  " + id
                                        + " with exception: "
                                        + e.getMessage());

                    }
                }
                else if (entityType.equalsIgnoreCase(EntityType.ROW.name()) && !gotRowOrientation)
                {
                    try
                    {

                        CustomizedInfo rowCustomInfo = customInfo;
                        String
                                orientation =
                                rowCustomInfo.GetValue("ORIENTATION");

                        // A missing orientation counts as 0, so it can match rows whose
                        // orientation is 0.
                        int
                                orientationValue =
                                (orientation != null
                                 && orientation
                                        .length() > 0) ? Integer.parseInt(
                                        orientation) : 0;
                        if (allRowOrientation == -1)
                        {
                            allRowOrientation = orientationValue;
                        }
                        else if (allRowOrientation != orientationValue)
                        {
                            allRowOrientation = -1;
                            gotRowOrientation = true;
                        }

                    }
                    catch (Exception e)
                    {
                        AppLogger.error(
                                "fail to get room origin with id:  " + id
                                        + " with exception: "
                                        + e.getMessage());

                    }
                }
                else if (entityType.equalsIgnoreCase(EntityType.RACK.name()))
                {
                    try
                    {

                        CustomizedInfo rackCustomInfo = customInfo;
                        String
                                rackTypeString =
                                rackCustomInfo
                                        .GetValue("rackType");

                        int
                                rackTypeValue =
                                (rackTypeString != "") ? Integer.parseInt(rackTypeString) : 0;

                        // The result is 1 if any selected rack has rackType 1. Otherwise it stays
                        // 0, whatever other values the racks hold.
                        if (rackTypeValue == 1)
                        {
                            rackType = rackTypeValue;
                        }

                        if (!gotRackSlotOrder)
                        {
                            String
                                    slotOrderStr =
                                    rackCustomInfo.GetValue("slotOrder");
                            // A missing slot order counts as 0 when compared.
                            int
                                    slotOrderValue =
                                    (slotOrderStr
                                     != null && slotOrderStr.length() > 0) ? Integer.parseInt(
                                            slotOrderStr) : 0;
                            if (allRackSlotOrder == -1)
                            {
                                allRackSlotOrder = slotOrderValue;
                            }
                            else if (allRackSlotOrder != slotOrderValue)
                            {
                                allRackSlotOrder = -1;
                                gotRackSlotOrder = true;
                            }
                        }

                    }
                    catch (Exception e)
                    {
                        AppLogger.error("fail to get rack info of id:  " + id
                                        + " with exception: "
                                        + e.getMessage());
                    }
                }

            }

            // A set of size 1 means every row or rack gave the same value. For example, weights
            // 10.0 and 10.0 give {10.0}, which is used. Weights 10.0 and 12.0 give two entries, so
            // the -1 set at the start stays. If no row or rack was selected, the set is empty and
            // the -1 also stays.
            if (weights.size() == 1)
            {
                info.setWeight(weights.iterator().next());
            }

            if (weightCaps.size() == 1)
            {
                info.setWeightCapacity(weightCaps.iterator().next());
            }

            if (miscWeights.size() == 1)
            {
                info.setMiscWeight(miscWeights.iterator().next());
            }

            // These values are -1 when the entities disagree or when none of that type was
            // selected.
            info.setOriginPos(allRoomOrigin);
            info.setRowOrientation(allRowOrientation);
            info.setRackType(rackType);
            info.setSlotOrder(allRackSlotOrder);
        }
        return info;
    }

}
