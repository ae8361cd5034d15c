/*
 * Works out the share of IT equipment energy that came from renewable sources over a period, as a
 * plain ratio. getRenewableRatio queries both energy metrics through DataUtil over one aligned
 * window, and getAnnualRenewableRatio supplies the window from the configured annual starting date
 * up to midnight today.
 */
package com.intel.console.server.sustainability;

import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.util.AlignedTimeInfo;
import com.intel.console.server.util.DataUtil;
import com.intel.dcm.api.constants.MetricType;
import com.intel.dcm.api.helpers.PtData;

import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Date;

public class RenewableEnergyHelper {

	/**
	 * @return 	return < 0 if fails to get renewable ratio
	 * @throws ConsoleStubException
	 */
	public double getRenewableRatio(int entityId, Date startTime, Date endTime) throws ConsoleStubException {
		AlignedTimeInfo alignTimeInfo = new AlignedTimeInfo();
		alignTimeInfo.alignedBegin = startTime;
		alignTimeInfo.alignedEnd = endTime;
		// Granularity is the whole span in seconds, so a one-day span gives 86400 and the period
		// is covered as one bucket.
		alignTimeInfo.granunarity = (endTime.getTime() - startTime.getTime()) / 1000;
		PtData dataIT = DataUtil.getMetricData(entityId, MetricType.ACTUAL_IT_EQPMNT_ENERGY, alignTimeInfo);
		PtData dataRenewable = DataUtil.getMetricData(entityId, MetricType.ACTUAL_RENEWABLE_IT_EQPMNT_ENERGY, alignTimeInfo);
		long itEnergy = dataIT.getValue64();
		long renewableEnergy = dataRenewable.getValue64();
		// A negative renewable value or a non-positive IT total gives -1, which also avoids
		// dividing by zero; otherwise 300 renewable over 1200 IT returns 0.25.
		if (renewableEnergy < 0 || itEnergy <= 0) {
			return -1;
		}
		return 1.0 * renewableEnergy / itEnergy;
	}

	public double getAnnualRenewableRatio(int entityId) throws ConsoleDbException, ConsoleSecurityException, ConsoleStubException {
		// Truncating to the day makes the end today's midnight in the local offset, so the current
		// partial day is left out.
		OffsetDateTime today = OffsetDateTime.now().truncatedTo(ChronoUnit.DAYS);
		OffsetDateTime annualStartDate = SustainabilityUtil.getAnnualStartingDate(today);
		
		return getRenewableRatio(entityId, Date.from(annualStartDate.toInstant()), Date.from(today.toInstant()));
	}


}
