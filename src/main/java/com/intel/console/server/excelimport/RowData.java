/*
 * Holds one imported spreadsheet row as a flat set of text fields, one per column, plus a map of
 * extra attributes and an integer provisioning user id. Nearly every member is a plain getter or
 * setter that stores or returns the value exactly as passed, with no trimming, parsing or
 * validation. setBirthday is the one setter with logic. It uses the private parseDate helper to
 * see whether the text is a full timestamp with offset or a date only, and rewrites a date-only
 * value into the full timestamp form. Because the fields are independent, setters may be called in
 * any order.
 */
package com.intel.console.server.excelimport;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * Store the information from a row in the excel table.
 */
public class RowData {
    /**
     * All of these fields keep cell text as strings, so numeric columns such as ports, power,
     * capacities, coordinates and weights are held unparsed; the setters accept null and any text,
     * and no setter except setBirthday ever changes the value it receives.
     */
    private String name;
    private String address;
    private String username;
    private String password;
    /**
     * key and path are plain strings like the rest; nothing in this class reads or checks their
     * content.
     */
    private String key;
    private String path;
    private String deratedPower;
    private String type;
    private String snmpCommunityString;
    private String snmpEncryptionPassword;
    private String snmpAuthenticationProtocol;
    private String snmpEncryptionProtocol;
    private String httpsPort;
    private String sshPort;
    private String distinguishedName;
    private String authenticateEntity;
    private String rack;
    /**
     * row here is a text column value, not a spreadsheet row index; it is unrelated to the index
     * fields used elsewhere for locating rows.
     */
    private String row;
    private String room;
    private String dc;
    private String size;
    private String location;
    private String typicalPower;
    private String idlePower;
    private String peakPower;
    private String model;
    private String enclosure;
    private String ostype;
    private String osaddress;
    private String osusername;
    private String ospassword;
    private String rackCapacity;
    private String rackPowerCapacity;
    private String osSshPort;
    private String dcPowerCapacity;
    private String roomPowerCapacity;
    private String rowPowerCapacity;
    private String gridRow;
    private String gridColumn;
    private String rackDir;
    private String namePlatePower;
    private String pduMacAddress;
    private String reportIntletTemp;
    private String description;
    private String cabinetPduPowerCapacity;
    private String width;
    private String height;
    private String startX;
    private String startY;
    private String birthday;
    private String logicalGroup;
    private String customConsoleURL;
    private String epr;
    /**
     * Kilogram and pound columns are stored as separate fields, and the setters never convert
     * between them, so setting one unit leaves the matching field in the other unit untouched.
     */
    private String rowWeightCapacityKg;
    private String rackWeightCapacityKg;
    private String rackMiscWeightKg;
    private String rackWeightKg;
    private String weightKg;
    private String rowWeightCapacityLb;
    private String rackWeightCapacityLb;
    private String rackMiscWeightLb;
    private String rackWeightLb;
    private String weightLb;
    private String platformId;
    private String electricityRate;
    private String inbandRestUsername;
    private String inbandRestPassword;
    private String inbandRestPort;
    private String vendor;
    private String offline;
    private String slotOrder;

    /**
     * Starts at -1, which is what getProvisioningUser returns until setProvisioningUser is called;
     * unlike the other fields it is a primitive int, so it can never be null.
     */
    private int provisioningUserId = -1;

