/*
 * Summary of data from begin to end, with one integer value and per-server and per-enclosure
 * ServerPtData arrays. The dates and arrays are stored as given, and the value is not computed
 * from the arrays here.
 */
package com.intel.console.server.bean.dataAccess;

import com.intel.console.server.bean.coolingAnalysis.ServerPtData;
import java.util.Date;

public class DataSummary {
	private Date begin;
	private Date end;
	private int value;
	private ServerPtData[] serverDatas;
	private ServerPtData[] enclosureDatas;

	public Date getBegin() {
		return begin;
	}
	public void setBegin(Date begin) {
		this.begin = begin;
	}
	public Date getEnd() {
		return end;
	}
	public void setEnd(Date end) {
		this.end = end;
	}
	public int getValue() {
		return value;
	}
	public void setValue(int value) {
		this.value = value;
	}
	public ServerPtData[] getServerDatas() {
		return serverDatas;
	}
	public void setServerDatas(ServerPtData[] serverDatas) {
		this.serverDatas = serverDatas;
	}
	public ServerPtData[] getEnclosureDatas() {
		return enclosureDatas;
	}
	public void setEnclosureDatas(ServerPtData[] enclosureDatas) {
		this.enclosureDatas = enclosureDatas;
	}
}
