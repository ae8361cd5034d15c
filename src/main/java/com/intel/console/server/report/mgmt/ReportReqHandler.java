/*
 * Handles requests on reports and their sections: listing, fetching, editing, deleting, running,
 * tracking progress and exporting them. All reads go through enumerateReports or
 * enumerateReportSections. These map table columns one-to-one onto bean fields, run the criteria
 * through CriteriaObjHandler, and then fill each row with its owner's name and either SMTP
 * receiver data or entity paths. The single-item getters wrap those two methods with an "id =" or
 * "parentId =" filter. Writes go through the DatabaseAccess singleton; a full report edit then
 * hands the saved report to ReportScheduler. The export methods stream a stored file, named after
 * the report's latest run, into the HTTP response.
 */
package com.intel.console.server.report.mgmt;

import com.intel.console.server.bean.CriteriaDescriptor;
import com.intel.console.server.bean.FilterDescriptor;
import com.intel.console.server.bean.IdArrayRequest;
import com.intel.console.server.bean.JobBaseResponse;
import com.intel.console.server.bean.JobResponse;
import com.intel.console.server.bean.SortDescriptor;
import com.intel.console.server.bean.event.EmailReceiverData;
import com.intel.console.server.bean.report.Report;
import com.intel.console.server.bean.report.ReportPara;
import com.intel.console.server.bean.report.ReportSection;
import com.intel.console.server.bean.setting.UserInfo;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.dcModeling.DcModel;
import com.intel.console.server.exception.ConsoleConfigException;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.exception.ConsoleInternalException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.fanFailure.FanFailure;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.datamanagement.ClassTableMapping;
import com.intel.console.server.infrastructure.datamanagement.CriteriaObjHandler;
import com.intel.console.server.login.UserMgmtHandler;
import com.intel.console.server.report.base.ReportUtil;
import com.intel.console.server.report.mgmt.run.ReportProgress;
import com.intel.console.server.report.mgmt.run.ReportRun;
import com.intel.console.server.report.mgmt.run.ReportScheduler;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Holds no state of its own; every method is static and works only through the DatabaseAccess,
 * ReportScheduler and ReportProgress singletons and the other helpers it calls.
 */
public class ReportReqHandler {

    // ---- Get list ----
    public static JobBaseResponse enumerateReports(CriteriaDescriptor crDes)
                                             throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException {
        // Table column names and bean member names are added in the same order, so each column
        // maps to the member with the identical name.
        ClassTableMapping classMap = new ClassTableMapping();
        classMap.uid         = "id";
        classMap.tName       = "T_Report";
        String[] columns = {"id", "name", "desc", "latestRunDate",  "userId", "emailEnable",
                            "smtpId", "attachment", "receiverEmail", "scheduleType",
                            "specificTime", "intervalType", "intervalDays", "startDate", "endDate"};
        for (int i = 0; i < columns.length; i++) {
            classMap.tableColumns.add(columns[i]);
            classMap.classMembers.add(columns[i]);
        }
        JobBaseResponse baseRep = CriteriaObjHandler.handleCriteriaObj(Report.class, crDes, classMap);
        JobResponse jobResp = null;
        // A response that is not a JobResponse is passed back untouched, without user names or
        // SMTP data, so callers must check the type before casting.
        if (!(baseRep instanceof JobResponse)) {
            return baseRep;
        }
        jobResp = (JobResponse) baseRep;
        // All users are loaded once into a map keyed by id, so each report costs one map lookup
        // instead of one user query.
        UserInfo[] users = UserMgmtHandler.getUsers();
        HashMap<Integer, UserInfo> map = new HashMap<>();
        for(UserInfo one:users) {
            map.put(one.getId(), one);
        }
        LinkedList<EmailReceiverData> list = DatabaseAccess.getInstance().getEmailReceivers();
        Report[] datas     = (Report[]) jobResp.getResponseObj();
        for (Report one : datas) {
            UserInfo user = map.get(one.getUserId());
            // A report whose owner no longer exists still gets a name; for example, userId 7 with
            // no matching user becomes "DeletedUser-7".
            one.setUserName(user != null ? user.getName() : "DeletedUser-" + one.getUserId());
            // The receiver list is read once before the loop and shared by every report, so
            // addSmtpInfo does not query it again per row.
            addSmtpInfo(one, list);
        }
        return baseRep;
    }

