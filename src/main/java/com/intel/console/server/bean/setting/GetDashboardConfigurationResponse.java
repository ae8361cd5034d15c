/*
 * Response bean carrying dashboard component configurations, datacenter entity details and a
 * selected entity id. All three fields are public, so they can be read or written directly as well
 * as through the accessors.
 */
package com.intel.console.server.bean.setting;

import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.bean.misc.DashboardConfigurationData;
import com.intel.dcm.api.helpers.EntityDetailedInfo;

public class GetDashboardConfigurationResponse extends BaseBean
{
	private static final long serialVersionUID = -2104845779640836845L;

	public DashboardConfigurationData[] getComponents()
	{
		return components;
	}

	public void setComponents(DashboardConfigurationData[] components)
	{
		this.components = components;
	}

	public DashboardConfigurationData[] components;
	public EntityDetailedInfo[] datacenters;

	public EntityDetailedInfo[] getDatacenters()
	{
		return datacenters;
	}

	public void setDatacenters(EntityDetailedInfo[] datacenters)
	{
		this.datacenters = datacenters;
	}

	public int getSelectedEntityId()
	{
		return selectedEntityId;
	}

	public void setSelectedEntityId(int selectedEntityId)
	{
		this.selectedEntityId = selectedEntityId;
	}

	/**
	 * Declared after its accessors; it defaults to 0 when never set.
	 */
	public int selectedEntityId;
}
