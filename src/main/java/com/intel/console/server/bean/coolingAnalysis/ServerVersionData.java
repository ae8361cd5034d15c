/*
 * Describes a server's firmware version together with its place in an entity hierarchy.
 * belongToSelected filters instances by checking whether the last element of entityPath equals a
 * selected id.
 */
package com.intel.console.server.bean.coolingAnalysis;

import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.infrastructure.security.AntiXSSIt;

public class ServerVersionData extends BaseBean {

	private static final long serialVersionUID = 6832235666110008764L;

	private String name;
	private String path;
	private String ipAddress;
	private Integer[] entityPath;
	private int entityId;
	private String version;
	private String firmwareName;

	/**
	 * This is the only constructor, so there is no empty instance. path and ipAddress are left
	 * null until their setters run.
	 */
	public ServerVersionData(String name, Integer[] entityPath, int entityId,
			String version, String firmwareName) {
		super();
		this.name = name;
		this.entityPath = entityPath;
		this.entityId = entityId;
		this.version = version;
		this.firmwareName = firmwareName;
	}

	/**
	 * Passing -1 selects everything. A null or empty path never matches. Otherwise only the last
	 * element is compared, so for entityPath {3, 7, 12}, 12 gives true and 7 gives false.
	 */
	public boolean belongToSelected(int selectedEntityId) {
		if (selectedEntityId == -1)
			return true;
		if (entityPath == null || entityPath.length <= 0)
			return false;
		// The Integer element is unboxed for this comparison, so a null last element throws
		// NullPointerException.
		return entityPath[entityPath.length - 1] == selectedEntityId;
	}

	@AntiXSSIt
	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	@AntiXSSIt
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@AntiXSSIt
	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public Integer[] getEntityPath() {
		return entityPath;
	}

	public void setEntityPath(Integer[] entityPath) {
		this.entityPath = entityPath;
	}

	public int getEntityId() {
		return entityId;
	}

	public void setEntityId(int entityId) {
		this.entityId = entityId;
	}

	@AntiXSSIt
	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getFirmwareName() {
		return firmwareName;
	}

	public void setFirmwareName(String firmwareName) {
		this.firmwareName = firmwareName;
	}

}
