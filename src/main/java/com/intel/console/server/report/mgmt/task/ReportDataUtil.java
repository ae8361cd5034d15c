/*
 * Builds the per-entity rows behind report sections and the trending data they rely on. Entities
 * come either from scope entity ids, walked by hierarchy type, or from a device search built from
 * scope attributes when no ids are given. Each entity is then given a PDU phase, a windowed metric
 * value, a latest reading or capacity utilisation. The rows are collected in a map keyed by entity
 * id, so an entity reached through overlapping scopes appears once. They are then filtered and
 * sorted through CriteriaObjHandler. Metric values come from getEntityOneMetricData, which first
 * computes an aligned time window with getAlignedTimeInfo and then queries DcmStub once per data
 * type.
 */
package com.intel.console.server.report.mgmt.task;

import com.intel.console.server.bean.CriteriaDescriptor;
import com.intel.console.server.bean.FilterDescriptor;
import com.intel.console.server.bean.JobBaseResponse;
import com.intel.console.server.bean.JobResponse;
import com.intel.console.server.bean.SortDescriptor;
import com.intel.console.server.bean.dataAccess.GetTrendingDataRequestData;
import com.intel.console.server.bean.dataAccess.GetTrendingDataResponseData;
import com.intel.console.server.bean.dataAccess.TrendingData;
import com.intel.console.server.bean.dcModel.Device;
import com.intel.console.server.bean.dcModel.DeviceCustomSearchReq;
import com.intel.console.server.bean.dcModel.DeviceSearchReqEx;
import com.intel.console.server.bean.report.ReportPara;
import com.intel.console.server.bean.report.ReportScopeAttribute;
import com.intel.console.server.bean.report.ReportSection;
import com.intel.console.server.dataAccess.DataAccessUtil;
import com.intel.console.server.dcModeling.DcModel;
import com.intel.console.server.dcModeling.WeightUtil;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.global.DeviceType;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.infrastructure.datamanagement.CriteriaObjHandler;
import com.intel.console.server.infrastructure.resource.ConsoleResource;
import com.intel.console.server.report.base.ReportUtil;
import com.intel.console.server.report.mgmt.bean.ReportEntityData;
import com.intel.console.server.report.mgmt.bean.ReportGroupUtilization;
import com.intel.console.server.report.mgmt.bean.ReportMetricData;
import com.intel.console.server.sustainability.CUECalculator;
import com.intel.console.server.sustainability.RenewableEnergyHelper;
import com.intel.dcm.api.constants.AggregationLevel;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.constants.MetricType;
import com.intel.dcm.api.constants.QueryType;
import com.intel.dcm.api.helpers.EntityDetailedInfo;
import com.intel.dcm.api.helpers.EnumerationData;
import com.intel.dcm.api.helpers.GroupUtilization;
import com.intel.dcm.api.helpers.PtData;
import com.intel.dcm.api.helpers.RawPtData;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;
import java.util.TimeZone;

/**
 * All members are static and hold no state between calls, so callers use the class without an
 * instance.
 */
public class ReportDataUtil {
	
	

	/**
	 * Returns PDUs in scope with their phase number, keeps only the requested phase when one is
	 * set, and sorts them by name.
	 */
	public static ReportEntityData[] getPduPhaseData(ReportSection section, ReportPara paraObj) throws ConsoleStubException, ConsoleDbException {
		HashMap<Integer, ReportEntityData> retMap=new HashMap<Integer, ReportEntityData>();
		
		int[] parentIds=paraObj.getScopeEntityIds();
		int num=-1;
		if(parentIds!=null){
			for(int parentId:parentIds){
				ReportEntityData[] all= getAllEntities(parentId,"PDU");
				for(ReportEntityData one:all){
					// Reset for every PDU so a failed read does not carry over the previous PDU's
					// phase.
					num=-1;
					String value=null;
					try{
						// A non-numeric value throws NumberFormatException, which the Throwable
						// catch absorbs, so the phase stays -1.
						value=DcmStub.getEntityProperty(one.getEntityId(), EntityProperty.PHASE_NUM);
						if(value!=null && value.length()>0){
							num=Integer.parseInt(value);
						}
					}catch(Throwable t){
						// phase stays -1 when it cannot be read
					}
					one.setPduPhase(num);
					// Keyed by entity id, so a PDU found under two scope ids is kept once and the
					// later object replaces the earlier one.
					retMap.put(one.getEntityId(), one);
				}
			}
		}else{
			// Scope attributes are used only when no scope ids are given; the search returns an
			// empty array on any failure.
			ReportScopeAttribute[] scopeAttributes = paraObj.getScopeAttributes();
			ReportEntityData[] all = getAllEntitiesByScopeAttributes(scopeAttributes);
			
			for(ReportEntityData one:all){
				num = -1;
				String value = null;
				try {
					value = DcmStub.getEntityProperty(one.getEntityId(), EntityProperty.PHASE_NUM);
					if (value != null && value.length() > 0) {
						num = Integer.parseInt(value);
					}
				} catch (Throwable t) {
					// phase stays -1 when it cannot be read
				}
				one.setPduPhase(num);
				retMap.put(one.getEntityId(), one);
			}
		}
		// The phase key maps to 1 or 3 and anything else maps to -1; a value of 0 or less adds no
		// phase filter.
		int pduPhaseFilter=getPduPhaseStr2Int(paraObj.getPduPhase());
		// HashMap iteration order is unspecified, so the sort in the next call is the only
		// ordering the result has.
		ReportEntityData[] rets= retMap.values().toArray(new ReportEntityData[0]);
		return getEntityDataSortByEntityNameAndPduPhase(rets,pduPhaseFilter);
		
	}

	/**
	 * Gathers entities with their windowed metric value, keeps those whose value64 is at least the
	 * threshold, and sorts them highest first.
	 */
	public static ReportEntityData[] getEntityDataByThreshold(EntityType type, ReportSection section, ReportPara paraObj) throws ConsoleStubException, ConsoleDbException, ConsoleSecurityException {
		HashMap<Integer, ReportEntityData> retMap=new HashMap<Integer, ReportEntityData>();
		
		int[] parentIds=paraObj.getScopeEntityIds();
		if(parentIds!=null){
			for(int parentId:parentIds){
				ReportEntityData[] all= getAllEntities(parentId, type.name());
				
					// Entities without any data point are left out of retMap inside
					// handleMetricData.
					handleMetricData(section, paraObj, all, retMap);
				
			}
		}else{
			ReportScopeAttribute[] scopeAttributes = paraObj.getScopeAttributes();
			ReportEntityData[] all = getAllEntitiesByScopeAttributes(scopeAttributes);
			handleMetricData(section, paraObj, all, retMap);
			
		}
		ReportEntityData[] rets= retMap.values().toArray(new ReportEntityData[0]);
		// Calls the private overload below that takes the threshold and the rows.
		return getEntityDataByThreshold(paraObj.getThreshold(), rets);
	}

