// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.api.helpers;

import java.util.Map;

public class EntityDetailedInfoEx extends EntityDetailedInfo {
	private static final long serialVersionUID = 1L;
	private Map<Integer, Object> customeAttributes;
	private String dc;
	private String room;
	private String row;
	private String rack;
	private String enclosure;
	private Integer[] idPath;
	private String[] namePath;
	private String pathString;

	public EntityDetailedInfoEx() {}
	public Map<Integer, Object> getCustomeAttributes() { return customeAttributes; }
	public String getDc() { return dc; }
	public String getRoom() { return room; }
	public String getRow() { return row; }
	public String getRack() { return rack; }
	public String getEnclosure() { return enclosure; }
	public Integer[] getIdPath() { return idPath; }
	public String[] getNamePath() { return namePath; }
	public String getPathString() { return pathString; }
	public void setCustomeAttributes(Map<Integer, Object> customeAttributes) { this.customeAttributes = customeAttributes; }
	public void setDc(String dc) { this.dc = dc; }
	public void setRoom(String room) { this.room = room; }
	public void setRow(String row) { this.row = row; }
	public void setRack(String rack) { this.rack = rack; }
	public void setEnclosure(String enclosure) { this.enclosure = enclosure; }
	public void setIdPath(Integer[] idPath) { this.idPath = idPath; }
	public void setNamePath(String[] namePath) { this.namePath = namePath; }
	public void setPathString(String pathString) { this.pathString = pathString; }
}
