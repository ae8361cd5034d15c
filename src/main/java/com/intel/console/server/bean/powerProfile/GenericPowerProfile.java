/*
 * Flattens server, network and storage power profiles into one bean carrying the union of their
 * fields, and converts back. Each toGenericPowerProfile overload tags the result with a type code
 * (2 server, 1 network, 3 storage) and fills the fields it does not read with -1 or an empty
 * string. Each reverse converter copies only the fields its target has. None of them reads type,
 * so the caller must choose the reverse converter from it.
 */
package com.intel.console.server.bean.powerProfile;

import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.infrastructure.security.AntiXSSIt;
import com.intel.dcm.api.helpers.NetworkDevicePowerProfile;
import com.intel.dcm.api.helpers.ServerPowerProfile;
import com.intel.dcm.api.helpers.StorageDevicePowerProfile;

public class GenericPowerProfile extends BaseBean {
	private static final long serialVersionUID = -2278582667512112277L;
	private int id;
    /**
     * Set only by the three toGenericPowerProfile overloads, according to the source class; the
     * no-arg constructor leaves -1.
     */
    private int type;

    private String vendor;
    private String series;
    private String model;

    //specific for computer server.
    private int nodes;

    private String cpuDescription;
    private int cpuFrequency;
    private int chips;
    private int cores;
    private int threads;
    private int memory;
    private int peakPower;
    private int idlePower;

    //specific for network device, storage device
    private int typicalPower;

    //specific for network device, storage device
    private String otherPowerInfo;

