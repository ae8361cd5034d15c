// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.api.helpers;

import java.io.Serializable;
import java.util.Date;

public class EntityFailureRecord implements Serializable {
	private static final long serialVersionUID = 1L;
	private int entity_id;
	private String entity_type;
	private String component;
	private String component_model;
	private String description;
	private Date time_failure;
	private Date time_recovery;

	public EntityFailureRecord(int entity_id, String entity_type, String component, String component_model, String description, Date time_failure, Date time_recovery) {
		this.entity_id = entity_id;
		this.entity_type = entity_type;
		this.component = component;
		this.component_model = component_model;
		this.description = description;
		this.time_failure = time_failure;
		this.time_recovery = time_recovery;
	}
	public int getEntity_id() { return entity_id; }
	public String getEntity_type() { return entity_type; }
	public String getComponent() { return component; }
	public String getComponent_model() { return component_model; }
	public String getDescription() { return description; }
	public Date getTime_failure() { return time_failure; }
	public Date getTime_recovery() { return time_recovery; }
}