    /**
     * Sections are read in a separate query by parent id and attached after the report itself is
     * loaded.
     */
    public static Report getReportWithSections(Report data)  throws ConsoleInternalException, ConsoleDbException, ConsoleSecurityException {
        Report ret = getReport(data);
        ReportSection[] olds = getReportSections(ret.getId());
        ret.setSections(olds);
        return ret;
    };
    
    public static Report getReport(Report data)  throws ConsoleInternalException, ConsoleDbException, ConsoleSecurityException {
        Report ret = getReportFromDB(data);
        if (ret != null) {
            // getReportFromDB has already attached SMTP data through enumerateReports; passing
            // null here makes addSmtpInfo read the receiver list again and set it anew.
            addSmtpInfo(ret, null);
        }
        return ret;
             
    }
    
    public static Report getReportFromDB(Report data) throws ConsoleInternalException, ConsoleDbException, ConsoleSecurityException {
        CriteriaDescriptor          criteria   = new CriteriaDescriptor();
        ArrayList<FilterDescriptor> filters    = new ArrayList<FilterDescriptor>();
        FilterDescriptor            filterObj1 = new FilterDescriptor();
        filterObj1.setField("id");
        filterObj1.setOp("=");
        // The id is turned into a one-element string target, so the filter reads "id = <id>", for
        // example "id = 12".
        filterObj1.setOpTarget(new String[]{""+ data.getId()});            
        filters.add(filterObj1);
        criteria.setFilterObj(filters.toArray(new FilterDescriptor[0]));
        JobBaseResponse baseRep = enumerateReports(criteria);
        JobResponse jobResp = null;
        // If the query returns some other response type, the caller gets its own input object back
        // rather than null.
        if(!(baseRep instanceof JobResponse))return data;
        jobResp = (JobResponse) baseRep;
        Report[] datas = (Report[]) jobResp.getResponseObj();
        // An id with no matching row gives null; with more than one row, only the first is used.
        Report ret = (datas != null && datas.length > 0 )? datas[0] : null;
        return ret;
    }

    /**
     * Builds a map from report id to report over every row, since an empty CriteriaDescriptor
     * applies no filter.
     */
    public static  HashMap<Integer, Report> getAllReports()  throws ConsoleInternalException, ConsoleDbException, ConsoleSecurityException{
        HashMap<Integer, Report> ret = new HashMap<Integer, Report>();
        CriteriaDescriptor          criteria   = new CriteriaDescriptor();
        JobBaseResponse baseRep = enumerateReports(criteria);
        JobResponse jobResp = null;
        // On a non-JobResponse result the map comes back empty rather than as an error.
        if(!(baseRep instanceof JobResponse))return ret;
        jobResp = (JobResponse) baseRep;
        LinkedList<EmailReceiverData> list = DatabaseAccess.getInstance().getEmailReceivers();
        Report[] datas = (Report[]) jobResp.getResponseObj();
        for (Report one : datas) {
            // SMTP data is attached a second time with a freshly read receiver list, after
            // enumerateReports has already done so.
            addSmtpInfo(one, list);
            ret.put(one.getId(), one);
        }
        return ret;
    }
    
    public static void addSmtpInfo(Report data, LinkedList<EmailReceiverData> list) throws ConsoleInternalException, ConsoleDbException, ConsoleSecurityException {
        // Reports with email turned off (emailEnable 0) get no SMTP data, and no receiver query is
        // made.
        if (data.getEmailEnable() == 0) {
            return;
        }
        // A null list means the caller has no cached receivers, so they are read here for this
        // single report.
        if (list == null) {
            list = DatabaseAccess.getInstance().getEmailReceivers();
        }
        for (EmailReceiverData one : list) {
            // The scan continues after a match, so if two receivers share an id the last one wins;
            // if none matches, the SMTP data is left as it was.
            if (one.getId() == data.getSmtpId()) {
                data.setSmtpData(one);
            }
        }
    }
    
