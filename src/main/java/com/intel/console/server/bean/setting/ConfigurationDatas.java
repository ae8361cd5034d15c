/*
 * Wraps an array of PropertyBean entries with a currentUser flag, filled either through the
 * two-argument constructor or through the no-arg constructor and setters. currentUser starts
 * false.
 */
package com.intel.console.server.bean.setting;

import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.bean.PropertyBean;

import java.util.Arrays;

public class ConfigurationDatas extends BaseBean
{
	private static final long serialVersionUID = 1L;
	private PropertyBean[] datas;
	private boolean currentUser = false;

	public ConfigurationDatas()
	{

	}

	public ConfigurationDatas(PropertyBean[] datas, boolean currentUser)
	{
		super();
		// Keeps the caller's array itself, so later changes to it show through getDatas.
		this.datas = datas;
		this.currentUser = currentUser;
	}

	@Override
	public String toString()
	{
		// Arrays.toString prints the elements one by one and gives "null" for a null array instead
		// of throwing.
		return "ConfigurationDatas [datas=" + Arrays.toString(datas) + ", currentUser=" + currentUser + "]";
	}

	/**
	 * @return the datas
	 */
	public PropertyBean[] getDatas()
	{
		return datas;
	}

	/**
	 * @param datas the datas to set
	 */
	public void setDatas(PropertyBean[] datas)
	{
		this.datas = datas;
	}

	/**
	 * @return the currentUser
	 */
	public boolean isCurrentUser()
	{
		return currentUser;
	}

	/**
	 * @param currentUser the currentUser to set
	 */
	public void setCurrentUser(boolean currentUser)
	{
		this.currentUser = currentUser;
	}
}
