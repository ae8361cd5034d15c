// Stand-in for the core monitoring service: SMART data, component failure records, cooling and fan-failure models.
package standin.core;

import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.constants.FailureIndicatorBasedOn;
import com.intel.dcm.api.constants.FailureType;
import com.intel.dcm.api.exceptions.DcmException;
import com.intel.dcm.api.helpers.CoolingDetectionModelStatus;
import com.intel.dcm.api.helpers.EntityFailureRecord;
import com.intel.dcm.api.helpers.FailureStatisticData;
import com.intel.dcm.api.helpers.FanFailureModelState;
import com.intel.dcm.api.helpers.FanFailureModelStatus;
import com.intel.dcm.api.helpers.HealthRawData;
import com.intel.dcm.api.helpers.InventoryProperty;
import com.intel.dcm.api.helpers.InventoryResource;
import com.intel.dcm.api.helpers.InventoryResourceCategory;
import com.intel.dcm.api.helpers.PredictiveFanFailureInfo;
import com.intel.dcm.api.helpers.PredictiveFanFailureSensorData;
import com.intel.dcm.api.helpers.RealTimeSmartData;
import standin.core.Entities.Entity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Models are built on request (rebuild) from a server's history: the mean and spread of its temperature rise
 * (AVG_OUTLET_TEMP - AVG_INLET_TEMP) for cooling, and of each fan sensor (a reading type whose name holds "FAN")
 * for fan failure. Readings that arrive after a model was trained are checked against it.
 */
class Analytics {
	static final String STORAGE = "'STORAGE','DISK','DRIVE','STORAGE_CONTROLLER','VOLUME'";
	static final int MIN_SAMPLES = 10;

	static class Model {
		final Map<String, double[]> stats = new TreeMap<>();
		final long trainedUntil;
		final Date built = new Date();
		long reported;

		Model(long trainedUntil) {
			this.trainedUntil = trainedUntil;
			this.reported = trainedUntil;
		}
	}

	private final Entities tree;
	private final Readings readings;
	private final Events events;
	final Map<Integer, Model> cooling = new TreeMap<>();
	final Map<Integer, String> coolingState = new TreeMap<>();
	final Map<Integer, Model> fans = new TreeMap<>();

	Analytics(Entities tree, Readings readings, Events events) {
		this.tree = tree;
		this.readings = readings;
		this.events = events;
	}

	// ---- SMART ----

	RealTimeSmartData[] smart(Entity e) {
		Map.Entry<Long, RealTimeSmartData[]> s = readings.latest(readings.smart, e);
		return s == null ? new RealTimeSmartData[0] : s.getValue();
	}

	// ---- failure records and statistics ----

	private static boolean target(String component, FailureType type) {
		String names = type == FailureType.STORAGE ? STORAGE : "'" + type.name() + "'";
		return component != null && names.contains("'" + component.toUpperCase() + "'");
	}

	private String model(Entity e, String component) {
		for (String k : Readings.keys(e)) {
			String m = readings.models.getOrDefault(k, Map.of()).get(component);
			if (m != null) return m;
		}
		return null;
	}

	/** A record per stretch of samples in which a component was unhealthy; it recovers at the first healthy sample after. */
	List<EntityFailureRecord> failures(int[] ids, Date begin, Date end) {
		List<EntityFailureRecord> ret = new ArrayList<>();
		for (Entity e : tree.all.values()) {
			if (ids != null && Arrays.stream(ids).noneMatch(i -> i == e.id)) continue;
			TreeMap<Long, HealthRawData[]> history = new TreeMap<>();
			for (String k : Readings.keys(e)) history.putAll(readings.health.getOrDefault(k, new TreeMap<>()));
			Map<String, Object[]> open = new LinkedHashMap<>();
			for (Map.Entry<Long, HealthRawData[]> s : history.entrySet()) {
				for (HealthRawData h : s.getValue()) {
					String c = h.getComponentname();
					if (Core.unhealthy(h) && !open.containsKey(c)) {
						open.put(c, new Object[] { s.getKey(), h.getDesc() });
					} else if (!Core.unhealthy(h) && open.containsKey(c)) {
						Object[] o = open.remove(c);
						ret.add(new EntityFailureRecord(e.id, e.type.name(), c, model(e, c), (String) o[1], new Date((Long) o[0]), new Date(s.getKey())));
					}
				}
			}
			open.forEach((c, o) -> ret.add(new EntityFailureRecord(e.id, e.type.name(), c, model(e, c), (String) o[1], new Date((Long) o[0]), null)));
		}
		ret.removeIf(r -> begin != null && r.getTime_failure().before(begin) || end != null && r.getTime_failure().after(end));
		return ret;
	}

