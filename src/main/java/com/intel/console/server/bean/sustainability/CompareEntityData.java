/*
 * Names one entity by id and name together with a time range string, as an item to compare.
 */
package com.intel.console.server.bean.sustainability;

import com.intel.console.server.bean.BaseBean;

public class CompareEntityData extends BaseBean {

    private static final long serialVersionUID = 4893768351639183964L;

    /**
     * These fields are package-private, so classes in this package can read and write them without
     * the accessors.
     */
    int entityId;

    String entityName;

    String timeRange;

    public int getEntityId() {
        return entityId;
    }

    public void setEntityId(int entityId) {
        this.entityId = entityId;
    }

    public String getTimeRange() {
        return timeRange;
    }

    public void setTimeRange(String timeRange) {
        this.timeRange = timeRange;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

}
