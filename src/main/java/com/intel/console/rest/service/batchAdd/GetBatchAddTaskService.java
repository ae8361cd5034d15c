/*
 * Turns import tasks into BatchAddTaskInfo views for the REST layer. Tasks are listed, fetched by
 * id, or fetched by exact file name. Each path copies the id, creation date and progress, and
 * works out the elapsed time in seconds. Each path then calls appendImportResultDetails, which
 * opens the task's spreadsheet and reads one result row per device. The per-device outcome comes
 * from the spreadsheet, so a missing or unreadable file turns any of these calls into
 * INTERNAL_ERROR.
 */
package com.intel.console.rest.service.batchAdd;

import com.intel.console.rest.Infrastructure.ErrorCode;
import com.intel.console.rest.Infrastructure.RestException;
import com.intel.console.rest.model.BatchAddTaskInfo;
import com.intel.console.server.bean.dcModel.GeneralTaskInfo;
import com.intel.console.server.bean.dcModel.ImportTaskInfo;
import com.intel.console.server.excelimport.ExcelImporter;
import com.intel.console.server.excelimport.SheetData;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.infrastructure.AppLogger;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.springframework.stereotype.Service;

@Service
public class GetBatchAddTaskService {
	/**
	 * Only tasks whose file name contains this text are treated as batch-add tasks by the list and
	 * by the id lookup; the file-name lookup does not check it.
	 */
	private final String BATCH_ADD_TASK_FILENAME_SUFFIX = "-restful-internal.xlsx";
	public List<BatchAddTaskInfo> getAllBatchAddTask() {
		List<BatchAddTaskInfo> batchAddTasks = new ArrayList<>();
		List<GeneralTaskInfo> importTasks = new ArrayList<>();
		try{
			importTasks = ExcelImporter.getInstance().getImportTaskList(-1);
			// Tasks with no file name, or without the suffix anywhere in it, are dropped before
			// the views are built.
			importTasks.removeIf(n -> n.getFileName() == null || !n.getFileName().contains(BATCH_ADD_TASK_FILENAME_SUFFIX));
		}catch (ConsoleDbException|ConsoleSecurityException e){
			throw new RestException(ErrorCode.INTERNAL_ERROR);
		}
		for(GeneralTaskInfo generalTaskInfo:importTasks){
			BatchAddTaskInfo batchAddTaskInfo = new BatchAddTaskInfo();
			batchAddTaskInfo.setTaskId(generalTaskInfo.getTaskId());
			batchAddTaskInfo.setCreateDate(generalTaskInfo.getCreate_date());
			batchAddTaskInfo.setProgress(generalTaskInfo.getProgress());
			// Each date is cut to whole seconds before subtracting. For example, a create time of
			// 10 000 ms and an end time of 15 500 ms give 15 − 10 = 5 seconds. An unfinished task,
			// or a finished one with no end date, is measured against the current time instead.
			if(generalTaskInfo.getProgress() == 100 && generalTaskInfo.getEnd_date() != null){
				batchAddTaskInfo.setEndDate(generalTaskInfo.getEnd_date());
				batchAddTaskInfo.setTimeElapsed((generalTaskInfo.getEnd_date().getTime() / 1000) - (generalTaskInfo.getCreate_date().getTime() / 1000));
			}else {
				batchAddTaskInfo.setTimeElapsed((new Date().getTime() / 1000) - (generalTaskInfo.getCreate_date().getTime() / 1000));
			}
			// The view is added before its results are filled in. The list holds the same object,
			// so the results still show, but a failure while reading any one spreadsheet aborts
			// the whole listing.
			batchAddTasks.add(batchAddTaskInfo);
			appendImportResultDetails(batchAddTaskInfo, generalTaskInfo);
		}
		return batchAddTasks;
	}

