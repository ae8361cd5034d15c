// Stand-in for the core monitoring service: the entity tree, its properties, groups and custom attributes.
package standin.core;

import com.intel.dcm.api.constants.CustomAttributeType;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.exceptions.DcmErrorCode;
import com.intel.dcm.api.exceptions.DcmException;
import com.intel.dcm.api.helpers.CustomAttributeDef;
import com.intel.dcm.api.helpers.EntityDetailedInfo;
import com.intel.dcm.api.helpers.EntityDetailedInfoEx;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

class Entities {
	static final long ILLEGAL_ID = DcmErrorCode.GENERIC_DCM_ERROR.value() | DcmErrorCode.DCM_ILLEGAL_ID_ERROR.value();
	static final EntityProperty[] ADDRESSES = { EntityProperty.BMC_ADDRESS, EntityProperty.SNMP_ADDRESS,
			EntityProperty.HTTPS_ADDRESS, EntityProperty.SSH_ADDRESS, EntityProperty.INBAND_ADDRESS };
	static final String DUMMY = "com.intel.dcm.plugin.DummyPlugin";
	static final String DUMMY_ENCLOSURE = "com.intel.dcm.plugin.DummyEnclosurePlugin";

	static class Entity {
		final int id;
		final EntityType type;
		final Map<EntityProperty, String> props = new EnumMap<>(EntityProperty.class);
		final Map<Integer, Object> attrs = new TreeMap<>();
		final Set<Integer> children = new TreeSet<>();
		final Set<Integer> groups = new TreeSet<>();
		int parent;
		final long created = System.currentTimeMillis();

		Entity(int id, EntityType type) {
			this.id = id;
			this.type = type;
		}

		String get(EntityProperty p) {
			return props.get(p);
		}

		boolean isDevice() {
			return type == EntityType.NODE || type == EntityType.ENCLOSURE;
		}

		List<String> addresses() {
			List<String> ret = new ArrayList<>();
			for (EntityProperty p : ADDRESSES) {
				if (props.get(p) != null && !props.get(p).isEmpty()) ret.add(props.get(p));
			}
			return ret;
		}

		boolean managed() {
			String c = props.get(EntityProperty.CONNECTOR_NAME);
			return isDevice() && !DUMMY.equalsIgnoreCase(c) && !DUMMY_ENCLOSURE.equalsIgnoreCase(c) && !addresses().isEmpty();
		}

		double number(EntityProperty p) {
			try {
				return Double.parseDouble(props.get(p));
			} catch (RuntimeException e) {
				return 0;
			}
		}
	}

	final Map<Integer, Entity> all = new TreeMap<>();
	final Map<Integer, CustomAttributeDef> attrDefs = new TreeMap<>();
	private int nextId = 1;
	private int nextAttrId = 1;

	Entities() {
		addAttribute("Vendor Email", CustomAttributeType.Text, true);
		addAttribute("Warranty Expiration", CustomAttributeType.Date, true);
	}

	static boolean logical(EntityType t) {
		return t == EntityType.LOGICAL_GROUP || t == EntityType.VM_GROUP;
	}

	Entity get(int id) throws DcmException {
		Entity e = all.get(id);
		if (e == null) throw new DcmException(ILLEGAL_ID, "Invalid entity id " + id);
		return e;
	}

	Entity add(EntityType type, Property[] props, Map<Integer, Object> attrs) {
		Entity e = new Entity(nextId++, type);
		all.put(e.id, e);
		e.props.put(EntityProperty.ENTITY_TYPE, type.name());
		setProperties(e, props, attrs);
		return e;
	}

	void setProperties(Entity e, Property[] props, Map<Integer, Object> attrs) {
		for (Property p : props == null ? new Property[0] : props) {
			if (p == null || p.getName() == null || p.getName() == EntityProperty.ENTITY_TYPE) continue;
			if (p.getValue() == null) e.props.remove(p.getName());
			else e.props.put(p.getName(), p.getValue());
		}
		if (attrs != null) {
			for (Map.Entry<Integer, Object> a : attrs.entrySet()) {
				if (!attrDefs.containsKey(a.getKey())) continue;
				if (a.getValue() == null) e.attrs.remove(a.getKey());
				else e.attrs.put(a.getKey(), a.getValue());
			}
		}
	}

	void remove(int id) throws DcmException {
		Entity e = get(id);
		if (e.parent > 0) all.get(e.parent).children.remove(id);
		for (int g : e.groups) all.get(g).children.remove(id);
		for (int c : e.children) {
			Entity child = all.get(c);
			if (logical(e.type)) child.groups.remove(id);
			else child.parent = 0;
		}
		all.remove(id);
	}

	void associate(int groupId, int entityId) throws DcmException {
		Entity g = get(groupId);
		Entity e = get(entityId);
		if (logical(g.type)) {
			e.groups.add(groupId);
		} else {
			if (e.parent > 0) all.get(e.parent).children.remove(entityId);
			e.parent = groupId;
		}
		g.children.add(entityId);
	}

	void disassociate(int groupId, int entityId) throws DcmException {
		Entity g = get(groupId);
		Entity e = get(entityId);
		if (logical(g.type) ? !e.groups.remove(groupId) : e.parent != groupId) {
			throw new DcmException(ILLEGAL_ID, "Entity " + entityId + " is not in group " + groupId);
		}
		if (!logical(g.type)) e.parent = 0;
		g.children.remove(entityId);
	}

