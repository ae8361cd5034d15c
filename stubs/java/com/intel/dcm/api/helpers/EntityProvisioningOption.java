// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.api.helpers;

import com.intel.dcm.api.constants.ProvisionOption;
import java.io.Serializable;

public class EntityProvisioningOption implements Serializable {
	private static final long serialVersionUID = 1L;
	private int entityId;
	private ProvisionOption option;

	public EntityProvisioningOption() {}
	public int getEntityId() { return entityId; }
	public ProvisionOption getOption() { return option; }
	public void setEntityId(int entityId) { this.entityId = entityId; }
	public void setOption(ProvisionOption option) { this.option = option; }
}