	public BatchAddTaskInfo getBatchAddTask(Integer batchAddTaskId) {
		ImportTaskInfo importTask = null;
		try{
			importTask = ExcelImporter.getInstance().getImportTask(batchAddTaskId);
		}catch (ConsoleDbException|ConsoleSecurityException e){
			throw new RestException(ErrorCode.INTERNAL_ERROR);
		}
		// The suffix rule is applied here too, so an id that belongs to an import without the
		// suffix answers TARGET_NOT_EXISTED.
		if(importTask == null || importTask.getFileName() == null || !importTask.getFileName().contains(BATCH_ADD_TASK_FILENAME_SUFFIX)){
			throw new RestException(ErrorCode.TARGET_NOT_EXISTED);
		}
		BatchAddTaskInfo batchAddTask = new BatchAddTaskInfo();
		batchAddTask.setTaskId(importTask.getTaskId());
		batchAddTask.setCreateDate(importTask.getCreate_date());
		batchAddTask.setProgress(importTask.getProgress());
		if(batchAddTask.getProgress() == 100 && importTask.getEnd_date() != null){
			batchAddTask.setEndDate(importTask.getEnd_date());
			batchAddTask.setTimeElapsed((importTask.getEnd_date().getTime() / 1000) - (importTask.getCreate_date().getTime() / 1000));
		}else {
			batchAddTask.setTimeElapsed((new Date().getTime() / 1000) - (importTask.getCreate_date().getTime() / 1000));
		}
		// The ImportTaskInfo is wrapped in a GeneralTaskInfo so the shared result reader can take
		// it.
		appendImportResultDetails(batchAddTask, new GeneralTaskInfo(importTask));
		return batchAddTask;
	}

	/**
	 * Matches the file name exactly, ignoring case, and the first match in list order wins.
	 */
	public static BatchAddTaskInfo getBatchAddTask(String importTaskFileName){
		GeneralTaskInfo importTask = null;
		try{
			List<GeneralTaskInfo> importTaskList = ExcelImporter.getInstance().getImportTaskList(-1);
			if(importTaskList != null){
				for(GeneralTaskInfo task:importTaskList){
					if(task.getFileName() != null && task.getFileName().equalsIgnoreCase(importTaskFileName)){
						importTask = task;
						break;
					}
				}
			}
		}catch (ConsoleDbException|ConsoleSecurityException e){
			throw new RestException(ErrorCode.INTERNAL_ERROR);
		}
		if(importTask == null){
			throw new RestException(ErrorCode.TARGET_NOT_EXISTED);
		}
		BatchAddTaskInfo batchAddTask = new BatchAddTaskInfo();
		batchAddTask.setTaskId(importTask.getTaskId());
		batchAddTask.setCreateDate(importTask.getCreate_date());
		batchAddTask.setProgress(importTask.getProgress());
		if(importTask.getProgress() == 100 && importTask.getEnd_date() != null){
			batchAddTask.setEndDate(importTask.getEnd_date());
			batchAddTask.setTimeElapsed((importTask.getEnd_date().getTime() / 1000) - (importTask.getCreate_date().getTime() / 1000));
		}else {
			batchAddTask.setTimeElapsed((new Date().getTime() / 1000) - (importTask.getCreate_date().getTime() / 1000));
		}
		appendImportResultDetails(batchAddTask, importTask);
		return batchAddTask;
	}

