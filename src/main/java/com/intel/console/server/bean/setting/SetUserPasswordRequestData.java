/*
 * Carries an old and a new password as plain texts. Nothing here compares them or checks their
 * form.
 */
package com.intel.console.server.bean.setting;

import com.intel.console.server.bean.BaseBean;

public class SetUserPasswordRequestData extends BaseBean {
	private static final long serialVersionUID = 4442636344935133478L;

	private String oldPwd;
	private String newPwd;

	public String getOldPwd() {
		return oldPwd;
	}

	public void setOldPwd(String oldPwd) {
		this.oldPwd = oldPwd;
	}

	public String getNewPwd() {
		return newPwd;
	}

	public void setNewPwd(String newPwd) {
		this.newPwd = newPwd;
	}
}
