/*
 * Keeps a table of SNMP trap rules keyed by enterprise ID, generic trap and specific trap. The
 * table is loaded from a JSON file at class load and written back whole after each rule change.
 * Incoming Base64-encoded traps are parsed and dropped if their rule is disabled; the rest are
 * stored in the database with their string bindings and, when configured, relayed by email and
 * trap forwarding. Queries of stored events return database rows whose messages are rebuilt from a
 * rule's header and chosen binding values when that rule asks for customized display. One
 * read-write lock guards the table: edits take the write lock and lookups take the read lock.
 */
package com.intel.console.server.snmpEvent;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.intel.console.server.bean.CriteriaDescriptor;
import com.intel.console.server.bean.JobBaseResponse;
import com.intel.console.server.bean.JobResponse;
import com.intel.console.server.bean.dcModel.Entity;
import com.intel.console.server.bean.event.EventData;
import com.intel.console.server.bean.event.GetSnmpEventDetailResponse;
import com.intel.console.server.bean.event.SnmpEventConfiguration;
import com.intel.console.server.bean.event.SnmpEventData;
import com.intel.console.server.configuration.Configuration;
import com.intel.console.server.configuration.InternalProperty;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.dcModeling.DcModel;
import com.intel.console.server.dcModeling.EntityFullPath;
import com.intel.console.server.event.EventTrapSender;
import com.intel.console.server.event.MailProxy;
import com.intel.console.server.event.SnmpTrapParser;
import com.intel.console.server.exception.ConsoleConfigException;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.infrastructure.datamanagement.ClassTableMapping;
import com.intel.console.server.infrastructure.datamanagement.CriteriaObjHandler;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.SeverityLevel;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.xmlbeans.impl.util.Base64;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;

public class SnmpEventHandler {

    /**
     * Rules keyed "enterpriseId:genericTrap:specificTrap", so enterprise "1.3.6.1.4.1.343" with
     * generic 6 and specific 2 gives "1.3.6.1.4.1.343:6:2". Each method here builds the key with
     * this same format, so all three parts must match exactly or a lookup misses.
     */
    private static HashMap<String, SnmpEventConfiguration> conf = new HashMap<String, SnmpEventConfiguration>();
    private static final String CONFIG_FILE_PROPERTY = "console.config.file";
    private static final String CONFIG_FILE_SNMP_RULE = "snmpRule.json";
    private static final String CONFIG_FILE_FOLDER = "conf";
    /**
     * Resolved once at class load; rule changes are written back to this same file.
     */
    private static String confPath;

    /**
     * Guards conf: methods that change rules hold the write lock, and lookups hold the read lock.
     */
    private static ReentrantReadWriteLock lock = new ReentrantReadWriteLock();  
    
    static {
        // When a config file path is set, the rule file is looked for beside it, in the same
        // folder. With no property, a relative path under the working directory is used.
        confPath = System.getProperty(CONFIG_FILE_PROPERTY);
        // A property of dir/console.cfg resolves to dir/snmpRule.json, while no property gives
        // conf/snmpRule.json relative to the working directory.
        if (confPath == null) {
            confPath = CONFIG_FILE_FOLDER + File.separator + CONFIG_FILE_SNMP_RULE;
        } else {
            confPath = new File(new File(confPath).getParentFile(), CONFIG_FILE_SNMP_RULE).getPath();
        }
        
        ObjectMapper mapper = new ObjectMapper();
        try {
            // A missing or malformed file is only logged, so the map stays empty and every trap is
            // treated as having no rule.
            conf = mapper.readValue(new File(confPath), new TypeReference<HashMap<String, SnmpEventConfiguration>>() {
            });
        } catch (IOException e) {
            AppLogger.error("fail to init snmp event handler: " + e.getMessage());
        }
    }

