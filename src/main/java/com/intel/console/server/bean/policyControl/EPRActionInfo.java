/*
 * Holds one entity's EPR action request and status as a mutable bean. The four-int constructor
 * sets the entity, user action, EPR action and room. The two-int constructor fills in EPR action 2
 * and room -1. Name, status and both path forms are set only through setters.
 */
package com.intel.console.server.bean.policyControl;

public class EPRActionInfo {
    private int entity_id;
    private int user_action;
    private int epr_room;
    private int epr_action;
    private String entityName;
    private int eprStatus;
    private String entityPathString;
    /**
     * Kept apart from entityPathString, and no method here derives one from the other, so callers
     * that read both must set both.
     */
    private Integer[] entityPath;

	/**
	 * Leaves every int field at 0 and the name and both path fields null, whereas the two-int
	 * constructor puts -1 in the room.
	 */
	public EPRActionInfo() {
    }

    /**
     * Parameters come in the order entity, user action, EPR action, room, but the fields declare
     * room before action. Swapping the last two ints still compiles.
     */
    public EPRActionInfo(int entityId, int userAction,
    					 int eprAction, int eprRoom) {
        this.entity_id = entityId;
        this.user_action = userAction;
        this.epr_action = eprAction;
        this.epr_room = eprRoom;
    }

    public EPRActionInfo(int entityId, int userAction) {
        this.entity_id = entityId;
        this.user_action = userAction;
        this.epr_action = 2;
        this.epr_room = -1;
    }

    public int getEntity_id() {
        return entity_id;
    }

    public void setEntity_id(int entity_id) {
        this.entity_id = entity_id;
    }


    public int getUser_action() {
        return user_action;
    }

    public void setUser_action(int user_action) {
        this.user_action = user_action;
    }

    public int getEpr_room() {
        return epr_room;
    }

    public void setEpr_room(int epr_room) {
        this.epr_room = epr_room;
    }

    public int getEpr_action() {
        return epr_action;
    }

    public void setEpr_action(int epr_action) {
        this.epr_action = epr_action;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public int getEprStatus() {
        return eprStatus;
    }

    public void setEprStatus(int eprStatus) {
        this.eprStatus = eprStatus;
    }

    public String getEntityPathString() {
        return entityPathString;
    }

    public void setEntityPathString(String entityPathString) {
        this.entityPathString = entityPathString;
    }

    public Integer[] getEntityPath() {
        return entityPath;
    }

    public void setEntityPath(Integer[] entityPath) {
        this.entityPath = entityPath;
    }
}
