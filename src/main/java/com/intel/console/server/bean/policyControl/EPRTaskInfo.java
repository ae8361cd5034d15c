/*
 * Bean pairing an entity name and a start time with an entity id, serialized under a fixed
 * serialVersionUID and held in arrays by EPRTaskList.
 */
package com.intel.console.server.bean.policyControl;

import com.intel.console.server.bean.BaseBean;

import java.util.Date;

public class EPRTaskInfo extends BaseBean implements Cloneable {

	private static final long serialVersionUID = -7003905447090471478L;
    private String entityName;
    private Date startTime;
    private int entityId;

    public EPRTaskInfo() {
    }

    /**
     * Sets only the name and start time, so entityId stays 0 until setEntityId is called. The Date
     * is stored as passed, so later changes to that object show through getStartTime.
     */
    public EPRTaskInfo(String entityName, Date startTime) {
        this.entityName = entityName;
        this.startTime = startTime;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public int getEntityId() {
        return entityId;
    }

    public void setEntityId(int entityId) {
        this.entityId = entityId;
    }
}
