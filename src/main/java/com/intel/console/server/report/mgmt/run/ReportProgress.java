/*
 * Tracks each report's progress as a percentage in one static map keyed by report id, with every
 * access synchronized on that map. A report with no entry, a cleared entry or a non-positive id
 * reads as 100, so callers see it as finished.
 */
package com.intel.console.server.report.mgmt.run;

import java.util.HashMap;

public class ReportProgress {

	private static HashMap<Integer, Integer> progressMap = new HashMap<>();

	public static Integer getReportProgress(int reportId) {
		Integer percentage = 100;
		if (reportId <= 0) {
			return percentage;
		}
		synchronized (progressMap) {
			percentage = progressMap.get(reportId);
		}
		if (percentage == null) {
			percentage = 100;
		}
		percentage = percentage > 100 ? 100 : percentage;
		percentage = percentage < 0 ? 0 : percentage;

		return percentage;
	}

	public static void increaseProgress(int reportId, Integer step) {
		if (reportId <= 0) {
			return;
		}
		synchronized (progressMap) {
			Integer percentage = progressMap.get(reportId);
			percentage = (percentage == null) ? 0 : percentage;
			percentage = percentage + step;
			if (percentage > 100) {
				percentage = 100;
			}

			progressMap.put(reportId, percentage);
		}
	}

	public static void cleareProgress(int reportId) {
		if (reportId <= 0) {
			return;
		}
		synchronized (progressMap) {
			// Stores null instead of removing the key; getReportProgress reads null the same as a
			// missing entry, as 100.
			progressMap.put(reportId, null);
		}
	}

}
