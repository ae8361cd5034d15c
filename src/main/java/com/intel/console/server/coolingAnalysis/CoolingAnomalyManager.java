/*
 * Serves cooling-anomaly data to the console. Stored anomaly records are fetched for a window of
 * five sampling intervals and kept only when the selected entity is a physical ancestor of the
 * record's entity. Kept records are named through the stub and optionally cut to one page. Model
 * statuses come from the stub and are paged the same way. The caller's PaginationDescriptor is
 * changed in place, so it comes back holding the clamped page and the total count, while the
 * remaining methods pass an entity id straight to the database or the stub.
 */
package com.intel.console.server.coolingAnalysis;

import com.intel.console.server.bean.CriteriaDescriptor;
import com.intel.console.server.bean.PaginationDescriptor;
import com.intel.console.server.bean.coolingAnalysis.CoolingAnomalyStatusData;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.dcm.api.constants.GlobalProperty;
import com.intel.dcm.api.helpers.CoolingDetectionModelStatus;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;

import java.util.ArrayList;

public class CoolingAnomalyManager {

    public static Object GetCoolingAnomalyStatus(CriteriaDescriptor crDes, int selectedEntityId) throws ConsoleDbException, ConsoleStubException {
        ArrayList<CoolingAnomalyStatusData> retList = null;
        ArrayList<CoolingAnomalyStatusData> retFilteredList = new ArrayList<CoolingAnomalyStatusData>();
        CoolingAnomalyStatusData[] retArray = null;
        try {
            //Get Sampling interval
            int freq = Integer.parseInt(DcmStub.getGlobalProperty(GlobalProperty.NODE_THERMAL_SAMPLING_FREQUENCY));
            // The window is five sampling intervals; for example a frequency of 30 gives 5*30*1000
            // = 150000.
            retList = DatabaseAccess.getInstance().getCoolingAnomalyData(5*freq*1000); //convert to milliseconds
            for (int i = 0; i < retList.size(); i++) {
                // A stub failure while naming one record drops only that record, and the loop goes
                // on with the next one.
                try{
                    CoolingAnomalyStatusData data = retList.get(i);
                    if(getEntityRelation(selectedEntityId, data.getEntityId())){
                        data.setName(DcmStub.getEntityProperty(data.getEntityId(), EntityProperty.NAME));
                        retFilteredList.add(data);
                    }
                }
                catch(ConsoleStubException e){}
            }
            if (crDes != null && crDes.getPaginationObj() != null) {
                PaginationDescriptor pagination = crDes.getPaginationObj();
                int listSize = retFilteredList.size();
                // Row count per page must be above zero or this division throws. With 25 items and
                // 10 per page, maxPage is 24/10 = 2; an empty list gives -1/10 = 0, since Java
                // integer division truncates toward zero.
                int maxPage = (listSize - 1) / pagination.getRowCountPerPage();
                if (maxPage <= 0) {
                    maxPage = 0;
                }
                // A page past the end is moved to the last page, which also corrects the caller's
                // descriptor; in the 25-item example page 5 becomes 2, giving fromIndex 20 and
                // toIndex 30 clipped to 25.
                if (pagination.getCurrentPage() > maxPage) {
                    pagination.setCurrentPage(maxPage);
                }
                pagination.setTotalItemsCount(listSize);
                int fromIndex = pagination.getCurrentPage() * pagination.getRowCountPerPage();
                int toIndex = fromIndex + pagination.getRowCountPerPage();
                if (toIndex > listSize) {
                    toIndex = listSize;
                }
                retArray = retFilteredList.subList(fromIndex, toIndex).toArray(new CoolingAnomalyStatusData[0]);
            } else {
                retArray = retFilteredList.toArray(new CoolingAnomalyStatusData[0]);
            }
            return retArray;
        } catch (NumberFormatException e) {
            AppLogger.warn(e.toString());
            return null;
        }
    }

    public static void acknowledgeCoolingAnomaly(int entityId) throws ConsoleDbException {
        DatabaseAccess.getInstance().delCoolingAnomalyData(entityId);
    }

    public static CoolingAnomalyStatusData getCoolingAnomaly(int entityId) throws ConsoleDbException {
        return DatabaseAccess.getInstance().getCoolingAnomaly(entityId);
    }

    public static Object GetCoolingAnomalyModelStatus(CriteriaDescriptor crDes, int selectedEntityId) throws ConsoleDbException, ConsoleStubException {
        try {
            CoolingDetectionModelStatus[] coolingAnomalyStatus = DcmStub.getCoolingDetectionModelStatus(selectedEntityId);
            CoolingDetectionModelStatus[] ret;
            if (crDes != null && crDes.getPaginationObj() != null) {
                PaginationDescriptor pagination = crDes.getPaginationObj();
                int listSize = coolingAnomalyStatus.length;
                int maxPage = (listSize - 1) / pagination.getRowCountPerPage();
                if (maxPage <= 0) {
                    maxPage = 0;
                }
                if (pagination.getCurrentPage() > maxPage) {
                    pagination.setCurrentPage(maxPage);
                }
                pagination.setTotalItemsCount(listSize);
                int fromIndex = pagination.getCurrentPage() * pagination.getRowCountPerPage();
                int toIndex = fromIndex + pagination.getRowCountPerPage();
                if (toIndex > listSize) {
                    toIndex = listSize;
                }
                // The page range is copied element by element because the source is an array;
                // without pagination a shallow clone of the whole array is returned instead.
                ret = new CoolingDetectionModelStatus[toIndex - fromIndex];
                for (int i = fromIndex; i < toIndex; i++) {
                    ret[i - fromIndex] = coolingAnomalyStatus[i];
                }
            } else {
                ret = coolingAnomalyStatus.clone();
            }
            return ret;
        } catch (NumberFormatException e) {
            AppLogger.warn(e.toString());
            return null;
        }
    }

    public static void rebuildCoolingAnomalyModel(int entityId) throws ConsoleStubException {
        DcmStub.rebuildCoolingDetectionModel(entityId);
    }

    /**
     * Returns true when dcEntityId is -1, meaning no filter, or when dcEntityId is found while
     * climbing the physical-parent chain from nodeEntityId. The node itself is never compared,
     * only its ancestors, and reaching parent 0 or a stub failure ends the climb with false.
     */
    private static boolean getEntityRelation(int dcEntityId, int nodeEntityId){
        if(dcEntityId == -1)
            return true;
        int entityId = nodeEntityId;
        do{
            try {
                entityId = DcmStub.getPhysicalParent(entityId);
            } catch (ConsoleStubException e) {
                return false;
            }
            if(entityId == 0)
                return false;
            else if(entityId == dcEntityId)
                return true;
        }while(true);
    }
}