	/**
	 * Turns each scope attribute into one custom search condition, with the other search fields
	 * fixed, and wraps every matching device as a row. Any Throwable, such as a null attribute
	 * array, an unparsable date or a failed search, is logged and gives an empty array, so callers
	 * see no entities instead of an error.
	 */
	private static ReportEntityData[] getAllEntitiesByScopeAttributes(ReportScopeAttribute[] scopeAttributes) {
		try {
			DeviceSearchReqEx reqData = new DeviceSearchReqEx();

			reqData.setAdSearchHealthStatus("All");
			reqData.setCapability("");
			reqData.setCommunicationStatus("All");
			reqData.setDashboard(0);
			reqData.setEpr("all");
			reqData.setFirmwareVersionContainString("");
			reqData.setFirmwareVersionType("None");
			reqData.setInHierarchy("All");
			reqData.setLogicalGroupId(-1);
			reqData.setMonitoringStatus("All");
			reqData.setPowerStatus("All");
			reqData.setWarrantyDays(-1);
				
			// Conditions line up with attributes by index; a null array fails here and ends in the
			// catch with an empty result.
			DeviceCustomSearchReq[] customConditions = new DeviceCustomSearchReq[scopeAttributes.length];
			reqData.setCustomConditions(customConditions);
		   for(int i=0;i<scopeAttributes.length;i++){
				customConditions[i] = new DeviceCustomSearchReq();
				//id
				customConditions[i].setAttrId(scopeAttributes[i].getId());
				//type
				customConditions[i].setType(scopeAttributes[i].getType());
				//value
				customConditions[i].setValue(scopeAttributes[i].getValue());
				// Report operator keys are turned into search operators by convertOP.
				customConditions[i].setSelectedOperator(convertOP(scopeAttributes[i].getOperator()));
				customConditions[i].setEnd(null);
				customConditions[i].setEndSelected(false);
				customConditions[i].setStart(null);
				customConditions[i].setStartSelected(false);
			   // For a date attribute the value must be in year-month-day form; a ParseException
			   // aborts the whole search and gives the empty result.
			   if ("Date".equalsIgnoreCase(customConditions[i].getType())) {
					// A new formatter per use avoids sharing a SimpleDateFormat, which is not
					// thread-safe.
					SimpleDateFormat customAttrDateFormat = new SimpleDateFormat("yyyy-MM-dd");
					Date deviceValue = customAttrDateFormat.parse(scopeAttributes[i].getValue());
					customConditions[i].setStart(deviceValue);
			   }
			}
			
			Device[] devices = DcModel.getDeviceList(-1, reqData, -1, false);
			ReportEntityData[] ret = new ReportEntityData[devices.length];
			for (int i = 0; i < devices.length; i++) {
				// Devices with no full group get one from their location, so the row built next
				// carries a location.
				if(devices[i].getFullGroup()==null||devices[i].getFullGroup().length()==0){
					devices[i].setFullGroup(DcModel.getEntityFullLocation(devices[i].getDeviceId()));
				}
				ret[i] = new ReportEntityData(devices[i]);
			}
			
			return ret;
		} catch (Throwable t) {
			t.printStackTrace();
			AppLogger.error("Failed to getAllEntitiesByScopeAttributes with t="+t, t);
			return new ReportEntityData[0];
		}
	}

	/**
	 * The two scope operator keys map to "=" and "<>". Any other key is looked up as a resource
	 * message. A null operator throws NullPointerException.
	 */
	public static String convertOP(String reportOp) {
		if (reportOp.equalsIgnoreCase("report_section_scope_attributes_contains")) {
			return "=";
		} else if (reportOp.equalsIgnoreCase("report_section_scope_attributes_notcontains")) {
			return "<>";
		} else {
			return ConsoleResource.getMessage(reportOp);
		}
	}
	
	/**
	 * For each entity, reads the first point of its trending data over the report's time range.
	 * Entities with no point are skipped and never added to retMap. For the carbon emission
	 * template it also adds CUE for datacenter or room scope, and the renewable ratio for
	 * datacenter scope only. Both are computed over the metric's aligned window.
	 */
	private static void handleMetricData(ReportSection section, ReportPara paraObj, ReportEntityData[] all, HashMap<Integer, ReportEntityData> retMap) throws ConsoleStubException, ConsoleDbException, ConsoleSecurityException {
		for(ReportEntityData one:all){
			ReportMetricData metricData=getEntityMetricData(one.getEntityId(), section, paraObj);
			if(metricData!=null){
				PtData ptData=metricData.getPtData();
				// Only the first point of the first series is used; the window's whole length is
				// passed as the query step, so this point covers the window.
				one.setTime(ptData.getTime());
				one.setValue64(ptData.getValue64());
				if (section.getTemplate().equals("report_st_carbon_emission")) {
					// The entity type here is the scope key string, such as "hierarchy_room", not
					// an EntityType name.
					boolean isShowCUE = paraObj.getEntityType().equals("hierarchy_datacenter") || paraObj.getEntityType().equals("hierarchy_room");
					if (isShowCUE) {
						double cue = new CUECalculator().calcCue(ptData.getEntityId(), metricData.getAlignedBegin(), metricData.getAlignedEnd());
						one.setCue(cue);
					}
					boolean isShowRenewableEnergy = paraObj.getEntityType().equals("hierarchy_datacenter");
					if (isShowRenewableEnergy) {
						double renewableEnergyRatio = new RenewableEnergyHelper().getRenewableRatio(ptData.getEntityId(), metricData.getAlignedBegin(), metricData.getAlignedEnd());
						one.setRenewableEnergyRatio(renewableEnergyRatio);
					}
				}
				retMap.put(one.getEntityId(), one);
			}
		}
	}

	/**
	 * Same gathering as the threshold report but without a filter; rows are sorted by value64 in
	 * the direction given by the sort key.
	 */
	public static ReportEntityData[] getEntityDataByAvg(EntityType type, ReportSection section, ReportPara paraObj) throws ConsoleStubException, ConsoleDbException, ConsoleSecurityException {
		HashMap<Integer, ReportEntityData> retMap=new HashMap<Integer, ReportEntityData>();
		
		int[] parentIds=paraObj.getScopeEntityIds();
	
		if(parentIds!=null){
			for(int parentId:parentIds){
				ReportEntityData[] all= getAllEntities(parentId, type.name());
				handleMetricData(section, paraObj, all, retMap);
		
			}
		}else{
			ReportScopeAttribute[] scopeAttributes = paraObj.getScopeAttributes();
			ReportEntityData[] all = getAllEntitiesByScopeAttributes(scopeAttributes);
			handleMetricData(section, paraObj, all, retMap);
			
		}
		ReportEntityData[] rets= retMap.values().toArray(new ReportEntityData[0]);
		return getEntityDataSortByValue(rets, paraObj.getSort());
	}

