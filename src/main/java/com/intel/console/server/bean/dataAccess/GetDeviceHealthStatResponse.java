/*
 * Carries four health-state tallies (unsupported, unknown, fault, normal) and four matching lists
 * of entity ids. Each count and list is set separately, so nothing keeps a count equal to its
 * list's size. The object owns its four lists: the constructor and setters copy elements into the
 * existing lists instead of replacing them, and the getters return those live lists.
 */
package com.intel.console.server.bean.dataAccess;

import com.intel.console.server.bean.BaseBean;

import java.util.ArrayList;
import java.util.List;

public class GetDeviceHealthStatResponse extends BaseBean {
	private static final long serialVersionUID = 2367599403390567684L;
	private int unsupported = 0;
	private int unknown = 0;
	private int fault = 0;
	private int normal = 0;
	private ArrayList<Integer> unsupportedEntityIds = new ArrayList<Integer>();
	private ArrayList<Integer> unknownEntityIds = new ArrayList<Integer>();
	private ArrayList<Integer> faultEntityIds = new ArrayList<Integer>();
	private ArrayList<Integer> normalEntityIds = new ArrayList<Integer>();

	/**
	 * The four id lists stay empty when this constructor is used.
	 */
	public GetDeviceHealthStatResponse(int unsupported, int unknown, int fault, int normal) {
		super();
		this.unsupported = unsupported;
		this.unknown = unknown;
		this.fault = fault;
		this.normal = normal;
	}

	/**
	 * Copies each argument's elements into the new lists, so later changes to the caller's lists
	 * do not show here; a null list makes addAll throw NullPointerException.
	 */
	public GetDeviceHealthStatResponse(int unsupported, int unknown, int fault, int normal, ArrayList<Integer> unsupportedEntityIds, ArrayList<Integer> unknownEntityIds, ArrayList<Integer> faultEntityIds, ArrayList<Integer> normalEntityIds) {
		super();
		this.unsupported = unsupported;
		this.unknown = unknown;
		this.fault = fault;
		this.normal = normal;
		this.getUnsupportedEntityIds().addAll(unsupportedEntityIds);
		this.getUnknownEntityIds().addAll(unknownEntityIds);
		this.getFaultEntityIds().addAll(faultEntityIds);
		this.getNormalEntityIds().addAll(normalEntityIds);
	}

	public int getUnsupported() {
		return unsupported;
	}

	public void setUnsupported(int unsupported) {
		this.unsupported = unsupported;
	}

	public int getUnknown() {
		return unknown;
	}

	public void setUnknown(int unknown) {
		this.unknown = unknown;
	}

	public int getFault() {
		return fault;
	}

	public void setFault(int fault) {
		this.fault = fault;
	}

	public int getNormal() {
		return normal;
	}

	public void setNormal(int normal) {
		this.normal = normal;
	}

	/**
	 * Returns the live list, so adding to or clearing the result changes this response directly.
	 */
	public List<Integer> getUnsupportedEntityIds() {
		return unsupportedEntityIds;
	}

	/**
	 * Replaces the contents in place: clear runs first, so a null argument throws from addAll
	 * after the list has already been emptied.
	 */
	public void setUnsupportedEntityIds(List<Integer> unsupportedEntityIds) {
		this.unsupportedEntityIds.clear();
		this.unsupportedEntityIds.addAll(unsupportedEntityIds);
	}

	public List<Integer> getUnknownEntityIds() {
		return unknownEntityIds;
	}

	public void setUnknownEntityIds(List<Integer> unknownEntityIds) {
		this.unknownEntityIds.clear();
		this.unknownEntityIds.addAll(unknownEntityIds);
	}

	public List<Integer> getFaultEntityIds() {
		return faultEntityIds;
	}

	public void setFaultEntityIds(List<Integer> faultEntityIds) {
		this.faultEntityIds.clear();
		this.faultEntityIds.addAll(faultEntityIds);
	}

	public List<Integer> getNormalEntityIds() {
		return normalEntityIds;
	}

	public void setNormalEntityIds(List<Integer> normalEntityIds) {
		this.normalEntityIds.clear();
		this.normalEntityIds.addAll(normalEntityIds);
	}

}
