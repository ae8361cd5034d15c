/*
 * Runs one report end to end: it builds HTML from a template, converts it to PDF, writes a CSV
 * from the same data, then mails both files, updating ReportProgress as it goes. A per-report-id
 * lock stops the same report from running twice at once through runReport. Section data is
 * gathered in parallel, one ReportDataTask per section, and joined in section order. When the
 * REPORT_IS_DEL_REPORT property is present and not "false", generated files are deleted after
 * export and report directories after delete.
 */
package com.intel.console.server.report.mgmt.run;

import com.intel.console.server.bean.IdArrayRequest;
import com.intel.console.server.bean.report.Report;
import com.intel.console.server.bean.report.ReportSection;
import com.intel.console.server.configuration.Configuration;
import com.intel.console.server.configuration.InternalProperty;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.ConsoleThreadPoolExecutor;
import com.intel.console.server.report.base.ReportConfig;
import com.intel.console.server.report.base.ReportUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.locks.ReentrantLock;

public class ReportRun {

	/**
	 * One lock per report id, created on first use and never removed; the map is not thread-safe,
	 * so all access goes through getLock's synchronized block.
	 */
	private static HashMap<Integer, ReentrantLock> lockMap=new HashMap<Integer, ReentrantLock>();
	
	/**
	 * tryLock does not wait, so a second caller for a busy report returns at once with runStatus
	 * 2; otherwise runStatus is 1 while running and 0 afterwards. Failures are logged and
	 * swallowed, so reqData is always returned.
	 */
	public static Report runReport(Report reqData, boolean isScheduleRun){
		
		ReentrantLock lock=getLock(reqData.getId());
	
		if(lock.tryLock()){
			try{
				
				ReportProgress.increaseProgress(reqData.getId(),5);
				reqData.setRunStatus(1);
				
				// One timestamp is shared by the file names, the header time and latestRunDate so
				// they all match.
				Date now=new Date();
				// Generation failures do not throw here; error PDF/CSV files come back instead, so
				// the email step still runs.
				File[] files=generateReportFile(reqData,now);
				reqData.setLatestRunDate(now);
	
				ReportEmail.sendReportByEmail(reqData,now, files);
				ReportProgress.increaseProgress(reqData.getId(),100);
				
			}catch(Throwable t){
				t.printStackTrace();
				
				String errmsg="Run Report(reqData="+reqData+") failed with exception:"+t;
				AppLogger.error(errmsg,t);

			}
			finally{
				// Runs whether the run succeeded or failed; unlocking here is valid because this
				// branch holds the lock.
				ReportProgress.cleareProgress(reqData.getId());
				reqData.setRunStatus(0);
				lock.unlock();
			}
		}else{
			// another run of the same report is in progress
			reqData.setRunStatus(2);
		}
				
		return reqData;

	}

	/**
	 * Get-or-create inside the map's monitor, so two threads asking for the same id get the same
	 * lock instance.
	 */
	private static ReentrantLock getLock(int id){
		ReentrantLock lock=null;
		
		synchronized(lockMap){
			lock=lockMap.get(id);
			if(lock==null){
				lock=new ReentrantLock();
				lockMap.put(id,lock);
			}
			
		}

		return lock;
	}

	/**
	 * The CSV and HTML names come from the PDF name by text replacement, e.g. "Power.pdf" gives
	 * "Power.csv" and "Power.html". On any failure it returns error files built from the message
	 * instead of throwing.
	 */
	private static File[] generateReportFile(Report reqData, Date date) {
		
		String fileNamePdf=ReportUtil.getReportName(reqData.getName(),date);
		String fileNameCsv=fileNamePdf.replace(".pdf", ".csv");
		String fileNameHtml=fileNamePdf.replace(".pdf", ".html");
		
		String reportDir=ReportUtil.getReportDir(reqData.getId());
		try{

			ReportProgress.increaseProgress(reqData.getId(),5);
			
			HashMap<String, String> para=getReportData(reqData,reportDir,fileNameHtml,date);

			// The HTML must exist before exportToPdf, which renders the PDF from that HTML file.
			ReportUtil.fillData(ReportConfig.getReportTemplateDir()+"dcm_report.template.html", reportDir+fileNameHtml,para,false);
			ReportProgress.increaseProgress(reqData.getId(),5);

			ReportUtil.exportToPdf(reportDir+fileNameHtml, reportDir+fileNamePdf);
			ReportProgress.increaseProgress(reqData.getId(),5);

			ReportUtil.fillDataCsv(reportDir, fileNameCsv,para);
			ReportProgress.increaseProgress(reqData.getId(),5);

			File filePdf=new File(reportDir+fileNamePdf);
			File fileCsv=new File(reportDir+fileNameCsv);
			
			return new File[]{filePdf,fileCsv};
			
		}catch(Throwable t){
			t.printStackTrace();
			
			String errmsg="ReportRun.generateReportFile(reqData="+reqData+") failed with exception:"+t;
			AppLogger.error(errmsg,t);
			
			File filePdf=ReportUtil.getPdfErrorFile(errmsg,date,reportDir,fileNamePdf,false);
			File fileCsv=ReportUtil.getCsvErrorFile(errmsg,date,reportDir,fileNameCsv);
			
			return new File[]{filePdf,fileCsv};
		}
		finally{
			
			// Runs on success and failure alike, passing the shared file name without ".pdf" as
			// the deletion prefix.
			String prefix=fileNamePdf.replace(".pdf", "");
			handleAfterExport(reportDir, prefix);
		}

	}

