/*
 * Lists firmware version outliers for a datacenter. After the datacenter type check, which is
 * skipped when dcId is -1, it asks FirmwareAnalysis for anomalous versions and copies each model,
 * version and count into the REST model in the order returned. A null version list gives an empty
 * result, and stub or database failures become INTERNAL_ERROR.
 */
package com.intel.console.rest.service.dc;

import com.intel.console.rest.Infrastructure.ErrorCode;
import com.intel.console.rest.Infrastructure.RestException;
import com.intel.console.rest.model.FirmwareVersionInfo;
import com.intel.console.rest.model.FirmwareVersionInfoItem;
import com.intel.console.server.bean.CriteriaDescriptor;
import com.intel.console.server.bean.coolingAnalysis.GetAnomalyVersionResponse;
import com.intel.console.server.bean.coolingAnalysis.VersionInfo;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.firmwareAnalysis.FirmwareAnalysis;
import com.intel.dcm.api.constants.EntityType;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class GetServerFirmwareOutlierService {

    public FirmwareVersionInfo getServerFirmwareOutlier(int dcId) {

        if (dcId != -1) {
            GroupUtil.validateType(dcId, EntityType.DATACENTER);
        }

        List<FirmwareVersionInfoItem> firmwareVersionInfos = new ArrayList<FirmwareVersionInfoItem>();
        try {
            // The first argument is null and the CriteriaDescriptor is newly built, so no criteria
            // other than dcId are set here.
            GetAnomalyVersionResponse anomalyVersion = FirmwareAnalysis.GetAnomalyVersion(null, new CriteriaDescriptor(), dcId);

            if (anomalyVersion.getVersionInfo() != null) {

                for (VersionInfo versionInfo : anomalyVersion.getVersionInfo()) {
                    firmwareVersionInfos.add(new FirmwareVersionInfoItem(versionInfo.getModel(), versionInfo.getVersion(), versionInfo.getCount()));
                }

            }
        } catch (ConsoleStubException | ConsoleDbException e) {
            throw new RestException(ErrorCode.INTERNAL_ERROR);
        }

        return (new FirmwareVersionInfo(firmwareVersionInfos));
    }
}
