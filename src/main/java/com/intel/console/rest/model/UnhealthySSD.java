/*
 * Describes one SSD reported as unhealthy: its serial number, model, firmware version, user
 * capacity and device id, plus a list of attribute readings, each with a name, raw value, value
 * and threshold. The getters for the SSD-prefixed properties carry @JsonProperty so the JSON keys
 * keep their leading capitals; without it Jackson would derive the names from the getters with the
 * leading uppercase run lowered. deviceId and unhealthyAttributes keep Jackson's default naming.
 */
package com.intel.console.rest.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class UnhealthySSD {
    private String SSDSerialNumber;
    private String SSDModel;
    private String SSDFirmwareVersion;
    private String SSDUserCapacity;
    private Integer deviceId;

    /**
     * Static nested, so it can be built and deserialized without an enclosing UnhealthySSD; the
     * numeric fields are Long wrappers, so each may be null when no reading was set.
     */
    public static class UnhealthyAttribute {
        private String attributeName;
        private Long attributeRawValue;
        private Long attributeValue;
        private Long attributeThreshold;

        public String getAttributeName() {
            return attributeName;
        }

        public void setAttributeName(String attributeName) {
            this.attributeName = attributeName;
        }

        public Long getAttributeRawValue() {
            return attributeRawValue;
        }

        public void setAttributeRawValue(Long attributeRawValue) {
            this.attributeRawValue = attributeRawValue;
        }

        public Long getAttributeValue() {
            return attributeValue;
        }

        public void setAttributeValue(Long attributeValue) {
            this.attributeValue = attributeValue;
        }

        public Long getAttributeThreshold() {
            return attributeThreshold;
        }

        public void setAttributeThreshold(Long attributeThreshold) {
            this.attributeThreshold = attributeThreshold;
        }
    }

    /**
     * Null until set; the setter stores the given list itself, so later changes to that list show
     * through the getter.
     */
    private List<UnhealthyAttribute> unhealthyAttributes;

    @JsonProperty("SSDSerialNumber")
    public String getSSDSerialNumber() {
        return SSDSerialNumber;
    }

    public void setSSDSerialNumber(String SSDSerialNumber) {
        this.SSDSerialNumber = SSDSerialNumber;
    }

    @JsonProperty("SSDModel")
    public String getSSDModel() {
        return SSDModel;
    }

    public void setSSDModel(String SSDModel) {
        this.SSDModel = SSDModel;
    }

    @JsonProperty("SSDFirmwareVersion")
    public String getSSDFirmwareVersion() {
        return SSDFirmwareVersion;
    }

    public void setSSDFirmwareVersion(String SSDFirmwareVersion) {
        this.SSDFirmwareVersion = SSDFirmwareVersion;
    }

    @JsonProperty("SSDUserCapacity")
    public String getSSDUserCapacity() { return SSDUserCapacity; }

    public void setSSDUserCapacity(String SSDUserCapacity) {
        this.SSDUserCapacity = SSDUserCapacity;
    }

    public Integer getDeviceId() { return deviceId; }

    public void setDeviceId(Integer deviceId) { this.deviceId = deviceId; }

    public List<UnhealthyAttribute> getUnhealthyAttributes() {
        return unhealthyAttributes;
    }

    public void setUnhealthyAttributes(List<UnhealthyAttribute> unhealthyAttributes) {
        this.unhealthyAttributes = unhealthyAttributes;
    }
}
