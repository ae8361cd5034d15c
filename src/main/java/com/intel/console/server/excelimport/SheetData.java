/*
 * Records where each known field sits in an imported spreadsheet. It holds one int column index
 * per field, the row number where data begins, and a table mapping custom attribute definitions to
 * their columns. Every int starts at -1 and changes only through its own setter, so a getter
 * returning -1 shows that no setter has stored a value, unless a caller passed -1 itself. No rules
 * link the values: setters accept any int, nothing stops two fields from sharing a column, and the
 * kilogram and pound weight indices are independent. Callers fill an instance through the setters
 * and read the indices back through the getters; the class itself never touches a sheet.
 */
package com.intel.console.server.excelimport;

import com.intel.dcm.api.helpers.CustomAttributeDef;

import java.util.Hashtable;

/**
 * Has only the implicit no-argument constructor, so a fresh instance comes entirely from the field
 * initializers: -1 in every int and an empty custom-field table.
 */
public class SheetData {
  /**
   * A row position rather than a column, kept apart from the column indices; -1 until
   * setFirstDataRowNumber runs, so a loop that starts reading rows here needs a real value stored
   * first.
   */
  private int firstDataRowNumber = -1;

  /**
   * Basic identity and login columns; each is read and written only by its own getter and setter
   * pair, with no link to the others.
   */
  private int typeColumnIndex = -1;
  private int nameColumnIndex = -1;
  private int addressColumnIndex = -1;
  private int usernameColumnIndex = -1;
  private int passwordColumnIndex = -1;

  /**
   * Key column index, held on its own; no other field or method refers to it.
   */
  private int keyColumnIndex = -1;

  /**
   * Path and derated power columns share the same -1 default and are set independently of every
   * other index.
   */
  private int pathColumnIndex = -1;

  private int deratedPowerColumnIndex = -1;

  /**
   * SNMP community string and encryption password columns; the two SNMP protocol indices on the
   * following lines are separate fields, so setting one SNMP column leaves the others at -1.
   */
  private int snmpCommunityStringColumnIndex = -1;
  private int snmpEncryptionPasswordColumnIndex = -1;

  private int snmpAuthenticationProtocolColumnIndex=-1;
  private int snmpEncryptionProtocolColumnIndex = -1;

  /**
   * Port, distinguished name and authenticate-entity columns; the ssh port here is distinct from
   * osSshPortColumnIndex further down, and each keeps its own value.
   */
  private int httpsPortColumnIndex = -1;
  private int sshPortColumnIndex = -1;
  private int distinguishedNameColumnIndex = -1;
  private int authenticateEntityColumnIndex = -1;

  /**
   * Rack, row, room and dc columns are four separate indices; nothing requires that all four are
   * set together or that they differ from each other.
   */
  private int rackColumnIndex = -1;
  private int rowColumnIndex = -1;
  private int roomColumnIndex = -1;
  private int dcColumnIndex = -1;

  /**
   * Size, location, model and the three power figures (typical, idle, peak) each get their own
   * column, so a sheet can supply any subset of them.
   */
  private int sizeColumnIndex = -1;
  private int locationColumnIndex = -1;
  private int typicalPowerColumnIndex = -1;
  private int idlePowerColumnIndex = -1;
  private int peakPowerColumnIndex = -1;
  private int modelColumnIndex = -1;

  /**
   * Result column index; it is written through setResultColumnIndex, whose parameter is simply
   * named column.
   */
  private int resultColumnIndex = -1;

  /**
   * One field backs two accessor pairs, getEnclosureComlumnIndex/setEnclosureComlumnIndex and
   * getEnclosureColumnIndex/setEnclosureColumnIndex, so a write through either setter is seen by
   * both getters.
   */
  private int enclosureColumnIndex = -1;
  
  /**
   * OS type, address, user name and password columns; these are separate from the address,
   * username and password columns declared near the top.
   */
  private int osTypeColumnIndex = -1;
  private int osAddressColumnIndex = -1;
  private int osUserNameColumnIndex = -1;
  private int osPasswordColumnIndex = -1;
  
  /**
   * Rack capacity and rack power capacity are stored as two indices, as are the dc, room and row
   * power capacities below; no method combines or compares them.
   */
  private int rackCapacityColumnIndex = -1;
  private int rackPowerCapacityColumnIndex = -1;
  
