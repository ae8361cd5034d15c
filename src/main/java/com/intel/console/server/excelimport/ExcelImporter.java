/*
 * Imports devices listed in uploaded spreadsheet workbooks. saveFile checks an upload's format and
 * stores it under a random name in the data directory. beginImportCore later reopens that file,
 * decrypting it if a password is given, and maps each sheet's header row to columns. It turns
 * every data row into a RowData and an IdentifyAndAddTask, and overwrites the file with a copy
 * that holds only values and styles, with credential cells emptied. An ImportThreadPoolTask then
 * runs the row tasks on the execution pool, writes per-row results back into that stored file,
 * sends per-rack warning events and stores the finished task record. launch must run before any
 * import because it creates both thread pools, and the in-memory task list is shared under a
 * read-write lock.
 */
package com.intel.console.server.excelimport;

import com.intel.console.server.bean.dcModel.GeneralTaskInfo;
import com.intel.console.server.bean.dcModel.ImportExcelResponseData;
import com.intel.console.server.bean.dcModel.ImportTaskInfo;
import com.intel.console.server.bean.setting.UserInfo;
import com.intel.console.server.configuration.Configuration;
import com.intel.console.server.configuration.InternalProperty;
import com.intel.console.server.dataAccess.DataAccessUtil;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.dcModeling.DcModel;
import com.intel.console.server.event.CustomizedPredefinedEventType;
import com.intel.console.server.event.EventReqHandler;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleFileFormatException;
import com.intel.console.server.exception.ConsoleFileNotFoundException;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.exception.ConsoleInvalidLicenseException;
import com.intel.console.server.exception.ConsoleIoException;
import com.intel.console.server.exception.ConsoleNotSupportedException;
import com.intel.console.server.exception.ConsolePasswordCheckException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.global.DeviceType;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.ConsoleThreadPoolExecutor;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.infrastructure.resource.ConsoleResource;
import com.intel.console.server.login.UserMgmtHandler;
import com.intel.console.server.infrastructure.ConsoleErrorCode;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.helpers.CustomAttributeDef;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.SeverityLevel;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.security.GeneralSecurityException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.hssf.record.crypto.Biff8EncryptionKey;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.exceptions.OpenXML4JException;
import org.apache.poi.poifs.crypt.Decryptor;
import org.apache.poi.poifs.crypt.EncryptionInfo;
import org.apache.poi.poifs.filesystem.DirectoryNode;
import org.apache.poi.poifs.filesystem.DocumentFactoryHelper;
import org.apache.poi.poifs.filesystem.FileMagic;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.xml.sax.SAXException;

/**
 * Used as a single shared instance reached through getInstance. The import-starting, launch, close
 * and download methods are synchronized on that instance, so only one of them runs at a time. Row
 * work still runs in parallel on the static pools.
 */
public class ExcelImporter {
    /**
     * Created lazily by getInstance. close also reads it so it can clear the task list held by
     * that instance.
     */
    static ExcelImporter instance = null;
    /**
     * Size of the pool that runs one IdentifyAndAddTask per spreadsheet row; every import shares
     * these 20 threads.
     */
    private static final int IMPORT_EXECUTION_THREAD_POOL_SIZE = 20;
    /**
     * Size of the pool that runs ImportThreadPoolTask coordinators. Each one blocks in invokeAll
     * on the execution pool, so at most 10 imports or re-imports can be waiting on row work at
     * once.
     */
    private static final int IMPORT_TASK_THREAD_POOL_SIZE = 10;
    /**
     * Passed as the timeout argument to both shrinkable pool factories in launch.
     */
    private static final int THREAD_POOL_TIMEOUT = 30000;
    /**
     * Lazy creation with no lock. The first caller builds the instance and every later caller gets
     * the same object.
     */
    public static ExcelImporter getInstance() throws ConsoleDbException, ConsoleSecurityException {
        if (instance == null) {
            instance = new ExcelImporter();
        }
        return instance;
    }


    /**
     * Header cell text is trimmed, upper-cased and passed to valueOf, so a header must spell a
     * constant name exactly apart from case and surrounding spaces. For example " rack_slot_order
     * " matches RACK_SLOT_ORDER. Text that matches no constant is tried as a custom attribute
     * column instead.
     */
    public enum TABLE_HEADER {
        NAME,
        TYPE,
        ADDRESS,
        DERATEDPOWER,
        USERNAME,
        PASSWORD,
        KEY,
        PATH,
        AUTHENTICATEENTITY,

        /**
         * Protocol-specific credential and connection columns; their values are read into RowData
         * as strings or truncated integers.
         */
        SNMPCOMMUNITYSTRING,
        SNMPENCRYPTIONPASSWORD,
        SNMPAUTHENTICATIONPROTOCOL,
        SNMPENCRYPTIONPROTOCOL,
        HTTPSPORT,
        SSHPORT,
        DISTINGUISHEDNAME,

        /**
         * Placement and power-model columns that tie a device to its data centre hierarchy and its
         * power estimates.
         */
        RACK,
        ROW,
        ROOM,
        DC,
        SIZE,
        LOCATION,
        MODEL,
        TYPICALPOWER,
        IDLEPOWER,
        PEAKPOWER,
        RESULT,
        ENCLOSURE,
        OSTYPE,
        OSADDRESS,
        OSUSERNAME,
        OSPASSWORD,
        INBANDRESTPORT,
        INBANDRESTUSERNAME,
        INBANDRESTPASSWORD,
        RACKCAPACITY,
        RACKPOWERCAPACITY,
        OSSSHPORT,
        DCPOWERCAPACITY,
        DC_ELECTRICITY_RATE,
        ROOMPOWERCAPACITY,
        ROWPOWERCAPACITY,

        /**
         * Floor-plan, weight, ownership and vendor columns; the _KG and _LB variants fill separate
         * RowData fields and the configured weight unit is handed to each row task.
         */
        GRIDY,
        GRIDX,
        RACKDIRECTION,
        NAMEPLATEPOWER,
        REPORTINLETTEMP,
        PDUMACADDRESS,
        DESCRIPTION,
        CABINETPDUPOWERCAPACITY,

        WIDTH,
        HEIGHT,
        START_X,
        START_Y,

        BIRTHDAY,
        GROUP,

        CUSTOM_MGMTCONSOLEURL,
        EPR,
        WEIGHT_KG,
        ROWWEIGHTCAPACITY_KG,
        RACKWEIGHTCAPACITY_KG,
        RACKWEIGHT_KG,
        RACKMISCWEIGHT_KG,
        WEIGHT_LB,
        ROWWEIGHTCAPACITY_LB,
        RACKWEIGHTCAPACITY_LB,
        RACKWEIGHT_LB,
        RACKMISCWEIGHT_LB,
        PLATFORM_ID,
        PROVISIONING_USER,
        VENDOR,
        OFFLINE,
        RACK_SLOT_ORDER,
    }

    // import task list
    LinkedList<ImportTaskInfo> import_task_list = new LinkedList<ImportTaskInfo>();
    /**
     * Guards import_task_list. Readers hold the read lock: getImportTaskList and both
     * getImportTask variants. Writers hold the write lock: beginImportCore, deleteImportTask,
     * reImportFailedDevices, purgeOldImportTasks, launch and close. launch replaces the list
     * object itself while holding the write lock.
     */
    ReentrantReadWriteLock import_task_list_rw_lock = new ReentrantReadWriteLock();

    /**
     * Relative to the process working directory. Every stored upload and result file lives here,
     * and isInDataDirectory confines file names to it.
     */
    public static final String directoryName = "." + File.separator + "data_files" + File.separator;

    // single device import thread pool
    private static ExecutorService threadPoolExecutor;
    // import task scheduler thread pool
    private static ExecutorService taskThreadPoolExecutor;

    /**
     * Task lookup by task id. beginImportCore fills it while holding the task-list write lock.
     */
    public static HashMap<Integer, ImportTaskInfo> importTaskInfos = new HashMap<>();


    /**
     * A header ending in this suffix names any custom attribute, for example "Owner*"; headers
     * without it may only name built-in attributes.
     */
    private static final String customFieldSuffix = "*";
    /**
     * Refreshed from DcmStub at the start of each beginImportCore, before any header row is
     * parsed. setCustomFieldIndex iterates it, so header parsing relies on that refresh having
     * happened first.
     */
    private static CustomAttributeDef[] customFields;

    /**
     * saveFile appends this marker and the uploader's id to a random UUID. For user 7 and an .xlsx
     * upload the stored name is "<uuid>-usrid-7.xlsx".
     */
    public static final String FILE_NAME_USER_SUFFIX = "-usrid-";
    // Names of successfully uploaded files mapped to their upload time in nanoseconds
    // It is ThreadSafe, so no need to be wrapped in synchronized block for writing
    private static final ConcurrentHashMap<String, Long> fileUploadedTime = new ConcurrentHashMap<>();
    /**
     * An upload that is not taken up by beginImportCore within five minutes is deleted by
     * purgeStaleFiles during a later saveFile.
     */
    private static final Duration FILE_STALE_DURATION = Duration.ofMinutes(5);

    static {
        // Runs once at class load. mkdir creates only the last level, which is enough because the
        // parent is the working directory.
        File dir = new File(directoryName);
        if (!dir.exists()) {
            dir.mkdir();
        }
    }

    /**
     * HSSF is the binary format. XSSF is the XML format, or an encrypted package that the given
     * password opened. OLE2_ENCRYPTED is an encrypted package whose password was rejected. NONE is
     * anything unrecognised or unreadable.
     */
    enum ExcelFileType {
        HSSF, XSSF, OLE2_ENCRYPTED, NONE
    }

    /**
     * Reads the stream's leading bytes and, for OLE2 containers, its directory. This consumes the
     * stream, so callers must reset or reopen it afterwards. Both callers pass mark-capable
     * streams (a ByteArrayInputStream or a BufferedInputStream).
     */
    protected ExcelFileType detectFileType(InputStream is, String password) {
        try {
            switch (FileMagic.valueOf(is)) {
            case OLE2:
                // An OLE2 container without an EncryptedPackage entry is a binary workbook. With
                // the entry it is an encrypted XML workbook, and the password decides the result.
                try (POIFSFileSystem fs = new POIFSFileSystem(is)) {
                    DirectoryNode root = fs.getRoot();
                    if (!root.hasEntry("EncryptedPackage")) {
                        return ExcelFileType.HSSF;
                    } else {
                        // Opening the decrypted stream is only a probe; it is closed at once.
                        // EncryptedDocumentException means the password was refused, and any other
                        // failure makes the file count as unrecognised.
                        try (InputStream stream = DocumentFactoryHelper.getDecryptedStream(root, password)) {
                            return ExcelFileType.XSSF;
                        } catch (EncryptedDocumentException e) {
                            return ExcelFileType.OLE2_ENCRYPTED;
                        } catch (Exception e) {
                            return ExcelFileType.NONE;
                        }
                    }
                }
            // XML workbooks are classified from their signature alone and are not opened here.
            case OOXML:
                return ExcelFileType.XSSF;
            default:
                return ExcelFileType.NONE;
            }
        } catch (IOException e) {
            return ExcelFileType.NONE;
        }
    }

