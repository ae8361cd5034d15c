-- Console database schema for PostgreSQL. Every statement may run again on an existing database.
-- Columns are typed after the JDBC calls that read and write them (setInt/getInt -> integer,
-- setLong/getLong -> bigint, setFloat -> real, setDouble -> double precision, setBoolean -> boolean,
-- setTimestamp -> timestamp, setBytes/setBinaryStream -> bytea, setString -> text).
-- Ids read back with getLatestGeneratedId, RETURNING id or nextval('"<table>_<col>_seq"') are serial.

-- users and their settings --------------------------------------------------------------------

CREATE TABLE IF NOT EXISTS "T_User" (
    id               serial PRIMARY KEY,
    name             text NOT NULL,
    display_name     text,
    password         text,
    salt             text,
    type             integer NOT NULL,
    description      text,
    domain           text,
    account_type     integer,
    sid              text,
    device_num_limit integer,
    source_type      integer,
    source_sub       text
);

CREATE TABLE IF NOT EXISTS "T_Configuration" (
    name              text NOT NULL,
    value             text,
    modification_date timestamp
);

CREATE TABLE IF NOT EXISTS "T_User_Configuration" (
    user_id           integer NOT NULL,
    name              text NOT NULL,
    value             text,
    modification_date timestamp
);

CREATE TABLE IF NOT EXISTS "T_Dashboard_Configuration" (
    user_id      integer NOT NULL,
    "order"      integer,
    component_id integer
);

CREATE TABLE IF NOT EXISTS "T_User_Entity" (
    user_id     integer NOT NULL,
    entity_id   integer NOT NULL,
    "timestamp" timestamp,
    time_range  text
);

CREATE TABLE IF NOT EXISTS "T_License" (
    installed_license bytea,
    install_time      timestamp
);

-- discovery, import, SSDP ----------------------------------------------------------------------

CREATE TABLE IF NOT EXISTS "T_Discovery_Task_Info" (
    task_id                  serial PRIMARY KEY,
    create_date              timestamp,
    protocol                 text,
    start_ip                 text,
    end_ip                   text,
    mask                     text,
    protocol_info            text,
    discovered_count         integer,
    elapsed                  integer,
    begin_date               timestamp,
    note                     text,
    schedule_type            integer,
    specific_time            timestamp,
    interval_type            integer,
    interval_days            integer,
    start_date               timestamp,
    end_date                 timestamp,
    has_cpu_telemetry        boolean,
    new_added_count          integer,
    validate_device_identity boolean,
    vendor                   text,
    type                     integer,
    ips                      text
);

CREATE TABLE IF NOT EXISTS "T_Discovery_Device_Info" (
    task_id    integer NOT NULL,
    id         integer,
    name       text,
    address    text,
    serial     text,
    type       text,
    model      text,
    added_time timestamp,
    capability text
);

CREATE TABLE IF NOT EXISTS "T_Import_Task_Info" (
    task_id            serial PRIMARY KEY,
    file_name          text,
    original_file_name text,
    create_date        timestamp,
    end_date           timestamp,
    imported_count     integer,
    failed_count       integer,
    elapsed            bigint,
    cancelled          boolean,
    owner              integer,
    note               text,
    has_cpu_telemetry  boolean
);

CREATE TABLE IF NOT EXISTS "T_Import_Device_Info" (
    task_id      integer NOT NULL,
    row_data     text,
    sheet_index  integer,
    row_index    integer,
    result_index integer
);

CREATE TABLE IF NOT EXISTS "T_Available_Device" ();

CREATE TABLE IF NOT EXISTS "T_SSDP_Discovery_Task_Info" (
    task_id         serial PRIMARY KEY,
    create_date     timestamp,
    completion_date timestamp,
    status          integer
);

CREATE TABLE IF NOT EXISTS "T_SSDP_Discovery_Device_Info" (
    task_id       integer NOT NULL,
    address       text,
    serial_number text,
    manufacturer  text,
    model         text,
    model_desc    text,
    udn           text,
    device_type   text,
    name          text
);

-- events ---------------------------------------------------------------------------------------

CREATE TABLE IF NOT EXISTS "T_Event" (
    id               serial PRIMARY KEY,
    description      text,
    "timestamp"      timestamp,
    "currentValue"   integer,
    severity         integer,
    "eventCategory"  text,
    "eventType"      text,
    "entityId"       integer,
    condition        integer,
    threshold        integer,
    "notificationId" integer,
    "entityName"     text,
    "customEventId"  integer,
    "assetTag"       text
);

