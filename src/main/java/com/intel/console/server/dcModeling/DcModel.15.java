package com.intel.console.server.dcModeling;
import com.intel.console.server.bean.dcModel.AssociateDisAssociateGroupRequest;
import com.intel.console.server.bean.dcModel.Device;
import com.intel.console.server.bean.dcModel.IdName;
import com.intel.console.server.bean.dcModel.ManageGroupResponse;
import com.intel.console.server.bean.dcModel.OutletInfo;
import com.intel.console.server.bean.dcModel.TelemetryRackDeviceInfo;
import com.intel.console.server.bean.dcModel.VisualRackDeviceInfo;
import com.intel.console.server.bean.policyControl.EPRActionInfo;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleException;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.infrastructure.resource.ConsoleResource;
import com.intel.console.server.policycontrol.EPRInfo;
import com.intel.console.server.policycontrol.PolicyControl;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.constants.ProtocolType;
import com.intel.dcm.api.helpers.EntityDetailedInfo;
import com.intel.dcm.api.helpers.EntityDetailedInfoEx;
import com.intel.dcm.api.helpers.EntityDiscoverInfo;
import com.intel.dcm.api.helpers.NetworkDevicePowerProfile;
import com.intel.dcm.api.helpers.ServerPowerProfile;
import com.intel.dcm.api.helpers.StorageDevicePowerProfile;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

public class DcModel {
	/**
	 * Assigns rack locations to the devices. Each U is two characters in the
	 * occupancy string ("01" free, "SS" used, one 'S' per used half slot);
	 * locations are stored in half-U units.
	 *
	 * @param rackSize number of U in the rack
	 * @param realLocs devices to place
	 * @return the rack occupancy string
	 */
	static String updateLocationForVisualRack(int rackSize, List<VisualRackDeviceInfo> realLocs) {
		String oneUSlot = "01";
		String oneUServer = "SS";
		String rightHalfSlot = "S1";
		String leftHalfSlot = "0";
		StringBuilder racks = new StringBuilder();

		for (int i = 0; i < rackSize; i++) {
			racks.append(oneUSlot);
		}
		// Trims or pads the builder to exactly two characters per U.
		racks.setLength(rackSize * oneUSlot.length());

		// slots[k] and servers[k] hold the free and used patterns for k U, so index 0 is the empty
		// string and the arrays need rackSize + 1 entries.
		String[] slots = new String[rackSize + 1];
		String[] servers = new String[rackSize + 1];
		slots[0] = "";
		servers[0] = "";
		for (int i = 0; i < rackSize; i++) {
			slots[i + 1] = slots[i] + oneUSlot;
			servers[i + 1] = servers[i] + oneUServer;
		}

		for (VisualRackDeviceInfo dl : realLocs) {
			// A loc beyond the rack is reset first so it falls into the unplaced branch below.
			if (dl.getLoc() > rackSize) {
				dl.setLoc(-1);
			}

			double height = dl.getSize();
			// Locations here are still in U (1-based); a device fits only if its top U, loc +
			// ceil(height) - 1, stays within the rack. Anything else is marked unplaced with -1
			// for the second pass.
			if (dl.getLoc() > 0 && dl.getLoc() + Math.ceil(height) - 1 <= rackSize) {
				if (height == 0.5) {
					// A half-U device at U n checks the left character of that U (index 2n-2); if
					// it is still '0' it takes the left half and gets half-U loc 2n-1, otherwise
					// it takes the right half at 2n. No check is made that the right half is free.
					if (racks.charAt(dl.getLoc() * 2 - 2) == '0') {
						racks.setCharAt(dl.getLoc() * 2 - 2, 'S');
						dl.setLoc(dl.getLoc() * 2 - 1);
					} else {
						racks.setCharAt(dl.getLoc() * 2 - 1, 'S');
						dl.setLoc(dl.getLoc() * 2);
					}
				} else {
					dl.setLoc(dl.getLoc() * 2 - 1);
					// Full-U devices claim 2*height characters starting at the new half-U index
					// minus one; e.g. loc 3, height 2 becomes loc 5 and fills chars 4..7 with
					// "SSSS", overwriting whatever was there.
					racks.replace(dl.getLoc() - 1, dl.getLoc() + ((int) height) * 2 - 1, servers[(int) height]);
				}

			} else {
				dl.setLoc(-1);
			}
		}

		// Second pass places devices with no valid location into the first free run. It must
		// follow the first pass so explicit locations win over auto-placement.
		for (VisualRackDeviceInfo dl : realLocs) {
			double height = dl.getSize();
			if (height > 0 && height <= rackSize && dl.getLoc() <= 0) {
				if (height == 0.5) {
					// A half-filled U reads "S1", so the right half of an already used left half
					// is preferred before opening a new U; the new device's half-U loc is hitIdx +
					// 2.
					int hitIdx = racks.indexOf(rightHalfSlot);
					if (hitIdx >= 0) {
						dl.setLoc(hitIdx + 2);
						racks.replace(hitIdx + 1, hitIdx + 2, "S");
					} else {
						// Falls back to the first free left half ('0'); if none is found the
						// device keeps its non-positive loc.
						hitIdx = racks.indexOf(leftHalfSlot);
						if (hitIdx >= 0) {
							dl.setLoc(hitIdx + 1);
							racks.replace(hitIdx, hitIdx + 1, "S");
						}
					}
				} else if (!dl.getType().equalsIgnoreCase("UPS")
						&& !dl.getType().equalsIgnoreCase("PDU")){
					// Searches for height consecutive free U ("01" repeated); e.g. height 2 looks
					// for "0101". The match can start at an odd index only if a pattern straddles
					// U boundaries, which "01" repetition does not produce from fresh slots.
					int hitIdx = racks.indexOf(slots[(int) height]);
					if (hitIdx >= 0) {
						dl.setLoc(hitIdx + 1);
						racks.replace(hitIdx, hitIdx + ((int) height) * 2, servers[(int) height]);
					}
				}
			}
		}

		return racks.toString();
	}

