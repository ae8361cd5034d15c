package com.intel.console.server.bean.setting;

import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.infrastructure.security.AntiXSSIt;

public class ConfigurationData extends BaseBean
{
	/**
	 * Changing this value breaks deserialization of instances serialized with the old value.
	 */
	private static final long serialVersionUID = 267785079028856130L;
	private String name;
	private String value;
	private boolean currentUser;

	public ConfigurationData()
	{

	}

	/**
	 * currentUser stays false with this constructor.
	 */
	public ConfigurationData(String name, String value)
	{
		super();
		this.name = name;
		this.value = value;
	}

	/**
	 * The text shows name and value directly, not through the annotated getters.
	 */
	@Override
	public String toString()
	{
		return "ConfigurationData [name=" + name + ", value=" + value + ", currentUser=" + currentUser + "]";
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * @return the name
	 */
	@AntiXSSIt
	public String getName()
	{
		return name;
	}

	/**
	 * @param value
	 *            the value to set
	 */
	public void setValue(String value)
	{
		this.value = value;
	}

	/**
	 * @return the value
	 */
	@AntiXSSIt
	public String getValue()
	{
		return value;
	}

	/**
	 * @return the currentUser
	 */
	public boolean isCurrentUser()
	{
		return currentUser;
	}

	/**
	 * @param currentUser
	 *            the currentUser to set
	 */
	public void setCurrentUser(boolean currentUser)
	{
		this.currentUser = currentUser;
	}
}
