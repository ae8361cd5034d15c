package com.intel.console.server.dcModeling;
import com.intel.console.server.bean.dcModel.AddEditGroupInfo;
import com.intel.console.server.bean.dcModel.ManageGroupResponse;
import com.intel.console.server.bean.dcModel.RackPositionData;
import com.intel.console.server.bean.dcModel.RoomPositionData;
import com.intel.console.server.bean.dcModel.RoomRackPositionChangeData;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.global.CustomizedInfo;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.infrastructure.resource.ConsoleResource;
import com.intel.console.server.sustainability.SustainabilityHandler;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;

import java.io.IOException;
import java.util.LinkedList;

/**
 * Edits datacenters, rooms, rows, racks and logical groups, writing entity properties and layout
 * data.
 */
public class DcModel {
	
	/**
	 * Shared by all edits in this class so their property and layout writes do not interleave.
	 */
	protected static Object memoryLock = new Object();

	
	/**
	 * Batch edit groups
	 * @param reqData request object containing input names
	 * @return response object
	 * @throws ConsoleIllegalArgumentException 
	 * @throws IOException 
	 * @throws ConsoleDbException 
	 */
	public static ManageGroupResponse editGroups(AddEditGroupInfo reqData) throws ConsoleIllegalArgumentException, ConsoleStubException, ConsoleDbException, IOException {

		EntityType entityType = null;
		SustainabilityHandler.PueChangeType pueChangeType = SustainabilityHandler.PueChangeType.UNCHANGE;

		try {
			// An unknown type name is reported as an illegal value instead of letting the enum
			// exception escape.
			entityType = EntityType.valueOf(reqData.getType());
		} catch (IllegalArgumentException e) {
			throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("DM_ERROR_6"),
					ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE, -1895890944);
		}
		final LinkedList<Property> properties = new LinkedList<>();
		final int[] ids = reqData.getId();