CREATE TABLE IF NOT EXISTS "T_Event_Compress" (
    count            integer,
    id               integer,
    description      text,
    "timestamp"      timestamp,
    "currentValue"   integer,
    severity         integer,
    "eventCategory"  text,
    "eventType"      text,
    "entityId"       integer,
    condition        integer,
    threshold        integer,
    "notificationId" integer,
    "entityName"     text,
    "customEventId"  integer,
    "assetTag"       text
);

-- one row per (entity, event type, description): the newest event of the group and the group size
CREATE OR REPLACE VIEW "V_Event_Compress_Output" AS
SELECT g.count, g.id, g.description, g."timestamp", g."currentValue", g.severity, g."eventCategory",
       g."eventType", g."entityId", g.condition, g.threshold, g."notificationId", g."customEventId",
       g."entityName", g."assetTag"
FROM (SELECT e.*,
             count(*) OVER (PARTITION BY e."entityId", e."eventType", e.description) AS count,
             row_number() OVER (PARTITION BY e."entityId", e."eventType", e.description
                                ORDER BY e."timestamp" DESC, e.id DESC) AS rn
      FROM "T_Event" e) g
WHERE g.rn = 1;

CREATE TABLE IF NOT EXISTS "T_Event_Acknowledged" (
    id               serial PRIMARY KEY,
    description      text,
    "timestamp"      timestamp,
    "currentValue"   integer,
    severity         integer,
    "eventCategory"  text,
    "eventType"      text,
    "entityId"       integer,
    condition        integer,
    threshold        integer,
    "notificationId" integer,
    "entityName"     text,
    "customEventId"  integer,
    "assetTag"       text,
    note             text
);

CREATE TABLE IF NOT EXISTS "T_Event_Archive_SnapShot" (
    "snapshotId"            bigserial PRIMARY KEY,
    "startTimestamp"        timestamp,
    "endTimestamp"          timestamp,
    "firstEventTimestamp"   timestamp,
    "firstEventId"          bigint,
    "lastEventTimestamp"    timestamp,
    "lastEventId"           bigint,
    "lastArchiveFilePath"   text,
    "lastArchiveFileOffset" bigint
);

CREATE TABLE IF NOT EXISTS "T_Custom_Event" (
    event_id        serial PRIMARY KEY,
    client_id       integer,
    entity_id       integer,
    event_type      text,
    condition       integer,
    threshold       integer,
    grace_period    integer,
    enable          integer,
    description     text,
    is_notification integer,
    subtarget_id    text
);

CREATE TABLE IF NOT EXISTS "T_Predefined_Event_Settings" (
    event_type text NOT NULL,
    category   text,
    severity   text,
    register   boolean NOT NULL DEFAULT true,
    order_num  integer
);

CREATE TABLE IF NOT EXISTS "T_Component_Fault_History" (
    "entityId"     integer,
    component_name text,
    description    text,
    "timestamp"    timestamp
);

CREATE TABLE IF NOT EXISTS "T_Email_Receiver" (
    receiver_id     serial PRIMARY KEY,
    smtp            text,
    port            integer,
    connection      text,
    account         text,
    password        text,
    sender          text,
    email_event     boolean,
    email_report    boolean,
    event_receiver  text,
    customeventonly boolean,
    noauth          boolean,
    report_receiver text,
    report_dc       integer,
    report_period   integer,
    report_gadgets  text
);

CREATE TABLE IF NOT EXISTS "T_Email_Group_Config" (
    id               serial PRIMARY KEY,
    "ownerId"        integer,
    enabled          boolean,
    "groupBy"        text,
    "groupWait"      bigint,
    "repeatInterval" bigint
);

CREATE TABLE IF NOT EXISTS "T_Tenant_Email_Receiver" (
    receiver_id     serial PRIMARY KEY,
    owner_id        integer,
    smtp            text,
    port            integer,
    connection      text,
    account         text,
    password        text,
    sender          text,
    receiver        text,
    customeventonly boolean,
    email_event     boolean
);

CREATE TABLE IF NOT EXISTS "T_Snmp_Trap_Reciever" (
    reciever_id serial PRIMARY KEY,
    destination text,
    port        integer,
    community   text
);

CREATE TABLE IF NOT EXISTS "T_Tenant_Snmp_Trap_Reciever" (
    reciever_id serial PRIMARY KEY,
    owner_id    integer,
    destination text,
    port        integer,
    community   text
);

