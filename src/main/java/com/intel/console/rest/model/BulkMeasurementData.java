/*
 * Wraps a list of per-entity measurement items. The constructor and the setter store the caller's
 * list itself, without copying it.
 */
package com.intel.console.rest.model;

import java.util.List;

public class BulkMeasurementData {
    private List<BulkMeasurementDataItem> dataList;

    public BulkMeasurementData(List<BulkMeasurementDataItem> dataList) {
        this.dataList = dataList;
    }

    public List<BulkMeasurementDataItem> getDataList() {
        return dataList;
    }

    public void setDataList(List<BulkMeasurementDataItem> dataList) {
        this.dataList = dataList;
    }
}