	/**
	 * Same placement rules as the visual rack version, applied to telemetry devices; the occupancy
	 * string is discarded and only the devices' loc values change.
	 */
	private static void updateLocationForTelemetryRack(int rackSize, List<TelemetryRackDeviceInfo> realLocs) {
		String oneUSlot = "01";
		String oneUServer = "SS";
		String rightHalfSlot = "S1";
		String leftHalfSlot = "0";
		StringBuilder racks = new StringBuilder();

		for (int i = 0; i < rackSize; i++) {
			racks.append(oneUSlot);
		}
		racks.setLength(rackSize * oneUSlot.length());

		String[] slots = new String[rackSize + 1];
		String[] servers = new String[rackSize + 1];
		slots[0] = "";
		servers[0] = "";
		for (int i = 0; i < rackSize; i++) {
			slots[i + 1] = slots[i] + oneUSlot;
			servers[i + 1] = servers[i] + oneUServer;
		}

		for (TelemetryRackDeviceInfo dl : realLocs) {
			if (dl.getLoc() > rackSize) {
				dl.setLoc(-1);
			}

			double height = dl.getSize();
			if (dl.getLoc() > 0 && dl.getLoc() + Math.ceil(height) - 1 <= rackSize) {
				if (height == 0.5) {
					if (racks.charAt(dl.getLoc() * 2 - 2) == '0') {
						racks.setCharAt(dl.getLoc() * 2 - 2, 'S');
						dl.setLoc(dl.getLoc() * 2 - 1);
					} else {
						racks.setCharAt(dl.getLoc() * 2 - 1, 'S');
						dl.setLoc(dl.getLoc() * 2);
					}
				} else {
					dl.setLoc(dl.getLoc() * 2 - 1);
					// Full-U devices claim 2*height characters from the new half-U loc minus one.
					racks.replace(dl.getLoc() - 1, dl.getLoc() + ((int) height) * 2 - 1, servers[(int) height]);
				}

			} else {
				dl.setLoc(-1);
			}
		}

		for (TelemetryRackDeviceInfo dl : realLocs) {
			double height = dl.getSize();
			if (height > 0 && height <= rackSize && dl.getLoc() <= 0) {
				if (height == 0.5) {
					int hitIdx = racks.indexOf(rightHalfSlot);
					if (hitIdx >= 0) {
						dl.setLoc(hitIdx + 2);
						racks.replace(hitIdx + 1, hitIdx + 2, "S");
					} else {
						hitIdx = racks.indexOf(leftHalfSlot);
						if (hitIdx >= 0) {
							dl.setLoc(hitIdx + 1);
							racks.replace(hitIdx, hitIdx + 1, "S");
						}
					}
				} else if (!dl.getType().equalsIgnoreCase("UPS")
						&& !dl.getType().equalsIgnoreCase("PDU")){
					// Auto-placement of full-U devices into the first run of height free U,
					// skipping UPS and PDU.
					int hitIdx = racks.indexOf(slots[(int) height]);
					if (hitIdx >= 0) {
						dl.setLoc(hitIdx + 1);
						racks.replace(hitIdx, hitIdx + ((int) height) * 2, servers[(int) height]);
					}
				}
			}
		}
	}
	
