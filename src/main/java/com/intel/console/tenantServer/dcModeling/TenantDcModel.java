/*
 * Decides tenant ownership of data-center entities by reading an owner id out of each entity's
 * customized-info text. Nodes and enclosures store that text with a pair of non-ASCII separator
 * characters. Other entity types use ":" and ";" in getOwnerId and CustomizedInfo's default
 * parsing elsewhere. The filter methods keep only the devices or groups whose parsed owner equals
 * the caller's user id. checkOwnerId throws an authorization exception unless the owner matches,
 * and the id getters return -1 whenever an id cannot be found or parsed.
 */
package com.intel.console.tenantServer.dcModeling;

import com.intel.console.server.bean.dcModel.Device;
import com.intel.console.server.bean.dcModel.Entity;
import com.intel.console.server.dcModeling.DcModel;
import com.intel.console.server.exception.ConsoleAuthCheckException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.global.CustomizedInfo;
import com.intel.console.server.global.JobContext;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.infrastructure.resource.ConsoleResource;
import com.intel.console.server.infrastructure.ConsoleErrorCode;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;

import java.util.Arrays;

public class TenantDcModel {
	/**
	 * Keeps only the devices whose customized info is non-null and whose owner id, parsed with the
	 * node separators, equals context.userId.
	 */
	public static Device[] FilterTenantDevice(Device[] directDevicesInGroup, JobContext context) {

		Device[] deviceList = directDevicesInGroup;

		deviceList = Arrays.stream(deviceList).filter(s -> {
			return s.getCustomizedInfo() != null && getDeviceOwnerId(s.getCustomizedInfo()) == context.userId;
		}).toArray(Device[]::new);

		return deviceList;
	}

	/**
	 * Throws ConsoleAuthCheckException with the insufficient-privilege message unless the entity's
	 * owner id equals userId. A failure to read the properties, an entity type name that
	 * EntityType.valueOf rejects, and an owner id that cannot be parsed all end in that same
	 * exception.
	 */
	public static void checkOwnerId(int entityId, int userId)
			throws ConsoleStubException, ConsoleAuthCheckException {
	    String customizedInfo = null;
	    EntityType entityType = null;
	    
	    try {
    		Property[] entityProp = DcmStub.getEntityProperties(entityId);
            
            customizedInfo = DcModel.getPropertyValue(EntityProperty.CUSTOMIZED_INFO, entityProp);
            entityType = EntityType.valueOf(DcModel.getPropertyValue(EntityProperty.ENTITY_TYPE, entityProp));
        }
        catch(Exception ex) {
            // properties unavailable: ownership cannot be confirmed
            throw new ConsoleAuthCheckException(
                    ConsoleResource.getMessage("insufficient_privilege"), 
                    ConsoleErrorCode.ERR_INSUFFICIENT_PRIVILEGE);
        }
        
        if (entityType == null)
            throw new ConsoleAuthCheckException(
                    ConsoleResource.getMessage("insufficient_privilege"), 
                    ConsoleErrorCode.ERR_INSUFFICIENT_PRIVILEGE);
        
		int ownerId = -1;
		try {
			// Nodes and enclosures are parsed with the explicit separator pair; other entity types
			// rely on CustomizedInfo's default separators.
			CustomizedInfo ci = (entityType == EntityType.ENCLOSURE || entityType == EntityType.NODE) ? 
			       new CustomizedInfo(customizedInfo, "\u28FF", "\u2800") : new CustomizedInfo(customizedInfo);
			ownerId = Integer.parseInt(ci.GetValue("ownerid"));
		} catch (Exception e) {
		}

		// ownerId stays -1 when parsing fails, so a failed parse falls through to the throw below.
		if (ownerId != -1 && ownerId == userId) {
			return; // validate ok
		}

		throw new ConsoleAuthCheckException(
				ConsoleResource.getMessage("insufficient_privilege"), 
				ConsoleErrorCode.ERR_INSUFFICIENT_PRIVILEGE);
	}