  private int osSshPortColumnIndex = -1;
  
  private int dcPowerCapacityColumnIndex = -1;
  private int roomPowerCapacityColumnIndex = -1;
  private int rowPowerCapacityColumnIndex = -1;
  
  /**
   * Grid row and grid column are column positions in the sheet, as are rack direction, name plate
   * power and the inlet-temperature flag column; all default to -1.
   */
  private int gridRowColumnIndex = -1;
  private int gridColColumnIndex = -1;
  private int rackDirColumnIndex = -1;
  private int namePlatePowerColumnIndex = -1;
  private int reportInletTemperatureIndex = -1;
  
  /**
   * PDU MAC address and description columns follow the same pattern as the rest: a plain int, -1
   * until set.
   */
  private int pduMacAddressIndex = -1;
  
  private int descriptionIndex = -1;

  /**
   * Cabinet PDU power capacity has its own index, separate from the rack, row, room and dc power
   * capacity indices.
   */
  private int cabinetPduPowerCapacityColumnIndex = -1;

  /**
   * Width, height and start X/Y are four independent column indices; nothing ties them together,
   * so any one can be set without the others.
   */
  private int widthColumnIndex = -1;
  private int heightColumnIndex = -1;
  private int startXColumnIndex = -1;
  private int startYColumnIndex = -1;
  
  /**
   * Birthday, logical group and custom console URL columns; logical group and URL drop the word
   * Column from their names but hold the same kind of column index.
   */
  private int birthdayColumnIndex = -1;
  
  private int logicalGroupIndex = -1;
  private int customConsoleURLIndex = -1;
  
  /**
   * EPR column index, kept on its own with the -1 default.
   */
  private int eprColumnIndex = -1;

  /**
   * Each weight figure has a kilogram index and a separate pound index. Nothing converts between
   * the two or requires just one of them, so a sheet may map both, one, or neither for the same
   * measure.
   */
  private int rowWeightCapacityKgColumnIndex = -1;
  private int rackWeightCapacityKgColumnIndex = -1;
  private int rackMiscWeightKgColumnIndex = -1;
  private int rackWeightKgColumnIndex = -1;
  private int weightKgColumnIndex = -1;
  private int rowWeightCapacityLbColumnIndex = -1;
  private int rackWeightCapacityLbColumnIndex = -1;
  private int rackMiscWeightLbColumnIndex = -1;
  private int rackWeightLbColumnIndex = -1;
  private int weightLbColumnIndex = -1;

  /**
   * Electricity rate, platform id and error message columns, each settable on its own.
   */
  private int electricityRateColumnIndex = -1;
  private int platformIdColumnIndex = -1;
  private int errorMsgColumnIndex = -1;
  
  /**
   * Device id, provisioning user, inband REST port, username and password, vendor, offline and
   * slot order columns; the inband REST credentials are independent of the other credential
   * columns.
   */
  private int deviceIdColumnIndex = -1;
  private int provisioningUserColumnIndex = -1;
  private int inbandRestPortColumnIndex = -1;
  private int inbandRestUsernameColumnIndex = -1;
  private int inbandRestPasswordColumnIndex = -1;
  private int vendorColumnIndex = -1;
  private int offlineColumnIndex = -1;
  private int slotOrderColumnIndex = -1;

  /**
   * These offline accessors appear above the customFieldIndex declaration. The placement has no
   * effect, because every field initializer runs during construction, before any method can be
   * called on the instance.
   */
  public int getOfflineColumnIndex() {
    return offlineColumnIndex;
  }

  public void setOfflineColumnIndex(int offlineColumnIndex) {
    this.offlineColumnIndex = offlineColumnIndex;
  }

  /**
   * Maps each custom attribute definition to its column. Hashtable matches keys through
   * CustomAttributeDef's equals and hashCode, rejects a null key or value with
   * NullPointerException, and synchronizes each single call. A second put for an equal definition
   * replaces the earlier index.
   */
  private Hashtable<CustomAttributeDef, Integer> customFieldIndex = new Hashtable<CustomAttributeDef, Integer>();

  public int getFirstDataRowNumber() {
    return firstDataRowNumber;
  }

  /**
   * Stores the value unchanged with no range check; a negative or zero argument is kept as given.
   */
  public void setFirstDataRowNumber(int firstDataRowNumber) {
    this.firstDataRowNumber = firstDataRowNumber;
  }

