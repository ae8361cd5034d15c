/*
 * Sends a finished report's files by email when the report has email turned on. It returns
 * silently when email is off and logs an error when SMTP data is missing. Otherwise it picks
 * attachments from the report's attachment setting, reads each file into memory, and hands
 * MailProxy a message with a title, a fixed body and the receivers. Any failure is logged and
 * swallowed, so callers never see an exception from sending.
 */
package com.intel.console.server.report.mgmt.run;

import com.intel.console.server.bean.event.EmailReceiverData;
import com.intel.console.server.bean.report.Report;
import com.intel.console.server.event.EmailReportData;
import com.intel.console.server.event.MailProxy;
import com.intel.console.server.infrastructure.AppLogger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import javax.mail.util.ByteArrayDataSource;

public class ReportEmail {

	public static void sendReportByEmail(Report reqData, Date now, File[] files) {
		try {
			if (reqData.getEmailEnable() == 0) {
				return;
			}
			if (reqData.getSmtpData() == null) {
				AppLogger.error("Failed to send email of report (reqData=" + reqData
						+ ") because smtp data is null!");
				return;
			}

			File[] attachments = getAttachFiles(reqData, files);

			//post email
			EmailReportData reportData = new EmailReportData();
			//Attach
			HashMap<String, ByteArrayDataSource> attachmentMap = new HashMap<>();

			// Attachments are keyed by file name, so two files with the same name leave only the
			// last one.
			for (File file : attachments) {
				ByteArrayDataSource attachment = getDataSource(file);
				attachmentMap.put(file.getName(), attachment);
			}

			reportData.setAttachmentMap(attachmentMap);

			reportData.setTiltle(getTitle(reqData, now));

			reportData.setContent(getContent(reqData, now));

			reportData.setReceiverData(getReceiverData(reqData, now));

			MailProxy.getInstance().postEmail(reportData);
		} catch (Throwable t) {
			t.printStackTrace();
			AppLogger.error("Failed to send email of report (reqData=" + reqData + ") with exception:"
					+ t.getMessage(), t);
		}
	}

	/**
	 * Picks by position in files: a null or pdf setting sends files[0], the csv setting sends
	 * files[1], and any other value sends the whole array.
	 */
	private static File[] getAttachFiles(Report reqData, File[] files) {
		String attachmentType = reqData.getAttachment();
		if (attachmentType == null || attachmentType.equals("report_add_email_attachment_pdf")) {
			File[] ret = new File[1];
			ret[0] = files[0];
			return ret;
		} else if (attachmentType.equals("report_add_email_attachment_csv")) {
			File[] ret = new File[1];
			ret[0] = files[1];
			return ret;
		} else {
			return files;
		}
	}

	private static ByteArrayDataSource getDataSource(File file) throws IOException {
		BufferedInputStream inputStream = null;
		try {
			inputStream = new BufferedInputStream(new FileInputStream(file));
			// ByteArrayDataSource reads the whole stream into memory here, so the stream can be
			// closed in finally right after.
			return new ByteArrayDataSource(inputStream, "application/pdf");
		} finally {
			if (null != inputStream) {
				try {
					inputStream.close();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}
	}

	private static EmailReceiverData getReceiverData(Report reqData, Date now) {
		// Sets the receiver on the same EmailReceiverData object getSmtpData returned and returns
		// that object.
		EmailReceiverData ret = reqData.getSmtpData();
		ret.setReportReceiver(reqData.getReceiverEmail());
		return ret;
	}

	private static String getTitle(Report reqData, Date date) {
		// Produces "DCM Report - <name> - yyyy-MM-dd HH:mm:ss", with the time from getTimeStr.
		return "DCM Report - " + reqData.getName() + " - " + getTimeStr(date);
	}

	private static String getContent(Report reqData, Date now) {
		return "Attached the DCM report.";
	}

	private static String getTimeStr(Date date) {
		// SimpleDateFormat is not thread-safe, so a new one per call avoids sharing it; it formats
		// in the JVM default time zone.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String timeStr = formatter.format(date);

		return timeStr;
	}

}