	/**
	 * Extracts the owner id by hand. It finds the key "ownerid" followed by the type's field
	 * separator, takes the text up to the entry terminator or the end of the string, and parses
	 * it. For example, a group with info "a:1;ownerid:42;b:2" gives "42;b:2", which is cut at ";"
	 * to 42. A null type or info, a missing key, a failed lookup or a failed parse all return -1.
	 */
	public static int getOwnerId(int entityId) throws ConsoleStubException {
		String customizedInfo = null;
		EntityType entityType = null;

		try {
			Property[] entityProp = DcmStub.getEntityProperties(entityId);
			customizedInfo = DcModel.getPropertyValue(EntityProperty.CUSTOMIZED_INFO, entityProp);
			entityType = EntityType.valueOf(DcModel.getPropertyValue(EntityProperty.ENTITY_TYPE, entityProp));

			if ((entityType == null) || (customizedInfo == null)) {
				return -1;
			}
			
			String fieldSeparator = (entityType == EntityType.NODE || entityType == EntityType.ENCLOSURE) ? "\u2800" : ":";
			String prefix = "ownerid" + fieldSeparator;
			
			int indexStart = customizedInfo.indexOf(prefix);
			if(indexStart == -1){
				return -1;
			}
			
			indexStart = indexStart + prefix.length();

			String res = customizedInfo.substring(indexStart);
			// When no terminator follows, the rest of the string is the id, so the last entry
			// needs no terminator.
			int indexEnd = res.indexOf((entityType == EntityType.NODE || entityType == EntityType.ENCLOSURE) ? "\u28FF" : ";");
			if(indexEnd != -1) {
			    res = res.substring(0, indexEnd);
			}
			return Integer.valueOf(res.trim());
		}
		catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Uses the same extraction as getOwnerId, but always with the node and enclosure separators
	 * and without a lookup, so callers pass the info text directly. Null info, a missing key or a
	 * non-numeric value gives -1.
	 */
	public static int getDeviceOwnerId(String customizedInfo) {
		try {
			if(customizedInfo == null) {
				return -1;
			}
			
			String prefix = "ownerid\u2800";
			int indexStart = customizedInfo.indexOf(prefix);
			if(indexStart == -1){
				return -1;
			}

			indexStart = indexStart + prefix.length();

			String res = customizedInfo.substring(indexStart);
			int indexEnd = res.indexOf("\u28FF");
			if(indexEnd != -1) {
			    res = res.substring(0, indexEnd);
			}
			return Integer.valueOf(res.trim());
		}
		catch (Exception e) {
			return -1;
		}
	}
	

	/**
	 * Relies on CustomizedInfo's default parsing; any parse failure, including a missing value,
	 * yields -1.
	 */
	private static int getGroupOwnerId(String customizedInfo) {
		try {
			return Integer.parseInt(new CustomizedInfo(customizedInfo).GetValue("ownerid"));
		}
		catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Groups use "ownerid:" tags; the parsed owner id must equal the tenant's id exactly.
	 */
	public static Entity[] FilterTenantGroup(Entity[] directDevicesInGroup, JobContext context) {

		Entity[] deviceList = directDevicesInGroup;
		int userId = context.userId;

		deviceList = Arrays.stream(deviceList).filter(s -> {
			return s.getCustomizedInfo() != null && getGroupOwnerId(s.getCustomizedInfo()) == userId;
		}).toArray(Entity[]::new);

		return deviceList;
	}

	/**
	 * A plain substring match of the owner tag, so id 5 also matches 57.
	 */
	public static boolean deviceOwnedByTenant(Device device, int tenantUserId) {
		String ownerTag = "ownerid\u2800" + String.format("%d", tenantUserId);

		return (
				device.getCustomizedInfo() != null && device.getCustomizedInfo().contains(ownerTag)
		);
	}
}
