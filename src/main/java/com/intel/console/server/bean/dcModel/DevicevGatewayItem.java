package com.intel.console.server.bean.dcModel;

/**
 * The vGateway item bean.
 *
 */
public class DevicevGatewayItem extends TreeItem {

    private String ip;

    private int parentId;

    /**
     * The constructor.
     */
    public DevicevGatewayItem() {
        this.isFolder = false;
        // A parent id of -1 marks an item that has not been given a parent yet; the copy
        // constructor carries over whatever value the source holds.
        this.parentId = -1;
    }

    /**
     * The constructor.
     *
     * @param item The item.
     */
    public DevicevGatewayItem(DevicevGatewayItem item) {
        // Field-by-field copy of the source item, so the source must not be null. The arrays and
        // other references are shared with the source, not duplicated.
        this.id = item.getId();
        this.ip = item.getIp();
        this.isFolder = item.isIsFolder();
        this.parentId = item.getParentId();
        this.tooltip = item.getTooltip();
        this.title = item.getTitle();
    }

    /**
     * @return the ip
     */
    public String getIp() {
        return ip;
    }

    /**
     * @param ip the ip to set
     */
    public void setIp(String ip) {
        this.ip = ip;
    }

    /**
     * Gets the parent id.
     *
     * @return The parent's id.
     */
    public int getParentId() {
        return parentId;
    }

    /**
     * Sets the parent's id.
     *
     * @param parentId The parent's id.
     */
    public void setParentId(int parentId) {
        this.parentId = parentId;
    }
}
