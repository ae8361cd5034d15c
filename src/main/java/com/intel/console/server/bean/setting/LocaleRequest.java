/*
 * Declares no instance fields or methods; any state comes from BaseBean.
 */
package com.intel.console.server.bean.setting;

import com.intel.console.server.bean.BaseBean;

public class LocaleRequest extends BaseBean {
	private static final long serialVersionUID = -1652676815658149278L;
}