  public int getNameColumnIndex() {
    return nameColumnIndex;
  }

  public void setNameColumnIndex(int nameColumnIndex) {
    this.nameColumnIndex = nameColumnIndex;
  }

  public int getAddressColumnIndex() {
    return addressColumnIndex;
  }

  public void setAddressColumnIndex(int addressColumnIndex) {
    this.addressColumnIndex = addressColumnIndex;
  }

  public int getUsernameColumnIndex() {
    return usernameColumnIndex;
  }

  public void setUsernameColumnIndex(int usernameColumnIndex) {
    this.usernameColumnIndex = usernameColumnIndex;
  }

  public int getPasswordColumnIndex() {
    return passwordColumnIndex;
  }

  public void setPasswordColumnIndex(int passwordColumnIndex) {
    this.passwordColumnIndex = passwordColumnIndex;
  }

  public int getKeyColumnIndex() {
    return keyColumnIndex;
  }

  public void setKeyColumnIndex(int keyColumnIndex) {
    this.keyColumnIndex = keyColumnIndex;
  }

  public int getPathColumnIndex() {
    return pathColumnIndex;
  }

  public void setPathColumnIndex(int pathColumnIndex) {
    this.pathColumnIndex = pathColumnIndex;
  }

  public int getDeratedPowerColumnIndex() {
    return deratedPowerColumnIndex;
  }

  public void setDeratedPowerColumnIndex(int deratedPowerColumnIndex) {
    this.deratedPowerColumnIndex = deratedPowerColumnIndex;
  }

  public int getTypeColumnIndex() {
    return typeColumnIndex;
  }

  public void setTypeColumnIndex(int typeColumnIndex) {
    this.typeColumnIndex = typeColumnIndex;
  }

  public int getSnmpCommunityStringColumnIndex() {
    return snmpCommunityStringColumnIndex;
  }

  /**
   * Like every setter in the class, this overwrites the previous index outright; calling it twice,
   * for example with 4 then 6, leaves 6.
   */
  public void setSnmpCommunityStringColumnIndex(
      int snmpCommunityStringColumnIndex) {
    this.snmpCommunityStringColumnIndex = snmpCommunityStringColumnIndex;
  }

  public int getSnmpEncryptionPasswordColumnIndex() {
    return snmpEncryptionPasswordColumnIndex;
  }

  public void setSnmpEncryptionPasswordColumnIndex(
      int snmpEncryptionPasswordColumnIndex) {
    this.snmpEncryptionPasswordColumnIndex = snmpEncryptionPasswordColumnIndex;
  }

  public int getHttpsPortColumnIndex() {
    return httpsPortColumnIndex;
  }

  public void setHttpsPortColumnIndex(int httpsPortColumnIndex) {
    this.httpsPortColumnIndex = httpsPortColumnIndex;
  }

  public int getSshPortColumnIndex() {
    return sshPortColumnIndex;
  }

  public void setSshPortColumnIndex(int sshPortColumnIndex) {
    this.sshPortColumnIndex = sshPortColumnIndex;
  }

  public int getDistinguishedNameColumnIndex() {
    return distinguishedNameColumnIndex;
  }

  public void setDistinguishedNameColumnIndex(int distinguishedNameColumnIndex) {
    this.distinguishedNameColumnIndex = distinguishedNameColumnIndex;
  }

  public int getAuthenticateEntityColumnIndex() {
    return authenticateEntityColumnIndex;
  }

  public void setAuthenticateEntityColumnIndex(
      int authenticateEntityColumnIndex) {
    this.authenticateEntityColumnIndex = authenticateEntityColumnIndex;
  }

  public int getRackColumnIndex() {
    return rackColumnIndex;
  }

  public void setRackColumnIndex(int rackColumnIndex) {
    this.rackColumnIndex = rackColumnIndex;
  }

  public int getRowColumnIndex() {
    return rowColumnIndex;
  }

  public void setRowColumnIndex(int rowColumnIndex) {
    this.rowColumnIndex = rowColumnIndex;
  }

  public int getRoomColumnIndex() {
    return roomColumnIndex;
  }

  public void setRoomColumnIndex(int roomColumnIndex) {
    this.roomColumnIndex = roomColumnIndex;
  }

  public int getDcColumnIndex() {
    return dcColumnIndex;
  }