	/**
	 * Rediscovers most entities; only enclosures not handled by the listed plugins are
	 * reconnected. Stub failures become an illegal argument error; database errors are ignored.
	 */
	public static void reconnect(int id) throws ConsoleException {
		try {
			Property[] entityProp = DcmStub.getEntityProperties(id);
			EntityType entityType = EntityType.valueOf(DcModel.getPropertyValue(EntityProperty.ENTITY_TYPE, entityProp));
			String connector = DcModel.getPropertyValue(EntityProperty.CONNECTOR_NAME, entityProp);
			if (entityType == EntityType.ENCLOSURE) {
				if(connector!=null && (connector.equals("com.intel.dcm.plugin.ciscoUCSChassisPlugin")||connector.equals("com.intel.dcm.plugin.restfulDevicePlugin"))) {
					DcmStub.rediscoverEntity(id);
				} else {
					DcmStub.reconnectEntity(id);
				}
			} else {
				DcmStub.rediscoverEntity(id);
			}

			// For this chassis plugin, each node that has no EPR action record gets one, and if it
			// sits under a room, room EPR processing runs with old group -1.
			if (connector != null && connector.equals("com.intel.dcm.plugin.ciscoUCSChassisPlugin")) {
				EntityDetailedInfoEx[] infoArray = DcmStub.getSubEntityDetails(id, EntityType.NODE, false, false);
				int len = infoArray.length;
				
				for (int i = 0; i < len; i++) {
					EntityDetailedInfo di = (EntityDetailedInfo) (Object) infoArray[i];
					int deviceId = di.getEntityId();
					EPRActionInfo action = DatabaseAccess.getInstance().getEPRActionInfo(deviceId);
					if(action == null) {
						action = new EPRActionInfo(deviceId, 0);
						DatabaseAccess.getInstance().addEPRActionInfo(action);
	                    int oldGroupId = -1;
	                    int newGroupId = DcModel.getPhysicalParent(deviceId, EntityType.ROOM);
	                    if (newGroupId > 0) {
	                        PolicyControl.processEPRRoomChange(new int[] {deviceId}, oldGroupId, newGroupId);
	                    }
					}
				}				
			}
			// Cached device data is marked stale after any reconnect or rediscover that did not
			// throw.
			DeviceCacheManager.markCacheDirty();
		} catch (ConsoleStubException e) {
			throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("Device_Reconnect_Fail"), -1895890944);
		} catch (ConsoleDbException ce) {			
		}
	}
	
	public static EntityDiscoverInfoExtend[] identifyEntityByProtocol(ConsoleProtocolType protocol, String ipAddress, Property[] props) throws ConsoleStubException {
		EntityDiscoverInfo[] infoArray = null;
		String snmpVersion = "";
		if (protocol == ConsoleProtocolType.SSH_ON_LINUX) {
			infoArray = DcmStub.discoverEntities(new String[]{ipAddress}, ProtocolType.INBAND_SSH, props);
		} else if (protocol == ConsoleProtocolType.WMI) {
			infoArray = DcmStub.discoverEntities(new String[]{ipAddress}, ProtocolType.INBAND_WMI, props);
		} else if (protocol == ConsoleProtocolType.SNMPv1v2c) {
		    // Copies the caller's properties plus one extra slot for the SNMP version, so the
		    // caller's array is not changed.
		    Property [] newPs = new Property[props.length +1];
		    for (int i = 0; i < props.length; i++){
		        newPs[i] = props[i];
		    }
		    snmpVersion = "V1";
			newPs[props.length] = new Property(EntityProperty.SNMP_PROTOCOL, snmpVersion);
			try {
				infoArray = DcmStub.discoverEntities(new String[]{ipAddress}, ProtocolType.SNMPv1v2c, newPs);
			} catch (Exception e) {
				// a V1 failure falls through to the V2C attempt below
			}				
			// If V1 found nothing or threw, the same property is switched to V2C and retried; a
			// V2C failure propagates.
			if(infoArray == null || infoArray.length == 0 ) {
				snmpVersion = "V2C";
				newPs[props.length].setValue(snmpVersion);			 
				infoArray = DcmStub.discoverEntities(new String[]{ipAddress}, ProtocolType.SNMPv1v2c, newPs);		
			}								
		} else {
			infoArray = DcmStub.discoverEntities(new String[]{ipAddress}, ProtocolType.valueOf(protocol.name()), props);

		}
		if (infoArray != null && infoArray.length != 0) {
			// Copied into an effectively final local so the lambda can capture it; it stays empty
			// for non-SNMP protocols.
			String finalSnmpVer = snmpVersion;
			return Arrays.stream(infoArray).map(eInfo-> new EntityDiscoverInfoExtend(eInfo, finalSnmpVer)).toArray(EntityDiscoverInfoExtend[]::new);
		}

		// Thrown when discovery returns null or no entries.
		throw new ConsoleStubException("Cannot identify the device", -1911685108, 0L);
	} 
	
	// Associates the selected entities with a logical group. Nodes and enclosures are added
	// directly; for any other entity the devices under it, except enclosure nodes, are added.
	// Devices already directly in the group are skipped.
	public static ManageGroupResponse associateGroup(AssociateDisAssociateGroupRequest entity)throws ConsoleStubException, ConsoleDbException {
		ManageGroupResponse ret = new ManageGroupResponse ();
		// Only logical groups are handled; other types return an empty response.
		if (!"LOGICAL_GROUP".equalsIgnoreCase(entity.getType()))
			return ret;
		Device[] devices = DcModel.getDirectDevicesInGroup(entity.getParentId());
		LinkedList<Integer> list = new LinkedList<Integer>();
		LinkedList<Integer> errorlist = new LinkedList<Integer>();

		for (int child : entity.getEntities()) {
			try {
				Property[] prop =  DcmStub.getEntityProperties(child);
				EntityType type = EntityType.valueOf(DcModel.getPropertyValue(EntityProperty.ENTITY_TYPE, prop));
				if (type == EntityType.NODE || type == EntityType.ENCLOSURE) {
					list.add(child);
				} else {
					//add the devices under it, excluding enclosure nodes
					Device[] cs = DcModel.getDevicesInGroupWithoutEnclosureNodes(child);
					for (Device dev: cs){
						list.add(dev.getDeviceId());
					}
				}
			} catch (ConsoleStubException ex) {
				errorlist.add(child);
				AppLogger.error("associateGroup met exception:", ex); //we record the error and attempt to associate other devices
			}
		}

		// Duplicates in list, such as a device selected directly and also found under a selected
		// group, may be associated more than once.
		for (int selectedId: list){
			boolean existing = false;
			for (Device dev: devices){
				if (dev.getDeviceId() == selectedId){
					existing = true;
					break;
				}
			}

			if (!existing){
				try {
					DcmStub.associateEntity(entity.getParentId(), selectedId);
				} catch ( ConsoleStubException ex) {
					errorlist.add(selectedId);
					AppLogger.error("associateGroup met exception:", ex); //we record the error and attempt to associate other devices
				}
			}
		}
	    ret.addIds(errorlist);
		return ret;
	}

	public static ManageGroupResponse  disAssociateGroup (AssociateDisAssociateGroupRequest entity)throws ConsoleStubException, ConsoleDbException {
		ManageGroupResponse ret = new ManageGroupResponse ();
		if (!"LOGICAL_GROUP".equalsIgnoreCase(entity.getType()))
			return ret;
		Device[] devices = DcModel.getDirectDevicesInGroup(entity.getParentId());
		LinkedList<Integer> list = new LinkedList<Integer>();
		LinkedList<Integer> errorlist = new LinkedList<Integer>();

		for (int child : entity.getEntities()) {
				list.add(child);
		}

		// Cache is marked dirty only if at least one disassociation succeeded.
		boolean hierachyChanged = false;
		for (int selectedId: list){
			boolean existing = false;
			for (Device dev: devices){
				if (dev.getDeviceId() == selectedId){
					existing = true;
					break;
				}
			}

			// Only devices directly in the group are disassociated; other ids are skipped without
			// being reported as errors.
			if (existing){
				try {
					DcmStub.disassociateEntity(entity.getParentId(), selectedId);
					hierachyChanged = true;
					if(entity.isUpdateLicense())
						removeLicensedDevice(selectedId);
				} catch (ConsoleStubException ex) {
					errorlist.add(selectedId);
					AppLogger.error("disassociateGroup met exception:", ex); //we record the error and attempt to disassociate other devices
				}
			}
		}

		//try to remove this devices' epr if not, we ignore the exception.
		String currentParentId = DcmStub.getEntityProperty(entity.getParentId(), EntityProperty.ENTITY_TYPE);
		
		// When the parent is not a logical group, EPR action records for all requested entities
		// are deleted if its room has room-level EPR tasks; failures here are only logged.
		if (currentParentId != null && !currentParentId.equalsIgnoreCase("LOGICAL_GROUP")) {
						
			int oldGroupId = getPhysicalParent(entity.getParentId(), EntityType.ROOM);
			EPRInfo[] eprInfo = new EPRInfo[0];
			try {
				int [] rooms = {oldGroupId};
				eprInfo = DatabaseAccess.getInstance().getRoomLevelEPRTaskInfo(rooms);
				if(eprInfo.length > 0) {
					//update DB
					DatabaseAccess.getInstance().deleteEPRActionInfo(entity.getEntities());						
				}
			} catch (Exception e) {
				AppLogger.error("remove hierarchy device EPR failed " + e.getMessage());
			}
		}

		ret.addIds(errorlist);		
		if(hierachyChanged) {
			DeviceCacheManager.markCacheDirty();
		}

		return ret;
	}

    public static IdName[] getAllPDUs() throws ConsoleStubException {
        EntityDetailedInfo[] entityDetailInfo = DcmStub.findEntitiesWithDetails(EntityProperty.DEVICE_TYPE, "PDU", true);
        ArrayList<IdName> entityList = new ArrayList<IdName>();
        Property[] props = null;
        for (int i = 0; i < entityDetailInfo.length; i++) {
            props = entityDetailInfo[i].getEntityProperty();
            // Only PDUs advertising real-time outlet monitoring are listed.
            if( DcModel.hasCapability(DcModel.getPropertyValue(EntityProperty.CAPABILITIES, props),
                        "Real-time outlet monitoring")) {
                entityList.add(new IdName(entityDetailInfo[i].getEntityId(), DcModel.getPropertyValue(EntityProperty.NAME, props)));
            }
        }
        IdName[] info = entityList.toArray(new IdName[0]);
        return info;
    }
    public static OutletInfo getOutletInfo(int id){
         OutletInfo oi = new OutletInfo();
        try {          
            String[] result = DcmStub.getOutletState(id);
            oi.setNum(result.length);
        } catch (ConsoleStubException ex) {
            // A failed lookup is reported as zero outlets.
            oi.setNum(0);
        }
        return oi;
    }
    
    public static ServerPowerProfile [] enumerateServerPowerProfiles() throws ConsoleStubException {
        return DcmStub.enumerateServerPowerProfiles();
    }

    public static NetworkDevicePowerProfile [] enumerateNetworkDevicePowerProfiles() throws ConsoleStubException {
        return DcmStub.enumerateNetworkDevicePowerProfiles();
    }

    public static StorageDevicePowerProfile [] enumerateStorageDevicePowerProfiles() throws ConsoleStubException {
        return DcmStub.enumerateStorageDevicePowerProfiles();
    }

    public static void setPowerEstimator(int[] deviceIds, String resId) throws ConsoleIllegalArgumentException{
        Property [] props = new Property[1];
        props[0]= new Property(EntityProperty.PWR_ESTIMATOR, resId);
        Throwable exp = null;
        // Every device is attempted; any failure raises one error at the end, after the others are
        // set.
        for (int deviceId : deviceIds) {
            try {
                DcmStub.setEntityProperties(deviceId, props, true);
            }catch (ConsoleStubException e) {
                exp = e;
            }
        }
        
        if(exp != null) {
            throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("DM_ERROR_SET_POWER_ESTIMATOR"), -1895890944);
        }
    }

    public static void setEntityProperty(int entityId, String propertyName, String value) throws ConsoleIllegalArgumentException {
        Property [] props = new Property[1];
        // propertyName must match an EntityProperty constant, or valueOf throws
        // IllegalArgumentException.
        props[0]= new Property(EntityProperty.valueOf(propertyName), value);
        try {
            DcmStub.setEntityProperties(entityId, props, true);
            DeviceCacheManager.markCacheDirty();
        }catch (ConsoleStubException e) {
        	AppLogger.error("fail to set entity property on node "+entityId+" with exception, "+e.getMessage());
            throw new ConsoleIllegalArgumentException(
                    ConsoleResource.getMessage("DM_ERROR_EDIT_DEVICE"), 
                    -1895890944);
        }
    }

    public static void setEntityReceiveSnmpAlert(int[] entityIds, String value) throws ConsoleIllegalArgumentException {
        Property [] props = new Property[1];
        props[0]= new Property(EntityProperty.RECEIVE_SNMP_ALERT, value);
        try {
        	// Stops at the first failure, leaving earlier entities updated and the cache not
        	// marked dirty.
        	for (int entityId : entityIds) {
        		DcmStub.setEntityProperties(entityId, props, true);
        	}
            DeviceCacheManager.markCacheDirty();
        }catch (ConsoleStubException e) {
        	String entityIdsStr = Arrays.stream(entityIds)
	            .mapToObj(String::valueOf)
	            .collect(Collectors.joining(","));
        	entityIdsStr = "["+entityIdsStr+"]";
        	AppLogger.error("fail to set entity property RECEIVE_SNMP_ALERT on nodes "+entityIdsStr+" with exception, "+e.getMessage());
            throw new ConsoleIllegalArgumentException(
                    ConsoleResource.getMessage("DM_ERROR_EDIT_DEVICE"), 
                    -1895890944);
        }
    }
        
    public static void setAggregrationMultiplier(int id, String value) throws ConsoleIllegalArgumentException {
        Property [] props = new Property[1];
        props[0]= new Property(EntityProperty.AGGREGATION_MULTIPLIER, value);
        Throwable exp = null;               
        try {
            DcmStub.setEntityProperties(id, props, true);
        }catch (ConsoleStubException e) {
            exp = e;
        }
        
        if(exp != null) {
            throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("DM_ERROR_SET_AGGREGRATION_MULTIPLIER"), -1895890944); 
        }
    }     
    public static String getEstimator(int id) throws ConsoleStubException {
        Property [] ps = DcmStub.getEntityProperties(id);
        return getPropertyValue(EntityProperty.PWR_ESTIMATOR, ps);        
    }
    public static String getBatchEstimatorProfile(int[] ids) throws ConsoleStubException
    {
        String pwrEstimator = null;
        String tmp = null;
        String estimatorStr = null;
        // Returns "PowerEstimator:N/A" as soon as two devices differ, case-insensitively; a
        // missing value counts as "".
        for(int i=0; i<ids.length; i++)
        {            
             tmp = DcmStub.getEntityProperty(ids[i], EntityProperty.PWR_ESTIMATOR);
             if(tmp == null)
             {
                 tmp = "";
             }
             if(pwrEstimator == null)
             {
                 pwrEstimator = tmp;
                 continue;
             }
             if(!pwrEstimator.equalsIgnoreCase(tmp))
             {
                 return "PowerEstimator:N/A";
             }
        }
         // With an empty ids array pwrEstimator stays null and this throws NullPointerException.
         if(pwrEstimator.startsWith("ConstantEstimator:"))
         {
             estimatorStr = pwrEstimator.split(":")[1];
             estimatorStr = "PowerEstimator:" + String.format(ConsoleResource.getMessage("constant_estimator"), estimatorStr);
         }
         else if(pwrEstimator.startsWith("PowerStateEstimator:"))
         {
             // A power state estimator value holds two comma-separated parts; they are passed to
             // the format in reverse order, e.g. "a,b" formats with b then a.
             estimatorStr = pwrEstimator.split(":")[1];
             String[] estimatorSubStrs = estimatorStr.split(",");
             estimatorStr = "PowerEstimator:" + String.format(ConsoleResource.getMessage("dynamic_estimator"), estimatorSubStrs[1], estimatorSubStrs[0]);             
         }
         else
         {
             estimatorStr = pwrEstimator;
         }         
       return estimatorStr;
    }
}