	/**
	 * Uses each entity's latest raw reading instead of a windowed value, and drops entities for
	 * which no reading is returned.
	 */
	public static ReportEntityData[] getEntityDataByLatest(EntityType type, ReportSection section, ReportPara paraObj) throws ConsoleStubException, ConsoleDbException {
		HashMap<Integer, ReportEntityData> retMap=new HashMap<Integer, ReportEntityData>();
		
		int[] parentIds=paraObj.getScopeEntityIds();
	
		if(parentIds!=null){
			for(int parentId:parentIds){
				ReportEntityData[] all= getAllEntities(parentId, type.name());
				for(ReportEntityData one:all){
					RawPtData ptData=getEntityMetricDataLatest(one.getEntityId(), section, paraObj);
					if(ptData!=null){
						one.setTime(ptData.getTime());
						one.setValue64(ptData.getValue());
						retMap.put(one.getEntityId(), one);
					}
				}
			}
		}else{
			ReportScopeAttribute[] scopeAttributes = paraObj.getScopeAttributes();
			ReportEntityData[] all = getAllEntitiesByScopeAttributes(scopeAttributes);
			for(ReportEntityData one:all){
				RawPtData ptData=getEntityMetricDataLatest(one.getEntityId(), section, paraObj);
				if(ptData!=null){
					one.setTime(ptData.getTime());
					one.setValue64(ptData.getValue());
					retMap.put(one.getEntityId(), one);
				}
			}
		}
		ReportEntityData[] rets= retMap.values().toArray(new ReportEntityData[0]);
		return getEntityDataSortByValue(rets, paraObj.getSort());
	}

	/**
	 * Unlike the other gatherers this one reads only scope entity ids and has no scope attribute
	 * path, so the ids must be non-null.
	 */
	public static ReportEntityData[] getEntityDataForCapacity(EntityType type, ReportSection section, ReportPara paraObj) throws ConsoleStubException, ConsoleDbException {
		HashMap<Integer, ReportEntityData> retMap=new HashMap<Integer, ReportEntityData>();
		
		int[] parentIds=paraObj.getScopeEntityIds();
	
		for(int parentId:parentIds){
			ReportEntityData[] all= getAllEntities(parentId, type.name());
			HashMap<Integer, ReportEntityData> tmp = getEntityCapacityData(all,type,paraObj);
			retMap.putAll(tmp);
		}
		// An empty map returns at once without going through the sort.
		if(retMap.size()==0){
			return new ReportEntityData[0];
		}
		ReportEntityData[] rets= retMap.values().toArray(new ReportEntityData[0]);
		return getEntityDataSortByValue(rets, paraObj.getSort());
	}

	/**
	 * Fills each row with its capacity figures and places a utilisation ratio times 10000 in
	 * value64, so 0.4567 becomes 4567. A null type or "power" selects power, "space" selects
	 * space, and any other type selects weight. When capacity is zero the ratio is NaN, and the
	 * cast to long turns NaN into 0.
	 */
	private static HashMap<Integer, ReportEntityData> getEntityCapacityData(ReportEntityData[] input, EntityType type, ReportPara paraObj) throws ConsoleStubException {
		// Read once per call so every row in the batch shares the same unit label.
		String weightUnit = getWeightUnit();
		HashMap<Integer, ReportEntityData> ret = new HashMap<Integer, ReportEntityData>();
		
		String capacityType = paraObj.getCapacityType();
		
		for(int i=0;i<input.length;i++)
		{
			// The input rows are updated in place and the same objects go into the returned map.
			int key = input[i].getEntityId();
			ReportGroupUtilization value = getEntityCapacityDataForOne(key,paraObj);
			input[i].setCapacityData(value);
			input[i].setWeightUnit(weightUnit);
			ret.put(key, input[i]);
			
			// Example: capacityType "space" with spaceUtilization 0.25 stores 2500; capacityType
			// "rack" falls to weight.
			if(capacityType!=null && !capacityType.equalsIgnoreCase("power")){
					if(capacityType.equalsIgnoreCase("space")){
						input[i].setValue64((long)(value.getSpaceUtilization() * 10000));
					}else{
						input[i].setValue64((long)(value.getWeightUtilization() * 10000));
					}
			}else{
				//power (or default when no capacity type is given)
				input[i].setValue64((long)(value.getPowerUtilization() * 10000));
			}
		}
		return ret;
	}

	/**
	 * The configuration value "1" selects pounds; any other value, null included, keeps kilograms.
	 */
	public static String getWeightUnit() {
		String weightUnit = "kg";
		String weightUnitConf = DataAccessUtil.getWeightUnitConf();
		if ("1".equals(weightUnitConf)) {
			weightUnit = "lb";
		}
		return weightUnit;
	}
	
	/**
	 * Computes used over capacity for power, space and weight, or NaN when capacity is not
	 * positive. Weight used and capacity are converted to the configured unit for display, while
	 * the ratio uses the raw statistics, whose units cancel.
	 */
	private static ReportGroupUtilization getEntityCapacityDataForOne(int entityId, ReportPara paraObj) throws ConsoleStubException
	{
		Property[] entityProp = DcmStub.getEntityProperties(entityId);
		// A missing type property gives "", and valueOf then throws IllegalArgumentException.
		EntityType entityType = EntityType.valueOf(getPropertyValue(EntityProperty.ENTITY_TYPE, entityProp));
		GroupUtilization gu = DcmStub.aggregateGroupUtilization(entityId);
		WeightUtil.WeightStatistics ws = WeightUtil.getStatistics(entityId, entityType, entityProp, DataAccessUtil.getWeightUnitConf());
		ReportGroupUtilization ret = new ReportGroupUtilization();
		
		ret.setPowerCapacity(gu.getPowerCapacity());
		ret.setPowerUsed(gu.getPowerUsed());
		// The casts make the division floating point: 300 used of 1200 capacity gives 0.25 rather
		// than 0.
		double powerUtilization = (gu.getPowerCapacity() > 0) ? (double)gu.getPowerUsed() / (double)gu.getPowerCapacity() : Double.NaN;
		ret.setPowerUtilization(powerUtilization);
		ret.setSpaceCapacity(gu.getSpaceCapacity());
		ret.setSpaceUsed(gu.getSpaceUsed());
		double spaceUtilization = (gu.getSpaceCapacity() > 0) ? (double)gu.getSpaceUsed() / gu.getSpaceCapacity() : Double.NaN;
		ret.setSpaceUtilization(spaceUtilization);
		ret.setWeightCapacity(DataAccessUtil.getWeightByUnitEx(ws.getCapacity()));
		ret.setWeightUsed(DataAccessUtil.getWeightByUnitEx(ws.getUsed()));
		double weightUtilization = (ws.getCapacity() > 0) ? ws.getUsed() / ws.getCapacity() : Double.NaN;
		ret.setWeightUtilization(weightUtilization);
		
		return ret;
	}

	
	/**
	 * Builds criteria with an optional equality filter on pduPhase and an ascending sort on
	 * entityName. If the handler's response is not a JobResponse, the input comes back unfiltered
	 * and unsorted.
	 */
	private static ReportEntityData[] getEntityDataSortByEntityNameAndPduPhase(ReportEntityData[] rets, int pduPhase) {
		CriteriaDescriptor criteria = new CriteriaDescriptor();
		
		ArrayList<FilterDescriptor> filters=new ArrayList<FilterDescriptor>();
		
		if(pduPhase>0){
			FilterDescriptor filterObj1 = new FilterDescriptor();
			filterObj1.setField("pduPhase");
			filterObj1.setOp("=");
			// The target is passed as text, for example "3".
			filterObj1.setOpTarget(new String[]{""+pduPhase});
			filters.add(filterObj1);
		}
		criteria.setFilterObj(filters.toArray(new FilterDescriptor[0]));

		ArrayList<SortDescriptor> sorts=new ArrayList<SortDescriptor>();
		SortDescriptor sortObj = new SortDescriptor();
		sortObj.setField("entityName");
		sortObj.setOrder(1);
		sorts.add(sortObj);
		criteria.setSortObj(sorts.toArray(new SortDescriptor[0]));
		JobBaseResponse baseRep = CriteriaObjHandler.handleCriteriaObj(ReportEntityData.class, rets, criteria);
		
		JobResponse jobResponse = null;
		// This fallback skips both the filter and the sort, so callers may get rows of every phase
		// in map order.
		if(!(baseRep instanceof JobResponse)) {
			return rets;
		}
		jobResponse = (JobResponse)baseRep;
		ReportEntityData[]  datas = (ReportEntityData[])jobResponse.getResponseObj();
		return datas;
	}