    /**
     * Stays null until setCustomAttrs is called; keys are Integer and values are untyped Object,
     * and this class never inspects either.
     */
    private Map<Integer, Object> customAttrs;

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

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    /**
     * The password is kept exactly as given, in memory, with no encoding; the same holds for the
     * other credential fields such as ospassword and inbandRestPassword.
     */
    public void setPassword(String password) {
        this.password = password;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getDeratedPower() {
        return deratedPower;
    }

    public void setDeratedPower(String deratedPower) {
        this.deratedPower = deratedPower;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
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

    public String getHttpsPort() {
        return httpsPort;
    }

    public void setHttpsPort(String httpsPort) {
        this.httpsPort = httpsPort;
    }

    public String getSshPort() {
        return sshPort;
    }

    public void setSshPort(String sshPort) {
        this.sshPort = sshPort;
    }

    public String getDistinguishedName() {
        return distinguishedName;
    }

    public void setDistinguishedName(String distinguishedName) {
        this.distinguishedName = distinguishedName;
    }

    public String getAuthenticateEntity() {
        return authenticateEntity;
    }

    public void setAuthenticateEntity(String authenticateEntity) {
        this.authenticateEntity = authenticateEntity;
    }

    public String getRack() {
        return rack;
    }

    public void setRack(String rack) {
        this.rack = rack;
    }

    /**
     * Returns the text of the row column, for example "R3", not a numeric position in the sheet.
     */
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

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getTypicalPower() {
        return typicalPower;
    }

    public void setTypicalPower(String typicalPower) {
        this.typicalPower = typicalPower;
    }

    public String getIdlePower() {
        return idlePower;
    }

    public void setIdlePower(String idlePower) {
        this.idlePower = idlePower;
    }

    public String getPeakPower() {
        return peakPower;
    }

    public void setPeakPower(String peakPower) {
        this.peakPower = peakPower;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getEnclosure() {
        return enclosure;
    }

    public void setEnclosure(String enclosure) {
        this.enclosure = enclosure;
    }

    public String getOstype() {
        return ostype;
    }

    public void setOstype(String ostype) {
        this.ostype = ostype;
    }

    public String getOsaddress() {
        return osaddress;
    }

    public void setOsaddress(String osaddress) {
        this.osaddress = osaddress;
    }

    public String getOsusername() {
        return osusername;
    }

    public void setOsusername(String osusername) {
        this.osusername = osusername;
    }

    public String getOspassword() {
        return ospassword;
    }

    public void setOspassword(String ospassword) {
        this.ospassword = ospassword;
    }

    public String getRackCapacity() {
        return rackCapacity;
    }

    public void setRackCapacity(String rackCapacity) {
        this.rackCapacity = rackCapacity;
    }

    public String getRackPowerCapacity() {
        return rackPowerCapacity;
    }

    public void setRackPowerCapacity(String rackPowerCapacity) {
        this.rackPowerCapacity = rackPowerCapacity;
    }

    public String getOsSshPort() {
        return osSshPort;
    }

    public void setOsSshPort(String osSshPort) {
        this.osSshPort = osSshPort;
    }

    public String getDcPowerCapacity() {
        return dcPowerCapacity;
    }

    public void setDcPowerCapacity(String dcPowerCapacity) {
        this.dcPowerCapacity = dcPowerCapacity;
    }

    public String getRoomPowerCapacity() {
        return roomPowerCapacity;
    }

    public void setRoomPowerCapacity(String roomPowerCapacity) {
        this.roomPowerCapacity = roomPowerCapacity;
    }

    public String getRowPowerCapacity() {
        return rowPowerCapacity;
    }

    public void setRowPowerCapacity(String rowPowerCapacity) {
        this.rowPowerCapacity = rowPowerCapacity;
    }

    public String getGridRow() {
        return gridRow;
    }

    public void setGridRow(String gridRow) {
        this.gridRow = gridRow;
    }

    public String getGridColumn() {
        return gridColumn;
    }

    public void setGridColumn(String gridColumn) {
        this.gridColumn = gridColumn;
    }

    public String getRackDir() {
        return rackDir;
    }

    public void setRackDir(String rackDir) {
        this.rackDir = rackDir;
    }

    public String getNamePlatePower() {
        return namePlatePower;
    }

    public void setNamePlatePower(String namePlatePower) {
        this.namePlatePower = namePlatePower;
    }

    public String getReportIntletTemp() {
        return reportIntletTemp;
    }

    public void setReportIntletTemp(String reportIntletTemp) {
        this.reportIntletTemp = reportIntletTemp;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPduMacAddress() {
        return pduMacAddress;
    }

    public void setPduMacAddress(String pduMacAddress) {
        this.pduMacAddress = pduMacAddress;
    }

    public String getCabinetPduPowerCapacity() {
        return cabinetPduPowerCapacity;
    }

    public void setCabinetPduPowerCapacity(String cabinetPduPowerCapacity) {
        this.cabinetPduPowerCapacity = cabinetPduPowerCapacity;
    }

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getStartX() {
        return startX;
    }

    public void setStartX(String startX) {
        this.startX = startX;
    }

    public String getStartY() {
        return startY;
    }

    public void setStartY(String startY) {
        this.startY = startY;
    }

    /**
     * Returns the normalized timestamp if setBirthday could convert a date-only value, otherwise
     * the text exactly as it was set, or null.
     */
    public String getBirthday() {
        return this.birthday;
    }

    /**
     * Builds a new SimpleDateFormat on each call, so no formatter instance is shared between
     * calls, and maps a ParseException to null so the caller can test the result rather than
     * catch. The default formatter is lenient and parse(String) does not need to consume the whole
     * input, so "2021-13-01" rolls into January of the next year and trailing text after a
     * matching prefix is ignored.
     */
    private Date parseDate(String date, String format) {
        try {
            SimpleDateFormat formatter = new SimpleDateFormat(format);
            return formatter.parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * The raw value is stored first, so any text that matches neither supported pattern is still
     * kept unchanged rather than dropped.
     */
    public void setBirthday(String birthday) {
        this.birthday = birthday;

        // A null birthday skips all parsing and leaves the field null.
        if (this.birthday != null) {
            // The full pattern is tried first; if it matches, the stored text is left exactly as
            // given and not reformatted, so "2021-03-04T10:00:00+02:00" keeps its own offset.
            Date birthDate = parseDate(this.birthday, "yyyy-MM-dd'T'HH:mm:ssXXX");

            // Only reached when the full pattern fails. "2021-03-04 10:00" also lands here, and
            // because parsing stops after the matched prefix, the date-only pattern reads
            // "2021-03-04" and the time part is discarded.
            if (birthDate == null) {
                // Date-only value: convert it to the full timestamp format
                birthDate = parseDate(this.birthday, "yyyy-MM-dd");
                // When neither pattern matches, for example "04/03/2021", the raw text stays in
                // the field and no error is raised or returned.
                if (birthDate != null) {
                    // The formatter uses the JVM default time zone, and the date-only parse also
                    // produced local midnight. "2021-03-04" therefore becomes
                    // "2021-03-04T00:00:00+01:00" on a host at UTC+1, or "2021-03-04T00:00:00Z" on
                    // a UTC host, because XXX prints Z for a zero offset.
                    SimpleDateFormat dateFormatter =
                        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
                    // This overwrites the raw date-only text, so getBirthday afterwards returns
                    // the expanded timestamp rather than the input.
                    this.birthday = dateFormatter.format(birthDate);
                }
            }
        }
    }

    public String getLogicalGroup() {
        return logicalGroup;
    }

    public void setLogicalGroup(String logicalGroup) {
        this.logicalGroup = logicalGroup;
    }

    public String getCustomConsoleURL() {
        return customConsoleURL;
    }

    public void setCustomConsoleURL(String customConsoleURL) {
        this.customConsoleURL = customConsoleURL;
    }

    /**
     * Returns the stored map itself, which may be null, so changes a caller makes to it are
     * visible through this object.
     */
    public Map<Integer, Object> getCustomAttrs() {
        return customAttrs;
    }

    /**
     * Stores the given reference without copying, so the caller and this row share the same map
     * afterwards.
     */
    public void setCustomAttrs(Map<Integer, Object> customAttrs) {
        this.customAttrs = customAttrs;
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

    public String getEpr() {
        return epr;
    }

    public void setEpr(String epr) {
        this.epr = epr;
    }

    public String getRowWeightCapacityKg() {
        return rowWeightCapacityKg;
    }

    public void setRowWeightCapacityKg(String rowWeightCapacityKg) {
        this.rowWeightCapacityKg = rowWeightCapacityKg;
    }

    public String getRackWeightCapacityKg() {
        return rackWeightCapacityKg;
    }

    public void setRackWeightCapacityKg(String rackWeightCapacityKg) {
        this.rackWeightCapacityKg = rackWeightCapacityKg;
    }

    public String getRackMiscWeightKg() {
        return rackMiscWeightKg;
    }

    public void setRackMiscWeightKg(String rackMiscWeightKg) {
        this.rackMiscWeightKg = rackMiscWeightKg;
    }

    public String getRackWeightKg() {
        return rackWeightKg;
    }

    public void setRackWeightKg(String rackWeightKg) {
        this.rackWeightKg = rackWeightKg;
    }

    public String getWeightKg() {
        return weightKg;
    }

    public void setWeightKg(String weightKg) {
        this.weightKg = weightKg;
    }

    public String getRowWeightCapacityLb() {
        return rowWeightCapacityLb;
    }

    public void setRowWeightCapacityLb(String rowWeightCapacityLb) {
        this.rowWeightCapacityLb = rowWeightCapacityLb;
    }

    public String getRackWeightCapacityLb() {
        return rackWeightCapacityLb;
    }

    public void setRackWeightCapacityLb(String rackWeightCapacityLb) {
        this.rackWeightCapacityLb = rackWeightCapacityLb;
    }

    public String getRackMiscWeightLb() {
        return rackMiscWeightLb;
    }

    public void setRackMiscWeightLb(String rackMiscWeightLb) {
        this.rackMiscWeightLb = rackMiscWeightLb;
    }

    public String getRackWeightLb() {
        return rackWeightLb;
    }

    public void setRackWeightLb(String rackWeightLb) {
        this.rackWeightLb = rackWeightLb;
    }

    public String getWeightLb() {
        return weightLb;
    }

    public void setWeightLb(String weightLb) {
        this.weightLb = weightLb;
    }

    public String getPlatformId() {
        return platformId;
    }

    public void setPlatformId(String platformId) {
        this.platformId = platformId;
    }

    public String getElectricityRate() {
        return electricityRate;
    }

    public void setElectricityRate(String electricityRate) {
        this.electricityRate = electricityRate;
    }

    /**
     * The getter and setter names drop the Id suffix but read and write provisioningUserId; the
     * value is -1 until a setter call replaces it.
     */
    public int getProvisioningUser() {
        return provisioningUserId;
    }

    public void setProvisioningUser(int provisioningUserId) {
        this.provisioningUserId = provisioningUserId;
    }

    public String getInbandRestUsername() {
        return inbandRestUsername;
    }

    public void setInbandRestUsername(String inbandRestUsername) {
        this.inbandRestUsername = inbandRestUsername;
    }

    /**
     * Returned exactly as set, with no masking, the same as the other credential getters.
     */
    public String getInbandRestPassword() {
        return inbandRestPassword;
    }

    public void setInbandRestPassword(String inbandRestPassword) {
        this.inbandRestPassword = inbandRestPassword;
    }

    public String getInbandRestPort() {
        return inbandRestPort;
    }

    public void setInbandRestPort(String inbandRestPort) {
        this.inbandRestPort = inbandRestPort;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    /**
     * offline is plain text, not a boolean, so values such as "true", "yes" or "" are all kept as
     * given and not interpreted here.
     */
    public void setOffline(String offline) {
        this.offline = offline;
    }

    public String getOffline() {
        return offline;
    }

    /**
     * slotOrder is stored as text; nothing in this class checks that it is numeric or orders
     * anything by it.
     */
    public String getSlotOrder() {
        return slotOrder;
    }

    public void setSlotOrder(String slotOrder) {
        this.slotOrder = slotOrder;
    }
}
