/*
 * Computes aligned reporting windows and fetches one aggregated data point per entity from
 * DcmStub. getAlignedTimeInfo turns a named range, or an explicit "begin~end" range, plus a page
 * number into an AlignedTimeInfo whose end is floored to a granularity in the local time zone.
 * getMetricData and getQueryData then read that window and ask for a single point covering the
 * whole span. Before that, they can pull the end back to the latest available sample through
 * getAliginedEndTime. getCurrentGranularity supplies the period used for the shortest ranges.
 */
package com.intel.console.server.util;

import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.dcm.api.constants.AggregationLevel;
import com.intel.dcm.api.constants.MetricType;
import com.intel.dcm.api.constants.QueryType;
import com.intel.dcm.api.helpers.AggregationPeriod;
import com.intel.dcm.api.helpers.EnumerationData;
import com.intel.dcm.api.helpers.PtData;
import com.intel.dcm.api.helpers.RawPtData;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DataUtil {
	public static PtData getMetricData(int entityId, MetricType metricType, AlignedTimeInfo alignedTime) throws ConsoleStubException {
		return getMetricData(entityId, metricType, alignedTime, true);
	}
	
	/**
	 * Returns only the first point of the reply, or null when the reply holds none. With
	 * isAdjustEnd false, the window from alignedTime is used exactly as given.
	 */
	public static PtData getMetricData(int entityId, MetricType metricType, AlignedTimeInfo alignedTime, boolean isAdjustEnd) throws ConsoleStubException {
		Date begin = alignedTime.alignedBegin;
		Date end = alignedTime.alignedEnd;
		if (isAdjustEnd) {
			end = getAliginedEndTime(entityId, metricType, null, alignedTime);
		}

		// The last argument is the window length in seconds, so the stub aggregates the whole
		// window into one period. For example, a one-hour window passes 3600.
		EnumerationData data = DcmStub.getMetricData(
				entityId, metricType, AggregationLevel.SELF, begin, end, (int) ((end.getTime() - begin.getTime()) / 1000));
		PtData[] entityPtData = data.getQueryData();
		AppLogger.debug(String.format("Metric %s for entity %d, [%s]~[%s]: %s", metricType, entityId, begin, end, entityPtData != null? Arrays.toString(entityPtData): null));
		if (entityPtData == null || entityPtData.length == 0) {
			return null;
		} else {
			return entityPtData[0];
		}
	}

	public static PtData getQueryData(int entityId, QueryType queryType, AlignedTimeInfo alignedTime) throws ConsoleStubException {
		return getQueryData(entityId, queryType, alignedTime, true);
	}
	
	/**
	 * Mirrors getMetricData for query types: it optionally adjusts the end, requests one period
	 * spanning the window, and returns the first point or null.
	 */
	public static PtData getQueryData(int entityId, QueryType queryType, AlignedTimeInfo alignedTime, boolean isAdjustEnd) throws ConsoleStubException {
		Date begin = alignedTime.alignedBegin;
		Date end = alignedTime.alignedEnd;
		if (isAdjustEnd) {
			end = getAliginedEndTime(entityId, null, queryType, alignedTime);
		}

		EnumerationData data = DcmStub.getQueryData(
				entityId, queryType, AggregationLevel.SELF, begin, end, (int) ((end.getTime() - begin.getTime()) / 1000));
		PtData[] entityPtData = data.getQueryData();
		AppLogger.debug(String.format("Metric %s for entity %d, [%s]~[%s]: %s", queryType, entityId, begin, end, entityPtData != null? Arrays.toString(entityPtData): null));
		if (entityPtData == null || entityPtData.length == 0) {
			return null;
		} else {
			return entityPtData[0];
		}
	}
	
	/**
	 * A non-null metricType selects the metric lookup; otherwise queryType is used and must then
	 * be non-null. Nothing changes when granularity is zero or less, when there is no latest
	 * sample, or when the end is not past that sample.
	 */
	private static Date getAliginedEndTime(int entityId, MetricType metricType, QueryType queryType, AlignedTimeInfo alignedTime) throws ConsoleStubException {
		Date begin = alignedTime.alignedBegin;
		long granularity = alignedTime.granunarity;
		Date end = alignedTime.alignedEnd;
		if (granularity > 0) {
			RawPtData lastData;
			String type;
			if (metricType != null) {
				lastData = DcmStub.getLatestMetricData(entityId, metricType);
				type = metricType.name();
			} else {
				lastData = DcmStub.getLatestQueryData(entityId, queryType);
				type = queryType.name();
			}
			
			AppLogger.debug(String.format("LastData %s for entity %d is %s", type, entityId, lastData));
			if (lastData != null && lastData.getTime() != null) {
				Date lastDataTime = lastData.getTime();
				if (end.after(lastDataTime)) {
					AppLogger.warn(String.format("End time [%s] is after the last data time [%s] for entity %d %s", end, lastDataTime, entityId, type));
					// Floors the last sample time to the granularity in UTC epoch seconds, with no
					// time zone offset. For example, a sample at 10:47:30 UTC with granularity
					// 3600 gives 10:00:00.
					end = new Date(lastDataTime.getTime()/1000/granularity*granularity*1000);
					AppLogger.warn(String.format("Adjusted end time to [%s]", end));
					// If flooring leaves the end at or before begin, the original end is kept so
					// the window never becomes empty or reversed.
					if (!end.after(begin)) {
						AppLogger.warn(String.format("Adjusted end time [%s] is not after the begin time [%s], restore to [%s]", end, begin, alignedTime.alignedEnd));
						end = alignedTime.alignedEnd;
					}
				}
			}
		}
		return end;
	}
	
	public static AlignedTimeInfo getAlignedTimeInfo(boolean isPower, String timeType, int timePage, Date requestBegin, Date requestEnd) throws ConsoleStubException {
		long alignedGranularity = 0;
		long granularity = 0;
		Date currentTime = new Date();
		// When the caller passes Dates, these are the caller's own objects, and the setTime calls
		// below change them in place.
		Date beginTime = (requestBegin == null)?new Date():requestBegin;
		Date endTime = (requestEnd == null)?new Date():requestEnd;
		TimeZone defaultTimeZone = TimeZone.getDefault();
		
		// granularity is the value returned to callers, while alignedGranularity is the step used
		// to floor the end. For 1week, for example, the end is floored to the hour but granularity
		// is six hours.
		if (timeType.equalsIgnoreCase("1hour")) {
			granularity = getCurrentGranularity(isPower);
			alignedGranularity = granularity;
		} else if (timeType.equalsIgnoreCase("1day")) {
			granularity = 3600;
			alignedGranularity = granularity;
		} else if (timeType.equalsIgnoreCase("1week")) {
			granularity = 6 * 3600;	
			alignedGranularity = 3600;
		} else if (timeType.equalsIgnoreCase("1month")) {
			granularity = 3600 * 24;
			alignedGranularity = granularity;
		} else if (timeType.equalsIgnoreCase("3month")) {
			granularity = 7 * 24 * 3600;
			alignedGranularity = 24 * 3600;
		} else if (timeType.equalsIgnoreCase("1year")) {
			granularity = 14 * 24 * 3600;
			alignedGranularity = 24 * 3600;
		} else {
			// A custom range is two epoch-millisecond values joined by "~". Begin must lie before
			// now, and an end in the future is clipped to now. Spans under one hour use
			// getCurrentGranularity; longer spans use 3600.
			try {
				String[] splits = timeType.split("~");
				if (splits.length != 2) {
					return null;
				} else {
					beginTime.setTime(Long.parseLong(splits[0]));
					if (!beginTime.before(currentTime)) {
						return null;
					}
					
					endTime.setTime(Long.parseLong(splits[1]));
					if (endTime.after(currentTime)) {
						endTime.setTime(currentTime.getTime());
					}
					if (endTime.getTime() - beginTime.getTime() < 3600 * 1000) {
						granularity = getCurrentGranularity(isPower);
					} else {
						granularity = 3600;
					}
					alignedGranularity = granularity;
				}
			} catch (NumberFormatException e) {
				AppLogger.warn("Invalid time window configuration: " + timeType);
				return null;
			}
		}
		
		// -1 can only come from getCurrentGranularity when the stub lists no periods.
		if (alignedGranularity == -1) {
			return null;
		}
		
		/* align the begin and end time based on the granularity,
		 * using the local time zone
		 */
		long alignedEnd = endTime.getTime() + defaultTimeZone.getOffset(endTime.getTime());
		// Adds the zone offset, drops the remainder, then removes the offset again, so the floor
		// falls on local boundaries. For example, at UTC+8 with 86400, the end lands on local
		// midnight rather than UTC midnight.
		alignedEnd -= alignedEnd % (alignedGranularity * 1000);
		alignedEnd = alignedEnd - defaultTimeZone.getOffset(endTime.getTime());
		// convert it back to seconds
		alignedEnd = alignedEnd / 1000;

		// Page -1 keeps the requested begin and floors it the same way. Any other page N moves the
		// end back N-1 window lengths, and begin sits one window before that end. For example,
		// 1day page 2 ends 24 hours before the aligned end.
		if (timePage == -1) {
			long alignedBegin = beginTime.getTime() + defaultTimeZone.getOffset(beginTime.getTime());
			alignedBegin -= alignedBegin % (alignedGranularity * 1000);
			alignedBegin = alignedBegin - defaultTimeZone.getOffset(beginTime.getTime());
			beginTime.setTime(alignedBegin);
		} else if (timeType.equalsIgnoreCase("1hour")) {
			alignedEnd -= (timePage - 1) * 3600;
			beginTime.setTime(alignedEnd * 1000 - 1 * 3600 * 1000);			
		} else if (timeType.equalsIgnoreCase("1day")) {
			alignedEnd -= (timePage - 1) * 24 * 3600;
			beginTime.setTime(alignedEnd * 1000 - 24 * 3600 * 1000);
		} else if (timeType.equalsIgnoreCase("1week")) {
			alignedEnd -= (timePage - 1) * 7 * 24 * 3600;
			beginTime.setTime(alignedEnd * 1000 - 7 * 24 * 3600 * 1000);
		} else if (timeType.equalsIgnoreCase("1month")) {
			// Calendar steps whole calendar months, so the span varies with month length instead
			// of being a fixed number of seconds.
			Calendar currEndTime = Calendar.getInstance();
			currEndTime.setTimeInMillis(alignedEnd * 1000);
			currEndTime.add(Calendar.MONTH, -(timePage - 1));
			alignedEnd = currEndTime.getTimeInMillis() / 1000;
			currEndTime.add(Calendar.MONTH, -1);
			beginTime = currEndTime.getTime();
		} else if (timeType.equalsIgnoreCase("3month")) {
			Calendar currEndTime = Calendar.getInstance();
			currEndTime.setTimeInMillis(alignedEnd * 1000);
			currEndTime.add(Calendar.MONTH, -3 * (timePage - 1));
			alignedEnd = currEndTime.getTimeInMillis() / 1000;
			currEndTime.add(Calendar.MONTH, -3);
			
			// shift the begin so the span up to the end is a whole number of granularity periods
			long alignedEndMillis = alignedEnd * 1000 + defaultTimeZone.getOffset(alignedEnd * 1000);
			long alignedBegin = currEndTime.getTimeInMillis() + defaultTimeZone.getOffset(currEndTime.getTimeInMillis());
			alignedBegin += (alignedEndMillis - alignedBegin) % (granularity * 1000);
			alignedBegin = alignedBegin - defaultTimeZone.getOffset(currEndTime.getTimeInMillis());
			beginTime.setTime(alignedBegin);
		} else if (timeType.equalsIgnoreCase("1year")) {
			Calendar currEndTime = Calendar.getInstance();
			currEndTime.setTimeInMillis(alignedEnd * 1000);
			currEndTime.add(Calendar.YEAR, -(timePage - 1));
			alignedEnd = currEndTime.getTimeInMillis() / 1000;
			currEndTime.add(Calendar.YEAR, -1);
			
			// shift the begin so the span up to the end is a whole number of granularity periods
			long alignedEndMillis = alignedEnd * 1000 + defaultTimeZone.getOffset(alignedEnd * 1000);
			long alignedBegin = currEndTime.getTimeInMillis() + defaultTimeZone.getOffset(currEndTime.getTimeInMillis());
			alignedBegin += (alignedEndMillis - alignedBegin) % (granularity * 1000);
			alignedBegin = alignedBegin - defaultTimeZone.getOffset(currEndTime.getTimeInMillis());
			beginTime.setTime(alignedBegin);
		} else {
			// Custom ranges given with a page other than -1 reach this branch, and their begin is
			// floored like the end.
			long alignedBegin = beginTime.getTime() + defaultTimeZone.getOffset(beginTime.getTime());
			alignedBegin -= alignedBegin % (alignedGranularity * 1000);
			alignedBegin = alignedBegin - defaultTimeZone.getOffset(beginTime.getTime());
			beginTime.setTime(alignedBegin);
		}
				
		// alignedEnd is in seconds at this point, so it is converted back to milliseconds. A
		// window that ends at or before its begin yields null.
		endTime.setTime(alignedEnd * 1000);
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
	 * Returns the value of the last aggregation period the stub lists for average power, or for
	 * average inlet temperature when powerGranularity is false. It returns -1 when the list is
	 * empty, which getAlignedTimeInfo turns into a null result.
	 */
	public static int getCurrentGranularity(boolean powerGranularity) throws ConsoleStubException {
		AggregationPeriod[] availablePeriods = DcmStub.getQueryAggegationPeriodList(null, null, powerGranularity?QueryType.AVG_PWR:QueryType.AVG_INLET_TEMP);
		if (availablePeriods.length < 1) {
			AppLogger.error("getQueryAggegationPeriodList return nothing");
			return -1;
		} else {
			return availablePeriods[availablePeriods.length - 1].getValue();
		}
	}
}
