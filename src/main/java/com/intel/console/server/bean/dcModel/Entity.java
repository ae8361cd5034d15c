/*
 * Holds the descriptive fields of one data-center model entity, such as its id, name, type, path,
 * model, connector and device type, through plain getters and setters with no logic between them.
 * The three ENTITY_TYPE constants give named text values for entityType, but no setter here checks
 * against them.
 */
package com.intel.console.server.bean.dcModel;

import com.intel.console.server.infrastructure.security.AntiXSSIt;

public class Entity {
    /**
     * Stays 0 until setId is called, and no setter validates it.
     */
    private int id;

    public String getCustomizedInfo() {
        return customizedInfo;
    }

    public void setCustomizedInfo(String value) {
        customizedInfo = value;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String value) {
        deviceType = value;
    }

    private String name;

    private String type;

    /**
     * Kept apart from type, so setType never updates this display text; the two must be set one by
     * one.
     */
    private String typeDisplayStr;

    /**
     * setEntityType accepts any string, not only the ENTITY_TYPE_* values, so comparisons with
     * those constants are left to callers.
     */
    private String entityType;

    public static final String ENTITY_TYPE_PHYSICALGROUP = "Physical Group";

    private String entityTypeDisplayStr;

    /**
     * @return the path
     */
    public String getPath() {
        return path;
    }

    /**
     * @param path the path to set
     */
    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Stored as given, with no path format or separator enforced here.
     */
    private String path;

    private String description;
    private String model;

    public static final String ENTITY_TYPE_DEVICE = "Device";

    public static final String ENTITY_TYPE_LOGICALGROUP = "Logical Group";

    /**
     * @param value the id to set
     */
    public void setId(int value) {
        id = value;
    }

    public int getId() {
        return this.id;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the name
     */
    @AntiXSSIt
    public String getName() {
        return name;
    }

    /**
     * @param type the type to set
     */
    public void setType(String type) {
        this.type = type;
    }

    @AntiXSSIt
    public String getType() {
        return type;
    }

    public void setTypeDisplayStr(String str) {
        typeDisplayStr = str;
    }

    @AntiXSSIt
    public String getTypeDisplayStr() {
        return typeDisplayStr;
    }

    public void setEntityType(String type) {
        entityType = type;
    }

    @AntiXSSIt
    public String getEntityType() {
        return entityType;
    }

    public void setEntityTypeDisplayStr(String str) {
        entityTypeDisplayStr = str;
    }

    public String getEntityTypeDisplayStr() {
        return entityTypeDisplayStr;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getModel() {
        return model;
    }

    public String getConnector() {
        return connector;
    }

    public void setConnector(String connector) {
        this.connector = connector;
    }

    public int getRackType() {
        return rackType;
    }

    public void setRackType(int rackType) {
        this.rackType = rackType;
    }

    public boolean isHasHealthCap() {
        return hasHealthCap;
    }

    public void setHasHealthCap(boolean hasHealthCap) {
        this.hasHealthCap = hasHealthCap;
    }

    /**
     * Stored and returned as given, with no format checked here.
     */
    private String connector;
    private String customizedInfo;

    private String deviceType;

    /**
     * Stays 0 when setRackType is never called.
     */
    private int rackType;

    /**
     * The explicit false matches the boolean default, so an entity read before setHasHealthCap
     * reports no health capability.
     */
    private boolean hasHealthCap = false;
}