		ManageGroupResponse resp = new ManageGroupResponse();
		// One id replaces every field, including name, description and cleared values. Several ids
		// only apply fields that were set. An empty id array saves nothing except the CEF call.
		if (ids.length == 1) {

			properties.add(new Property(EntityProperty.NAME, reqData.getName()));
			properties.add(new Property(EntityProperty.DESCRIPTION, reqData.getDescription()));

			// add the dimension and PDU power limit properties for rack
			if (entityType == EntityType.RACK) {
				if(reqData.getSpace()>0){
					properties.add(new Property(EntityProperty.DIMENSION, "" + reqData.getSpace()));
				}
				properties.add(new Property(EntityProperty.PDU_PWR_LIMIT, "" + reqData.getPower()));
			}


			// add CI info for RACK (slot order, weight, etc); not allowed for datacenter/room and logical group
			if (entityType == EntityType.RACK) {
				properties.add(new Property(EntityProperty.PDU_PWR_AS_IT_EQPMNT_PWR, reqData.getUsePduPwr() == 0 ? "False" : "True"));
				// get existing rack custom info
				CustomizedInfo ci = new CustomizedInfo(DcmStub.getEntityProperty(ids[0], EntityProperty.CUSTOMIZED_INFO));
				ci.SetValue("slotOrder", String.valueOf(reqData.getSlotOrder() == 1 ? 1 : 0));
				//update rack weight
				WeightUtil.setCustomInfo(ci, WeightUtil.WeightDataType.WEIGHT, reqData.getWeight());
				//update rack misc weight
				WeightUtil.setCustomInfo(ci, WeightUtil.WeightDataType.MISC_WEIGHT, reqData.getMiscWeight());
				//update rack weight capacity
				WeightUtil.setCustomInfo(ci, WeightUtil.WeightDataType.WEIGHT_CAPACITY, reqData.getWeightCapacity());
				properties.add(new Property(EntityProperty.CUSTOMIZED_INFO, ci.toString()));
			}

			// add PUE for DCs and Rooms only (for racks, we set CEF instead)
			if (entityType == EntityType.DATACENTER || entityType == EntityType.ROOM) {
				CustomizedInfo ci = new CustomizedInfo(DcmStub.getEntityProperty(ids[0], EntityProperty.CUSTOMIZED_INFO));
				// A PUE of 1 or less clears the stored value and marks the change as CLEAR for the
				// CEF save; for example 1.0 clears it and 1.4 stores "1.4".
				if (reqData.getPue() <= 1) {
					pueChangeType = SustainabilityHandler.PueChangeType.CLEAR;
					ci.SetValue("pue", "");
				}
				else {
					pueChangeType = SustainabilityHandler.PueChangeType.SET;
					ci.SetValue("pue", "" + reqData.getPue());
				}

				if(entityType == EntityType.DATACENTER) {
					//update electricity rate
					if(reqData.getElectricityRate() >= 0){
						ci.SetValue("electricityRate", "" + reqData.getElectricityRate());
					}else{
						ci.removeField("electricityRate");
					}
				}

				properties.add(new Property(EntityProperty.CUSTOMIZED_INFO, ci.toString()));

			}

			// add CI info for Row; not allowed for datacenter/room
			else if(entityType == EntityType.ROW)
			{
				// get existing Row custom info
				CustomizedInfo ci = new CustomizedInfo(DcmStub.getEntityProperty(ids[0], EntityProperty.CUSTOMIZED_INFO));

				ci.SetValue("ORIENTATION", ""+reqData.getRowOrientation());

				//update row weight capacity
				WeightUtil.setCustomInfo(ci, WeightUtil.WeightDataType.WEIGHT_CAPACITY, reqData.getWeightCapacity());
				properties.add(new Property(EntityProperty.CUSTOMIZED_INFO, ci.toString()));
			}
			// add CI info for Logical Group
			else if (entityType == EntityType.LOGICAL_GROUP) {
				CustomizedInfo ci = new CustomizedInfo(DcmStub.getEntityProperty(ids[0], EntityProperty.CUSTOMIZED_INFO));
				if(reqData.isHasTenantOwner() && reqData.getTenantOwnerId() > 0) {
					ci.SetValue("ownerid", String.format("%d", reqData.getTenantOwnerId()));
				}else{
					ci.removeField("ownerid");
				}

				properties.add(new Property(EntityProperty.CUSTOMIZED_INFO, ci.toString()));
			}



			// add the PDU power limit property for datacenters, rooms and rows
			if(entityType == EntityType.DATACENTER ||
					entityType == EntityType.ROOM  ||
					entityType == EntityType.ROW) {
				if(reqData.getPower() > 0){
					properties.add(new Property(EntityProperty.PDU_PWR_LIMIT, "" + reqData.getPower()));
				} else {
					// A power of 0 or less sends a null limit for this entity.
					properties.add(new Property(EntityProperty.PDU_PWR_LIMIT, null));
				}
			}

			// save the properties, then the rack layout coordinates or the room origin
			synchronized (memoryLock) {
			try {
				DcmStub.setEntityProperties(ids[0], properties.toArray(new Property[] {}), true);
				} catch (ConsoleStubException e) {
				// A failed property save marks the whole request as failed, but the rack position
				// or room origin below is still written.
				resp.setFailureIdList(ids);
			}

				if(entityType == EntityType.RACK) {
					RoomRackPositionChangeData pos = new RoomRackPositionChangeData();
					RackPositionData[] rackPos = new RackPositionData[1];
					rackPos[0] = new RackPositionData(ids[0],"",reqData.getGridCol(),reqData.getGridRow(),reqData.getRackDir());
					pos.setAdded(rackPos);
					// The same entry is passed as both deleted and added, so the stored position
					// for this rack is replaced instead of a second row being added beside it.
					pos.setDeleted(rackPos);
					try
					{
						DatabaseAccess.getInstance().saveRoomRackChangeData(pos);
					}
					catch(ConsoleDbException e)
					{
						e.printStackTrace();
						// should be fine to ignore and let the rack layout move back to default position
					}
				}else if(entityType == EntityType.ROOM) {
					try {
						String conf = "room_" + ids[0] + "_origin";
						int originPos = reqData.getOriginPos();
						// Only origins 0 to 3 are stored; any other value falls back to 0, so 7 is
						// saved as 0.
						originPos = (originPos >= 0 && originPos <= 3) ? originPos : 0;
						DatabaseAccess.getInstance().setConfiguration(0, conf, String.valueOf(originPos));
						setDefaultRoomBackground(ids[0],originPos);
					}catch(Exception e){
						AppLogger.error("fail to set room origin with id:  "+ids[0]+" with exception: "+e.getMessage());
					}
				}

			} // end synchronized

		} else if (ids.length > 1) {
			LinkedList<Integer> failedIds = new LinkedList<>();
			// In batch edits only positive space and power are sent, so 0 keeps each entity's
			// existing value.
			if(reqData.getSpace()>0){
				properties.add(new Property(EntityProperty.DIMENSION, "" + reqData.getSpace()));
			}
			if(reqData.getPower()>0){
				properties.add(new Property(EntityProperty.PDU_PWR_LIMIT, "" + reqData.getPower()));
			}
			if (entityType == EntityType.RACK) {
				// Only turning the option on is applied in batch edits; a value other than 1
				// leaves each rack's setting as it is.
				if(reqData.getUsePduPwr()==1){
					properties.add(new Property(EntityProperty.PDU_PWR_AS_IT_EQPMNT_PWR, "True"));
				}

				// rack layout coordinates; values not given keep the existing position
				if(reqData.getGridRow()>0 || reqData.getGridCol()>0 || reqData.getRackDir()>0)
				{
					RoomPositionData allRackPos = DatabaseAccess.getInstance().getRoomRackPosition(ids);
					RoomRackPositionChangeData pos = new RoomRackPositionChangeData();
					RackPositionData[] rackPos = new RackPositionData[ids.length];

					for(int i=0;i<ids.length;i++)
					{
						RackPositionData existingRackPos = null;
						for(RackPositionData rackPosData: allRackPos.getRacks())
						{
							if(rackPosData.getId()==ids[i])
							{
								existingRackPos = rackPosData;
								break;
							}
						}
						// A rack with no stored position starts from column 0, row 0, direction 0
						// before the request values are applied.
						double gridCol = 0;
						double gridRow = 0;
						int dir = 0;

						if(existingRackPos != null)
						{
							gridCol = existingRackPos.getX();
							gridRow = existingRackPos.getY();
							dir = existingRackPos.getDir();
						}

						if(reqData.getGridCol() > 0)
						{
							gridCol = reqData.getGridCol();
						}
						if(reqData.getGridRow() > 0)
						{
							gridRow = reqData.getGridRow();
						}
						if(reqData.getRackDir() > 0)
						{
							dir = reqData.getRackDir();
						}

						rackPos[i] = new RackPositionData(ids[i],"",gridCol,gridRow,dir);

					}
					pos.setAdded(rackPos);
					// The same array is both deleted and added, which replaces the stored position
					// of every selected rack in one save.
					pos.setDeleted(rackPos);
					try
					{
						DatabaseAccess.getInstance().saveRoomRackChangeData(pos);
					}
					catch(ConsoleDbException e)
					{
						// like above code, the failure is only logged
						AppLogger.warn("Failed to edit rack position data with exception:"+e.getMessage());
					}
				}

			}

			boolean addedCustomizedInfo = false;
			for (int id : ids) {

				// remove the last custom info property
				if (addedCustomizedInfo) {
					// Each id gets its own CUSTOMIZED_INFO built from that entity's stored value,
					// so the previous id's entry is dropped first. Without this, later ids would
					// receive two CUSTOMIZED_INFO properties, one of them built from another
					// entity.
					properties.removeLast();
				}

				// add CI info for RACK (slot order, weight, etc); not allowed for datacenter/room and logical group
				if (entityType == EntityType.RACK) {
					// get existing rack custom info
					CustomizedInfo ci = new CustomizedInfo(DcmStub.getEntityProperty(id, EntityProperty.CUSTOMIZED_INFO));
					// -1 leaves the slot order as it is; any other value besides 1 is stored as 0.
					if(reqData.getSlotOrder() != -1) {
						ci.SetValue("slotOrder", String.valueOf(reqData.getSlotOrder() == 1 ? 1 : 0));
					}
					//update rack weight
					WeightUtil.setCustomInfo(ci, WeightUtil.WeightDataType.WEIGHT, reqData.getWeight());
					//update rack misc weight
					WeightUtil.setCustomInfo(ci, WeightUtil.WeightDataType.MISC_WEIGHT, reqData.getMiscWeight());
					//update rack weight capacity
					WeightUtil.setCustomInfo(ci, WeightUtil.WeightDataType.WEIGHT_CAPACITY, reqData.getWeightCapacity());
					properties.addLast(new Property(EntityProperty.CUSTOMIZED_INFO, ci.toString()));
					addedCustomizedInfo = true;

				}
				// add PUE for DCs and Rooms only (for racks, we set CEF instead)
				else if (entityType == EntityType.DATACENTER || entityType == EntityType.ROOM) {
					CustomizedInfo ci = new CustomizedInfo(DcmStub.getEntityProperty(id, EntityProperty.CUSTOMIZED_INFO));
					boolean toAddValue = false;

					//update PUE
					if (reqData.getPue() > 1) {
						pueChangeType = SustainabilityHandler.PueChangeType.SET;
						ci.SetValue("pue", "" + reqData.getPue());
						toAddValue = true;
					}

					//update electricity rate
					if(entityType == EntityType.DATACENTER) {
						// Unlike the single edit, a rate of 0 is not applied here, so only a
						// positive rate overwrites the stored one.
						if(reqData.getElectricityRate() > 0){
							ci.SetValue("electricityRate", "" + reqData.getElectricityRate());
							toAddValue = true;
						}
					}

					// The custom info is only sent when a PUE or rate was given, so untouched
					// entities keep their stored custom info.
					if(toAddValue) {
						properties.addLast(new Property(EntityProperty.CUSTOMIZED_INFO, ci.toString()));
						addedCustomizedInfo = true;
					}
				}
				// add CI info for Row; not allowed for datacenter/room and logical group
				else if(entityType == EntityType.ROW)
				{
					// get existing Row custom info
					CustomizedInfo ci = new CustomizedInfo(DcmStub.getEntityProperty(id, EntityProperty.CUSTOMIZED_INFO));
					//update row weight capacity
					WeightUtil.setCustomInfo(ci, WeightUtil.WeightDataType.WEIGHT_CAPACITY, reqData.getWeightCapacity());

					// A negative orientation leaves the stored one; 0 and above overwrites it.
					if(reqData.getRowOrientation() >= 0){
						ci.SetValue("ORIENTATION", ""+reqData.getRowOrientation());
					}
					properties.addLast(new Property(EntityProperty.CUSTOMIZED_INFO, ci.toString()));
					addedCustomizedInfo = true;
				}
				else
				{
					// For other types nothing is appended this round, so no removal is due on the
					// next id.
					addedCustomizedInfo = false;
				}

				// Each entity is saved under the lock on its own, so other edits can run between
				// ids.
				synchronized (memoryLock) {
				// edit / add the new properties
					try {
						DcmStub.setEntityProperties(id, properties.toArray(new Property[]{}), true);
						// The room origin is only written after the properties were saved; a
						// failed save skips it and records the id as failed.
						if(entityType == EntityType.ROOM && reqData.getOriginPos() >= 0) {
							try {
								String conf = "room_"+ id + "_origin";
								int originPos = reqData.getOriginPos();
								originPos = (originPos >= 0 && originPos <= 3) ? originPos : 0;
								DatabaseAccess.getInstance().setConfiguration(0, conf, String.valueOf(originPos));
								setDefaultRoomBackground(id,originPos);
							}catch(Exception e){
								AppLogger.error("fail to set room origin with id:  "+id+" with exception: "+e.getMessage());
							}
						}

					} catch (ConsoleStubException e) {
						failedIds.add(id);
					}
				}
			}
			// Only ids whose property save failed are reported; failures while saving position or
			// origin are only logged.
			resp.addIds(failedIds);
		}
		// save the CEF settings as part of this call
		SustainabilityHandler.saveCefConfig(ids, pueChangeType, reqData.getPue(), reqData.getCefConfig());
		return resp;
	} // end of editGroups

	/**
	 * Edit a single group; only the values that are set in the request are changed
	 * @param reqData request object containing input names
	 * @return response object
	 * @throws ConsoleIllegalArgumentException
	 * @throws IOException
	 * @throws ConsoleDbException
	 */
	public static ManageGroupResponse editSingleGroup(AddEditGroupInfo reqData) throws ConsoleIllegalArgumentException, ConsoleStubException, ConsoleDbException, IOException {

		EntityType entityType = null;
		SustainabilityHandler.PueChangeType pueChangeType = SustainabilityHandler.PueChangeType.UNCHANGE;

		try {
			entityType = EntityType.valueOf(reqData.getType());
		} catch (IllegalArgumentException e) {
			throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("DM_ERROR_6"),
					ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE, -1895890944);
		}
		final LinkedList<Property> properties = new LinkedList<>();
		final int[] ids = reqData.getId();

		ManageGroupResponse resp = new ManageGroupResponse();
		// A null name or description is left as it is instead of being cleared.
		if (reqData.getName() != null) {
			properties.add(new Property(EntityProperty.NAME, reqData.getName()));
		}

		if (reqData.getDescription() != null) {
			properties.add(new Property(EntityProperty.DESCRIPTION, reqData.getDescription()));
		}

		// add the dimension and PDU power properties for rack
		if (entityType == EntityType.RACK) {
			if(reqData.getSpace()>0){
				properties.add(new Property(EntityProperty.DIMENSION, "" + reqData.getSpace()));
			}

			if(reqData.getPower()>0){
				properties.add(new Property(EntityProperty.PDU_PWR_LIMIT, "" + reqData.getPower()));
			}

			// -1 means "not given" for this and the other numeric fields below.
			if(reqData.getUsePduPwr() != -1) {
				properties.add(new Property(EntityProperty.PDU_PWR_AS_IT_EQPMNT_PWR, reqData.getUsePduPwr() == 0 ? "False" : "True"));
			}
		}

		// set rack custom info
		if (entityType == EntityType.RACK) {

			// get existing rack custom info
			CustomizedInfo ci = new CustomizedInfo(DcmStub.getEntityProperty(ids[0], EntityProperty.CUSTOMIZED_INFO));

			//update rack weight
			if(reqData.getWeight() != -1) {
				WeightUtil.setCustomInfo(ci, WeightUtil.WeightDataType.WEIGHT, reqData.getWeight());
			}
			//update rack misc weight
			if(reqData.getMiscWeight() != -1) {
				WeightUtil.setCustomInfo(ci, WeightUtil.WeightDataType.MISC_WEIGHT, reqData.getMiscWeight());
			}
			//update rack weight capacity
			if(reqData.getWeightCapacity() != -1) {
				WeightUtil.setCustomInfo(ci, WeightUtil.WeightDataType.WEIGHT_CAPACITY, reqData.getWeightCapacity());
			}

			//update rack slot order
			if(reqData.getSlotOrder() != -1) {
				// Unlike the batch edit, the slot order is stored as given, not folded to 0 or 1.
				ci.SetValue("slotOrder", String.valueOf(reqData.getSlotOrder()));
			}

			properties.add(new Property(EntityProperty.CUSTOMIZED_INFO, ci.toString()));
		}

		// add CI info for Row; not allowed for datacenter/room
		if (entityType == EntityType.ROW) {
			// Without a capacity the row's custom info is not sent at all.
			if(reqData.getWeightCapacity() != -1) {
				// get existing Row custom info
				CustomizedInfo ci = new CustomizedInfo(DcmStub.getEntityProperty(ids[0], EntityProperty.CUSTOMIZED_INFO));

				//update row weight capacity
				WeightUtil.setCustomInfo(ci, WeightUtil.WeightDataType.WEIGHT_CAPACITY, reqData.getWeightCapacity());

				properties.add(new Property(EntityProperty.CUSTOMIZED_INFO, ci.toString()));
			}

		}
		// add PUE for DCs and Rooms only (for racks, we set CEF instead)
		else if (entityType == EntityType.DATACENTER || entityType == EntityType.ROOM) {
			CustomizedInfo ci = new CustomizedInfo(DcmStub.getEntityProperty(ids[0], EntityProperty.CUSTOMIZED_INFO));
			// Here PUE is always applied: 1 or less clears it, even when the caller left it out.
			if (reqData.getPue() <= 1) {
				pueChangeType = SustainabilityHandler.PueChangeType.CLEAR;
				ci.SetValue("pue", "");
			}
			else {
				pueChangeType = SustainabilityHandler.PueChangeType.SET;
				ci.SetValue("pue", "" + reqData.getPue());
			}
			if(entityType == EntityType.DATACENTER){
				// A negative rate keeps the stored rate; the full edit removes it instead.
				if(reqData.getElectricityRate() >= 0){
					ci.SetValue("electricityRate", "" + reqData.getElectricityRate());
				}
			}
			properties.add(new Property(EntityProperty.CUSTOMIZED_INFO, ci.toString()));
		}

		// add the PDU power limit property for datacenters, rooms and rows
		if(entityType == EntityType.DATACENTER ||
				entityType == EntityType.ROOM  ||
				entityType == EntityType.ROW) {
			if (reqData.getPower() > 0) {
				properties.add(new Property(EntityProperty.PDU_PWR_LIMIT, "" + reqData.getPower()));
			}
		}

		synchronized (memoryLock) {
			// edit the new properties
			try {
				DcmStub.setEntityProperties(ids[0], properties.toArray(new Property[]{}), true);
			} catch (ConsoleStubException e) {
				resp.setFailureIdList(ids);
			}

			if(entityType == EntityType.RACK) {
				// The direction is always taken from the request, but it is only saved when a row
				// or column was given.
				if (reqData.getGridRow() != -1 || reqData.getGridCol() != -1) {
					// rack layout coordinates; a value of -1 keeps the existing one
					double gridRow = reqData.getGridRow();
					double gridCol = reqData.getGridCol();

					try {
						RackPositionData oldPos = DatabaseAccess.getInstance().getRackPosition(ids[0]);
						// With no stored position, a missing coordinate is saved as -1.
						if (oldPos != null && gridRow == -1) {
							gridRow = oldPos.getY();
						}
						if (oldPos != null && gridCol == -1) {
							gridCol = oldPos.getX();
						}

						RoomRackPositionChangeData pos = new RoomRackPositionChangeData();
						RackPositionData[] rackPos = new RackPositionData[1];
						rackPos[0] = new RackPositionData(ids[0], "", gridCol, gridRow, reqData.getRackDir());
						pos.setAdded(rackPos);
						pos.setDeleted(rackPos);
						DatabaseAccess.getInstance().saveRoomRackChangeData(pos);
					} catch (ConsoleDbException e) {
						AppLogger.error(e);
						// should be fine to ignore and let the rack layout move back to default position
					}
				}
			} else if(entityType == EntityType.ROOM) {
				try {
					int originPos = reqData.getOriginPos();

					// -1 leaves the origin alone; other out-of-range values are stored as 0.
					if(originPos!= -1) {
						String conf = "room_" + ids[0] + "_origin";
						originPos = (originPos >= 0 && originPos <= 3) ? originPos : 0;
						DatabaseAccess.getInstance().setConfiguration(0, conf, String.valueOf(originPos));
						setDefaultRoomBackground(ids[0], originPos);
					}
				}catch(Exception e){
					AppLogger.error("fail to set room origin with id:  "+ids[0]+" with exception: "+e.getMessage());
				}
			}
		}

		// save the CEF settings as part of this call
		SustainabilityHandler.saveCefConfig(ids, pueChangeType, reqData.getPue(), reqData.getCefConfig());

		return resp;
	} // end of editSingleGroup

}
