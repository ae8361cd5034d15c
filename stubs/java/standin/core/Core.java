// Stand-in for the core monitoring service: the DcmRmiInterface the console calls, over the state this package keeps.
package standin.core;

import com.fasterxml.jackson.databind.JsonNode;
import com.intel.dcm.api.constants.AggregationLevel;
import com.intel.dcm.api.constants.ConditionOperator;
import com.intel.dcm.api.constants.CustomAttributeType;
import com.intel.dcm.api.constants.CustomEventType;
import com.intel.dcm.api.constants.Day;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.constants.FailureIndicatorBasedOn;
import com.intel.dcm.api.constants.FailureType;
import com.intel.dcm.api.constants.GlobalProperty;
import com.intel.dcm.api.constants.HistoryType;
import com.intel.dcm.api.constants.MetricType;
import com.intel.dcm.api.constants.PolicyType;
import com.intel.dcm.api.constants.PowerOffOption;
import com.intel.dcm.api.constants.PredefinedEventType;
import com.intel.dcm.api.constants.ProtocolType;
import com.intel.dcm.api.constants.ProvisionResultCode;
import com.intel.dcm.api.constants.QueryType;
import com.intel.dcm.api.constants.TaskStatus;
import com.intel.dcm.api.exceptions.DcmCommunicationException;
import com.intel.dcm.api.exceptions.DcmDiscoverFailureException;
import com.intel.dcm.api.exceptions.DcmEntityAlreadyDefinedException;
import com.intel.dcm.api.exceptions.DcmErrorCode;
import com.intel.dcm.api.exceptions.DcmException;
import com.intel.dcm.api.helpers.*;
import com.intel.dcm.datalogic.DatalogicConstants;
import com.intel.dcm.datalogic.MeasurementType;
import com.intel.dcm.intf.plugin.helpers.BladeInfo;
import com.intel.dcm.intf.plugin.helpers.ComponentFault;
import com.intel.dcm.intf.plugin.helpers.EnclosureBladeInfo;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.GenericSensorData;
import com.intel.dcm.intf.plugin.helpers.LocationInfo;
import com.intel.dcm.intf.plugin.helpers.Property;
import com.intel.dcm.intf.plugin.helpers.PropertyEx;
import com.intel.dcm.intf.plugin.helpers.UnhealthySensorThresholdData;
import com.intel.dcm.intf.rmi.DcmRmiInterface;
import com.intel.dcm.sso.DcmSSONoAvailablePortException;
import com.intel.dcm.sso.SSOLaunchOption;
import com.intel.dcm.util.DiagnosisTaskStatus;
import standin.core.Entities.Entity;
import standin.core.Events.Def;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

class Core implements DcmRmiInterface {
	static final long GENERIC = DcmErrorCode.GENERIC_DCM_ERROR.value();
	static final long COMM_FAILED = GENERIC | DcmErrorCode.DCM_COMMUNICATION_ERROR.value() | 0x1001;
	static final long NOT_SUPPORTED = GENERIC | DcmErrorCode.DCM_NOT_SUPPORT_ERROR.value();
	static final long ILLEGAL_POLICY = Entities.ILLEGAL_ID | 0x2400;
	static final long ALREADY_MANAGED = GENERIC | DcmErrorCode.DCM_ENTITY_ALREADY_DEFINED_ERROR.value() | 0x0201;

	static class Policy {
		int entityId;
		PolicyType type;
		int threshold;
		int reserve;
		EntityPriority[] priorities;
		String description;
		boolean enabled;
		Date start;
		Date end;
		// trigger hours as minutes of the day; -1 and -1: no trigger hours
		int startHour = -1;
		int endHour = -1;
		Day[] days;
	}

	final Entities tree = new Entities();
	final Readings readings = new Readings();
	final Events events = new Events();
	final Analytics analytics = new Analytics(tree, readings, events);
	final Traps traps = new Traps(this);
	private final Map<GlobalProperty, String> globals = new EnumMap<>(GlobalProperty.class);
	private boolean collecting = true;
	private final Map<Integer, Policy> policies = new TreeMap<>();
	private final Map<Integer, Object> profiles = new TreeMap<>();
	private final Map<Integer, ModelInfo> models = new TreeMap<>();
	private final Map<Integer, double[]> modelCoefficients = new HashMap<>();
	private final Map<Integer, FirmwareSimpleUpdateTracking> firmwareUpdates = new TreeMap<>();
	private final Map<Integer, DiagnosisTaskStatus> diagnosisStatus = new HashMap<>();
	private final Map<Integer, String> diagnosisResult = new HashMap<>();
	private final Map<Integer, PueCefData> pueCef = readings.pueCef;
	private RenewableEnergySetting renewable = new RenewableEnergySetting();
	private final Map<Integer, UnhealthySensorThresholdData> sensorThresholds = new TreeMap<>();
	private final Map<Integer, SELRule> selRules = new TreeMap<>();
	private final Map<Integer, String[]> outlets = new HashMap<>();
	private final Map<Integer, List<EntitySystemStatusReport.DataPoint>> statusHistory = new HashMap<>();
	private final Map<Integer, Long> powerResets = new HashMap<>();
	private final Map<Integer, LogEntry[]> selDumps = new HashMap<>();
	private int nextId = 1;

	Core() {
		globals.put(GlobalProperty.ENABLE_CPU_TELEMETRY_MONITORING, "False");
		globals.put(GlobalProperty.ENABLE_SENSOR_MONITORING, "False");
		globals.put(GlobalProperty.NODE_POWER_MEASUREMENT_GRANULARITY, "60");
		globals.put(GlobalProperty.NODE_THERMAL_MEASUREMENT_GRANULARITY, "60");
		globals.put(GlobalProperty.NODE_THERMAL_SAMPLING_FREQUENCY, "60");
		globals.put(GlobalProperty.DISCONNECTED_HOURS, "24");
		globals.put(GlobalProperty.ASSET_CHANGE_WHEN_POWER_OFF, "True");
	}

	synchronized void load(Path file) throws IOException {
		Map<Integer, Set<Long>> known = new HashMap<>();
		for (Entity e : tree.all.values()) known.put(e.id, new HashSet<>(readings.all(readings.health, e).keySet()));
		readings.load(file);
		for (Def d : events.defs.values()) evaluate(d);
		analytics.detectCooling();
		for (Entity e : tree.all.values()) {
			if (e.managed()) postFaults(e, known.get(e.id));
		}
	}

	// ---- helpers ----

	private static int[] ids(List<Entity> list) {
		return list.stream().mapToInt(e -> e.id).toArray();
	}

	private int granularity(String type) {
		GlobalProperty p = Readings.summed(type) ? GlobalProperty.NODE_POWER_MEASUREMENT_GRANULARITY : GlobalProperty.NODE_THERMAL_MEASUREMENT_GRANULARITY;
		try {
			return Math.max(1, Integer.parseInt(globals.get(p)));
		} catch (RuntimeException e) {
			return 60;
		}
	}

	/** The entity, or the whole system (every data center) for an id of zero or less. */
	private Entity target(int id) throws DcmException {
		if (id > 0) return tree.get(id);
		Entity root = new Entity(0, EntityType.DATACENTER);
		for (Entity dc : tree.enumerate(-1, EntityType.DATACENTER, false)) root.children.add(dc.id);
		return root;
	}

	/** The device entry of a managed device; unmanaged devices are not supported, unreachable ones fail. */
	private JsonNode reach(Entity e) throws DcmException {
		if (!e.managed()) throw new DcmException(NOT_SUPPORTED, "Entity " + e.id + " is not a managed device");
		JsonNode d = readings.device(e);
		if (d == null) throw new DcmCommunicationException(COMM_FAILED, "Unable to connect to " + e.addresses());
		return d;
	}

	private void describe(Entity e, JsonNode d, boolean overwrite) {
		Map<EntityProperty, String> found = new EnumMap<>(EntityProperty.class);
		String[][] names = { { "deviceType", "DEVICE_TYPE" }, { "model", "DEVICE_MODEL" }, { "serialNumber", "SERIAL_NUMBER" },
				{ "assetTag", "ASSET_TAG" }, { "nodeCaps", "CAPABILITIES" }, { "nodeCaps", "ORIGINAL_CAPABILITY" },
				{ "platformId", "PLATFORM_ID" }, { "processorType", "MGMT_PROCESSOR_TYPE" },
				{ "distinguishedName", "DISTINGUISHED_NAME" }, { "power", "NODE_STATUS" }, { "outlets", "OUTLET_NUM" } };
		for (String[] n : names) {
			if (d.hasNonNull(n[0])) found.put(EntityProperty.valueOf(n[1]), d.get(n[0]).asText());
		}
		d.path("properties").fields().forEachRemaining(p -> found.put(EntityProperty.valueOf(p.getKey()), p.getValue().asText()));
		// a device that tells no capabilities has an empty list of them
		found.putIfAbsent(EntityProperty.CAPABILITIES, "");
		for (Map.Entry<EntityProperty, String> p : found.entrySet()) {
			if (overwrite) e.props.put(p.getKey(), p.getValue());
			else e.props.putIfAbsent(p.getKey(), p.getValue());
		}
	}

	private void status(int id, EntitySystemStatusReport.DataType type) {
		statusHistory.computeIfAbsent(id, k -> new ArrayList<>()).add(new EntitySystemStatusReport.DataPoint(new Date(), type));
	}

	private Entity probe(EntityType type, Property[] props) {
		Entity p = new Entity(0, type);
		tree.setProperties(p, props, null);
		return p;
	}

	// ---- system ----

	public String getVersion() {
		return "Stand-in core service 1.0";
	}

	public Date getSystemTime() {
		return new Date();
	}

	public synchronized String getGlobalProperty(GlobalProperty property) {
		return globals.get(property);
	}

	public synchronized void setGlobalProperty(GlobalProperty property, String value) {
		globals.put(property, value);
	}

	public synchronized boolean getCollectionState() {
		return collecting;
	}

	public synchronized void setCollectionState(boolean enabled) {
		collecting = enabled;
	}

	public void maintainDB() {
	}

	public String runHAUtilScript(String absolutePath, String mode) throws DcmException {
		try {
			Process p = new ProcessBuilder(absolutePath, mode).redirectErrorStream(true).start();
			String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			p.waitFor();
			return out;
		} catch (IOException | InterruptedException e) {
			throw new DcmException(GENERIC, "Cannot run " + absolutePath + ": " + e.getMessage());
		}
	}

