/*
 * Describes one firmware update setting by a name, a separate redfishName, and an array of
 * PropertyBean options. setOptions stores the array reference and getOptions returns that same
 * reference, so element changes made through either are seen by both.
 */
package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.bean.PropertyBean;

public class FirmwareUpdateSetting extends BaseBean {

    private static final long serialVersionUID = 2638476470050151037L;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public PropertyBean[] getOptions() {
        return options;
    }

    public void setOptions(PropertyBean[] options) {
        this.options = options;
    }

    public String getRedfishName() {
        return redfishName;
    }

    public void setRedfishName(String redfishName) {
        this.redfishName = redfishName;
    }

    private String name;
    private String redfishName;
    private PropertyBean[] options;
}