	/**
	 * Keeps rows whose value64 is at least the threshold and sorts them descending. If the
	 * handler's response is not a JobResponse, the input is returned unfiltered.
	 */
	private static ReportEntityData[] getEntityDataByThreshold(int threshold, ReportEntityData[] rets) {
		CriteriaDescriptor criteria = new CriteriaDescriptor();
		
		// filter
		ArrayList<FilterDescriptor> filters=new ArrayList<FilterDescriptor>();
		FilterDescriptor filterObj1 = new FilterDescriptor();
		filterObj1.setField("value64");
		filterObj1.setOp(">=");
		filterObj1.setOpTarget(new String[]{""+threshold});
		filters.add(filterObj1);
		criteria.setFilterObj(filters.toArray(new FilterDescriptor[0]));
		
		ArrayList<SortDescriptor> sorts=new ArrayList<SortDescriptor>();
		SortDescriptor sortObj = new SortDescriptor();
		sortObj.setField("value64");
		//DESC
		sortObj.setOrder(2);
		sorts.add(sortObj);
		criteria.setSortObj(sorts.toArray(new SortDescriptor[0]));
		JobBaseResponse baseRep = CriteriaObjHandler.handleCriteriaObj(ReportEntityData.class, rets, criteria);
		
		JobResponse jobResponse = null;
		if(!(baseRep instanceof JobResponse)) {
			return rets;
		}
		jobResponse = (JobResponse)baseRep;
		ReportEntityData[]  datas = (ReportEntityData[])jobResponse.getResponseObj();
		return datas;
	}

	/**
	 * Only the exact key "report_section_sort_asc", in any case, gives ascending order; null or
	 * any other key sorts descending.
	 */
	private static ReportEntityData[] getEntityDataSortByValue(ReportEntityData[] rets, String sort) {
		int order=1;
		if(sort!=null && sort.equalsIgnoreCase("report_section_sort_asc")){
			order=1;
		}else{
			order=2;
		}
		CriteriaDescriptor criteria = new CriteriaDescriptor();
		
		ArrayList<SortDescriptor> sorts=new ArrayList<SortDescriptor>();
		SortDescriptor sortObj = new SortDescriptor();
		sortObj.setField("value64");
		//1: ASC, 2: DESC
		sortObj.setOrder(order);
		sorts.add(sortObj);
		criteria.setSortObj(sorts.toArray(new SortDescriptor[0]));
		JobBaseResponse baseRep = CriteriaObjHandler.handleCriteriaObj(ReportEntityData.class, rets, criteria);
		
		JobResponse jobResponse = null;
		if(!(baseRep instanceof JobResponse)) {
			return rets;
		}
		jobResponse = (JobResponse)baseRep;
		ReportEntityData[]  datas = (ReportEntityData[])jobResponse.getResponseObj();
		return datas;
	}
	
	

	/**
	 * Power and carbon templates read the latest metric value and the rest read the latest query
	 * value. An unknown template yields a null type name, which valueOf rejects.
	 */
	private static RawPtData getEntityMetricDataLatest(int entityId, ReportSection section, ReportPara paraObj) throws ConsoleStubException {
		RawPtData ptData=null;
		String dataType=getDataType(section.getTemplate());
		boolean isPower=getDataIsPower(section.getTemplate());
		
		if(isPower){
			ptData=DcmStub.getLatestMetricData(entityId, MetricType.valueOf(dataType));
		}else{
			ptData=DcmStub.getLatestQueryData(entityId, QueryType.valueOf(dataType));
		}
		
		return ptData;
	}

	/**
	 * Requests page 1, the most recent window, for a single data type. Returns that series' first
	 * point together with the aligned window, or null when no series or no point came back. Types
	 * that do not apply to the entity are skipped upstream, which also leads to null.
	 */
	private static ReportMetricData getEntityMetricData(int entityId, ReportSection section, ReportPara paraObj) throws ConsoleStubException, ConsoleDbException {
		
		
		String dataType=getDataType(section.getTemplate());
		boolean isPower=getDataIsPower(section.getTemplate());
		
		String timeType=getDataTimeType(paraObj.getTimeRange());
		GetTrendingDataRequestData reqData=new GetTrendingDataRequestData();
		// With a single type requested, the first series returned, if any, belongs to it.
		reqData.setDataTypes(new String[]{dataType});
		reqData.setEntityId(entityId);
		reqData.setIsPower(isPower);
		reqData.setTimePage(1);
		reqData.setTimeType(timeType);
		GetTrendingDataResponseData datas=getEntityOneMetricData(reqData);
		if(datas.getDatas()!=null && datas.getDatas().length>0 
				&& datas.getDatas()[0].getPtDatas()!=null && datas.getDatas()[0].getPtDatas().length>0){
			ReportMetricData ret=new ReportMetricData();
			ret.setPtData(datas.getDatas()[0].getPtDatas()[0]);
			ret.setAlignedBegin(datas.getAlignedBegin());
			ret.setAlignedEnd(datas.getAlignedEnd());
			
			return ret;
		}
		
		return null;
	}
	
	/**
	 * Strips the key prefix, so "report_section_time_range_1week" gives "1week", a name
	 * getAlignedTimeInfo knows. A value without the prefix is passed through and treated as a
	 * custom "begin~end" window.
	 */
	public static String getDataTimeType(String timeRange){
		return timeRange.replace("report_section_time_range_", "");
	}
	
