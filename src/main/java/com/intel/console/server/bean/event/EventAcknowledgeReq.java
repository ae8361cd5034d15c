/*
 * Request to acknowledge several ids at once with one shared note; only the note getter carries
 * AntiXSSIt, and the id array is stored without copying.
 */
package com.intel.console.server.bean.event;

import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.infrastructure.security.AntiXSSIt;

public class EventAcknowledgeReq extends BaseBean {
	private static final long serialVersionUID = -2509741030221410194L;
	private int[] ids;
	private String note;

	public int[] getIds() {
		return ids;
	}
	public void setIds(int[] ids) {
		this.ids = ids;
	}
	@AntiXSSIt
	public String getNote() {
		return note;
	}
	public void setNote(String note) {
		this.note = note;
	}
}
