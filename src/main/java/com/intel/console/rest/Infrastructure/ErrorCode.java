/*
 * Fixed catalogue of API error codes, each constant carrying the human-readable text sent to
 * clients. ExceptionAdvice puts a constant's name, obtained through toString, into the response as
 * the code and, in the responses it builds itself, getMessage() as the message. Both the constant
 * names and their texts are therefore visible to callers. The constants hold no other state and
 * are created once when the enum class loads.
 */
package com.intel.console.rest.Infrastructure;

/**
 * toString is not overridden, so it returns the constant name; renaming a constant changes the
 * code string clients receive.
 */
public enum ErrorCode {
    /**
     * Sent by ExceptionAdvice when Spring cannot read the request body, for example malformed JSON
     * or an empty body.
     */
    SYNTAX_ERROR("Syntax error in request body or request body is null"),
    /**
     * Generic fallback: used for request values that fail type conversion and for missing
     * parameters that have no entry in ExceptionAdvice's table.
     */
    INVALID_PARAMETER("Invalid input parameter"),
    /**
     * Also returned when the entityId request parameter is missing, so a client gets this text
     * even though no id was sent.
     */
    TARGET_NOT_EXISTED("Id doesn't exist"),
    NAME_IS_REQUIRED("Name is required"),
    INVALID_PARENT_ID("Parent id is missing or the value is invalid"),
    INVALID_PUE("Invalid pue"),
    INVALID_ELECTRICITY_RATE("Invalid electricity rate"),
    INVALID_POWER_CAPACITY("Invalid power capacity"),
    POWER_CAPACITY_IS_REQUIRED("Power capacity is required"),
    SPACE_CAPACITY_IS_REQUIRED("Space capacity is required"),
    INVALID_SPACE_CAPACITY("Invalid space capacity"),
    INVALID_GRID_X_VALUE("Invalid grid x"),
    INVALID_GRID_Y_VALUE("Invalid grid y"),
    INVALID_PROVISIONING_USER_VALUE("Invalid provisioning user"),
    INVALID_NAME("Invalid name or name is empty"),
    INVALID_POWER_STATUS("Invalid power status"),
    INVALID_MONITORING_STATUS("Invalid monitoring status"),
    INVALID_HEALTH_STATUS("Invalid health status"),
    INVALID_SLOT_ORDER("Invalid slot order"),
    /**
     * handleAllException pairs this code with the caught exception's own message, so this text is
     * not what that path sends.
     */
    INTERNAL_ERROR("Internal error"),
    INVALID_LICENSE("The license is invalid"),
    LICENSE_EXPIERED("The license is expired"),
    DEVICE_NUMBER_LIMIT("The device number exceeds the license limit"),
    AUTH_FAILURE("Authentication failure"),
    INVALID_AUTHORIZATION_HEADER("Invalid authorization header"),
    USER_NAME_IS_REQUIRED("user name is required"),
    PASSWORD_IS_REQUIRED("password is required"),
    DOMAIN_IS_REQUIRED("Domain is required"),
    ACCOUNT_TYPE_IS_REQUIRED("account type is required"),
    ACCOUNT_TYPE_IS_INVALID("account type is invalid"),
    TENANT_USER_NOT_SUPPORTED("Tenant user is not supported"),
    NO_PRIVILEDGE("No privilege"),
    INVALID_PROTOCOL("No protocol or protocol is invalid"),
    INVALID_DERATED_POWER("Invalid derated power"),
    INVALID_NAMEPLATE_POWER("Invalid nameplate power"),
    INVALID_HTTPS_PORT("Invalid https port"),
    INVALID_SSH_PORT("Invalid ssh port"),
    INVALID_SIZE("Invalid size"),
    INVALID_LOCATION("Invalid location"),
    INVALID_TYPICAL_POWER("Invalid typical power"),
    INVALID_IDLE_POWER("Invalid idle power"),
    INVALID_PEAK_POWER("Invalid peak power"),
    INVALID_OS_TYPE("Invalid OS type"),
    PROTOCOL_IS_NOT_UPDATE("Protocol cannot be updated"),
    INVALID_WIDTH("Invalid width"),
    INVALID_HEIGHT("Invalid height"),
    INVALID_START_X("Invalid start x"),
    INVALID_START_Y("Invalid start y"),
    INVALID_EPR("Invalid EPR actions"),
    DEVICE_IS_ALREADY_MANAGED("Device is already managed"),
    INVALID_WEIGHT("Invalid weight value"),
    INVALID_MISC_WEIGHT("Invalid misc weight value"),
    INVALID_WEIGHT_CAPACITY("Invalid weight capacity"),
    ADDRESS_IS_REQUIRED("Address is required"),
    DEVICE_COMMUNICATION_FAILED("Device communication failed"),
    PLATFORM_ID_CANNOT_BE_SPECIFIED("Platform ID cannot be specified for the device"),
    PLATFORM_ID_CANNOT_BE_UPDATED("Platform ID cannot be updated"),
    ACTION_IS_REQUIRED("Action is required"),
    INVALID_ACTION("Invalid action"),
    ENTITY_TYPES_ARE_NOT_SAME("The entity types should be same"),
    INVALID_VENDORS("Unknown vendor or no valid vendor"),
    NOT_A_GROUP("Not a group"),
    NOT_A_DEVICE("Not a device"),
    /**
     * The message lists the granularity values in the wording clients see; keep it in step with
     * the values the API accepts.
     */
    INVALID_GRANULARITY("Invalid granularity. Possible values: monitoringPeriod, 1hour, 6hours, 24hours, 7days, 14days"),
    INVALID_PAGE("Invalid page number"),
    INVALID_ITEMS_PER_PAGE("Invalid item number per page"),
    /**
     * The name and the message describe the same rule from opposite ends: the error means the
     * start came after the end.
     */
    START_TIME_BEFORE_END_TIME("Start time cannot be after the end time"),
    /**
     * Returned by ExceptionAdvice when the startDateTime request parameter is absent.
     */
    START_TIME_IS_REQUIRED("Start time is required"),
    INVALID_SORT_FIELD("Invalid sort field"),
    INVALID_SORT_ORDER("Invalid sort order"),
    POLICY_TYPE_IS_REQUIRED("Policy type is required"),
    INVALID_POLICY_TYPE("Invalid policy type"),
    INVALID_THRESHOLD("Invalid threshold"),
    INVALID_RESERVE_BUDGET("Invalid reserve budget"),
    INVALID_START_HOUR("Invalid start hour"),
    INVALID_END_HOUR("Invalid end hour"),
    INVALID_DAYS("Invalid days"),
    INVALID_PRIORITY("Invalid priority"),
    END_TIME_IS_NOT_AFTER_NOW("End time should be after now"),
    START_HOUR_BEFORE_END_HOUR("Start hour should be before end hour"),
    /**
     * Covers a request that gives one of the two hours without the other.
     */
    START_HOUR_END_HOUR_SHOULD_BE_TOGETHER("Start hour and end hour should be specified at the same time"),
    POLICY_TYPE_IS_NOT_UPDATEABLE("Policy type cannot be updated"),
    TARGET_ID_IS_NOT_UPDATEABLE("target id cannot be updated"),
    INVALID_CONFIGURATION_NAME("The configuration name is invalid"),
    INVALID_CONFIGURATION_VALUE("The configuration value is invalid"),
    INVALID_EVENT_NAME("The event name field is required or the value is invalid"),
    INVALID_REGISTER_VALUE("The register field is missing or the value is invalid"),
    /**
     * Java joins the two literals into one constant string at compile time, so getMessage returns
     * the whole sentence.
     */
    INVALID_HIGH_LOW_CEF_THRESHOLD("It is required that high carbon emission factor threshold value is greater than "
        + "low carbon emission factor threshold value."),
    /**
     * Returned by ExceptionAdvice when the top request parameter is absent.
     */
    TOP_PARAMTER_IS_REQUIRED("Top is required"),
    INVALID_TOP_PARAMETER("Invalid top"),
    INVALID_SEVERITY("The severity string is invalid"),
    /**
     * Returned by ExceptionAdvice when the measurementType request parameter is absent, so the
     * message speaks of query type rather than naming that parameter.
     */
    QUERY_TYPE_IS_REQUIRED("Query type is required"),
    INVALID_QUERY_TYPE("Invalid query type"),
    DEVICE_DOES_NOT_SUPPORT_SMART("The device does not support to get smart data from SSDs"),
    DEVICE_DOES_NOT_SUPPORT_SNMP("The device is not a SNMP device"),
    DEVICE_DOES_NOT_SUPPORT_CAP("The device does not support this capability"),
    /**
     * Returned by ExceptionAdvice when the oid request parameter is absent.
     */
    OID_IS_REQUIRED("The OID is required"),
    INVALID_OID("Invalid oid"),
    PROTOCOL_IS_REQUIRED("The protocol field is not present"),
    START_IP_IS_REQUIRED("Start IP address is required"),
    INVALID_START_IP("Invalid start IP address"),
    END_IP_IS_REQUIRED("End IP address is required"),
    INVALID_END_IP("Invalid end IP address"),
    INVALID_SUBNET_MASK("Invalid subnet mask"),
    INVALID_SNMP_AUTHENTICATION_PROTOCOL("Invalid SNMP_AUTHENTICATION_PROTOCOL value"),
    INVALID_SNMP_ENCRYPTION_PROTOCOL("Invalid SNMP_ENCRYPTION_PROTOCOL value"),
    INVALID_INBAND_SSH_PORT("Invalid INBAND_SSH_PORT"),
    TASK_IS_RUNNING("A task in running status cannot be deleted"),
    ACTION_IS_NOT_SUPPORT("Action is not supported"),
    CONTROL_ACTION_IS_REQUIRED("Control action is required"),
    INVALID_CONTROL_ACTION("Invalid control action value"),
    INVALID_ASSOCIATED_DEVICE_ID("The associated device id does not exist or it is not in the same rack"),
    NOTIFICATION_NOT_SUPPORT("The target does not support to add notification"),
    EVENT_TYPE_IS_REQUIRED("Event type is required"),
    INVALID_EVENT_TYPE("Invalid event type"),
    CONDITION_IS_REQUIRED("Condition is required"),
    INVALID_CONDITION("Invalid condition"),
    THRESHOLD_IS_REQUIRED("Threshold is required"),
    DESCRIPTION_TOO_LONG("Description too long"),
    HANDLER_URL_IS_REQUIRED("Handler URL is required"),
    INVALID_URL("URL is invalid"),
    COMPONENT_NAME_IS_REQUIRED("Component name is required"),
    COMPONENT_STATUS_IS_REQUIRED("Component status is required"),
    COMPONENT_STATUS_IS_INVALID("Component status is invalid"),
    INVALID_STATUS("The outlet status is invalid"),
    CUSTOM_ATTR_NAME_IS_REQUIRED("Custom attribute Name is required."),
    CUSTOM_ATTRIBUTE_EXISTS("The custom attribute already exists."),
    BUILT_IN_ATTRIBUTE_EXISTS("Built-in attribute already exists."),
    TYPE_IS_REQUIRED("Type is required."),
    INVALID_TYPE("Invalid type."),
    INVALID_CUSTOM_ATTR_VALUE("The custom attribute value is invalid."),
    TYPE_IS_NOT_UPDATED("Type cannot be updated."),
    USER_NAME_EXISTS("User already exists"),
    ROLE_IS_REQUIRED("Role is required"),
    INVALID_ROLE("Invalid role"),
    INVALID_PASSWORD("Invalid password"),
    NOT_SUPPORT_THIRD_PASSWORD_CHANGE("Changing AD or LDAP user password is not supported"),
    SOLDTO_IS_REQUIRED("The soldTo of SiAASConfig is required"),
    SHIPTO_IS_REQUIRED("The shipTo of SiAASConfig is required"),
    CUSTOMIDPREFIX_IS_REQUIRED("The customIdPrefix of SiAASConfig is required"),
    INVALID_SOLDTO("Invalid soldTo"),
    INVALID_SHIPTO("Invalid shipTo"),
    /**
     * The message states the five-character limit, so clients learn the rule from the error text
     * itself.
     */
    INVALID_CUSTOMIDPREFIX("Invalid customIdPrefix. The maximum length is five"),
    INVALID_ENABLEPCC_VALUE("Invalid enablePCC value"),
    /**
     * The ERR_ prefix on these constants is part of the code string clients receive.
     */
    ERR_NO_DEVICE_IN_FIRMWARE_TASK("No devices"),
    ERR_BEFORE_TIME_FIRMWARE_TASK("Schedule time must be after current time"),
    ERR_FIRMWARE_TASK_IN_PROGRESS("Some device(s) are executing the provisioning task"),
    ERR_ONLY_ONE_DEVICE_TO_GET_CONF("Only support to get configuration from one server"),
    ERR_DIFF_MODEL_FIRMWARE_TASK("The selected device models are different"),
    ERR_DIFF_BIOS_VERSION_TASK("The selected devices have different BIOS versions"),
    ERR_INSUFFICIENT_PRIVILEGE("Insufficient privilege: Not the specified provisioning user"),
    ERR_UNSUPPORTED_FIRMWARE_TASK("Unsupported provisioning task"),
    ERR_NO_PROVISIONING_CAP_FIRMWARE_TASK("Some device(s) has no provisioning capbility."),
    INSUFFICIENT_DEVICE_RESOURCES("Insufficient device resources"),
    ERR_NO_LU_DATA("No analysis results yet. Please analyze low utilization servers first."),
    ERR_LUA_IN_PROGRESS("Analysis is in progress. Please try later."),
    /**
     * Last constant: the semicolon ends the list, so new constants go above it, separated by
     * commas.
     */
    ERR_NO_CARBON_EMISSION_PROJECTION_DATA("No carbon emission projection data yet.");

    /**
     * Set once per constant by the constructor and never changed afterwards.
     */
    private final String message;

    /**
     * Enum constructors are implicitly private; Java runs this once for each constant when the
     * enum class is initialised.
     */
    ErrorCode(String message) {
        this.message = message;
    }

    /**
     * Returns the fixed text only; the code string that accompanies it in a response comes from
     * the constant's name.
     */
    public String getMessage() {
        return message;
    }
}