	/**
	 * Maps a template key to a data type name. Temperature templates give AVG_INLET_TEMP, power
	 * templates IT_EQPMNT_PWR, carbon CARBON_EMISSION and max power MAX_PWR. The initial value is
	 * overwritten on every branch, so unknown templates return null.
	 */
	public static String getDataType(String template){
		String ret = QueryType.AVG_INLET_TEMP.name();
		if (template.equalsIgnoreCase("report_st_hot_devices")
				|| template.equalsIgnoreCase("report_st_hot_racks")
				|| template.equalsIgnoreCase("report_st_average_temperature")
				|| template.equalsIgnoreCase("report_st_latest_temperature")
				|| template.equalsIgnoreCase("report_st_temperature_trending")) {
			ret = QueryType.AVG_INLET_TEMP.name();
		} else if (template.equalsIgnoreCase("report_st_high_power_racks")
				|| template.equalsIgnoreCase("report_st_average_power")
				|| template.equalsIgnoreCase("report_st_latest_power")
				|| template.equalsIgnoreCase("report_st_power_trending")) {
			ret = MetricType.IT_EQPMNT_PWR.name();
		} else if (template.equalsIgnoreCase("report_st_carbon_emission")) {
			ret = MetricType.CARBON_EMISSION.name();
		} else if (template.equalsIgnoreCase("report_st_max_power")) {
			ret = QueryType.MAX_PWR.name();
		}
		else{
			ret = null;
		}
		return ret;
	}
	
	/**
	 * Marks the power and carbon templates, max power included; the result chooses between the
	 * metric and query calls and is also passed on in the trending request.
	 */
	private static boolean getDataIsPower(String template){
		boolean ret=false;
		if(template.equalsIgnoreCase("report_st_high_power_racks")
				|| template.equalsIgnoreCase("report_st_average_power")
				|| template.equalsIgnoreCase("report_st_max_power")
				|| template.equalsIgnoreCase("report_st_latest_power")
				|| template.equalsIgnoreCase("report_st_power_trending") 
				|| template.equalsIgnoreCase("report_st_carbon_emission") ){
			ret=true;
		}
		return ret;
	}
	
	/**
	 * Dispatches on the type name: NODE lists devices, PDU lists PDUs, and any other name is
	 * treated as a hierarchy type and enumerated.
	 */
	public static ReportEntityData[] getAllEntities(Integer parentId, String type) throws ConsoleStubException, ConsoleDbException {
		
		if(type.equalsIgnoreCase(EntityType.NODE.name())){
			return getAllEntitiesForNode(parentId);
		}else if (type.equalsIgnoreCase("PDU")){
			return getAllEntitiesForPDU(parentId);
		}else{
			return getAllEntitiesForGroup(parentId, type);
		}
		
	}

	/**
	 * Returns just the parent when it already has the requested type, and otherwise all
	 * descendants of that type. The display type comes from the resource key "hierarchy_" plus the
	 * lowercase type. valueOf needs the type to match an EntityType name exactly, even though the
	 * earlier comparison ignores case.
	 */
	public static ReportEntityData[] getAllEntitiesForGroup(Integer parentId, String type) throws ConsoleStubException {
		String entityType=ConsoleResource.getMessage("hierarchy_"+type.toLowerCase());
		Property[] properties = DcmStub.getEntityProperties(parentId);
		String parentType=getPropertyValue(EntityProperty.ENTITY_TYPE, properties);
		if(parentType.equalsIgnoreCase(type)){
			ReportEntityData one=new ReportEntityData();
			String entityName=getPropertyValue(EntityProperty.NAME, properties);
			one.setEntityId(parentId);
			one.setEntityName(entityName);
			one.setEntityType(entityType);
			// Location is looked up once per entity, so large scopes make one lookup per row.
			one.setLocation(DcModel.getEntityFullLocation(one.getEntityId()));
			ReportEntityData[] ret=new ReportEntityData[]{one};
			return ret;
		}else{
			EntityDetailedInfo[] entitiesInfo = DcmStub.enumerateEntitiesWithDetailsRecursively(parentId, EntityType.valueOf(type));
			ReportEntityData[] ret=new ReportEntityData[entitiesInfo.length];
			for(int i=0;i<entitiesInfo.length;i++){
				ReportEntityData one=new ReportEntityData();
				ret[i]=one;
		
				String entityName=getPropertyValue(EntityProperty.NAME, entitiesInfo[i].getEntityProperty());
				one.setEntityId(entitiesInfo[i].getEntityId());
				one.setEntityName(entityName);
				one.setEntityType(entityType);
				one.setLocation(DcModel.getEntityFullLocation(one.getEntityId()));
			}
			return ret;
		}
	}
	
	/**
	 * A node parent gives a single row for that device. Any other parent gives one row per device
	 * in the group.
	 */
	public static ReportEntityData[] getAllEntitiesForNode(Integer parentId) throws ConsoleStubException, ConsoleDbException {
		Property[] properties = DcmStub.getEntityProperties(parentId);
		String parentType=getPropertyValue(EntityProperty.ENTITY_TYPE, properties);
		if(parentType.equalsIgnoreCase(EntityType.NODE.name())){
			Device device = getDevice(parentId);
			ReportEntityData one=new ReportEntityData(device);
			ReportEntityData[] ret=new ReportEntityData[]{one};
			return ret;
		}else{
			Device[] entitiesInfo = getAllDevices(parentId);
			ArrayList<ReportEntityData> list=new ArrayList<ReportEntityData>();
			for(int i=0;i<entitiesInfo.length;i++){
				// A device whose id equals the parent's is skipped, so the scope entity itself is
				// never listed as one of its own devices.
				if(parentId.intValue()!=entitiesInfo[i].getDeviceId()){
					ReportEntityData one=new ReportEntityData(entitiesInfo[i]);
					list.add(one);
				}
				
			}
			return list.toArray(new ReportEntityData[0]);
		}
	}
	
	/**
	 * A node parent gives one row only when its device type resolves to PDU, and an empty array
	 * otherwise. A group parent gives the PDUs among its devices.
	 */
	public static ReportEntityData[] getAllEntitiesForPDU(Integer parentId) throws ConsoleStubException, ConsoleDbException {
		Property[] properties = DcmStub.getEntityProperties(parentId);
		String parentType=getPropertyValue(EntityProperty.ENTITY_TYPE, properties);
		DeviceType parentTypeDT = getDeviceType(properties);
		
		if(parentType.equalsIgnoreCase(EntityType.NODE.name())){
			if(parentTypeDT==DeviceType.PDU){
				Device device = getDevice(parentId);
				ReportEntityData one=new ReportEntityData(device);
				ReportEntityData[] ret=new ReportEntityData[]{one};
				return ret;
			}else{
				return new ReportEntityData[0];
			}
		}else{
			Device[] entitiesInfo = getAllPdus(parentId);
			ReportEntityData[] ret=new ReportEntityData[entitiesInfo.length];
			for(int i=0;i<entitiesInfo.length;i++){
				ReportEntityData one=new ReportEntityData(entitiesInfo[i]);
				ret[i]=one;
				
			}
			return ret;
		}
	}
	
	/**
	 * Uses the device type property first. When that resolves to Unknown, it uses the type part of
	 * the customized info, and an unparsable type falls back to Unknown.
	 */
	private static DeviceType getDeviceType(Property[] props) {
		String deviceType = DcModel.getPropertyValue(EntityProperty.DEVICE_TYPE, props);
		DeviceType dType = DeviceType.getEnumType(deviceType);
		if (dType == DeviceType.Unknown) {// if it is null or it is a type which can not be parsed.
			String[] typeAndModel = DcModel.getTypeModel(DcModel.getPropertyValue(EntityProperty.CUSTOMIZED_INFO, props));
			try {
				dType = DeviceType.getEnumType(typeAndModel[0]);
			} catch (IllegalArgumentException e) {
				dType = DeviceType.Unknown;
			}
		}
		return dType;
	}
	
