/*
 * Answers a group list request with one Group array, stored and returned by reference, so null or
 * an empty array passes through unchanged.
 */
package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;

public class GroupListResponse extends BaseBean {
    
    private static final long serialVersionUID = -1622561291309782803L;
    
    private Group[] groupList;
    
    /**
     * @return the groupList
     */
    public Group[] getGroupList() {
        return groupList;
    }
    
    /**
     * @param groupList the groupList to set
     */
    public void setGroupList(Group[] groupList) {
        this.groupList = groupList;
    }
}
