/*
 * A search request against one custom attribute. It holds the attribute id, type and value
 * strings, an operator, and a date range whose two ends each have a selected flag. The fields are
 * only stored; the value is not parsed and the range is not checked here.
 */
package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.infrastructure.security.AntiXSSIt;
import java.util.Date;

public class DeviceCustomSearchReq extends BaseBean {
	private static final long serialVersionUID = -4962200280081779375L;
	private int attrId;
	private String type;
	private String value;
	private String selectedOperator;
	/**
	 * Start and end can hold dates while their flags are false, because nothing ties a date to its
	 * flag. Both flags start false.
	 */
	private Date start;
	private Date end;
	private boolean startSelected;
	private boolean endSelected;

	public int getAttrId() {
		return attrId;
	}
	public void setAttrId(int attrId) {
		this.attrId = attrId;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	@AntiXSSIt
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	public String getSelectedOperator() {
		return selectedOperator;
	}
	public void setSelectedOperator(String selectedOperator) {
		this.selectedOperator = selectedOperator;
	}
	public Date getStart() {
		return start;
	}
	public void setStart(Date start) {
		this.start = start;
	}
	public Date getEnd() {
		return end;
	}
	public void setEnd(Date end) {
		this.end = end;
	}
	public boolean isStartSelected() {
		return startSelected;
	}
	public void setStartSelected(boolean startSelected) {
		this.startSelected = startSelected;
	}
	public boolean isEndSelected() {
		return endSelected;
	}
	public void setEndSelected(boolean endSelected) {
		this.endSelected = endSelected;
	}
}
