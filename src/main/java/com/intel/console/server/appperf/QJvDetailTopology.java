/*
 * Extends the edge and node topology bean with seven plain int fields: five data fields for
 * devices, edges, clients, edge devices and edge clients, and two problem fields for devices and
 * edges. Each field only has a getter and a setter, with no computation or range check, so a value
 * is whatever the caller stored, or 0 if it was never set. The fields are protected, so subclasses
 * can read them directly.
 */
package com.intel.console.server.appperf;

public class QJvDetailTopology extends QJvTopology {
    private static final long serialVersionUID = -6559727593719048529L;

    protected int deviceData;
    protected int edgeData;
    protected int clientData;
    protected int edgeDeviceData;
    protected int edgeClientData;

    protected int problemDevice;
    protected int problemEdge;

    public int getDeviceData() {
        return deviceData;
    }

    public void setDeviceData(int deviceData) {
        this.deviceData = deviceData;
    }

    public int getEdgeData() {
        return edgeData;
    }

    public void setEdgeData(int edgeData) {
        this.edgeData = edgeData;
    }

    public int getProblemDevice() {
        return problemDevice;
    }

    public void setProblemDevice(int problemDevice) {
        this.problemDevice = problemDevice;
    }

    public int getProblemEdge() {
        return problemEdge;
    }

    public void setProblemEdge(int problemEdge) {
        this.problemEdge = problemEdge;
    }

    public int getClientData() {
        return clientData;
    }

    public void setClientData(int clientData) {
        this.clientData = clientData;
    }

    public int getEdgeClientData() {
        return edgeClientData;
    }

    public void setEdgeClientData(int edgeClientData) {
        this.edgeClientData = edgeClientData;
    }

    public int getEdgeDeviceData() {
        return edgeDeviceData;
    }

    public void setEdgeDeviceData(int edgeDeviceData) {
        this.edgeDeviceData = edgeDeviceData;
    }
}
