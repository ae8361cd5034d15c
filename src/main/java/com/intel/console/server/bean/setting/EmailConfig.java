/*
 * Holds one email grouping and formatting setting, whose defaults the constructor sets and callers
 * can override through setters. ownerId comes from EmailUtil.defualtOwnerId, and groupBy is kept
 * as a string, not as the EmailGroupBy enum.
 */
package com.intel.console.server.bean.setting;

import com.intel.console.server.event.emailGroup.EmailGroupBy;
import com.intel.console.server.event.emailGroup.EmailUtil;

public class EmailConfig
{
	private int idGroupConfig;
	private int ownerId;
	private boolean enabledGroup;
	private String groupBy;
	private long groupWait;
	private long repeatInterval;
	private boolean enabledFormat;
	private String emailFormat;

	/**
	 * A template with ${...} placeholders; the constructor does not copy it into emailFormat,
	 * which stays null until setEmailFormat is called.
	 */
	public static final String defaultEmailFormat = "[DCM] ${timestamp}: ${entity_name} (${severity}) - ${event_type}";

	public EmailConfig()
	{
		// idGroupConfig starts at -1, groupWait at 300 and repeatInterval at 24.
		idGroupConfig = -1;
		ownerId = EmailUtil.defualtOwnerId;
		enabledGroup = false;
		// Enum.name() returns the constant's declared name, so groupBy starts as the string
		// "Event_Type".
		groupBy = EmailGroupBy.Event_Type.name();
		groupWait = 300;
		repeatInterval = 24;
		enabledFormat = false;
	}

	public int getIdGroupConfig()
	{
		return idGroupConfig;
	}

	public void setIdGroupConfig(int idGroupConfig)
	{
		this.idGroupConfig = idGroupConfig;
	}

	public int getOwnerId()
	{
		return ownerId;
	}

	public void setOwnerId(int ownerId)
	{
		this.ownerId = ownerId;
	}

	public boolean isEnabledGroup()
	{
		return enabledGroup;
	}

	public void setEnabledGroup(boolean enabledGroup)
	{
		this.enabledGroup = enabledGroup;
	}

	public String getGroupBy()
	{
		return groupBy;
	}

	public void setGroupBy(String groupBy)
	{
		// Accepts any string; nothing here checks that it names an EmailGroupBy constant.
		this.groupBy = groupBy;
	}

	public long getGroupWait()
	{
		return groupWait;
	}

	public void setGroupWait(long groupWait)
	{
		this.groupWait = groupWait;
	}

	public long getRepeatInterval()
	{
		return this.repeatInterval;
	}

	public void setRepeatInterval(long repeatInterval)
	{
		this.repeatInterval = repeatInterval;
	}

	public boolean isEnabledFormat()
	{
		return enabledFormat;
	}

	public void setEnabledFormat(boolean enabledFormat)
	{
		this.enabledFormat = enabledFormat;
	}

	public String getEmailFormat()
	{
		return emailFormat;
	}

	public void setEmailFormat(String emailFormat)
	{
		this.emailFormat = emailFormat;
	}
}
