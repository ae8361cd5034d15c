/*
 * Describes one report section: id, name, desc, the owning userId and userName, a parentId and
 * positionIndex, a template and paras text, an entityPath of strings and a fanFailureStatus int.
 * All fields have plain getters and setters.
 */
package com.intel.console.server.bean.report;

import com.intel.console.server.bean.BaseBean;

public class ReportSection extends BaseBean {
	private static final long serialVersionUID = -4160033064392394749L;

	private int id;
	private String name;
	private String desc;
	private int userId;
	private String userName;
	private int parentId;
	private int positionIndex;
	private String template;
	private String paras;
	/**
	 * Strings here, unlike the Integer entity path in PolicyData. The array is stored and returned
	 * by reference.
	 */
	private String[] entityPath;
	private int fanFailureStatus;

	/**
	 * An explicit no-argument constructor is needed because the int constructor below would
	 * otherwise remove Java's implicit one.
	 */
	public ReportSection() {
	}

	/**
	 * Sets only the id. Every other field keeps its default: null for the texts and the path, and
	 * 0 for the ints.
	 */
	public ReportSection(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public int getParentId() {
		return parentId;
	}

	public void setParentId(int parentId) {
		this.parentId = parentId;
	}

	public int getPositionIndex() {
		return positionIndex;
	}

	public void setPositionIndex(int positionIndex) {
		this.positionIndex = positionIndex;
	}

	public String getTemplate() {
		return template;
	}

	public void setTemplate(String template) {
		this.template = template;
	}

	public String getParas() {
		return paras;
	}

	public void setParas(String paras) {
		this.paras = paras;
	}

	public String[] getEntityPath() {
		return entityPath;
	}

	public void setEntityPath(String[] entityPath) {
		this.entityPath = entityPath;
	}

	public int getFanFailureStatus() {
		return fanFailureStatus;
	}

	public void setFanFailureStatus(int fanFailureStatus) {
		this.fanFailureStatus = fanFailureStatus;
	}
}
