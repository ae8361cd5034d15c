/*
 * Serves low-utilization server analysis. getLowUtilizationServers reads the latest result from
 * DataAnalysis and reshapes each server into a REST record with formatted percentages, and analyze
 * logs the requesting user and starts a new analysis.
 */
package com.intel.console.rest.service;

import com.intel.console.rest.Infrastructure.AAInterceptor;
import com.intel.console.rest.Infrastructure.ErrorCode;
import com.intel.console.rest.Infrastructure.RestException;
import com.intel.console.rest.model.LowUtilizationData;
import com.intel.console.rest.model.LowUtilizationServerRestfulData;
import com.intel.console.server.bean.dataMining.LowUtilizationServer;
import com.intel.console.server.bean.dataMining.UtilAnalysisResponse;
import com.intel.console.server.dataAnalysis.DataAnalysis;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.infrastructure.ActionLogger;

import java.util.ArrayList;
import java.util.Arrays;

import org.springframework.stereotype.Service;

@Service
public class GetLowUtilizationServersService {

    public LowUtilizationData getLowUtilizationServers() {
        LowUtilizationData data = new LowUtilizationData();
        ArrayList<LowUtilizationServer> servers = new ArrayList<>();
        UtilAnalysisResponse response = null;
        ArrayList<LowUtilizationServerRestfulData> lus = new ArrayList<LowUtilizationServerRestfulData>();
        try{
            response = DataAnalysis.getLusPattern();
            // result type 1: no data, 2: analysis in progress
            if(response.getResultType() == 1){
                throw new RestException(ErrorCode.ERR_NO_LU_DATA);
            }
            else if(response.getResultType() == 2){
                throw new RestException(ErrorCode.ERR_LUA_IN_PROGRESS);
            }

            // The server array is copied into a new list before mapping, so the records keep the
            // array's order.
            servers = new ArrayList<>(Arrays.asList(response.getLowUtilizationServer()));
            for (LowUtilizationServer server : servers) {
                LowUtilizationServerRestfulData lu = new LowUtilizationServerRestfulData();
                lu.setEntityId(server.getEntityId());
                lu.setEntityPath(server.getEntityPath());
                // Percentages get two decimals and a trailing percent sign, e.g. 12.5 becomes
                // "12.50%"; with no Locale argument the decimal separator follows the JVM default
                // locale.
                lu.setEstimatedAverageUtilization(String.format("%.2f",server.getEstimatedAverageUtilization()) + "%");
                lu.setEstimatedDistributionUtilization(String.format("%.2f",server.getEstimatedDistributionUtilization()) + "%");
                lu.setFullPath(server.getFullPath());
                // A value of -1 leaves the emission field unset on the record instead of copying
                // it.
                if (server.getMaxCarbonEmission() != -1){
                    lu.setMaxCarbonEmission(server.getMaxCarbonEmission());
                }
                if (server.getMinCarbonEmission() != -1){
                    lu.setMinCarbonEmission(server.getMinCarbonEmission());
                }
                lu.setName(server.getName());
                lu.setPotentialEnergySave(server.getPotentialEnergySave());
                lus.add(lu);  
            }
            data.setLowUtilizationServers(lus);
            data.setAnalysisTimestamp(response.getTimestamp());
        } catch (ConsoleDbException e) {
            // Database failures reading the analysis become INTERNAL_ERROR without their original
            // message.
            throw new RestException(ErrorCode.INTERNAL_ERROR);
        }
        return data;
    }

    /**
     * Always returns null; the action log line records the current user name and the action name
     * before the analysis is triggered.
     */
    public Object analyze() {
        //Record the action to LOG
        ActionLogger.info("username=" + AAInterceptor.getCurrentUserName() + ", action=analyzeLowUtilizationServer");
        DataAnalysis.analyzeLowUtilizationServer();
        return null;
    }
}
