/*
 * Returns the rooms with the highest inlet temperatures. validate checks the datacenter id and
 * top, DataAccess is asked for the top rooms, and each room record is mapped into a REST item.
 * Each item carries the room id, name and maximum temperature, plus its datacenter's name and id
 * taken from the room's path. A null response or room array gives an empty list, and a stub
 * failure becomes INTERNAL_ERROR.
 */
package com.intel.console.rest.service.dc;

import com.intel.console.rest.Infrastructure.ErrorCode;
import com.intel.console.rest.Infrastructure.RestException;
import com.intel.console.rest.model.TopInletTemperatureRoomInfo;
import com.intel.console.rest.model.TopInletTemperatureRoomInfoItem;
import com.intel.console.server.bean.dataAccess.GetMaxInletTempResponseData;
import com.intel.console.server.bean.dataAccess.RoomInletTempData;
import com.intel.console.server.dataAccess.DataAccess;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.dcm.api.constants.EntityType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class GetTopInletTemperatureRooms {

    public TopInletTemperatureRoomInfo getTopInletTemperatureRooms(int dcId, Integer top) {

        validate(dcId, top);

        List<RoomInletTempData> roomList = new ArrayList<RoomInletTempData>();

        try {
            GetMaxInletTempResponseData maxInletTempResponseData = DataAccess.getTopInletTemp(dcId, top);
            if (maxInletTempResponseData != null && maxInletTempResponseData.getRoomDatas() != null) {
                // Arrays.asList gives a fixed-size view of the returned array; the view is only
                // read below.
                roomList = Arrays.asList(maxInletTempResponseData.getRoomDatas());
            }
        } catch (ConsoleStubException e) {
            throw new RestException(ErrorCode.INTERNAL_ERROR);
        }

        List<TopInletTemperatureRoomInfoItem> retRoomList = new ArrayList<TopInletTemperatureRoomInfoItem>();
        for (RoomInletTempData data : roomList) {

            TopInletTemperatureRoomInfoItem item = new TopInletTemperatureRoomInfoItem();
            item.setRoomId(data.getRoomEntityId());
            item.setRoomName(data.getRoomName());
            item.setMaxTempValue(data.getMaxTempValue());
            String itemDcName = null;
            // The datacenter name is the first segment of the '>'-separated path, trimmed; for
            // example "DC1 > Room 3" gives "DC1". A null path leaves the name null.
            if (data.getPathString() != null && data.getPathString().split(">").length > 0) {
                itemDcName = data.getPathString().split(">")[0];
                if (itemDcName != null) {
                    itemDcName = itemDcName.trim();
                }
            }
            item.setDcName(itemDcName);

            // The datacenter id is the first element of the entity path, or -1 when the path is
            // null or empty.
            Integer itemDcId = -1;
            if (data.getEntityPath() != null && data.getEntityPath().length > 0) {
                itemDcId = data.getEntityPath()[0];
            }
            item.setDcId(itemDcId);

            retRoomList.add(item);
        }

        return new TopInletTemperatureRoomInfo(retRoomList);
    }

    /**
     * Only the id and top are checked here, with no time checks; top must be present and greater
     * than zero.
     */
    private void validate(int dcId, Integer top) {
        if (dcId != -1) {
            GroupUtil.validateType(dcId, EntityType.DATACENTER);
        }

        if (top == null) {
            throw new RestException(ErrorCode.TOP_PARAMTER_IS_REQUIRED);
        }

        if (top <= 0) {
            throw new RestException(ErrorCode.INVALID_TOP_PARAMETER);
        }
    }
}
