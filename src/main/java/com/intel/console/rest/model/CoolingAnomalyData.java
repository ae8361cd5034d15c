/*
 * Wraps a list of CoolingAnomalyDataItem entries. The constructor and the setter keep the caller's
 * list itself, without copying it.
 */
package com.intel.console.rest.model;

import java.util.List;

public class CoolingAnomalyData {
    private List<CoolingAnomalyDataItem> content;

    public CoolingAnomalyData(List<CoolingAnomalyDataItem> content) {
        this.content = content;
    }

    public List<CoolingAnomalyDataItem> getContent() {
        return content;
    }

    public void setContent(List<CoolingAnomalyDataItem> content) {
        this.content = content;
    }
}
