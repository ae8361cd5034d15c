/*
 * Pairs an int id with a key text. The key is stored and returned as given, with no checks.
 */
package com.intel.console.server.bean.setting;

import com.intel.console.server.bean.BaseBean;

public class RecoveryKeyInfo extends BaseBean {
	private static final long serialVersionUID = -2736855006438254715L;

	private int id;
	private String key;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}
}