	/**
	 * Per component model: failures of that model against the number of components of that model the devices' latest
	 * inventories list (the samples) and the number of devices holding one.
	 */
	FailureStatisticData[] indicator(FailureIndicatorBasedOn baseOn, FailureType type) {
		Map<String, int[]> count = new TreeMap<>();
		Map<String, Set<Integer>> nodes = new HashMap<>();
		for (Entity e : tree.all.values()) {
			Map.Entry<Long, InventoryResourceCategory[]> inv = e.isDevice() ? readings.latest(readings.inventory, e) : null;
			for (InventoryResourceCategory c : inv == null ? new InventoryResourceCategory[0] : inv.getValue()) {
				if (!target(c.getType(), type)) continue;
				for (InventoryResource r : c.getResources() == null ? new InventoryResource[0] : c.getResources()) {
					for (InventoryProperty p : r.getProperties() == null ? new InventoryProperty[0] : r.getProperties()) {
						if (!"Model".equals(p.getName()) || p.getValue() == null) continue;
						count.computeIfAbsent(p.getValue(), k -> new int[1])[0]++;
						nodes.computeIfAbsent(p.getValue(), k -> new TreeSet<>()).add(e.id);
					}
				}
			}
		}
		Map<String, Integer> failed = new TreeMap<>();
		for (EntityFailureRecord r : failures(null, null, null)) {
			if (target(r.getComponent(), type) && r.getComponent_model() != null) failed.merge(r.getComponent_model(), 1, Integer::sum);
		}
		Set<String> all = new TreeSet<>(count.keySet());
		all.addAll(failed.keySet());
		return all.stream().map(m -> new FailureStatisticData(0, null, m, failed.getOrDefault(m, 0),
				nodes.getOrDefault(m, Set.of()).size(), count.getOrDefault(m, new int[1])[0])).toArray(FailureStatisticData[]::new);
	}

	// ---- models ----

	private List<Entity> servers(int entityId) throws DcmException {
		List<Entity> ret = new ArrayList<>();
		if (entityId > 0 && tree.get(entityId).type == EntityType.NODE) ret.add(tree.get(entityId));
		ret.addAll(tree.enumerate(entityId, EntityType.NODE, true));
		return ret;
	}

	private boolean under(int selected, int id) {
		Entity e = tree.all.get(id);
		return e != null && (selected <= 0 || id == selected || tree.ancestors(e).stream().anyMatch(a -> a.id == selected));
	}

	/** Temperature rise at the times both inlet and outlet temperature were read. */
	private TreeMap<Long, double[]> rise(Entity e) {
		TreeMap<Long, Double> in = readings.own(e, "AVG_INLET_TEMP");
		TreeMap<Long, double[]> ret = new TreeMap<>();
		readings.own(e, "AVG_OUTLET_TEMP").forEach((t, out) -> {
			if (in.containsKey(t)) ret.put(t, new double[] { in.get(t), out - in.get(t) });
		});
		return ret;
	}

	private static double[] stats(List<Double> v) {
		double mean = v.stream().mapToDouble(Double::doubleValue).average().orElse(0);
		double var = v.stream().mapToDouble(x -> (x - mean) * (x - mean)).sum() / v.size();
		return new double[] { mean, Math.sqrt(var) };
	}

	void rebuildCooling(int entityId) throws DcmException {
		for (Entity e : servers(entityId)) {
			TreeMap<Long, double[]> r = rise(e);
			if (r.size() < MIN_SAMPLES) {
				cooling.remove(e.id);
				coolingState.put(e.id, "INSUFFICIENT_DATA");
				continue;
			}
			Model m = new Model(r.lastKey());
			List<Double> dt = new ArrayList<>();
			r.values().forEach(v -> dt.add(v[1]));
			m.stats.put("DT", stats(dt));
			cooling.put(e.id, m);
			coolingState.put(e.id, "AVAILABLE");
		}
	}

	CoolingDetectionModelStatus[] coolingStatus(int selected) {
		List<CoolingDetectionModelStatus> ret = new ArrayList<>();
		coolingState.forEach((id, state) -> {
			if (under(selected, id)) ret.add(new CoolingDetectionModelStatus(id, state, cooling.containsKey(id) ? cooling.get(id).built : null));
		});
		return ret.toArray(new CoolingDetectionModelStatus[0]);
	}