  public void setDcColumnIndex(int dcColumnIndex) {
    this.dcColumnIndex = dcColumnIndex;
  }

  public int getSizeColumnIndex() {
    return sizeColumnIndex;
  }

  public void setSizeColumnIndex(int sizeColumnIndex) {
    this.sizeColumnIndex = sizeColumnIndex;
  }

  public int getLocationColumnIndex() {
    return locationColumnIndex;
  }

  public void setLocationColumnIndex(int locationColumnIndex) {
    this.locationColumnIndex = locationColumnIndex;
  }

  public int getTypicalPowerColumnIndex() {
    return typicalPowerColumnIndex;
  }

  public void setTypicalPowerColumnIndex(int typicalPowerColumnIndex) {
    this.typicalPowerColumnIndex = typicalPowerColumnIndex;
  }

  public int getIdlePowerColumnIndex() {
    return idlePowerColumnIndex;
  }

  public void setIdlePowerColumnIndex(int idlePowerColumnIndex) {
    this.idlePowerColumnIndex = idlePowerColumnIndex;
  }

  public int getPeakPowerColumnIndex() {
    return peakPowerColumnIndex;
  }

  public void setPeakPowerColumnIndex(int peakPowerColumnIndex) {
    this.peakPowerColumnIndex = peakPowerColumnIndex;
  }

  public int getModelColumnIndex() {
    return modelColumnIndex;
  }

  public void setModelColumnIndex(int modelColumnIndex) {
    this.modelColumnIndex = modelColumnIndex;
  }
  
  public int getResultColumnIndex(){
    return resultColumnIndex;
  }
  
  /**
   * Stores the argument as given, so passing -1 makes the result column read as unset again.
   */
  public void setResultColumnIndex(int column){
    this.resultColumnIndex =  column;
  }

  /**
   * Reads the shared enclosure field, so it returns whatever either enclosure setter stored last.
   * For example, setEnclosureColumnIndex(5) followed by this getter returns 5.
   */
  public int getEnclosureComlumnIndex() {
    return enclosureColumnIndex;
  }

  /**
   * Writes the shared enclosure field; a later setEnclosureColumnIndex call replaces this value,
   * and the reverse holds as well.
   */
  public void setEnclosureComlumnIndex(int enclosureComlumnIndex) {
    this.enclosureColumnIndex = enclosureComlumnIndex;
  }

  public int getOsTypeColumnIndex() {
    return osTypeColumnIndex;
  }

  public void setOsTypeColumnIndex(int osTypeColumnIndex) {
    this.osTypeColumnIndex = osTypeColumnIndex;
  }

  public int getOsAddressColumnIndex() {
    return osAddressColumnIndex;
  }

  public void setOsAddressColumnIndex(int osAddressColumnIndex) {
    this.osAddressColumnIndex = osAddressColumnIndex;
  }

  public int getOsUserNameColumnIndex() {
    return osUserNameColumnIndex;
  }

  public void setOsUserNameColumnIndex(int osUserNameColumnIndex) {
    this.osUserNameColumnIndex = osUserNameColumnIndex;
  }

  public int getOsPasswordColumnIndex() {
    return osPasswordColumnIndex;
  }

  public void setOsPasswordColumnIndex(int osPasswordColumnIndex) {
    this.osPasswordColumnIndex = osPasswordColumnIndex;
  }

  public int getRackCapacityColumnIndex() {
    return rackCapacityColumnIndex;
  }

  public void setRackCapacityColumnIndex(int rackCapacityColumnIndex) {
    this.rackCapacityColumnIndex = rackCapacityColumnIndex;
  }

  public int getRackPowerCapacityColumnIndex() {
    return rackPowerCapacityColumnIndex;
  }

  public void setRackPowerCapacityColumnIndex(int rackPowerCapacityColumnIndex) {
    this.rackPowerCapacityColumnIndex = rackPowerCapacityColumnIndex;
  }

  public int getOsSshPortColumnIndex() {
    return osSshPortColumnIndex;
  }

  public void setOsSshPortColumnIndex(int osSshPortColumnIndex) {
    this.osSshPortColumnIndex = osSshPortColumnIndex;
  }

  public int getDcPowerCapacityColumnIndex() {
    return dcPowerCapacityColumnIndex;
  }

