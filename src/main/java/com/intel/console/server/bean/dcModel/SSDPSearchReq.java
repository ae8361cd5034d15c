package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;

/**
 * SSDPSearchReq represents a SSDP Search request from user.
 *   
 */
public class SSDPSearchReq extends BaseBean {

	/**
	 * Fixed serialization id; changing it breaks deserialization of instances written by the
	 * current class.
	 */
	private static final long serialVersionUID = -3603742727763845818L;
	
	private int taskId;
	
        /**
         * Passed through unchanged; this class applies no check to it.
         */
        private String searchContent;
        
	private String ipType;
	
	public int getTaskId() {
		return taskId;
	}
	public void setTaskId(int taskId) {
		this.taskId = taskId;
	}
        
        public String getSearchContent() {
		return searchContent;
	}
	public void setSearchContent(String searchContent) {
		this.searchContent = searchContent;
	}
	/**
	 * @return the ipType
	 */
	public String getIpType() {
		return ipType;
	}
	/**
	 * @param ipType the ipType to set
	 */
	public void setIpType(String ipType) {
		this.ipType = ipType;
	}
}