	/**
	 * Keeps devices whose type equals the PDU enum name, ignoring case.
	 */
	public static Device[] getAllPdus(Integer parentId) throws ConsoleStubException, ConsoleDbException {
		Device[] devices1=DcModel.getDevicesInGroup(parentId);
		ArrayList<Device> ret=new ArrayList<Device>();
		for(Device one:devices1){
			if(one.getType().equalsIgnoreCase(DeviceType.PDU.name())){
				ret.add(one);
			}
		}
		return ret.toArray(new Device[0]);
		
	}
	
	public static Device[] getAllDevices(Integer parentId) throws ConsoleStubException, ConsoleDbException {
		Device[] devices1=DcModel.getDevicesInGroup(parentId);
		return devices1;
		
	}

	/**
	 * Looks the device up by id and attaches its full location. When no device matches, throw null
	 * raises a NullPointerException.
	 */
	public static Device getDevice(int deviceId) throws ConsoleStubException {
		Set<Integer> entityIds = new HashSet<Integer>();
		entityIds.add(deviceId);
		Device[] devices = DcModel.getDeviceList(entityIds);
		if (devices == null || devices.length == 0) {
			throw null;
		} else {
			String fullGroup = DcModel.getEntityFullLocation(deviceId);
			devices[0].setFullGroup(fullGroup);
			return devices[0];
		}
	}
	
	
	/**
	 * With no explicit bounds, getAlignedTimeInfo starts from the current time for both ends.
	 */
	public static GetTrendingDataResponseData getEntityOneMetricData(GetTrendingDataRequestData requestData) throws ConsoleStubException, ConsoleDbException {
		return getEntityOneMetricData(requestData, null, null);
	}

	/**
	 * Window returned by getAlignedTimeInfo; its granunarity ends up as the window length in
	 * seconds, not the alignment step.
	 */
	static class AlignedTimeInfo {
		// seconds
		public long granunarity;

		public Date alignedBegin;

		public Date alignedEnd;
	}

	/**
	 * Resolves the aligned window, optionally narrows its begin for a following page, and fills
	 * the response header. It then reads the entity's capabilities and queries each requested
	 * type. Each name is tried as a QueryType and then as a MetricType, and names matching neither
	 * are skipped. Types that do not apply to the entity are skipped too, so datas can hold fewer
	 * series than requested.
	 */
	public static GetTrendingDataResponseData getEntityOneMetricData(GetTrendingDataRequestData requestData, Date requestBegin, Date requestEnd)
			throws ConsoleStubException, ConsoleDbException {
		GetTrendingDataResponseData ret = new GetTrendingDataResponseData();
		LinkedList<TrendingData> responseDataList = new LinkedList<TrendingData>();
		AlignedTimeInfo trendingTimeInfo = getAlignedTimeInfo(requestData.getIsPower(), requestData.getTimeType(), requestData.getTimePage(), requestBegin, requestEnd);
		// An invalid window returns a response with no entity id and no series set.
		if (trendingTimeInfo == null) {// RETURN BEFORE ANY DYNAMIC HEAD INFORMATION ASSIGNED
			return ret;
		}
		// Copies keep later changes to the query begin from altering the aligned dates stored in
		// the response.
		Date beginTime = new Date();
		beginTime.setTime(trendingTimeInfo.alignedBegin.getTime());
		Date endTime = new Date();
		endTime.setTime(trendingTimeInfo.alignedEnd.getTime());
		// next page
		if (requestData.getLastTrendingTime() != null) {
			Calendar currEndTime = Calendar.getInstance();
			currEndTime.setTime(requestData.getLastTrendingTime());
			currEndTime.add(Calendar.SECOND, (int) (-trendingTimeInfo.granunarity));
			TimeZone defaultTimeZone = TimeZone.getDefault(); 
			long timeOffset = defaultTimeZone.getOffset(currEndTime.getTimeInMillis());
			// align to trendingTimeInfo.alignedEnd;
			long endSeconds = trendingTimeInfo.alignedEnd.getTime() / 1000;
			long end = endSeconds * 1000 + timeOffset;
			long begin =  currEndTime.getTimeInMillis() + defaultTimeZone.getOffset(currEndTime.getTimeInMillis());
			
			begin = begin + (end-begin)%(trendingTimeInfo.granunarity * 1000) - timeOffset;
			beginTime.setTime(begin);
		}
		// The aligned dates are reported even when a following page narrowed the query begin.
		ret.setAlignedBegin(trendingTimeInfo.alignedBegin);
		ret.setAlignedEnd(trendingTimeInfo.alignedEnd);
		ret.setWindowBegin(trendingTimeInfo.alignedBegin);
		ret.setWindowEnd(trendingTimeInfo.alignedEnd);

		// Only the 1hour range computes a reference window. The reported window switches to it
		// when its step differs and it ends later; the aligned begin and end stay as they were.
		if (requestData.getTimeType().equalsIgnoreCase("1hour")) {// the negated isPower is only used to find the reference time block.
			AlignedTimeInfo refTrendingTimeInfo = getAlignedTimeInfo(!requestData.getIsPower(), requestData.getTimeType(), requestData.getTimePage(), requestBegin, requestEnd);
			if (refTrendingTimeInfo == null) {// RETURN BEFORE ANY DYNAMIC HEAD INFORMATION ASSIGNED
				return ret;
			}
			if (refTrendingTimeInfo.granunarity != trendingTimeInfo.granunarity) {
				if (refTrendingTimeInfo.alignedEnd.after(trendingTimeInfo.alignedEnd)) {
					ret.setWindowBegin(refTrendingTimeInfo.alignedBegin);
					ret.setWindowEnd(refTrendingTimeInfo.alignedEnd);
				}
			}
		}

		Property[] entityProp = DcmStub.getEntityProperties(requestData.getEntityId());
		String entityName = getPropertyValue(EntityProperty.NAME, entityProp);
		ret.setEntityName(entityName);

		// An entity without a type property fails here with IllegalArgumentException before any
		// data is read.
		EntityType entityType = EntityType.valueOf(getPropertyValue(EntityProperty.ENTITY_TYPE, entityProp));
		String deviceType = getPropertyValue(EntityProperty.DEVICE_TYPE, entityProp);
		boolean nodeHasAvgPowerCapability = false;
		boolean nodeHasCupsCapability = false;
		boolean nodeHasHumidityCapability = false;
		// Capabilities are a semicolon-separated list read only for nodes; for other entities
		// every capability flag stays false.
		if (entityType.toString().equalsIgnoreCase("NODE")) {
			String nodeCapability = getPropertyValue(EntityProperty.CAPABILITIES, entityProp);
			String[] capabilities = nodeCapability.split(";");
			for (String cap : capabilities) {
				if (cap.equalsIgnoreCase("Power monitoring")) {
					nodeHasAvgPowerCapability = true;
				} else if (cap.equalsIgnoreCase("CUPS monitoring")) {
					nodeHasCupsCapability = true;
				} else if (cap.equalsIgnoreCase("Humidity monitoring")) {
					nodeHasHumidityCapability = true;
				}
			}
		}
		ret.setHasCUPSCap(nodeHasCupsCapability);
		ret.setHasHumidityCap(nodeHasHumidityCapability);
		boolean nodeIsPDU = "PDU".equalsIgnoreCase(deviceType);
		// True only for a logical group whose direct devices are all PDUs; such a group's IT power
		// is read as PDU power below.
		boolean logicalGroupOnlyIncludePDUs = entityType == EntityType.LOGICAL_GROUP
				&& DcModel.isAllDirectDevicesInGroupPdu(requestData.getEntityId());

		for (int i = 0; i < requestData.getDataTypes().length; i++) {
			EnumerationData data = null;
			QueryType queryType = null;
			MetricType metricType = null;
			boolean resetAsPDUPower = false;
			try {
				// Any IllegalArgumentException in this block, not only the one from valueOf, sends
				// the name to the metric path.
				queryType = QueryType.valueOf(requestData.getDataTypes()[i]);
				// MAX and MIN power need the power monitoring capability, so they are always
				// skipped for non-node entities.
				if (queryType == QueryType.MAX_PWR || queryType == QueryType.MIN_PWR) {
					if (!nodeHasAvgPowerCapability) {
						continue;
					}
				} else if (queryType == QueryType.INS_PWR) {
					if (!nodeIsPDU) {
						continue;
					}
				} else if (queryType == QueryType.CPU_UTIL) {
					// CPU utilisation is skipped for non-nodes and for nodes that have the CUPS
					// capability.
					if (entityType != EntityType.NODE || nodeHasCupsCapability) {
						continue;
					}
				} else if (queryType == QueryType.HUMIDITY) {
					// Since && binds tighter than ||, humidity is skipped for a node without the
					// capability and for anything that is neither node nor room.
					if (entityType == EntityType.NODE && !nodeHasHumidityCapability
							|| (entityType != EntityType.NODE && entityType != EntityType.ROOM)) {
						continue;
					}

				}
				data = DcmStub.getQueryData(requestData.getEntityId(), queryType, AggregationLevel.SELF, beginTime, endTime, (int) trendingTimeInfo.granunarity);
				PtData[] entityPtData = data.getQueryData();
				// A null point array adds no series, so the response may omit this type.
				if (entityPtData != null) {
					TrendingData responseData = new TrendingData();
					responseData.setDataType(queryType.toString());
					responseData.setPtDatas(entityPtData);
					responseDataList.add(responseData);
				}
			} catch (java.lang.IllegalArgumentException e) {
				try {
					metricType = MetricType.valueOf(requestData.getDataTypes()[i]);
					// IT equipment power for a PDU, or for a group of only PDUs, is read as
					// PDU_PWR. The series keeps the metric name but carries the resetAsPDUPower
					// flag.
					if (metricType == MetricType.IT_EQPMNT_PWR && (logicalGroupOnlyIncludePDUs || nodeIsPDU)) {
						data = DcmStub.getQueryData(requestData.getEntityId(), QueryType.PDU_PWR, AggregationLevel.SELF, beginTime, endTime,
								(int) trendingTimeInfo.granunarity);
						resetAsPDUPower = true;
					} else {
						data = DcmStub.getMetricData(requestData.getEntityId(), metricType, AggregationLevel.SELF, beginTime, endTime,
								(int) trendingTimeInfo.granunarity);
					}

					PtData[] entityPtData = data.getQueryData();
					if (entityPtData != null) {
						TrendingData responseData = new TrendingData();
						responseData.setDataType(metricType.toString());
						responseData.setResetAsPDUPower(resetAsPDUPower);
						responseData.setPtDatas(entityPtData);

						responseDataList.add(responseData);
					}
				} catch (java.lang.IllegalArgumentException e1) {
					// A name that matches neither enum is skipped without error.
					continue;
				}
			}

		}

		ret.setEntityId(requestData.getEntityId());
		ret.setDatas(responseDataList.toArray(new TrendingData[0]));
		return ret;
	}