  public void setDcPowerCapacityColumnIndex(int dcPowerCapacityColumnIndex) {
    this.dcPowerCapacityColumnIndex = dcPowerCapacityColumnIndex;
  }

  public int getRoomPowerCapacityColumnIndex() {
    return roomPowerCapacityColumnIndex;
  }

  public void setRoomPowerCapacityColumnIndex(int roomPowerCapacityColumnIndex) {
    this.roomPowerCapacityColumnIndex = roomPowerCapacityColumnIndex;
  }

  public int getRowPowerCapacityColumnIndex() {
    return rowPowerCapacityColumnIndex;
  }

  public void setRowPowerCapacityColumnIndex(int rowPowerCapacityColumnIndex) {
    this.rowPowerCapacityColumnIndex = rowPowerCapacityColumnIndex;
  }

  public int getGridRowColumnIndex() {
    return gridRowColumnIndex;
  }

  public void setGridRowColumnIndex(int gridRowColumnIndex) {
    this.gridRowColumnIndex = gridRowColumnIndex;
  }

  public int getGridColColumnIndex() {
    return gridColColumnIndex;
  }

  public void setGridColColumnIndex(int gridColColumnIndex) {
    this.gridColColumnIndex = gridColColumnIndex;
  }

  public int getRackDirColumnIndex() {
    return rackDirColumnIndex;
  }

  public void setRackDirColumnIndex(int rackDirColumnIndex) {
    this.rackDirColumnIndex = rackDirColumnIndex;
  }

  public int getNamePlatePowerColumnIndex() {
    return namePlatePowerColumnIndex;
  }

  public void setNamePlatePowerColumnIndex(int namePlatePowerColumnIndex) {
    this.namePlatePowerColumnIndex = namePlatePowerColumnIndex;
  }

  public int getReportInletTemperatureIndex() {
    return reportInletTemperatureIndex;
  }

  public void setReportInletTemperatureIndex(int reportInletTemperatureIndex) {
    this.reportInletTemperatureIndex = reportInletTemperatureIndex;
  }

  public int getPduMacAddressIndex() {
    return pduMacAddressIndex;
  }

  public void setPduMacAddressIndex(int pduMacAddressIndex) {
    this.pduMacAddressIndex = pduMacAddressIndex;
  }

  public int getDescriptionIndex() {
    return descriptionIndex;
  }

  public void setDescriptionIndex(int descriptionIndex) {
    this.descriptionIndex = descriptionIndex;
  }

  /**
   * Second getter for the enclosure field; it always returns the same value as
   * getEnclosureComlumnIndex.
   */
  public int getEnclosureColumnIndex() {
    return enclosureColumnIndex;
  }

  /**
   * Second setter for the enclosure field; its effect is the same as setEnclosureComlumnIndex.
   */
  public void setEnclosureColumnIndex(int enclosureColumnIndex) {
    this.enclosureColumnIndex = enclosureColumnIndex;
  }

  public int getCabinetPduPowerCapacityColumnIndex() {
    return cabinetPduPowerCapacityColumnIndex;
  }

  public void setCabinetPduPowerCapacityColumnIndex(
      int cabinetPduPowerCapacityColumnIndex) {
    this.cabinetPduPowerCapacityColumnIndex = cabinetPduPowerCapacityColumnIndex;
  }

  public int getWidthColumnIndex() {
    return widthColumnIndex;
  }

  public void setWidthColumnIndex(int widthColumnIndex) {
    this.widthColumnIndex = widthColumnIndex;
  }

  public int getHeightColumnIndex() {
    return heightColumnIndex;
  }

  public void setHeightColumnIndex(int heightColumnIndex) {
    this.heightColumnIndex = heightColumnIndex;
  }

  public int getStartXColumnIndex() {
    return startXColumnIndex;
  }

  public void setStartXColumnIndex(int startXColumnIndex) {
    this.startXColumnIndex = startXColumnIndex;
  }

  public int getStartYColumnIndex() {
    return startYColumnIndex;
  }

  public void setStartYColumnIndex(int startYColumnIndex) {
    this.startYColumnIndex = startYColumnIndex;
  }

  public int getBirthdayColumnIndex() {
    return birthdayColumnIndex;
  }

  public void setBirthdayColumnIndex(int birthdayColumnIndex) {
    this.birthdayColumnIndex = birthdayColumnIndex;
  }