    /**
     * Returns the stored name, with no directory, which the caller later passes to beginImport as
     * fileName. Content must be a recognised workbook type, and the client-side name must end in
     * .xlsx or .xls. On any failure no name is registered for stale purging.
     */
    public String saveFile(InputStream inputStream, String fileName, int userId)
            throws IOException, ConsoleFileNotFoundException, ConsoleIoException {

        // Every upload first clears older uploads that were never imported, so abandoned files are
        // removed without a separate timer.
        purgeStaleFiles();

        InputStream originalInputStream = inputStream;
        // A stream without mark support is read fully into memory so detection can rewind. The
        // whole upload is then held as a byte array until it is copied.
        inputStream = inputStream.markSupported() ? inputStream : new ByteArrayInputStream(inputStream.readAllBytes());

        FileOutputStream uploadFile = null;
        String saveFileName = null;
        try {
            // The MAX_VALUE read limit keeps the mark valid however many bytes detection reads
            // before reset.
            inputStream.mark(Integer.MAX_VALUE);

            // Detection runs with a null password. An encrypted upload therefore classifies as
            // OLE2_ENCRYPTED or XSSF and is accepted; only NONE is refused here.
            if (ExcelFileType.NONE == detectFileType(inputStream, null)) {
                throw new ConsoleIoException(ConsoleResource.getMessage("io_exception"), ConsoleErrorCode.ERR_CFG_IO_CONFIG_FILE);
            }
            // Rewinds to the first byte so the whole upload, not just what detection left, is
            // written to disk.
            inputStream.reset();

            // Store userId in the file name
            saveFileName = UUID.randomUUID().toString().concat(FILE_NAME_USER_SUFFIX + userId);

            // The suffix check is case-insensitive after trimming, so "Data.XLSX " gets ".xlsx".
            // Any other name is refused before a file is created.
            if (fileName.trim().toLowerCase(Locale.US).endsWith(".xlsx")) {
                saveFileName += ".xlsx";
            } else if (fileName.trim().toLowerCase(Locale.US).endsWith(".xls")) {
                saveFileName += ".xls";
            } else {
                throw new ConsoleIoException("unsupported filename", ConsoleErrorCode.ERR_INVALID_OPERATION);
            }
            // A FileNotFoundException from opening the target, such as a missing data directory,
            // is turned into ConsoleFileNotFoundException below.
            uploadFile = new FileOutputStream(directoryName + saveFileName);
            int nextByte = -1;
            // Copies one byte per call until end of stream. After the copy succeeds the stored
            // name is recorded with the current nanoTime, which purgeStaleFiles measures against.
            while ((nextByte = inputStream.read()) != -1) {
                uploadFile.write(nextByte);
            }

            // Upload File is OK to add to file uploaded collection. Remember the current system nanosecond time.
            fileUploadedTime.put(saveFileName, System.nanoTime());
        } catch (FileNotFoundException e1) {
            throw new ConsoleFileNotFoundException(ConsoleResource.getMessage("file_not_found"), ConsoleErrorCode.ERR_CFG_NOT_FILE);
        } catch (IOException e2) {
            // Read or write failures during detection or copying are reported as a generic
            // configuration I/O error.
            throw new ConsoleIoException(ConsoleResource.getMessage("io_exception"), ConsoleErrorCode.ERR_CFG_IO_CONFIG_FILE);
        } finally {
            // if a new stream is created to support mark(), ensure it gets closed
            if (inputStream != originalInputStream) {
                // Only the in-memory copy made above is closed here; the caller's original stream
                // is left for the caller to close.
                try {
                    inputStream.close();
                } catch (Exception e) {
                }
            }
            // The output file is closed whether or not the copy finished; close failures are
            // ignored.
            try {
                if (uploadFile != null) {
                    uploadFile.close();
                }
            } catch (IOException e) {
            }
        }
        return saveFileName;
    }