	public boolean isIPMIToolAvailable() {
		for (String dir : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)) {
			if (new File(dir, "ipmitool").canExecute()) return true;
		}
		return false;
	}

	public ConnectorInfo[] getConnectorList() {
		return new ConnectorInfo[0];
	}

	public PropertyEx[] getConnectorPropertySet(String uname) {
		return new PropertyEx[0];
	}

	// ---- entities ----

	public int addEntity(EntityType entityType, Property[] properties, boolean forceAddition) throws DcmException {
		return addEntity(entityType, properties, forceAddition, null);
	}

	public synchronized int addEntity(EntityType entityType, Property[] properties, boolean forceAddition, Map<Integer, Object> customAttributes) throws DcmException {
		Entity p = probe(entityType, properties);
		JsonNode device = null;
		if (p.managed()) {
			String dn = p.get(EntityProperty.DISTINGUISHED_NAME);
			for (Entity other : tree.all.values()) {
				if (other.isDevice() && Objects.equals(dn, other.get(EntityProperty.DISTINGUISHED_NAME))
						&& other.addresses().stream().anyMatch(a -> p.addresses().stream().anyMatch(a::equalsIgnoreCase))) {
					throw new DcmEntityAlreadyDefinedException(ALREADY_MANAGED, "Entity already managed", String.valueOf(other.id));
				}
			}
			device = readings.device(p);
			if (device == null && !forceAddition) throw new DcmCommunicationException(COMM_FAILED, "Unable to connect to " + p.addresses());
		}
		Entity e = tree.add(entityType, properties, customAttributes);
		if (e.isDevice() && e.addresses().isEmpty() && e.get(EntityProperty.CONNECTOR_NAME) == null) {
			e.props.put(EntityProperty.CONNECTOR_NAME, entityType == EntityType.ENCLOSURE ? Entities.DUMMY_ENCLOSURE : Entities.DUMMY);
		}
		String connector = e.get(EntityProperty.CONNECTOR_NAME);
		if (e.isDevice() && (Entities.DUMMY.equalsIgnoreCase(connector) || Entities.DUMMY_ENCLOSURE.equalsIgnoreCase(connector))) {
			// the dummy plugins tell no device type (a chassis for an enclosure, unknown for a node) and no capabilities
			e.props.putIfAbsent(EntityProperty.DEVICE_TYPE, entityType == EntityType.ENCLOSURE ? "Chassis" : "Unknown");
			e.props.putIfAbsent(EntityProperty.CAPABILITIES, "");
		}
		if (device != null) describe(e, device, false);
		if (e.isDevice()) {
			// a device the core could not describe has no capabilities
			e.props.putIfAbsent(EntityProperty.CAPABILITIES, "");
		}
		status(e.id, EntitySystemStatusReport.DataType.ADDED);
		return e.id;
	}

	public synchronized void removeEntity(int entityId, boolean forceRemoval) throws DcmException {
		tree.remove(entityId);
		events.defs.values().removeIf(d -> d.data.getEntityId() == entityId);
		policies.values().removeIf(p -> p.entityId == entityId);
		status(entityId, EntitySystemStatusReport.DataType.REMOVED);
	}

	public void importHierarchy(String filePath, boolean forceAddition) {
	}

	public synchronized Property[] getEntityProperties(int entityId) throws DcmException {
		return Entities.properties(tree.get(entityId));
	}

	public synchronized String getEntityProperty(int entityId, EntityProperty property) throws DcmException {
		return tree.get(entityId).get(property);
	}

	public void setEntityProperties(int entityId, Property[] properties, boolean enforce) throws DcmException {
		setEntityProperties(entityId, properties, enforce, null);
	}

	public synchronized void setEntityProperties(int entityId, Property[] properties, boolean enforce, Map<Integer, Object> customAttributes) throws DcmException {
		tree.setProperties(tree.get(entityId), properties, customAttributes);
	}

	public synchronized int[] enumerateEntities(int entityId, EntityType entityType) throws DcmException {
		return ids(tree.enumerate(entityId, entityType, false));
	}

	public synchronized int[] enumerateEntitiesRecursively(int entityId, EntityType entityType) throws DcmException {
		return ids(tree.enumerate(entityId, entityType, true));
	}

	public synchronized EntityDetailedInfo[] enumerateEntitiesWithDetails(int entityId, EntityType entityType) throws DcmException {
		return Entities.details(tree.enumerate(entityId, entityType, false), null);
	}

	public synchronized EntityDetailedInfo[] enumerateEntitiesWithDetailsRecursively(int entityId, EntityType entityType) throws DcmException {
		return Entities.details(tree.enumerate(entityId, entityType, true), null);
	}

	public EntityDetailedInfo[] getEntityPropertyRecursively(int entityId, EntityType entityType, EntityProperty entityProperty) throws DcmException {
		return getEntityPropertiesRecursively(entityId, entityType, new EntityProperty[] { entityProperty });
	}

	public synchronized EntityDetailedInfo[] getEntityPropertiesRecursively(int entityId, EntityType entityType, EntityProperty[] entityProperties) throws DcmException {
		return Entities.details(tree.enumerate(entityId, entityType, true), entityProperties);
	}

	public synchronized int[] findEntities(EntityProperty property, String searchString, boolean fullMatch) {
		return ids(tree.find(property, searchString, fullMatch));
	}

	public synchronized EntityDetailedInfo[] findEntitiesWithDetails(EntityProperty property, String searchString, boolean fullMatch) {
		return Entities.details(tree.find(property, searchString, fullMatch), null);
	}

	public synchronized int getPhysicalParent(int entityId) throws DcmException {
		return tree.get(entityId).parent;
	}

	public synchronized int[] getImmediateLogicalPredecessors(int entityId) throws DcmException {
		return tree.get(entityId).groups.stream().mapToInt(Integer::intValue).toArray();
	}

	public synchronized EnclosureBladeInfo getEnclosureAndBladeInfo(int entityId) throws DcmException {
		Entity e = tree.get(entityId);
		JsonNode d = readings.device(e);
		if (e.type != EntityType.ENCLOSURE || d == null) return null;
		EnclosureBladeInfo info = new EnclosureBladeInfo();
		info.slotNumberinChassis = d.path("slots").asInt();
		List<BladeInfo> blades = new ArrayList<>();
		for (JsonNode n : readings.devicesAt(d.get("address").asText())) {
			if (!"Blade".equalsIgnoreCase(n.path("deviceType").asText())) continue;
			BladeInfo b = new BladeInfo();
			b.serviceTag = n.path("assetTag").asText(null);
			b.serialNumber = n.path("serialNumber").asText(null);
			b.model = n.path("model").asText(null);
			b.hostName = n.path("name").asText(null);
			b.distinguishedName = n.path("distinguishedName").asText(null);
			b.MACAddress = n.path("properties").path("BMC_MAC_ADDRESS").asText(null);
			b.masterSlotNumber = n.path("slot").asInt();
			b.slotNumber = new Integer[] { b.masterSlotNumber };
			b.slotName = "Slot " + b.masterSlotNumber;
			blades.add(b);
		}
		info.blades = blades.toArray(new BladeInfo[0]);
		return info;
	}

	public String getSubEntityDetailsJson(int entityId, EntityType entityType, boolean getRack, boolean getPath) throws DcmException {
		return subEntityDetails(entityId, entityType, getRack, getPath, false);
	}

	public String getSubEntityDetailsRecursivelyJson(int entityId, EntityType entityType, boolean getRack, boolean getPath) throws DcmException {
		return subEntityDetails(entityId, entityType, getRack, getPath, true);
	}

	private synchronized String subEntityDetails(int entityId, EntityType entityType, boolean getRack, boolean getPath, boolean recursive) throws DcmException {
		List<EntityDetailedInfoEx> list = new ArrayList<>();
		for (Entity e : tree.enumerate(entityId, entityType, recursive)) list.add(tree.detailsEx(e, getRack, getPath));
		try {
			return Readings.JSON.writeValueAsString(list);
		} catch (IOException e) {
			throw new DcmException(GENERIC, e.getMessage());
		}
	}

	public void setLocationInfo(int entityId, LocationInfo info) {
	}

	private int[] monitored(int groupId, boolean reachable) throws DcmException {
		return tree.enumerate(groupId, null, true).stream().filter(e -> e.managed() && (readings.device(e) != null) == reachable)
				.mapToInt(e -> e.id).toArray();
	}

	public synchronized int[] getUnreachableEntities() throws DcmException {
		return monitored(-1, false);
	}

	public synchronized int[] getMonitoredDevices() throws DcmException {
		return monitored(-1, true);
	}

	public synchronized int[] getMonitoredDevices(int groupId) throws DcmException {
		return monitored(groupId, true);
	}

	public synchronized int[] getFailedToMonitoredDevices(int groupId) throws DcmException {
		return monitored(groupId, false);
	}

	// ---- groups and capacity ----

	public synchronized void associateEntity(int groupId, int entityId) throws DcmException {
		tree.associate(groupId, entityId);
	}

	public synchronized void disassociateEntity(int groupId, int entityId) throws DcmException {
		tree.disassociate(groupId, entityId);
	}

	private long powerCapacity(Entity e) {
		long own = (long) e.number(EntityProperty.PDU_PWR_LIMIT);
		if (own > 0 || e.type == EntityType.RACK) return own;
		long sum = 0;
		for (int c : e.children) {
			Entity child = tree.all.get(c);
			if (!child.isDevice()) sum += powerCapacity(child);
		}
		return sum;
	}

	private Double latestPower(Entity e) {
		Long t = readings.latestTime(tree, e, "AVG_PWR");
		if (t == null) return null;
		long g = granularity("AVG_PWR") * 1000L;
		return readings.value(tree, e, "AVG_PWR", t - t % g, t - t % g + g);
	}

	/** {capacity, used, derated, observed max, space capacity, space used, largest free run}; -1 where nothing is known. */
	private double[] utilization(Entity e) throws DcmException {
		double[] u = { powerCapacity(e), -1, 0, 0, -1, 0, 0 };
		List<Entity> racks = e.type == EntityType.RACK ? List.of(e) : tree.enumerate(e.id, EntityType.RACK, true);
		for (Entity rack : racks) u[4] = Math.max(u[4], 0) + rack.number(EntityProperty.DIMENSION);
		for (Entity d : tree.devices(e)) {
			Double w = latestPower(d);
			if (w != null) u[1] = Math.max(u[1], 0) + w;
			u[2] += d.number(EntityProperty.DERATED_PWR);
			u[3] += Math.max(0, observed(d, true));
			if (d.parent > 0 && tree.all.get(d.parent).type == EntityType.RACK) u[5] += d.number(EntityProperty.DIMENSION);
		}
		if (e.type == EntityType.RACK) {
			boolean[] used = new boolean[(int) Math.max(0, u[4]) + 1];
			for (Entity d : tree.devices(e)) {
				int loc = (int) d.number(EntityProperty.LOCATION);
				for (int i = loc; loc > 0 && i < loc + d.number(EntityProperty.DIMENSION) && i < used.length; i++) used[i] = true;
			}
			int run = 0;
			for (int i = 1; i < used.length; i++) {
				run = used[i] ? 0 : run + 1;
				u[6] = Math.max(u[6], run);
			}
		}
		return u;
	}

	public synchronized GroupUtilization aggregateGroupUtilization(int groupId) throws DcmException {
		double[] u = utilization(target(groupId));
		return new GroupUtilization((long) u[0], (long) u[1], (long) u[4], u[5]);
	}

	private static double ratio(double used, double capacity) {
		return capacity > 0 ? Math.max(used, 0) / capacity : -1;
	}

	/** A rack the console marked as a cabinet PDU: "rackType:1" in its customized info. */
	private static boolean cabinetPdu(Entity e) {
		return e.type == EntityType.RACK && Arrays.asList(String.valueOf(e.get(EntityProperty.CUSTOMIZED_INFO)).split(";")).contains("rackType:1");
	}

	/** The full path of a group is the path of its parent, e.g. "/dc/room/row/". */
	public synchronized GroupUtilizationEx[] aggregateGroupUtilizationBatch(int entityId, EntityType type, int utilizationType, boolean filterCabinetPDU) throws DcmException {
		List<GroupUtilizationEx> ret = new ArrayList<>();
		for (Entity g : tree.enumerate(entityId, type, true)) {
			if (filterCabinetPDU && cabinetPdu(g)) continue;
			double[] u = utilization(g);
			List<Entity> up = tree.ancestors(g);
			StringBuilder path = new StringBuilder("/");
			for (int i = up.size() - 1; i >= 0; i--) path.append(up.get(i).get(EntityProperty.NAME)).append('/');
			String[] names = new String[3];
			for (Entity a : up) {
				if (a.type == EntityType.DATACENTER) names[0] = a.get(EntityProperty.NAME);
				if (a.type == EntityType.ROOM) names[1] = a.get(EntityProperty.NAME);
				if (a.type == EntityType.ROW) names[2] = a.get(EntityProperty.NAME);
			}
			long cap = (long) u[0];
			ret.add(new GroupUtilizationEx(g.id, g.get(EntityProperty.NAME), path.toString(),
					up.stream().map(a -> a.id).toArray(Integer[]::new), names[0], names[1], names[2], cap, (long) u[1],
					cap - (long) Math.max(u[1], 0), ratio(u[1], cap), cap - (long) u[3], ratio(u[3], cap),
					cap - (long) u[2], ratio(u[2], cap), (int) u[4], u[5], u[4] - u[5], ratio(u[5], u[4]), (int) u[6]));
		}
		return ret.toArray(new GroupUtilizationEx[0]);
	}

	public synchronized PowerStatusStatisticInfo getPowerStatusStatistics(int group) throws DcmException {
		int on = 0, off = 0, unknown = 0;
		for (Entity e : tree.enumerate(group, EntityType.NODE, true)) {
			String s = e.get(EntityProperty.NODE_STATUS);
			if ("On".equalsIgnoreCase(s)) on++;
			else if ("Off".equalsIgnoreCase(s)) off++;
			else unknown++;
		}
		return new PowerStatusStatisticInfo(on, off, unknown);
	}

	// ---- custom attributes ----

	public synchronized CustomAttributeDef[] enumerateCustomAttributes(boolean includeBuildIn) {
		return tree.attrDefs.values().stream().filter(d -> includeBuildIn || !d.isBuildIn()).toArray(CustomAttributeDef[]::new);
	}

	public synchronized void addCustomAttribute(String name, CustomAttributeType type) {
		tree.addAttribute(name, type, false);
	}

	public synchronized void updateCustomAttribute(int id, String name) throws DcmException {
		CustomAttributeDef d = tree.attrDefs.get(id);
		if (d == null) throw new DcmException(Entities.ILLEGAL_ID, "Invalid custom attribute id " + id);
		tree.attrDefs.put(id, new CustomAttributeDef(id, name, d.getType(), d.isBuildIn()));
	}

	public synchronized void removeCustomAttribute(int[] ids) {
		for (int id : ids) tree.removeAttribute(id);
	}

	public synchronized Map<Integer, Object> getEntityCustomAttributes(int entityId) throws DcmException {
		return new HashMap<>(tree.get(entityId).attrs);
	}

	// ---- discovery ----

	private static boolean speaks(JsonNode d, ProtocolType protocol) {
		String p = d.path("protocol").asText("");
		return p.isEmpty() || protocol == null || ("," + p.replace(" ", "") + ",").toUpperCase().contains("," + protocol.name().toUpperCase() + ",");
	}

	private static EntityDiscoverInfo info(JsonNode d) throws DcmException {
		try {
			return Readings.JSON.treeToValue(d, EntityDiscoverInfo.class);
		} catch (IOException e) {
			throw new DcmException(GENERIC, e.getMessage());
		}
	}

	public synchronized EntityDiscoverInfo[] discoverEntities(String[] ips, ProtocolType protocolType, Property[] properties) throws DcmException {
		List<EntityDiscoverInfo> ret = new ArrayList<>();
		for (String ip : ips) {
			for (JsonNode d : readings.devicesAt(ip)) {
				if (speaks(d, protocolType)) ret.add(info(d));
			}
		}
		return ret.toArray(new EntityDiscoverInfo[0]);
	}

	private static long ipv4(String ip) {
		String[] p = ip == null ? new String[0] : ip.trim().split("\\.");
		if (p.length != 4) return -1;
		long v = 0;
		try {
			for (String s : p) v = v * 256 + Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return -1;
		}
		return v;
	}

	public synchronized EntityDiscoverInfo[] discoverEntities(String startIP, String endIP, String netMask, ProtocolType protocolType, Property[] properties) throws DcmException {
		long from = ipv4(startIP);
		long to = ipv4(endIP);
		if (to < 0 && ipv4(netMask) >= 0) {
			from = from & ipv4(netMask);
			to = from | (~ipv4(netMask) & 0xffffffffL);
		}
		List<EntityDiscoverInfo> ret = new ArrayList<>();
		for (JsonNode d : readings.devices) {
			long a = ipv4(d.get("address").asText());
			boolean in = a >= 0 ? from >= 0 && a >= from && a <= Math.max(from, to) : d.get("address").asText().equalsIgnoreCase(startIP);
			if (in && speaks(d, protocolType)) ret.add(info(d));
		}
		return ret.toArray(new EntityDiscoverInfo[0]);
	}

	public EntityDetectInfo[] detectEntities(String startIP, String endIP, String netMask, ProtocolType protocolType, Property[] properties) {
		return new EntityDetectInfo[0];
	}

	public synchronized EntityDetectInfo detectEntity(ProtocolType protocolType, Property[] properties) throws DcmException {
		for (String a : probe(EntityType.NODE, properties).addresses()) {
			for (JsonNode d : readings.devicesAt(a)) {
				if (speaks(d, protocolType)) return new EntityDetectInfo();
			}
		}
		throw new DcmDiscoverFailureException(COMM_FAILED, "No device answers", DcmDiscoverFailureException.Reason.CONNECT);
	}

	public synchronized EntityAddressInfo[] filterExisingDevices(EntityAddressInfo[] candidaties) {
		List<EntityAddressInfo> ret = new ArrayList<>();
		for (EntityAddressInfo c : candidaties) {
			if (tree.byAddress(c.getIp()) == null && (c.getSerialNumber() == null || tree.find(EntityProperty.SERIAL_NUMBER, c.getSerialNumber(), true).isEmpty())) {
				ret.add(c);
			}
		}
		return ret.toArray(new EntityAddressInfo[0]);
	}

	public synchronized void rediscoverEntity(int entityId) throws DcmException {
		Entity e = tree.get(entityId);
		describe(e, reach(e), true);
	}

	public synchronized void reconnectEntity(int entityId) throws DcmException {
		reach(tree.get(entityId));
	}

	// ---- measurements ----

	private AggregationPeriod[] periods(Date start, Date end, String type) {
		Long first = readings.earliest();
		Date from = start != null ? start : new Date(first != null ? first : System.currentTimeMillis());
		return new AggregationPeriod[] { new AggregationPeriod(from, end != null ? end : new Date(), granularity(type)) };
	}

	public synchronized AggregationPeriod[] getQueryAggregationPeriodList(Date startTime, Date endTime, QueryType queryType) {
		return periods(startTime, endTime, queryType.name());
	}

	public synchronized AggregationPeriod[] getMetricAggregationPeriodList(Date startTime, Date endTime, MetricType metricType) {
		return periods(startTime, endTime, metricType.name());
	}

	private List<Entity> targets(int entityId, AggregationLevel level) throws DcmException {
		if (level == AggregationLevel.NODE || level == AggregationLevel.ENCLOSURE) {
			return tree.enumerate(entityId, level == AggregationLevel.NODE ? EntityType.NODE : EntityType.ENCLOSURE, true);
		}
		if (level == AggregationLevel.DATACENTER && entityId <= 0) return tree.enumerate(-1, EntityType.DATACENTER, false);
		return List.of(target(entityId));
	}

	private PtData[] query(int entityId, String type, AggregationLevel level, Date start, Date end, int period) throws DcmException {
		long step = (period > 0 ? period : granularity(type)) * 1000L;
		List<Entity> targets = targets(entityId, level);
		Long first = start != null ? null : readings.earliest(tree, targets);
		long to = end != null ? end.getTime() : System.currentTimeMillis();
		long from = start != null ? start.getTime() : first != null ? first - first % step : to;
		List<PtData> ret = new ArrayList<>();
		for (Entity e : targets) {
			for (long b = from; b < to; b += step) {
				Double v = readings.value(tree, e, type, b, Math.min(b + step, to));
				// stamped at the period's end, as the console reads it; a period without readings answers -1 ("no data")
				ret.add(new PtData(e.id, new Date(Math.min(b + step, to)), v == null ? -1 : Math.round(v)));
			}
		}
		return ret.toArray(new PtData[0]);
	}

	public synchronized EnumerationData getQueryData(int entityId, QueryType queryType, AggregationLevel aggregationLevel, Date startTime, Date endTime, int aggPeriod) throws DcmException {
		return new EnumerationData(0, query(entityId, queryType.name(), aggregationLevel, startTime, endTime, aggPeriod));
	}

	public synchronized EnumerationData getMetricData(int entityId, MetricType metricType, AggregationLevel aggregationLevel, Date startTime, Date endTime, int aggPeriod) throws DcmException {
		return new EnumerationData(0, query(entityId, metricType.name(), aggregationLevel, startTime, endTime, aggPeriod));
	}

	public EnumerationData getNextData(int enumerationHandle) {
		return new EnumerationData(0, new PtData[0]);
	}

	public PtData[] getRawMeasurementsData(int entityId, Date startDate, Date endDate, MeasurementType measurementType, DatalogicConstants.ValueType valueType) {
		return new PtData[0];
	}

	private RawPtData latest(Entity e, String type) {
		Long t = readings.latestTime(tree, e, type);
		if (t == null) return null;
		int g = granularity(type);
		TreeMap<Long, Double> own = readings.own(e, type);
		if (!own.isEmpty()) return new RawPtData(new Date(t), (int) Math.round(own.lastEntry().getValue()), g);
		long b = t - t % (g * 1000L);
		Double v = readings.value(tree, e, type, b, b + g * 1000L);
		return v == null ? null : new RawPtData(new Date(b + g * 1000L), (int) Math.round(v), g);
	}

	/** The newest value; where there is no reading, a point with no time and the value -1 (no data). */
	private RawPtData newest(Entity e, String type) {
		RawPtData p = latest(e, type);
		return p != null ? p : new RawPtData(null, -1, granularity(type));
	}

	public synchronized RawPtData getLatestQueryData(int entityId, QueryType queryType) throws DcmException {
		return newest(target(entityId), queryType.name());
	}

	public synchronized RawPtData getLatestMetricData(int entityId, MetricType metricType) throws DcmException {
		return newest(target(entityId), metricType.name());
	}

	public synchronized LatestQueryData[] getMultipleLatestQueryData(int[] entityIds, QueryType[] queryTypes) throws DcmException {
		List<LatestQueryData> ret = new ArrayList<>();
		for (int id : entityIds) {
			for (QueryType q : queryTypes) {
				RawPtData v = latest(target(id), q.name());
				if (v != null) ret.add(new LatestQueryData(id, q, v));
			}
		}
		return ret.toArray(new LatestQueryData[0]);
	}

	public synchronized LatestMetricData[] getMultipleLatestMetricData(int[] entityIds, MetricType[] metricTypes) throws DcmException {
		List<LatestMetricData> ret = new ArrayList<>();
		for (int id : entityIds) {
			for (MetricType m : metricTypes) {
				RawPtData v = latest(target(id), m.name());
				if (v != null) ret.add(new LatestMetricData(id, m, v));
			}
		}
		return ret.toArray(new LatestMetricData[0]);
	}

	private EnumerationRawData dump(int entityId, String type, Date start, Date end) throws DcmException {
		Entity e = target(entityId);
		long from = start != null ? start.getTime() : Long.MIN_VALUE;
		long to = end != null ? end.getTime() : Long.MAX_VALUE;
		int g = granularity(type);
		TreeMap<Long, Double> own = readings.own(e, type.equals("IT_EQPMNT_PWR") && readings.own(e, type).isEmpty() ? "AVG_PWR" : type);
		List<RawPtData> ret = new ArrayList<>();
		if (!own.isEmpty()) {
			own.subMap(from, to).forEach((t, v) -> ret.add(new RawPtData(new Date(t), (int) Math.round(v), g)));
		} else {
			for (PtData p : query(entityId, type, AggregationLevel.SELF, start, end, g)) {
				if (p.getValue64() != -1) ret.add(new RawPtData(p.getTime(), (int) p.getValue64(), g));
			}
		}
		return new EnumerationRawData(0, ret.toArray(new RawPtData[0]));
	}

	public synchronized EnumerationRawData dumpMeasurementData(int entityId, QueryType queryType, Date startDate, Date endDate) throws DcmException {
		return dump(entityId, queryType.name(), startDate, endDate);
	}

	public synchronized EnumerationRawData dumpMetricData(int entityId, MetricType metricType, Date startDate, Date endDate) throws DcmException {
		return dump(entityId, metricType.name(), startDate, endDate);
	}

	public EnumerationRawData getNextRawData(int enumerationHandle) {
		return new EnumerationRawData(0, new RawPtData[0]);
	}

	public synchronized PtData[] getTopITEquipmentPower(EntityType entityType, int top, Date begin, Date end, int entityId) throws DcmException {
		List<Entity> list = entityType == null ? List.of(target(entityId)) : tree.enumerate(entityId, entityType, true);
		List<PtData> ret = new ArrayList<>();
		for (Entity e : list) {
			PtData peak = null;
			for (PtData p : query(entityId <= 0 && entityType == null ? -1 : e.id, "IT_EQPMNT_PWR", AggregationLevel.SELF, begin, end, 0)) {
				if (peak == null || p.getValue64() > peak.getValue64()) peak = p;
			}
			if (peak != null && peak.getValue64() != -1) ret.add(new PtData(e.id, peak.getTime(), peak.getValue64()));
		}
		ret.sort((a, b) -> Long.compare(b.getValue64(), a.getValue64()));
		return ret.subList(0, Math.min(Math.max(top, 0), ret.size())).toArray(new PtData[0]);
	}

	public synchronized PtData[] getAllCurrentMeasurementData(EntityType entityType, String dataType) throws DcmException {
		List<PtData> ret = new ArrayList<>();
		for (Entity e : tree.enumerate(-1, entityType, false)) {
			RawPtData v = latest(e, dataType);
			if (v != null) ret.add(new PtData(e.id, v.getTime(), v.getValue()));
		}
		return ret.toArray(new PtData[0]);
	}

	public synchronized Date[] getLatestDataTime(int[] ids, boolean[] isInsPwr) {
		Date[] ret = new Date[ids.length];
		for (int i = 0; i < ids.length; i++) {
			Entity e = tree.all.get(ids[i]);
			Long t = e == null ? null : readings.latestTime(tree, e, isInsPwr != null && i < isInsPwr.length && isInsPwr[i] ? "INS_PWR" : "AVG_PWR");
			ret[i] = t == null ? null : new Date(t);
		}
		return ret;
	}

	public synchronized int getTemperatureRise(int entityId) throws DcmException {
		Entity e = tree.get(entityId);
		RawPtData in = latest(e, "AVG_INLET_TEMP");
		RawPtData out = latest(e, "AVG_OUTLET_TEMP");
		return in == null || out == null ? -1 : out.getValue() - in.getValue();
	}

	/** CPU_UTIL readings are percentages; the metrics are fractions, the percentile a fraction too (0.99). */
	public synchronized UtilizationMetric[] getUtilizationMetrics(int[] entityIds, double percentile) throws DcmException {
		List<UtilizationMetric> ret = new ArrayList<>();
		for (int id : entityIds) {
			double[] v = readings.own(tree.get(id), "CPU_UTIL").values().stream().mapToDouble(u -> u / 100).sorted().toArray();
			if (v.length == 0) continue;
			double p = v[(int) Math.min(v.length - 1, Math.max(0, Math.ceil(percentile * v.length) - 1))];
			ret.add(new UtilizationMetric(v.length, Arrays.stream(v).average().orElse(0), p));
		}
		return ret.toArray(new UtilizationMetric[0]);
	}

	/** The highest (or lowest average) power observed since the last reset; -1 when there is none. */
	private int observed(Entity e, boolean max) {
		TreeMap<Long, Double> s = readings.own(e, max ? "MAX_PWR" : "MIN_PWR");
		if (s.isEmpty()) s = readings.own(e, "AVG_PWR");
		Collection<Double> v = s.tailMap(powerResets.getOrDefault(e.id, Long.MIN_VALUE)).values();
		return v.isEmpty() ? -1 : (int) Math.round(max ? v.stream().mapToDouble(Double::doubleValue).max().getAsDouble()
				: v.stream().mapToDouble(Double::doubleValue).min().getAsDouble());
	}

	public synchronized int getActiveIdlePowerEstimation(int entityId) throws DcmException {
		return observed(tree.get(entityId), false);
	}

	public synchronized int[] getAllActiveIdlePowerEstimation(int[] entityIds) throws DcmException {
		int[] ret = new int[entityIds.length];
		for (int i = 0; i < ret.length; i++) ret[i] = observed(tree.get(entityIds[i]), false);
		return ret;
	}

	public synchronized int[] getAllObservedMaxPower(int[] entityIds) throws DcmException {
		int[] ret = new int[entityIds.length];
		for (int i = 0; i < ret.length; i++) ret[i] = observed(tree.get(entityIds[i]), true);
		return ret;
	}

	public synchronized long[][] getAllAveragePower(int[] entityIds) throws DcmException {
		long[][] ret = new long[entityIds.length][2];
		for (int i = 0; i < ret.length; i++) {
			Entity e = tree.get(entityIds[i]);
			Collection<Double> v = readings.own(e, "AVG_PWR").tailMap(powerResets.getOrDefault(e.id, Long.MIN_VALUE)).values();
			int g = granularity("AVG_PWR");
			ret[i][0] = Math.round(v.stream().mapToDouble(Double::doubleValue).sum() * g);
			ret[i][1] = (long) v.size() * g;
		}
		return ret;
	}

	public synchronized List<EntitySystemStatusReport> getEntitySystemStatusReport(Date startTime, Date endTime) {
		List<EntitySystemStatusReport> ret = new ArrayList<>();
		for (Map.Entry<Integer, List<EntitySystemStatusReport.DataPoint>> h : statusHistory.entrySet()) {
			EntitySystemStatusReport.DataPoint[] points = h.getValue().stream()
					.filter(p -> (startTime == null || !p.getTimestamp().before(startTime)) && (endTime == null || !p.getTimestamp().after(endTime)))
					.toArray(EntitySystemStatusReport.DataPoint[]::new);
			Entity e = tree.all.get(h.getKey());
			if (points.length == 0) continue;
			ret.add(new EntitySystemStatusReport(h.getKey(), e == null || e.addresses().isEmpty() ? null : e.addresses().get(0),
					e == null ? null : e.get(EntityProperty.SERIAL_NUMBER), e == null ? null : e.get(EntityProperty.DEVICE_MODEL),
					e == null ? null : e.get(EntityProperty.BMC_GUID), points));
		}
		return ret;
	}

	public synchronized void resetServerPowerCharacteristic(int[] entityIds) {
		for (int id : entityIds) powerResets.put(id, System.currentTimeMillis());
	}

	// ---- telemetry and real-time reads ----

	private Map<String, Double> latestOwn(Entity e) {
		Map<String, Double> ret = new TreeMap<>();
		for (String k : Readings.keys(e)) {
			readings.series.getOrDefault(k, Map.of()).forEach((type, s) -> {
				if (!s.isEmpty()) ret.put(type, s.lastEntry().getValue());
			});
		}
		return ret;
	}

	public synchronized TelemetryData[] getLatestTelemetry(int entityId) throws DcmException {
		return latestOwn(tree.get(entityId)).entrySet().stream().map(v -> new TelemetryData(v.getKey(), v.getValue())).toArray(TelemetryData[]::new);
	}

	public ServerCPUTelemetry getLatestCPUTelemetryData(int entityId) {
		return null;
	}

	public ServerCPUTelemetry getRealtimeCPUTelemetryData(int entityId) {
		return null;
	}

	/** The CPU telemetry samples loaded for the tree's entities, taken within [startTime, endTime]. */
	public synchronized ServerCPUTelemetry[] dumpServerCPUTelemetry(Date startTime, Date endTime) {
		List<ServerCPUTelemetry> ret = new ArrayList<>();
		for (Entity e : tree.all.values()) {
			for (String k : Readings.keys(e)) {
				TreeMap<Long, JsonNode> samples = readings.cpu.get(k);
				if (samples == null) continue;
				for (Map.Entry<Long, JsonNode> s : samples.subMap(startTime.getTime(), true, endTime.getTime(), true).entrySet()) {
					List<CPUTelemetry> cpus = new ArrayList<>();
					for (JsonNode c : s.getValue().get("cpu")) {
						Map<String, String> values = new LinkedHashMap<>();
						c.path("telemetry").fields().forEachRemaining(f -> values.put(f.getKey(), f.getValue().asText()));
						cpus.add(new CPUTelemetry(c.path("index").asInt(), c.path("brand").asText(null), values));
					}
					ret.add(new ServerCPUTelemetry(e.id, e.get(EntityProperty.NAME), e.get(EntityProperty.ASSET_TAG), e.get(EntityProperty.DEVICE_MODEL),
							new Date(s.getKey()), s.getValue().path("sampleCount").asInt(), s.getValue().path("sampleInterval").asInt(),
							cpus.toArray(new CPUTelemetry[0])));
				}
			}
		}
		return ret.toArray(new ServerCPUTelemetry[0]);
	}

	/** The current SiAAS counters of the tree's entities: the newest entry loaded for each. */
	public synchronized SiAASTelemetry[] dumpSiAASTelemetry() {
		List<SiAASTelemetry> ret = new ArrayList<>();
		for (Entity e : tree.all.values()) {
			Map.Entry<Long, JsonNode> latest = readings.latest(readings.siaas, e);
			if (latest == null) continue;
			for (JsonNode c : latest.getValue().get("siaas")) {
				SiAASTelemetry t = new SiAASTelemetry();
				t.setComponentType(SiAASTelemetry.ComponentType.CPU);
				t.setHardwareId(c.path("hardwareId").asText(null));
				t.setHardwareIdType(SiAASTelemetry.IdType.valueOf(c.path("hardwareIdType").asText()));
				t.setMasterMeterRefCount(c.path("masterMeterRefCount").asInt());
				t.setMeterCounterUnit(c.path("meterCounterUnit").asInt());
				List<SiAASTelemetry.TelemetryData> data = new ArrayList<>();
				c.path("telemetry").fields().forEachRemaining(f -> data.add(new SiAASTelemetry.TelemetryData(f.getKey(), f.getValue().asInt())));
				t.setTelemetryData(data);
				ret.add(t);
			}
		}
		return ret.toArray(new SiAASTelemetry[0]);
	}

	public synchronized RealTimePduData getRealTimePduData(int entityId) throws DcmException {
		Entity e = tree.get(entityId);
		reach(e);
		RawPtData p = latest(e, readings.own(e, "PDU_PWR").isEmpty() ? "INS_PWR" : "PDU_PWR");
		if (p == null) return null;
		return new RealTimePduData(p.getTime(), p.getValue(), 1, outletStates(e).length, new PduPhaseData[0], new PduOutletData[0],
				new PduSensorData[0], new PduSensorData[0], new CommonStatusSensorData[0]);
	}

	public synchronized RealTimeCduData getRealTimeCduData(int entityId) throws DcmException {
		reach(tree.get(entityId));
		return null;
	}

	/** From the UPS's newest readings named as the fields (upsEstimatedChargeRemaining, upsMaxLoad ...); none without them. */
	public synchronized RealTimeUpsData getRealTimeUpsData(int entityId) throws DcmException {
		Entity e = tree.get(entityId);
		reach(e);
		Map<String, Double> v = latestOwn(e);
		if (v.keySet().stream().noneMatch(k -> k.startsWith("ups"))) return null;
		Function<String, Integer> f = k -> (int) Math.round(v.getOrDefault(k, -1.0));
		return new RealTimeUpsData(f.apply("upsEstimatedChargeRemaining"), f.apply("upsSecondsOnBattery"), f.apply("upsEstimatedMinutesRemaining"),
				f.apply("upsOutputFrequency"), f.apply("upsBypassFrequency"), f.apply("upsBatterytemperature"), f.apply("upsMaxLoad"), null,
				new UPSInputEntry[0], new UPSOutputEntry[0], new UPSBypassEntry[0]);
	}

	public synchronized SensorData getSensorData(int entityId) throws DcmException {
		Map<String, Double> v = latestOwn(tree.get(entityId));
		Function<String, SensorRawData[]> f = t -> v.containsKey(t) ? new SensorRawData[] { new SensorRawData((int) Math.round(v.get(t))) } : new SensorRawData[0];
		return new SensorData(f.apply("CPU_TEMP"), f.apply("CPU_TEMP_MARGIN"), f.apply("MEM_TEMP"), f.apply("MEM_TEMP_MARGIN"), f.apply("IOH_TEMP_MARGIN"));
	}

	public synchronized GenericSensorData[] getRealTimeSensorData(int entityId) throws DcmException {
		Entity e = tree.get(entityId);
		reach(e);
		List<GenericSensorData> ret = new ArrayList<>();
		for (Map.Entry<String, Double> v : latestOwn(e).entrySet()) {
			GenericSensorData s = new GenericSensorData();
			s.setSensorName(v.getKey());
			s.setSensorReading(v.getValue());
			s.setAnalog(true);
			ret.add(s);
		}
		return ret.toArray(new GenericSensorData[0]);
	}

	public synchronized ComponentFault[] getRealTimeComponentFaults(int entityId) throws DcmException {
		Entity e = tree.get(entityId);
		reach(e);
		Map.Entry<Long, HealthRawData[]> h = readings.latest(readings.health, e);
		return h == null ? new ComponentFault[0] : Arrays.stream(h.getValue()).filter(Core::unhealthy)
				.map(c -> new ComponentFault(c.getComponentname(), c.getDesc())).toArray(ComponentFault[]::new);
	}

	public synchronized RealTimeSmartData[] getRealTimeSmartData(int id) throws DcmException {
		Entity e = tree.get(id);
		reach(e);
		return analytics.smart(e);
	}

	private List<SnmpVariable> walk(JsonNode d, String oid) {
		List<SnmpVariable> ret = new ArrayList<>();
		String base = oid != null && oid.startsWith(".") ? oid.substring(1) : oid;
		d.path("snmp").fields().forEachRemaining(v -> {
			if (base == null || base.isEmpty() || v.getKey().equals(base) || v.getKey().startsWith(base + ".")) {
				ret.add(new SnmpVariable(v.getKey(), v.getValue().isNumber() ? "Integer" : "OctetString", v.getValue().asText()));
			}
		});
		return ret;
	}

	public synchronized SnmpVariable[] getRealTimeSnmpWalkData(int entityId, String oid) throws DcmException {
		return walk(reach(tree.get(entityId)), oid).toArray(new SnmpVariable[0]);
	}

	private String[] outletStates(Entity e) {
		int n = (int) e.number(EntityProperty.OUTLET_NUM);
		String[] s = outlets.computeIfAbsent(e.id, k -> new String[0]);
		if (s.length != n) {
			String[] grown = Arrays.copyOf(s, n);
			for (int i = s.length; i < n; i++) grown[i] = "on";
			outlets.put(e.id, s = grown);
		}
		return s;
	}

	public synchronized String[] getOutletState(int entityId) throws DcmException {
		Entity e = tree.get(entityId);
		reach(e);
		return outletStates(e).clone();
	}

	/** The ports the device entry lists; a peer is named by the address of a device in the tree. */
	public synchronized PortStatusData getRealtimePortStatusById(int entityId) throws DcmException {
		List<PortStatusRaw> ports = new ArrayList<>();
		for (JsonNode p : reach(tree.get(entityId)).path("ports")) {
			List<RemoteDevice> peers = new ArrayList<>();
			for (JsonNode c : p.path("connected")) {
				Entity peer = tree.byAddress(c.path("address").asText());
				if (peer != null) peers.add(new RemoteDevice(peer.id, peer.get(EntityProperty.NAME), c.path("port").asText(null)));
			}
			ports.add(new PortStatusRaw(p.path("index").asText(), p.path("name").asText(null), p.path("status").asText(null), p.path("desc").asText(null),
					p.path("utilization").asInt(-1), PortStatusRaw.DuplexMode.valueOf(p.path("duplex").asText("UNKNOWN")), peers.toArray(new RemoteDevice[0])));
		}
		return new PortStatusData(ports.toArray(new PortStatusRaw[0]));
	}

	public PortStatusData getLatestPortStatusById(int entityId) throws DcmException {
		return getRealtimePortStatusById(entityId);
	}

	public String getPortNameById(int entityId, String rowIndex) {
		return null;
	}

	// ---- health ----

	static boolean unhealthy(HealthRawData h) {
		return "ERROR".equalsIgnoreCase(h.getStatus()) || "WARNING".equalsIgnoreCase(h.getStatus());
	}

	private HealthData health(Entity e, String type) {
		Map.Entry<Long, HealthRawData[]> h = readings.latest(readings.health, e);
		if (h == null) return null;
		HealthRawData[] parts = Arrays.stream(h.getValue())
				.filter(c -> type == null || type.equalsIgnoreCase("ALL") || type.equalsIgnoreCase(c.getComponentname())).toArray(HealthRawData[]::new);
		return new HealthData(e.id, new Date(h.getKey()), parts);
	}

	/** The latest health of a device; a managed device with health capability and no record yet has one with no time and no components. */
	private HealthData latestHealth(Entity e, String type) {
		HealthData h = health(e, type);
		String caps = e.get(EntityProperty.CAPABILITIES);
		return h == null && e.managed() && caps != null && caps.contains("Health monitoring") ? new HealthData(e.id, null, new HealthRawData[0]) : h;
	}

	private HealthData[] unhealthy() {
		return tree.all.values().stream().map(e -> health(e, null))
				.filter(h -> h != null && Arrays.stream(h.getHealthRawData()).anyMatch(Core::unhealthy)).toArray(HealthData[]::new);
	}

	public synchronized int[] getLatestUnhealthyEntities() {
		return Arrays.stream(unhealthy()).mapToInt(HealthData::getEntityId).toArray();
	}

	public synchronized HealthData[] getLatestUnhealthyEntityData() {
		return unhealthy();
	}

	public synchronized HealthData[] getLatestHealthDataById(int[] ids, String type) {
		return Arrays.stream(ids).mapToObj(tree.all::get).filter(Objects::nonNull).map(e -> latestHealth(e, type)).filter(Objects::nonNull).toArray(HealthData[]::new);
	}

	public synchronized HealthData[] getAllLatestHealthDatas(String type) {
		return tree.all.values().stream().map(e -> latestHealth(e, type)).filter(Objects::nonNull).toArray(HealthData[]::new);
	}

	public synchronized HealthData getRealtimeHealthDataById(int id) throws DcmException {
		Entity e = tree.get(id);
		if (!e.managed()) throw new DcmException(NOT_SUPPORTED | 0x1900, "Health is not supported on entity " + id);
		reach(e);
		HealthData h = health(e, null);
		return h != null ? h : new HealthData(id, new Date(), new HealthRawData[0]);
	}

	public synchronized void pushHealthData(int entityId, HealthRawData[] healthData, boolean forceOverwrite) throws DcmException {
		Entity e = tree.get(entityId);
		Map<String, HealthRawData> parts = new LinkedHashMap<>();
		Map.Entry<Long, HealthRawData[]> old = readings.latest(readings.health, e);
		if (!forceOverwrite && old != null) for (HealthRawData h : old.getValue()) parts.put(h.getComponentname(), h);
		for (HealthRawData h : healthData) parts.put(h.getComponentname(), h);
		long now = Math.max(System.currentTimeMillis(), old == null ? 0 : old.getKey() + 1);
		readings.health.computeIfAbsent(String.valueOf(entityId), k -> new TreeMap<>()).put(now, parts.values().toArray(new HealthRawData[0]));
	}

	/** The newest component temperature readings (sensors named *_TEMP that are no query type); WARNING above an unhealthy-sensor threshold of that name. */
	public synchronized TemperatureHealthSensorData[] getServerComponentTemperatureHealthStatus(int entityId) throws DcmException {
		List<TemperatureHealthSensorData> ret = new ArrayList<>();
		for (Map.Entry<String, Double> v : latestOwn(tree.get(entityId)).entrySet()) {
			String name = v.getKey();
			if (!name.endsWith("_TEMP") || Arrays.stream(QueryType.values()).anyMatch(q -> q.name().equals(name))) continue;
			boolean over = sensorThresholds.values().stream().anyMatch(t -> name.equalsIgnoreCase(t.getSensorName()) && v.getValue() > t.getThreshold());
			ret.add(new TemperatureHealthSensorData(name, name.substring(0, name.length() - "_TEMP".length()), v.getValue(), over ? "WARNING" : "OK"));
		}
		return ret.toArray(new TemperatureHealthSensorData[0]);
	}

	public synchronized int addUnhealthySensorThreshold(UnhealthySensorThresholdData data) {
		data.setId(nextId++);
		sensorThresholds.put(data.getId(), data);
		return data.getId();
	}

	public synchronized int updateUnhealthySensorThreshold(UnhealthySensorThresholdData data) throws DcmException {
		if (!sensorThresholds.containsKey(data.getId())) throw new DcmException(Entities.ILLEGAL_ID, "Invalid threshold id " + data.getId());
		sensorThresholds.put(data.getId(), data);
		return data.getId();
	}

	public synchronized void deleteUnhealthySensorThreshold(int id) {
		sensorThresholds.remove(id);
	}

	public synchronized UnhealthySensorThresholdData[] getUnhealthySensorThreshold() {
		return sensorThresholds.values().toArray(new UnhealthySensorThresholdData[0]);
	}

	public synchronized LogEntry[] getSelLogEntryList(int id) throws DcmException {
		List<LogEntry> ret = new ArrayList<>();
		for (String k : Readings.keys(tree.get(id))) ret.addAll(readings.sel.getOrDefault(k, List.of()));
		return ret.toArray(new LogEntry[0]);
	}

	/** The SEL entries dumped with the device's latest fault (see postFaults), or null if none was dumped. */
	public synchronized EntityDumpingSelLog getLatestDumpingSelLog(int entityId) throws DcmException {
		tree.get(entityId);
		return selDumps.containsKey(entityId) ? new EntityDumpingSelLog(selDumps.get(entityId)) : null;
	}

	/**
	 * Posts a DEVICE_COMPONENT_FAULT for each component that a newly loaded health record of a device turns unhealthy
	 * (Abnormal) or healthy again (Return To Normal). When the device's SEL holds recent unhealthy entries at a fault
	 * (Warning or Critical, logged in the day up to it), they are dumped and the fault tells their count.
	 */
	private void postFaults(Entity e, Set<Long> known) {
		Map<String, Boolean> bad = new HashMap<>();
		for (Map.Entry<Long, HealthRawData[]> h : readings.all(readings.health, e).entrySet()) {
			for (HealthRawData c : h.getValue()) {
				boolean now = unhealthy(c);
				if (!known.contains(h.getKey()) && now != bad.getOrDefault(c.getComponentname(), false)) {
					String info = "Name: " + c.getComponentname() + "; Status: " + (now ? "Abnormal" : "Return To Normal") + "; Detail: " + c.getDesc();
					List<LogEntry> dump = new ArrayList<>();
					for (String k : Readings.keys(e)) {
						for (LogEntry l : readings.sel.getOrDefault(k, List.of())) {
							if (now && ("Warning".equalsIgnoreCase(l.logMessageSeverity) || "Critical".equalsIgnoreCase(l.logMessageSeverity))
									&& logged(l) > h.getKey() - 86400000L && logged(l) <= h.getKey()) dump.add(l);
						}
					}
					if (!dump.isEmpty()) {
						selDumps.put(e.id, dump.toArray(new LogEntry[0]));
						info += "; HasRecentUnHealthyLogs:" + dump.size();
					}
					events.predefined("DEVICE_COMPONENT_FAULT", e.id, h.getKey(), now ? "WARNING" : "INFORMATIVE", info);
				}
				bad.put(c.getComponentname(), now);
			}
		}
	}

	/** When a SEL entry was logged (0 if its time cannot be read). */
	private static long logged(LogEntry l) {
		try {
			return OffsetDateTime.parse(l.createTime).toInstant().toEpochMilli();
		} catch (RuntimeException e) {
			return 0;
		}
	}

	public synchronized SELRule[] getAllSELRules() {
		return selRules.values().toArray(new SELRule[0]);
	}

	public synchronized int addSELRule(SELRule rule) {
		rule.setId(nextId++);
		selRules.put(rule.getId(), rule);
		return rule.getId();
	}

	public synchronized void updateSELRule(SELRule rule) throws DcmException {
		if (!selRules.containsKey(rule.getId())) throw new DcmException(Entities.ILLEGAL_ID, "Invalid rule id " + rule.getId());
		selRules.put(rule.getId(), rule);
	}

	public synchronized void deleteSELRule(int id) {
		selRules.remove(id);
	}

	public synchronized FailureStatisticData[] getFailureIndicator(FailureIndicatorBasedOn baseOn, FailureType failureType) {
		return analytics.indicator(baseOn, failureType);
	}

	public synchronized EntityFailureRecord[] getEntityFailureRecordsForAll(int[] ids, Date begin, Date end) {
		return analytics.failures(ids, begin, end).toArray(new EntityFailureRecord[0]);
	}

	public synchronized CoolingDetectionModelStatus[] getCoolingDetectionModelStatus(int selectedEntityId) {
		return analytics.coolingStatus(selectedEntityId);
	}

	public synchronized void rebuildCoolingDetectionModel(int entityId) throws DcmException {
		analytics.rebuildCooling(entityId);
	}

	public synchronized PredictiveFanFailureInfo[] getLatestPredictiveFanFailure() {
		return analytics.fanFailures();
	}

	public synchronized FanFailureModelStatus getFanFailureModelStatus(int entityId) throws DcmException {
		return analytics.fanStatus(entityId);
	}

	public synchronized void rebuildFanFailureModel(int entityId) throws DcmException {
		analytics.rebuildFans(entityId);
	}

	// ---- events ----

	private static final Map<CustomEventType, String> EVENT_READING = Map.of(CustomEventType.IT_EQPMNT_PWR, "AVG_PWR",
			CustomEventType.TOTAL_AVG_PWR, "AVG_PWR", CustomEventType.MAX_AVG_PWR, "AVG_PWR", CustomEventType.MIN_AVG_PWR, "AVG_PWR",
			CustomEventType.TOTAL_AVG_PWR_CAP, "AVG_PWR", CustomEventType.TOTAL_MAX_PWR, "MAX_PWR", CustomEventType.TOTAL_MIN_PWR, "MIN_PWR",
			CustomEventType.OUTLET_TEMP, "AVG_OUTLET_TEMP");

	/** Checks a definition against the entity's readings: the newest value, or the mean over its evaluation period. */
	private void evaluate(Def d) {
		Entity e = d.data.getEntityId() > 0 ? tree.all.get(d.data.getEntityId()) : null;
		if (e == null && d.data.getEntityId() > 0) return;
		try {
			if (e == null) e = target(-1);
		} catch (DcmException ex) {
			return;
		}
		String type = EVENT_READING.getOrDefault(d.data.getEventType(), d.data.getEventType().name());
		Long t = readings.latestTime(tree, e, type);
		if (t == null) return;
		long g = granularity(type) * 1000L;
		long from = d.data.getEvalPeriod() > 0 ? t - d.data.getEvalPeriod() * 1000L : t - t % g;
		TreeMap<Long, Double> own = readings.own(e, type);
		events.evaluate(d, d.data.getEvalPeriod() <= 0 && !own.isEmpty() ? own.lastEntry().getValue() : readings.value(tree, e, type, from, t + 1), t);
	}

	private int define(boolean notification, int entityId, CustomEventType eventType, ConditionOperator op, int threshold, int evalPeriod, String description, boolean enabled, String subtargetId) throws DcmException {
		if (entityId > 0) tree.get(entityId);
		Def d = events.define(notification, new CustomEventData(entityId, eventType, op, threshold, evalPeriod, description, subtargetId), enabled);
		evaluate(d);
		return d.id;
	}

	public int defineNotification(int entityId, CustomEventType eventType, ConditionOperator conditionOperator, int threshold, int evalPeriod, String eventDescription, boolean enabled) throws DcmException {
		return defineNotification(entityId, eventType, conditionOperator, threshold, evalPeriod, eventDescription, enabled, null);
	}

	public synchronized int defineNotification(int entityId, CustomEventType eventType, ConditionOperator conditionOperator, int threshold, int evalPeriod, String eventDescription, boolean enabled, String subtargetId) throws DcmException {
		return define(true, entityId, eventType, conditionOperator, threshold, evalPeriod, eventDescription, enabled, subtargetId);
	}

	public int defineCustomEvent(int entityId, CustomEventType eventType, ConditionOperator conditionOperator, int threshold, int evalPeriod, String eventDescription, boolean enabled) throws DcmException {
		return defineCustomEvent(entityId, eventType, conditionOperator, threshold, evalPeriod, eventDescription, enabled, null);
	}

	public synchronized int defineCustomEvent(int entityId, CustomEventType eventType, ConditionOperator conditionOperator, int threshold, int evalPeriod, String eventDescription, boolean enabled, String subtargetId) throws DcmException {
		return define(false, entityId, eventType, conditionOperator, threshold, evalPeriod, eventDescription, enabled, subtargetId);
	}

	private void update(int eventId, int threshold, int evalPeriod, String description, String subtargetId, boolean keepSubtarget) throws DcmException {
		Def d = events.get(eventId);
		d.data.setThreshold(threshold);
		d.data.setEvalPeriod(evalPeriod);
		d.data.setEventDescription(description);
		if (!keepSubtarget) d.data.setSubtargetId(subtargetId);
		evaluate(d);
	}

	public synchronized void updateNotification(int eventId, int threshold, int evalPeriod, String eventDescription) throws DcmException {
		update(eventId, threshold, evalPeriod, eventDescription, null, true);
	}

	public synchronized void updateNotification(int eventId, int threshold, int evalPeriod, String eventDescription, String subtargetId) throws DcmException {
		update(eventId, threshold, evalPeriod, eventDescription, subtargetId, false);
	}

	public synchronized void updateCustomEvent(int eventId, int threshold, int evalPeriod, String eventDescription) throws DcmException {
		update(eventId, threshold, evalPeriod, eventDescription, null, true);
	}

	public synchronized void updateCustomEvent(int eventId, int threshold, int evalPeriod, String eventDescription, String subtargetId) throws DcmException {
		update(eventId, threshold, evalPeriod, eventDescription, subtargetId, false);
	}

	public synchronized void removeNotification(int eventId) throws DcmException {
		events.defs.remove(events.get(eventId).id);
	}

	public void removeCustomEvent(int eventId) throws DcmException {
		removeNotification(eventId);
	}

	public synchronized CustomEventData getNotificationData(int eventId) throws DcmException {
		return events.get(eventId).data;
	}

	public CustomEventData getCustomEventData(int eventId) throws DcmException {
		return getNotificationData(eventId);
	}

	public synchronized int[] enumerateNotifications(int entityId) {
		return events.ids(entityId, true);
	}

	public synchronized int[] enumerateCustomEvents(int entityId) {
		return events.ids(entityId, false);
	}

	public synchronized void setNotificationState(int notificationId, boolean enable) throws DcmException {
		Def d = events.get(notificationId);
		d.enabled = enable;
		if (enable) evaluate(d);
		else d.active = false;
	}

	public synchronized boolean getEventState(int eventId) throws DcmException {
		return events.get(eventId).enabled;
	}

	public void setEventState(int eventId, boolean enable) throws DcmException {
		setNotificationState(eventId, enable);
	}

	public synchronized int subscribeEventHandler(String handlerURL) {
		return events.subscribe(handlerURL);
	}

	public synchronized void unsubscribeEventHandler(int handlerId) throws DcmException {
		if (events.handlers.remove(handlerId) == null) throw new DcmException(Events.ILLEGAL_EVENT, "Invalid handler id " + handlerId);
	}

	public synchronized int[] enumerateEventHandlers() {
		return events.handlers.keySet().stream().mapToInt(Integer::intValue).toArray();
	}

	public synchronized String getEventHandler(int handlerId) throws DcmException {
		String url = events.handlers.get(handlerId);
		if (url == null) throw new DcmException(Events.ILLEGAL_EVENT, "Invalid handler id " + handlerId);
		return url;
	}

	public void subscribePredefinedEvent(PredefinedEventType[] eventTypes) {
	}

	public void unsubscribePredefinedEvent(PredefinedEventType[] eventTypes) {
	}

	// ---- power policies ----

	private Policy policy(int id) throws DcmException {
		Policy p = policies.get(id);
		if (p == null) throw new DcmException(ILLEGAL_POLICY, "Invalid policy id " + id);
		return p;
	}

	public synchronized int setPolicyEx(int entityId, PolicyType policyType, int threshold, int reserveBudget, EntityPriority[] priorityList, String policyDescription, boolean enabled) throws DcmException {
		tree.get(entityId);
		Policy p = new Policy();
		p.entityId = entityId;
		p.type = policyType;
		p.threshold = threshold;
		p.reserve = reserveBudget;
		p.priorities = priorityList;
		p.description = policyDescription;
		p.enabled = enabled;
		policies.put(nextId, p);
		return nextId++;
	}

	public int setPolicyExHastily(int entityId, PolicyType policyType, int threshold, int reserveBudget, EntityPriority[] priorityList, String policyDescription, boolean enabled) throws DcmException {
		return setPolicyEx(entityId, policyType, threshold, reserveBudget, priorityList, policyDescription, enabled);
	}

	public synchronized void updatePolicyEx(int policyId, int threshold, int reserveBudget, EntityPriority[] priorityList, boolean updatePriorityLists, String policyDescription) throws DcmException {
		Policy p = policy(policyId);
		p.threshold = threshold;
		p.reserve = reserveBudget;
		if (updatePriorityLists) p.priorities = priorityList;
		p.description = policyDescription;
	}

	public void updatePolicyExHastily(int policyId, int threshold, int reserveBudget, EntityPriority[] priorityList, boolean updatePriorityLists, String policyDescription) throws DcmException {
		updatePolicyEx(policyId, threshold, reserveBudget, priorityList, updatePriorityLists, policyDescription);
	}

	public synchronized void removePolicy(int policyId) throws DcmException {
		policy(policyId);
		policies.remove(policyId);
	}

	public void removePolicyHastily(int policyId) throws DcmException {
		removePolicy(policyId);
	}

	public synchronized void schedulePolicy(int policyId, Date startTime, Date endTime, int startHour, int endHour, Day[] days) throws DcmException {
		Policy p = policy(policyId);
		p.start = startTime;
		p.end = endTime;
		p.startHour = startHour;
		p.endHour = endHour;
		p.days = days;
	}

	public void schedulePolicyHastily(int policyId, Date startTime, Date endTime, int startHour, int endHour, Day[] days) throws DcmException {
		schedulePolicy(policyId, startTime, endTime, startHour, endHour, days);
	}

	public synchronized boolean getPolicyState(int policyId) throws DcmException {
		return policy(policyId).enabled;
	}

	public synchronized void setPolicyState(int policyId, boolean enabled) throws DcmException {
		policy(policyId).enabled = enabled;
	}

	public void setPolicyStateHastily(int policyId, boolean enabled) throws DcmException {
		setPolicyState(policyId, enabled);
	}

	public synchronized int[] enumeratePolicies(int entityId) {
		return policies.entrySet().stream().filter(p -> entityId <= 0 || p.getValue().entityId == entityId).mapToInt(Map.Entry::getKey).toArray();
	}

	public synchronized PolicyDataEx getPolicyDataEx(int policyId) throws DcmException {
		Policy p = policy(policyId);
		return new PolicyDataEx(p.entityId, p.type, p.threshold, p.reserve, p.priorities, p.description, p.start, p.end, p.startHour, p.endHour, p.days);
	}

	public synchronized boolean isPolicyActive(int policyId) throws DcmException {
		Policy p = policy(policyId);
		Calendar now = Calendar.getInstance();
		Date d = now.getTime();
		int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
		Day today = Day.values()[now.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY];
		return p.enabled && (p.start == null || !d.before(p.start)) && (p.end == null || !d.after(p.end))
				&& (p.startHour < 0 || minute >= p.startHour && minute < (p.endHour <= p.startHour ? 1440 : p.endHour))
				&& (p.days == null || p.days.length == 0 || Arrays.asList(p.days).contains(today));
	}

	public EnumerationData getPolicyHistory(int entityId, HistoryType historyType, AggregationLevel aggregationLevel, Date startTime, Date endTime) {
		return new EnumerationData(0, new PtData[0]);
	}

	// ---- power control ----

	private void power(int id, boolean on) throws DcmException {
		Entity e = tree.get(id);
		if (!e.managed() || readings.device(e) == null) {
			throw new DcmCommunicationException(GENERIC | DcmErrorCode.DCM_COMMUNICATION_ERROR.value() | (on ? 0x2801 : 0x2901), "Unable to power " + (on ? "on" : "off") + " entity " + id);
		}
		e.props.put(EntityProperty.NODE_STATUS, on ? "On" : "Off");
		// the device itself now tells this state (rediscovery reads it back)
		((com.fasterxml.jackson.databind.node.ObjectNode) readings.device(e)).put("power", on ? "On" : "Off");
		status(id, on ? EntitySystemStatusReport.DataType.ON : EntitySystemStatusReport.DataType.OFF);
	}

	public synchronized void powerOnServer(int id) throws DcmException {
		power(id, true);
	}

	public synchronized void powerOffServer(int id, PowerOffOption option) throws DcmException {
		softOff(id, option);
		power(id, false);
	}

	/** A soft power off needs a device that tells it can do one. */
	private void softOff(int id, PowerOffOption option) throws DcmException {
		String caps = tree.get(id).get(EntityProperty.CAPABILITIES);
		if (option == PowerOffOption.SOFT_OFF && (caps == null || !caps.contains("SOFT_POWER_OFF"))) {
			throw new DcmException(NOT_SUPPORTED, "Entity " + id + " cannot be powered off softly");
		}
	}

	public synchronized void powerOn(int[] entityIds) throws DcmException {
		for (int id : entityIds) power(id, true);
	}

	public synchronized void powerOff(int[] entityIds, PowerOffOption option) throws DcmException {
		for (int id : entityIds) {
			softOff(id, option);
			power(id, false);
		}
	}

	private void outlet(int entityId, int port, String state) throws DcmException {
		Entity e = tree.get(entityId);
		reach(e);
		String[] s = outletStates(e);
		if (port < 1 || port > s.length) throw new DcmException(Entities.ILLEGAL_ID, "Invalid outlet " + port);
		s[port - 1] = state;
	}

	public synchronized void powerOnOutlet(int entityId, int port) throws DcmException {
		outlet(entityId, port, "on");
	}

	public synchronized void powerOffOutlet(int entityId, int port) throws DcmException {
		outlet(entityId, port, "off");
	}

	// ---- power profiles and models ----

	private <T> T[] profiles(Class<T> type, T[] empty) {
		return profiles.values().stream().filter(type::isInstance).map(type::cast).toArray(n -> Arrays.copyOf(empty, n));
	}

	private int addProfile(Object p) {
		profiles.put(nextId, p);
		return nextId++;
	}

	private void updateProfile(int id, Object p) throws DcmException {
		if (!(profiles.get(id) != null && profiles.get(id).getClass() == p.getClass())) throw new DcmException(Entities.ILLEGAL_ID, "Invalid profile id " + id);
		profiles.put(id, p);
	}

	public synchronized ServerPowerProfile[] enumerateServerPowerProfiles() {
		return profiles(ServerPowerProfile.class, new ServerPowerProfile[0]);
	}

	public synchronized NetworkDevicePowerProfile[] enumerateNetworkDevicePowerProfiles() {
		return profiles(NetworkDevicePowerProfile.class, new NetworkDevicePowerProfile[0]);
	}

	public synchronized StorageDevicePowerProfile[] enumerateStorageDevicePowerProfiles() {
		return profiles(StorageDevicePowerProfile.class, new StorageDevicePowerProfile[0]);
	}

	public synchronized int addServerPowerProfile(ServerPowerProfile p) {
		p.setId(nextId);
		return addProfile(p);
	}

	public synchronized int addNetworkDevicePowerProfile(NetworkDevicePowerProfile p) {
		p.setId(nextId);
		return addProfile(p);
	}

	public synchronized int addStorageDevicePowerProfile(StorageDevicePowerProfile p) {
		p.setId(nextId);
		return addProfile(p);
	}

	public synchronized void updateServerPowerProfile(ServerPowerProfile p) throws DcmException {
		updateProfile(p.getId(), p);
	}

	public synchronized void updateNetworkDevicePowerProfile(NetworkDevicePowerProfile p) throws DcmException {
		updateProfile(p.getId(), p);
	}

	public synchronized void updateStorageDevicePowerProfile(StorageDevicePowerProfile p) throws DcmException {
		updateProfile(p.getId(), p);
	}

	public synchronized void removeServerPowerProfile(int profileId) {
		profiles.remove(profileId);
	}

	public synchronized void removeNetworkDevicePowerProfile(int profileId) {
		profiles.remove(profileId);
	}

	public synchronized void removeStorageDevicePowerProfile(int profileId) {
		profiles.remove(profileId);
	}

	/** Fits power = c0 + c1*u1 + ... + cn*un by least squares over the samples. */
	public synchronized int addPowerModel(String description, PowerUtilizationData[] data) throws DcmException {
		if (data == null || data.length == 0) throw new DcmException(GENERIC, "No power and utilization samples");
		int n = data[0].getUtilizationData().length + 1;
		double[][] a = new double[n][n + 1];
		for (PowerUtilizationData d : data) {
			double[] x = new double[n];
			x[0] = 1;
			System.arraycopy(d.getUtilizationData(), 0, x, 1, n - 1);
			for (int i = 0; i < n; i++) {
				for (int j = 0; j < n; j++) a[i][j] += x[i] * x[j];
				a[i][n] += x[i] * d.getPower();
			}
		}
		for (int c = 0; c < n; c++) {
			int best = c;
			for (int r = c + 1; r < n; r++) if (Math.abs(a[r][c]) > Math.abs(a[best][c])) best = r;
			double[] t = a[c];
			a[c] = a[best];
			a[best] = t;
			if (Math.abs(a[c][c]) < 1e-12) throw new DcmException(GENERIC, "The samples do not determine a model");
			for (int r = 0; r < n; r++) {
				double f = a[r][c] / a[c][c];
				for (int k = c; r != c && k <= n; k++) a[r][k] -= f * a[c][k];
			}
		}
		double[] coef = new double[n];
		for (int i = 0; i < n; i++) coef[i] = a[i][n] / a[i][i];
		models.put(nextId, new ModelInfo(nextId, description));
		modelCoefficients.put(nextId, coef);
		return nextId++;
	}

	public synchronized ModelInfo[] enumeratePowerModels() {
		return models.values().toArray(new ModelInfo[0]);
	}

	public synchronized void removePowerModel(int modelId) {
		models.remove(modelId);
		modelCoefficients.remove(modelId);
	}

	public synchronized double predictPower(int modelId, double[] utilizationData) throws DcmException {
		double[] c = modelCoefficients.get(modelId);
		if (c == null) throw new DcmException(Entities.ILLEGAL_ID, "Invalid model id " + modelId);
		double p = c[0];
		for (int i = 1; i < c.length && i <= utilizationData.length; i++) p += c[i] * utilizationData[i - 1];
		return p;
	}

	// ---- inventory, firmware and provisioning ----

	private Inventory inventory(int id, List<String> categoryTypes) {
		Entity e = tree.all.get(id);
		Map.Entry<Long, InventoryResourceCategory[]> i = e == null ? null : readings.latest(readings.inventory, e);
		if (i == null) return null;
		InventoryResourceCategory[] cats = Arrays.stream(i.getValue()).filter(c -> categoryTypes == null || categoryTypes.contains(c.getType()))
				.toArray(InventoryResourceCategory[]::new);
		Inventory inv = new Inventory(id, new Date(i.getKey()), cats);
		inv.setIncomplete(false);
		inv.setIsPowerOnState(!"Off".equalsIgnoreCase(e.get(EntityProperty.NODE_STATUS)));
		return inv;
	}

	public synchronized Inventory[] getEntityInventory(int[] ids) {
		return Arrays.stream(ids).mapToObj(id -> inventory(id, null)).toArray(Inventory[]::new);
	}

	public synchronized String getPartialEntityInventoryJson(int[] ids, List<String> categoryTypes) throws DcmException {
		try {
			return Readings.JSON.writeValueAsString(Arrays.stream(ids).mapToObj(id -> inventory(id, categoryTypes)).toArray(Inventory[]::new));
		} catch (IOException e) {
			throw new DcmException(GENERIC, e.getMessage());
		}
	}

	public synchronized Inventory[] getRealtimeEntityInventory(int[] ids) throws DcmException {
		for (int id : ids) reach(tree.get(id));
		return getEntityInventory(ids);
	}

	public synchronized List<List<String[]>> getFirmwareVersionFromInventory(int[] ids) {
		List<List<String[]>> ret = new ArrayList<>();
		for (int id : ids) {
			List<String[]> rows = new ArrayList<>();
			Inventory inv = inventory(id, null);
			for (InventoryResourceCategory c : inv == null ? new InventoryResourceCategory[0] : inv.getResourceCategories()) {
				for (InventoryResource r : c.getResources() == null ? new InventoryResource[0] : c.getResources()) {
					Map<String, String> p = new HashMap<>();
					for (InventoryProperty ip : r.getProperties() == null ? new InventoryProperty[0] : r.getProperties()) p.put(ip.getName(), ip.getValue());
					if (p.containsKey("FirmwareVersion")) rows.add(new String[] { r.getName(), p.get("Model"), p.get("FirmwareVersion") });
				}
			}
			ret.add(rows);
		}
		return ret;
	}

	public synchronized List<String> getBiosVersionFromInventory(int[] ids) {
		List<String> ret = new ArrayList<>();
		for (int id : ids) {
			String v = null;
			Inventory inv = inventory(id, List.of("SYSTEM"));
			for (InventoryResourceCategory c : inv == null ? new InventoryResourceCategory[0] : inv.getResourceCategories()) {
				for (InventoryResource r : c.getResources() == null ? new InventoryResource[0] : c.getResources()) {
					for (InventoryProperty p : r.getProperties() == null || !"System".equals(r.getType()) ? new InventoryProperty[0] : r.getProperties()) {
						if (v == null && "BiosVersion".equals(p.getName())) v = p.getValue();
					}
				}
			}
			ret.add(v);
		}
		return ret;
	}

	public synchronized Property[] getLatestFirmwareVersion(int entityId) throws DcmException {
		List<Property> ret = new ArrayList<>();
		reach(tree.get(entityId)).path("latestFirmware").fields()
				.forEachRemaining(p -> ret.add(new Property(EntityProperty.valueOf(p.getKey()), p.getValue().asText())));
		return ret.toArray(new Property[0]);
	}

	/** A task is taken for every managed device the stand-in can reach and refused for the others. */
	private EntityProvisioningResult[] accept(int[] ids) {
		EntityProvisioningResult[] ret = new EntityProvisioningResult[ids.length];
		for (int i = 0; i < ids.length; i++) {
			Entity e = tree.all.get(ids[i]);
			boolean ok = e != null && e.managed() && readings.device(e) != null;
			ret[i] = new EntityProvisioningResult(ids[i], ok, ok ? ProvisionResultCode.NONE : ProvisionResultCode.UNSUPPORTED,
					ok ? "Accepted" : "Unable to connect to entity " + ids[i]);
		}
		return ret;
	}

	/** A named firmware folder (or package) that holds no file fails the task for every device. */
	public synchronized EntityProvisioningResult[] provisionFirmware(EntityProvisioningOption[] options, String folder, boolean autoResetSvr) {
		int[] ids = Arrays.stream(options).mapToInt(EntityProvisioningOption::getEntityId).toArray();
		File f = folder == null ? null : new File(folder);
		if (f != null && !(f.isFile() || f.isDirectory() && f.list().length > 0)) {
			return Arrays.stream(ids).mapToObj(id -> new EntityProvisioningResult(id, false, ProvisionResultCode.NONE, "No firmware image in " + folder))
					.toArray(EntityProvisioningResult[]::new);
		}
		return accept(ids);
	}

	public synchronized EntityExportIniResult getIni(int entityId, String iniFileName) throws DcmException {
		JsonNode d = reach(tree.get(entityId));
		if (!d.has("bios")) return new EntityExportIniResult(false, "The device reports no BIOS settings");
		try {
			StringBuilder sb = new StringBuilder();
			d.get("bios").fields().forEachRemaining(p -> sb.append(p.getKey()).append('=').append(p.getValue().asText()).append('\n'));
			Files.write(shared(iniFileName).toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
			return new EntityExportIniResult(true, iniFileName);
		} catch (IOException e) {
			return new EntityExportIniResult(false, e.getMessage());
		}
	}

	/** A file the console names: absolute, or a bare name in the data_files folder of the working folder it shares with the console. */
	private static File shared(String name) {
		File f = new File(name);
		return f.isAbsolute() ? f : new File("data_files", name);
	}

	/** A configuration file that does not exist fails the task for every device. */
	public synchronized EntityProvisioningResult[] deployBiosOptions(int[] entityIds, String iniFileName, boolean checkBoisVersion, boolean autoResetSvr) {
		if (iniFileName == null || !shared(iniFileName).isFile()) {
			return Arrays.stream(entityIds).mapToObj(id -> new EntityProvisioningResult(id, false, ProvisionResultCode.NONE, "No configuration file " + iniFileName))
					.toArray(EntityProvisioningResult[]::new);
		}
		return accept(entityIds);
	}

	public synchronized EntityProvisioningResult[] setBiosOption(int[] entityIds, String option, String redfishOption, String value) {
		return accept(entityIds);
	}

	public synchronized EntityProvisioningResult[] mountISO(int[] entityIds, String isoPath, boolean autoResetServer, boolean isRedfish) {
		return accept(entityIds);
	}

	public synchronized EntityProvisioningResult[] unmountISO(int[] entityIds, String isoPath, boolean autoResetServer, boolean isRedfish) {
		return accept(entityIds);
	}

	public synchronized EntityProvisioningResult[] loadBiosDefaultSettings(int[] entityIds) {
		return accept(entityIds);
	}

	public synchronized EntityProvisioningResult[] overrideBootSource(int[] entityIds, String target, String enable, boolean autoResetServer) {
		return accept(entityIds);
	}

	public FirmwareInventoryList[] getFirmwareInventoryList(int[] entityIds) {
		return new FirmwareInventoryList[0];
	}

	private static String[] texts(JsonNode n) {
		if (!n.isArray()) return null;
		List<String> ret = new ArrayList<>();
		n.forEach(v -> ret.add(v.asText()));
		return ret.toArray(new String[0]);
	}

	public synchronized FirmwareSimpleUpdateParameter[] getFirmwareSimpleUpdateParameters(int[] entityIds) {
		return Arrays.stream(entityIds).mapToObj(tree.all::get).map(e -> e == null ? null : readings.device(e))
				.map(d -> d == null ? null : new FirmwareSimpleUpdateParameter(texts(d.path("firmware").path("components")), texts(d.path("firmware").path("protocols"))))
				.toArray(FirmwareSimpleUpdateParameter[]::new);
	}

	/** Completes at once where the device entry offers the component, and fails otherwise. */
	public synchronized FirmwareSimpleUpdateTracking[] doFirmwareSimpleUpdate(int[] entityIds, String user, String password, String firmwareId, String transferProtocol, String imageUrl) {
		FirmwareSimpleUpdateTracking[] ret = new FirmwareSimpleUpdateTracking[entityIds.length];
		for (int i = 0; i < ret.length; i++) {
			Entity e = tree.all.get(entityIds[i]);
			JsonNode d = e == null ? null : readings.device(e);
			String version = d == null ? null : d.path("firmware").path("versions").path(String.valueOf(firmwareId)).asText(null);
			FirmwareSimpleUpdateTracking t = new FirmwareSimpleUpdateTracking();
			t.entityId = entityIds[i];
			t.taskStatus = TaskStatus.Terminated;
			t.taskState = version != null ? FirmwareSimpleUpdateTracking.TaskState.Completed : FirmwareSimpleUpdateTracking.TaskState.Exception;
			t.severity = version != null ? "OK" : "Critical";
			t.message = version != null ? "Update completed" : d == null ? "Unable to connect to the device" : "The device has no firmware component " + firmwareId;
			t.firmwarePreviousVersion = e == null ? null : e.get(EntityProperty.FIRMWARE_VERSION);
			t.firmwareNewVersion = version;
			firmwareUpdates.put(t.entityId, t);
			ret[i] = t;
		}
		return ret;
	}

	public synchronized FirmwareSimpleUpdateTracking[] trackFirmwareSimpleUpdateProgress(int[] entityIds) {
		return Arrays.stream(entityIds).mapToObj(firmwareUpdates::get).toArray(FirmwareSimpleUpdateTracking[]::new);
	}

	public synchronized FirmwareSimpleUpdateTracking[] getandClearAllFirmwareSimpleUpdateFinalResult(int[] entityIds) {
		return Arrays.stream(entityIds).mapToObj(firmwareUpdates::remove).toArray(FirmwareSimpleUpdateTracking[]::new);
	}

	public synchronized FirmwareSimpleUpdateTracking[] getAllFirmwareSimpleUpdateProgressResult() {
		return firmwareUpdates.values().toArray(new FirmwareSimpleUpdateTracking[0]);
	}

	public synchronized void cancelFirmwareSimpleUpdateInQueue(int[] entityIds) {
		for (int id : entityIds) firmwareUpdates.remove(id);
	}

	public void cancelProvisioningTaskInQueue(int[] entityIds) {
	}

	// ---- sustainability ----

	public synchronized void setEntityPueCef(PueCefData[] data) {
		for (PueCefData d : data) pueCef.put(d.getEntityId(), d);
	}

	public synchronized PueCefData[] getEntityPueCef(int[] ids) {
		if (ids == null) {
			return pueCef.values().toArray(new PueCefData[0]);
		}
		return Arrays.stream(ids).mapToObj(pueCef::get).filter(Objects::nonNull).toArray(PueCefData[]::new);
	}

	public synchronized void setRenewableSetting(RenewableEnergySetting config) {
		renewable = config;
	}

	public synchronized RenewableEnergySetting getRenewableSetting() {
		return renewable;
	}

	public void initEnergyDataIfUpgradeToDcm52() {
	}

	// ---- sso ----

	/** The loopback port of the proxy to each device address. */
	private final Map<String, Integer> ssoPorts = new HashMap<>();
	/** Accepts and copies for the proxies; a task that fails ends alone. */
	private final ExecutorService ssoRelay = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "stand-in SSO proxy");
		t.setDaemon(true);
		return t;
	});

	/**
	 * A managed device that tells SSO_CAPABILITY gets a proxy, one per address: a loopback port relaying each
	 * connection to port 443 of the device's address. An unknown entity is refused as such, any other as not supported.
	 */
	public synchronized SSOLaunchOption launchSSOProxy(int entityId) throws DcmException {
		Entity e = tree.get(entityId);
		String caps = e.get(EntityProperty.CAPABILITIES);
		if (!e.managed() || caps == null || !caps.contains("SSO_CAPABILITY")) {
			throw new DcmException(NOT_SUPPORTED, "Single sign-on proxy is not available");
		}
		String address = e.addresses().get(0);
		Integer port = ssoPorts.get(address);
		if (port == null) {
			try {
				ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
				ssoRelay.submit(() -> {
					while (true) {
						Socket in = server.accept();
						// each way copied on a thread of its own; when either way ends, both sockets close
						ssoRelay.submit(() -> {
							try (in; Socket out = new Socket(address, 443)) {
								ssoRelay.submit(() -> {
									try (in; out) {
										return out.getInputStream().transferTo(in.getOutputStream());
									}
								});
								return in.getInputStream().transferTo(out.getOutputStream());
							}
						});
					}
				});
				ssoPorts.put(address, port = server.getLocalPort());
			} catch (IOException x) {
				throw new DcmSSONoAvailablePortException(GENERIC, "No port for a single sign-on proxy: " + x.getMessage());
			}
		}
		return new SSOLaunchOption(port, "https://127.0.0.1:" + port + "/");
	}

	// ---- diagnosis ----

	/** Collects what the device entry holds into a zip and finishes the task at once. */
	private int diagnose(List<JsonNode> found, String address, String keyValues) throws DcmException {
		int id = nextId++;
		String oid = keyValues != null && keyValues.startsWith("oid:") ? keyValues.substring(4) : null;
		if (found.isEmpty()) {
			diagnosisStatus.put(id, new DiagnosisTaskStatus(0, 1, true));
			diagnosisResult.put(id, "Unable to connect to " + address);
			return id;
		}
		StringBuilder sb = new StringBuilder();
		for (JsonNode d : found) {
			if (oid != null) walk(d, oid).forEach(v -> sb.append(v.getOid()).append(" = ").append(v.getType()).append(": ").append(v.getValue()).append('\n'));
			else sb.append(d.path("diagnosis").asText(d.toString())).append('\n');
		}
		try {
			File zip = File.createTempFile("standin-diagnosis-" + id + "-", ".zip");
			try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(zip.toPath()))) {
				z.putNextEntry(new ZipEntry("diagnosis.txt"));
				z.write(sb.toString().getBytes(StandardCharsets.UTF_8));
			}
			diagnosisStatus.put(id, new DiagnosisTaskStatus(1, 0, true));
			diagnosisResult.put(id, zip.getAbsolutePath());
		} catch (IOException e) {
			throw new DcmException(GENERIC, e.getMessage());
		}
		return id;
	}

	public int createDiagnosisTask(int entityId) throws DcmException {
		return createDiagnosisTask(entityId, null);
	}

	public synchronized int createDiagnosisTask(int entityId, String keyValues) throws DcmException {
		Entity e = tree.get(entityId);
		JsonNode d = readings.device(e);
		return diagnose(d == null ? List.of() : List.of(d), String.valueOf(e.addresses()), keyValues);
	}

	public synchronized int createDiagnosisTask(String address, String port, String protocol, Map<String, String> addtionalInfo) throws DcmException {
		String oid = addtionalInfo == null ? null : addtionalInfo.get("oid");
		return diagnose(readings.devicesAt(address), address, oid == null ? null : "oid:" + oid);
	}

	private DiagnosisTaskStatus diagnosis(int taskId) throws DcmException {
		DiagnosisTaskStatus s = diagnosisStatus.get(taskId);
		if (s == null) throw new DcmException(Entities.ILLEGAL_ID, "Invalid diagnosis task id " + taskId);
		return s;
	}

	public synchronized DiagnosisTaskStatus queryDiagnosisTaskStatus(int taskId) throws DcmException {
		return diagnosis(taskId);
	}

	public synchronized void cancelDiagnosisTask(int taskId) throws DcmException {
		diagnosis(taskId).finished();
	}

	public synchronized String getDiagnosisTaskResult(int taskId) throws DcmException {
		diagnosis(taskId);
		return diagnosisResult.get(taskId);
	}
}
