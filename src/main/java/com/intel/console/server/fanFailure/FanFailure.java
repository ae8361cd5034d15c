/*
 * Serves predictive fan failure data to the console, guarded by a feature flag that is read once
 * from DcmStub and cached in a shared static field. getLatestFanFailureData pulls the latest
 * readings and keeps those that are recent and sit under the selected entity, which it checks by
 * walking up physical parents. It then pages the kept readings with the caller's pagination
 * descriptor and turns each one into a FanFailureData with name, path and a sensor summary. Stub
 * failures are logged and end in an empty response or a no-op instead of being thrown.
 */
package com.intel.console.server.fanFailure;

import com.intel.console.server.bean.CriteriaDescriptor;
import com.intel.console.server.bean.PaginationDescriptor;
import com.intel.console.server.bean.fanFailure.FanFailureData;
import com.intel.console.server.bean.fanFailure.FanFailureStatus;
import com.intel.console.server.bean.fanFailure.GetPredictiveFanFailureDataResponse;
import com.intel.console.server.dcModeling.DcModel;
import com.intel.console.server.dcModeling.EntityFullPath;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.dcm.api.constants.GlobalProperty;
import com.intel.dcm.api.helpers.PredictiveFanFailureInfo;
import com.intel.dcm.api.helpers.PredictiveFanFailureSensorData;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;

import java.util.ArrayList;
import java.util.Date;

public class FanFailure {
	
	/**
	 * Null means not yet queried; after the first isEnabled call the value stays fixed for the
	 * life of the class.
	 */
	static Boolean isFanFailureEnabled = null;

	public static Boolean isEnabled() {
		if (isFanFailureEnabled == null) {
			isFanFailureEnabled = DcmStub.isFanFailureEnabled();
		}
		return isFanFailureEnabled;
	}

	public static void rebuildFanFailureModel(int entityId) {
		if (isEnabled()) {
			try {
				DcmStub.rebuildFanFailureModel(entityId);
			} catch (ConsoleStubException e) {
				AppLogger.warn("rebuild fan failure model exception: "
						+ e.getMessage());
			}
		}
	}

	/**
	 * Status is 1 when the feature is enabled and 0 otherwise.
	 */
	public static FanFailureStatus getFanFailureStatus() {
		FanFailureStatus status = new FanFailureStatus();
		if (!isEnabled()) {
			status.setStatus(0);
		} else {
			status.setStatus(1);
		}

		return status;
	}

	public static GetPredictiveFanFailureDataResponse getLatestFanFailureData(
			CriteriaDescriptor crDes, int selectedEntityId) {
		if (!isEnabled()) {
			return new GetPredictiveFanFailureDataResponse(new FanFailureData[0]);
		}
		// get current time
		long now = new Date().getTime();

		// get all elements
		try {
			PredictiveFanFailureInfo[] data = DcmStub
					.getLatestPredictiveFanFailureData();
			ArrayList<PredictiveFanFailureInfo> dataList = new ArrayList<PredictiveFanFailureInfo>();
			ArrayList<FanFailureData> ret = new ArrayList<FanFailureData>();

			// Granularity is scaled by 1000 against millisecond differences, so it is read as
			// seconds; with 30, readings older than 60000 ms are dropped.
			int granularity = Integer.parseInt(DcmStub
					.getGlobalProperty(GlobalProperty.NODE_THERMAL_MEASUREMENT_GRANULARITY));

			// filter the old data
			for (int i = 0; i < data.length; i++) {
				if (getEntityRelation(selectedEntityId, data[i].getEntityId())
						&& (now - data[i].getTime().getTime() <= 2 * granularity * 1000)) {
					dataList.add(data[i]);
				}
			}

			// pagination
			PaginationDescriptor pagination = crDes.getPaginationObj();
			int fromIndex = 0;
			int toIndex = 0;
			if (pagination != null) {
				int listSize = dataList.size();
				// With 25 items and 10 per page, maxPage is 2. An empty list gives -1 divided by
				// the row count, which truncates to 0, or -1 when the row count is 1, hence the
				// clamp.
				int maxPage = (listSize - 1) / pagination.getRowCountPerPage();

				if (maxPage <= 0) {
					maxPage = 0;
				}

				// The caller's descriptor is changed in place, so it reports the clamped page and
				// the total back to the caller.
				if (pagination.getCurrentPage() > maxPage) {
					pagination.setCurrentPage(maxPage);
				}
				pagination.setTotalItemsCount(listSize);

				// Page 2 of 10 rows gives indices 20 to 30, clamped to 25 for a 25-item list.
				fromIndex = pagination.getCurrentPage()
						* pagination.getRowCountPerPage();
				toIndex = fromIndex + pagination.getRowCountPerPage();
				if (toIndex > listSize) {
					toIndex = listSize;
				}
			} else {
				fromIndex = 0;
				toIndex = dataList.size();
			}

			// package data
			for (int i = fromIndex; i < toIndex; i++) {
				FanFailureData obj = new FanFailureData();

				obj.setEntityId(dataList.get(i).getEntityId());

				obj.setName(DcmStub.getEntityProperty(dataList.get(i)
						.getEntityId(), EntityProperty.NAME));

				EntityFullPath path = DcModel.getFullPath(dataList.get(i)
						.getEntityId());

				obj.setEntityPath(path.entityPath);
				obj.setFullPath(path.pathString);

				// A reading of 4200.7 for a sensor named Fan1 adds "Fan1: 4200; ", because the
				// value is cast to int.
				String sensorData = "";
				PredictiveFanFailureSensorData[] sd = dataList.get(i).getData();
				for (int j = 0; j < sd.length; j++) {
					sensorData += (sd[j].getSensorName() + ": " + (int) sd[j]
							.getValue()) + "; ";
				}

				obj.setData(sensorData);

				ret.add(obj);
			}

			return new GetPredictiveFanFailureDataResponse(
					ret.toArray(new FanFailureData[0]));
		} catch (ConsoleStubException e) {
			AppLogger.warn("getLatestFanFailureData exception: "
					+ e.getMessage());
			return new GetPredictiveFanFailureDataResponse(
					new FanFailureData[0]);
		}
	}

	
	/**
	 * An id of -1 matches every node. Otherwise the node's ancestors are compared, but never the
	 * node itself, until one equals dcEntityId, which gives true. A parent of 0 (the top of the
	 * tree) or a stub error gives false.
	 */
	private static boolean getEntityRelation(int dcEntityId, int nodeEntityId) {		
		if (dcEntityId == -1) {
			return true;
		}

		boolean found = false;
		int entityId = nodeEntityId;

		while (true) {
			try {
				entityId = DcmStub.getPhysicalParent(entityId);
			}
			catch (ConsoleStubException e) {
				break;
			}
			if (entityId == 0) {
				// entity already on top of the tree
				break;
			}

			if (entityId == dcEntityId) {
				found = true;
				break;
			}
		}

		return found;
	}
}
