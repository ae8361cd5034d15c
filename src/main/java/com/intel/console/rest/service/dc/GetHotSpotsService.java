/*
 * Serves one page of hotspot readings, optionally sorted, for a datacenter or for all data when
 * the id is -1. The parameters are validated first and then turned into a CriteriaDescriptor
 * carrying pagination and an optional single sort. CriteriaObjHandler applies that descriptor to
 * the raw rows from DataAccess.getHotspots. It returns a JobResponse whose criteria holds the
 * paging totals and whose response object holds the page rows. Those rows are mapped to
 * HotSpotInfo inside a GeneralPageData.
 */
package com.intel.console.rest.service.dc;

import com.intel.console.rest.Infrastructure.ErrorCode;
import com.intel.console.rest.Infrastructure.RestException;
import com.intel.console.rest.model.GeneralPageData;
import com.intel.console.rest.model.HotSpotInfo;
import com.intel.console.server.bean.CriteriaDescriptor;
import com.intel.console.server.bean.JobResponse;
import com.intel.console.server.bean.PaginationDescriptor;
import com.intel.console.server.bean.SortDescriptor;
import com.intel.console.server.bean.coolingAnalysis.ServerPtData;
import com.intel.console.server.dataAccess.DataAccess;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleInternalException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.datamanagement.CriteriaObjHandler;
import com.intel.dcm.api.constants.EntityType;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class GetHotSpotsService {

    public GeneralPageData getHotSpots(Integer dcId, Integer page, Integer itemsPerPage, String sortField, String sortOrder){
        if (dcId != -1)
            GroupUtil.validateType(dcId, EntityType.DATACENTER);
        validateParams(page, itemsPerPage, sortField, sortOrder);

        CriteriaDescriptor crDes = new CriteriaDescriptor();
        PaginationDescriptor paDes = new PaginationDescriptor();
        // Missing paging parameters default to page 0 with 10 rows per page; validateParams has
        // already rejected negative pages and non-positive sizes.
        if (page == null)
            paDes.setCurrentPage(0);
        else
            paDes.setCurrentPage(page);
        if (itemsPerPage == null)
            paDes.setRowCountPerPage(10);
        else
            paDes.setRowCountPerPage(itemsPerPage);
        crDes.setPaginationObj(paDes);
        if (sortField != null) {
            SortDescriptor[] sortObjs = new SortDescriptor[1];
            sortObjs[0] = new SortDescriptor();
            // The field is stored trimmed and lower-cased, so " Name " sorts as "name", one of the
            // three values validateParams accepts.
            sortObjs[0].setField(sortField.trim().toLowerCase());
            // sort order: 1 = ascending, 2 = descending
            if (sortOrder == null)
                sortObjs[0].setOrder(1);
            else
                sortObjs[0].setOrder("desc".equalsIgnoreCase(sortOrder.trim().toLowerCase()) ? 2 : 1);
            crDes.setSortObj(sortObjs);
        }

        JobResponse res;
        try {
            res = CriteriaObjHandler.handleCriteriaObj(ServerPtData.class, DataAccess.getHotspots(dcId), crDes);
        } catch (NumberFormatException | ConsoleInternalException
                | ConsoleStubException | ConsoleDbException | ConsoleSecurityException e) {
            // Every listed failure, including a NumberFormatException raised during handling,
            // becomes INTERNAL_ERROR with no message.
            throw new RestException(ErrorCode.INTERNAL_ERROR);
        }

        GeneralPageData ret = new GeneralPageData();
        // Total, page size and current page are read back from the criteria the handler returned,
        // not from the request, so they show what was actually applied.
        ret.setTotalItems(res.getCriteriaObj().getPaginationObj().getTotalItemsCount());
        ret.setItemsPerPage(res.getCriteriaObj().getPaginationObj().getRowCountPerPage());
        ret.setPage(res.getCriteriaObj().getPaginationObj().getCurrentPage());
        Object datas = res.getResponseObj();
        // If the response object is not a ServerPtData array (for example null), the data list is
        // left unset while the paging totals are still returned.
        if (datas instanceof ServerPtData[]) {
            ServerPtData[] ptDatas = (ServerPtData[]) datas;

            List<Object> hotspotDatas = new ArrayList<>();
            // Each row maps field by field; getEntityPath and getPath go to two separate fields,
            // the path and the path string.
            for (int i = 0; i < ptDatas.length; i++) {
                HotSpotInfo hotSpot = new HotSpotInfo();
                hotSpot.setDeviceId(ptDatas[i].getEntityId());
                hotSpot.setEntityName(ptDatas[i].getName());
                hotSpot.setEntityPath(ptDatas[i].getEntityPath());
                hotSpot.setEntityPathStr(ptDatas[i].getPath());
                hotSpot.setDateTime(ptDatas[i].getTime());
                hotSpot.setValue(ptDatas[i].getValue());
                hotspotDatas.add(hotSpot);
            }

            ret.setDataList(hotspotDatas);
        }
        return ret;
    }

    /**
     * Reassigning sortField and sortOrder changes only the local copies, so getHotSpots repeats
     * the trim and lower-casing itself. A negative page, a page size of 0 or less, an empty or
     * unknown sort field (anything but name, path or value) and an order other than asc or desc
     * each throw their own error code.
     */
    public void validateParams(Integer page, Integer itemsPerPage, String sortField, String sortOrder) {
        if (page != null && page < 0) {
            throw new RestException(ErrorCode.INVALID_PAGE);
        }
        if (itemsPerPage != null && (itemsPerPage <= 0)) {
            throw new RestException(ErrorCode.INVALID_ITEMS_PER_PAGE);
        }
        if (sortField != null) {
            sortField = sortField.trim().toLowerCase();
            if (!sortField.equalsIgnoreCase("name") && !sortField.equalsIgnoreCase("path") &&
                    !sortField.equalsIgnoreCase("value")) {
                throw new RestException(ErrorCode.INVALID_SORT_FIELD);
            }
        }
        if (sortOrder != null) {
            sortOrder = sortOrder.trim().toLowerCase();
            if (!sortOrder.equalsIgnoreCase("asc") && !sortOrder.equalsIgnoreCase("desc")) {
                throw new RestException(ErrorCode.INVALID_SORT_ORDER);
            }
        }
    }
}