	/**
	 * Maps the range name to a query step and an alignment step. 1hour and 1day align to their own
	 * length, and week, month, 3month and year align to days. Any other value is read as a custom
	 * "beginMillis~endMillis" window. The end is truncated down to a multiple of the alignment
	 * step in local time, and the begin is set by page number or alignment. Returns null for a bad
	 * or empty window.
	 */
	private static AlignedTimeInfo getAlignedTimeInfo(boolean isPower, String timeType, int timePage, Date requestBegin, Date requestEnd)
			throws ConsoleStubException {
		long granularity = 0;
		long alignedGranularity = 0;
		Date currentTime = new Date();
		Date beginTime = requestBegin == null ? new Date() : requestBegin;
		Date endTime = requestEnd == null ? new Date() : requestEnd;
		TimeZone defaultTimeZone = TimeZone.getDefault();
		if (timeType.equalsIgnoreCase("1hour")) {
			granularity = 3600;
			alignedGranularity = granularity;
		} else if (timeType.equalsIgnoreCase("1day")) {
			granularity = 86400;
			alignedGranularity = granularity;
		} else if (timeType.equalsIgnoreCase("1week")) {
			granularity = 604800;
			alignedGranularity = 86400;
		} else if (timeType.equalsIgnoreCase("1month")) {
			granularity = 2592000;
			alignedGranularity = 86400;
		} else if (timeType.equalsIgnoreCase("3month")) {
			granularity = 7776000;
			alignedGranularity = 86400;
		} else if (timeType.equalsIgnoreCase("1year")) {
			granularity = 31536000;
			alignedGranularity = 86400;
		} else {
			// custom window given as "<beginMillis>~<endMillis>"
			try {
				// Anything other than exactly two parts, or non-numeric parts, returns null.
				String[] splits = timeType.split("~");
				if (splits.length != 2) {
					return null;
				}
				beginTime.setTime(Long.parseLong(splits[0]));
				// A custom window must start before now; its end is clipped to now.
				if (!beginTime.before(currentTime)) {
					return null;
				}
				endTime.setTime(Long.parseLong(splits[1]));
				if (endTime.after(currentTime)) {
					endTime.setTime(currentTime.getTime());
				}
				// A 30-minute window gets a 1800 s step; a 5-hour window gets 3600 s.
				if (endTime.getTime() - beginTime.getTime() < 3600 * 1000) {
					granularity = (endTime.getTime() - beginTime.getTime()) / 1000;
				} else {
					granularity = 3600;
				}
				alignedGranularity = granularity;
			} catch (NumberFormatException e) {
				AppLogger.warn("Invalid time window configuration: " + timeType);
				return null;
			}
		}
		// Every branch above sets a non-negative value, so -1 never reaches here; a custom window
		// shorter than one second gives 0, which is rejected here.
		if (alignedGranularity == -1 || alignedGranularity == 0)
		{
			return null;
		}
		// align to local time
		long end = endTime.getTime() + defaultTimeZone.getOffset(endTime.getTime());
		// endSeconds holds milliseconds until the division on the next line.
		long endSeconds = end - (end % (alignedGranularity * 1000)) - defaultTimeZone.getOffset(endTime.getTime());
		endSeconds = endSeconds / 1000;
		long begin=0;
		// With page -1 the end stays at the aligned current time and only the given begin is
		// aligned down.
		if (timePage == -1) {// timePage == -1 for customized time and alignedEndTime is NOW
			//align alignedBeginTime with granularity
			begin = beginTime.getTime() + defaultTimeZone.getOffset(beginTime.getTime());
			begin = begin - (begin % (alignedGranularity * 1000)) - defaultTimeZone.getOffset(beginTime.getTime());
			beginTime.setTime(begin);
		} else if (timeType.equalsIgnoreCase("1hour")) {
			// Page N moves the end back N-1 hours and starts one hour before it: at local 14:37,
			// page 3 gives 11:00 to 12:00.
			endSeconds = endSeconds - (timePage - 1) * 3600;
			beginTime.setTime(endSeconds * 1000 - (3600 * 1000));
		} else if (timeType.equalsIgnoreCase("1day")) {
			endSeconds = endSeconds - (timePage - 1) * 3600 * 24;
			beginTime.setTime(endSeconds * 1000 - (3600 * 1000 * 24));
		} else if (timeType.equalsIgnoreCase("1week")) {
			endSeconds = endSeconds - (timePage - 1) * 3600 * 24 * 7;
			beginTime.setTime(endSeconds * 1000 - (3600 * 1000 * 24 * 7));
		} else if (timeType.equalsIgnoreCase("1month")) {
			// Calendar arithmetic follows real month lengths, so the window is exactly one
			// calendar month ending at the paged end.
			Calendar currEndTime = Calendar.getInstance();
			currEndTime.setTimeInMillis(endSeconds * 1000);
			currEndTime.add(Calendar.MONTH, -(timePage - 1));
			endSeconds = currEndTime.getTimeInMillis() / 1000;
			currEndTime.add(Calendar.MONTH, -1);
			beginTime = currEndTime.getTime();
		} else if (timeType.equalsIgnoreCase("3month")) {
			// Goes back three calendar months, then moves begin forward by the span's remainder
			// modulo the 7776000 s step; a 92-day span loses 2 days, leaving exactly 90.
			Calendar currEndTime = Calendar.getInstance();
			currEndTime.setTimeInMillis(endSeconds * 1000);
			currEndTime.add(Calendar.MONTH, -((timePage - 1) * 3));
			endSeconds = currEndTime.getTimeInMillis() / 1000;
			currEndTime.add(Calendar.MONTH, -3);
			end = endSeconds * 1000 + defaultTimeZone.getOffset(endSeconds * 1000);
			begin = currEndTime.getTimeInMillis() + defaultTimeZone.getOffset(currEndTime.getTimeInMillis());
			begin = begin + (end-begin)%(granularity * 1000) - defaultTimeZone.getOffset(currEndTime.getTimeInMillis());
			beginTime.setTime(begin);
		} else if (timeType.equalsIgnoreCase("1year")) {
			// Goes back one calendar year, then trims the span to a multiple of 31536000 s; a
			// 366-day span has its begin moved forward one day.
			Calendar currEndTime = Calendar.getInstance();
			currEndTime.setTimeInMillis(endSeconds * 1000);
			currEndTime.add(Calendar.YEAR, -(timePage - 1));
			endSeconds = currEndTime.getTimeInMillis() / 1000;
			currEndTime.add(Calendar.YEAR, -1);
			end = endSeconds * 1000 + defaultTimeZone.getOffset(endSeconds * 1000);
			begin = currEndTime.getTimeInMillis() + defaultTimeZone.getOffset(currEndTime.getTimeInMillis());
			begin = begin + (end-begin)%(granularity * 1000) - defaultTimeZone.getOffset(currEndTime.getTimeInMillis());
			beginTime.setTime(begin);
		} else {
			//align alignedBeginTime with granularity
			
			begin = beginTime.getTime() + defaultTimeZone.getOffset(beginTime.getTime());
			begin = begin - (begin % (alignedGranularity * 1000)) - defaultTimeZone.getOffset(beginTime.getTime());
			beginTime.setTime(begin);
		}

		endTime.setTime(endSeconds * 1000);
		// The step becomes the whole window length, so the query asks for a single step spanning
		// the window.
		granularity = (endTime.getTime() - beginTime.getTime()) / 1000;

		// An empty or inverted range, for example an inverted custom window, yields null, and
		// callers then return their result without data.
		if (!endTime.after(beginTime)) {
			return null;
		}
		AlignedTimeInfo ret = new AlignedTimeInfo();
		ret.alignedBegin = beginTime;
		ret.alignedEnd = endTime;
		ret.granunarity = granularity;
		return ret;

	}

	
	/**
	 * Returns the value of the first property with that name, or "" when none matches; a null
	 * array throws NullPointerException.
	 */
	private static String getPropertyValue(EntityProperty name, Property[] properties) {
		String value = "";

		for (Property property : properties) {
			if (property.getName().equals(name)) {
				value = property.getValue();
				break;
			}
		}

		return value;
	}
	
