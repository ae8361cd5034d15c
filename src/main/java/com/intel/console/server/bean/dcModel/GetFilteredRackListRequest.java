package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;

/**
 * Request bean carrying a row id and an entity id; both default to 0 when not set.
 */
public class GetFilteredRackListRequest extends BaseBean {

    private static final long serialVersionUID = -6090201533620572223L;
    private int rowId;
    private int entityId;
    
    /**
     * @return the rowId
     */
    public int getRowId() {
        return rowId;
    }
    
    /**
     * @param rowId the rowId to set
     */
    public void setRowId(int rowId) {
        this.rowId = rowId;
    }
    
    /**
     * @return the entityId
     */
    public int getEntityId() {
        return entityId;
    }
    
    /**
     * @param entityId the entityId to set
     */
    public void setEntityId(int entityId) {
        this.entityId = entityId;
    }
    

}
