// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.api.helpers;

import java.io.Serializable;

public class ServerPowerProfile implements Serializable {
	private static final long serialVersionUID = 1L;
	private int id;
	private String vendor;
	private String model;
	private String cpuDescription;
	private int cpuFrequency;
	private int chips;
	private int cores;
	private int threads;
	private int nodes;
	private int memory;
	private int idlePower;
	private int peakPower;

	public ServerPowerProfile() {}
	public int getId() { return id; }
	public String getVendor() { return vendor; }
	public String getModel() { return model; }
	public String getCpuDescription() { return cpuDescription; }
	public int getCpuFrequency() { return cpuFrequency; }
	public int getChips() { return chips; }
	public int getCores() { return cores; }
	public int getThreads() { return threads; }
	public int getNodes() { return nodes; }
	public int getMemory() { return memory; }
	public int getIdlePower() { return idlePower; }
	public int getPeakPower() { return peakPower; }
	public void setId(int id) { this.id = id; }
	public void setVendor(String vendor) { this.vendor = vendor; }
	public void setModel(String model) { this.model = model; }
	public void setCpuDescription(String cpuDescription) { this.cpuDescription = cpuDescription; }
	public void setCpuFrequency(int cpuFrequency) { this.cpuFrequency = cpuFrequency; }
	public void setChips(int chips) { this.chips = chips; }
	public void setCores(int cores) { this.cores = cores; }
	public void setThreads(int threads) { this.threads = threads; }
	public void setNodes(int nodes) { this.nodes = nodes; }
	public void setMemory(int memory) { this.memory = memory; }
	public void setIdlePower(int idlePower) { this.idlePower = idlePower; }
	public void setPeakPower(int peakPower) { this.peakPower = peakPower; }
}
