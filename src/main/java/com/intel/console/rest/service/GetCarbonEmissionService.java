/*
 * Fetches carbon emission figures for an entity id from SustainabilityHandler and turns them into
 * REST models, mapping each server-side exception named in the catch clauses to INTERNAL_ERROR.
 * getCarbonEmissionData reuses getSustainabilityOverviewData with fixed flags, and
 * getCarbonEmissionPrediction wraps each daily projection point in its own model.
 */
package com.intel.console.rest.service;

import com.intel.console.rest.Infrastructure.ErrorCode;
import com.intel.console.rest.Infrastructure.RestException;
import com.intel.console.rest.model.CarbonEmissionData;
import com.intel.console.rest.model.CarbonEmissionPredictionData;
import com.intel.console.server.bean.sustainability.SustainabilityOverviewData;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.exception.ConsoleInternalException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.sustainability.SustainabilityHandler;
import com.intel.dcm.api.helpers.PtData;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class GetCarbonEmissionService {
    /**
     * Asks for month data only, with sub-entity data, projection and projection re-run all turned
     * off, so the null defaults in getSustainabilityOverviewData never apply on this path.
     */
    public CarbonEmissionData getCarbonEmissionData(Integer id) {

        // only month data is included
        final SustainabilityOverviewData data = getSustainabilityOverviewData(id, true, false, false, false);

        final CarbonEmissionData ret = new CarbonEmissionData(data);

        return ret;
    }

    /**
     * Any null flag falls back to a default: month data and re-run on, sub data and projection
     * off. A call with all nulls behaves like (true, false, false, true).
     */
    public SustainabilityOverviewData getSustainabilityOverviewData(Integer id, Boolean includeMonthData, Boolean includeSubData, Boolean includeProjection,
            Boolean projectionIncludeReRun) {

        includeMonthData = (includeMonthData == null) ? true : includeMonthData;
        includeSubData = (includeSubData == null) ? false : includeSubData;
        includeProjection = (includeProjection == null) ? false : includeProjection;
        projectionIncludeReRun = (projectionIncludeReRun == null) ? true : projectionIncludeReRun;

        SustainabilityOverviewData data = null;
        try {
            data = SustainabilityHandler.getCarbonEmissionData(id, includeMonthData, includeSubData,
                    includeProjection, projectionIncludeReRun);
        } catch (ConsoleInternalException | ConsoleDbException | ConsoleSecurityException | ConsoleStubException
                | ConsoleIllegalArgumentException e) {
            // The original exception type and message are dropped, so callers only see
            // INTERNAL_ERROR.
            throw new RestException(ErrorCode.INTERNAL_ERROR);
        }

        return data;
    }

    /**
     * A null list from getDailyProjection becomes ERR_NO_CARBON_EMISSION_PROJECTION_DATA, while an
     * empty list yields an empty result; points keep their source order.
     */
    public List<CarbonEmissionPredictionData> getCarbonEmissionPrediction(Integer id) {
        List<CarbonEmissionPredictionData> ret = new ArrayList<>();
        try {
            final List<PtData> datas = SustainabilityHandler.getDailyProjection(id);
            if(datas == null){
                throw new RestException(ErrorCode.ERR_NO_CARBON_EMISSION_PROJECTION_DATA);
            }
            for(PtData data : datas){
                CarbonEmissionPredictionData prediction = new CarbonEmissionPredictionData(data);
                ret.add(prediction);
            }
        } catch (ConsoleStubException | ConsoleDbException | ConsoleSecurityException e) {
            throw new RestException(ErrorCode.INTERNAL_ERROR);
        }
        return ret;
    }
}