	/**
	 * Replaces the view's results with one ResultInfo per non-empty data row, gathered across
	 * every sheet of the task's spreadsheet.
	 */
	private static void appendImportResultDetails(BatchAddTaskInfo batchAddTask, GeneralTaskInfo generalTaskInfo){
		List<BatchAddTaskInfo.ResultInfo> devices = new ArrayList<>();
		InputStream dataStream = null;
		Workbook wb = null;
		try{
			// Any failure to open or parse the file is logged and raised as INTERNAL_ERROR, so the
			// loop below always has a workbook.
			dataStream = new FileInputStream(ExcelImporter.directoryName + generalTaskInfo.getFileName());
			wb = WorkbookFactory.create(dataStream);
		}catch (Exception e){
			AppLogger.error("Failed to get details of imported devices.", e);
			throw new RestException(ErrorCode.INTERNAL_ERROR, "failed to get details of imported devices");
		}
		finally {
			// WorkbookFactory.create has already read the data by this point, so closing the
			// stream here does not affect the sheets used below.
			if(dataStream != null){
				try{
					dataStream.close();
				}catch (IOException e){
					AppLogger.error(e);
				}
			}
		}

		for (int index = 0; index < wb.getNumberOfSheets(); index++) {
			Sheet sheet = wb.getSheetAt(index);
			SheetData sheetData = new SheetData();
			Iterator<Row> iterator = sheet.iterator();
			// The first row is taken as the header. Its text cells are matched to the column
			// names, ignoring case, and give each field its column index; cells that are not text
			// are skipped.
			if(iterator.hasNext()){
				Row row = iterator.next();
				Iterator<Cell> cellIterator = row.iterator();
				while(cellIterator.hasNext()){
					Cell cell = cellIterator.next();
					if(cell.getCellType() == CellType.STRING){
						if(cell.getStringCellValue().equalsIgnoreCase("NAME")){
							sheetData.setNameColumnIndex(cell.getColumnIndex());
						}else if(cell.getStringCellValue().equalsIgnoreCase("ADDRESS")){
							sheetData.setAddressColumnIndex(cell.getColumnIndex());
						}else if(cell.getStringCellValue().equalsIgnoreCase("RESULT")){
							sheetData.setResultColumnIndex(cell.getColumnIndex());
						}else if(cell.getStringCellValue().equalsIgnoreCase("ERROR MESSAGE")){
							sheetData.setErrorMsgColumnIndex(cell.getColumnIndex());
						}else if(cell.getStringCellValue().equalsIgnoreCase("DEVICE ID")){
							sheetData.setDeviceIdColumnIndex(cell.getColumnIndex());
						}
					}
				}
				// Data starts on the row right after the header, wherever the header lies.
				sheetData.setFirstDataRowNumber(row.getRowNum() + 1);
			}
			for (int rowNumber = sheetData.getFirstDataRowNumber(); rowNumber <= sheet.getLastRowNum(); rowNumber++) {
				Row row = sheet.getRow(rowNumber);
				// Rows that are missing or have no cells are skipped, so gaps in the sheet add no
				// entries.
				if (row != null && row.getPhysicalNumberOfCells() != 0){
					BatchAddTaskInfo.ResultInfo deviceInfo = new BatchAddTaskInfo.ResultInfo();
					// The device id is read only when the column was found (index 0 or above) and
					// the cell exists; the numeric value is cut to an int, so 42.0 becomes 42.
					deviceInfo.setDeviceId(sheetData.getDeviceIdColumnIndex() >= 0 && row.getCell(sheetData.getDeviceIdColumnIndex()) != null
							? Integer.valueOf((int) row.getCell(sheetData.getDeviceIdColumnIndex()).getNumericCellValue()) : null);
					deviceInfo.setName(row.getCell(sheetData.getNameColumnIndex()) == null ? ""
							: row.getCell(sheetData.getNameColumnIndex()).getStringCellValue());
					deviceInfo.setAddress(row.getCell(sheetData.getAddressColumnIndex()) == null ? ""
							: row.getCell(sheetData.getAddressColumnIndex()).getStringCellValue());
					deviceInfo.setResult(row.getCell(sheetData.getResultColumnIndex()) == null ? ""
							: row.getCell(sheetData.getResultColumnIndex()).getStringCellValue());
					// Once the task has finished, any result other than "OK" (ignoring case),
					// including an empty one, is reported as "Failed". While the task is still
					// running, the raw text is kept as it is.
					if(batchAddTask.getProgress() == 100 && !deviceInfo.getResult().equalsIgnoreCase("OK")){
						deviceInfo.setResult("Failed");
					}
					deviceInfo.setFailedMsg(row.getCell(sheetData.getErrorMsgColumnIndex()) == null ? ""
							: row.getCell(sheetData.getErrorMsgColumnIndex()).getStringCellValue());
					devices.add(deviceInfo);
				}
			}
		}
		// The collected list replaces any results already on the view.
		batchAddTask.setResults(devices);
	}

}
