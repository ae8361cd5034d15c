/*
 * Carries the single group type string of a group list request; the getter carries @AntiXSSIt,
 * while the setter stores the value as given.
 */
package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.infrastructure.security.AntiXSSIt;

public class GroupListRequest extends BaseBean {

    private static final long serialVersionUID = 6198865477703677540L;
    private String type;

    /**
     * @return the type
     */
    @AntiXSSIt
    public String getType() {
        return type;
    }

    /**
     * @param type
     *            the type to set
     */
    public void setType(String type) {
        this.type = type;
    }
}
