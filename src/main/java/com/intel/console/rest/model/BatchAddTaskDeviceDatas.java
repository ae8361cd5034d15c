/*
 * Carries a batch of device descriptions, each a mutable bean of optional settings: connection
 * details, power figures, SNMP and port settings, server and OS access, thermal map placement, a
 * location hierarchy with capacities, and custom name/value attributes. Every property is a boxed
 * type or a reference, so null means "not given", and nothing in the file checks values or how
 * fields combine. The outer class holds an array of these beans. Its toString joins each bean's
 * toString, which lists only the non-null properties as name=value pairs. The fields password,
 * key, snmpCommunityString, snmpEncryptionPassword and osPassword are never written into that
 * text.
 */
package com.intel.console.rest.model;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class BatchAddTaskDeviceDatas {

    /**
     * One device's settings, with a getter and a setter per field. Every field starts as null. The
     * setters store whatever they are given, with no range, format or consistency check.
     */
    public static class BatchAddTaskDevice{

        private String protocol;
        private String name;
        private String address;
        private String userName;
        /**
         * Kept on the bean but never put into the toString map, unlike userName, so it never shows
         * up in the string form.
         */
        private String password;
        /**
         * Like password, this is left out of toString entirely.
         */
        private String key;
        //Base Device Properties
        private Integer deratedPower;
        private Integer nameplatePower;
        /**
         * Left out of toString, as is snmpEncryptionPassword. The two protocol fields below are
         * printed.
         */
        private String snmpCommunityString;
        private String snmpEncryptionPassword;
        private String snmpAuthenticationProtocol;
        private String snmpEncryptionProtocol;
        /**
         * Ports are stored as given, with no range check. A null here means no port was supplied,
         * and toString skips it.
         */
        private Integer httpsPort;
        private Integer sshPort;
        /**
         * Boolean rather than boolean, so it has three states: true, false, and null for not
         * given.
         */
        private Boolean authenticateEntity;
        //Server
        private Float size;
        private Integer location;
        private Integer typicalPower;
        private Integer idlePower;
        private Integer peakPower;
        private String model;
        //Server Manage
        private String osType;
        private String osAddress;
        private String osUserName;
        /**
         * Left out of toString, while osAddress, osUserName and osSshPort are printed.
         */
        private String osPassword;
        private Integer osSshPort;
        //Thermal Map
        private String description;
        private Boolean reportInletTemp;
        /**
         * Held as free text. Nothing here parses it or checks that it is a date.
         */
        private String birthday;
        private String customConsoleURL;
        private Integer width;
        private Integer height;
        private Integer startX;
        private Integer startY;
        private String epr;
        /**
         * Printed through Double.toString, so 0.5 becomes "0.5" and 3 becomes "3.0".
         */
        private Double weight;
        private String platformId;
        //CustomAttributes
        private List<DeviceInfo.CustomAttributeItem> customAttributes;

        /**
         * rack, row, room, dc and enclosure are independent strings. Nothing here checks that they
         * name places that belong together.
         */
        private String rack;
        private String row;
        private String room;
        private String dc;
        private String enclosure;
        private String provisioningUser;
        /**
         * The capacities are boxed like the power figures, so null means not given. No check ties
         * a rack capacity to its row, room or dc capacity.
         */
        private Integer rackCapacity;
        private Integer rackPowerCapacity;
        private Integer dcPowerCapacity;
        /**
         * Double, so toString prints it with Double.toString, for example 0.12 as "0.12".
         */
        private Double dcElectricityRate;
        private Integer roomPowerCapacity;
        private Integer rowPowerCapacity;
        private Integer gridX;
        private Integer gridY;

        /**
         * Declared apart from the grouped fields. toString still includes it when non-null.
         */
        private String vendor;

        public String getVendor() {
            return vendor;
        }

        public void setVendor(String vendor) {
            this.vendor = vendor;
        }

        public String getProtocol() {
            return protocol;
        }

        public void setProtocol(String protocol) {
            this.protocol = protocol;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public String getUserName() {
            return userName;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public Integer getDeratedPower() {
            return deratedPower;
        }

        public void setDeratedPower(Integer deratedPower) {
            this.deratedPower = deratedPower;
        }

        public Integer getNameplatePower() {
            return nameplatePower;
        }

        public void setNameplatePower(Integer nameplatePower) {
            this.nameplatePower = nameplatePower;
        }

        public String getSnmpCommunityString() {
            return snmpCommunityString;
        }

        public void setSnmpCommunityString(String snmpCommunityString) {
            this.snmpCommunityString = snmpCommunityString;
        }

        public String getSnmpEncryptionPassword() {
            return snmpEncryptionPassword;
        }

        public void setSnmpEncryptionPassword(String snmpEncryptionPassword) {
            this.snmpEncryptionPassword = snmpEncryptionPassword;
        }

        public String getSnmpAuthenticationProtocol() {
            return snmpAuthenticationProtocol;
        }

        public void setSnmpAuthenticationProtocol(String snmpAuthenticationProtocol) {
            this.snmpAuthenticationProtocol = snmpAuthenticationProtocol;
        }

        public String getSnmpEncryptionProtocol() {
            return snmpEncryptionProtocol;
        }

        public void setSnmpEncryptionProtocol(String snmpEncryptionProtocol) {
            this.snmpEncryptionProtocol = snmpEncryptionProtocol;
        }

        public Integer getHttpsPort() {
            return httpsPort;
        }

        public void setHttpsPort(Integer httpsPort) {
            this.httpsPort = httpsPort;
        }

        public Integer getSshPort() {
            return sshPort;
        }

        public void setSshPort(Integer sshPort) {
            this.sshPort = sshPort;
        }

        /**
         * Returns null when the field was never set, so unboxing the result straight into a
         * boolean at a caller throws NullPointerException.
         */
        public Boolean getAuthenticateEntity() {
            return authenticateEntity;
        }

        public void setAuthenticateEntity(Boolean authenticateEntity) {
            this.authenticateEntity = authenticateEntity;
        }

        public Float getSize() {
            return size;
        }

        public void setSize(Float size) {
            this.size = size;
        }

        public Integer getLocation() {
            return location;
        }

        public void setLocation(Integer location) {
            this.location = location;
        }

        public Integer getTypicalPower() {
            return typicalPower;
        }

        public void setTypicalPower(Integer typicalPower) {
            this.typicalPower = typicalPower;
        }

        public Integer getIdlePower() {
            return idlePower;
        }

        public void setIdlePower(Integer idlePower) {
            this.idlePower = idlePower;
        }

        public Integer getPeakPower() {
            return peakPower;
        }

        public void setPeakPower(Integer peakPower) {
            this.peakPower = peakPower;
        }

        public String getModel() {
            return model;
        }

        public void setModel(String model) {
            this.model = model;
        }

        public String getOsType() {
            return osType;
        }

        public void setOsType(String osType) {
            this.osType = osType;
        }

        public String getOsAddress() {
            return osAddress;
        }

        public void setOsAddress(String osAddress) {
            this.osAddress = osAddress;
        }

        public String getOsUserName() {
            return osUserName;
        }

        public void setOsUserName(String osUserName) {
            this.osUserName = osUserName;
        }

        public String getOsPassword() {
            return osPassword;
        }

        public void setOsPassword(String osPassword) {
            this.osPassword = osPassword;
        }

        public Integer getOsSshPort() {
            return osSshPort;
        }

        public void setOsSshPort(Integer osSshPort) {
            this.osSshPort = osSshPort;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public Boolean getReportInletTemp() {
            return reportInletTemp;
        }

        public void setReportInletTemp(Boolean reportInletTemp) {
            this.reportInletTemp = reportInletTemp;
        }

        public String getBirthday() {
            return birthday;
        }

        public void setBirthday(String birthday) {
            this.birthday = birthday;
        }

        public String getCustomConsoleURL() {
            return customConsoleURL;
        }

        public void setCustomConsoleURL(String customConsoleURL) {
            this.customConsoleURL = customConsoleURL;
        }

        public Integer getWidth() {
            return width;
        }

        public void setWidth(Integer width) {
            this.width = width;
        }

        public Integer getHeight() {
            return height;
        }

        public void setHeight(Integer height) {
            this.height = height;
        }

        public Integer getStartX() {
            return startX;
        }

        public void setStartX(Integer startX) {
            this.startX = startX;
        }

        public Integer getStartY() {
            return startY;
        }

        public void setStartY(Integer startY) {
            this.startY = startY;
        }

        public String getEpr() {
            return epr;
        }

        public void setEpr(String epr) {
            this.epr = epr;
        }

        public Double getWeight() {
            return weight;
        }

        public void setWeight(Double weight) {
            this.weight = weight;
        }

        public String getPlatformId() {
            return platformId;
        }

        public void setPlatformId(String platformId) {
            this.platformId = platformId;
        }

        /**
         * Returns the stored list itself, so any change made through it changes this device too.
         */
        public List<DeviceInfo.CustomAttributeItem> getCustomAttributes() {
            return customAttributes;
        }

        /**
         * Keeps the given reference without copying it. Passing null is allowed and makes toString
         * leave out the custom block.
         */
        public void setCustomAttributes(List<DeviceInfo.CustomAttributeItem> customAttributes) {
            this.customAttributes = customAttributes;
        }

        public String getRack() {
            return rack;
        }

        public void setRack(String rack) {
            this.rack = rack;
        }

        public String getRow() {
            return row;
        }

        public void setRow(String row) {
            this.row = row;
        }

        public String getRoom() {
            return room;
        }

        public void setRoom(String room) {
            this.room = room;
        }

        public String getDc() {
            return dc;
        }

        public void setDc(String dc) {
            this.dc = dc;
        }

        public String getEnclosure() {
            return enclosure;
        }

        public void setEnclosure(String enclosure) {
            this.enclosure = enclosure;
        }

        public String getProvisioningUser() {
            return provisioningUser;
        }

        public void setProvisioningUser(String provisioningUser) {
            this.provisioningUser = provisioningUser;
        }

        public Integer getRackCapacity() {
            return rackCapacity;
        }

        public void setRackCapacity(Integer rackCapacity) {
            this.rackCapacity = rackCapacity;
        }

        public Integer getRackPowerCapacity() {
            return rackPowerCapacity;
        }

        public void setRackPowerCapacity(Integer rackPowerCapacity) {
            this.rackPowerCapacity = rackPowerCapacity;
        }

        public Integer getDcPowerCapacity() {
            return dcPowerCapacity;
        }

        public void setDcPowerCapacity(Integer dcPowerCapacity) {
            this.dcPowerCapacity = dcPowerCapacity;
        }

        public Double getDcElectricityRate() {
            return dcElectricityRate;
        }

        public void setDcElectricityRate(Double dcElectricityRate) {
            this.dcElectricityRate = dcElectricityRate;
        }

        public Integer getRoomPowerCapacity() {
            return roomPowerCapacity;
        }

        public void setRoomPowerCapacity(Integer roomPowerCapacity) {
            this.roomPowerCapacity = roomPowerCapacity;
        }

        public Integer getRowPowerCapacity() {
            return rowPowerCapacity;
        }

        public void setRowPowerCapacity(Integer rowPowerCapacity) {
            this.rowPowerCapacity = rowPowerCapacity;
        }

        public Integer getGridX() {
            return gridX;
        }

        public void setGridX(Integer gridX) {
            this.gridX = gridX;
        }

        public Integer getGridY() {
            return gridY;
        }

        public void setGridY(Integer gridY) {
            this.gridY = gridY;
        }

        /**
         * Builds a one-line text form with two maps. The first holds non-null plain properties,
         * and the second holds custom attributes keyed by name. Each map is then rendered as
         * "name=value" pairs joined by "; ".
         */
        @Override
        public String toString() {
            // A HashMap gives no insertion order, so the pairs print in hash order, not in the
            // order of the puts below.
            HashMap<String, String> props = new HashMap<>();
            if(protocol != null) props.put("protocol", protocol);
            if(name != null) props.put("name", name);
            if(address != null) props.put("address", address);
            if(userName != null) props.put("userName", userName);
            // Numbers and booleans are turned into text with their own toString. For example,
            // deratedPower 350 is stored as "350".
            if(deratedPower != null) props.put("deratedPower", deratedPower.toString());
            if(nameplatePower != null) props.put("nameplatePower", nameplatePower.toString());
            if(snmpAuthenticationProtocol != null) props.put("snmpAuthenticationProtocol", snmpAuthenticationProtocol);
            if(snmpEncryptionProtocol != null) props.put("snmpEncryptionProtocol", snmpEncryptionProtocol);
            if(httpsPort != null) props.put("httpsPort", httpsPort.toString());
            if(sshPort != null) props.put("sshPort", sshPort.toString());
            if(authenticateEntity != null) props.put("authenticateEntity", authenticateEntity.toString());
            if(size != null) props.put("size", size.toString());
            if(location != null) props.put("location", location.toString());
            if(typicalPower != null) props.put("typicalPower", typicalPower.toString());
            if(idlePower != null) props.put("idlePower", idlePower.toString());
            if(peakPower != null) props.put("peakPower", peakPower.toString());
            if(model != null) props.put("model", model);
            if(osType != null) props.put("osType", osType);
            if(osAddress != null) props.put("osAddress", osAddress);
            if(osUserName != null) props.put("osUserName", osUserName);
            if(osSshPort != null) props.put("osSshPort", osSshPort.toString());
            if(description != null) props.put("description", description);
            if(reportInletTemp != null) props.put("reportInletTemp", reportInletTemp.toString());
            if(birthday != null) props.put("birthday", birthday);
            if(customConsoleURL != null) props.put("customConsoleURL", customConsoleURL);
            if(width != null) props.put("width", width.toString());
            if(height != null) props.put("height", height.toString());
            if(startX != null) props.put("startX", startX.toString());
            if(startY != null) props.put("startY", startY.toString());
            if(epr != null) props.put("epr", epr);
            if(weight != null) props.put("weight", weight.toString());
            if(platformId != null) props.put("platformId", platformId);
            if(provisioningUser != null) props.put("provisioningUser", provisioningUser);
            if(rack != null) props.put("rack", rack);
            if(row != null) props.put("row", row);
            if(room != null) props.put("room", room);
            if(dc != null) props.put("dc", dc);
            if(enclosure != null) props.put("enclosure", enclosure);
            if(rackCapacity != null) props.put("rackCapacity", rackCapacity.toString());
            if(rackPowerCapacity != null) props.put("rackPowerCapacity", rackPowerCapacity.toString());
            if(dcPowerCapacity != null) props.put("dcPowerCapacity", dcPowerCapacity.toString());
            if(dcElectricityRate != null) props.put("dcElectricityRate", dcElectricityRate.toString());
            if(roomPowerCapacity != null) props.put("roomPowerCapacity", roomPowerCapacity.toString());
            if(rowPowerCapacity != null) props.put("rowPowerCapacity", rowPowerCapacity.toString());
            if(gridX != null) props.put("gridX", gridX.toString());
            if(gridY != null) props.put("gridY", gridY.toString());
            if(vendor != null) props.put("vendor", vendor.toString());

            //转化CustomAttributeItem
            HashMap<String, String> custProps = new HashMap<>();
            if(customAttributes != null){
                // Each list element is dereferenced, so the list must not contain null items.
                for(DeviceInfo.CustomAttributeItem item: customAttributes){
                    custProps.put(item.getCustomAttributeName(), item.getCustomAttributeValue());
                }
            }

            // For example, name "a", httpsPort 443 and one custom attribute color=red give
            // "[name=a; httpsPort=443[color=red]]", with the two inner pairs in hash order. No
            // separator comes before the custom block.
            StringBuilder ret= new StringBuilder();
            ret.append("[");

            String[] propPairs = props.entrySet().stream().map(entry -> entry.getKey() + "=" + entry.getValue()).toArray(String[]::new);
            // With no non-null properties, nothing is added here and only the outer brackets
            // remain, such as "[]" when there are also no custom attributes.
            if(propPairs.length > 0)
                ret.append( String.join("; ", propPairs));

            String[] custPropPairs = custProps.entrySet().stream().map(entry -> entry.getKey() + "=" + entry.getValue()).toArray(String[]::new);
            // The nested brackets are added only when at least one custom attribute exists. An
            // empty or null list prints nothing extra.
            if(custPropPairs.length > 0)
                ret.append("[" + String.join("; ", custPropPairs) + "]");

            ret.append("]");

            return ret.toString();
        }
    }

    /**
     * The batch as a plain array. It stays null after the no-argument constructor until setDevices
     * is called.
     */
    private  BatchAddTaskDevice[] devices;

    /**
     * Leaves devices null. toString then returns an empty string.
     */
    public BatchAddTaskDeviceDatas(){

    }

    /**
     * Stores the array reference itself, so the caller and this object share its elements.
     */
    public BatchAddTaskDeviceDatas(BatchAddTaskDevice[] devices){
        this.devices = devices;
    }

    /**
     * Returns the stored array, not a copy, so writes into it change this batch.
     */
    public BatchAddTaskDevice[] getDevices() {
        return devices;
    }

    public void setDevices(BatchAddTaskDevice[] devices) {
        this.devices = devices;
    }

    /**
     * Renders the batch through Arrays.toString, which calls each device's toString. Two devices
     * give something like "[[name=a], [name=b]]", and a null element prints as "null".
     */
    @Override
    public String toString() {
        StringBuilder ret = new StringBuilder();
        // A null or zero-length array yields "" rather than "null" or "[]".
        if(devices != null && devices.length > 0) ret.append(Arrays.toString(devices));

        return ret.toString();
    }
}