    /**
     * Prints every field, including those that do not apply to the profile's type. A server
     * profile built by toGenericPowerProfile shows series= and typicalPower=-1.
     */
    @Override
    public String toString() {
        return "GenericPowerProfile [id=" + id + ", type=" + type +
                ", vendor="
                + vendor + ", series=" + series + ", model=" + model +
                ", nodes=" + nodes +
                ", cpuDescription=" + cpuDescription + ", cpuFrequency=" +
                cpuFrequency
                + ", chips=" + chips + ", cores=" + cores + ", threads=" +
                threads + ", memory="
                + memory + ", peakPower=" + peakPower + ", idlePower="
                + idlePower
                + ", typicalPower=" + typicalPower + ", otherPowerInfo=" +
                otherPowerInfo + "]";
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    @AntiXSSIt
    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    @AntiXSSIt
    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public int getNodes() {
        return nodes;
    }

    public void setNodes(int nodes) {
        this.nodes = nodes;
    }

    @AntiXSSIt
    public String getCpuDescription() {
        return cpuDescription;
    }

    public void setCpuDescription(String cpuDescription) {
        this.cpuDescription = cpuDescription;
    }

    public int getCpuFrequency() {
        return cpuFrequency;
    }

    public void setCpuFrequency(int cpuFrequency) {
        this.cpuFrequency = cpuFrequency;
    }

    public int getChips() {
        return chips;
    }

    public void setChips(int chips) {
        this.chips = chips;
    }

    public int getCores() {
        return cores;
    }

    public void setCores(int cores) {
        this.cores = cores;
    }

    public int getThreads() {
        return threads;
    }

    public void setThreads(int threads) {
        this.threads = threads;
    }

    public int getMemory() {
        return memory;
    }

    public void setMemory(int memory) {
        this.memory = memory;
    }

    public int getPeakPower() {
        return peakPower;
    }

    public void setPeakPower(int peakPower) {
        this.peakPower = peakPower;
    }

    public int getIdlePower() {
        return idlePower;
    }

    public void setIdlePower(int idlePower) {
        this.idlePower = idlePower;
    }

    @AntiXSSIt
    public String getSeries() {
        return series;
    }

    public void setSeries(String series) {
        this.series = series;
    }

    public int getTypicalPower() {
        return typicalPower;
    }

    public void setTypicalPower(int typicalPower) {
        this.typicalPower = typicalPower;
    }

    @AntiXSSIt
    public String getOtherPowerInfo() {
        return otherPowerInfo;
    }

    public void setOtherPowerInfo(String otherPowerInfo) {
        this.otherPowerInfo = otherPowerInfo;
    }

    /**
     * Series is not read from the source and is set to "", typicalPower to -1 and otherPowerInfo
     * to "". Example: a source with id 7, 2 nodes and idlePower 150 yields id=7, type=2, nodes=2,
     * idlePower=150, typicalPower=-1.
     */
    public static GenericPowerProfile toGenericPowerProfile(ServerPowerProfile sp) {
        GenericPowerProfile gp = new GenericPowerProfile(sp.getId(), 2, sp.getVendor(), "", sp.getModel(), sp.getNodes(),
                sp.getCpuDescription(), sp.getCpuFrequency(), sp.getChips(), sp.getCores(),
                sp.getThreads(), sp.getMemory(), sp.getPeakPower(), sp.getIdlePower(), -1,"");
        return gp;
    }

    /**
     * Only id, vendor, series, model, typicalPower and otherPowerInfo come from the source. Every
     * server-only int becomes -1 and cpuDescription becomes "".
     */
    public static GenericPowerProfile toGenericPowerProfile(NetworkDevicePowerProfile sp) {
        GenericPowerProfile gp = new GenericPowerProfile(sp.getId(), 1, sp.getVendor(),sp.getSeries(),
                sp.getModel(), -1, "", -1, -1, -1,
                -1, -1, -1, -1, sp.getTypicalPower(),sp.getOtherPowerInfo());
        return gp;
    }

    /**
     * Same mapping as the network overload, differing only in type code 3.
     */
    public static GenericPowerProfile toGenericPowerProfile(StorageDevicePowerProfile sp) {
        GenericPowerProfile gp = new GenericPowerProfile(sp.getId(), 3, sp.getVendor(), sp.getSeries(),
                sp.getModel(), -1, "", -1, -1, -1,
                -1, -1, -1, -1, sp.getTypicalPower(),sp.getOtherPowerInfo());
        return gp;
    }

    /**
     * Copies id, vendor, model and the server fields, dropping series, typicalPower,
     * otherPowerInfo and type. It does not check that type is 2, so a network-typed profile yields
     * -1 in each server number.
     */
    public static ServerPowerProfile toServerPowerProfile(GenericPowerProfile gp) {
        ServerPowerProfile sp = new ServerPowerProfile();
        sp.setId(gp.getId());
        sp.setVendor(gp.getVendor());
        sp.setModel(gp.getModel());
        sp.setNodes(gp.getNodes());
        sp.setCpuDescription(gp.getCpuDescription());
        sp.setCpuFrequency(gp.getCpuFrequency());
        sp.setChips(gp.getChips());
        sp.setCores(gp.getCores());
        sp.setThreads(gp.getThreads());
        sp.setMemory(gp.getMemory());
        sp.setPeakPower(gp.getPeakPower());
        sp.setIdlePower(gp.getIdlePower());
        return sp;
    }

    /**
     * Copies only the six fields shared with a network profile. Given a profile made from a server
     * source, it produces series "" and typicalPower -1.
     */
    public static NetworkDevicePowerProfile toNetworkDevicePowerProfile(GenericPowerProfile gp) {
        NetworkDevicePowerProfile ndp = new NetworkDevicePowerProfile();
        ndp.setId(gp.getId());
        ndp.setVendor(gp.getVendor());
        ndp.setSeries(gp.getSeries());
        ndp.setModel(gp.getModel());
        ndp.setTypicalPower(gp.getTypicalPower());
        ndp.setOtherPowerInfo(gp.getOtherPowerInfo());
        return ndp;
    }

    /**
     * Mirrors toNetworkDevicePowerProfile field for field, so both device round trips keep id,
     * vendor, series, model, typicalPower and otherPowerInfo.
     */
    public static StorageDevicePowerProfile toStorageDevicePowerProfile(GenericPowerProfile gp) {
        StorageDevicePowerProfile sdp = new StorageDevicePowerProfile();
        sdp.setId(gp.getId());
        sdp.setVendor(gp.getVendor());
        sdp.setSeries(gp.getSeries());
        sdp.setModel(gp.getModel());
        sdp.setTypicalPower(gp.getTypicalPower());
        sdp.setOtherPowerInfo(gp.getOtherPowerInfo());
        return sdp;
    }

    /**
     * The sixteen positional arguments follow field declaration order. Shifting one value between
     * neighbours of the same type moves data into the wrong field with no compile error.
     */
    public GenericPowerProfile(int id, int type, String vendor, String series,
                               String model, int nodes,
                               String cpuDescription, int cpuFrequency, int chips, int cores, int threads, int memory,
                               int peakPower, int idlePower, int typicalPower,String otherPowerInfo) {

        this.id = id;
        this.type = type;
        this.vendor = vendor;
        this.series = series;
        this.model = model;
        this.nodes = nodes;
        this.cpuDescription = cpuDescription;
        this.cpuFrequency = cpuFrequency;
        this.chips = chips;
        this.cores = cores;
        this.threads = threads;
        this.memory = memory;
        this.peakPower = peakPower;
        this.idlePower = idlePower;
        this.typicalPower = typicalPower;
        this.otherPowerInfo = otherPowerInfo;
    }

    /**
     * Starts every int at -1 and every String at "", so an untouched instance reads -1 or ""
     * rather than 0 or null in toString and the converters.
     */
    public GenericPowerProfile() {
        this.id = -1;
        this.type = -1;
        this.vendor = "";
        this.series = "";
        this.model = "";
        this.nodes = -1;
        this.cpuDescription = "";
        this.cpuFrequency = -1;
        this.chips = -1;
        this.cores = -1;
        this.threads = -1;
        this.memory = -1;
        this.peakPower = -1;
        this.idlePower = -1;
        this.typicalPower = -1;
        this.otherPowerInfo = "";
    }
}
