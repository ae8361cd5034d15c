/*
 * Maps numeric gadget ids to dashboard component names, decides which gadgets a report includes,
 * and reads the row limit for report tables. The full id map is built once under the class lock
 * and shared. getDashboardGadgetsSelected filters it by either an explicit id array or the user's
 * saved list.
 */
package com.intel.console.server.report.dashboard;

import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.infrastructure.AppLogger;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class ReportDashboardConfig {

	/**
	 * Built lazily by getDashboardGadgetsAll and returned directly, so every caller shares this
	 * one instance.
	 */
	private static HashMap<Integer, String> dashboardGadgets = null;

	/**
	 * Ids are not contiguous: 16 to 19 and 22 have no entry, and the HashMap ignores insertion
	 * order, so 27 placed among lower ids has no effect.
	 */
	public synchronized static HashMap<Integer, String> getDashboardGadgetsAll() {
		if (dashboardGadgets == null) {
			dashboardGadgets = new HashMap<Integer, String>();
			dashboardGadgets.put(1, "DashboardGadgetTempComponent");
			dashboardGadgets.put(2, "DashboardGadgetDailyTemperatureTrendingComponent");
			dashboardGadgets.put(3, "DashboardGadgetDailyPowerTrendingComponent");
			dashboardGadgets.put(4, "DashboardGadgetPowerComponent");
			dashboardGadgets.put(5, "DashboardGadgetEventsComponent");
			dashboardGadgets.put(6, "DashboardGadgetPowerCapacityComponent");
			dashboardGadgets.put(7, "DashboardGadgetSpaceCapacityComponent");
			dashboardGadgets.put(27, "DashboardGadgetWeightCapacityComponent");
			dashboardGadgets.put(8, "DashboardGadgetHotspotsComponent");
			dashboardGadgets.put(9, "DashboardGadgetHierarchySummaryComponent");
			dashboardGadgets.put(10, "DashboardGadgetTopThreeRoomComponent");
			dashboardGadgets.put(11, "DashboardGadgetWeeklyTemperatureTrendingComponent");
			dashboardGadgets.put(12, "DashboardGadgetWeeklyPowerTrendingComponent");
			dashboardGadgets.put(13, "DashboardGadgetMonthlyTemperatureTrendingComponent");
			dashboardGadgets.put(14, "DashboardGadgetMonthlyPowerTrendingComponent");
			dashboardGadgets.put(15, "DashboardGadgetPowerDataSummaryComponent");
			dashboardGadgets.put(20, "DashboardGadgetDeviceStatusComponent");
			dashboardGadgets.put(21, "DashboardGadgetFirmwareAnomalyComponent");
			dashboardGadgets.put(23, "DashboardGadgetCoolingAnomalyComponent");
			dashboardGadgets.put(24, "DashboardGadgetFanFailureComponent");
			dashboardGadgets.put(25, "DashboardGadgetDeviceHealthComponent");
			dashboardGadgets.put(26, "DashboardGadgetComponentHealthComponent");
			dashboardGadgets.put(28, "DashboardGadgetRecentInventoryChangesComponent");
			dashboardGadgets.put(29, "DashboardGadgetEventStatSeverityComponent");
			dashboardGadgets.put(30, "DashboardGadgetEventStatCategoryComponent");
			dashboardGadgets.put(31, "DashboardGadgetEventStatDayComponent");

			dashboardGadgets.put(32, "DashboardGadgetCarbonEmissionStatsComponent");
			dashboardGadgets.put(33, "DashboardGadgetCarbonEmissionTrendingComponent");
			dashboardGadgets.put(34, "DashboardGadgetRenewableEnergyComponent");
		}

		return dashboardGadgets;
	}

	/**
	 * A non-null gadgets array takes precedence over the database list. Ids missing from the full
	 * map are kept with a null name, and duplicate ids collapse into one key. If any step throws,
	 * the full map is returned instead, so the report then includes every gadget.
	 */
	public static HashMap<Integer, String> getDashboardGadgetsSelected(int userId, int[] gadgets) {
		HashMap<Integer, String> dashboardGadgets = getDashboardGadgetsAll();
		try{
			List<Integer> selectedIds = null;

			if(gadgets != null){
				selectedIds = new LinkedList<Integer>();
				for(int g : gadgets){
					selectedIds.add(g);
				}
			}
			else{
				selectedIds = DatabaseAccess.getInstance().getUserDashboardGadgetsList(userId);
			}

			HashMap<Integer, String> ret = new HashMap<Integer, String>();
			for(Integer key : selectedIds){
				String value = dashboardGadgets.get(key);
				ret.put(key, value);
			}

			return ret;
		}catch(Throwable t){
			t.printStackTrace();
			String errmsg = "Failed to get selected dashboard gadgets with exception:"+t;
			AppLogger.error(errmsg, t);
		}

		return dashboardGadgets;
	}

	/**
	 * Reads the global setting num_in_report, stored under id 0. An empty or missing value gives
	 * 10, "ALL" in any case gives -1, and "25" gives 25. A non-numeric value throws inside
	 * parseInt, is logged, and leaves 10.
	 */
	public static int getMaxRowCount(int userId) {
		int count = 10;

		try{
			String conf = DatabaseAccess.getInstance().getConfiguration(0, "num_in_report");
			if (null != conf && conf.length() > 0){
				if(conf.equalsIgnoreCase("ALL")){
					count = -1;
				}
				else {
					count = Integer.parseInt(conf);
				}
			}
		}catch(Throwable t){
			t.printStackTrace();
			String errmsg = "ReportDashboardConfig.getMaxRowCount(num_in_report) failed with exception:"+t;
			AppLogger.error(errmsg, t);
		}

		return count;
	}
}