    public static void clearSmtpInfoPassword(JobBaseResponse baseRep)  throws ConsoleInternalException, ConsoleDbException, ConsoleSecurityException {
        JobResponse jobResp = null;
        // Only JobResponse results carry a Report array; any other response is left as it is.
        if(!(baseRep instanceof JobResponse))return;
        jobResp = (JobResponse) baseRep;
        Report[] datas = (Report[]) jobResp.getResponseObj();
        for (Report one : datas) {
            clearSmtpInfoPassword(one);
        }
    }
    public static void clearSmtpInfoPassword(Report ret)  throws ConsoleInternalException, ConsoleDbException, ConsoleSecurityException {
        EmailReceiverData data = ret.getSmtpData();
        if (data != null) {
            // Blanks the password on the receiver object attached to the report, so it does not
            // travel with the report to the caller.
            data.setPassword(null);
        }
    }
    // ---- Report sections ----
    public static ReportSection getReportSection(ReportSection data) throws ConsoleStubException, ConsoleIllegalArgumentException, ConsoleConfigException, ConsoleDbException, ConsoleSecurityException, IOException {
        ReportSection ret = getReportSectionFromDB(data);
        if (ret != null) {
            addEntityPathInfo(ret);
            // Only anomaly-detection sections get a fan-failure status: 1 when FanFailure reports
            // itself enabled, otherwise 0.
            if (ret.getTemplate().equals("report_st_anomaly_detection")) {
                ret.setFanFailureStatus(FanFailure.isEnabled() ? 1 : 0);
            }
        }
        return ret;
             
    }
    private static ReportSection getReportSectionFromDB(ReportSection data) throws ConsoleStubException, ConsoleIllegalArgumentException, ConsoleConfigException, ConsoleDbException, ConsoleSecurityException, IOException {
        CriteriaDescriptor          criteria   = new CriteriaDescriptor();
        ArrayList<FilterDescriptor> filters    = new ArrayList<FilterDescriptor>();
        FilterDescriptor            filterObj1 = new FilterDescriptor();
        filterObj1.setField("id");
        filterObj1.setOp("=");
        filterObj1.setOpTarget(new String[]{""+ data.getId()});            
        filters.add(filterObj1);
        criteria.setFilterObj(filters.toArray(new FilterDescriptor[0]));
        JobBaseResponse baseRep = enumerateReportSections(criteria);
        JobResponse jobResp = null;
        // Like getReportFromDB, a non-JobResponse result returns the given object; a missing id
        // returns null.
        if(!(baseRep instanceof JobResponse))return data;
        jobResp = (JobResponse) baseRep;
        ReportSection[] datas = (ReportSection[]) jobResp.getResponseObj();
        ReportSection ret = (datas != null && datas.length > 0 )? datas[0] : null;
        return ret;
    }

    public static void addEntityPathInfo(ReportSection data) {
        try {
            // Prefers the section's scope entity ids and falls back to its entity ids only when
            // the scope ids are null.
            ReportPara paras = ReportUtil.getReportPara(data);
            int [] ids = paras.getScopeEntityIds();
            if (ids == null) {
                ids = paras.getEntityId();
            }
            // An empty id array leaves the entity path unchanged. Otherwise each id gets one path
            // at the same index, so ids {3, 9} give a two-element path array.
            if ((ids != null) && (ids.length > 0)) {
                String[] ret = new String[ids.length];
                for (int i = 0; i < ids.length; i++) {
                    ret[i] = DcModel.getEntityFullPath(ids[i]);
                }
                data.setEntityPath(ret);
            }
        }
        catch (Throwable t) {
            t.printStackTrace();
                AppLogger.error("Failed to addEntityPathInfo(data="+data+") with e="+t, t);
        }
    }

