/*
 * Builds a one-line, readable summary of a user's dashboard gadget setup for the action log. It
 * finds the name of the target datacenter and maps each gadget id to a display title through a
 * static table that is filled once. If building the summary throws anything, the error is logged
 * and the data's own toString, or an empty string for null data, is returned instead.
 */
package com.intel.console.server.dashboard;

import com.intel.console.server.bean.setting.DatacenterInfo;
import com.intel.console.server.bean.setting.UserDashboardGadgetsConf;
import com.intel.console.server.infrastructure.AppLogger;

import java.util.HashMap;

public class DashboardUtil {

	/**
	 * Gadget id to display title. The ids have gaps (16 to 19 and 22 are absent), and ids missing
	 * from the table get the fallback label in toActionLogString.
	 */
	private static HashMap<Integer, String> gadgetMap = new HashMap<>();
	static  {
		gadgetMap.put(1, "Temperature");
		gadgetMap.put(2, "Temperature Trending in a Day");
		gadgetMap.put(3, "Power Trending in a Day");
		gadgetMap.put(4, "Power");
		gadgetMap.put(5, "Events");
		gadgetMap.put(6, "Power Capacity");
		gadgetMap.put(7, "Space Capacity");
		gadgetMap.put(8, "Hotspots");
		gadgetMap.put(9, "Summary of Hierarchy");
		gadgetMap.put(10, "Top 3 High Temperature Rooms");
		gadgetMap.put(11, "Temperature Trending in a Week");
		gadgetMap.put(12, "Power Trending in a Week");
		gadgetMap.put(13, "Temperature Trending in a Month");
		gadgetMap.put(14, "Power Trending in a Month");
		gadgetMap.put(15, "Power Data Summary");
		gadgetMap.put(20, "Device Statistics");
		gadgetMap.put(21, "Firmware Outlier");
		gadgetMap.put(23, "Cooling Anomaly");
		gadgetMap.put(24, "Fan Outlier");
		gadgetMap.put(25, "Device Health Summary");
		gadgetMap.put(26, "Component Health Summary");
		gadgetMap.put(27, "Weight Capacity");
		gadgetMap.put(28, "Recent Inventory Changes");
		gadgetMap.put(29, "Events by Severity");
		gadgetMap.put(30, "Events by Category");
		gadgetMap.put(31, "Events by Day");
		gadgetMap.put(32, "Carbon Emission");
		gadgetMap.put(33, "Annual Carbon Emission Trending");
		gadgetMap.put(34, "Renewable Energy");
	}
	
	public static String toActionLogString(UserDashboardGadgetsConf data) {
		try {

			// Stays "All Datacenters" unless a listed datacenter's entity id equals the target id.
			// The loop does not break, so if several match, the last one wins.
			String pathString = "All Datacenters";
			for (DatacenterInfo one : data.getDatacenters()) {
				if (one.getEntityId() == data.getTargetDatacenterId()) {
					pathString = one.getName();
				}
			}

			int[] gadgets = data.getGadgets();
			StringBuilder sb = new StringBuilder();
			sb.append("[");
			// Joins titles with commas and no spaces; for example, gadgets {1, 5, 99} give
			// "[Temperature,Events,gagdetId99]".
			for (int i = 0; i < gadgets.length; i++) {
				String prefix = i == 0 ? "" : ",";
				String gagdetName = gadgetMap.get(gadgets[i]);
				gagdetName = gagdetName == null ? "gagdetId" + gadgets[i] : gagdetName;
				sb.append(prefix + gagdetName);
			}
			sb.append("]");
			
			// Example result: "{Dashboard for datacenter=All Datacenters,Gadgets=[Power]}".
			String ret = "{"
					 + "Dashboard for datacenter=" + pathString
					 + ",Gadgets=" + sb.toString()
					 + "}";
			
			return ret;
		} catch (Throwable t) {
			// Catches Throwable, so a NullPointerException from null data, a null datacenter list
			// or a null gadget array also ends here instead of reaching the caller.
			AppLogger.error("Failed to run DashboardUtil.toActionLogString(" + data + ") with t=" + t, t);
			return data != null ? data.toString() : "";
		}
	}
	
	
}