    /**
     * Adds or replaces the rule under its key, then rewrites the whole map to the rule file while
     * still holding the write lock, so no other edit can interleave. A write failure is only
     * logged and the in-memory rule stays in effect without being persisted.
     */
    public static void modifySnmpEventRule(SnmpEventConfiguration c) {
        try {
            lock.writeLock().lock();
            String key = String.format("%s:%d:%d", c.getEnterpriseId(), c.getGenericTrap(), c.getSpecificTrap());
            conf.put(key, c);
            ObjectMapper mapper = new ObjectMapper();
            try {
                mapper.writeValue(new File(confPath), conf);
            } catch (IOException e) {
                AppLogger.error("fail to write snmp rule: " + e.getMessage());
            }
        } finally {          
            lock.writeLock().unlock();
        }      
    }

    /**
     * Loads the stored event, and if a rule exists for its trap key, replaces the configuration
     * read from the database with the in-memory rule, so callers see the current rule. Database
     * errors are logged and rethrown.
     */
    public static GetSnmpEventDetailResponse getSnmpEventDetail(int eventId) throws ConsoleDbException {
        try {
            GetSnmpEventDetailResponse respObj = DatabaseAccess.getInstance().getSnmpEventDetail(eventId);
            try {
                lock.readLock().lock();    
                SnmpEventConfiguration c = respObj.getConf();
                String key = String.format("%s:%d:%d", c.getEnterpriseId(), c.getGenericTrap(), c.getSpecificTrap());
                if (conf.containsKey(key)) {
                    respObj.setConf(conf.get(key));
                }
            } finally {
                lock.readLock().unlock();  
            }     
    
            return respObj;
        } catch (ConsoleDbException e) {
            AppLogger.warn("Failed to get snmp event detail" + e.getMessage());
            throw e;
        }
    }

    /**
     * Any exception from decoding, parsing, storing or relaying is caught and logged at info
     * level, so a bad trap never reaches the caller and leaves no stored row if it fails before
     * the store.
     */
    public static void handleNewEvent(int entityId,
            Date eventTime,
            String eventData,
            SeverityLevel predefinedEventSeverity,
            String predefinedEventType,
            String eventInfo) {
        try {
            // eventData is Base64 text of the raw trap bytes that SnmpTrapParser reads.
            byte[] rawEvent = Base64.decode(eventData.getBytes());
            ArrayList<String> oids = new ArrayList<String>();
            ArrayList<String> octetValue = new ArrayList<String>();
            String message = "";

            SnmpTrapParser parse = new SnmpTrapParser(rawEvent);
            String epId = SnmpUtility.oid2String(parse.getEnterpriseID().getValue());
            // epId is dotted OID text from oid2String, matching the key format used by the rule
            // map.
            String key = String.format("%s:%d:%d", epId, parse.getGenericTrap(), parse.getSpecificTrap());
            try {
                lock.readLock().lock();
                // A disabled rule drops the trap before it is stored or relayed; traps with no
                // rule are kept.
                if (conf.containsKey(key) && conf.get(key).isDisabled()) {
                    return;
                }
            } finally {
                lock.readLock().unlock();
            }
            VariableBinding vb = null;

            // Traps whose enterprise ID equals this fixed OID return here without being stored or
            // relayed.
            OID oid = new OID(new int[] { 1, 3, 6, 1, 6, 3, 1, 1, 4, 1 });
            if (oid.equals(parse.getEnterpriseID())) {
                return;
            }
            // Only OctetString bindings are kept, and oids and octetValue grow together so index i
            // of one pairs with index i of the other. The longest string becomes the message; on a
            // tie the earlier binding wins because the comparison is strict.
            for (int i = 0; i < parse.getVariableNumber(); i++) {
                vb = parse.getVariable(i);
                Variable v = vb.getVariable();
                if (v instanceof OctetString) {
                    String msg = ((OctetString) v).toString();
                    oids.add(SnmpUtility.oid2String(vb.getOid().getValue()));
                    octetValue.add(msg);
                    if (msg.length() > message.length()) {
                        message = msg;
                    }
                }
            }
            // With no non-empty string binding, the message falls back to "epId, generic,
            // specific", e.g. "1.3.6.1.4.1.343, 6, 2".
            if ("".equalsIgnoreCase(message)) {
                message = epId + ", " + parse.getGenericTrap() + ", " + parse.getSpecificTrap();
            }
            
            DatabaseAccess.getInstance().storeSnmpEvent(epId, parse.getGenericTrap(), parse.getSpecificTrap(),
                    entityId, eventTime, message, oids, octetValue);
            
            // Relay is off unless the property parses as "true", ignoring case; a missing property
            // gives false.
            boolean isRelaySnmpAlert = Boolean.parseBoolean(Configuration
                    .getProperty(InternalProperty.RELAY_DEVICE_SNMP_ALERT.name()));
            if (isRelaySnmpAlert) {
                EventData data = EventData.valueOf(eventTime, eventInfo, entityId,
                        predefinedEventSeverity, predefinedEventType, false);
                data.setSnmpEpId(epId);
                data.setSnmpMsg(message);
                data.setDescription(message);
                // An email failure is logged and does not stop the trap forwarding below.
                try {
                    data.setAddtionalInfoForEmail();
                    MailProxy.getInstance().postEmail(data);
                } catch (Exception e) {
                    AppLogger.error("Failed to post email, exception:" + e.getMessage(), e);
                }
                
                EventTrapSender.getInstance().sendTrapToAllDestination(data);
            }
        } catch (Exception e) {
            AppLogger.info(e.getMessage());
        }
    }

