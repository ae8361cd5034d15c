/*
 * Runs as a timer task: each run exports the dashboard as of now for the receiver's report data
 * center and gadgets. It wraps the export in an EmailReportData with a period-specific file name
 * and title, then posts it through MailProxy. Failures are logged inside run.
 */
package com.intel.console.server.event;

import com.intel.console.server.bean.event.EmailReceiverData;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.report.dashboard.ReportDashboard;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimerTask;

import javax.mail.util.ByteArrayDataSource;

public class EmailTimerTask extends TimerTask {

	/**
	 * The receiver snapshot handed over at scheduling time; later edits reach the task only by
	 * rescheduling it.
	 */
	private EmailReceiverData receiverData;

	public EmailTimerTask(EmailReceiverData receiverData) {
		this.receiverData = receiverData;
	}

	@Override
	public void run() {
		try {
			ByteArrayDataSource attachment = ReportDashboard.exportReportDashboard(new Date(),
					receiverData.getReportDC(),
					receiverData.getReportGadgets());

			EmailReportData reportData = new EmailReportData();
			reportData.setAttachment(attachment);
			reportData.setAttachmentName(getAttachmentName());
			reportData.setTiltle(getTitle());
			reportData.setContent(getContent());
			reportData.setReceiverData(receiverData);

			MailProxy.getInstance().postEmail(reportData);
		} catch (Throwable t) {
			// Catching Throwable keeps exceptions out of the Timer thread. An exception escaping
			// run would cancel the shared Timer and stop every receiver's reports.
			AppLogger.error("Failed to send periodical report email:" + t.getMessage(), t);
		}
	}

	private String getAttachmentName() {
		// The time is cut back to the top of the hour, so a run at 16:00:02 is labelled 16:00:00.
		// An unknown period gives an empty prefix. The timestamp follows the prefix directly, so
		// the file name contains a space and colons before .pdf.
		Calendar scheduleTime = Calendar.getInstance();
		scheduleTime.set(Calendar.MINUTE, 0);
		scheduleTime.set(Calendar.SECOND, 0);
		scheduleTime.set(Calendar.MILLISECOND, 0);

		String namePrix = "";
		if (receiverData.getReportPeriod() == EmailPeriodType.Weekly.getValue()) {
			namePrix = "DCM_Weekly_Dashboard_Snapshot";
		} else if (receiverData.getReportPeriod() == EmailPeriodType.Daily.getValue()) {
			namePrix = "DCM_Daily_Dashboard_Snapshot";
		} else if (receiverData.getReportPeriod() == EmailPeriodType.Hourly.getValue()) {
			namePrix = "DCM_Hourly_Dashboard_Snapshot";
		}
		String nameSuffix = ".pdf";
		return namePrix + getTimeStr(scheduleTime.getTime()) + nameSuffix;
	}

	private String getTitle() {
		Calendar scheduleTime = Calendar.getInstance();
		scheduleTime.set(Calendar.MINUTE, 0);
		scheduleTime.set(Calendar.SECOND, 0);
		scheduleTime.set(Calendar.MILLISECOND, 0);
		String namePrix = "";
		if (receiverData.getReportPeriod() == EmailPeriodType.Weekly.getValue()) {
			namePrix = "DCM Weekly Dashboard Snapshot ";
		} else if (receiverData.getReportPeriod() == EmailPeriodType.Daily.getValue()) {
			namePrix = "DCM Daily Dashboard Snapshot ";
		} else if (receiverData.getReportPeriod() == EmailPeriodType.Hourly.getValue()) {
			namePrix = "DCM Hourly Dashboard Snapshot ";
		}
		// Each title prefix ends with a space that separates it from the timestamp.
		return namePrix + getTimeStr(scheduleTime.getTime());
	}

	private String getContent() {
		return "Attached the DCM dashboard snapshot.";
	}

	private String getTimeStr(Date date) {
		// A new SimpleDateFormat is made on each call because the class is not thread-safe.
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String timeStr = sf.format(date);

		return timeStr;
	}
}
