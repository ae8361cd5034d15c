/*
 * Request for event data naming an id, a single eventId, an array of ids and two flags, compressed
 * and gotoLoginPage, both false by default.
 */
package com.intel.console.server.bean.event;

import com.intel.console.server.bean.BaseBean;

public class EventDataRequest extends BaseBean {
	private static final long serialVersionUID = 2556434164224130447L;
	private int id;
	/**
	 * Starts at -1 while id starts at 0, so a request that never sets eventId carries -1.
	 */
	private int eventId = -1;
	private int[] ids;
	private boolean compressed;
	private boolean gotoLoginPage;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getEventId() {
		return eventId;
	}
	public void setEventId(int eventId) {
		this.eventId = eventId;
	}
	public int[] getIds() {
		return ids;
	}
	public void setIds(int[] ids) {
		this.ids = ids;
	}
	public boolean isCompressed() {
		return compressed;
	}
	public void setCompressed(boolean compressed) {
		this.compressed = compressed;
	}
	public boolean isGotoLoginPage() {
		return gotoLoginPage;
	}
	public void setGotoLoginPage(boolean gotoLoginPage) {
		this.gotoLoginPage = gotoLoginPage;
	}
}