    /**
     * Runs a criteria query on T_Snmp_Event and then rewrites messages of the returned rows in
     * place. A result that is not a JobResponse holding an Object[] is returned untouched.
     */
    public static JobBaseResponse enumerateSnmpEventData(CriteriaDescriptor crDes) throws ConsoleStubException,
            ConsoleIllegalArgumentException, ConsoleConfigException, ConsoleDbException, ConsoleSecurityException,
            IOException {

        // initialize class and table name map
        ClassTableMapping classMap = new ClassTableMapping();
        classMap.uid = "id";
        classMap.tName = "T_Snmp_Event";
        String[] columns = { "id", "enterpriseId", "genericTrap", "specificTrap", "entityId", "message", "timestamp",
                "handled" };
        // Both lists are filled in the same order, so index i pairs a table column with the
        // same-named SnmpEventData member.
        for (int i = 0; i < columns.length; i++) {
            classMap.tableColumns.add(columns[i]);
            classMap.classMembers.add(columns[i]);
        }
        // Call CriteriaObjHandler.handleCriteriaObj to perform the query
        JobBaseResponse baseResp = CriteriaObjHandler.handleCriteriaObj(SnmpEventData.class, crDes, classMap);
        if (baseResp != null && baseResp instanceof JobResponse) {
            JobResponse jr = (JobResponse) baseResp;
            if (jr != null && jr.getResponseObj() instanceof Object[]) {
                Object[] objArray = (Object[]) jr.getResponseObj();
                ArrayList<SnmpEventData> eventData = new ArrayList<SnmpEventData>();

                for (int i = 0; i < objArray.length; i++) {
                    if (objArray[i] instanceof SnmpEventData) {
                        SnmpEventData obj = (SnmpEventData) objArray[i];
                        eventData.add(obj);
                    }
                }

                // Collects the ids so bindings for every returned event come back in one database
                // call, keyed by event id and then OID string.
                int[] eventIds = new int[eventData.size()];
                for (int i = 0; i < eventIds.length; i++) {
                    eventIds[i] = eventData.get(i).getId();
                }

                HashMap<Integer, HashMap<String, String>> bindings = DatabaseAccess.getInstance().getSnmpBindings(
                        eventIds);
                try {
                    lock.readLock().lock();
                    for (int i = 0; i < eventData.size(); i++) {
                        SnmpEventData data = eventData.get(i);
                        String key = String.format("%s:%d:%d", data.getEnterpriseId(), data.getGenericTrap(),
                                data.getSpecificTrap());
                        // A customized rule replaces the message with "header: v1; v2" in
                        // selectedOids order. An OID absent from the event yields an empty value,
                        // so header "Fan" with OIDs a and b where only b is "low" gives "Fan: ;
                        // low". An event with no bindings gets just "Fan: ".
                        if (conf.containsKey(key) && conf.get(key).isDisplayCustomized()) {
                            SnmpEventConfiguration c = conf.get(key);
                            String newMsg = c.getHeader() + ": ";
                            if (bindings.containsKey(data.getId())) {
                                HashMap<String, String> eventBindings = bindings.get(data.getId());
                                for (int j = 0; j < c.getSelectedOids().length; j++) {
                                    String value = "";
                                    if (eventBindings.containsKey(c.getSelectedOids()[j])) {
                                        value = eventBindings.get(c.getSelectedOids()[j]);
                                    }
                                    if (j == 0) {
                                        newMsg = newMsg + value;
                                    } else {
                                        newMsg = newMsg + "; " + value;
                                    }
                                }
                            }
                
                            data.setMessage(newMsg);
                        }
                    }
                } finally {
                    lock.readLock().unlock();
                }
            }
        }

        return baseResp;

    }

