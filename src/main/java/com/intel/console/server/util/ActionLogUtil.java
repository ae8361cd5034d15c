/*
 * Builds short action-log strings that name an entity by its full path. Both toActionLogString
 * overloads get the path from getEntityPath, and the overload taking a status record also adds
 * that record's timestamp.
 */
package com.intel.console.server.util;

import com.intel.console.server.bean.coolingAnalysis.CoolingAnomalyStatusData;
import com.intel.console.server.dataAccess.DataAccess;
import com.intel.console.server.dcModeling.EntityFullPath;
import com.intel.console.server.infrastructure.AppLogger;

public class ActionLogUtil {
	public static String getEntityPath(int entityId) {
		String pathString = "entityId" + entityId;
		
		// Any failure during lookup is logged and swallowed, including a null result from
		// getFullPathName. The default built above is then returned, so entity 42 yields
		// "entityId42".
		try {
			// -4 stands for all datacenters
			if (entityId == -4) {
				pathString = "All Datacenters";
			} else {
				EntityFullPath entityFullPath = DataAccess.getFullPathName(entityId);
				pathString = entityFullPath.pathString;
			}
		} catch (Throwable t) {
			AppLogger.error("Failed to run ActionLogUtil.toActionLogString(entityId=" + entityId + ") with t=" + t, t);
		}
		
		return pathString;
	}

	public static String toActionLogString(int entityId) {
		String pathString = getEntityPath(entityId);		
		String ret = "{entityName=" + pathString + "}";
		return ret;
	}

	public static String toActionLogString(CoolingAnomalyStatusData oldData) {
		if (oldData == null) {
			return "";
		}
		
		String pathString = getEntityPath(oldData.getEntityId());		
		String ret = "{entityName=" + pathString + ",timestamp=" + oldData.getDate() + "}";
		return ret;		
	}
}
