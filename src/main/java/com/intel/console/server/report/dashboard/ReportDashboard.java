/*
 * Builds the dashboard PDF report for one entity or for all entities, and either streams it to an
 * HTTP response or returns it as an in-memory PDF data source. Both export methods call
 * getPdfFile. getPdfFile gathers title and time entries plus the parameters produced by seven
 * parallel ReportDashboardDataTask workers, fills an HTML template with them, and converts it to
 * PDF in a per-timestamp directory. When that fails, it substitutes an error PDF. Afterwards
 * handleAfterExport may delete the directory, depending on a configuration property. Session
 * progress is updated only when a request is present, and both export methods are static
 * synchronized, so exports run one at a time.
 */
package com.intel.console.server.report.dashboard;

import com.intel.console.server.configuration.Configuration;
import com.intel.console.server.configuration.InternalProperty;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.dcModeling.DcModel;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.ConsoleThreadPoolExecutor;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.login.UserMgmtHandler;
import com.intel.console.server.report.base.ReportConfig;
import com.intel.console.server.report.base.ReportUtil;
import com.intel.console.server.infrastructure.ConsoleErrorCode;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;

import javax.mail.util.ByteArrayDataSource;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Contains all the generation logic of Dashboard Report.
 */
public class ReportDashboard {

	/**
	 * Resolves the current user's saved entity, builds the PDF, and copies it to the response.
	 * Progress goes 2, then +5 in getPdfFile, +10 in getReportData, +5 +5 in getPdfFile, +5 here,
	 * and is then set to 100. Any Throwable is only logged, so the client may receive a partial or
	 * empty body.
	 */
	public static synchronized void exportReportDashboard(HttpServletRequest req, HttpServletResponse resp, Date now) {
		ServletOutputStream os = null;
		BufferedInputStream is = null;
		File fileParent = null;
		try {
			ReportDashboardProgress.increaseProgress(req, 2);
			int userId = UserMgmtHandler.getCurrentUserId(req);
			int entityId = getDashboardEntityId(userId);
			os = resp.getOutputStream();

			File file = getPdfFile(req, userId, entityId, now, null);
			fileParent = file.getParentFile();
			ReportDashboardProgress.increaseProgress(req, 5);
			is = new BufferedInputStream(new FileInputStream(file));
			// The loop copies until read returns -1, so the buffer size affects only the chunk
			// size, not how much of the file is sent.
			byte b[] = new byte[is.available()+1000];
			int i = 0;
			while ((i = is.read(b)) != -1) {
				os.write(b, 0, i);
			}
			os.flush();
			ReportDashboardProgress.increaseProgress(req, 100);
		} catch (Throwable t) {
			AppLogger.error("Export dashboard repoart failed with exception:"+t, t);
		} finally {
			// Clearing in finally makes later polls see no attribute, which the progress getter
			// reports as 100.
			ReportDashboardProgress.cleareProgress(req);
			if(os != null) {
				try{os.close();}catch(IOException e){}
			}
			if (is != null) {
				try {
					is.close();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
			// fileParent is set for both the real file and the error file, so either directory is
			// passed to cleanup.
			if (fileParent != null) {
				handleAfterExport(fileParent);
			}
		}
	}

	public static Integer getProgressForExportReportDashboard(HttpServletRequest req, HttpServletResponse resp) {
		return  ReportDashboardProgress.getProgressForExportReportDashboard(req, resp);
	}

	/**
	 * Returns the user's configured entity id, or -1 when DcmStub reports ERR_SDK_INVALID_ID for
	 * it, which makes the title fall back to "All". Other stub errors keep the stored id, and ids
	 * of 0 or less skip the check.
	 */
	public static int getDashboardEntityId(int userId) {
		int entityId = DatabaseAccess.getInstance().getDashboardEntityConfiguration(userId);

		// check if the entity was deleted, if so report all instead.
		try {
			if (entityId > 0) {
				DcmStub.getEntityProperties(entityId);
			}
		} catch (ConsoleStubException e) {
			if (e.getErrorCode() == ConsoleErrorCode.ERR_SDK_INVALID_ID) {
				entityId = -1;
			}
		}
		return entityId;
	}

	/**
	 * Builds the report with no request and user -1, so progress updates are skipped.
	 * ByteArrayDataSource reads the whole stream into memory, which is why the file can be closed
	 * and its directory deleted in finally before the caller uses the result.
	 */
	public static synchronized ByteArrayDataSource exportReportDashboard(Date time, int dcId, int[] gadgets) throws IOException {
		BufferedInputStream is = null;
		File fileParent = null;
		try {
			File file = getPdfFile(null, -1, dcId, time, gadgets);
			fileParent = file.getParentFile();
			is = new BufferedInputStream(new FileInputStream(file));
			return new ByteArrayDataSource(is, "application/pdf");
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
			if (fileParent != null) {
				handleAfterExport(fileParent);
			}
		}
	}

	private static void handleAfterExport(File fileParent){
		try {
			// A missing property, or the value "false" in any case, keeps the files; any other
			// value enables deletion.
			String REPORT_IS_DEL_REPORT = Configuration.getProperty(InternalProperty.REPORT_IS_DEL_REPORT.name());
			if (REPORT_IS_DEL_REPORT == null || REPORT_IS_DEL_REPORT.equalsIgnoreCase("false")) {
				return;
			}
			// Only directories carrying the prefix that getPdfFile uses are deleted; any other
			// directory is logged and left alone.
			if(fileParent.getName().startsWith("dcm_report_dashboard_")) {
				ReportUtil.deleteDirAndFiles(fileParent);
			}
			else{
				AppLogger.error("Error: delete non dashboard report dir:" + fileParent.getAbsolutePath());
			}
		} catch (Throwable e) {
			e.printStackTrace();
			AppLogger.error("Failed to delete dashboard report dir ("+fileParent.getAbsolutePath()+") with exception:"+e, e);
		}
	}

	/**
	 * For a timestamp T the report uses directory dcm_report_dashboard_T under the report dir,
	 * holding dcm_report_dashboard_T.html and dcm_report_dashboard_T.pdf. Two exports within the
	 * same second therefore share these names.
	 */
	private static File getPdfFile(HttpServletRequest req, int userId, int entityId, Date date, int[] gadgets) {
		try {
			String timeStr = ReportUtil.getTimeStr(date, "yyyyMMddHHmmss");
			String fileNamePdf = String.format("dcm_report_dashboard_%s.pdf", timeStr);
			String fileNameHtml = fileNamePdf.replace(".pdf", ".html");
			String fileNameDir = fileNamePdf.replace(".pdf", "");
			String reportDir = ReportConfig.getReportDir() + fileNameDir + File.separator;

			ReportDashboardProgress.increaseProgress(req, 5);

			HashMap<String, String> para = getReportData(req, userId, entityId, date, reportDir, fileNameHtml, gadgets);

			ReportUtil.fillData(ReportConfig.getReportTemplateDir() + "dcm_report_dashboard.template.html", reportDir + fileNameHtml, para);
			ReportDashboardProgress.increaseProgress(req, 5);
			ReportUtil.exportToPdf(reportDir + fileNameHtml, reportDir + fileNamePdf);
			ReportDashboardProgress.increaseProgress(req, 5);
			File file = new File(reportDir + fileNamePdf);
			return file;
		} catch (Throwable t) {
			t.printStackTrace();
			String errmsg = "ReportDashboard.getPdfFile(entityId=" + entityId + ",Date=" + date +
									") failed with exception:" + t;
			AppLogger.error(errmsg, t);
			File file = ReportUtil.getPdfErrorFile(errmsg, date);
			return file;
		}

	}

	/**
	 * The title entries are written into para first. The seven task maps are then merged in index
	 * order 0 to 6, so a later task overwrites an earlier one, or a title entry, that uses the
	 * same key.
	 */
	private static HashMap<String, String> getReportData(HttpServletRequest req, int userId, int entityId, Date date,
																											 String reportDir, String fileNameHtml, int[] gadgets) {
		HashMap<String, String> para = new HashMap<String, String>();
		HashMap<Integer, String> selectedGadgets = ReportDashboardConfig.getDashboardGadgetsSelected(userId, gadgets);

		ReportDashboardProgress.increaseProgress(req, 5);
		int rowCount = ReportDashboardConfig.getMaxRowCount(userId);

		String entityName = setReportDataForTitle(selectedGadgets, para, userId, entityId, date);
		ReportDashboardProgress.increaseProgress(req, 5);

		int taskCount = 7;
		CountDownLatch countDown = new CountDownLatch(taskCount);
		// The pool is as large as the task count, so all seven tasks run at once. The latch count
		// must equal taskCount because await blocks until the latch reaches zero.
		ThreadPoolExecutor threadPool = (ThreadPoolExecutor)ConsoleThreadPoolExecutor.newFixedThreadPool(taskCount);
		ArrayList<ReportDashboardDataTask> tasks = new ArrayList<ReportDashboardDataTask>();
		for (int i = 0; i < taskCount; i++) {
			ReportDashboardDataTask one = new ReportDashboardDataTask(i, req, countDown,
										reportDir, fileNameHtml, entityName, selectedGadgets, userId, entityId, date, rowCount);
			threadPool.submit(one);
			tasks.add(one);
		}

		try{
			countDown.await();
			ConsoleThreadPoolExecutor.shutdownAndWaitForTermination(threadPool, 1);
		}catch (Throwable t){
			AppLogger.error("Failted to countDown.await() with e:"+t, t);
		}

		for(ReportDashboardDataTask one : tasks){
			para.putAll(one.getPara());
		}

		return para;
	}



	/**
	 * A non-negative entityId looks up the entity's NAME property, and a negative one uses "All".
	 * If the lookup fails, jsHeaderTitle holds the error text and the last assigned name is
	 * returned.
	 */
	private static String setReportDataForTitle(HashMap<Integer, String> selectedGadgets, HashMap<String, String> para,
																							int userId, int entityId, Date date) {
		String name = "All";
		try {
			if (entityId >= 0) {
				Property[] propeties = DcmStub.getEntityProperties(entityId);
				name = DcModel.getPropertyValue(EntityProperty.NAME, propeties);
				para.put("jsHeaderTitle", name);
			} else {
				name = "All";
				para.put("jsHeaderTitle", name);
			}
			String timeStr = ReportUtil.getTimeStr(date, "yyyy-MM-dd HH:mm:ss");
			para.put("jsHeaderTime", timeStr);
		} catch (Throwable t) {
			t.printStackTrace();
			String errmsg = "set report data failed with exception:" + t;
			AppLogger.error(errmsg, t);
			para.put("jsHeaderTitle", errmsg);
		}
		return name;
	}
}
