/*
 * Collects SMART readings from the solid state drives of every node on a fixed schedule, keeps a
 * per-node cache of known disks, and turns the stored attributes into wear and lifetime estimates.
 * init must run first: it reads the per-model endurance config, seeds the static disk cache from
 * the database and schedules SmartMaster. Each SmartMaster run enumerates nodes and hands each one
 * to a SmartSlave on a fresh pool, which stores new disks, refreshes known ones and saves
 * attribute readings. The query methods combine the cache with the latest stored attributes, apply
 * the estimate from fillSSDData and add location fields from the data-center model; close stops
 * both pools.
 */
package com.intel.console.server.dcModeling;

import com.intel.console.server.bean.dcModel.Device;
import com.intel.console.server.bean.dcModel.Disk;
import com.intel.console.server.bean.dcModel.SSDDetailData;
import com.intel.console.server.bean.dcModel.SSDLifeData;
import com.intel.console.server.configuration.Configuration;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.serverComponentFaults.UnhealthySSDData;
import com.intel.console.server.serverComponentFaults.UnhealthySSDServerData;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.helpers.RealTimeSmartData;
import com.intel.dcm.api.helpers.SmartAttribute;
import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SmartMonitorManager {
	private static final String CONFIG_FILE_PROPERTY = "console.config.file";
	private static final String CONFIG_FILE_SENSOR = "smart.config.xml";
	private static final String CONFIG_FILE_FOLDER = "conf";
	
	/**
	 * Both values are seconds: delay is the wait before the first master run and interval is its
	 * period; interval also limits how old a disk's last collection may be in getLatestSmartData,
	 * and init may overwrite both from configuration.
	 */
	public static int delay = 1800;
	public static int interval = 3600;
	
	private ScheduledExecutorService scheduler;
	/**
	 * A new pool of four threads is made on each master run, and the one before it is shut down
	 * first, so slaves still running from the earlier run are interrupted.
	 */
	private ScheduledExecutorService masterScheduler = null;
	private static SmartMonitorManager instance = null;
	/**
	 * Keyed by the model string from the config file, filled once by initSSDConf and read by
	 * getSSDConf.
	 */
	private Hashtable<String, SSDInfo>  ssdConf = new Hashtable<> ();
	/**
	 * Lazily creates the single shared instance on the first call.
	 */
	public static SmartMonitorManager getInstance() {
		if (instance == null) {
			instance = new SmartMonitorManager();
		}
		return instance;
	}
	
	/**
	 * Maps node entity id to a map of serial number to Disk; static and shared by the slave
	 * threads and the query methods, with Hashtable synchronizing each single call.
	 */
	private static Hashtable <Integer, Hashtable <String, Disk> > disks = new Hashtable <Integer, Hashtable <String, Disk>  > ();
	
	class SmartMaster implements Runnable {
		public void run() {
			// One timestamp per run, so every slave of this run stamps its disks and attributes
			// with the same date.
			Date d = new Date();
			
			int[] ids; 
			
			try {
				//enumerate all node
				ids = DcmStub.enumerateEntities(-1, EntityType.NODE);
			} catch (ConsoleStubException e) {
				AppLogger.error("fail to enumerate entities");
				// On failure the run ends before touching masterScheduler, so any pool from the
				// run before is left as it was.
				return;
			}
			
			//stop the previous run (if applicable)
			if (masterScheduler != null) {
				masterScheduler.shutdownNow();
			}
			masterScheduler = Executors.newScheduledThreadPool(4);
			
			for (int i = 0; i < ids.length; i++) {
				// Every node is scheduled at once with no delay; at most four slaves run at the
				// same time.
				masterScheduler.schedule(new SmartSlave(ids[i], d), 0, TimeUnit.SECONDS);
			}
		}
	}
	
	class SmartSlave implements Runnable {
		int id;
		Date date;
		SmartSlave (int id, Date date) {
			this.id = id;
			this.date = date;
		}
		
		public void run () {
			try {
				RealTimeSmartData[] newSmartData = DcmStub.getRealTimeSmartData (id);
				
				ArrayList<RealTimeSmartData> al = new ArrayList<RealTimeSmartData> ();
				
				ArrayList<Disk> disklist = new ArrayList<Disk> ();
				
				if (newSmartData == null) {
					return;
				}
				
				for (int i = 0; i < newSmartData.length; i++) {
					// Only entries whose rotation rate reads as a solid state device are kept, and
					// entries without a serial number are skipped because the serial is the cache
					// key.
					if ("Solid State Device".equals(newSmartData[i].getRotationRate())) {
						if (newSmartData[i].getSerialNumber() == null){
							continue;
						}
						
						String capacity = newSmartData[i].getUserCapacity();
						long capacityByte = 0;
						// For a capacity such as "1,000,204,886,016 bytes [1.00 TB]", the part
						// before the bracket goes to transferCapacity and yields 1000204886016,
						// and text taken from inside the brackets replaces the capacity string.
						if (capacity != null && capacity.contains("[") && capacity.contains("]")) {
							int left = capacity.indexOf("[");
							int right = capacity.indexOf("]", left);
							newSmartData[i].setUserCapacity(capacity.substring(left + 1, right - 1));
							capacityByte = transferCapacity(capacity.substring(0, left));
						}
						al.add(newSmartData[i]);
						
						//get disk data
						if (!disks.containsKey(id)) {
							// The first drive seen for a node creates that node's inner map.
							disks.put(id, new Hashtable <String, Disk> ());
						}
						// A serial not yet cached becomes a new Disk, which is put in the cache
						// only after storeDisk succeeds; a database failure ends this slave,
						// skipping the remaining drives and the batch update.
						if (!disks.get(id).containsKey(newSmartData[i].getSerialNumber())) {
							Disk d = new Disk ();
							d.setDeviceModel(newSmartData[i].getDeviceModel());
							d.setFirmwareVersion(newSmartData[i].getFirmwareVersion());
							d.setEntityId(id);
							d.setRotationRate(newSmartData[i].getRotationRate());
							d.setUserCapacity(newSmartData[i].getUserCapacity());
							d.setSerialNumber(newSmartData[i].getSerialNumber());
							d.setDate(date);
							d.setCapacityByte(capacityByte);
							d.setSectorSize(newSmartData[i].getSectorSize());
							try {
								DatabaseAccess.getInstance().storeDisk(d);
								disks.get(id).put(newSmartData[i].getSerialNumber(), d);
							} catch (ConsoleDbException e) {
								return;
							}
						}else {
							// A known disk gets the run's date and the current firmware and is
							// gathered for one batch update; newly stored disks are not added to
							// this list.
							Disk d = disks.get(id).get(newSmartData[i].getSerialNumber());
							d.setDate(date);
							d.setFirmwareVersion(newSmartData[i].getFirmwareVersion());
							//collect disk list
							disklist.add(d);
						}
						
						//store smart data
						try {
							// A failure to store one drive's attributes is ignored and the loop
							// goes on to the next drive.
							DatabaseAccess.getInstance().storeSmartAttributes(id, newSmartData[i], date);
						} catch (ConsoleDbException e) {}
					}
				}
				
				//update disk list
				if (disklist.isEmpty()) {
					return;
				}
				try {
					DatabaseAccess.getInstance().updateDisk(disklist.toArray(new Disk[0]));
				} catch (ConsoleDbException e) {}
			} catch (ConsoleStubException e) {}
		}
	}
	
	/**
	 * Per-model settings from the config file: endurance in bytes, warranty, the attribute ids for
	 * writes and power-on hours, and the write scale; a sectorSize of 0 means it is taken from the
	 * drive's reported sector size.
	 */
	private class SSDInfo{
		public String model;
		public double warranty;
		public long endurance;
		public int lbsWriteAttrId;
		public int lbsScale;
		public int powerHourAtrId;
		public int sectorSize = 0;
	}
	
	//get latest ssd data list
	//return empty list if no ssd found or no data stored
	public SSDDetailData[] getLatestSSDData(int id){
		// Builds one detail record per fresh cached disk, in the order getLatestSmartData returns
		// them; null from it becomes an empty array.
		RealTimeSmartData[] smartDatas = getLatestSmartData(id);
		if(smartDatas == null){
			return new SSDDetailData[0];
		}
		
		SSDDetailData[] ret = new SSDDetailData[smartDatas.length];
		
		for(int i = 0; i < smartDatas.length; i++){
			ret[i] = fillSSDData(smartDatas[i]);
		}
		return ret;
	}
	
	/**
	 * Builds life data for every node in the disk cache; the device's full group is split on ">"
	 * and its first four parts become DC, room, row and rack, so "DC1 > Room2 > Row3 > Rack4"
	 * gives "DC1", "Room2", "Row3", "Rack4", and fewer than four parts leave all four empty.
	 */
	public SSDLifeData[] getLatestSSDLifeList() throws ConsoleStubException{
		Set<Integer> nodeIds = disks.keySet();
		if(nodeIds.size() == 0){
			return new SSDLifeData[0];
		}
		
		LinkedList<SSDLifeData> ret = new LinkedList<SSDLifeData>();
		
		for(int id : nodeIds){
			Device device = DcModel.getDeviceByIdFast(id);
			String name = device.getName();
			String fullGroup = device.getFullGroup();
			String[] groups = (fullGroup!= null)?fullGroup.split(">"):new String[0];
			String dc, room, row, rack;
			if (groups.length >= 4) {
				dc = groups[0].trim();
				room = groups[1].trim();
				row = groups[2].trim();
				rack = groups[3].trim();
			} else {
				dc = "";
				room = "";
				row = "";
				rack = "";
			}
			
			SSDDetailData[] ssdDatas = getLatestSSDData(id);
			for(SSDDetailData ssdData : ssdDatas){
				SSDLifeData lifeData = new SSDLifeData();
				RealTimeSmartData realTimeData = ssdData.getSmartData();
				
				lifeData.setCapacity(realTimeData.getUserCapacity());
				Hashtable<String, Disk> entityDiskData = disks.get(id);
				if(entityDiskData != null){
					// The byte capacity is only known from the cached Disk, so it stays unset when
					// the serial is not cached.
					Disk disk = entityDiskData.get(realTimeData.getSerialNumber());
					if(disk != null){
						lifeData.setCapacityByte(disk.getCapacityByte());
					}
				}
				lifeData.setDc(dc);
				lifeData.setEntityId(id);
				lifeData.setEntityPath(device.getEntityPath());
				lifeData.setFirmwareVersion(realTimeData.getFirmwareVersion());
				lifeData.setFullPath(fullGroup + " > " + name);
				lifeData.setModel(realTimeData.getDeviceModel());
				lifeData.setName(name);
				
				lifeData.setRack(rack);
				lifeData.setRemainingEstimation(ssdData.getRemainingEstimation());
				lifeData.setRoom(room);
				lifeData.setRow(row);
				lifeData.setSerialNumber(realTimeData.getSerialNumber());
				lifeData.setTotalEstimation(ssdData.getTotalEstimation());
				lifeData.setEndurance(ssdData.getEndurance());
				lifeData.setLbsWrite(ssdData.getBytesWritten());
				lifeData.setPowerTime(ssdData.getPowerTime());
				lifeData.setWarranty(ssdData.getWarranty());
				
				ret.add(lifeData);
			}
		}
		
		return ret.toArray(new SSDLifeData[ret.size()]);
	}
	
	/**
	 * Rebuilds RealTimeSmartData from each cached Disk plus the latest attributes the database
	 * holds for that serial; returns null when the node is not cached, no disk is fresh enough, or
	 * the database read fails.
	 */
	public RealTimeSmartData[] getLatestSmartData (int id) {
		try{
			if (!disks.containsKey(id)) {
				return null;
			}
			
			Hashtable<String, Disk> entityDisks = disks.get(id);
			
			HashMap<String, ArrayList<SmartAttribute>> data = DatabaseAccess.getInstance().getLatestSmartAttributes(id);
			
			ArrayList<RealTimeSmartData> ret = new ArrayList<RealTimeSmartData> ();
			
			for (String sn : entityDisks.keySet()) {
				Disk d = entityDisks.get(sn);
				Date now = new Date ();
				
				//only return SSD data if last collected data is less than 1.5 intervals from now
				if (now.getTime () - d.getDate().getTime() < interval * 1000 * 1.5) {
					RealTimeSmartData rtsd = new RealTimeSmartData ();
					
					rtsd.setDeviceModel(d.getDeviceModel());
					rtsd.setFirmwareVersion(d.getFirmwareVersion());
					rtsd.setRotationRate(d.getRotationRate());
					rtsd.setSerialNumber(sn);
					rtsd.setUserCapacity(d.getUserCapacity());
					rtsd.setSectorSize(d.getSectorSize());
					
					// Disks with no stored attributes get an empty array, so getAttributeById
					// finds nothing instead of looping over null.
					if (data.containsKey(sn)) {
						rtsd.setAttributes(data.get(sn).toArray(new SmartAttribute[0]));
					}else {
						rtsd.setAttributes(new SmartAttribute[0]);
					}
					
					ret.add(rtsd);
				}
			}
			if(ret.size() == 0){
				return null;
			}
			return ret.toArray(new RealTimeSmartData[0]);
		}catch(ConsoleDbException e){
			return null;
		}
	}
	
	/**
	 * Removes the nodes from the cache first and then from the database, so if the database call
	 * throws, the cache entries are already gone.
	 */
	public void deleteDisks(int[] ids) throws ConsoleDbException {
		for (int i = 0; i < ids.length; i++) {
			if (disks.containsKey(ids[i])) {
				disks.remove(ids[i]);
			}
		}
		
		DatabaseAccess.getInstance().deleteDisks(ids);
	}
	
	/**
	 * Takes the unhealthy records from the database and adds location and disk details; location
	 * is looked up once per entity and reused through the map for later records of the same
	 * entity.
	 */
	public UnhealthySSDData[] getLatestUnhealthySmartData() throws ConsoleDbException {
		UnhealthySSDData[] datas = null;
		
		HashMap <Integer, UnhealthySSDServerData> unhealthySSDServerDatas = new HashMap<>();
		
		datas = DatabaseAccess.getInstance().getLatestUnhealthySmartAttributesList();
		
		for(UnhealthySSDData data: datas){
			try {
				int entityId = data.getEntityId();
				UnhealthySSDServerData serverData = new UnhealthySSDServerData();
				if(!unhealthySSDServerDatas.containsKey(entityId)){
					EntityFullPath entityFullPath = DcModel.getFullPath(entityId);
					Property[] props = DcmStub.getEntityProperties(entityId);
					
					serverData.setEntityId(entityId);
					serverData.setDc(getPathName(entityFullPath, "DC"));
					serverData.setRoom(getPathName(entityFullPath, "ROOM"));
					serverData.setRow(getPathName(entityFullPath, "ROW"));
					serverData.setRack(getPathName(entityFullPath, "RACK"));
					String name = getPropertyValue(props, EntityProperty.NAME);
					serverData.setName(name);
					serverData.setEntityPath(entityFullPath.entityPath);
					// The full path is the entity's path string with the node name appended
					// directly.
					serverData.setFullPath(entityFullPath.pathString + name);
					
					unhealthySSDServerDatas.put(entityId, serverData);
				}else{
					serverData = unhealthySSDServerDatas.get(entityId);
				}
				data.setEntityPath(serverData.getEntityPath());
				data.setName(serverData.getName());
				data.setFullPath(serverData.getFullPath());
				data.setDc(serverData.getDc());
				data.setRoom(serverData.getRoom());
				data.setRow(serverData.getRow());
				data.setRack(serverData.getRack());
				
				// Model, firmware and capacity come from the disk cache, so they are filled only
				// when the serial is cached for that entity.
				Disk d = disks.get(entityId).get(data.getSerialNumber());
				if(d != null){
					data.setCapacity(d.getUserCapacity());
					data.setFirmwareVersion(d.getFirmwareVersion());
					data.setCapacityByte(d.getCapacityByte());
					data.setModel(d.getDeviceModel());
				}
			} catch (ConsoleStubException e) {
				//nothing to do
			}
		}
		
		return datas;
	}
	
	/**
	 * Strips every non-digit and parses the rest, so "1,000,204,886,016 bytes " gives
	 * 1000204886016; null or empty input gives 0.
	 */
	private static long transferCapacity(String capacityByte){
		long ret = 0;
		if(capacityByte != null && !capacityByte.isEmpty()){
			String newCapacityByte = capacityByte.replaceAll("[^\\d]", "");  
			ret = Long.parseLong(newCapacityByte); 
		}
		return ret;
	}
	
	/**
	 * Returns the value of the first property whose name is the same enum constant, or an empty
	 * string when none matches.
	 */
	private static String getPropertyValue(Property[] props, EntityProperty name){
		String result = "";
		for(Property prop : props){
			if(prop.getName() == name){
				result = prop.getValue();
				break;
			}
		}
		return result;
	}
	
	/**
	 * entityNamePath is read from the rack upward: index 0 is the rack, 1 the row, 2 the room and
	 * 3 the DC; with fewer than four entries, or an unknown name, the result is an empty string.
	 */
	private static String getPathName(EntityFullPath entityFullPath, String name){
		String ret = "";
		if(entityFullPath != null && entityFullPath.entityNamePath != null
				&& entityFullPath.entityNamePath.length >= 4){
			switch(name){
			case "RACK":
				ret = entityFullPath.entityNamePath[0];
				break;
			case "ROW":
				ret = entityFullPath.entityNamePath[1];
				break;
			case "ROOM":
				ret = entityFullPath.entityNamePath[2];
				break;
			case "DC":
				ret = entityFullPath.entityNamePath[3];
				break;
			}
		}
		return ret;
	}
	
	/**
	 * Reads the SSD config and timing settings, seeds the cache and starts the master task;
	 * synchronized so that concurrent calls run one after another.
	 */
	public synchronized void init () {
		try {
			initSSDConf ();
			
			String delayKey = Configuration.getProperty("SMART_MONITOR_DELAY");
			String intervalKey = Configuration.getProperty("SMART_MONITOR_INTERVAL");
			
			if (delayKey != null) {
				delay = Integer.parseInt(delayKey);
			}
			
			if (intervalKey != null) {
				interval = Integer.parseInt(intervalKey);
			}
			
			// Seeding the cache from stored disks lets the first run treat already known drives as
			// updates instead of storing them again as new.
			ArrayList<Disk> disklist = DatabaseAccess.getInstance().getAllDisk();
			
			for (Disk disk : disklist) {
				int id = disk.getEntityId();
				if (!disks.containsKey(id)) {
					disks.put(id, new Hashtable<String, Disk> ());
				}
				disks.get(id).put(disk.getSerialNumber(), disk);
			}
			
			scheduler = Executors.newScheduledThreadPool(1);
			SmartMaster master = new SmartMaster ();
			// With the defaults the first run starts after 1800 seconds and then repeats every
			// 3600 seconds.
			scheduler.scheduleAtFixedRate(master, delay, interval, TimeUnit.SECONDS);
		}catch (Exception e) {
			// Any failure, including a setting that is not a number, is logged and no master task
			// is scheduled.
			AppLogger.error("Fail to initialize smart monitor thread pool" + e.getMessage());
		}
	}

	/**
	 * Stops the master schedule and any slave pool, interrupting running tasks.
	 */
	public void close () {
		scheduler.shutdownNow();
		if (masterScheduler != null) {
			masterScheduler.shutdownNow();
		}
	}
	
	/**
	 * Reads the SSD list from the config file next to the console config, or from the conf folder
	 * when the property is unset, into ssdConf.
	 */
	private void initSSDConf (){
		String confPath = System.getProperty (CONFIG_FILE_PROPERTY);
		if(confPath == null){
			confPath = (CONFIG_FILE_FOLDER + File.separator + CONFIG_FILE_SENSOR);
		}else{
			// The sensor config is found beside the console config file, in the same folder.
			// Without the system property, the conf folder relative to the working directory is
			// used.
			confPath = new File(new File(confPath).getParentFile(), CONFIG_FILE_SENSOR).getPath();
		}
		AppLogger.info("SmartMonitorManager::init: " + confPath);
		
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance ();
			// do not resolve external entities
			factory.setFeature ("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature ("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setExpandEntityReferences (false);
		    DocumentBuilder builder = factory.newDocumentBuilder ();
		    Document doc = builder.parse (new File (confPath));

	        doc.normalize ();
	        
	        // Get links
	        NodeList links = doc.getElementsByTagName ("ssdList");
	        
	        // Only the first ssdList element is read; without one ssdConf stays empty and
	        // fillSSDData returns bare records.
	        if (links.getLength () == 0) {
	        	return;
	        }

	        // Process the links
	        for (Node node = links.item (0).getFirstChild (); node != null; node = node.getNextSibling ()) {
	            // Each ssd element needs a model, endurance, warranty, write attribute id, scale
	            // and power-hour id; a missing one skips that entry, while sectorSize is optional.
	            if ("ssd".equalsIgnoreCase (node.getNodeName ())) {
	            	SSDInfo confData = new SSDInfo ();
	            	
	            	Node item = node.getAttributes().getNamedItem ("model");
	            	
	            	if (item == null) {
	            		continue;
	            	}
	            	confData.model = item.getNodeValue ();
	            
	            	item = node.getAttributes().getNamedItem ("enduranceRating");
	            	if (item == null) {
	            		continue;
	            	}
	            	
	            	// Decimal units: one terabyte written is 10^12 bytes and one petabyte written
	            	// is 10^15 bytes.
	            	long tbw = 1000000000000l;
	            	long pbw = 1000000000000000l;
	            	
	            	String endurance = item.getNodeValue ();
	            	
	            	int pos;
	            	
	            	// The number must be followed by one character before the unit: "1.5 PBW"
	            	// gives "1.5" × 10^15 bytes, and "600 TBW" gives 6 × 10^14 bytes; any other
	            	// unit skips the entry.
	            	if ((pos = endurance.indexOf ("PBW")) >= 0) {
	            		confData.endurance = (long) (Double.parseDouble (endurance.substring (0, pos - 1).trim ()) * pbw);
	            	}else if ((pos = endurance.indexOf ("TBW")) >= 0) {
	            		confData.endurance = (long) (Double.parseDouble (endurance.substring (0, pos - 1).trim ()) * tbw);
	            	}else {
	            		continue;
	            	}
	            	
	            	item = node.getAttributes().getNamedItem ("warranty");
	            	if (item == null) {
	            		continue;
	            	}
	            	confData.warranty = Double.parseDouble(item.getNodeValue ());
	            	
	            	item = node.getAttributes().getNamedItem ("totalLBSWriteAttrId");
	            	if (item == null) {
	            		continue;
	            	}
	            	confData.lbsWriteAttrId = Integer.parseInt(item.getNodeValue ());
	            
	            	item = node.getAttributes().getNamedItem ("LBSScale");
	            	if (item == null) {
	            		continue;
	            	}
	            	confData.lbsScale = Integer.parseInt(item.getNodeValue ());
	            	
	            	item = node.getAttributes().getNamedItem ("powerHourAttrId");
	            	if (item == null) {
	            		continue;
	            	}
	            	confData.powerHourAtrId = Integer.parseInt(item.getNodeValue ());
	            	
	            	item = node.getAttributes().getNamedItem ("sectorSize");
	            	if (item != null) {
	            		confData.sectorSize = Integer.parseInt(item.getNodeValue());
	            	}
	            	
	            	// A later entry for the same model replaces the earlier one.
	            	ssdConf.put(confData.model, confData);
	                
	            }
	        }
		}catch (Exception e) {
			// A parse failure keeps the entries stored before it and leaves the rest out.
			PluginLogger.warn ("Failed to parse smart conf file:" + e.getMessage());
		}
	}
	
	/**
	 * Fills the detail record step by step and returns it early, with only the fields set so far,
	 * when the model has no config, no sector size is known, or a needed attribute is missing or
	 * gives no writes.
	 */
	private SSDDetailData fillSSDData(RealTimeSmartData smartData){
		SSDDetailData ret = new SSDDetailData();
		ret.setSmartData(smartData);
		
		SSDInfo ssdInfo = getSSDConf(smartData.getDeviceModel());
		//do not support SSD without config
		if(ssdInfo == null || ssdInfo.endurance <= 0){
			return ret;
		}
		
		// For a sector size such as "512 bytes logical, 4096 bytes physical" this takes 512 and
		// stores it in the shared config entry, so later drives of that model reuse it.
		if (ssdInfo.sectorSize <= 0) {
			String sectorSizeStr = smartData.getSectorSize();
			
			Pattern p = Pattern.compile("([0-9]{1,}) bytes logical");
			Matcher m = p.matcher(sectorSizeStr);
			if (m.find()) {
				String size = m.group(1);
				ssdInfo.sectorSize = Integer.parseInt(size);
			}
		}
		
		if (ssdInfo.sectorSize <= 0) {
			return ret;
		}
		
		ret.setWarranty(ssdInfo.warranty);
		
		SmartAttribute lbsAttr = getAttributeById(ssdInfo.lbsWriteAttrId, smartData);
		if(lbsAttr == null){
			return ret;
		}
		// Bytes written are the raw counter times the scale times the sector size; a raw value of
		// 2,000,000,000 with scale 1 and 512-byte sectors gives 1,024,000,000,000 bytes.
		long lbsWrite = lbsAttr.getRaw() * ssdInfo.lbsScale * ssdInfo.sectorSize;
		if(lbsWrite <= 0){
			return ret;
		}
		ret.setBytesWritten(lbsWrite);
		
		SmartAttribute powerHourAttr = getAttributeById(ssdInfo.powerHourAtrId, smartData);
		if(powerHourAttr == null){
			return ret;
		}
		// Power-on hours become years: 17,520 hours / 24 / 365 = 2.0.
		ret.setPowerTime((double)powerHourAttr.getRaw() / 24 / 365);
		
		ret.setEndurance(ssdInfo.endurance);
		
		// Extrapolates linearly: endurance divided by bytes written, times the years powered on;
		// with 6 × 10^14 endurance, 1.5 × 10^14 written and 2 years, total is 8 years and
		// remaining is 6.
		double totalLife = (double)(ssdInfo.endurance) / ret.getBytesWritten() * powerHourAttr.getRaw() / 24 / 365;
		double remainingLife = totalLife - ret.getPowerTime();
		// When writes already exceed the endurance, the total is set to the time powered so far
		// and the remaining time to 0.
		ret.setTotalEstimation((remainingLife <= 0)? ret.getPowerTime(): totalLife);
		ret.setRemainingEstimation((remainingLife > 0)?remainingLife : 0);
		
		return ret;
	}
	
	/**
	 * Returns the first attribute with the given id, or null when none has it.
	 */
	private SmartAttribute getAttributeById(int id, RealTimeSmartData smartData){
		SmartAttribute[] attributes = smartData.getAttributes();
		for(SmartAttribute attr : attributes){
			if(attr.getId() == id){
				return attr;
			}
		}
		return null;
	}
	
	/**
	 * Tries an exact model key first, then any configured key contained in the model name; when
	 * several keys match, Hashtable iteration order decides which one wins.
	 */
	private SSDInfo getSSDConf(String model){
		if(model == null){
			return null;
		}
		
		//exact model match first
		SSDInfo ret = ssdConf.get(model);
		if(ret != null){
			return ret;
		}
		
		//otherwise match a configured model contained in the model name
		for (Map.Entry<String, SSDInfo> entry : ssdConf.entrySet()) {
			if(model.indexOf(entry.getKey()) >= 0){
				return entry.getValue();
			}
		}
		
		return null;
	}
}