    /**
     * Static and synchronized, so concurrent uploads never purge at the same time. Differences of
     * nanoTime values are compared, which stays correct across counter wrap. For example, an entry
     * stored at t and checked at t+360 s gives 360e9 ns, which is over the 300e9 ns limit, so the
     * file is deleted and its entry removed through the iterator.
     */
    private static synchronized void purgeStaleFiles() {
        long nowNs = System.nanoTime();
        Iterator<Map.Entry<String, Long>> it = fileUploadedTime.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Long> entry = it.next();
            if (nowNs - entry.getValue() > FILE_STALE_DURATION.toNanos()) {
                deleteResultFile(entry.getKey());
                it.remove();
            }
        }
    }

    /**
     * One instance per import or re-import run. It is an inner class so it can reach the shared
     * execution pool and the instance's helpers. It finishes by marking its ImportTaskInfo as
     * done.
     */
    private class ImportThreadPoolTask implements Runnable, Serializable {
        private static final long serialVersionUID = 4835135114624617092L;
        /**
         * Shared with every row task of this run, which update its counters while it runs.
         */
        ImportTaskInfo task;
        /**
         * One task per data row; the order here decides the order of the results list.
         */
        ArrayList<IdentifyAndAddTask> identifyAndAddTasks;

        public ImportThreadPoolTask(ImportTaskInfo task, ArrayList<IdentifyAndAddTask> identifyAndAddTasks) {
            this.task = task;
            this.identifyAndAddTasks = identifyAndAddTasks;
        }

        @Override
        public void run() {
            // wait for submit execution
            List<Future<ImportExcelResponseData>> results = null;
            // key: rack ID, value: string buffer for nodes which do not support Power management. It is for event
            // reporting.
            Hashtable<Integer, StringBuffer> eventRackList = new Hashtable<Integer, StringBuffer>();
            // invokeAll blocks until every row task has finished. If the thread is interrupted,
            // results stays null and the whole block below is skipped, including the final
            // task-record update.
            try {
                results = threadPoolExecutor.invokeAll(identifyAndAddTasks);
            } catch (InterruptedException e) {
                AppLogger.error(e.getMessage());
            }

            Workbook wb = null;
            InputStream dataStream = null;
            if (results != null) {
                try {
                    // Reopens the stored file, which at this point is the sanitized copy written
                    // by beginImportCore, so results can be written into the same sheets and rows.
                    dataStream = new FileInputStream(directoryName + task.getFileName());
                    wb = WorkbookFactory.create(dataStream);

                    // invokeAll returns futures in the same order as identifyAndAddTasks, and each
                    // future is already complete, so get() does not wait.
                    for (Future<ImportExcelResponseData> result : results) {
                        try {
                            ImportExcelResponseData data = result.get();
                            // add power management error to the rack list
                            if (data.getId() != -1 && data.getAssociatedRack() != -1
                                    && data.isNeedSendEvent() == true) {

                                // Builds one text per rack in the form " nameA, nameB,"; the
                                // trailing comma is trimmed before the event is sent.
                                StringBuffer nameList = eventRackList.get(data.getAssociatedRack());
                                if (nameList == null) {
                                    nameList = new StringBuffer();
                                }

                                nameList.append(' ');
                                nameList.append(data.getName());
                                nameList.append(',');
                                eventRackList.put(data.getAssociatedRack(), nameList);
                            }

                            // Failed rows are only traced here; the visible report is the Failed
                            // cell and error message written below.
                            if (data.getResultCode() != 0) {
                                AppLogger.trace("Import device error, name:" + data.getName() + " address:"
                                        + data.getAddress() + " error:" + data.getResultString() + ", "
                                        + data.getErrorMessage());
                            }

                            // A row task may return no excel data, in which case no cells are
                            // written. The sanitized copy keeps sheet order and row numbers, so
                            // the indices recorded during parsing still point at the right row.
                            ImportExcelData excelInfo = data.getExcelData();
                            if (excelInfo != null) {
                                Row row = wb.getSheetAt(excelInfo.getSheetIndex()).getRow(excelInfo.getRowIndex());
                                // createCell replaces any cell already at that column, so a
                                // re-import overwrites the previous result, message and id.
                                Cell resultCell = row.createCell(excelInfo.getResultIndex());
                                resultCell.setCellType(CellType.STRING);
                                // Result code 0 is written as OK and code 4 as Cancelled; every
                                // other code is written as Failed with a red solid fill.
                                if (data.getResultCode() == 0) {
                                    resultCell.setCellValue("OK");
                                } else if (data.getResultCode() == 4) {
                                    resultCell.setCellValue("Cancelled");
                                } else {
                                    // A new style object is created for each failed row and added
                                    // to the workbook.
                                    CellStyle style = wb.createCellStyle();
                                    style.setFillForegroundColor(IndexedColors.RED.getIndex());
                                    style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
                                    resultCell.setCellValue("Failed");
                                    resultCell.setCellStyle(style);
                                    // The message column is written only for a non-blank message,
                                    // so an earlier message in that column stays in place when the
                                    // new one is blank.
                                    if (data.getErrorMessage() != null && !data.getErrorMessage().isBlank()) {
                                        Cell detailCell = row.createCell(excelInfo.getErrorMsgIndex());
                                        detailCell.setCellType(CellType.STRING);
                                        detailCell.setCellValue(data.getErrorMessage());
                                    }
                                }

                                // The id is written only for a positive device id and a device-id
                                // column index above zero. That column exists only when
                                // parseSheetData appended it.
                                if (data.getId() > 0 && excelInfo.getDeviceIdIndex() > 0) {
                                    Cell deviceIdCell = row.createCell(excelInfo.getDeviceIdIndex());
                                    deviceIdCell.setCellType(CellType.NUMERIC);
                                    deviceIdCell.setCellValue(data.getId());
                                }
                            }

                            // Only successful server, blade or "Unmanaged server" rows that named
                            // an enclosure are moved under that enclosure.
                            if ( (data.getResultCode() == 0) && (data.getEnclosureName() != null)
                                    && (data.getDeviceType().equalsIgnoreCase(DeviceType.Server.name())
                                            || data.getDeviceType().equalsIgnoreCase(DeviceType.Blade.name())
                                            || data.getDeviceType().equalsIgnoreCase("Unmanaged server"))) {

                                processEnclosureInfo(data.getId(), data.getEnclosureName());
                            }
                        } catch (Exception e) {
                            AppLogger.error(e.getMessage());
                        }
                    }

                    // send power management not support warning events
                    for (Integer i : eventRackList.keySet()) {
                        // Example: " a, b, c," loses its last comma to give " a, b, c". The last
                        // remaining comma, at index 5, becomes " and", giving " a, b and c". A
                        // single name " a," becomes " a" and has no comma left to replace.
                        StringBuffer nameList = eventRackList.get(i);
                        if (nameList.length() > 1) {
                            nameList.deleteCharAt(nameList.length() - 1);
                            int index = nameList.lastIndexOf(",");
                            if (index > 0) {
                                nameList.replace(index, index + 1, " and");
                            }
                        }

                        // With the text above the message begins "Device a, b and c do(es) not
                        // have …"; the leading space comes from the name list.
                        String msg = String.format("Device%s do(es) not have power monitoring capability. Please specify power estimator(s) for the device(s).",
                                nameList.toString());
                        try {
                            // The event is raised against the rack id that grouped these names.
                            EventReqHandler.sendCustomizedPredefinedEvent(i,
                                    CustomizedPredefinedEventType.DEVICES_WITHOUT_PWR_MONITORING.toString(),
                                    SeverityLevel.WARNING,
                                    CustomizedPredefinedEventType.DEVICES_WITHOUT_PWR_MONITORING.get_value(), new Date(),
                                    msg);
                        } catch (ConsoleDbException e) {
                            AppLogger.error(e.getMessage());
                        } catch (ConsoleStubException e) {
                            AppLogger.error(e.getMessage());
                        }
                    }
                } catch (Throwable t) {
                    AppLogger.error(t.getMessage());
                } finally {
                    // Writes the annotated workbook over the stored file when it was opened. The
                    // task is then marked finished at 100 percent and persisted, even if
                    // annotating failed part way.
                    FileOutputStream resultOut = null;
                    try {
                        if (wb != null) {
                            resultOut = new FileOutputStream(directoryName + task.getFileName());
                            wb.write(resultOut);
                            wb = null;
                        }
                        // Clearing the retry flag makes getImportTaskList use the plain progress
                        // formula for this task from now on.
                        task.setRetry(false);
                        task.setProgress(100);
                        task.setRunning(false);
                        task.setEnd_date(new Date());
                        DatabaseAccess.getInstance().editImportTask(task);
                    } catch (Exception e2) {
                        AppLogger.error(e2.getMessage());
                    } finally {
                        // Each stream is closed in its own try so a failure closing one does not
                        // leave the other open.
                        try {
                            if (resultOut != null) {
                                resultOut.close();
                            }
                        } catch (IOException e3) {
                        }
                        try {
                            if (dataStream != null) {
                                dataStream.close();
                            }
                        } catch (IOException e4) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns copies of the given user's tasks, each made before the ownership check. For a
     * running task, progress is finished rows times 100 over requestCount, using integer division.
     * For example, 3 successes and 2 failures out of 10 give 50. On a retry the previous successes
     * are subtracted: success 8, fail 1, origin 6, request 4 gives (8+1-6)*100/4 = 75.
     */
    public ArrayList<GeneralTaskInfo> getImportTaskList(int userId) {
        import_task_list_rw_lock.readLock().lock();
        ArrayList<GeneralTaskInfo> ret = new ArrayList<>();

        try {
            for (ImportTaskInfo task : import_task_list) {
                GeneralTaskInfo taskCopy = new GeneralTaskInfo(task);
                if (userId != task.getOwnerId()) {
                    continue;
                }
                if (taskCopy.isRunning()) {
                    int progress = 0;
                    if (task.isRetry()) {
                        progress = ((task.getFailCount() + task.getSuccessCount() - task.getOriginSuccessCount())
                                * 100) / taskCopy.getRequestCount();
                    } else {
                        progress = ((taskCopy.getFailCount() + taskCopy.getSuccessCount()) * 100)
                                / taskCopy.getRequestCount();
                    }
                    taskCopy.setProgress(progress);
                    // Elapsed seconds are computed only while progress is below 100 and are stored
                    // on both the copy and the live task.
                    if (taskCopy.getProgress() != 100) {
                        long elapsed = (new Date().getTime() - task.getBegin_date().getTime()) / 1000;
                        taskCopy.setElapsed(elapsed);
                        task.setElapsed(elapsed);
                    }
                }
                ret.add(taskCopy);
            }
            // update import task list
            try {
                // Only this user's copies are written back. A database failure is logged and the
                // list is still returned.
                DatabaseAccess.getInstance().updateImportTaskBatch(ret);
            } catch (Throwable t) {
                AppLogger.error(t.getMessage());
            }
            return ret;
        } catch (Exception e) {
            return ret;
        } finally {
            import_task_list_rw_lock.readLock().unlock();
        }
    }

    /**
     * Returns null both when no task has the id and when it belongs to another user. The search
     * stops at the first task with a matching id.
     */
    public ImportTaskInfo getImportTask(int userId, int taskId) {
        ImportTaskInfo info = null;
        import_task_list_rw_lock.readLock().lock();
        try {
            for (ImportTaskInfo task : import_task_list) {
                if (task.getTaskId() == taskId) {
                    if (userId == task.getOwnerId()) {
                        info = task;
                    }
                    return info;
                }
            }
            return info;
        } catch (Exception e) {
            return null;
        } finally {
            import_task_list_rw_lock.readLock().unlock();
        }
    }

    /**
     * Looks up a task by id with no ownership check.
     */
    public ImportTaskInfo getImportTask(int taskId) {
        import_task_list_rw_lock.readLock().lock();
        try {
            for (ImportTaskInfo task : import_task_list) {
                if (task.getTaskId() == taskId) {
                    return task;
                }
            }
        } finally {
            import_task_list_rw_lock.readLock().unlock();
        }

        return null;
    }

    /**
     * The database row is deleted first and outside the lock, so if that throws, the in-memory
     * list and the result file stay as they were. Removing inside the for-each is followed by an
     * immediate return, so iteration never continues over the changed list.
     */
    public void deleteImportTask(int taskId) throws ConsoleDbException, ConsoleSecurityException {
        DatabaseAccess.getInstance().deleteImportTask(taskId);
        import_task_list_rw_lock.writeLock().lock();
        try {
            for (ImportTaskInfo task : import_task_list) {
                if (task.getTaskId() == taskId) {
                    deleteResultFile(task.getFileName());
                    import_task_list.remove(task);
                    return;
                }
            }
        } finally {
            import_task_list_rw_lock.writeLock().unlock();
        }
    }

    /**
     * Tasks started through this overload get owner id -1, so the user-filtered lookups match them
     * only for a caller passing -1.
     */
    public synchronized void beginImport(String password, String fileName, String originalFileName, String note,
            boolean isCpuTelemetryCap, boolean hasOverrideCredentials, Map<String, String> overrideCredentials,
            int currentUserId)
            throws ConsolePasswordCheckException, ConsoleFileFormatException, ConsoleIoException,
            ConsoleFileNotFoundException, IOException, ConsoleInvalidLicenseException, ConsoleStubException {
        beginImport(password, fileName, originalFileName, -1, note, isCpuTelemetryCap, hasOverrideCredentials,
                overrideCredentials, currentUserId);
    }

    /**
     * Starts a normal import without the extra device-id column.
     */
    public synchronized void beginImport(String password, String fileName, String originalFileName, int userId,
            String note, boolean isCpuTelemetryCap, boolean hasOverrideCredentials, Map<String, String> overrideCredentials, int currentUserId)
            throws ConsolePasswordCheckException, ConsoleFileFormatException, ConsoleIoException,
            ConsoleFileNotFoundException, IOException, ConsoleInvalidLicenseException, ConsoleStubException {
        beginImportCore(password, fileName, originalFileName, userId, note, isCpuTelemetryCap, hasOverrideCredentials,
                overrideCredentials, false, currentUserId);
    }

    /**
     * Prepares and starts one import. It checks the stored file, counts rows in streaming mode,
     * opens the workbook, parses every sheet into row tasks, overwrites the file with a sanitized
     * copy, records the task and submits its coordinator. Wrong passwords, bad formats and I/O
     * failures map to the console exceptions below. Anything else is rethrown wrapped in
     * RuntimeException.
     */
    public synchronized void beginImportCore(String password, String fileName, String originalFileName, int userId,
            String note, boolean isCpuTelemetryCap, boolean hasOverrideCredentials,
            Map<String, String> overrideCredentials, boolean appendDeviceId, int currentUserId)
            throws ConsolePasswordCheckException, ConsoleFileFormatException, ConsoleIoException,
            ConsoleFileNotFoundException, IOException, ConsoleInvalidLicenseException, ConsoleStubException {

        // A name that resolves outside the data directory, or to the directory itself, is refused
        // before anything is opened.
        if (!isInDataDirectory(fileName)) {
            throw new ConsoleFileNotFoundException(ConsoleResource.getMessage("file_not_found"), ConsoleErrorCode.ERR_CFG_NOT_FILE);
        }

        // Check count of devices in import file
        try {
            // The row count is checked with streaming readers against MAX_IMPORT_FILE_ROWS before
            // the workbook is loaded into memory. Parser and crypto failures there are reported as
            // I/O errors.
            checkImportFileSize(fileName, password);
        } catch (ConsoleNotSupportedException | ConsolePasswordCheckException e) {
            throw e;
        } catch (GeneralSecurityException | OpenXML4JException | SAXException | ParserConfigurationException e) {
            throw new ConsoleIoException(ConsoleResource.getMessage("io_exception"), ConsoleErrorCode.ERR_CFG_IO_CONFIG_FILE);
        }

        // get custom fields
        customFields = DcmStub.enumerateCustomAttributes(true);
        // The custom attribute list has just been refreshed for setCustomFieldIndex. A stored unit
        // of "1" means weights are in pounds, and that flag goes to every row task.
        boolean weightInLb = "1".equals(DataAccessUtil.getWeightUnitConf());

        InputStream dataStream = null;
        try {
            // This stream may be replaced by a decrypted stream or a reopened file below. The
            // finally block closes whichever one it refers to last.
            dataStream = new FileInputStream(directoryName + fileName);

            Workbook wbObj;
            // With a password, two decryption routes are tried, and the file name picks the order.
            // An .xlsx name tries the encrypted-package route first and falls back to the
            // binary-workbook route on IOException. Any other name tries the binary route first
            // and falls back to the package route on IllegalArgumentException.
            if ((password != null) && !password.isEmpty()) {
                if (fileName.endsWith("xlsx")) {
                    // if the Workbook was encrypted as xml file, an IOException is thrown by
                    // WorkbookFactory.create
                    try {
                        // check if the Workbook was encrypted as Agile
                        POIFSFileSystem poiFs = new POIFSFileSystem(dataStream);
                        EncryptionInfo info = new EncryptionInfo(poiFs);
                        Decryptor decryptor = Decryptor.getInstance(info);
                        decryptor.verifyPassword(password);

                        // The file stream is closed and replaced by the decrypted stream, so the
                        // finally block closes the decrypted one.
                        dataStream.close();
                        dataStream = decryptor.getDataStream(poiFs);
                        wbObj = WorkbookFactory.create(dataStream);
                    } catch (IOException e) {
                        if (dataStream != null) {
                            dataStream.close();
                        }
                        // The first attempt consumed the stream, so the file is reopened from the
                        // start for the second route.
                        dataStream = new FileInputStream(directoryName + fileName);

                        // check if the Workbook was encrypted as RC4
                        POIFSFileSystem pois = new POIFSFileSystem(dataStream);
                        // The binary-workbook password is set just around the HSSFWorkbook
                        // constructor and cleared afterwards, so later workbook reads on this
                        // thread do not reuse it.
                        Biff8EncryptionKey.setCurrentUserPassword(password);
                        wbObj = new HSSFWorkbook(pois);
                        Biff8EncryptionKey.setCurrentUserPassword(null);
                    }
                } else {
                    try {
                        // check if the Workbook was encrypted as RC4
                        POIFSFileSystem pois = new POIFSFileSystem(dataStream);
                        Biff8EncryptionKey.setCurrentUserPassword(password);
                        wbObj = new HSSFWorkbook(pois);
                        Biff8EncryptionKey.setCurrentUserPassword(null);
                    } catch (IllegalArgumentException e) {
                        // if the Workbook was encrypted as RC4, the IllegalArgumentException is thrown
                        if (dataStream != null) {
                            dataStream.close();
                        }
                        dataStream = new FileInputStream(directoryName + fileName);

                        // check if the Workbook was encrypted as Agile
                        POIFSFileSystem poiFs = new POIFSFileSystem(dataStream);
                        EncryptionInfo info = new EncryptionInfo(poiFs);
                        Decryptor decryptor = Decryptor.getInstance(info);
                        decryptor.verifyPassword(password);

                        dataStream.close();
                        dataStream = decryptor.getDataStream(poiFs);
                        wbObj = WorkbookFactory.create(dataStream);
                    }
                }
            } else {
                // Without a password the factory picks the format from the content. An encrypted
                // file then fails with one of the exceptions handled below.
                wbObj = WorkbookFactory.create(dataStream);
            }

            boolean hasValidSheetData = false;
            ArrayList<IdentifyAndAddTask> identifyAndAddTasks = new ArrayList<>();
            // Keeps each parsed row with its sheet, row and column positions. The map is saved
            // with the task so reImportFailedDevices can rebuild the row tasks without the
            // spreadsheet.
            Map<RowData, ImportExcelData> rowDataMap = new HashMap<>();

            // initialize import task information
            ImportTaskInfo importTask = new ImportTaskInfo();
            importTask.setFileName(fileName);
            importTask.setOriginalName(originalFileName);
            importTask.setCpuTelemetryCap(isCpuTelemetryCap);
            importTask.setNote(note);

            // Maps the names of users with the Administrator role to their ids, for the
            // PROVISIONING_USER column.
            Map<String, Integer> userMap = buildUserList();

            // create a identify and add task for every row
            for (int sheetIndex = 0; sheetIndex < wbObj.getNumberOfSheets(); sheetIndex++) {
                // Sheets are read in workbook order, and the sheet index goes into every
                // ImportExcelData so results land on the same sheet later.
                Sheet sheet = wbObj.getSheetAt(sheetIndex);

                // parse first header row
                SheetData sheetData = parseSheetData(sheet, appendDeviceId);
                // A sheet without a row holding both NAME and TYPE headers is skipped entirely.
                if (sheetData != null) {
                    // Reads from the row after the header through the last row. Missing rows and
                    // rows with no physical cells are skipped, so gaps in the sheet are allowed.
                    for (int rowIndex = sheetData.getFirstDataRowNumber(); rowIndex <= sheet
                            .getLastRowNum(); rowIndex++) {
                        Row row = sheet.getRow(rowIndex);
                        if ((row == null) || (row.getPhysicalNumberOfCells() == 0)) {
                            continue;
                        }
                        // parseRowData also empties the credential cells of this row in wbObj.
                        // Because the sanitized copy is made from wbObj afterwards, the file
                        // written to disk no longer holds those credentials.
                        RowData rowData = parseRowData(sheetData, row, hasOverrideCredentials, overrideCredentials, userMap);
                        // Rows rejected by parseRowData produce no task and do not count as valid
                        // data.
                        if (rowData != null) {
                            if (!hasValidSheetData) {
                                hasValidSheetData = true;
                            }
                            ImportExcelData excelData = null;
                            // The device-id column index is passed only when parseSheetData was
                            // asked to append that column.
                            if (appendDeviceId) {
                                excelData = new ImportExcelData(sheetIndex, rowIndex,
                                        sheetData.getResultColumnIndex(), sheetData.getErrorMsgColumnIndex(),
                                        sheetData.getDeviceIdColumnIndex());
                            } else {
                                excelData = new ImportExcelData(sheetIndex, rowIndex,
                                        sheetData.getResultColumnIndex(), sheetData.getErrorMsgColumnIndex());
                            }
                            // Every row task shares the same ImportTaskInfo, which is still being
                            // filled in and is finished before submission below.
                            identifyAndAddTasks.add(new IdentifyAndAddTask(rowData, excelData, importTask, userId, weightInLb, isCpuTelemetryCap, currentUserId));
                            rowDataMap.put(rowData, excelData);
                        }
                    }
                }
            }

            // A workbook with no usable row in any sheet is reported as a format error; the
            // handler below also deletes the stored file.
            if (!hasValidSheetData) {
                throw new InvalidFormatException("Do not find any valid sheet data for importing!");
            }

            Workbook sanitizedWb = null;
            // Overwrites the uploaded file with the sanitized copy, which holds only boolean,
            // numeric and string values plus styles. The header cells added by parseSheetData and
            // the emptied credential cells are carried over.
            try (FileOutputStream op = new FileOutputStream(directoryName + fileName)) {
                sanitizedWb = sanitizeWorkbook(wbObj);
                sanitizedWb.write(op);
            } catch (IOException e2) {
                throw e2;
            } finally {
                try {
                    if (sanitizedWb != null) {
                        sanitizedWb.close();
                        sanitizedWb = null;
                    }
                } finally {
                    // The source workbook is closed in an inner finally, so it is released even
                    // when sanitizing or closing the copy fails.
                    wbObj.close();
                    wbObj = null;
                }
            }

            // Have successfully sanitize Excel file.
            // Remove file name from map since it expects to be imported. No more stale
            fileUploadedTime.remove(fileName);

            if (identifyAndAddTasks.size() > 0) {
                // save task to the database
                importTask.setRequestCount(identifyAndAddTasks.size());
                // Creation and begin times are set when the task is recorded, not when the upload
                // happened.
                importTask.setCreate_date(new Date());
                importTask.setBegin_date(new Date());
                importTask.setFileName(fileName);
                importTask.setOriginalName(originalFileName);
                importTask.setFailCount(0);
                importTask.setSuccessCount(0);
                // Each run gets a fresh per-task lock.
                importTask.setTaskLock(new ReentrantReadWriteLock());
                importTask.setOwnerId(userId);
                // Adding to the database, the list and the id map, and submitting the coordinator,
                // all happen under the write lock, so list readers see these steps as one change.
                // The id used as the map key is read only after addImportTask.
                import_task_list_rw_lock.writeLock().lock();
                try {
                    DatabaseAccess.getInstance().addImportTask(importTask);
                    import_task_list.add(importTask);
                    importTaskInfos.put(importTask.getTaskId(), importTask);
                    ImportThreadPoolTask task = new ImportThreadPoolTask(importTask, identifyAndAddTasks);
                    // submit returns at once; the coordinator runs on the task pool and waits
                    // there for the row tasks.
                    taskThreadPoolExecutor.submit(task);
                    importTask.setRunning(true);
                } finally {
                    import_task_list_rw_lock.writeLock().unlock();
                }
                // Stored after the lock is released, keyed by the task id. reImportFailedDevices
                // reads these rows back with getImportTaskDevices.
                DatabaseAccess.getInstance().saveImportTaskDevices(importTask.getTaskId(), rowDataMap);
            }

            // Purge old import tasks if necessary
            purgeOldImportTasks();

        } catch (EncryptedDocumentException e) {
            // A password that a decryptor refuses while opening the workbook is reported as a
            // password-check failure.
            throw new ConsolePasswordCheckException(ConsoleResource.getMessage("password_check_err"), ConsoleErrorCode.ERR_SEC_PASSWORD_CHECK);

        } catch (InvalidFormatException e) {
            // If the WorkBook handles some .xlsx file (possibility the file is not an Excel file)
            // close the input stream immediately and set dataStream as null
            if (dataStream != null) {
                // The stream is closed at once and set to null so the finally block does not close
                // it a second time.
                dataStream.close();
                dataStream = null;
            }
            // A file that cannot be imported is deleted right away rather than waiting for the
            // stale-upload purge.
            deleteResultFile(fileName);
            throw new ConsoleFileFormatException(ConsoleResource.getMessage("illegal_file_format"), ConsoleErrorCode.ERR_CFG_INVALID_CONFIG_FILE);

        } catch (IOException e1) {
            // Any I/O failure while reading or rewriting the workbook becomes a generic
            // configuration I/O error.
            throw new ConsoleIoException(ConsoleResource.getMessage("io_exception"), ConsoleErrorCode.ERR_CFG_IO_CONFIG_FILE);

        } catch (IllegalArgumentException e2) {
            // if password is incorrect, IllegalArgumentException is thrown
            if (e2.getMessage().contains("neither an OLE2 stream, nor an OOXML stream")) {
                // For a stream that is neither format: without a password it is a format error and
                // the file is deleted; with a password it is treated as a wrong password. Any
                // other IllegalArgumentException is also reported as a password failure.
                if ((password == null) || password.isEmpty()) {
                    // If the WorkBook handles some .xlsx file (possibility the file is not an Excel file)
                    // close the input stream immediately and set dataStream as null
                    if (dataStream != null) {
                        dataStream.close();
                        dataStream = null;
                    }
                    deleteResultFile(fileName);
                    throw new ConsoleFileFormatException(ConsoleResource.getMessage("illegal_file_format"),
                            ConsoleErrorCode.ERR_CFG_INVALID_CONFIG_FILE);
                } else {
                    throw new ConsolePasswordCheckException(ConsoleResource.getMessage("password_check_err"),
                            ConsoleErrorCode.ERR_SEC_PASSWORD_CHECK);
                }
            } else {
                throw new ConsolePasswordCheckException(ConsoleResource.getMessage("password_check_err"),
                        ConsoleErrorCode.ERR_SEC_PASSWORD_CHECK);
            }

        } catch (Exception e3) {
            // Other failures, including database and license errors raised in the try, are
            // rethrown wrapped in RuntimeException.
            throw new RuntimeException(e3);
        } finally {
            // Closes whichever stream dataStream refers to last: the file, the decrypted stream or
            // the reopened file.
            if (dataStream != null) {
                dataStream.close();
            }
        }
    }

    /**
     * Purge old finished import tasks so that no more than MAX_IMPORT_DEVICE_TASKS remain,
     * removing their database records and result files at the same time.
     */
    private void purgeOldImportTasks() {
        // Reads the limit from configuration each time. Example: with a limit of 50 and 53 tasks,
        // the list is sorted oldest first and up to three of the oldest tasks that are not running
        // are deleted. Running tasks are passed over, so the list can stay above the limit.
        int maxImportTasks = Integer.parseInt(Configuration.getProperty(InternalProperty.MAX_IMPORT_DEVICE_TASKS.name()));
        import_task_list_rw_lock.writeLock().lock();
        try {
            if (import_task_list.size() > maxImportTasks) {
                // Orders by begin date. Equal dates, or a missing date on either side, fall back
                // to task id order, so the order is always defined.
                import_task_list.sort(new Comparator<ImportTaskInfo>() {
                    @Override
                    public int compare(ImportTaskInfo o1, ImportTaskInfo o2) {
                        Date d1 = o1.getBegin_date();
                        Date d2 = o2.getBegin_date();
                        if (d1 == null || d2 == null) {
                            return Integer.compare(o1.getTaskId(), o2.getTaskId());
                        }
                        if (d1.equals(d2)) {
                            return Integer.compare(o1.getTaskId(), o2.getTaskId());
                        }
                        return d1.compareTo(d2);
                    }
                });
                Iterator<ImportTaskInfo> itr = import_task_list.iterator();
                while (itr.hasNext()) {
                    // The size is checked before each step, so deletion stops as soon as the list
                    // is back at the limit.
                    if (import_task_list.size() <= maxImportTasks) {
                        break;
                    }
                    ImportTaskInfo task = itr.next();
                    if (!task.isRunning()) {
                        // The database row is deleted before the file and the list entry. A
                        // database failure ends the whole purge through the catch below, leaving
                        // the remaining tasks untouched.
                        DatabaseAccess.getInstance().deleteImportTask(task.getTaskId());
                        AppLogger.info(String.format("device import task %d has removed from database", task.getTaskId()));
                        deleteResultFile(task.getFileName());
                        AppLogger.info(String.format("result file %s for device import task %d has removed from database",
                                task.getFileName(), task.getTaskId()));
                        itr.remove();
                    }
                }
                AppLogger.info(String.format("%d device import tasks remain after purging old tasks", import_task_list.size()));
            }
        } catch (ConsoleDbException e) {
            AppLogger.error("Error in purge old import tasks, " + e.getMessage(), e);
        } finally {
            import_task_list_rw_lock.writeLock().unlock();
        }
    }

    /**
     * Detects the file type with a buffered, mark-capable stream. It then passes the configured
     * row limit to a streaming reader that matches the type, without building a full workbook. The
     * password goes to both steps so encrypted files are counted too.
     */
    private void checkImportFileSize(String fileName, String password)
            throws FileNotFoundException, IOException, OpenXML4JException, SAXException, ParserConfigurationException,
            ConsolePasswordCheckException, GeneralSecurityException {

        String filePath = directoryName + fileName;
        ExcelFileType fileType = ExcelFileType.NONE;
        try (FileInputStream is = new FileInputStream(filePath); BufferedInputStream bis = new BufferedInputStream(is)) {
            fileType = detectFileType(bis, password);
        }

        // The limit comes from configuration on every call; a missing or non-numeric value fails
        // in parseInt.
        int maxImportRows = Integer.parseInt(Configuration.getProperty(InternalProperty.MAX_IMPORT_FILE_ROWS.name()));

        try {
            switch (fileType) {
            case XSSF:
                new XSSFEventUserModel().processAllSheets(filePath, password, maxImportRows);
                break;
            case HSSF:
                new HSSFEventUserModel(maxImportRows).processAllSheets(filePath, password);
                break;
            // encrypted package that could not be decrypted with the given password
            case OLE2_ENCRYPTED:
                throw new ConsolePasswordCheckException(ConsoleResource.getMessage("password_check_err"),
                        ConsoleErrorCode.ERR_SEC_PASSWORD_CHECK);
            default:
                // Content of unknown type raises RuntimeException. It is not caught in
                // beginImportCore and leaves that method unwrapped.
                throw new RuntimeException("Unsupported filetype");
            }
        }
        catch (EncryptedDocumentException e) {
            throw new ConsolePasswordCheckException(ConsoleResource.getMessage("password_check_err"), ConsoleErrorCode.ERR_SEC_PASSWORD_CHECK);
        }
    }

    /**
     * Create a sanitized copy of the workbook by recreating the style and cell data text.
     * Styles are cached so that each source style is cloned only once.
     *
     * @param wb the workbook to copy
     * @return the sanitized copy
     * @throws IOException if the new workbook cannot be created
     */
    private Workbook sanitizeWorkbook(Workbook wb) throws IOException {
        // The copy is created in the same format as the source, binary or XML, so the stored file
        // keeps its extension's format.
        Workbook sanitateWb = WorkbookFactory.create(wb instanceof XSSFWorkbook);
        // Keyed by the source style object, so cells sharing a style share one cloned style in the
        // copy and the style count does not grow per cell.
        HashMap<CellStyle, CellStyle> styleMap = new HashMap<CellStyle, CellStyle>();
        for (int sheetIndex = 0; sheetIndex < wb.getNumberOfSheets(); sheetIndex++) {
            Sheet sheet = wb.getSheetAt(sheetIndex);
            Sheet sanitateSheet = sanitateWb.createSheet(sheet.getSheetName());
            // Rows are recreated at their original indices and empty rows are skipped, so row
            // numbers recorded during parsing stay valid in the copy. Only cell values and styles
            // are copied.
            for (int rowIndex = sheet.getFirstRowNum(); rowIndex <= sheet.getLastRowNum(); rowIndex++) {
                Row row = sheet.getRow(rowIndex);
                if ((row == null) || (row.getPhysicalNumberOfCells() == 0)) {
                    continue;
                }
                Row sanitateRow = sanitateSheet.createRow(rowIndex);
                for (Cell cell : row) {
                    try {
                        CellStyle cellStyle = styleMap.get(cell.getCellStyle());
                        if (cellStyle == null) {
                            cellStyle = sanitateWb.createCellStyle();
                            cellStyle.cloneStyleFrom(cell.getCellStyle());
                            styleMap.put(cell.getCellStyle(), cellStyle);
                        }
                        // The new cell keeps the source cell's type. Formula, error and blank
                        // cells fall to the default branch and get no value copied.
                        Cell sanitateCell = sanitateRow.createCell(cell.getColumnIndex(), cell.getCellType());
                        sanitateCell.setCellStyle(cellStyle);
                        try {
                            switch (cell.getCellType()) {
                            case BOOLEAN:
                                sanitateCell.setCellValue(cell.getBooleanCellValue());
                                break;
                            case NUMERIC:
                                sanitateCell.setCellValue(cell.getNumericCellValue());
                                break;
                            case STRING:
                                sanitateCell.setCellValue(cell.getStringCellValue());
                                break;
                            default:
                                break;
                            }
                        } catch (Exception e1) {
                            try {
                                sanitateCell.setCellValue(cell.getStringCellValue());
                            } catch (Exception e) {
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
        return sanitateWb;
    }

    /**
     * The role match ignores case. If two administrators share a name, the later one wins. A
     * failure to list users is logged and gives an empty map, so provisioning-user cells are then
     * ignored.
     */
    protected Map<String, Integer> buildUserList() {
        Map<String, Integer> userMap = new HashMap<>();
        try {
            UserInfo[] users = UserMgmtHandler.getUsers();
            for (UserInfo user : users) {
                if ("Administrator".compareToIgnoreCase(user.getRole()) == 0) {
                    userMap.put(user.getName(), user.getId());
                }
            }
        } catch (Exception e) {
            AppLogger.warn(e);
        }
        return userMap;
    }

    /**
     * Runs every row saved for the task again, not only the ones that failed, through a new
     * coordinator. The task takes the caller as its new owner. The failure count is reset and the
     * old success count is kept as originSuccessCount, so the retry progress formula counts only
     * this run. Every failure, including a missing or running task, is rethrown wrapped in
     * RuntimeException.
     */
    public synchronized void reImportFailedDevices(int userId, int taskId, int currentUserId)
            throws ConsoleInvalidLicenseException, ConsoleStubException {
        try {
            ArrayList<IdentifyAndAddTask> identifyAndAddTasks = new ArrayList<>();
            ImportTaskInfo importTask = getImportTask(taskId);
            if (importTask == null) {
                throw new ConsoleIllegalArgumentException("",
                        ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE,
                        ConsoleErrorCode.ERR_IMPORT_NO_TASK_ID);
            }
            // The running check is repeated under the write lock before submitting, so the earlier
            // check here only fails fast.
            if (importTask.isRunning()) {
                throw new ConsoleNotSupportedException("", ConsoleErrorCode.ERR_IMPORT_TASK_IS_RUNNING);
            }
            // Rows come from the database, not the spreadsheet. The saved ImportExcelData still
            // points at the sheet, row and result columns of the stored file.
            Map<RowData, ImportExcelData> rowDataMap = DatabaseAccess.getInstance().getImportTaskDevices(taskId);
            // The weight unit is read again at retry time, so a change made since the first run
            // applies to this run.
            boolean weightInLb = "1".equals(DataAccessUtil.getWeightUnitConf());
            for (Map.Entry<RowData, ImportExcelData> entry : rowDataMap.entrySet()) {
                RowData rowData = entry.getKey();
                ImportExcelData excelData = entry.getValue();
                identifyAndAddTasks.add(new IdentifyAndAddTask(rowData, excelData, importTask, userId, weightInLb, importTask.isCpuTelemetryCap(), currentUserId));
            }
            if (identifyAndAddTasks.size() > 0) {
                importTask.setRequestCount(identifyAndAddTasks.size());
                importTask.setFailCount(0);
                importTask.setOriginSuccessCount(importTask.getSuccessCount());
                importTask.setTaskLock(new ReentrantReadWriteLock());
                importTask.setOwnerId(userId);
                importTask.setRetry(true);
                importTask.setCancelled(false);
                import_task_list_rw_lock.writeLock().lock();
                try {
                    // Rechecked while holding the write lock, so a task marked running between the
                    // first check and here is not started twice.
                    if (importTask.isRunning()) {
                        throw new ConsoleNotSupportedException("", ConsoleErrorCode.ERR_IMPORT_TASK_IS_RUNNING);
                    }
                    // The begin date is reset so elapsed time in getImportTaskList counts from
                    // this run.
                    importTask.setBegin_date(new Date());
                    taskThreadPoolExecutor.submit(new ImportThreadPoolTask(importTask, identifyAndAddTasks));
                    importTask.setRunning(true);
                } finally {
                    import_task_list_rw_lock.writeLock().unlock();
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Example: dc "DC1", room "R1", row "A", rack "K2" and type "Server" give true. Type
     * "Unmanaged server" gives false, because the check lower-cases the type and looks for
     * "unmanaged". Any empty location field also gives false.
     */
    private static boolean isManagedNode(RowData rowData) {
        // Return true if mandatory fields are not blank and device type is not unmanaged
        return (rowData.getDc() != null) && !rowData.getDc().isEmpty() && (rowData.getRoom() != null)
                && !rowData.getRoom().isEmpty() && (rowData.getRow() != null) && !rowData.getRow().isEmpty()
                && (rowData.getRack() != null) && !rowData.getRack().isEmpty() && rowData.getType() != null
                && !rowData.getType().toLowerCase(Locale.US).contains("unmanaged");
    }

    /**
     * Builds one RowData from a data row using the column indices found in the header. It reads
     * credentials from the row or from overrideCredentials. After copying the credential cells it
     * empties them in the source row. It returns null only when exactly one of name and type is
     * blank.
     */
    private static RowData parseRowData(SheetData sheetData, Row row, boolean hasOverrideCredentials,
                                        Map<String, String> overrideCredentials, Map<String, Integer> userMap) {
        // Skip rows where exactly one of the name and type columns is blank
        boolean emptyName = false;
        // A cell counts as blank when it is missing, has BLANK type or yields no string, such as a
        // formula or error cell.
        boolean emptyType = false;
        Cell nameCell = row.getCell(sheetData.getNameColumnIndex());
        if (nameCell == null || nameCell.getCellType() == CellType.BLANK) {
            emptyName = true;
        } else if (getCleanStringCellValue(row, sheetData.getNameColumnIndex()) == null) {
            emptyName = true;
        }
        Cell typeCell = row.getCell(sheetData.getTypeColumnIndex());
        if (typeCell == null || typeCell.getCellType() == CellType.BLANK) {
            emptyType = true;
        } else if (getCleanStringCellValue(row, sheetData.getTypeColumnIndex()) == null) {
            emptyType = true;
        }

        // Only a row with exactly one of name and type blank is rejected. A row with both blank
        // still yields a RowData whose name and type are null.
        if ((emptyName && !emptyType) || (!emptyName && emptyType)) {
            return null;
        }

        RowData rowData = new RowData();
        rowData.setName(getCleanStringCellValue(row, sheetData.getNameColumnIndex()));

        String type = getCleanStringCellValue(row, sheetData.getTypeColumnIndex());
        rowData.setType(type);

        rowData.setAddress(getCleanStringCellValue(row, sheetData.getAddressColumnIndex()));

        // Override credentials replace the sheet's credential columns. SNMPv3 rows (type matched
        // ignoring case) use the SNMP user and passwords, while other rows use the protocol user
        // and password. A missing map key gives an empty string.
        if (hasOverrideCredentials) {
            // SNMPv3 credential (username & password) are different than agent level credential
            if ("SNMPv3".equalsIgnoreCase(type)) {
                rowData.setUsername(overrideCredentials.getOrDefault("snmpUser", ""));
                rowData.setPassword(overrideCredentials.getOrDefault("snmpAuthPwd", ""));
                rowData.setSnmpEncryptionPassword(overrideCredentials.getOrDefault("snmpEncryptPwd", ""));
            } else {
                rowData.setUsername(overrideCredentials.getOrDefault("protocolUserName", ""));
                rowData.setPassword(overrideCredentials.getOrDefault("protocolPassword", ""));
                rowData.setSnmpEncryptionPassword(
                        getStringCellValue(row, sheetData.getSnmpEncryptionPasswordColumnIndex()));
            }

            // Only a type exactly equal to "IPMI" takes the override key; any other type keeps the
            // sheet's KEY column.
            if ("IPMI".equals(type)) {
                rowData.setKey(overrideCredentials.getOrDefault("ipmiKey", ""));
            } else {
                rowData.setKey(getCleanStringCellValue(row, sheetData.getKeyColumnIndex()));
            }
        } else {
            // Without overrides every credential comes from its own column, and a missing column
            // gives null.
            rowData.setUsername(getCleanStringCellValue(row, sheetData.getUsernameColumnIndex()));
            rowData.setPassword(getStringCellValue(row, sheetData.getPasswordColumnIndex()));
            rowData.setKey(getCleanStringCellValue(row, sheetData.getKeyColumnIndex()));
            rowData.setSnmpEncryptionPassword(getStringCellValue(row, sheetData.getSnmpEncryptionPasswordColumnIndex()));
        }

        rowData.setPath(getStringCellValue(row, sheetData.getPathColumnIndex()));
        // Numeric columns go through getNumericCellValue, which drops the fraction: a cell holding
        // 12.7 is stored as "12".
        rowData.setDeratedPower(getNumericCellValue(row, sheetData.getDeratedPowerColumnIndex()));
        rowData.setSnmpCommunityString(getCleanStringCellValue(row, sheetData.getSnmpCommunityStringColumnIndex()));
        rowData.setSnmpAuthenticationProtocol(
                getStringCellValue(row, sheetData.getSnmpAuthenticationProtocolColumnIndex()));
        rowData.setSnmpEncryptionProtocol(getStringCellValue(row, sheetData.getSnmpEncryptionProtocolColumnIndex()));
        rowData.setHttpsPort(getNumericCellValue(row, sheetData.getHttpsPortColumnIndex()));
        rowData.setSshPort(getNumericCellValue(row, sheetData.getSshPortColumnIndex()));
        rowData.setOsSshPort(getNumericCellValue(row, sheetData.getOsSshPortColumnIndex()));
        rowData.setDistinguishedName(getCleanStringCellValue(row, sheetData.getDistinguishedNameColumnIndex()));

        // Leave authenticateEntity unset if the column is empty
        if (!isCellBlank(row, sheetData.getAuthenticateEntityColumnIndex())) {
            rowData.setAuthenticateEntity(getBooleanCellValue(row, sheetData.getAuthenticateEntityColumnIndex()));
        }

        rowData.setRack(getCleanStringCellValue(row, sheetData.getRackColumnIndex()));
        rowData.setRow(getCleanStringCellValue(row, sheetData.getRowColumnIndex()));
        rowData.setRoom(getCleanStringCellValue(row, sheetData.getRoomColumnIndex()));
        rowData.setDc(getCleanStringCellValue(row, sheetData.getDcColumnIndex()));

        // Size and grid position keep their fraction as decimal text, for example 2 becomes "2.0".
        rowData.setSize(getDoubleCellValue(row, sheetData.getSizeColumnIndex()));
        rowData.setLocation(getNumericCellValue(row, sheetData.getLocationColumnIndex()));
        rowData.setTypicalPower(getNumericCellValue(row, sheetData.getTypicalPowerColumnIndex()));
        rowData.setIdlePower(getNumericCellValue(row, sheetData.getIdlePowerColumnIndex()));
        rowData.setPeakPower(getNumericCellValue(row, sheetData.getPeakPowerColumnIndex()));
        rowData.setModel(getCleanStringCellValue(row, sheetData.getModelColumnIndex()));
        rowData.setEnclosure(getCleanStringCellValue(row, sheetData.getEnclosureComlumnIndex()));
        rowData.setOstype(getCleanStringCellValue(row, sheetData.getOsTypeColumnIndex()));
        rowData.setOsaddress(getCleanStringCellValue(row, sheetData.getOsAddressColumnIndex()));
        rowData.setOsusername(getCleanStringCellValue(row, sheetData.getOsUserNameColumnIndex()));
        rowData.setOspassword(getStringCellValue(row, sheetData.getOsPasswordColumnIndex()));
        rowData.setRackCapacity(getCleanStringCellValue(row, sheetData.getRackCapacityColumnIndex()));
        rowData.setRackPowerCapacity(getCleanStringCellValue(row, sheetData.getRackPowerCapacityColumnIndex()));
        rowData.setDcPowerCapacity(getCleanStringCellValue(row, sheetData.getDcPowerCapacityColumnIndex()));
        rowData.setRoomPowerCapacity(getCleanStringCellValue(row, sheetData.getRoomPowerCapacityColumnIndex()));
        rowData.setRowPowerCapacity(getCleanStringCellValue(row, sheetData.getRowPowerCapacityColumnIndex()));
        rowData.setGridRow(getDoubleCellValue(row, sheetData.getGridRowColumnIndex()));
        rowData.setGridColumn(getDoubleCellValue(row, sheetData.getGridColColumnIndex()));
        rowData.setRackDir(getNumericCellValue(row, sheetData.getRackDirColumnIndex()));

        rowData.setNamePlatePower(getNumericCellValue(row, sheetData.getNamePlatePowerColumnIndex()));
        rowData.setReportIntletTemp(getStringCellValue(row, sheetData.getReportInletTemperatureIndex()));
        rowData.setDescription(getCleanStringCellValue(row, sheetData.getDescriptionIndex()));
        rowData.setCabinetPduPowerCapacity(
                getCleanStringCellValue(row, sheetData.getCabinetPduPowerCapacityColumnIndex()));
        rowData.setWidth(getCleanStringCellValue(row, sheetData.getWidthColumnIndex()));
        rowData.setHeight(getCleanStringCellValue(row, sheetData.getHeightColumnIndex()));
        rowData.setStartX(getCleanStringCellValue(row, sheetData.getStartXColumnIndex()));
        rowData.setStartY(getCleanStringCellValue(row, sheetData.getStartYColumnIndex()));
        rowData.setBirthday(getCleanStringCellValue(row, sheetData.getBirthdayColumnIndex()));
        rowData.setLogicalGroup(getCleanStringCellValue(row, sheetData.getLogicalGroupIndex()));
        rowData.setCustomConsoleURL(getCleanStringCellValue(row, sheetData.getCustomConsoleURLIndex()));

        rowData.setEpr(getCleanStringCellValue(row, sheetData.getEprColumnIndex()));

        rowData.setWeightKg(getCleanStringCellValue(row, sheetData.getWeightKgColumnIndex()));
        rowData.setRackWeightCapacityKg(getCleanStringCellValue(row, sheetData.getRackWeightCapacityKgColumnIndex()));
        rowData.setRackMiscWeightKg(getCleanStringCellValue(row, sheetData.getRackMiscWeightKgColumnIndex()));
        rowData.setRackWeightKg(getCleanStringCellValue(row, sheetData.getRackWeightKgColumnIndex()));
        rowData.setRowWeightCapacityKg(getCleanStringCellValue(row, sheetData.getRowWeightCapacityKgColumnIndex()));

        rowData.setWeightLb(getCleanStringCellValue(row, sheetData.getWeightLbColumnIndex()));
        rowData.setRackWeightCapacityLb(getCleanStringCellValue(row, sheetData.getRackWeightCapacityLbColumnIndex()));
        rowData.setRackMiscWeightLb(getCleanStringCellValue(row, sheetData.getRackMiscWeightLbColumnIndex()));
        rowData.setRackWeightLb(getCleanStringCellValue(row, sheetData.getRackWeightLbColumnIndex()));
        rowData.setRowWeightCapacityLb(getCleanStringCellValue(row, sheetData.getRowWeightCapacityLbColumnIndex()));

        rowData.setPlatformId(getCleanStringCellValue(row, sheetData.getPlatformIdColumnIndex()));
        rowData.setElectricityRate(getCleanStringCellValue(row, sheetData.getElectricityRateColumnIndex()));
        rowData.setElectricityRate(getCleanStringCellValue(row, sheetData.getElectricityRateColumnIndex()));
        rowData.setSlotOrder(getCleanStringCellValue(row, sheetData.getSlotOrderColumnIndex()));

        // The name must match an administrator's name exactly. Unknown or blank names leave the
        // provisioning user unset rather than failing the row.
        String pvUserName = getCleanStringCellValue(row, sheetData.getProvisioningUserColumnIndex());
        if (pvUserName != null && !pvUserName.isBlank()) {
            Integer pvUserId = userMap.get(pvUserName);
            if (pvUserId != null) {
                rowData.setProvisioningUser(pvUserId);
            }
        }


        rowData.setInbandRestPort(getCleanStringCellValue(row, sheetData.getInbandRestPortColumnIndex()));
        rowData.setInbandRestUsername(getCleanStringCellValue(row, sheetData.getInbandRestUsernameColumnIndex()));
        rowData.setInbandRestPassword(getCleanStringCellValue(row, sheetData.getInbandRestPasswordColumnIndex()));
        rowData.setVendor(getCleanStringCellValue(row, sheetData.getVendorColumnIndex()));
        rowData.setOffline(getCleanStringCellValue(row, sheetData.getOfflineColumnIndex()));

        // parse custom fields
        setCustomAttributes(row, rowData, sheetData);

        // Clear credentials
        clearStringCellValue(row, sheetData.getPasswordColumnIndex());
        // The credential cells are emptied only after all values are read. The cleared row is the
        // one later copied into the file on disk, so the stored file keeps no passwords, keys or
        // user names. Missing columns and missing cells are left alone.
        clearStringCellValue(row, sheetData.getSnmpCommunityStringColumnIndex());
        clearStringCellValue(row, sheetData.getSnmpEncryptionPasswordColumnIndex());
        clearStringCellValue(row, sheetData.getKeyColumnIndex());
        clearStringCellValue(row, sheetData.getUsernameColumnIndex());
        clearStringCellValue(row, sheetData.getOsPasswordColumnIndex());
        clearStringCellValue(row, sheetData.getOsUserNameColumnIndex());
        clearStringCellValue(row, sheetData.getInbandRestUsernameColumnIndex());
        clearStringCellValue(row, sheetData.getInbandRestPasswordColumnIndex());

        return rowData;
    }

    /**
     * Reads each custom attribute column found in the header into a map keyed by attribute id.
     * Blank or unparseable values are left out, so only filled cells become attributes. The map
     * always replaces the RowData's attributes, even when it is empty.
     */
    private static void setCustomAttributes(Row row, RowData rowData, SheetData sheetData) {
        // This local map holds the columns matched for this sheet and hides the static list of
        // defined attributes.
        Hashtable<CustomAttributeDef, Integer> customFields = sheetData.getCustomFieldIndex();
        Map<Integer, Object> customAttrs = new HashMap<>();
        for (Map.Entry<CustomAttributeDef, Integer> field : customFields.entrySet()) {
            switch (field.getKey().getType()) {
            case Text:
                String textValue = getCleanStringCellValue(row, field.getValue());
                if (textValue != null && !textValue.trim().isEmpty()) {
                    customAttrs.put(field.getKey().getId(), textValue);
                }
                break;
            // A numeric cell counts only when it is date formatted; a plain number in a date
            // column is ignored. Text must be in yyyy-MM-dd form. Either way hours, minutes and
            // seconds are set to zero.
            case Date:
                int fieldIndex = field.getValue();
                Cell cell = row.getCell(fieldIndex);
                if (cell != null && cell.getCellType() == CellType.NUMERIC) {
                    if (HSSFDateUtil.isCellDateFormatted(cell)) {
                        Date dateValue = cell.getDateCellValue();
                        dateValue.setHours(0);
                        dateValue.setMinutes(0);
                        dateValue.setSeconds(0);
                        customAttrs.put(field.getKey().getId(), dateValue);
                    }
                } else if (cell != null && cell.getCellType() == CellType.STRING) {
                    textValue = getCleanStringCellValue(row, field.getValue());
                    if (textValue != null && !textValue.trim().isEmpty()) {
                        // A pattern such as "2024/01/05" fails to parse; the warning is logged and
                        // the attribute is left out.
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                        try {
                            Date dateValue = dateFormat.parse(textValue);
                            dateValue.setHours(0);
                            dateValue.setMinutes(0);
                            dateValue.setSeconds(0);
                            customAttrs.put(field.getKey().getId(), dateValue);
                        } catch (ParseException e) {
                            AppLogger.warn("import date format exception:" + e.getMessage());
                        }
                    }
                }
            break;
            case Number:

                textValue = getCleanStringCellValue(row, field.getValue());
                try {
                    if (textValue != null && !textValue.trim().isEmpty()) {
                    // Example: "3.5" has its dot at index 1, so it is stored as the double 3.5.
                    // "42" is stored as the int 42. ".5" has its dot at index 0 and goes to
                    // parseInt, which fails, so it is logged and left out. A numeric cell of 42.0
                    // arrives as "42" and becomes an int.
                    if (textValue.indexOf(".") > 0) {
                        double dValue = Double.parseDouble(textValue);
                        customAttrs.put(field.getKey().getId(), dValue);
                    } else {
                        int intValue = Integer.parseInt(textValue);
                        customAttrs.put(field.getKey().getId(), intValue);
                    }
                    }
                } catch (NumberFormatException e) {
                    AppLogger.warn("import double format exception:" + e.getMessage());
                }
                break;
            default:
                // only number, text and date types are supported
                break;

            }
        }
        rowData.setCustomAttrs(customAttrs);
    }

    /**
     * Blanks an existing cell with an empty string; a missing cell is not created and a missing
     * column is ignored.
     */
    private static void clearStringCellValue(Row row, int columnIndex) {
        if (columnIndex == -1) {
            return;
        }

        Cell cell = row.getCell(columnIndex);
        if (cell != null) {
            cell.setCellValue("");
        }
    }

    /**
     * This function is to get a string value from a row.
     * Calling getStringCellValue for a NUMERIC cell type causes IllegalStateException.
     * If cell type isn't STRING, get value by different cell type and then transform to a String.
     * @param row the Excel row
     * @param conlumnIndex the Excel's columnIndex
     * @return a String value got
     */
    private static String getCleanStringCellValue(Row row, int conlumnIndex) {
        // Returns exactly what getStringCellValue gives, null included.
        String dirtyValue = getStringCellValue(row, conlumnIndex);
        if (dirtyValue == null) {
            return null;
        }
        return dirtyValue;
    }

    /**
     * Example: boolean true gives "true", the text " ab " gives "ab", 42.0 gives "42" and 3.5
     * gives "3.5". Missing columns, missing cells, other cell types and any read failure give
     * null.
     */
    private static String getStringCellValue(Row row, int columnIndex) {
        if (columnIndex == -1) {
            return null;
        }
        try {
            if (row.getCell(columnIndex) == null) {
                return null;
            }
            switch (row.getCell(columnIndex).getCellType()) {
            case BOOLEAN:
                return new Boolean(row.getCell(columnIndex).getBooleanCellValue()).toString();
            case STRING:
                return row.getCell(columnIndex).getStringCellValue().trim();
            case NUMERIC:
                Double d = new Double(row.getCell(columnIndex).getNumericCellValue());
                // An integral value is printed without ".0", so a number typed as 8080 reads back
                // as "8080" rather than "8080.0".
                if (d.longValue() == d.doubleValue()) {
                    // integral values are returned without a decimal part
                    return new Long(d.longValue()).toString();
                }
                return d.toString();
            default:
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * check if a cell is empty or blank
     * @param row the Excel row get
     * @param columnIndex the Excel's columnIndex
     * @return true if the cell is missing or its text is blank
     */
    private static boolean isCellBlank (Row row, int columnIndex) {
        if (columnIndex <= -1) {
            return true;
        }
        try {
            if (row.getCell(columnIndex) == null) {
                return true;
            }
            String strValue = row.getCell(columnIndex).toString();
            if (strValue == null || strValue.isBlank()) {
                return true;
            }
            return false;
        } catch (Exception e) {
            System.out.println(e);
            return true;
        }
    }

    /**
     * Returns a whole number as text and drops any fraction toward zero: 8443.9 gives "8443" and
     * -1.5 gives "-1". Text cells are parsed as doubles first, so " 22 " gives "22". Text that is
     * not a number gives null. Values beyond int range saturate at the int limits in the narrowing
     * conversion.
     */
    private static String getNumericCellValue(Row row, int columnIndex) {
        if (columnIndex == -1) {
            return null;
        }
        if (columnIndex == -1) {
            return null;
        }
        try {
            if (row.getCell(columnIndex) == null) {
                return null;
            }
            if (row.getCell(columnIndex).getCellType() == CellType.NUMERIC) {
                return new Integer(new Double(row.getCell(columnIndex).getNumericCellValue()).intValue()).toString();
            } else {
                return new Integer(new Double(row.getCell(columnIndex).getStringCellValue()).intValue()).toString();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Always returns decimal text: a numeric 2 or the text "2" both give "2.0". Unparseable text
     * or a missing cell gives null.
     */
    private static String getDoubleCellValue(Row row, int columnIndex) {
        if (columnIndex == -1) {
            return null;
        }
        if (columnIndex == -1) {
            return null;
        }
        try {
            if (row.getCell(columnIndex) == null) {
                return null;
            }
            if (row.getCell(columnIndex).getCellType() == CellType.NUMERIC) {
                return new Double(row.getCell(columnIndex).getNumericCellValue()).toString();
            } else {
                return new Double(row.getCell(columnIndex).getStringCellValue()).toString();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A boolean cell gives its value. For any other cell the read throws IllegalStateException and
     * the text is tried instead: "TRUE" or "true" gives "true" and any other non-blank text gives
     * "false". Blank text, numeric cells and other failures give null.
     */
    private static String getBooleanCellValue(Row row, int columnIndex) {
        if (columnIndex == -1) {
            return null;
        }
        try {
            if (row.getCell(columnIndex) == null) {
                return null;
            }
            return Boolean.toString(row.getCell(columnIndex).getBooleanCellValue());
        } catch (IllegalStateException e1) {
            try {
                String s = row.getCell(columnIndex).getStringCellValue();
                if (s == null || s.isBlank()) {
                    return null;
                }
                return Boolean.valueOf(s).toString();

            } catch (Exception e2) {
                return null;
            }
        } catch (Exception e2) {
            return null;
        }
    }

    /**
     * Scans rows from the top. Each row gets a fresh SheetData and the full set of expected
     * headers. The first row that contains both NAME and TYPE becomes the header row, and data
     * starts on the next row. If none qualifies, null is returned. Custom attribute indices
     * recorded on a rejected row are discarded with its SheetData.
     */
    private static SheetData parseSheetData(Sheet sheet, boolean appendDeviceId) {
        Iterator<Row> it = sheet.iterator();
        while (it.hasNext()) {
            Row row = it.next();
            SheetData sheetData = new SheetData();
            EnumSet<TABLE_HEADER> expectedHeaders = EnumSet.allOf(TABLE_HEADER.class);
            Iterator<Cell> cellIterator = row.iterator();
            // Scanning stops once every standard header has been found, so cells to the right of
            // that point, including custom ones, are not looked at.
            while (cellIterator.hasNext() && !expectedHeaders.isEmpty()) {
                Cell cell = cellIterator.next();
                // Numeric, boolean and blank cells can never be headers and are skipped.
                if (cell.getCellType() != CellType.STRING) {
                    continue;
                }
                TABLE_HEADER header = null;
                try {
                    // Upper-casing uses the default locale, and a name such as "Rack Slot Order"
                    // fails valueOf and is tried as a custom attribute instead.
                    header = TABLE_HEADER.valueOf(cell.getStringCellValue().trim().toUpperCase());
                } catch (Exception e) {
                    // check whether it is a custom column header
                    setCustomFieldIndex(cell, sheetData);
                    continue;
                }

                if (expectedHeaders.contains(header)) {
                    switch (header) {
                    case NAME:
                        sheetData.setNameColumnIndex(cell.getColumnIndex());
                        break;
                    case TYPE:
                        sheetData.setTypeColumnIndex(cell.getColumnIndex());
                        break;
                    case ADDRESS:
                        sheetData.setAddressColumnIndex(cell.getColumnIndex());
                        break;
                    case USERNAME:
                        sheetData.setUsernameColumnIndex(cell.getColumnIndex());
                        break;
                    case PASSWORD:
                        sheetData.setPasswordColumnIndex(cell.getColumnIndex());
                        break;
                    case KEY:
                        sheetData.setKeyColumnIndex(cell.getColumnIndex());
                        break;
                    case PATH:
                        sheetData.setPathColumnIndex(cell.getColumnIndex());
                        break;
                    case DERATEDPOWER:
                        sheetData.setDeratedPowerColumnIndex(cell.getColumnIndex());
                        break;
                    case SNMPCOMMUNITYSTRING:
                        sheetData.setSnmpCommunityStringColumnIndex(cell.getColumnIndex());
                        break;
                    case SNMPENCRYPTIONPASSWORD:
                        sheetData.setSnmpEncryptionPasswordColumnIndex(cell.getColumnIndex());
                        break;
                    case SNMPAUTHENTICATIONPROTOCOL:
                        sheetData.setSnmpAuthenticationProtocolColumnIndex(cell.getColumnIndex());
                        break;
                    case SNMPENCRYPTIONPROTOCOL:
                        sheetData.setSnmpEncryptionProtocolColumnIndex(cell.getColumnIndex());
                        break;
                    case HTTPSPORT:
                        sheetData.setHttpsPortColumnIndex(cell.getColumnIndex());
                        break;
                    case SSHPORT:
                        sheetData.setSshPortColumnIndex(cell.getColumnIndex());
                        break;
                    case DISTINGUISHEDNAME:
                        sheetData.setDistinguishedNameColumnIndex(cell.getColumnIndex());
                        break;
                    case AUTHENTICATEENTITY:
                        sheetData.setAuthenticateEntityColumnIndex(cell.getColumnIndex());
                        break;
                    case RACK:
                        sheetData.setRackColumnIndex(cell.getColumnIndex());
                        break;
                    case ROW:
                        sheetData.setRowColumnIndex(cell.getColumnIndex());
                        break;
                    case ROOM:
                        sheetData.setRoomColumnIndex(cell.getColumnIndex());
                        break;
                    case DC:
                        sheetData.setDcColumnIndex(cell.getColumnIndex());
                        break;
                    case SIZE:
                        sheetData.setSizeColumnIndex(cell.getColumnIndex());
                        break;
                    case LOCATION:
                        sheetData.setLocationColumnIndex(cell.getColumnIndex());
                        break;
                    case MODEL:
                        sheetData.setModelColumnIndex(cell.getColumnIndex());
                        break;
                    case TYPICALPOWER:
                        sheetData.setTypicalPowerColumnIndex(cell.getColumnIndex());
                        break;
                    case IDLEPOWER:
                        sheetData.setIdlePowerColumnIndex(cell.getColumnIndex());
                        break;
                    case PEAKPOWER:
                        sheetData.setPeakPowerColumnIndex(cell.getColumnIndex());
                        break;
                    case RESULT:
                        sheetData.setResultColumnIndex(cell.getColumnIndex());
                        break;
                    case ENCLOSURE:
                        sheetData.setEnclosureComlumnIndex(cell.getColumnIndex());
                        break;
                    case OSTYPE:
                        sheetData.setOsTypeColumnIndex(cell.getColumnIndex());
                        break;
                    case OSADDRESS:
                        sheetData.setOsAddressColumnIndex(cell.getColumnIndex());
                        break;
                    case OSUSERNAME:
                        sheetData.setOsUserNameColumnIndex(cell.getColumnIndex());
                        break;
                    case OSPASSWORD:
                        sheetData.setOsPasswordColumnIndex(cell.getColumnIndex());
                        break;
                    case RACKCAPACITY:
                        sheetData.setRackCapacityColumnIndex(cell.getColumnIndex());
                        break;
                    case RACKPOWERCAPACITY:
                        sheetData.setRackPowerCapacityColumnIndex(cell.getColumnIndex());
                        break;
                    case OSSSHPORT:
                        sheetData.setOsSshPortColumnIndex(cell.getColumnIndex());
                        break;
                    case DCPOWERCAPACITY:
                        sheetData.setDcPowerCapacityColumnIndex(cell.getColumnIndex());
                        break;
                    case ROOMPOWERCAPACITY:
                        sheetData.setRoomPowerCapacityColumnIndex(cell.getColumnIndex());
                        break;
                    case ROWPOWERCAPACITY:
                        sheetData.setRowPowerCapacityColumnIndex(cell.getColumnIndex());
                        break;
                    case GRIDY:
                        sheetData.setGridRowColumnIndex(cell.getColumnIndex());
                        break;
                    case GRIDX:
                        sheetData.setGridColColumnIndex(cell.getColumnIndex());
                        break;
                    case RACKDIRECTION:
                        sheetData.setRackDirColumnIndex(cell.getColumnIndex());
                        break;
                    case NAMEPLATEPOWER:
                        sheetData.setNamePlatePowerColumnIndex(cell.getColumnIndex());
                        break;
                    case REPORTINLETTEMP:
                        sheetData.setReportInletTemperatureIndex(cell.getColumnIndex());
                        break;
                    case PDUMACADDRESS:
                        sheetData.setPduMacAddressIndex(cell.getColumnIndex());
                        break;
                    case DESCRIPTION:
                        sheetData.setDescriptionIndex(cell.getColumnIndex());
                        break;
                    case CABINETPDUPOWERCAPACITY:
                        sheetData.setCabinetPduPowerCapacityColumnIndex(cell.getColumnIndex());
                        break;
                    case WIDTH:
                        sheetData.setWidthColumnIndex(cell.getColumnIndex());
                        break;
                    case HEIGHT:
                        sheetData.setHeightColumnIndex(cell.getColumnIndex());
                        break;
                    case START_X:
                        sheetData.setStartXColumnIndex(cell.getColumnIndex());
                        break;
                    case START_Y:
                        sheetData.setStartYColumnIndex(cell.getColumnIndex());
                        break;
                    case BIRTHDAY:
                        sheetData.setBirthdayColumnIndex(cell.getColumnIndex());
                        break;
                    case GROUP:
                        sheetData.setLogicalGroupIndex(cell.getColumnIndex());
                        break;
                    case CUSTOM_MGMTCONSOLEURL:
                        sheetData.setCustomConsoleURLIndex(cell.getColumnIndex());
                        break;
                    case EPR:
                        sheetData.setEprColumnIndex(cell.getColumnIndex());
                        break;
                    case RACKMISCWEIGHT_KG:
                        sheetData.setRackMiscWeightKgColumnIndex(cell.getColumnIndex());
                        break;
                    case RACKMISCWEIGHT_LB:
                        sheetData.setRackMiscWeightLbColumnIndex(cell.getColumnIndex());
                        break;
                    case RACKWEIGHTCAPACITY_KG:
                        sheetData.setRackWeightCapacityKgColumnIndex(cell.getColumnIndex());
                        break;
                    case RACKWEIGHTCAPACITY_LB:
                        sheetData.setRackWeightCapacityLbColumnIndex(cell.getColumnIndex());
                        break;
                    case RACKWEIGHT_KG:
                        sheetData.setRackWeightKgColumnIndex(cell.getColumnIndex());
                        break;
                    case RACKWEIGHT_LB:
                        sheetData.setRackWeightLbColumnIndex(cell.getColumnIndex());
                        break;
                    case ROWWEIGHTCAPACITY_KG:
                        sheetData.setRowWeightCapacityKgColumnIndex(cell.getColumnIndex());
                        break;
                    case ROWWEIGHTCAPACITY_LB:
                        sheetData.setRowWeightCapacityLbColumnIndex(cell.getColumnIndex());
                        break;
                    case WEIGHT_KG:
                        sheetData.setWeightKgColumnIndex(cell.getColumnIndex());
                        break;
                    case WEIGHT_LB:
                        sheetData.setWeightLbColumnIndex(cell.getColumnIndex());
                        break;
                    case PLATFORM_ID:
                        sheetData.setPlatformIdColumnIndex(cell.getColumnIndex());
                        break;
                    case DC_ELECTRICITY_RATE:
                        sheetData.setElectricityRateColumnIndex(cell.getColumnIndex());
                        break;
                    case PROVISIONING_USER:
                        sheetData.setProvisioningUserColumnIndex(cell.getColumnIndex());
                        break;
                    case INBANDRESTPORT:
                        sheetData.setInbandRestPortColumnIndex(cell.getColumnIndex());
                        break;
                    case INBANDRESTUSERNAME:
                        sheetData.setInbandRestUsernameColumnIndex(cell.getColumnIndex());
                        break;
                    case INBANDRESTPASSWORD:
                        sheetData.setInbandRestPasswordColumnIndex(cell.getColumnIndex());
                        break;
                    case VENDOR:
                        sheetData.setVendorColumnIndex(cell.getColumnIndex());
                        break;
                    case OFFLINE:
                        sheetData.setOfflineColumnIndex(cell.getColumnIndex());
                        break;
                    case RACK_SLOT_ORDER:
                        sheetData.setSlotOrderColumnIndex(cell.getColumnIndex());
                        break;
                    default:
                        break;
                    }
                    // Removing the header means a second column with the same name in this row is
                    // ignored, so the leftmost column wins.
                    expectedHeaders.remove(header);
                }
            }
            // Both mandatory headers present makes this the header row, whatever other columns are
            // missing; absent columns keep their default indices.
            if (!expectedHeaders.contains(TABLE_HEADER.NAME) && !expectedHeaders.contains(TABLE_HEADER.TYPE)) {
                // Without a RESULT column, new header cells are added after the last cell.
                // getLastCellNum is one past the last index, so for columns A to E the result goes
                // in F, the error message in G and, when asked for, the device id in H. These
                // cells go into the source workbook and are copied into the stored file.
                if (sheetData.getResultColumnIndex() == -1) {
                    int lastCellNum = row.getLastCellNum();
                    Cell resultCell = row.createCell(lastCellNum);
                    resultCell.setCellValue("result");
                    sheetData.setResultColumnIndex(resultCell.getColumnIndex());

                    Cell detailMsgCell = row.createCell(lastCellNum + 1);
                    detailMsgCell.setCellValue("Error Message");
                    sheetData.setErrorMsgColumnIndex(detailMsgCell.getColumnIndex());
                    if (appendDeviceId) {
                        Cell deviceIdCell = row.createCell(lastCellNum + 2);
                        deviceIdCell.setCellValue("device id");
                        sheetData.setDeviceIdColumnIndex(deviceIdCell.getColumnIndex());
                    }

                }
                // return when header is found
                sheetData.setFirstDataRowNumber(row.getRowNum() + 1);
                // The first data row is the one after the header, so any rows above the header are
                // never read as data.
                return sheetData;
            }
        }
        // No header row in this sheet
        return null;
    }

    /**
     * Example: "Owner*" loses its last "*" and matches any defined attribute named "owner",
     * ignoring case. "Owner" without the suffix matches only a built-in attribute. It returns true
     * on the first match and records that column for the attribute.
     */
    public static boolean setCustomFieldIndex(Cell cell, SheetData sheetData) {

        // Relies on customFields having been filled by beginImportCore before header parsing.
        String headerName = cell.getStringCellValue().trim();
        if (headerName == null) {
            return false;
        }

        if (headerName.endsWith(customFieldSuffix)) {
            String realHeader = headerName.substring(0, headerName.lastIndexOf(customFieldSuffix));
            for (CustomAttributeDef customField : customFields) {
                if (customField.getName().equalsIgnoreCase(realHeader)) {
                    sheetData.addCustomFieldIndex(customField, cell.getColumnIndex());
                    return true;
                }
            }
        } else {
            // only support for predefined fields
            for (CustomAttributeDef customField : customFields) {
                if (customField.getName().equalsIgnoreCase(headerName) && customField.isBuildIn()) {
                    sheetData.addCustomFieldIndex(customField, cell.getColumnIndex());
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Launch importer
     */
    public synchronized void launch() throws ConsoleDbException, ConsoleSecurityException {
        AppLogger.info("Launching importer...");

        threadPoolExecutor = ConsoleThreadPoolExecutor.newFixedShrinkableThreadPool(IMPORT_EXECUTION_THREAD_POOL_SIZE,
                THREAD_POOL_TIMEOUT);
        taskThreadPoolExecutor = ConsoleThreadPoolExecutor.newFixedShrinkableThreadPool(IMPORT_TASK_THREAD_POOL_SIZE,
                THREAD_POOL_TIMEOUT);

        // get import task list
        import_task_list_rw_lock.writeLock().lock();
        try {
            // The loaded list replaces the current list object while the write lock is held.
            import_task_list = DatabaseAccess.getInstance().getImportTaskInfo();
            for (ImportTaskInfo task : import_task_list) {
                task.setProgress(100);
                task.setRunning(false);
            }
        } finally {
            import_task_list_rw_lock.writeLock().unlock();
        }

        AppLogger.info("Importer launched.");
    }

    /**
     * Shut down the import thread pools and clear the in-memory task list
     */
    public synchronized void close() {
        AppLogger.info("Closing importer...");

        if (threadPoolExecutor != null) {
            threadPoolExecutor.shutdown();
            try {
                threadPoolExecutor.awaitTermination(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
            threadPoolExecutor.shutdownNow();
            threadPoolExecutor = null;
        }

        if (taskThreadPoolExecutor != null) {
            taskThreadPoolExecutor.shutdown();
            try {
                taskThreadPoolExecutor.awaitTermination(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
            taskThreadPoolExecutor.shutdownNow();
            taskThreadPoolExecutor = null;
        }

        // only clear the in-memory task list; the database records are kept
        if (instance != null) {
            instance.import_task_list_rw_lock.writeLock().lock();
            try {
                instance.import_task_list.clear();
            } finally {
                instance.import_task_list_rw_lock.writeLock().unlock();
            }
        }
        AppLogger.info("Importer closed.");
    }

    /**
     * export result file and send to user
     * @param os the output stream to write the result file to
     * @param userId
     * @param taskId
     */
    public synchronized void getResultFile(OutputStream os, int userId, int taskId) {
        ImportTaskInfo taskInfo = getImportTask(userId, taskId);
        FileInputStream is = null;

        if (taskInfo == null) {
            try {
                os.close();
            } catch (IOException e1) {
                AppLogger.warn(e1);
            }
            return;
        }

        try {
            // Open an file input stream
            is = new FileInputStream(directoryName + taskInfo.getFileName());

            byte[] buf = new byte[8192];
            int len = 0;
            // Copies in 8 KB chunks until end of file.
            while ((len = is.read(buf)) != -1) {
                os.write(buf, 0, len);
            }
        } catch (Exception e) {
            try {
                os.write("Download import result data failed with exception, please check log for more information."
                        .getBytes());
            } catch (IOException e1) {
            }
        } finally { // Close the input stream and the response output stream anyway
            try {
                os.close();
            } catch (IOException e1) {
            }
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e1) {
            }
        }
    }

    /**
     * Delete a result file after downloading it or if it's stale or otherwise not used
     * @param fileName name of file in saved dir
     */
    public static synchronized void deleteResultFile(String fileName) {
        try {
            if (!isInDataDirectory(fileName)) {
                return;
            }

            // Use to remove the downloaded result file
            // Use to remove unwanted file even though we fail to parse the uploaded file
            File file = new File(directoryName + fileName);
            file.delete();

        } catch (Exception e) {
        }
    }

    /**
     * Compares canonical paths, so "." and ".." parts and symbolic links are resolved first.
     * Example: "abc.xls" is accepted, "../abc.xls" resolves outside and is refused, and ""
     * resolves to the directory itself and is refused. Null names and resolution failures are
     * refused.
     */
    private static boolean isInDataDirectory(String fileName) {
        if (fileName == null) {
            return false;
        }
        try {
            File base = new File(directoryName).getCanonicalFile();
            File target = new File(directoryName + fileName).getCanonicalFile();
            return target.toPath().startsWith(base.toPath()) && !target.equals(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Moves a newly added device under the enclosure named in its row. It looks only among
     * enclosures of the device's current physical parent. It takes the first one whose connector
     * name contains one of a fixed set of fragments and whose name equals the given text exactly.
     * A missing id or name, a parent of 0, or no match leaves the device where it is. Errors are
     * logged and not rethrown.
     */
    private static void processEnclosureInfo(int id, String enclosure) {
        try {
            if (id == -1 || enclosure == null || enclosure.isEmpty()) {
                return;
            }

            int enclosureId = -1;
            int parent = DcmStub.getPhysicalParent(id);
            if (parent == 0) {
                return;
            }

            int[] ret = DcmStub.enumerateEntities(parent, EntityType.ENCLOSURE);
            for (int i : ret) {
                String connector = DcmStub.getEntityProperty(i, EntityProperty.CONNECTOR_NAME);
                if ((connector != null) && (connector.contains("dell")
                        || connector.contains("hp")
                        || connector.contains("DummyEnclosure")
                        || connector.contains("ibm")
                        || connector.contains("snmpPlugin")
                        || connector.contains("sshPlugin")
                        || connector.contains("redfishPlugin")
                        || connector.contains("lenovoFPCPlugin")
                        || connector.contains("supermicroCMMPlugin")
                        || connector.contains("Ipmi20Plugin"))) {
                    if (DcmStub.getEntityProperty(i, EntityProperty.NAME).equals(enclosure)) {
                        enclosureId = i;
                        break;
                    }
                }
            }

            // The device is detached from its parent only for a positive parent id, and is then
            // attached to the matching enclosure.
            if (enclosureId != -1) {
                if (parent > 0) {
                    DcmStub.disassociateEntity(parent, id);
                }
                DcmStub.associateEntity(enclosureId, id);

                // Online this chassis since the blade is onlined
                DcModel.onlineChassisForBlade(id);
            }
        } catch (Exception e) {
            AppLogger.error(e.getMessage());
        }

    }
}