    /**
     * Passes the ids straight to the database layer; the rule map is not touched.
     */
    public static void handleSnmpEvent(int[] ids) throws ConsoleDbException {
        DatabaseAccess.getInstance().handleSnmpEvent(ids);
    }
    /**
     * Each trap either marks its existing rule disabled with the new disable message, or is stored
     * as a new rule with customized display off, an empty header and no selected OIDs. The lock is
     * held per trap, and the database layer records each trap before the next one. The map is
     * written to the rule file once after the loop. A database exception stops the loop, leaving
     * earlier traps disabled in memory but not written to the file.
     */
    public static void disableSnmpEvent(SnmpEventConfiguration[] events) throws ConsoleDbException {
        for (int i = 0; i < events.length; i++ ) {
            SnmpEventConfiguration c = events[i];
            try {
                lock.writeLock().lock();
                String key = String.format("%s:%d:%d", c.getEnterpriseId(), c.getGenericTrap(), c.getSpecificTrap());
                if (conf.containsKey(key)) {
                    SnmpEventConfiguration cc = conf.get(key);
                    cc.setDisabled(true);
                    cc.setDisableMessage(c.getDisableMessage());
                } else {
                    c.setDisplayCustomized(false);
                    c.setHeader("");
                    c.setSelectedOids(new String[] {});
                    c.setDisabled(true);
                    c.setDisableMessage(c.getDisableMessage());
                    conf.put(key, c);
                }
            } finally {          
                lock.writeLock().unlock();
            } 
            DatabaseAccess.getInstance().disableSnmpEvent(c);
        }
        ObjectMapper mapper = new ObjectMapper();
        try {
            mapper.writeValue(new File(confPath), conf);
        } catch (IOException e) {
            AppLogger.error("fail to write snmp rule: " + e.getMessage());
        }
    }

    /**
     * Builds an Entity with id, name and full path for each id the database reports as having SNMP
     * events. An id whose name lookup throws ConsoleStubException is logged and left out; other
     * exceptions propagate.
     */
    public static ArrayList<Entity> getAllEntitiesWithSNMPAlerts() throws ConsoleDbException {
        ArrayList<Entity> entities = new ArrayList<Entity>();
        ArrayList<Integer> ids = DatabaseAccess.getInstance().getAllEntityIdWithSNMPEvent();

        for (Integer id : ids) {
            try {
                String entityName = DcmStub.getEntityProperty(id, EntityProperty.NAME);
                EntityFullPath entityFullPath = DcModel.getFullPath(id);

                Entity entity = new Entity();
                entity.setId(id);
                entity.setName(entityName);
                entity.setPath(entityFullPath.pathString);
                entities.add(entity);
            } catch (ConsoleStubException e) {
                AppLogger.error("fail to get entity info: " + e.getMessage());
            }
        }
        return entities;
    }
}