	List<Entity> enumerate(int id, EntityType type, boolean recursive) throws DcmException {
		List<Entity> ret = new ArrayList<>();
		if (id <= 0) {
			for (Entity e : all.values()) {
				if (type == null || e.type == type) ret.add(e);
			}
			return ret;
		}
		Set<Integer> seen = new LinkedHashSet<>();
		collect(get(id), recursive, seen);
		for (int c : seen) {
			Entity e = all.get(c);
			if (type == null || e.type == type) ret.add(e);
		}
		return ret;
	}

	private void collect(Entity e, boolean recursive, Set<Integer> seen) {
		for (int c : e.children) {
			if (seen.add(c) && recursive) collect(all.get(c), true, seen);
		}
	}

	List<Entity> ancestors(Entity e) {
		List<Entity> ret = new ArrayList<>();
		for (Entity p = all.get(e.parent); p != null && !ret.contains(p); p = all.get(p.parent)) ret.add(p);
		return ret;
	}

	static Property[] properties(Entity e) {
		List<Property> ret = new ArrayList<>();
		for (Map.Entry<EntityProperty, String> p : e.props.entrySet()) ret.add(new Property(p.getKey(), p.getValue()));
		return ret.toArray(new Property[0]);
	}

	static EntityDetailedInfo[] details(List<Entity> list, EntityProperty[] only) {
		EntityDetailedInfo[] ret = new EntityDetailedInfo[list.size()];
		for (int i = 0; i < ret.length; i++) {
			Entity e = list.get(i);
			Property[] props = properties(e);
			if (only != null) {
				List<Property> some = new ArrayList<>();
				for (EntityProperty p : only) {
					if (e.props.containsKey(p)) some.add(new Property(p, e.props.get(p)));
				}
				props = some.toArray(new Property[0]);
			}
			ret[i] = new EntityDetailedInfo(e.id, props);
		}
		return ret;
	}

	EntityDetailedInfoEx detailsEx(Entity e, boolean getRack, boolean getPath) {
		EntityDetailedInfoEx d = new EntityDetailedInfoEx();
		d.setEntityId(e.id);
		d.setEntityProperty(properties(e));
		Map<Integer, Object> attrs = new TreeMap<>();
		for (Map.Entry<Integer, Object> a : e.attrs.entrySet()) {
			// dates travel as text in the JSON the console parses
			attrs.put(a.getKey(), a.getValue() instanceof Date ? new SimpleDateFormat("yyyy-MM-dd").format(a.getValue()) : a.getValue());
		}
		d.setCustomeAttributes(attrs);
		List<Entity> up = ancestors(e);
		// the names of the data center, room, row, rack and enclosure are part of the path too
		if (getRack || getPath) {
			for (Entity a : up) {
				String name = a.get(EntityProperty.NAME);
				switch (a.type) {
				case DATACENTER: d.setDc(name); break;
				case ROOM: d.setRoom(name); break;
				case ROW: d.setRow(name); break;
				case RACK: d.setRack(name); break;
				case ENCLOSURE: d.setEnclosure(name); break;
				default: break;
				}
			}
		}
		if (getPath) {
			d.setIdPath(up.stream().map(a -> a.id).toArray(Integer[]::new));
			d.setNamePath(up.stream().map(a -> a.get(EntityProperty.NAME)).toArray(String[]::new));
			d.setPathString(pathString(up));
		}
		return d;
	}

	static String pathString(List<Entity> up) {
		StringBuilder sb = new StringBuilder();
		for (Entity a : up) sb.insert(0, a.get(EntityProperty.NAME) + " > ");
		return sb.toString();
	}

	List<Entity> find(EntityProperty p, String search, boolean fullMatch) {
		List<Entity> ret = new ArrayList<>();
		for (Entity e : all.values()) {
			String v = e.props.get(p);
			if (v == null || search == null) continue;
			if (fullMatch ? v.equalsIgnoreCase(search) : v.toLowerCase().contains(search.toLowerCase())) ret.add(e);
		}
		return ret;
	}

	Entity byAddress(String address) {
		for (Entity e : all.values()) {
			for (String a : e.addresses()) {
				if (a.equalsIgnoreCase(address)) return e;
			}
		}
		return null;
	}

	/** Devices of a subtree that are not blades inside an enclosure of it. */
	List<Entity> devices(Entity e) throws DcmException {
		List<Entity> ret = new ArrayList<>();
		for (Entity d : e == null ? enumerate(-1, null, true) : enumerate(e.id, null, true)) {
			Entity p = all.get(d.parent);
			if (d.isDevice() && (p == null || p.type != EntityType.ENCLOSURE)) ret.add(d);
		}
		return ret;
	}

	CustomAttributeDef addAttribute(String name, CustomAttributeType type, boolean buildIn) {
		CustomAttributeDef d = new CustomAttributeDef(nextAttrId++, name, type, buildIn);
		attrDefs.put(d.getId(), d);
		return d;
	}

	void removeAttribute(int id) {
		attrDefs.remove(id);
		for (Entity e : all.values()) e.attrs.remove(id);
	}
}
