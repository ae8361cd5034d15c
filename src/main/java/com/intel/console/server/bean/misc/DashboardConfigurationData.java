/*
 * Declares no instance fields or methods; any state comes from BaseBean.
 */
package com.intel.console.server.bean.misc;

import com.intel.console.server.bean.BaseBean;

public class DashboardConfigurationData extends BaseBean {
	private static final long serialVersionUID = 8114614878894616849L;
}