	/**
	 * Any value other than a missing one or "false" (any case) enables deletion. A null prefix
	 * removes each whole report directory; an exception is logged and stops the loop for the
	 * remaining ids.
	 */
	public static void handleAfterDelete(IdArrayRequest reqData) {
		try{
			
			String REPORT_IS_DEL_REPORT=Configuration.getProperty(InternalProperty.REPORT_IS_DEL_REPORT.name());
			if(REPORT_IS_DEL_REPORT==null || REPORT_IS_DEL_REPORT.equalsIgnoreCase("false")){
				return;
			}

			for (int reportId : reqData.getId()) {
				String reportDir=ReportUtil.getReportDir(reportId);
				ReportUtil.deleteDirAndFiles(reportDir,null);
			}
			
		}catch(Throwable e){
			e.printStackTrace();
			
			AppLogger.error("Failed to handleAfterDelete(reqData="+reqData+") with exception:"+e,e);
		}
	}

	private static void handleAfterExport(String reportDir, String prefix) {
		try{
			
			String REPORT_IS_DEL_REPORT=Configuration.getProperty(InternalProperty.REPORT_IS_DEL_REPORT.name());
			if(REPORT_IS_DEL_REPORT==null || REPORT_IS_DEL_REPORT.equalsIgnoreCase("false")){
				return;
			}
			
			ReportUtil.deleteDirAndFiles(reportDir,prefix);
			
		}catch(Throwable e){
			e.printStackTrace();
			
			AppLogger.error("Failed to handleAfterExport(reportDir="+reportDir+",prefix="+prefix+") with exception:"+e,e);
		}
		
	}

	/**
	 * Title fields are filled first, then one task per section on a pool sized to the section
	 * count. Results are read in list order, so output follows section order, not completion
	 * order.
	 */
	private static HashMap<String, String> getReportData(Report reqData, String reportDir, String fileNameHtml, Date date) {
		HashMap<String, String> para=new HashMap<String, String>();
		
		//title
		setReportDataForTitle(para, reqData, date);
		ReportProgress.increaseProgress(reqData.getId(),5);
	
		//sections
		ReportSection[] sections=reqData.getSections();

		int taskCount=sections.length;
		CountDownLatch countDown=new CountDownLatch(taskCount);
		ThreadPoolExecutor threadPool=(ThreadPoolExecutor)ConsoleThreadPoolExecutor.newFixedThreadPool(taskCount);
		
		ArrayList<ReportDataTask> tasks=new ArrayList<ReportDataTask>();
		
		for(int i=0; i<taskCount;i++){
			ReportDataTask one=new ReportDataTask(i,reqData,countDown,reportDir,fileNameHtml,date);
			tasks.add(one);
			threadPool.submit(one);
		}

		try{
			// Returns only after taskCount countDown calls; if the wait is interrupted, the error
			// is logged and whatever the tasks hold so far is used.
			countDown.await();
			
			ConsoleThreadPoolExecutor.shutdownAndWaitForTermination(threadPool, 1 );
			
		}catch(Throwable t){
			AppLogger.error("Failted to countDown.await() with e:"+t, t);
		}
		
		StringBuilder sbHtml=new StringBuilder();
		StringBuilder sbCsv=new StringBuilder();
		for(ReportDataTask one:tasks){
			sbHtml.append(one.getHtml());
			sbCsv.append(one.getCsv());
		}

		// These keys feed both the template fill and fillDataCsv in generateReportFile.
		para.put("jsContent", sbHtml.toString());
		para.put("csvContent", sbCsv.toString());

		return para;
	}

	/**
	 * On failure the title is replaced by the error text, so the report still renders and shows
	 * why.
	 */
	private static String setReportDataForTitle(HashMap<String, String> para, Report reqData, Date date) {
		String name="All";
		
		try{
			//Report Title
			name=reqData.getName();
			para.put("jsHeaderTitle", name);
			
			//time
			String timeStr=ReportUtil.getTimeStr(date,"yyyy-MM-dd HH:mm:ss");
			para.put("jsHeaderTime", timeStr);
		
		}catch(Throwable t){
			t.printStackTrace();
			
			String errmsg="set report data failed with exception:"+t;
			AppLogger.error(errmsg,t);
			
			para.put("jsHeaderTitle", errmsg);
		}
			
		return name;
	}


}
