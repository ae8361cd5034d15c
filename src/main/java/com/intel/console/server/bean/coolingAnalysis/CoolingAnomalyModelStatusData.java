/*
 * Serializable bean with no fields of its own beyond what BaseBean provides.
 */
package com.intel.console.server.bean.coolingAnalysis;

import com.intel.console.server.bean.BaseBean;

public class CoolingAnomalyModelStatusData extends BaseBean {
	private static final long serialVersionUID = 8360449058066528476L;
}
