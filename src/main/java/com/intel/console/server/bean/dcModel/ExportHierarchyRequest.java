/*
 * Names a group to export by its id, plus an exportDevice flag. The two fields are independent,
 * with id defaulting to 0 and exportDevice to false until set.
 */
package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;

public class ExportHierarchyRequest extends BaseBean {

    private static final long serialVersionUID = 3504739343476105747L;

    private int id;

    /**
     * Set id of the group to export.
     * @param id group id
     */
    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return this.id;
    }

    public boolean isExportDevice() {
        return exportDevice;
    }

    public void setExportDevice(boolean exportDevice) {
        this.exportDevice = exportDevice;
    }

    private boolean exportDevice;
}
