/*
 * Fetches and prepares power trending data for sustainability prediction. getEntityData requests
 * one year of IT equipment power for an entity through getTrendingData. That method uses
 * getAlignedTimeInfo to turn a time type and page into a window aligned to local hour or day
 * boundaries, then queries DcmStub either per entity or, for a negative id, across the whole data
 * center. getFilterdData cleans the returned series by bridging short gaps of negative samples and
 * discarding the series when its last good point is too old. Every member is static and no state
 * is shared between calls.
 */
package com.intel.console.server.sustainability.predict;

import com.intel.console.server.bean.dataAccess.GetTrendingDataRequestData;
import com.intel.console.server.bean.dataAccess.GetTrendingDataResponseData;
import com.intel.console.server.bean.dataAccess.TrendingData;
import com.intel.console.server.configuration.Configuration;
import com.intel.console.server.configuration.InternalProperty;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.dcModeling.DcModel;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleInternalException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.dcm.api.constants.AggregationLevel;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.constants.MetricType;
import com.intel.dcm.api.constants.QueryType;
import com.intel.dcm.api.helpers.EnumerationData;
import com.intel.dcm.api.helpers.PtData;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.TimeZone;

public class PredictDataUtil {
	/**
	 * The flag is read from configuration scope 0; only the value "1", compared
	 * case-insensitively, enables prediction, and a missing value counts as disabled.
	 */
	public static boolean isPredictEnabled() throws ConsoleInternalException, ConsoleDbException, ConsoleSecurityException{
		String conf = DatabaseAccess.getInstance().getConfiguration(0, "sustainability_predict_enabled");

		if(conf != null && conf.equalsIgnoreCase("1")){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Page 1 of a "1year" window is requested, so the series ends at the most recent aligned day
	 * boundary. The result map holds "datas", the cleaned list of Long values in time order, and
	 * "latestDate", the aligned end of that window.
	 */
	public static HashMap<String, Object> getEntityData(int entityId) throws ConsoleStubException, ConsoleDbException{
		GetTrendingDataRequestData requestData = new GetTrendingDataRequestData();
		requestData.setEntityId(entityId);
		requestData.setDataTypes(new String[]{MetricType.IT_EQPMNT_PWR.name()});
		requestData.setIsPower(true);
		requestData.setTimePage(1);
		requestData.setTimeType("1year");

		GetTrendingDataResponseData resp = getTrendingData(requestData, null, null);
		// Only the first returned series is used, since just one metric type was requested; no
		// series gives an empty array.
		PtData[] datas = (resp.getDatas() == null || resp.getDatas().length == 0) ? new PtData[0] : resp.getDatas()[0].getPtDatas();
		Date latestDate = resp.getAlignedEnd();


		ArrayList<PtData> list = getFilterdData(datas);

		ArrayList<Long> ret = new ArrayList<Long>();
		for(PtData one : list){
			if(one.getValue64() >= 0)
				ret.add(one.getValue64());
		}

		HashMap<String, Object> map = new HashMap<String, Object>();

		map.put("datas", ret);
		map.put("latestDate", latestDate);
		return map;
	}
	
	
	
	
	/**
	 * Negative samples are treated as missing. Worked example with a maximum fill count of 2 and
	 * values 5, -1, -1, -1, 7: the result is 5, 5, 5, 7. The first two gaps reuse the previous
	 * point, and the third exceeds the limit and is dropped. Filled entries are the same PtData
	 * object as the point they copy, so they keep its timestamp.
	 */
	public static ArrayList<PtData> getFilterdData(PtData[] datas){
		int middleFillCountMax = Integer.parseInt(Configuration.getProperty(InternalProperty.SUSTAINABILITY_DATA_MAX_FILL_COUNT.name()));
		ArrayList<PtData> list = new ArrayList<PtData>();
		int start = -1;
		int middleFillCount = 0;
		PtData pre = null;
		PtData cur = null;	
		for(int i = 0; i < datas.length; i++){
			long curValue = datas[i].getValue64();
			//ignore before start and negative
			if(start == -1 && curValue < 0)
				continue;
			// The first non-negative sample fixes start, so pre is always set before any gap can
			// be filled.
			start = start == -1 ? i : start;

			if(curValue < 0){
				if(middleFillCount < middleFillCountMax){
					cur = pre;
					middleFillCount ++;
				}else{
					//ignore
					continue;
				}
			}else{
				cur = datas[i];
				// A real value resets the gap counter, so the limit applies to each run of
				// consecutive negatives separately.
				middleFillCount = 0;
			}

			if(cur.getValue64() >= 0){
				list.add(cur);
				pre = cur;
			}
		}
		if(list.size() == 0)
			return list;
		
		int initDays = Integer.parseInt(Configuration.getProperty(InternalProperty.SUSTAINABILITY_DATA_INIT_DAYS.name()));
		PtData latestList = list.get(list.size() - 1);
		PtData latestData = datas[datas.length - 1];
		// If the newest raw sample is more than initDays days later than the newest kept point,
		// the whole series is treated as stale and emptied. The long literal keeps the millisecond
		// product from overflowing int.
		if(latestData.getTime().getTime() - latestList.getTime().getTime() > initDays * 24 * 60 * 60 * 1000l){
			list= new ArrayList<PtData>();
		}
		
		return list;
	}
	
	
	
	
	/**
	 * A null window from getAlignedTimeInfo returns an empty response with no entity id or data.
	 * Otherwise one TrendingData is added for each recognised metric name in the request; names
	 * that MetricType.valueOf rejects are skipped.
	 */
	public static GetTrendingDataResponseData getTrendingData(GetTrendingDataRequestData requestData, Date requestBegin, Date requestEnd) throws ConsoleStubException, ConsoleDbException {
		GetTrendingDataResponseData ret = new GetTrendingDataResponseData();
		LinkedList<TrendingData> responseDataList = new LinkedList<TrendingData>();

		AlignedTimeInfo trendingTimeInfo = getAlignedTimeInfo(requestData.getIsPower(), requestData.getTimeType(), requestData.getTimePage(), requestBegin, requestEnd);

		if(trendingTimeInfo == null)
			return ret;

		Date beginTime = new Date();
		beginTime.setTime(trendingTimeInfo.alignedBegin.getTime());

		Date endTime = new Date();
		endTime.setTime(trendingTimeInfo.alignedEnd.getTime());

		// start one granularity step before the aligned begin
		beginTime.setTime((beginTime.getTime()/1000 - trendingTimeInfo.granunarity) * 1000);

		// The reported window is the aligned one, without the extra leading step added to
		// beginTime for the query.
		ret.setAlignedBegin(trendingTimeInfo.alignedBegin);
		ret.setAlignedEnd(trendingTimeInfo.alignedEnd);
		ret.setWindowBegin(trendingTimeInfo.alignedBegin);
		ret.setWindowEnd(trendingTimeInfo.alignedEnd);

		if (requestData.getEntityId() < 0) {
			/* Special behavior for data center: IT_EQPMNT_PWR values are summed per timestamp */
			queryDataCenterTrendingData(requestData, beginTime, endTime, (int) trendingTimeInfo.granunarity, responseDataList);
		} else {

			Property[] entityProp = DcmStub.getEntityProperties(requestData.getEntityId());
			String entityName = getPropertyValue(EntityProperty.NAME, entityProp);
			ret.setEntityName(entityName);

			EntityType entityType = EntityType.valueOf(getPropertyValue(EntityProperty.ENTITY_TYPE, entityProp));
			String deviceType = getPropertyValue(EntityProperty.DEVICE_TYPE, entityProp);
			ret.setDeviceType(deviceType);

			boolean nodeHasCupsCapability = false;
			boolean nodeHasHumidityCapability = false;
			// Both capability flags are always reported as false.
			ret.setHasCUPSCap(nodeHasCupsCapability);
			ret.setHasHumidityCap(nodeHasHumidityCapability);

			boolean nodeIsPDU = "PDU".equalsIgnoreCase(deviceType); 
			// Groups whose direct devices are all PDUs are treated like a single PDU for IT power.
			boolean logicalGroupOnlyIncludePDUs = (entityType == EntityType.LOGICAL_GROUP) && DcModel.isAllDirectDevicesInGroupPdu(requestData.getEntityId());

			for (int i = 0; i < requestData.getDataTypes().length; i++) {
				EnumerationData data = null;
				MetricType metricType = null;
				boolean resetAsPDUPower = false;
				try {
					metricType = MetricType.valueOf(requestData.getDataTypes()[i]);

					// For PDUs, IT equipment power is read from the PDU_PWR query and marked
					// resetAsPDUPower; other metrics use the regular metric query.
					if(metricType == MetricType.IT_EQPMNT_PWR && (logicalGroupOnlyIncludePDUs || nodeIsPDU)){
						data = DcmStub.getQueryData(requestData.getEntityId(), QueryType.PDU_PWR, AggregationLevel.SELF, beginTime, endTime, (int) trendingTimeInfo.granunarity);
						resetAsPDUPower = true;
					}else{
						data = DcmStub.getMetricData(requestData.getEntityId(), metricType, AggregationLevel.SELF, beginTime, endTime, (int) trendingTimeInfo.granunarity);
					}

					// Only the points in this first response are read; unlike the data-center
					// path, no enumeration handle is followed.
					PtData[] entityPtData = data.getQueryData();

					if(entityPtData != null){
						TrendingData responseData = new TrendingData();
						responseData.setDataType(metricType.toString());
						responseData.setResetAsPDUPower(resetAsPDUPower);
						responseData.setPtDatas(entityPtData);
						responseDataList.add(responseData);
					}

				} catch (IllegalArgumentException iae) {
					//not support
					continue;
				}
			}
		}
		ret.setEntityId(requestData.getEntityId());
		ret.setDatas(responseDataList.toArray(new TrendingData[] {}));

		return ret;
	}
	
	/**
	 * Each metric is fetched at DATACENTER aggregation, following getNextData while the
	 * enumeration handle is positive so that every batch is collected.
	 */
	private static void queryDataCenterTrendingData(GetTrendingDataRequestData requestData, Date beginTime, Date endTime, int granularity, LinkedList<TrendingData> responseDataList) throws ConsoleStubException {
		for (int i = 0; i < requestData.getDataTypes().length; i++) {
			LinkedList<PtData> tempPtDataList = new LinkedList<PtData>();
			MetricType metricType = null;
			try {
				metricType = MetricType.valueOf(requestData.getDataTypes()[i]);

				EnumerationData data = DcmStub.getMetricData(-1, metricType, AggregationLevel.DATACENTER, beginTime, endTime, granularity);
				while (true) {
					PtData[] entityPtData = data.getQueryData();
					if(entityPtData != null){
						for (PtData ptData : entityPtData)
							tempPtDataList.add(ptData);
					}

					if (data.getEnumerationHandle() > 0)
						data = DcmStub.getNextData(data.getEnumerationHandle());
					else
						break;
				}
				
				TrendingData responseData = new TrendingData();
				responseData.setDataType(metricType.toString());
				// IT power points that share a timestamp are merged into the first one seen,
				// keeping first-seen order. Later negative values add 0; for example, 100, -1 and
				// 50 at one time give 150. The first PtData objects are changed in place, and the
				// merge compares each point with every kept point.
				if (metricType == MetricType.IT_EQPMNT_PWR) {
					LinkedList<PtData> filteredList = new LinkedList<PtData>();
					for (PtData tempData : tempPtDataList) {
						boolean found = false;
						for (PtData filterData : filteredList) {
							if (filterData.getTime().getTime() == tempData.getTime().getTime()) {
								filterData.setValue64(filterData.getValue64() + (tempData.getValue64() > 0 ? tempData.getValue64() : 0));
								found = true;
								break;
							}
						}

						if (!found)
							filteredList.add(tempData);
					}
					responseData.setPtDatas(filteredList.toArray(new PtData[] {}));
				} else {
					responseData.setPtDatas(tempPtDataList.toArray(new PtData[] {}));
				}
				responseDataList.add(responseData);
			} catch (IllegalArgumentException iae) {
				//not such metric type
				continue;
			}
		}
	}
	
	/**
	 * granunarity is the query step in seconds; alignedBegin and alignedEnd are the window bounds.
	 */
	static class AlignedTimeInfo {
		public long granunarity;
		public Date alignedBegin;
		public Date alignedEnd;
	}




	/**
	 * A null requestBegin or requestEnd means "now". Date objects passed in can be changed in
	 * place by setTime. The method returns null when the aligned end is not after the begin.
	 */
	private static AlignedTimeInfo getAlignedTimeInfo(boolean isPower, String timeType, int timePage, Date requestBegin, Date requestEnd) throws ConsoleStubException {
		long granularity = 0;
		long alignedGranularity = 0;
		Date beginTime = requestBegin == null ? new Date() : requestBegin;
		Date endTime = requestEnd == null ? new Date() : requestEnd;
		TimeZone defaultTimeZone = TimeZone.getDefault();

		// The sampling step and the alignment step differ only for "1week": it samples every 6
		// hours but aligns to the hour. Every other type, including "1hour", uses daily steps.
		if(timeType.equalsIgnoreCase("1day")) {
			granularity = 3600;
			alignedGranularity = granularity;
		} else if(timeType.equalsIgnoreCase("1week")) {
			granularity = 6 * 3600;
			alignedGranularity = 3600;
		} else if(timeType.equalsIgnoreCase("1month")) {
			granularity = 86400;
			alignedGranularity = granularity;
		}else if(timeType.equalsIgnoreCase("3month")){
			granularity = 86400;
			alignedGranularity = granularity;
		}else if(timeType.equalsIgnoreCase("1year")){
			granularity = 86400;
			alignedGranularity = granularity;
		}else {
			granularity = 86400;
			alignedGranularity = granularity;
			//time type not supported
		}

		if (alignedGranularity == -1) {
			return null;
		}

		//timeType.equalsIgnoreCase("1hour") uses defaults above
		long end = endTime.getTime() + defaultTimeZone.getOffset(endTime.getTime());
		// The end is floored to a multiple of alignedGranularity in local time by shifting into
		// local time, truncating and shifting back. For example, with hourly alignment 14:37 local
		// becomes 14:00 local.
		long endSeconds = end - end % (alignedGranularity * 1000) - defaultTimeZone.getOffset(endTime.getTime());
		endSeconds = endSeconds / 1000;
		// A page of -1 keeps the caller's begin, floored the same way as the end, instead of
		// deriving begin from the page.
		if(timePage == -1){
			//full time
			long begin = beginTime.getTime() + defaultTimeZone.getOffset(beginTime.getTime());
			begin = begin - begin % (alignedGranularity * 1000) - defaultTimeZone.getOffset(beginTime.getTime());
			beginTime.setTime(begin);
		}else if(timeType.equalsIgnoreCase("1hour")){
			endSeconds = endSeconds - (long)((timePage - 1) * 3600);
			beginTime.setTime(endSeconds * 1000 - (long)(3600 * 1000));

		}else if(timeType.equalsIgnoreCase("1day")){
			// Page n ends n-1 days before the aligned end and spans 24 hours; for example, page 2
			// at 14:37 covers 14:00 two days ago to 14:00 yesterday.
			endSeconds = endSeconds - (long)((timePage - 1) * 24 * 3600);
			beginTime.setTime(endSeconds * 1000 - (long)(24 * 3600 * 1000));
		}else if(timeType.equalsIgnoreCase("1week")){
			endSeconds = endSeconds - (long)((timePage - 1) * 7 * 24 * 3600);
			beginTime.setTime(endSeconds * 1000 - (long)(7 * 24 * 3600 * 1000));
		}else if(timeType.equalsIgnoreCase("1month")){
			// Month pages step back whole calendar months, and the begin is exactly one calendar
			// month before the page end.
			Calendar currEndTime = Calendar.getInstance();
			currEndTime.setTimeInMillis(endSeconds * 1000l);
			currEndTime.add(Calendar.MONTH, -(timePage - 1));
			endSeconds = currEndTime.getTimeInMillis() / 1000;
			currEndTime.add(Calendar.MONTH, -1);	
			beginTime = currEndTime.getTime();
		}else if(timeType.equalsIgnoreCase("3month")){
			Calendar currEndTime = Calendar.getInstance();
			currEndTime.setTimeInMillis(endSeconds * 1000l);
			currEndTime.add(Calendar.MONTH, -((timePage - 1) * 3));
			endSeconds = currEndTime.getTimeInMillis() / 1000;
			currEndTime.add(Calendar.MONTH, -3);
			long begin = 0;
			end = endSeconds * 1000l + defaultTimeZone.getOffset(endSeconds * 1000l);
			begin = currEndTime.getTimeInMillis() + defaultTimeZone.getOffset(currEndTime.getTimeInMillis());
			// The begin is moved forward by the remainder of the local-time span modulo one day,
			// so the span is a whole number of days; for example, a span of 365 days plus 1 hour
			// starts 1 hour later.
			begin = begin + (end -begin) % (granularity * 1000) - defaultTimeZone.getOffset(currEndTime.getTimeInMillis());
			beginTime.setTime(begin);
		}else if(timeType.equalsIgnoreCase("1year")){
			Calendar currEndTime = Calendar.getInstance();
			currEndTime.setTimeInMillis(endSeconds * 1000l);
			currEndTime.add(Calendar.YEAR, -(timePage - 1));
			endSeconds = currEndTime.getTimeInMillis() / 1000;
			currEndTime.add(Calendar.YEAR, -1);
			long begin = 0;
			end = endSeconds * 1000l + defaultTimeZone.getOffset(endSeconds * 1000l);
			begin = currEndTime.getTimeInMillis() + defaultTimeZone.getOffset(currEndTime.getTimeInMillis());
			begin = begin + (end -begin) % (granularity * 1000) - defaultTimeZone.getOffset(currEndTime.getTimeInMillis());
			beginTime.setTime(begin);
		}else {
			//time type not supported

			long begin = beginTime.getTime()  + defaultTimeZone.getOffset(beginTime.getTime());
			begin = begin - begin % (alignedGranularity * 1000) - defaultTimeZone.getOffset(beginTime.getTime());
			beginTime.setTime(begin);
		}
		endTime.setTime(endSeconds * 1000);

		//Invalid time line
		if(! endTime.after(beginTime)){
			return null;
		}

		AlignedTimeInfo ret = new AlignedTimeInfo();
		ret.alignedBegin = beginTime;
		ret.alignedEnd = endTime;
		ret.granunarity = granularity;

		return ret;
	}
	
	/**
	 * Returns the value of the first property whose name equals the given key, or an empty string
	 * if none matches.
	 */
	public static String getPropertyValue(EntityProperty name, Property[] properties) {
		String value = "";

		for (Property property : properties) {
			if (property.getName().equals(name)) {
				value = property.getValue();
				break;
			}
		}

		return value;
	}
}
