package com.intel.console.server.bean.report;

import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.bean.event.EmailReceiverData;

import java.util.Arrays;
import java.util.Date;

public class Report extends BaseBean
{
	/**
	 * Changing this value breaks deserialization of instances serialized with the old value.
	 */
	private static final long serialVersionUID = -432879199556424074L;
	/**
	 * Fields are package-private, so classes in this package may read or write them without the
	 * setters.
	 */
	int id;
	String name;
	String desc;
	Date latestRunDate;
	int userId;
	String userName;
	ReportSection[] sections;
	int emailEnable;
	int smtpId;
	String receiverEmail;
	String attachment;
	// flags to schedule the report
	int scheduleType;
	Date specificTime;
	int intervalType;
	int intervalDays;
	Date startDate; // start date for interval.
	Date endDate; // end date for interval.
	EmailReceiverData smtpData;
	/**
	 * runStatus and errCode both start at 0 until a run sets them.
	 */
	int runStatus = 0;
	int errCode = 0;

	/**
	 * The text leaves out runStatus and errCode, and prints the whole smtpData through its own
	 * toString.
	 */
	@Override
	public String toString()
	{
		// Arrays.toString prints "null" for a missing sections array instead of throwing.
		return "Report [id=" + id + ", name=" + name + ", desc=" + desc + ", latestRunDate=" + latestRunDate + ", userId=" + userId
				+ ", userName=" + userName + ", sections=" + Arrays.toString(sections) + ", emailEnable=" + emailEnable + ", smtpId="
				+ smtpId + ", receiverEmail=" + receiverEmail + ", attachment=" + attachment +", scheduleType=" + scheduleType + ", specificTime=" + specificTime
				+ ", intervalType=" + intervalType + ", intervalDays=" + intervalDays + ", startDate=" + startDate + ", endDate="
				+ endDate + ", smtpData=" + smtpData + "]";
	}

	/**
	 * Only the id is set; every other field keeps its default of null or zero.
	 */
	public Report(int id)
	{
		this.id = id;
	}

	public Report()
	{
	}

	/**
	 * @return the id
	 */
	public int getId()
	{
		return id;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(int id)
	{
		this.id = id;
	}

	/**
	 * @return the name
	 */
	public String getName()
	{
		return name;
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
	 * @return the desc
	 */
	public String getDesc()
	{
		return desc;
	}

	/**
	 * @param desc
	 *            the desc to set
	 */
	public void setDesc(String desc)
	{
		this.desc = desc;
	}

	/**
	 * @return the sections
	 */
	public ReportSection[] getSections()
	{
		// Returns the stored array itself, so changes made through it alter this report.
		return sections;
	}

	/**
	 * @param sections
	 *            the sections to set
	 */
	public void setSections(ReportSection[] sections)
	{
		this.sections = sections;
	}

	public int getEmailEnable()
	{
		return emailEnable;
	}

	public void setEmailEnable(int emailEnable)
	{
		this.emailEnable = emailEnable;
	}

	public int getSmtpId()
	{
		return smtpId;
	}

	public void setSmtpId(int smtpId)
	{
		this.smtpId = smtpId;
	}

	public String getReceiverEmail()
	{
		return receiverEmail;
	}

	public void setReceiverEmail(String receiverEmail)
	{
		this.receiverEmail = receiverEmail;
	}

	/**
	 * @return the latestRunDate
	 */
	public Date getLatestRunDate()
	{
		return latestRunDate;
	}

	/**
	 * @param latestRunDate
	 *            the latestRunDate to set
	 */
	public void setLatestRunDate(Date latestRunDate)
	{
		this.latestRunDate = latestRunDate;
	}

	/**
	 * @return the userId
	 */
	public int getUserId()
	{
		return userId;
	}

	/**
	 * @param userId
	 *            the userId to set
	 */
	public void setUserId(int userId)
	{
		this.userId = userId;
	}

	/**
	 * @return the userName
	 */
	public String getUserName()
	{
		return userName;
	}

	/**
	 * @param userName
	 *            the userName to set
	 */
	public void setUserName(String userName)
	{
		this.userName = userName;
	}

	/**
	 * @return the scheduleType
	 */
	public int getScheduleType()
	{
		return scheduleType;
	}

	/**
	 * @param scheduleType
	 *            the scheduleType to set
	 */
	public void setScheduleType(int scheduleType)
	{
		this.scheduleType = scheduleType;
	}

	/**
	 * @return the specificTime
	 */
	public Date getSpecificTime()
	{
		return specificTime;
	}

	/**
	 * @param specificTime
	 *            the specificTime to set
	 */
	public void setSpecificTime(Date specificTime)
	{
		this.specificTime = specificTime;
	}

	/**
	 * @return the intervalType
	 */
	public int getIntervalType()
	{
		return intervalType;
	}

	/**
	 * @param intervalType
	 *            the intervalType to set
	 */
	public void setIntervalType(int intervalType)
	{
		this.intervalType = intervalType;
	}

	/**
	 * @return the intervalDays
	 */
	public int getIntervalDays()
	{
		return intervalDays;
	}

	/**
	 * @param intervalDays
	 *            the intervalDays to set
	 */
	public void setIntervalDays(int intervalDays)
	{
		this.intervalDays = intervalDays;
	}

	/**
	 * @return the startDate
	 */
	public Date getStartDate()
	{
		return startDate;
	}

	/**
	 * @param startDate
	 *            the startDate to set
	 */
	public void setStartDate(Date startDate)
	{
		this.startDate = startDate;
	}

	/**
	 * @return the endDate
	 */
	public Date getEndDate()
	{
		return endDate;
	}

	/**
	 * @param endDate
	 *            the endDate to set
	 */
	public void setEndDate(Date endDate)
	{
		this.endDate = endDate;
	}

	/**
	 * @return the smtpData
	 */
	public EmailReceiverData getSmtpData()
	{
		return smtpData;
	}

	/**
	 * @param smtpData
	 *            the smtpData to set
	 */
	public void setSmtpData(EmailReceiverData smtpData)
	{
		this.smtpData = smtpData;
	}

	/**
	 * @return the runStatus
	 */
	public int getRunStatus()
	{
		return runStatus;
	}

	/**
	 * @param runStatus
	 *            the runStatus to set
	 */
	public void setRunStatus(int runStatus)
	{
		this.runStatus = runStatus;
	}

	public int getErrCode()
	{
		return errCode;
	}

	public void setErrCode(int errCode)
	{
		this.errCode = errCode;
	}

	/**
	 * @return the attachment
	 */
	public String getAttachment()
	{
		return attachment;
	}

	/**
	 * @param attachment the attachment to set
	 */
	public void setAttachment(String attachment)
	{
		this.attachment = attachment;
	}
}