    public static ReportSection[] getReportSections(int reportId) throws ConsoleDbException {
        CriteriaDescriptor          criteria   = new CriteriaDescriptor();
        ArrayList<FilterDescriptor> filters    = new ArrayList<FilterDescriptor>();
        FilterDescriptor            filterObj1 = new FilterDescriptor();
        // Filters on parentId, so only sections that belong to the given report are returned.
        filterObj1.setField("parentId");
        filterObj1.setOp("=");
        filterObj1.setOpTarget(new String[]{""+ reportId});            
        filters.add(filterObj1);
        criteria.setFilterObj(filters.toArray(new FilterDescriptor[0]));
        // By sort fields
        // -- One sort object
        ArrayList<SortDescriptor> sorts    = new ArrayList<SortDescriptor>();
        SortDescriptor            sortObj = new SortDescriptor();
        // Sorts on positionIndex, the slot that editReport and editReportSections assign from
        // array order. Sections therefore come back in the order they were saved.
        sortObj.setField("positionIndex");
        sortObj.setOrder(1);
        sorts.add(sortObj);
        criteria.setSortObj(sorts.toArray(new SortDescriptor[0]));

        JobBaseResponse baseRep = enumerateReportSections(criteria);
        JobResponse jobResp = null;
        // A non-JobResponse result yields an empty array, so callers can iterate without a null
        // check.
        if(!(baseRep instanceof JobResponse))return new ReportSection[0];
        jobResp = (JobResponse) baseRep;
        ReportSection[] datas = (ReportSection[]) jobResp.getResponseObj();
        return datas;
    }

    public static JobBaseResponse enumerateReportSections(CriteriaDescriptor crDes) throws ConsoleDbException {
        ClassTableMapping classMap = new ClassTableMapping();
        classMap.uid         = "id";
        classMap.tName       = "T_ReportSection";
        // The paras column holds the section parameters that ReportUtil.getReportPara reads for
        // entity ids and time range.
        String[] columns = {"id", "name", "desc", "userId", "parentId", "positionIndex", "template", "paras"};
        for (int i = 0; i < columns.length; i++) {
            classMap.tableColumns.add(columns[i]);
            classMap.classMembers.add(columns[i]);
        }

        JobBaseResponse baseRep = CriteriaObjHandler.handleCriteriaObj(ReportSection.class, crDes, classMap);
        JobResponse jobResp = null;
        if (!(baseRep instanceof JobResponse)) {
            return baseRep;
        }
        jobResp = (JobResponse) baseRep;
        UserInfo[] users = UserMgmtHandler.getUsers();
        HashMap<Integer, UserInfo> map = new HashMap<>();
        for(UserInfo one:users) {
            map.put(one.getId(), one);
        }
        ReportSection[] datas     = (ReportSection[]) jobResp.getResponseObj();
        for (ReportSection one : datas) {
            UserInfo user = map.get(one.getUserId());
            one.setUserName(user != null ? user.getName() : "DeletedUser-" + one.getUserId());
            // Each listed section is given its entity paths and may have its template upgraded as
            // a side effect of being read.
            addEntityPathInfo(one);
            handleCarbonEmissionUpgrade(one);
        }
        return baseRep;
    }
    
    private static void handleCarbonEmissionUpgrade(ReportSection one) {
        // Only carbon-emission sections are touched; all other templates return at once.
        if (!one.getTemplate().equals("report_st_carbon_emission")) return;
        ReportPara paraObj = ReportUtil.getReportPara(one);
        // A carbon-emission section without a time range is renamed to the trending template and
        // saved back, so later reads see the new template. If the save fails, the error is only
        // logged, and the section keeps the new template in memory.
        if (paraObj.getTimeRange() == null) {
            one.setTemplate("report_st_carbon_emission_trending");
            try {
                DatabaseAccess.getInstance().editReportSection(one);
            }
            catch(Throwable t) {
                AppLogger.error("Failed to update report section("+one+") with e="+t, t);
            }
        }
    }
    // ---- Manipulate Report ----
    public static Report editReport(Report reqData, int userId)
                                throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException {
        // Ids above zero mean an existing report. Zero or negative ids create a new one, and the
        // old-section cleanup below is skipped.
        boolean isEdit = (reqData.getId() > 0);
        reqData.setUserId(userId);
        if(isEdit) {
            Report old = getReportFromDB(reqData);
            // Copies the stored latest run date over whatever the request carries, so an edit
            // cannot change it; this relies on the stored report being found.
            reqData.setLatestRunDate(old.getLatestRunDate());
        }
        // The report is saved before its sections, so that a new report's generated id is known
        // when the sections get their parentId.
        Report ret = DatabaseAccess.getInstance().editReport(reqData);
        ReportSection[] sections = reqData.getSections();        
        if(isEdit) {
            // delete old sections
            ReportSection[] olds = getReportSections(reqData.getId());
            // id that need to delete
            ArrayList<Integer> dels = new ArrayList<>();
            // Every stored section whose id is not in the request is deleted. For example, stored
            // ids {4, 5, 6} with requested ids {5, 0} delete 4 and 6, and id 0 is saved as a new
            // section.
            for (ReportSection one : olds) {
                if (!isInList(sections, one)) {
                    dels.add(one.getId());
                }
            }
            if (dels.size() > 0) {
                int[] idsInt = new int[dels.size()];
                for(int i=0; i< dels.size(); i++) {
                    idsInt[i] = dels.get(i);
                }
                IdArrayRequest ids = new IdArrayRequest();
                ids.setId(idsInt);
                DatabaseAccess.getInstance().delReportSections(ids);
            }
        }
        // edit new sections
        for (int i = 0; i < sections.length; i++) {
            ReportSection one = sections[i];
            one.setUserId(userId);
            one.setPositionIndex(i);
            one.setParentId(ret.getId());
        }
        sections = DatabaseAccess.getInstance().editReportSections(sections);
        ret.setSections(sections);
        // The scheduler receives the saved report with its saved sections, after all database
        // writes are done.
        ReportScheduler.getInstance().editReport(ret);
        return ret;
    }
    
