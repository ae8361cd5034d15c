// Stand-in for the core monitoring service: readings, health, inventory and device entries loaded from a data file.
package standin.core;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.helpers.HealthRawData;
import com.intel.dcm.api.helpers.InventoryResourceCategory;
import com.intel.dcm.api.helpers.LogEntry;
import com.intel.dcm.api.helpers.PueCefData;
import com.intel.dcm.api.helpers.RealTimeSmartData;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import standin.core.Entities.Entity;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * The data file holds one JSON object per line (blank lines and lines starting with '#' are skipped).
 * Entities are named by id (number), by an address property or by NAME; times are "time" (ISO-8601
 * text or epoch milliseconds) or "ago" (seconds before the file is loaded).
 *   device:    {"address":"10.0.0.5","protocol":"IPMI","deviceType":"Server","model":"S2600","serialNumber":"SN1",
 *               "connectorName":"com.intel.dcm.plugin.redfishPlugin","nodeCaps":"Power monitoring"}
 *              also assetTag, name, distinguishedName, platformId, processorType (as in EntityDiscoverInfo);
 *              "protocol" lists ProtocolType names separated by commas (absent: any); and what the device
 *              tells when managed: "power":"On", "outlets":8, "slots":14, "slot":2, "properties":{"FIRMWARE_VERSION":"1.2"},
 *              "latestFirmware":{...}, "bios":{"option":"value"}, "snmp":{"oid":"value"}, "diagnosis":"text",
 *              "firmware":{"components":["BMC"],"protocols":["HTTP"],"versions":{"BMC":"2.0"}},
 *              "ports":[{"index":"1","name":"Gi1/0/1","status":"up","desc":"","utilization":12,"duplex":"FULL",
 *                        "connected":[{"address":"10.0.0.5","port":"eth0"}]}]
 *   reading:   {"entity":"10.0.0.5","type":"AVG_PWR","value":250,"ago":120}   (type: a QueryType, MetricType or sensor name)
 *              sensors named *_TEMP are component temperatures; a UPS tells its real-time data in readings named as
 *              its fields (upsEstimatedChargeRemaining, upsMaxLoad ...); energies are in Wh, carbon emissions in g
 *   health:    {"entity":"10.0.0.5","health":[{"component":"System","status":"ERROR","desc":"Fan 2 failed"}],"ago":60}
 *              a component may name its part's model: {"component":"DISK","status":"ERROR","desc":"...","model":"SSD-1"}
 *   smart:     {"entity":"10.0.0.5","smart":[{"deviceModel":"SSD-1","serialNumber":"S1","rotationRate":"Solid State Device",
 *               "attributes":[{"id":233,"name":"Media_Wearout_Indicator","value":90,"threshold":0,"raw":0}]}],"ago":60}
 *   inventory: {"entity":"10.0.0.5","inventory":[{"name":"System","type":"SYSTEM","resources":[...]}],"ago":60}
 *   sel:       {"entity":"10.0.0.5","sel":[{"seq":1,"createTime":"...","logMessageSeverity":"Critical","logMessageBody":"..."}]}
 *              (an entry's "ago" in place of its createTime: logged that many seconds before the file is loaded)
 *   cpu:       {"entity":"10.0.0.5","cpu":[{"index":0,"brand":"Xeon","telemetry":{"C0_RESIDENCY":"12.5"}}],
 *               "sampleCount":10,"sampleInterval":60,"ago":60}   (one CPU telemetry sample of the node's processors)
 *   siaas:     {"entity":"10.0.0.5","siaas":[{"hardwareId":"3EE500AF2B13B257","hardwareIdType":"PPIN",
 *               "masterMeterRefCount":30,"meterCounterUnit":60000,"telemetry":{"CC01":10}}],"ago":60}
 *              (the SiAAS counters of the node's processors; the newest entry of a node is its current state)
 */
class Readings {
	static final ObjectMapper JSON = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	final List<JsonNode> devices = new ArrayList<>();
	final Map<String, Map<String, TreeMap<Long, Double>>> series = new HashMap<>();
	final Map<String, TreeMap<Long, HealthRawData[]>> health = new HashMap<>();
	final Map<String, TreeMap<Long, InventoryResourceCategory[]>> inventory = new HashMap<>();
	final Map<String, List<LogEntry>> sel = new HashMap<>();
	/** The PUE and CEF the console stored, by entity id (-2: global). */
	final Map<Integer, PueCefData> pueCef = new TreeMap<>();
	final Map<String, TreeMap<Long, RealTimeSmartData[]>> smart = new HashMap<>();
	final Map<String, Map<String, String>> models = new HashMap<>();
	final Map<String, TreeMap<Long, JsonNode>> cpu = new HashMap<>();
	final Map<String, TreeMap<Long, JsonNode>> siaas = new HashMap<>();

	void load(Path file) throws IOException {
		long loaded = System.currentTimeMillis();
		for (String line : Files.readAllLines(file)) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) continue;
			JsonNode n = JSON.readTree(line);
			if (n.has("address")) {
				devices.add(n);
				continue;
			}
			String key = n.path("entity").asText();
			long t = n.has("ago") ? loaded - (long) (n.get("ago").asDouble() * 1000)
					: n.path("time").isNumber() ? n.get("time").asLong()
					: n.has("time") ? OffsetDateTime.parse(n.get("time").asText()).toInstant().toEpochMilli() : loaded;
			if (n.has("type")) {
				series.computeIfAbsent(key, k -> new HashMap<>()).computeIfAbsent(n.get("type").asText(), k -> new TreeMap<>())
						.put(t, n.get("value").asDouble());
			} else if (n.has("health")) {
				List<HealthRawData> list = new ArrayList<>();
				for (JsonNode h : n.get("health")) {
					list.add(new HealthRawData(h.path("component").asText(), h.path("status").asText(), h.path("desc").asText("")));
					if (h.has("model")) models.computeIfAbsent(key, k -> new HashMap<>()).put(h.path("component").asText(), h.get("model").asText());
				}
				health.computeIfAbsent(key, k -> new TreeMap<>()).put(t, list.toArray(new HealthRawData[0]));
			} else if (n.has("cpu")) {
				cpu.computeIfAbsent(key, k -> new TreeMap<>()).put(t, n);
			} else if (n.has("siaas")) {
				siaas.computeIfAbsent(key, k -> new TreeMap<>()).put(t, n);
			} else if (n.has("inventory")) {
				inventory.computeIfAbsent(key, k -> new TreeMap<>()).put(t, JSON.treeToValue(n.get("inventory"), InventoryResourceCategory[].class));
			} else if (n.has("smart")) {
				smart.computeIfAbsent(key, k -> new TreeMap<>()).put(t, JSON.treeToValue(n.get("smart"), RealTimeSmartData[].class));
			} else if (n.has("sel")) {
				for (JsonNode s : n.get("sel")) {
					LogEntry l = JSON.treeToValue(s, LogEntry.class);
					if (s.has("ago")) l.createTime = Instant.ofEpochSecond((loaded - (long) (s.get("ago").asDouble() * 1000)) / 1000).toString();
					sel.computeIfAbsent(key, k -> new ArrayList<>()).add(l);
				}
			}
		}
	}

	static List<String> keys(Entity e) {
		List<String> ret = new ArrayList<>();
		ret.add(String.valueOf(e.id));
		ret.addAll(e.addresses());
		if (e.get(EntityProperty.DUMMY_ADDRESS) != null) ret.add(e.get(EntityProperty.DUMMY_ADDRESS));
		if (e.get(EntityProperty.NAME) != null) ret.add(e.get(EntityProperty.NAME));
		return ret;
	}

	/** The device entries found at one of the entity's addresses, if the file has any. */
	List<JsonNode> devicesAt(String address) {
		List<JsonNode> ret = new ArrayList<>();
		for (JsonNode d : devices) {
			if (d.get("address").asText().equalsIgnoreCase(address)) ret.add(d);
		}
		return ret;
	}

	/** The device entry of a managed entity: the one with its distinguished name, else the first at its address. */
	JsonNode device(Entity e) {
		if (!e.managed()) return null;
		String dn = e.get(EntityProperty.DISTINGUISHED_NAME);
		JsonNode any = null;
		for (String a : e.addresses()) {
			for (JsonNode d : devicesAt(a)) {
				if (Objects.equals(dn, d.path("distinguishedName").asText(null))) return d;
				if (dn == null && any == null) any = d;
			}
		}
		return any;
	}

	TreeMap<Long, Double> own(Entity e, String type) {
		TreeMap<Long, Double> ret = new TreeMap<>();
		for (String k : keys(e)) {
			Map<String, TreeMap<Long, Double>> m = series.get(k);
			if (m != null && m.get(type) != null) ret.putAll(m.get(type));
		}
		return ret;
	}

	/** All records of an entity in a store, by time. */
	<T> TreeMap<Long, T> all(Map<String, TreeMap<Long, T>> store, Entity e) {
		TreeMap<Long, T> ret = new TreeMap<>();
		for (String k : keys(e)) {
			if (store.get(k) != null) ret.putAll(store.get(k));
		}
		return ret;
	}

	<T> Map.Entry<Long, T> latest(Map<String, TreeMap<Long, T>> store, Entity e) {
		Map.Entry<Long, T> ret = null;
		for (String k : keys(e)) {
			TreeMap<Long, T> m = store.get(k);
			if (m != null && !m.isEmpty() && (ret == null || m.lastKey() > ret.getKey())) ret = m.lastEntry();
		}
		return ret;
	}

	// ---- aggregation ----

	static boolean summed(String type) {
		return type.contains("PWR") || type.contains("ENERGY") || type.contains("EMISSION") || type.endsWith("_COUNT");
	}

	static Double combine(String type, Collection<Double> values, boolean overTime) {
		if (values.isEmpty()) return null;
		boolean sum = overTime ? type.contains("ENERGY") || type.contains("EMISSION") : summed(type);
		double ret = sum || type.startsWith("MAX_") || type.startsWith("MIN_") ? values.iterator().next() : 0;
		boolean first = true;
		for (double v : values) {
			if (sum) ret = first ? v : ret + v;
			else if (type.startsWith("MAX_")) ret = Math.max(ret, v);
			else if (type.startsWith("MIN_")) ret = Math.min(ret, v);
			else ret += v;
			first = false;
		}
		// a mean is the sum divided once, so that equal readings average to their own value
		return sum || type.startsWith("MAX_") || type.startsWith("MIN_") ? ret : ret / values.size();
	}

	private static final Map<String, String> COUNTED = Map.of("NODE_SERVER_COUNT", "Server,Blade", "NODE_PDU_COUNT", "PDU",
			"NODE_UPS_COUNT", "UPS", "NODE_CDU_COUNT", "CDU", "NODE_NETWORK_DEVICE_COUNT", "Network device",
			"NODE_STORAGE_DEVICE_COUNT", "Storage device");

	/** The value of one type for an entity over [from, to): its own readings, a value derived from them, or its members' values. */
	Double value(Entities tree, Entity e, String type, long from, long to) {
		TreeMap<Long, Double> own = own(e, type);
		if (!own.isEmpty()) return combine(type, own.subMap(from, to).values(), true);
		if (type.equals("IT_EQPMNT_PWR")) return value(tree, e, "AVG_PWR", from, to);
		if (e.isDevice() && (type.equals("IT_EQPMNT_ENERGY") || type.equals("ACTUAL_IT_EQPMNT_ENERGY"))) {
			Double w = value(tree, e, "AVG_PWR", from, to);
			return w == null ? null : w * (to - from) / 3600000.0;
		}
		if (FACILITY.containsKey(type) && e.isDevice()) return facility(tree, e, type, from, to);
		if (COUNTED.containsKey(type) || type.equals("NODE_CHASSIS_COUNT")) {
			double n = 0;
			for (Entity d : tree.all.values()) {
				if (d.created >= to || !(e.id == 0 || d == e || d.groups.contains(e.id)
						|| tree.ancestors(d).stream().anyMatch(a -> a == e || a.groups.contains(e.id)))) continue;
				if (type.equals("NODE_CHASSIS_COUNT") ? d.type == EntityType.ENCLOSURE
						: d.get(EntityProperty.DEVICE_TYPE) != null && ("," + COUNTED.get(type) + ",").contains("," + d.get(EntityProperty.DEVICE_TYPE) + ",")) n++;
			}
			return n;
		}
		List<Double> parts = new ArrayList<>();
		for (int c : e.children) {
			Double v = value(tree, tree.all.get(c), type, from, to);
			if (v != null) parts.add(v);
		}
		return combine(type, parts, false);
	}

	/** What the core derives from a device's IT energy (in Wh: its energy readings, else its AVG_PWR over the period). */
	private static final Map<String, String> FACILITY = Map.of("ACTUAL_TOTAL_ENERGY", "ACTUAL_IT_EQPMNT_ENERGY",
			"CARBON_EMISSION", "ACTUAL_IT_EQPMNT_ENERGY", "IDLE_CARBON_EMISSION", "IDLE_ACTUAL_IT_EQPMNT_ENERGY",
			"NON_IDLE_CARBON_EMISSION", "NON_IDLE_ACTUAL_IT_EQPMNT_ENERGY");

	/**
	 * A device's total energy in Wh (its IT energy times the PUE) or carbon emission in g (that times the CEF in kg/kWh of
	 * each reading's month and hour), with the PUE and the CEF stored for its room, else its data center, else globally (-2).
	 */
	private Double facility(Entities tree, Entity e, String type, long from, long to) {
		List<Integer> levels = new ArrayList<>();
		for (Entity a : tree.ancestors(e)) {
			if (a.type == EntityType.ROOM || a.type == EntityType.DATACENTER) levels.add(a.id);
		}
		levels.add(-2);
		Double pue = null;
		PueCefData cef = null;
		for (int id : levels) {
			PueCefData p = pueCef.get(id);
			if (p != null && pue == null && p.getPue() > 0.9) pue = p.getPue();
			if (p != null && cef == null && p.getCef() != null && p.getMode() != null && p.getUnit() != null) cef = p;
		}
		TreeMap<Long, Double> energy = new TreeMap<>(own(e, FACILITY.get(type)).subMap(from, to));
		SortedMap<Long, Double> power = own(e, "AVG_PWR").subMap(from, to);
		if (energy.isEmpty() && FACILITY.get(type).equals("ACTUAL_IT_EQPMNT_ENERGY")) {
			power.forEach((t, w) -> energy.put(t, w * (to - from) / 3600000.0 / power.size()));
		}
		if (pue == null || energy.isEmpty() || (!type.equals("ACTUAL_TOTAL_ENERGY") && cef == null)) return null;
		double ret = 0;
		Calendar c = Calendar.getInstance();
		for (Map.Entry<Long, Double> p : energy.entrySet()) {
			double wh = p.getValue() * pue;
			if (!type.equals("ACTUAL_TOTAL_ENERGY")) {
				c.setTimeInMillis(p.getKey());
				double[] month = cef.getCef()[c.get(Calendar.MONTH) % cef.getCef().length];
				wh *= month[c.get(Calendar.HOUR_OF_DAY) % month.length] * (cef.getUnit() == PueCefData.WeightUnit.LB ? 0.45359237 : 1);
			}
			ret += wh;
		}
		return ret;
	}

	/** Time of the newest reading that feeds the value of a type for an entity. */
	Long latestTime(Entities tree, Entity e, String type) {
		TreeMap<Long, Double> own = own(e, type);
		if (!own.isEmpty()) return own.lastKey();
		if (FACILITY.containsKey(type)) return latestTime(tree, e, FACILITY.get(type));
		if (type.equals("IT_EQPMNT_PWR") || type.endsWith("IT_EQPMNT_ENERGY")) return latestTime(tree, e, "AVG_PWR");
		Long ret = null;
		for (int c : e.children) {
			Long t = latestTime(tree, tree.all.get(c), type);
			if (t != null && (ret == null || t > ret)) ret = t;
		}
		return ret;
	}

	/** Time of the first reading of these entities or of anything below them (of any reading for the whole system, id 0). */
	Long earliest(Entities tree, List<Entity> list) {
		Long ret = null;
		for (Entity top : list) {
			if (top.id == 0) return earliest();
			for (Entity d : tree.all.values()) {
				if (d != top && !tree.ancestors(d).contains(top)) continue;
				for (String k : keys(d)) {
					for (TreeMap<Long, Double> s : series.getOrDefault(k, Map.of()).values()) {
						if (!s.isEmpty() && (ret == null || s.firstKey() < ret)) ret = s.firstKey();
					}
				}
			}
		}
		return ret;
	}

	Long earliest() {
		Long ret = null;
		for (Map<String, TreeMap<Long, Double>> m : series.values()) {
			for (TreeMap<Long, Double> s : m.values()) {
				if (!s.isEmpty() && (ret == null || s.firstKey() < ret)) ret = s.firstKey();
			}
		}
		return ret;
	}
}
