/*
 * Builds the tenant view of predictive fan-failure data from the latest predictions returned by
 * DcmStub. The predictions are narrowed to entities that the user owns, that lie under the
 * selected entity and that are recent enough. The kept rows are then paged and turned into
 * FanFailureData rows with a name, a path and a sensor summary. Both public methods check the
 * cached enable flag first, so a disabled feature never queries the stub. Stub failures are logged
 * as warnings and lead to a skipped rebuild or an empty response.
 */
package com.intel.console.tenantServer.fanFailure;

import com.intel.console.server.bean.CriteriaDescriptor;
import com.intel.console.server.bean.PaginationDescriptor;
import com.intel.console.server.bean.fanFailure.FanFailureData;
import com.intel.console.server.bean.fanFailure.GetPredictiveFanFailureDataResponse;
import com.intel.console.server.dcModeling.DcModel;
import com.intel.console.server.dcModeling.EntityFullPath;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.tenantServer.dcModeling.TenantDcModel;
import com.intel.dcm.api.constants.GlobalProperty;
import com.intel.dcm.api.helpers.PredictiveFanFailureInfo;
import com.intel.dcm.api.helpers.PredictiveFanFailureSensorData;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;

import java.util.ArrayList;
import java.util.Date;

public class TenantFanFailure {
    /**
     * Null until the first isEnabled call, then keeps the stub's answer, so a later change on the
     * stub side is not seen.
     */
    static Boolean isFanFailureEnabled = null;

    public static Boolean isEnabled(){
        if(isFanFailureEnabled == null){
            isFanFailureEnabled = DcmStub.isFanFailureEnabled();
        }
        return isFanFailureEnabled;
    }

    /**
     * Skipped when the feature is off; a stub failure is only logged, so the caller gets no
     * signal.
     */
    public static void rebuildFanFailureModel(int entityId){
        if(isEnabled()){
            try {
                DcmStub.rebuildFanFailureModel(entityId);
            } catch (ConsoleStubException e) {
                AppLogger.warn("rebuild fan failure model exception: " + e.getMessage());
            }
        }
    }
    public static GetPredictiveFanFailureDataResponse getLatestFanFailureData(CriteriaDescriptor crDes, int selectedEntityId, int userId){
        if(!isEnabled()){
            return new GetPredictiveFanFailureDataResponse(new FanFailureData[]{});
        }
        long now = new Date().getTime();
        try{
            PredictiveFanFailureInfo[] data = DcmStub.getLatestPredictiveFanFailureData();
            java.util.ArrayList<PredictiveFanFailureInfo> dataList = new ArrayList<>();
            java.util.ArrayList<FanFailureData> ret = new ArrayList<>();
            // Used as seconds: the age check multiplies it by 1000 to compare it with millisecond
            // timestamps.
            int granularity = Integer.parseInt(DcmStub.getGlobalProperty(GlobalProperty.NODE_THERMAL_MEASUREMENT_GRANULARITY));
            // keep only the user's entities under the selection with data from the last two measurement intervals
            for(int i=0; i<data.length; i++){
                // With a granularity of 60, a record passes if its time is at most 2*60*1000 =
                // 120000 ms before now.
                if(TenantDcModel.getOwnerId(data[i].getEntityId()) == userId && getEntityRelation(selectedEntityId, data[i].getEntityId()) && now - data[i].getTime().getTime() <= 2*granularity*1000){
                    dataList.add(data[i]);
                }
            }
            int fromIndex = 0, toIndex = 0;
            PaginationDescriptor pagination = crDes.getPaginationObj();
            if (pagination != null) {
                int listSize = dataList.size();
                // Last valid zero-based page. Example: 25 rows at 10 per page gives 24/10 = 2; an
                // empty list at 1 per page gives -1, which is raised to 0.
                int maxPage = (listSize - 1) / pagination.getRowCountPerPage();
                if (maxPage <= 0) {
                    maxPage = 0;
                }
                // An out-of-range page is moved back on the caller's descriptor, so it reports the
                // page actually returned; page 5 in the example above becomes page 2, giving rows
                // 20 to 24.
                if (pagination.getCurrentPage() > maxPage) {
                    pagination.setCurrentPage(maxPage);
                }
                pagination.setTotalItemsCount(listSize);
                fromIndex = pagination.getCurrentPage() * pagination.getRowCountPerPage();
                toIndex = fromIndex + pagination.getRowCountPerPage();
                if (toIndex > listSize) {
                    toIndex = listSize;
                }
            } else {
                toIndex = dataList.size();
            }
            for (int i=fromIndex; i<toIndex; i++){
                FanFailureData obj = new FanFailureData();
                obj.setEntityId(dataList.get(i).getEntityId());
                obj.setName(DcmStub.getEntityProperty(dataList.get(i).getEntityId(), EntityProperty.NAME));
                EntityFullPath path = DcModel.getFullPath(dataList.get(i).getEntityId());
                obj.setEntityPath(path.entityPath);
                obj.setFullPath(path.pathString);
                // Readings are joined as "name: value; " with each value truncated to int, e.g.
                // "Fan1: 3120; Fan2: 2980; ".
                String sensorDataString = "";
                PredictiveFanFailureSensorData[] sensorData = dataList.get(i).getData();
                for(int j=0; j<sensorData.length; j++){
                    sensorDataString += sensorData[j].getSensorName() + ": " + (int)(sensorData[j].getValue()) + "; ";
                }
                obj.setData(sensorDataString);
                ret.add(obj);
            }
            return new GetPredictiveFanFailureDataResponse(ret.toArray(new FanFailureData[0]));
        }catch (ConsoleStubException e) {
            AppLogger.warn("getLatestFanFailureData exception: " + e.getMessage());
            return new GetPredictiveFanFailureDataResponse(new FanFailureData[]{});
        }
    }

    /**
     * True if dcEntityId is a physical ancestor of nodeEntityId; the node itself is never
     * compared, because the first step already moves to its parent.
     */
    private static boolean getEntityRelation(int dcEntityId, int nodeEntityId) {
        // -1 matches every entity
        if (dcEntityId == -1)
            return true;

        int entityId = nodeEntityId;
        while (true) {
            try {
                entityId = DcmStub.getPhysicalParent(entityId);
            } catch (ConsoleStubException e) {
                return false;
            }

            // A parent id of 0 ends the walk as not related, as does a failed lookup above.
            if (entityId == 0)
                return false;

            if (entityId == dcEntityId)
                return true;
        }
    }
}
