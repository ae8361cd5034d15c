/*
 * Holds an export made of state certificates, as plain getter/setter objects with nothing
 * computed. The outer object keeps an array of StateCertificate. Each certificate carries a
 * timestamp string, free-form customer metadata, a CustomerId, a license string and a list of
 * IntelTelemetryData. Each telemetry entry pairs a ComponentDetail, which holds a type, a source
 * and a HardwareId, with TelemetryData, which holds a value and its Signature. No constructor or
 * setter checks or copies its input, so any field may be null and nested objects are shared with
 * whoever set them.
 */
package com.intel.console.server.bean.setting;

import com.intel.dcm.api.helpers.SiAASTelemetry;

import java.util.List;

/**
 * The outer object is only the holder of the certificate array; every nested class is static and
 * can be built on its own.
 */
public class SiAASExportData {
    
    /**
     * Two identifiers kept as independent strings; neither is required, and there is no equality
     * or hashing beyond what Object gives.
     */
    public static class CustomerId {
        private String soldTo;

        private String shipTo;

        public String getSoldTo() {
            return soldTo;
        }

        public void setSoldTo(String soldTo) {
            this.soldTo = soldTo;
        }

        public String getShipTo() {
            return shipTo;
        }

        public void setShipTo(String shipTo) {
            this.shipTo = shipTo;
        }

        @Override
        public String toString() {
            // Unset fields print as the text null, for example CustomerId [soldTo=null,
            // shipTo=null].
            return "CustomerId [soldTo=" + soldTo + ", shipTo=" + shipTo + "]";
        }
    }
    
    /**
     * An identifier value tagged with its kind, taken from SiAASTelemetry.IdType.
     */
    public static class HardwareId {

        private SiAASTelemetry.IdType type;
        
        private String value;

        public SiAASTelemetry.IdType getType() {
            return type;
        }

        public void setType(SiAASTelemetry.IdType type) {
            this.type = type;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return "HardwareId [type=" + type + ", value=" + value + "]";
        }
    }
    
    /**
     * Describes one component: its SiAASTelemetry.ComponentType, a source string and the
     * HardwareId that names it.
     */
    public static class ComponentDetail {

        private SiAASTelemetry.ComponentType type;

        private String source;

        private HardwareId hardwareId;

        public SiAASTelemetry.ComponentType getType() {
            return type;
        }

        public void setType(SiAASTelemetry.ComponentType type) {
            this.type = type;
        }

        public String getSource() {
            return source;
        }

        public void setSource(String source) {
            this.source = source;
        }

        public HardwareId getHardwareId() {
            return hardwareId;
        }

        public void setHardwareId(HardwareId hardwareId) {
            this.hardwareId = hardwareId;
        }

        @Override
        public String toString() {
            // The HardwareId is rendered through its own toString, so the output nests, as in
            // ComponentDetail [type=..., source=..., hardwareId=HardwareId [type=..., value=...]].
            return "ComponentDetail [type=" + type + ", source=" + source + ", hardwareId=" + hardwareId + "]";
        }
    }
    
    /**
     * A signature value kept beside the certificate chain it goes with, both as strings; nothing
     * here parses or checks either one.
     */
    public static class Signature {
        private String value;

        private String certificateChain;

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public String getCertificateChain() {
            return certificateChain;
        }

        public void setCertificateChain(String certificateChain) {
            this.certificateChain = certificateChain;
        }

        @Override
        public String toString() {
            // The full certificate chain string is printed, so this text can grow as long as the
            // chain.
            return "Signature [value=" + value + ", certificateChain=" + certificateChain + "]";
        }
    }

    /**
     * One telemetry payload string and the Signature that goes with it.
     */
    public static class TelemetryData {

        private String value;

        private Signature signature;

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public Signature getSignature() {
            return signature;
        }

        public void setSignature(Signature signature) {
            this.signature = signature;
        }

        @Override
        public String toString() {
            return "TelemetryData [value=" + value + ", signature=" + signature + "]";
        }
    }
    /**
     * Joins a component description to its telemetry; either half can be left null.
     */
    public static class IntelTelemetryData {
        private ComponentDetail componentDetail;

        private TelemetryData telemetryData;

        public ComponentDetail getComponentDetail() {
            return componentDetail;
        }

        public void setComponentDetail(ComponentDetail componentDetail) {
            this.componentDetail = componentDetail;
        }

        public TelemetryData getTelemetryData() {
            return telemetryData;
        }

        public void setTelemetryData(TelemetryData telemetryData) {
            this.telemetryData = telemetryData;
        }

        @Override
        public String toString() {
            return "IntelTelemetryData [componentDetail=" + componentDetail + ", telemetryData=" + telemetryData + "]";
        }
    }
    /**
     * One certificate of the export, and the root of the nested tree that the other classes form.
     */
    public static class StateCertificate {

        private String timestamp;

        /**
         * Typed as Object so any structure can be stored; it is kept as given and printed through
         * its own toString.
         */
        private Object customerMetadata;

        private CustomerId customerId;

        private String intelLicenseData;

        /**
         * The list is stored by reference and the getter returns that same list, so a caller who
         * changes it changes this certificate.
         */
        private List<IntelTelemetryData> intelTelemetryData;

        public String getTimestamp() {
            return timestamp;
        }

        public void setTimestamp(String timestamp) {
            this.timestamp = timestamp;
        }

        public Object getCustomerMetadata() {
            return customerMetadata;
        }

        public void setCustomerMetadata(Object customerMetadata) {
            this.customerMetadata = customerMetadata;
        }

        public CustomerId getCustomerId() {
            return customerId;
        }

        public void setCustomerId(CustomerId customerId) {
            this.customerId = customerId;
        }

        public String getIntelLicenseData() {
            return intelLicenseData;
        }

        public void setIntelLicenseData(String intelLicenseData) {
            this.intelLicenseData = intelLicenseData;
        }

        public List<IntelTelemetryData> getIntelTelemetryData() {
            return intelTelemetryData;
        }

        public void setIntelTelemetryData(List<IntelTelemetryData> intelTelemetryData) {
            this.intelTelemetryData = intelTelemetryData;
        }

        @Override
        public String toString() {
            // One call renders the whole tree, because each nested object and the list (printed as
            // [a, b]) supply their own text.
            return "StateCertificate [timestamp=" + timestamp + ", customerMetadata=" + customerMetadata + ", customerId="
                    + customerId + ", intelLicenseData=" + intelLicenseData + ", intelTelemetryData=" + intelTelemetryData
                    + "]";
        }
    }

    /**
     * Stored and returned by reference; a null array stays null and is not replaced with an empty
     * one.
     */
    private StateCertificate[] stateCertificates;

    public StateCertificate[] getStateCertificates() {
        return stateCertificates;
    }

    public void setStateCertificates(StateCertificate[] stateCertificates) {
        this.stateCertificates = stateCertificates;
    }
}
