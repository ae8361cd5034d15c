/*
 * Request for details of one firmware version, identified by firmware name, server model and
 * entity id, plus a followDcSelection flag that the constructor sets to false. Only the three
 * string getters carry the AntiXSSIt annotation.
 */
package com.intel.console.server.bean.coolingAnalysis;

import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.infrastructure.security.AntiXSSIt;

public class GetAnomalyVersionDetailRequest extends BaseBean{

	private static final long serialVersionUID = -6312447070843340627L;
	private String firmwareName;
	private String serverModel;
	/**
	 * Kept as a String; nothing in this class parses it into a number.
	 */
	private String entityId;
	private boolean followDcSelection;


	public GetAnomalyVersionDetailRequest(){
		followDcSelection = false;
	}

	@AntiXSSIt
	public String getFirmwareName() {
		return firmwareName;
	}

	public void setFirmwareName(String firmwareName) {
		this.firmwareName = firmwareName;
	}

	@AntiXSSIt
	public String getServerModel() {
		return serverModel;
	}

	public void setServerModel(String serverModel) {
		this.serverModel = serverModel;
	}

	@AntiXSSIt
	public String getEntityId() {
		return entityId;
	}

	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}

	public boolean isFollowDcSelection() {
		return followDcSelection;
	}

	public void setFollowDcSelection(boolean followDcSelection) {
		this.followDcSelection = followDcSelection;
	}

}
