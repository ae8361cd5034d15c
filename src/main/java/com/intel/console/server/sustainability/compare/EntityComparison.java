/*
 * Builds one comparison record per entity a user has selected, holding device counts, utilization,
 * inlet temperature, energy, emission and derived ratios over that entity's saved time range.
 * getSelectedEntityEnergy walks the selections in the order the database returns them, resolves
 * each name and device type, aligns the time window, then fills counts through setCountValue. That
 * method either derives counts from the device type, taking the processor count from the
 * inventory, or queries node-count metrics when no type is known. Ratios are stored as longs
 * scaled by 100000, and a ConsoleStubException for one entity leaves it out while the loop goes
 * on.
 */
package com.intel.console.server.sustainability.compare;

import com.intel.console.server.bean.dataAccess.EntityEngeryData;
import com.intel.console.server.bean.dataAccess.GetTrendingMetricsResponseITEfficiency;
import com.intel.console.server.bean.sustainability.CompareEntityData;
import com.intel.console.server.dataAccess.DataAccess;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.dcModeling.DcModel;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.global.DeviceType;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.infrastructure.resource.ConsoleResource;
import com.intel.console.server.util.AlignedTimeInfo;
import com.intel.console.server.util.DataUtil;
import com.intel.dcm.api.constants.MetricType;
import com.intel.dcm.api.constants.QueryType;
import com.intel.dcm.api.helpers.Inventory;
import com.intel.dcm.api.helpers.InventoryResourceCategory;
import com.intel.dcm.api.helpers.PtData;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class EntityComparison {
	public static EntityEngeryData[] getSelectedEntityEnergy(int userId, String  timeType) throws ConsoleStubException, ConsoleDbException {
		List<EntityEngeryData> ret = new LinkedList<>();
		List<CompareEntityData> allSelectedEntities = DatabaseAccess.getInstance().getSelectedEntitySortedByTime(userId);
		for(CompareEntityData entity:allSelectedEntities) {
			try {
				int entityId = entity.getEntityId();
				String entityName;
				String deviceType;
				// Entity -4 stands for all data centers, so it has no properties to fetch; its
				// null device type sends setCountValue to the metric-based counts.
				if(entityId==-4) {
					entityName=ConsoleResource.getMessage("Dashboard_All_Datacenters");
					deviceType = null;
				}else {
					Property[] entityProp = DcmStub.getEntityProperties(entityId);
					entityName=DcModel.getPropertyValue(EntityProperty.NAME,entityProp);
					deviceType=DcModel.getPropertyValue(EntityProperty.DEVICE_TYPE,entityProp);
				}
				// A missing or empty saved range is aligned as "1hour", but the record keeps the
				// saved value as it was.
				String timeTypeDB = entity.getTimeRange();
				if(timeTypeDB == null || timeTypeDB.isEmpty()) {
					timeTypeDB = "1hour";
				}
				AlignedTimeInfo alignTimeInfo = DataUtil.getAlignedTimeInfo(true, timeTypeDB,1, null, null);
				
				// When the range cannot be aligned, the entity still appears with its name and
				// null begin and end, but with no metrics.
				if (alignTimeInfo == null) {
					ret.add(new EntityEngeryData(entityId, entityName, null, null));
					continue;
				}
				
				EntityEngeryData one = new EntityEngeryData(entityId,entityName,alignTimeInfo.alignedBegin,alignTimeInfo.alignedEnd);
				one.setTimeRange(entity.getTimeRange());
				setCountValue(entityId, alignTimeInfo, one, deviceType);
				
				PtData data=DataUtil.getMetricData(entityId, MetricType.DEVICE_AVG_UTILIZATION, alignTimeInfo);
				one.setDeviceAvgUtilization(data.getValue64());
				
				data=DataUtil.getQueryData(entityId, QueryType.AVG_INLET_TEMP, alignTimeInfo);
				one.setDeviceAvgTemperature(data.getValue64());
	
				List<GetTrendingMetricsResponseITEfficiency> itEfficiencyList = DataAccess.getTrendingMetricsITEfficiency(entityId, alignTimeInfo);
				// Only a list of exactly three entries is used, and its third entry supplies both
				// efficiency values; any other size leaves them unset.
				if(itEfficiencyList != null && itEfficiencyList.size()==3) {
					long value=itEfficiencyList.get(2).getEnergy();
					one.setItEnergyEfficiency(value);
					value=itEfficiencyList.get(2).getEmission();
					one.setItCarbonEfficiency(value);
				}
				
				data=DataUtil.getMetricData(entityId, MetricType.ACTUAL_IT_EQPMNT_ENERGY, alignTimeInfo);
				one.setTotalItEnergy(data.getValue64());
				
				data=DataUtil.getMetricData(entityId, MetricType.ACTUAL_TOTAL_ENERGY, alignTimeInfo);
				one.setTotalEnergy(data.getValue64());
				
				data=DataUtil.getMetricData(entityId, MetricType.CARBON_EMISSION, alignTimeInfo);
				one.setTotalCarbonEmission(data.getValue64());
	
				data = DataUtil.getMetricData(entityId, MetricType.ACTUAL_RENEWABLE_IT_EQPMNT_ENERGY, alignTimeInfo);
				long renewableEnergy = data.getValue64();
				// Negative values mean missing data, and requiring positive IT energy avoids
				// dividing by zero; 250 renewable over 1000 IT is 0.25, stored as 25000.
				if(renewableEnergy>=0 && one.getTotalItEnergy()>0) {
					one.setRenewableEnergyPercentage((long) (1.0 * renewableEnergy / one.getTotalItEnergy() * 100000));
				}
				
				// Total 1500 over IT 1000 gives a PUE of 1.5, stored as 150000; the cast truncates
				// any further digits.
				if(one.getTotalEnergy()>=0 && one.getTotalItEnergy()>0) {
					double pue = 1.0 * one.getTotalEnergy() / one.getTotalItEnergy();
					one.setPowerUsageEffectiveness((long)(pue*100000));
				}
				
				// Emission 400 over IT energy 1000 gives a CUE of 0.4, stored as 40000.
				if(one.getTotalCarbonEmission()>=0 && one.getTotalItEnergy()>0) {
					double cue = 1.0 * one.getTotalCarbonEmission() / one.getTotalItEnergy();
					one.setCarbonUsageEffectiveness((long)(cue*100000));
				}
	
				ret.add(one);
			}catch(ConsoleStubException e) {
				// tolerate a failed query for one selected entity so that the others still return.
				e.printStackTrace();
				AppLogger.warn("getSelectedEntityEnergy met exception:"+e.getMessage(), e);
			}
		}
		return ret.toArray(new EntityEngeryData[ret.size()]);
	}

	private static void setCountValue(int entityId, AlignedTimeInfo alignTimeInfo, EntityEngeryData one, String deviceType) throws ConsoleStubException {
		
		// With no device type the counts come from aggregate node metrics instead of from the
		// type.
		if(deviceType==null || deviceType.length()==0) {
			setCountValueEx2(entityId, alignTimeInfo, one);
			return;
		}
		
		// Every count starts at zero, while processor count starts at -1 and changes only in the
		// server, blade, chassis and enclosure branches; types with no case keep these defaults.
		one.setServerCount(0);
		one.setProcessorCount(-1);
		one.setChassisCount(0);
		one.setNetworkDeviceCount(0);
		one.setStorgaeDeivceCount(0);
		one.setUpsCount(0);
		one.setPduCount(0);
		one.setCduCount(0);
		
		DeviceType type = DeviceType.getEnumType(deviceType);
		switch(type) {
		case Server:
		case Blade:
			one.setServerCount(1);
			one.setProcessorCount(getDeviceProcessorCount(entityId));
			break;
		// Chassis and Enclosure read the processor count and then fall through so they also count
		// as one chassis, whereas Unmanaged_chassis only sets the chassis count.
		case Chassis:
		case Enclosure:
			one.setProcessorCount(getDeviceProcessorCount(entityId));
		case Unmanaged_chassis:
			one.setChassisCount(1);
			break;
		case Network_device:
		case Unmanaged_network_device:
            one.setNetworkDeviceCount(1);
            break;
		case Storage_device:
		case Unmanaged_storage_device:
            one.setStorgaeDeivceCount(1);
            break;
		case Unmanaged_server:
			one.setServerCount(1);
			break;
		case UPS:
			one.setUpsCount(1);
			break;
		case PDU:
			one.setPduCount(1);
			break;
		case CDU:
			one.setCduCount(1);
			break;
		}
		
		
	}

	private static void setCountValueEx2(int entityId, AlignedTimeInfo alignTimeInfo, EntityEngeryData one) throws ConsoleStubException {
		// Each count is an aggregate metric for the entity over the same aligned window as the
		// energy figures.
		PtData data=DataUtil.getMetricData(entityId, MetricType.NODE_SERVER_COUNT, alignTimeInfo, false);
		one.setServerCount(data.getValue64());
		
		data=DataUtil.getMetricData(entityId, MetricType.NODE_PROCESSOR_COUNT, alignTimeInfo, false);
		one.setProcessorCount(data.getValue64());
		
		data=DataUtil.getMetricData(entityId, MetricType.NODE_CHASSIS_COUNT, alignTimeInfo, false);
		one.setChassisCount(data.getValue64());
		
		data=DataUtil.getMetricData(entityId, MetricType.NODE_NETWORK_DEVICE_COUNT, alignTimeInfo, false);
		one.setNetworkDeviceCount(data.getValue64());
		
		data=DataUtil.getMetricData(entityId, MetricType.NODE_STORAGE_DEVICE_COUNT, alignTimeInfo, false);
		one.setStorgaeDeivceCount(data.getValue64());
		
		data=DataUtil.getMetricData(entityId, MetricType.NODE_UPS_COUNT, alignTimeInfo, false);
		one.setUpsCount(data.getValue64());
		
		data=DataUtil.getMetricData(entityId, MetricType.NODE_PDU_COUNT, alignTimeInfo, false);
		one.setPduCount(data.getValue64());
		
		data=DataUtil.getMetricData(entityId, MetricType.NODE_CDU_COUNT, alignTimeInfo, false);
		one.setCduCount(data.getValue64());
	}

	/**
	 * Counts the "model" properties of processor resources in the first category whose type is
	 * "processor". A missing inventory or category gives 0, and -1 is returned only when something
	 * throws, since every Throwable is swallowed.
	 */
	private static long getDeviceProcessorCount(int entityId) {
		int processCount=-1;
		try {
		    ArrayList<String> cpuBrands = new ArrayList<String>();
			Inventory[] inventory = DcmStub.getEntityInventory(new int[] {entityId});
			// Only a result holding exactly one non-null inventory entry is read; anything else
			// leaves the list empty.
			if(inventory!=null && inventory.length==1 && inventory[0] != null) {
				InventoryResourceCategory catagory = Arrays.stream(inventory[0].getResourceCategories()).filter(c -> c.getType().equalsIgnoreCase("processor")).findFirst().orElse(null);
				if (catagory != null) {
						Arrays.stream(catagory.getResources()).filter(r -> r.getType().equalsIgnoreCase("processor")).forEach(r -> Arrays.stream(r.getProperties()).filter(p -> p.getName().equalsIgnoreCase("model")).forEach(p -> cpuBrands.add(p.getValue())));
                }
			}
			processCount = cpuBrands.size();
		}catch(Throwable e) {
			
		}
		return processCount;
	}
}