	/**
	 * Strips "hierarchy_" and uppercases the rest, so "hierarchy_room" gives ROOM and
	 * "hierarchy_device" gives NODE; unknown names throw IllegalArgumentException.
	 */
	public static EntityType getEntityType(String entityType){
		String tmp=entityType.replace("hierarchy_", "");
		tmp=tmp.toUpperCase();
		if(tmp.equalsIgnoreCase("device")){
			return EntityType.NODE;
		}
		return EntityType.valueOf(tmp);
		
	}
	
	/**
	 * 1hour shows time only, 1day and 1week show date and time, and every other range, custom
	 * windows included, shows the date only.
	 */
	public static String getTimeFormat(String timeType){
		String ret = "MM/dd/yy";
		if (timeType.equalsIgnoreCase("1hour")) {
			ret = "HH:mm";
		} else if (timeType.equalsIgnoreCase("1day") || timeType.equalsIgnoreCase("1week")) {
			ret = "yyyy-MM-dd HH:mm";
		}  else {
			ret = "MM/dd/yy";
		}
		return ret;
	}

	/**
	 * Maps the phase selection key to 1 or 3; -1 means no phase filter, and a null key throws
	 * NullPointerException.
	 */
	private static int getPduPhaseStr2Int(String pduPhase){
	  if(pduPhase.equalsIgnoreCase("report_section_pdu_phase_1")){
		  return 1;
	  }else if(pduPhase.equalsIgnoreCase("report_section_pdu_phase_3")){
		  return 3;
	  }else{
		  return -1;
	  }
	}

	/**
	 * Returns -1 for a row without a timestamp or with value -1, and otherwise the value rounded
	 * by ReportUtil.getThermalRounded.
	 */
	public static long getThermalValue(ReportEntityData one)
	{
		if (one.getTime() == null || one.getValue64() == -1){//invalid thermal data.
			return -1;
		}
		long value = ReportUtil.getThermalRounded(one.getValue64());
		return value;
	}
	
}