    private static boolean isInList(ReportSection[] sections, ReportSection one) {
        for (int i = 0; i < sections.length; i++) {
            // Matches by id alone, so every new section sharing id 0 counts as the same entry.
            if (sections[i].getId() == one.getId()) return true;
        }
        return false;
    }

    public static void delReports(IdArrayRequest reqData) throws ConsoleDbException {
        // Report rows are deleted first, then their sections by parent id, then the scheduler
        // entries, and finally ReportRun's clean-up for those ids.
        DatabaseAccess.getInstance().delReports(reqData);
        DatabaseAccess.getInstance().delReportSectionsByParentIds(reqData);
        ReportScheduler.getInstance().delReports(reqData);
        ReportRun.handleAfterDelete(reqData);
    }

    public static ReportSection editReportSection(ReportSection reqData, int userId)
                                          throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException {
        reqData.setUserId(userId);
        ReportSection ret = DatabaseAccess.getInstance().editReportSection(reqData);
        // Saving a single section also makes the editing user the owner of its parent report.
        editReportUserId(reqData.getParentId(), userId);
        return ret;
    }

    private static void editReportUserId(int reportId, int userId) throws ConsoleInternalException, ConsoleDbException, ConsoleSecurityException {
        // A section without a positive parent id has no report to update, so nothing is written.
        if (reportId <= 0) return;
        Report reqData = new Report();
        reqData.setId(reportId);
        // Reloads the full report so that only userId changes when it is written back.
        reqData = getReportFromDB(reqData);
        reqData.setUserId(userId);
        DatabaseAccess.getInstance().editReport(reqData);
    }

    public static Report editReportSections(Report report, int userId) throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException {
        ReportSection[] reqData = report.getSections();
        // Positions follow array order here as well; parentId is not set, so each section keeps
        // the parent it already carries.
        for (int i = 0; i < reqData.length; i++) {
            ReportSection one = reqData[i];
            one.setUserId(userId);
            one.setPositionIndex(i);
        }
        ReportSection[] ret = DatabaseAccess.getInstance().editReportSections(reqData);
        report.setSections(ret);
        editReportUserId(report.getId(), userId);
        return report;
    }

    public static void delReportSections(IdArrayRequest reqData, int userId) throws ConsoleDbException, ConsoleStubException, ConsoleIllegalArgumentException, ConsoleConfigException, ConsoleSecurityException, IOException  {
        int[] ids = reqData.getId();
        // A null or empty id list deletes nothing and changes no owner.
        if ((ids == null) || (ids.length == 0)) return;
        
        // Let's get parentId and update its userId
        ReportSection data = new ReportSection();
        // Only the first section is read to find the parent report; that report alone gets the
        // caller as owner before the deletion.
        data.setId(ids[0]);
        data = getReportSectionFromDB(data);
        editReportUserId(data.getParentId(), userId);

        DatabaseAccess.getInstance().delReportSections(reqData);
    }
    