CREATE TABLE IF NOT EXISTS "T_Snmp_Event" (
    id             serial PRIMARY KEY,
    "genericTrap"  integer,
    "specificTrap" integer,
    "entityId"     integer,
    "timestamp"    timestamp,
    message        text,
    "enterpriseId" text,
    handled        integer NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS "T_Snmp_Binding" (
    "eventId" integer,
    data      text,
    oid       text
);

-- reports --------------------------------------------------------------------------------------

CREATE TABLE IF NOT EXISTS "T_Report" (
    id              serial PRIMARY KEY,
    name            text,
    "desc"          text,
    "latestRunDate" timestamp,
    "userId"        integer,
    "emailEnable"   integer,
    "smtpId"        integer,
    attachment      text,
    "receiverEmail" text,
    "scheduleType"  integer,
    "specificTime"  timestamp,
    "intervalType"  integer,
    "intervalDays"  integer,
    "startDate"     timestamp,
    "endDate"       timestamp
);

CREATE TABLE IF NOT EXISTS "T_ReportSection" (
    id              serial PRIMARY KEY,
    name            text,
    "desc"          text,
    "userId"        integer,
    "parentId"      integer,
    "positionIndex" integer,
    template        text,
    paras           text
);

-- energy policies, power control, analysis -----------------------------------------------------

CREATE TABLE IF NOT EXISTS "T_EPR_Action" (
    entity_id   integer NOT NULL,
    user_action integer,
    epr_action  integer,
    epr_room    integer
);

CREATE TABLE IF NOT EXISTS "T_EPR_Record" (
    entity_id  integer,
    policy_id  integer,
    start_date timestamp,
    room_id    integer
);

CREATE TABLE IF NOT EXISTS "T_Power_Control_Task" (
    task_id        serial PRIMARY KEY,
    group_id       integer,
    task_name      text,
    create_date    timestamp,
    scheduled_date timestamp,
    task_type      integer,
    option         integer,
    progress       integer,
    schedule_type  integer,
    "hasResult"    boolean,
    start_time     integer,
    days           integer,
    start_date     timestamp,
    end_date       timestamp
);

CREATE TABLE IF NOT EXISTS "T_Power_Control_Task_Info" (
    task_id   integer NOT NULL,
    entity_id integer,
    ip_addr   text,
    result    integer
);

CREATE TABLE IF NOT EXISTS "T_Low_Util_Task" (
    id          serial PRIMARY KEY,
    "timestamp" timestamp
);

CREATE TABLE IF NOT EXISTS "T_Low_Util_Task_Info" (
    task_id     integer NOT NULL REFERENCES "T_Low_Util_Task" (id) ON DELETE CASCADE,
    entity_id   integer,
    idle_power  integer,
    avg_util    real,
    dist_util   real,
    score       real,
    energy_save text
);

CREATE TABLE IF NOT EXISTS "T_Pattern_Task_Info" (
    task_id   integer NOT NULL REFERENCES "T_Low_Util_Task" (id) ON DELETE CASCADE,
    entity_id integer,
    pattern   integer,
    score     real
);

CREATE TABLE IF NOT EXISTS "T_Cooling_Anomaly" (
    "entityId"  integer NOT NULL,
    "timestamp" timestamp,
    tmax        integer,
    tmin        integer,
    tavg        double precision,
    dtmax       integer,
    dtmin       integer,
    dtavg       double precision
);

CREATE TABLE IF NOT EXISTS "T_Emission_Factor_Reference" (
    id        serial PRIMARY KEY,
    continent text,
    country   text,
    area      text,
    cef       text
);

-- data center layout ---------------------------------------------------------------------------

CREATE TABLE IF NOT EXISTS "T_Room_Background" (
    room_id   integer NOT NULL,
    min_x     double precision,
    min_y     double precision,
    max_x     double precision,
    max_y     double precision,
    x1        double precision,
    y1        double precision,
    a1        double precision,
    b1        double precision,
    x2        double precision,
    y2        double precision,
    a2        double precision,
    b2        double precision,
    x3        double precision,
    y3        double precision,
    a3        double precision,
    b3        double precision,
    h00       double precision,
    h01       double precision,
    h02       double precision,
    h10       double precision,
    h11       double precision,
    h12       double precision,
    h20       double precision,
    h21       double precision,
    h22       double precision,
    bk_file   bytea,
    bk_left   double precision,
    bk_right  double precision,
    bk_top    double precision,
    bk_bottom double precision
);

CREATE TABLE IF NOT EXISTS "T_Rack_Position" (
    rack_id integer NOT NULL,
    x       double precision,
    y       double precision,
    dir     integer
);

CREATE TABLE IF NOT EXISTS "T_Cabinet_PDU_Mapping" (
    pdu_id  integer NOT NULL,
    rack_id integer NOT NULL
);

CREATE TABLE IF NOT EXISTS "T_Layout_Shadow" (
    shadow_id serial PRIMARY KEY,
    room_id   integer,
    name      text,
    "desc"    text
);

CREATE TABLE IF NOT EXISTS "T_Shadow_Grid" (
    shadow_id integer NOT NULL REFERENCES "T_Layout_Shadow" (shadow_id) ON DELETE CASCADE,
    grid_x    double precision,
    grid_y    double precision
);

CREATE TABLE IF NOT EXISTS "T_Layout_Snapshot" (
    snapshot_id   serial PRIMARY KEY,
    version       real,
    creation_time timestamp,
    end_time      timestamp
);

CREATE TABLE IF NOT EXISTS "T_Entity_Snapshot" (
    snapshot_id    integer NOT NULL REFERENCES "T_Layout_Snapshot" (snapshot_id) ON DELETE CASCADE,
    entity_id      integer,
    property_name  text,
    property_value text,
    raw_value      bytea
);

CREATE TABLE IF NOT EXISTS "T_Entity_Mapping_Snapshot" (
    snapshot_id integer NOT NULL REFERENCES "T_Layout_Snapshot" (snapshot_id) ON DELETE CASCADE,
    parent_id   integer,
    child_id    integer
);

CREATE TABLE IF NOT EXISTS "T_Layout_Shadow_Snapshot" (
    snapshot_id integer NOT NULL REFERENCES "T_Layout_Snapshot" (snapshot_id) ON DELETE CASCADE,
    shadow_id   integer,
    room_id     integer,
    name        text,
    "desc"      text
);

CREATE TABLE IF NOT EXISTS "T_Shadow_Grid_Snapshot" (
    snapshot_id integer NOT NULL REFERENCES "T_Layout_Snapshot" (snapshot_id) ON DELETE CASCADE,
    shadow_id   integer,
    grid_x      double precision,
    grid_y      double precision
);

-- devices: disks, photos, firmware -------------------------------------------------------------

CREATE TABLE IF NOT EXISTS "T_Disk" (
    serial_number    text NOT NULL,
    entity_id        integer NOT NULL,
    device_model     text,
    firmware_version text,
    user_capacity    text,
    rotation_rate    text,
    capacity_byte    bigint,
    date             timestamp,
    sector_size      text
);

CREATE TABLE IF NOT EXISTS "T_Smart_Attribute" (
    serial_number text,
    name          text,
    raw           bigint,
    value         bigint,
    threshold     bigint,
    date          timestamp,
    entity_id     integer,
    id            integer
);

CREATE TABLE IF NOT EXISTS "T_Server_Photo" (
    id            serial PRIMARY KEY,
    model         text,
    type          text,
    model_hash    text,
    etag          text,
    last_modified timestamp,
    photo         bytea,
    UNIQUE (model_hash, type)
);

CREATE TABLE IF NOT EXISTS "T_Firmware_Update_Task_Info" (
    task_id              serial PRIMARY KEY,
    parent_task_id       integer,
    subtask_step_num     integer,
    task_type            integer,
    update_type          integer,
    status               integer NOT NULL DEFAULT 0,
    create_date          timestamp,
    begin_date           timestamp,
    end_date             timestamp,
    target_file_name     text,
    note                 text,
    file_type            integer,
    file_name            text,
    folder_name          text,
    setting_name         text,
    setting_value        text,
    setting_value_desc   text,
    auto_reset_server    boolean,
    image_file_path      text,
    image_file_protocol  text,
    firmware_component   text,
    file_server_name     text,
    file_server_password text,
    device_model         text,
    task_stopping        boolean NOT NULL DEFAULT false,
    owner_id             integer
);

CREATE TABLE IF NOT EXISTS "T_Firmware_Update_Task_Result" (
    task_id                       integer NOT NULL,
    entity_id                     integer NOT NULL,
    result                        integer NOT NULL DEFAULT 0,
    result_msg                    text,
    redfish_task_state            text,
    redfish_task_status           text,
    redfish_severity              text,
    redfish_firmware_prev_version text,
    redfish_firmware_new_version  text
);

CREATE TABLE IF NOT EXISTS "T_Firmware_Update_Latest_File_Info" (
    device_model text NOT NULL,
    update_type  integer NOT NULL,
    file_name    text,
    folder_name  text,
    UNIQUE (update_type, device_model)
);

-- high availability ----------------------------------------------------------------------------

CREATE TABLE IF NOT EXISTS "T_HA_Recovery_Key" (
    id  serial PRIMARY KEY,
    key text
);

CREATE TABLE IF NOT EXISTS "T_HA_Passive_Instance" (
    passive_addr     text,
    passive_hostname text,
    online_status    boolean
);

-- standby servers streaming from this database (pg_stat_replication shows them to its owner only)
CREATE OR REPLACE FUNCTION dcm_stat_replication()
    RETURNS TABLE (client_addr inet, client_hostname text)
    LANGUAGE sql SECURITY DEFINER
AS $$ SELECT r.client_addr, r.client_hostname FROM pg_catalog.pg_stat_replication r $$;

-- secrets kept with the core service's data, re-encrypted by SecurityManager ----------------------

CREATE TABLE IF NOT EXISTS "T_SecretKey" (
    secret_id  integer PRIMARY KEY,
    secret_key text
);

CREATE TABLE IF NOT EXISTS "T_Event_Client_Handler" (
    id           integer PRIMARY KEY,
    security_key text
);

CREATE TABLE IF NOT EXISTS "T_Entity_Property" (
    entity_id     integer NOT NULL,
    property_name text NOT NULL,
    value         text,
    PRIMARY KEY (entity_id, property_name)
);

-- rows the code reads without a fallback -------------------------------------------------------

-- read as numbers/flags by hotspot detection, sensor notifications and the unit settings
INSERT INTO "T_Configuration" (name, value, modification_date)
SELECT d.name, d.value, now() FROM (VALUES
    ('display_fahrenheit', '0'),
    ('weight_unit', '0'),
    ('max_healthy_temp', '27'),
    ('sensor_cpu_temp_threshold', '85'),
    ('sensor_cpu_thermal_margin_threshold', '10'),
    ('sensor_mem_temp_threshold', '85'),
    ('sensor_mem_thermal_margin_threshold', '10'),
    ('sensor_ioh_temp_threshold', '85'),
    ('sensor_ioh_thermal_margin_threshold', '10'),
    ('sensor_pch_temp_threshold', '85'),
    ('sensor_outlet_temp_threshold', '60')
) AS d (name, value)
WHERE NOT EXISTS (SELECT 1 FROM "T_Configuration" c WHERE c.name = d.name);

-- a predefined event from the core service is recorded only when its type is listed and registered
INSERT INTO "T_Predefined_Event_Settings" (event_type, category, severity, register, order_num)
SELECT d.* FROM (VALUES
    ('SERVER_COMPONENT_HIGH_TEMPERATURE', 'DC_HEALTH', 'Warning', true, 1),
    ('DEVICE_COMPONENT_FAULT', 'DC_HEALTH', 'Critical', true, 2),
    ('COOLING_ANOMALY', 'DC_HEALTH', 'Warning', true, 3),
    ('ASSET_CHANGED', 'ASSET_MANAGEMENT', 'Informative', true, 4),
    ('WARRANTY_EXPIRATION', 'ASSET_MANAGEMENT', 'Warning', true, 5),
    ('SNMP_EVENT', 'DEVICE_MANAGEMENT', 'Informative', true, 6),
    ('NEW_DEVICE_DISCOVERED', 'DEVICE_MANAGEMENT', 'Informative', true, 7),
    ('DISCOVERY_SKIPPED', 'DEVICE_MANAGEMENT', 'Informative', true, 8),
    ('NEW_FIRMWARE_AVAILABLE', 'DEVICE_MANAGEMENT', 'Informative', true, 9),
    ('NEW_FIRMWARE_DETECTION_FAILED', 'DEVICE_MANAGEMENT', 'Warning', true, 10),
    ('DEVICES_WITHOUT_PWR_MONITORING', 'ENERGY_MANAGEMENT', 'Informative', true, 11),
    ('EVENT_EVALUATION_FAILURE', 'EVENT_NOTIFICATION', 'Warning', true, 12),
    ('ARCHIVE_EVENT_FAIL', 'DCM_MANAGEMENT', 'Warning', true, 13),
    ('PASSIVE_INSTANCE_CONNECTED', 'DCM_MANAGEMENT', 'Informative', true, 14),
    ('PASSIVE_INSTANCE_DISCONNECTED', 'DCM_MANAGEMENT', 'Warning', true, 15),
    ('CARBON_EMISSION', 'THRESHOLD_BASED', 'Warning', true, 16),
    ('CARBON_EMISSION_PROJECTION', 'THRESHOLD_BASED', 'Warning', true, 17)
) AS d (event_type, category, severity, register, order_num)
WHERE NOT EXISTS (SELECT 1 FROM "T_Predefined_Event_Settings" p WHERE p.event_type = d.event_type);