	/** Posts a cooling anomaly for a server whose mean temperature rise since the last check leaves its model's 3-sigma band. */
	void detectCooling() {
		for (Map.Entry<Integer, Model> c : cooling.entrySet()) {
			Entity e = tree.all.get(c.getKey());
			if (e == null) continue;
			Model m = c.getValue();
			NavigableMap<Long, double[]> fresh = rise(e).tailMap(m.reported, false);
			if (fresh.isEmpty()) continue;
			double[] s = m.stats.get("DT");
			double[] in = fresh.values().stream().mapToDouble(v -> v[0]).toArray();
			double[] dt = fresh.values().stream().mapToDouble(v -> v[1]).toArray();
			double avg = Arrays.stream(dt).average().getAsDouble();
			m.reported = fresh.lastKey();
			if (Math.abs(avg - s[0]) <= 3 * Math.max(s[1], 0.5)) continue;
			String info = String.format(java.util.Locale.US, "Max Temperature:%d;Minimum Temperature:%d;Average Temperature:%.1f;"
					+ "Max Temperature increase:%d;Minimum Temperature increase:%d;Average Temperature increase:%.1f",
					Math.round(Arrays.stream(in).max().getAsDouble()), Math.round(Arrays.stream(in).min().getAsDouble()),
					Arrays.stream(in).average().getAsDouble(), Math.round(Arrays.stream(dt).max().getAsDouble()),
					Math.round(Arrays.stream(dt).min().getAsDouble()), avg);
			events.predefined("COOLING_ANOMALY", e.id, m.reported, "WARNING", info);
		}
	}

	private Map<String, TreeMap<Long, Double>> fanSensors(Entity e) {
		Map<String, TreeMap<Long, Double>> ret = new TreeMap<>();
		for (String k : Readings.keys(e)) {
			readings.series.getOrDefault(k, Map.of()).forEach((type, s) -> {
				if (type.toUpperCase().contains("FAN")) ret.computeIfAbsent(type, t -> new TreeMap<>()).putAll(s);
			});
		}
		return ret;
	}

	void rebuildFans(int entityId) throws DcmException {
		for (Entity e : servers(entityId)) {
			Map<String, TreeMap<Long, Double>> s = fanSensors(e);
			s.values().removeIf(v -> v.size() < MIN_SAMPLES);
			if (s.isEmpty()) {
				fans.remove(e.id);
				continue;
			}
			Model m = new Model(s.values().stream().mapToLong(TreeMap::lastKey).max().getAsLong());
			s.forEach((name, v) -> m.stats.put(name, stats(new ArrayList<>(v.values()))));
			fans.put(e.id, m);
		}
	}

	FanFailureModelStatus fanStatus(int entityId) throws DcmException {
		tree.get(entityId);
		Model m = fans.get(entityId);
		return m == null ? null : new FanFailureModelStatus(FanFailureModelState.AVAILABLE, m.built);
	}

	/** Servers whose newest reading of a modelled fan, taken after training, fell below the model's 3-sigma band. */
	PredictiveFanFailureInfo[] fanFailures() {
		List<PredictiveFanFailureInfo> ret = new ArrayList<>();
		for (Map.Entry<Integer, Model> f : fans.entrySet()) {
			Entity e = tree.all.get(f.getKey());
			if (e == null) continue;
			Map<String, TreeMap<Long, Double>> s = fanSensors(e);
			List<PredictiveFanFailureSensorData> failing = new ArrayList<>();
			long time = 0;
			for (Map.Entry<String, double[]> st : f.getValue().stats.entrySet()) {
				TreeMap<Long, Double> v = s.get(st.getKey());
				if (v == null || v.lastKey() <= f.getValue().trainedUntil) continue;
				double[] ms = st.getValue();
				if (v.lastEntry().getValue() < ms[0] - 3 * Math.max(ms[1], 0.05 * ms[0])) {
					failing.add(new PredictiveFanFailureSensorData(st.getKey(), (int) Math.round(v.lastEntry().getValue())));
					time = Math.max(time, v.lastKey());
				}
			}
			if (!failing.isEmpty()) ret.add(new PredictiveFanFailureInfo(e.id, new Date(time), failing.toArray(new PredictiveFanFailureSensorData[0])));
		}
		return ret.toArray(new PredictiveFanFailureInfo[0]);
	}
}