    public static Report runReport(Report reqData, boolean isScheduleRun) throws ConsoleStubException, ConsoleIllegalArgumentException, ConsoleConfigException, ConsoleDbException, ConsoleSecurityException, IOException {
        // Reloads the report and its sections from the database, so the run uses stored data
        // rather than what the request carries.
        reqData = getReport(reqData);
        reqData.setSections(getReportSections(reqData.getId()));
        reqData = ReportRun.runReport(reqData, isScheduleRun);
        // The report returned by ReportRun is saved, and the saved copy is sent back without
        // sections.
        reqData = DatabaseAccess.getInstance().editReport(reqData);
        reqData.setSections(null);
        return reqData;
    }
    
    public static Integer getProgressForReport(Report reqData) {
        // Returns whatever ReportProgress holds for the report id; the result is an Integer
        // object, not a primitive.
        return ReportProgress.getReportProgress(reqData.getId());
    }
    
    /** A failed export answers 500 instead of an empty file, unless the file has begun to go out. */
    private static void sendExportError(HttpServletResponse resp) {
        if (!resp.isCommitted()) {
            try {
                // reset() clears the PDF or CSV content type and the attachment header set
                // earlier, so the error is not sent as a file.
                resp.reset();
                resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public static void exportReportData(Report reqData, HttpServletRequest req, HttpServletResponse resp) {
        ServletOutputStream os = null;
        BufferedInputStream is = null;
        try {
            // The report is reloaded only to get its name, latest run date and id, which together
            // locate the file.
            reqData = getReport(reqData);

            // The file name comes from the report name plus the latest run date, so the export
            // serves the file from the most recent run.
            String fileNamePdf = ReportUtil.getReportName(reqData.getName(), reqData.getLatestRunDate());
            String reportDir = ReportUtil.getReportDir(reqData.getId());
            resp.setContentType("application/pdf");
            resp.setHeader("Content-Disposition", "attachment; filename="+fileNamePdf);            
            // The directory string is joined directly to the name, so the path is correct only if
            // getReportDir returns it with a trailing separator.
            File file = new File(reportDir + fileNamePdf);
            os = resp.getOutputStream();
            is = new BufferedInputStream(new FileInputStream(file));
            // The buffer is sized to the bytes available plus 1000, so a small file usually goes
            // out in one read; larger files loop until read returns -1.
            byte[] b = new byte[is.available() + 1000];
            int i = 0;
            while((i = is.read(b)) != -1){
                os.write(b, 0, i);
            }
            os.flush();
            
        } catch (Throwable t) {
            t.printStackTrace();
            AppLogger.error("Export repoart failed with exception:" + t, t);
            sendExportError(resp);
        }
        finally {
            // Both streams are closed in finally whether or not the copy succeeded; a failed
            // output close is ignored.
            if(os != null){
                try {
                    os.close();
                } catch (IOException e) {}
            }
            if(is != null){
                try {
                    is.close();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }
    public static void exportReportDataCsv(Report reqData, HttpServletRequest req, HttpServletResponse resp) {
        ServletOutputStream os = null;
        BufferedInputStream is = null;
        try {
            reqData = getReport(reqData);

            // Same lookup as the PDF export, but with the "csv" extension, so it reads the CSV
            // written by the same run.
            String fileNamePdf = ReportUtil.getReportName(reqData.getName(), reqData.getLatestRunDate(), "csv");
            String reportDir = ReportUtil.getReportDir(reqData.getId());
            // The charset is declared as UTF-8 in the content type; the file bytes are copied
            // unchanged.
            resp.setContentType("text/csv; charset=UTF-8");
            resp.setHeader("Content-Disposition", "attachment; filename="+fileNamePdf);            
            File file = new File(reportDir + fileNamePdf);
            os = resp.getOutputStream();
            is = new BufferedInputStream(new FileInputStream(file));
            byte[] b = new byte[is.available() + 1000];
            int i = 0;
            while((i = is.read(b)) != -1){
                os.write(b, 0, i);
            }
            os.flush();
            
        } catch (Throwable t) {
            t.printStackTrace();
            AppLogger.error("Export repoart failed with exception:" + t, t);
            sendExportError(resp);
        }
        finally {
            if(os != null){
                try {
                    os.close();
                } catch (IOException e) {}
            }
            if(is != null){
                try {
                    is.close();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }


}
