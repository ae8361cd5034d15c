// Stand-in for the core monitoring service: readings, health, inventory and device entries loaded from a data file.
package standin.core;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.helpers.HealthRawData;
import com.intel.dcm.api.helpers.InventoryResourceCategory;
import com.intel.dcm.api.helpers.LogEntry;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import standin.core.Entities.Entity;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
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
 *              "firmware":{"components":["BMC"],"protocols":["HTTP"],"versions":{"BMC":"2.0"}}
 *   reading:   {"entity":"10.0.0.5","type":"AVG_PWR","value":250,"ago":120}   (type: a QueryType, MetricType or sensor name)
 *   health:    {"entity":"10.0.0.5","health":[{"component":"System","status":"ERROR","desc":"Fan 2 failed"}],"ago":60}
 *   inventory: {"entity":"10.0.0.5","inventory":[{"name":"System","type":"SYSTEM","resources":[...]}],"ago":60}
 *   sel:       {"entity":"10.0.0.5","sel":[{"seq":1,"createTime":"...","logMessageSeverity":"Critical","logMessageBody":"..."}]}
 */
class Readings {
	static final ObjectMapper JSON = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	final List<JsonNode> devices = new ArrayList<>();
	final Map<String, Map<String, TreeMap<Long, Double>>> series = new HashMap<>();
	final Map<String, TreeMap<Long, HealthRawData[]>> health = new HashMap<>();
	final Map<String, TreeMap<Long, InventoryResourceCategory[]>> inventory = new HashMap<>();
	final Map<String, List<LogEntry>> sel = new HashMap<>();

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
				}
				health.computeIfAbsent(key, k -> new TreeMap<>()).put(t, list.toArray(new HealthRawData[0]));
			} else if (n.has("inventory")) {
				inventory.computeIfAbsent(key, k -> new TreeMap<>()).put(t, JSON.treeToValue(n.get("inventory"), InventoryResourceCategory[].class));
			} else if (n.has("sel")) {
				for (JsonNode s : n.get("sel")) sel.computeIfAbsent(key, k -> new ArrayList<>()).add(JSON.treeToValue(s, LogEntry.class));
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
			else ret += v / values.size();
			first = false;
		}
		return ret;
	}

	private static final Map<String, String> COUNTED = Map.of("NODE_SERVER_COUNT", "Server,Blade", "NODE_PDU_COUNT", "PDU",
			"NODE_UPS_COUNT", "UPS", "NODE_CDU_COUNT", "CDU", "NODE_NETWORK_DEVICE_COUNT", "Network device",
			"NODE_STORAGE_DEVICE_COUNT", "Storage device");

	/** The value of one type for an entity over [from, to): its own readings, a value derived from them, or its members' values. */
	Double value(Entities tree, Entity e, String type, long from, long to) {
		TreeMap<Long, Double> own = own(e, type);
		if (!own.isEmpty()) return combine(type, own.subMap(from, to).values(), true);
		if (type.equals("IT_EQPMNT_PWR")) return value(tree, e, "AVG_PWR", from, to);
		if (type.equals("IT_EQPMNT_ENERGY") || type.equals("ACTUAL_IT_EQPMNT_ENERGY")) {
			Double w = value(tree, e, "AVG_PWR", from, to);
			return w == null ? null : w * (to - from) / 3600000.0;
		}
		if (COUNTED.containsKey(type) || type.equals("NODE_CHASSIS_COUNT")) {
			double n = 0;
			for (Entity d : tree.all.values()) {
				if (d.created >= to || !(e.id == 0 || d == e || tree.ancestors(d).contains(e))) continue;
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

	/** Time of the newest reading that feeds the value of a type for an entity. */
	Long latestTime(Entities tree, Entity e, String type) {
		TreeMap<Long, Double> own = own(e, type);
		if (!own.isEmpty()) return own.lastKey();
		if (type.equals("IT_EQPMNT_PWR") || type.endsWith("IT_EQPMNT_ENERGY")) return latestTime(tree, e, "AVG_PWR");
		Long ret = null;
		for (int c : e.children) {
			Long t = latestTime(tree, tree.all.get(c), type);
			if (t != null && (ret == null || t > ret)) ret = t;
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
