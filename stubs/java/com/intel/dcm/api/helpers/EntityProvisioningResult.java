// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.api.helpers;

import com.intel.dcm.api.constants.ProvisionResultCode;
import java.io.Serializable;

public class EntityProvisioningResult implements Serializable {
	private static final long serialVersionUID = 1L;
	private int entityId;
	private boolean result;
	private ProvisionResultCode resultCode;
	private String resultMsg;

	public EntityProvisioningResult(int entityId, boolean result, ProvisionResultCode resultCode) { this.entityId = entityId; this.result = result; this.resultCode = resultCode; }
	public EntityProvisioningResult(int entityId, boolean result, ProvisionResultCode resultCode, String resultMsg) {
		this.entityId = entityId;
		this.result = result;
		this.resultCode = resultCode;
		this.resultMsg = resultMsg;
	}
	public int getEntityId() { return entityId; }
	public boolean isResult() { return result; }
	public ProvisionResultCode getResultCode() { return resultCode; }
	public String getResultMsg() { return resultMsg; }
}