  public int getLogicalGroupIndex() {
    return logicalGroupIndex;
  }

  public void setLogicalGroupIndex(int logicalGroupIndex) {
    this.logicalGroupIndex = logicalGroupIndex;
  }

  public int getCustomConsoleURLIndex() {
    return customConsoleURLIndex;
  }

  public void setCustomConsoleURLIndex(int customConsoleURLIndex) {
    this.customConsoleURLIndex = customConsoleURLIndex;
  }

  /**
   * The int parameter is boxed to Integer before the put, so a stored value is never null, while a
   * null attr makes Hashtable throw NullPointerException. Example: adding A at 7 and then A at 9
   * leaves a single entry, A to 9.
   */
  public void addCustomFieldIndex(CustomAttributeDef attr, int index) {
    this.customFieldIndex.put(attr, index);
  }

  /**
   * Returns the table itself rather than a copy, so entries a caller adds or removes change what
   * this object holds and what later callers see. An empty table means that no custom attribute
   * column has been added.
   */
  public Hashtable<CustomAttributeDef, Integer> getCustomFieldIndex() {
    return customFieldIndex;
  }

  public int getSnmpAuthenticationProtocolColumnIndex() {
    return snmpAuthenticationProtocolColumnIndex;
  }

  /**
   * SNMP authentication and encryption protocol columns are two separate indices from the
   * community string and encryption password columns above.
   */
  public void setSnmpAuthenticationProtocolColumnIndex(
      int snmpAuthenticationProtocolColumnIndex) {
    this.snmpAuthenticationProtocolColumnIndex = snmpAuthenticationProtocolColumnIndex;
  }

  public int getSnmpEncryptionProtocolColumnIndex() {
    return snmpEncryptionProtocolColumnIndex;
  }

  public void setSnmpEncryptionProtocolColumnIndex(
      int snmpEncryptionProtocolColumnIndex) {
    this.snmpEncryptionProtocolColumnIndex = snmpEncryptionProtocolColumnIndex;
  }

  public int getEprColumnIndex() {
    return eprColumnIndex;
  }

  public void setEprColumnIndex(int eprColumnIndex) {
    this.eprColumnIndex = eprColumnIndex;
  }

  /**
   * Returns only the kilogram index; the pound counterpart lives in
   * rowWeightCapacityLbColumnIndex, and a value set here leaves that one at whatever it held.
   */
  public int getRowWeightCapacityKgColumnIndex() {
    return rowWeightCapacityKgColumnIndex;
  }

  public void setRowWeightCapacityKgColumnIndex(
      int rowWeightCapacityKgColumnIndex) {
    this.rowWeightCapacityKgColumnIndex = rowWeightCapacityKgColumnIndex;
  }

  public int getRackWeightCapacityKgColumnIndex() {
    return rackWeightCapacityKgColumnIndex;
  }

  public void setRackWeightCapacityKgColumnIndex(
      int rackWeightCapacityKgColumnIndex) {
    this.rackWeightCapacityKgColumnIndex = rackWeightCapacityKgColumnIndex;
  }

  public int getRackMiscWeightKgColumnIndex() {
    return rackMiscWeightKgColumnIndex;
  }

  public void setRackMiscWeightKgColumnIndex(int rackMiscWeightKgColumnIndex) {
    this.rackMiscWeightKgColumnIndex = rackMiscWeightKgColumnIndex;
  }

  public int getRackWeightKgColumnIndex() {
    return rackWeightKgColumnIndex;
  }

  public void setRackWeightKgColumnIndex(int rackWeightKgColumnIndex) {
    this.rackWeightKgColumnIndex = rackWeightKgColumnIndex;
  }

  public int getWeightKgColumnIndex() {
    return weightKgColumnIndex;
  }

  public void setWeightKgColumnIndex(int weightKgColumnIndex) {
    this.weightKgColumnIndex = weightKgColumnIndex;
  }

  /**
   * Pound-based index, read without reference to the kilogram field; with only the pound column
   * mapped, this returns its index while the kilogram getter still returns -1.
   */
  public int getRowWeightCapacityLbColumnIndex() {
    return rowWeightCapacityLbColumnIndex;
  }

  public void setRowWeightCapacityLbColumnIndex(
      int rowWeightCapacityLbColumnIndex) {
    this.rowWeightCapacityLbColumnIndex = rowWeightCapacityLbColumnIndex;
  }

