package com.intel.console.server.excelimport;

/**
 * Mapping between excel column with data model.
 */
public class ImportExcelData {
    // the index of the sheet for whose data is imported
    private int sheetIndex = -1;
    // the index of the start row in the sheet
    private int rowIndex = -1;
    // optional, the index of the column that stores the result of the import
    private int resultIndex = -1;
    // optional, the index of the column that stores the error message if import failed
    private int errorMsgIndex = -1;
    // optional, the index of the column that stores the device ID in Intel Console
    private int deviceIdIndex = -1;

    /**
     * Leaves every index at -1, meaning not set.
     */
    public ImportExcelData() {

    }

    /**
     * The device ID column is not taken here and stays -1.
     */
    public ImportExcelData(int sheetIndex, int rowIndex, int resultIndex, int errorMsgIndex) {
        this.sheetIndex = sheetIndex;
        this.rowIndex = rowIndex;
        this.resultIndex = resultIndex;
        this.errorMsgIndex = errorMsgIndex;
    }

    /**
     * Sets every index; pass -1 for an optional column that is not used.
     */
    public ImportExcelData(int sheetIndex, int rowIndex, int resultIndex, int errorMsgIndex, int deviceIdIndex) {
        this.sheetIndex = sheetIndex;
        this.rowIndex = rowIndex;
        this.resultIndex = resultIndex;
        this.errorMsgIndex = errorMsgIndex;
        this.deviceIdIndex = deviceIdIndex;
    }

    /**
     * -1 when no sheet has been set.
     */
    public int getSheetIndex() {
        return sheetIndex;
    }

    public void setSheetIndex(int sheetIndex) {
        this.sheetIndex = sheetIndex;
    }

    /**
     * -1 when no start row has been set.
     */
    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    /**
     * -1 means no result column is written.
     */
    public int getResultIndex() {
        return resultIndex;
    }

    public void setResultIndex(int resultIndex) {
        this.resultIndex = resultIndex;
    }

    /**
     * -1 means no error message column is written.
     */
    public int getErrorMsgIndex() {
        return errorMsgIndex;
    }

    public void setErrorMsgIndex(int errorMsgIndex) {
        this.errorMsgIndex = errorMsgIndex;
    }

    /**
     * -1 means no device ID column is written.
     */
    public int getDeviceIdIndex() {
        return deviceIdIndex;
    }

    public void setDeviceIdIndex(int deviceIdIndex) {
        this.deviceIdIndex = deviceIdIndex;
    }
}
