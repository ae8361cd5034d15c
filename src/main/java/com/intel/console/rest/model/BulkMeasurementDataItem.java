/*
 * Pairs one entity id with its array of PtData points. The array is stored and returned by
 * reference, so a caller's later changes show up here.
 */
package com.intel.console.rest.model;

public class BulkMeasurementDataItem {
    private int entityId;
    private PtData[] dataList;

    public BulkMeasurementDataItem(int entityId, PtData[] dataList) {
        this.entityId = entityId;
        this.dataList = dataList;
    }

    public PtData[] getDataList() {
        return dataList;
    }

    public void setDataList(PtData[] dataList) {
        this.dataList = dataList;
    }

    public int getEntityId() {
        return entityId;
    }

    public void setEntityId(int entityId) {
        this.entityId = entityId;
    }
}
