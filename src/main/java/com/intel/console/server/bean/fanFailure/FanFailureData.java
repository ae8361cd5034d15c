/*
 * Holds the values describing one entity in a fan failure result: its id and name, its location as
 * text and as an id array, and a data string. Getters and setters store and return values as
 * given, with no validation.
 */
package com.intel.console.server.bean.fanFailure;

import com.intel.console.server.bean.BaseBean;

public class FanFailureData extends BaseBean {
    private static final long serialVersionUID = 4355583998801341518L;

    /**
     * Boxed, so null means no id was set.
     */
    private Integer entityId;

    private String name;

    private String fullPath;

    /**
     * Boxed elements, so the array or its entries may be null; the setter keeps the caller's array
     * reference, so later changes by the caller show through.
     */
    private Integer[] entityPath;

    private String data;

    public String getFullPath() {
        return fullPath;
    }

    public void setFullPath(final String fullPath) {
        this.fullPath = fullPath;
    }

    public Integer getEntityId() {
        return entityId;
    }

    public void setEntityId(final Integer entityId) {
        this.entityId = entityId;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public Integer[] getEntityPath() {
        return entityPath;
    }

    public void setEntityPath(final Integer[] entityPath) {
        this.entityPath = entityPath;
    }

    public String getData() {
        return data;
    }

    public void setData(final String data) {
        this.data = data;
    }
}