  public int getRackWeightCapacityLbColumnIndex() {
    return rackWeightCapacityLbColumnIndex;
  }

  public void setRackWeightCapacityLbColumnIndex(
      int rackWeightCapacityLbColumnIndex) {
    this.rackWeightCapacityLbColumnIndex = rackWeightCapacityLbColumnIndex;
  }

  public int getRackMiscWeightLbColumnIndex() {
    return rackMiscWeightLbColumnIndex;
  }

  public void setRackMiscWeightLbColumnIndex(int rackMiscWeightLbColumnIndex) {
    this.rackMiscWeightLbColumnIndex = rackMiscWeightLbColumnIndex;
  }

  public int getRackWeightLbColumnIndex() {
    return rackWeightLbColumnIndex;
  }

  public void setRackWeightLbColumnIndex(int rackWeightLbColumnIndex) {
    this.rackWeightLbColumnIndex = rackWeightLbColumnIndex;
  }

  public int getWeightLbColumnIndex() {
    return weightLbColumnIndex;
  }

  public void setWeightLbColumnIndex(int weightLbColumnIndex) {
    this.weightLbColumnIndex = weightLbColumnIndex;
  }

  /**
   * Platform id and electricity rate accessors come here in reverse order from their field
   * declarations; order has no effect on behaviour.
   */
  public int getPlatformIdColumnIndex() {
    return platformIdColumnIndex;
  }

  public void setPlatformIdColumnIndex(int platformIdColumnIndex) {
    this.platformIdColumnIndex = platformIdColumnIndex;
  }

  public int getElectricityRateColumnIndex() {
    return electricityRateColumnIndex;
  }

  public void setElectricityRateColumnIndex(int electricityRateColumnIndex) {
    this.electricityRateColumnIndex = electricityRateColumnIndex;
  }

  /**
   * Error message column index, read and written like the others with no check against the result
   * column.
   */
  public int getErrorMsgColumnIndex() {
    return errorMsgColumnIndex;
  }

  public void setErrorMsgColumnIndex(int errorMsgColumnIndex) {
    this.errorMsgColumnIndex = errorMsgColumnIndex;
  }

  public int getDeviceIdColumnIndex() {
    return deviceIdColumnIndex;
  }

  public void setDeviceIdColumnIndex(int deviceIdColumnIndex) {
    this.deviceIdColumnIndex = deviceIdColumnIndex;
  }

  public int getProvisioningUserColumnIndex() {
    return provisioningUserColumnIndex;
  }

  public void setProvisioningUserColumnIndex(int provisioningUserColumnIndex) {
    this.provisioningUserColumnIndex = provisioningUserColumnIndex;
  }

  /**
   * Port, username and password for inband REST are three separate indices; setting one leaves the
   * other two at -1.
   */
  public int getInbandRestPortColumnIndex() {
    return inbandRestPortColumnIndex;
  }

  public void setInbandRestPortColumnIndex(int inbandRestPortColumnIndex) {
    this.inbandRestPortColumnIndex = inbandRestPortColumnIndex;
  }

  public int getInbandRestUsernameColumnIndex() {
    return inbandRestUsernameColumnIndex;
  }

  public void setInbandRestUsernameColumnIndex(int inbandRestUsernameColumnIndex) {
    this.inbandRestUsernameColumnIndex = inbandRestUsernameColumnIndex;
  }

  public int getInbandRestPasswordColumnIndex() {
    return inbandRestPasswordColumnIndex;
  }

  public void setInbandRestPasswordColumnIndex(int inbandRestPasswordColumnIndex) {
    this.inbandRestPasswordColumnIndex = inbandRestPasswordColumnIndex;
  }

  public int getVendorColumnIndex() {
    return vendorColumnIndex;
  }

  public void setVendorColumnIndex(int vendorColumnIndex) {
    this.vendorColumnIndex = vendorColumnIndex;
  }

  /**
   * Last accessor pair; slot order follows the same plain read and write as every other index,
   * with -1 until it is set.
   */
  public int getSlotOrderColumnIndex() {
    return slotOrderColumnIndex;
  }

  public void setSlotOrderColumnIndex(int slotOrderColumnIndex) {
    this.slotOrderColumnIndex = slotOrderColumnIndex;
  }
}
