/*
 * Builds SNMPv1 enterprise-specific trap PDUs for events and sends them over UDP to the configured
 * receivers. A single eager instance holds the Snmp session. Before each send, initComm points the
 * shared target at one destination. The PDU is then filled with the agent address, uptime ticks
 * and event bindings. sendTrapToAllDestination walks the tenant receivers, or the global receiver
 * list when the tenant lookup returns null. sendTestTrap sends a single test message, and both run
 * under the instance lock that guards the shared target.
 */
package com.intel.console.server.event;

import com.intel.console.server.bean.event.EventCondition;
import com.intel.console.server.bean.event.EventData;
import com.intel.console.server.bean.event.SnmpTrapRecieverData;
import com.intel.console.server.dataAccess.DataAccess;
import com.intel.console.server.dcModeling.DcModel;
import com.intel.console.server.exception.ConsoleConfigException;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.exception.ConsoleIoException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.infrastructure.resource.ConsoleResource;
import com.intel.console.tenantServer.event.TenantSnmpTrapRecieverManager;
import com.intel.console.server.infrastructure.ConsoleErrorCode;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedList;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDUv1;
import org.snmp4j.Snmp;
import org.snmp4j.TransportMapping;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class EventTrapSender {
	/**
	 * Created in the static initializer, so getInstance never returns null and needs no locking.
	 */
	private static EventTrapSender instance = null;
	/**
	 * Overwritten by every initComm call, so it only applies to the send that follows that call.
	 */
	private Address targetAddress;
	private Snmp snmp;
	private CommunityTarget target;
	
	/**
	 * Enterprise OID set on every trap; the specific trap number below picks the kind of alert.
	 */
	private static final String dcmAlerts            = ".1.3.6.1.4.1.343.2.122.2.2";
	
	/**
	 * Specific trap numbers: getSpecificTrap returns 3 to 6, and 2 is used only for the test trap.
	 */
	private static final int testTrap                         = 0x02;
	private static final int alertPredefinedEvent             = 0x03;
	private static final int alertCustomEvent                 = 0x04;
	private static final int alertNotification                = 0x05;
	private static final int alertNotificationReturnToNormal  = 0x06;
	
	/**
	 * Variable-binding OIDs. sendTrap always adds name, address, path, ID and message. It adds
	 * condition, threshold and current value only for custom and notification traps.
	 */
	private static final String alertEntityName               = ".1.3.6.1.4.1.343.2.122.2.1.1";;
	private static final String alertEntityID                 = ".1.3.6.1.4.1.343.2.122.2.1.2";;
	private static final String alertPredefinedEventType      = ".1.3.6.1.4.1.343.2.122.2.1.3";;
	private static final String alertCustomEventType          = ".1.3.6.1.4.1.343.2.122.2.1.4";;
	private static final String alertCondition                = ".1.3.6.1.4.1.343.2.122.2.1.5";;
	private static final String alertThreshold                = ".1.3.6.1.4.1.343.2.122.2.1.6";;
	private static final String alertCurrentValue             = ".1.3.6.1.4.1.343.2.122.2.1.7";;
	private static final String alertDisplayMessage           = ".1.3.6.1.4.1.343.2.122.2.1.8";;
	private static final String alertEntityAddress            = ".1.3.6.1.4.1.343.2.122.2.1.9";;
	private static final String alertEntityPath               = ".1.3.6.1.4.1.343.2.122.2.1.10";;
	
	static{
		instance = new EventTrapSender();
	}
	
	private EventTrapSender() {        

    }    
	public static EventTrapSender getInstance(){
		return instance;
	}
	

    /**
     * Each call replaces targetAddress and target, and callers build and send straight after
     * it, so both public send methods are synchronized to keep another thread from swapping the
     * target mid-send. The Snmp session and its socket are made once and kept for every trap.
     */
    private void initComm(String hostnameString, int port, String communityString) throws IOException, ConsoleIoException{
        targetAddress = GenericAddress.parse("udp:"+hostnameString+"/"+port);
        if(null == targetAddress){
        	throw new ConsoleIoException(ConsoleResource.getMessage("ec_event_invalid_ip_or_host_name"), ConsoleErrorCode.ERR_EVENT_INVALID_IP_OR_HOST_NAME);
        }
        
        String wildcardAddress = "0.0.0.0";
        InetAddress addr = InetAddress.getByName(wildcardAddress);
        if (snmp == null) {
            // Binding to the wildcard address with port 0 lets the system pick the local interface
            // and a free port for outgoing traps.
            TransportMapping transport = new DefaultUdpTransportMapping(new UdpAddress(addr, 0));
            snmp = new Snmp(transport);
        }

        target = new CommunityTarget();
        target.setAddress(targetAddress);
        target.setRetries(2); 
        target.setTimeout(1500);
        target.setVersion(SnmpConstants.version1);
        // A null or empty community leaves the target's community unset.
        if (communityString != null && communityString.length() != 0){
            target.setCommunity(new OctetString(communityString));
        }
        
    }
    
    public synchronized void sendTrapToAllDestination( EventData data){
    	// A null list means no tenant-specific receivers apply, so the global receivers are used.
    	// An empty list sends nothing and does not fall back.
    	LinkedList<SnmpTrapRecieverData> destinationList = TenantSnmpTrapRecieverManager.getInstance().getTenantTrapDestination(data);
    	if(destinationList==null){
    		destinationList = SnmpTrapRecieverManager.getInstance().getSnmpTrapRecievers();
    	}
    	for(SnmpTrapRecieverData trap : destinationList){
    		// Each destination is tried on its own: a failure is logged and the loop moves on to
    		// the next receiver.
    		try {
				sendTrap(data, trap.getDestination(), trap.getPort(), trap.getCommunity());
			} catch (Exception e) {
				AppLogger.error("Failed to send event to "+trap.getDestination()+":"+trap.getPort()+" exception:", e);
			}
    	}
    	
    }
    
    public synchronized void sendTestTrap( SnmpTrapRecieverData reqData) throws IOException, ConsoleIoException {

		// An unparsable destination throws here before any PDU is built, so the test caller sees
		// the error directly.
		initComm(reqData.getDestination(), reqData.getPort(), reqData.getCommunity());
    	PDUv1 pdu = new PDUv1();
        pdu.setAgentAddress(getAgentAddress(reqData.getDestination()));
        pdu.setTimestamp(getSysUptime());
        pdu.setType(PDUv1.V1TRAP);
        pdu.setGenericTrap(PDUv1.ENTERPRISE_SPECIFIC);
        pdu.setEnterprise(new OID(dcmAlerts));
        pdu.setSpecificTrap(testTrap);
        String desc = "This is test trap";
        // The test trap carries only the display message binding, with specific trap 2.
        pdu.add(new VariableBinding(new OID(alertDisplayMessage), new OctetString(desc)));
        snmp.send(pdu, target);
 
    }

	/**
	 * Returns JVM uptime in hundredths of a second, the SNMPv1 timestamp unit. For example, a JVM
	 * started 5 s ago gives 5000 ms / 10 = 500. A tick count above 4294967295 has that value
	 * subtracted once.
	 */
	private long getSysUptime(){
        RuntimeMXBean tmpBean = ManagementFactory.getRuntimeMXBean();
        long starttime = tmpBean.getStartTime();
        Date nowDate = new Date();
        long nowtime = nowDate.getTime();
        long tick = (nowtime - starttime) / 10;
        long maxUnsignedInt32 = 0xffffffffL;
        return (tick > maxUnsignedInt32) ? (tick - maxUnsignedInt32) : tick ;
    }
    
    private IpAddress getAgentAddress(String remoteIP) throws UnknownHostException{
        IpAddress retAddress = new IpAddress();
        
        String agentIp = null;
        try {
            agentIp = InetAddress.getLocalHost().getHostAddress().toString();
        } catch (UnknownHostException e) {
            AppLogger.info("getAgentAddress: " + e.getMessage());
        }
        if(agentIp == null){
            Enumeration eni = null;
            try {
                eni = NetworkInterface.getNetworkInterfaces();
            } catch (SocketException ex) {
                // A failure to enumerate interfaces surfaces as UnknownHostException, which the
                // send methods already declare.
                throw new UnknownHostException("127.0.0.1");
            }
            while(eni.hasMoreElements()){
                    NetworkInterface ni = (NetworkInterface) eni.nextElement();
                    Enumeration eip = ni.getInetAddresses();
                    while(eip.hasMoreElements()){
                            InetAddress ip = (InetAddress) eip.nextElement();
                            if (!ip.isLoopbackAddress() ){
                                agentIp = ip.getHostAddress().toString();
                            }
                    }
            }
            
        }
        retAddress.setValue(agentIp==null? "127.0.0.1" : agentIp);
        return retAddress;
    }
    
    private void sendTrap(EventData data, String hostname, int port, String communityString) throws IOException, ConsoleIllegalArgumentException, ConsoleStubException, ConsoleConfigException, ConsoleDbException, ConsoleSecurityException, ConsoleIoException {
    	
        // Must run first: it repoints the shared target and creates the Snmp session on the first
        // send.
        initComm(hostname, port, communityString);
        
        PDUv1 pdu = new PDUv1();
        pdu.setAgentAddress(getAgentAddress(hostname));
        pdu.setTimestamp(getSysUptime());
        pdu.setType(PDUv1.V1TRAP);
        pdu.setGenericTrap(PDUv1.ENTERPRISE_SPECIFIC);
        pdu.setEnterprise(new OID(dcmAlerts));
        int trapType = getSpecificTrap(data);
        pdu.setSpecificTrap(trapType);
        pdu.add(new VariableBinding(new OID(alertEntityName), new OctetString(data.getEntityName())));
        // The address and path lookups return an empty string when the entity stub fails, so the
        // trap is still sent without them.
        pdu.add(new VariableBinding(new OID(alertEntityAddress), new OctetString(getEntityAddress(data.getEntityId()))));
        pdu.add(new VariableBinding(new OID(alertEntityPath), new OctetString(getEntityPath(data.getEntityId()))));
        pdu.add(new VariableBinding(new OID(alertEntityID), new Integer32(new Integer(data.getEntityId()))));
        pdu.add(new VariableBinding(new OID(alertDisplayMessage), new OctetString(data.getDescription())));
        // Custom and notification traps carry the origin event type plus one, so type 0 goes out
        // as 1. They also carry the condition code, the threshold and the current value.
        // Predefined traps carry only the origin type plus one.
        if(trapType == alertCustomEvent || trapType == alertNotification || trapType == alertNotificationReturnToNormal){
        	pdu.add(new VariableBinding(new OID(alertCustomEventType), new Integer32(data.getOriginEventType()+1)));
        	pdu.add(new VariableBinding(new OID(alertCondition), new Integer32(getConditionValue(data))));
        	pdu.add(new VariableBinding(new OID(alertThreshold), new Integer32(data.getThreshold())));
        	pdu.add(new VariableBinding(new OID(alertCurrentValue), new Integer32(data.getCurrentValue())));
        }else if(trapType == alertPredefinedEvent){
        	pdu.add(new VariableBinding(new OID(alertPredefinedEventType), new Integer32(data.getOriginEventType()+1)));
        }
        snmp.send(pdu, target);
    }
    
    /**
     * Encodes the condition for the trap: GREATER_THAN becomes 1 and every other condition becomes
     * 2.
     */
    private int getConditionValue(EventData data) throws ConsoleIllegalArgumentException{
    	EventCondition condition = EventCondition.valueOf(data.getCondition());
    	if(condition==EventCondition.GREATER_THAN){
    		
    		return 1;
    	}else{
    		return 2;
    	}
    }
    
    /**
     * Checks in order of precedence. A positive custom event ID wins even if a notification ID is
     * also set. A positive notification ID then picks 6 or 5 by the return-to-normal flag.
     * Anything else is a predefined event (3).
     */
    private int getSpecificTrap(EventData data){
    	if(data.getCustomEventId()>0){
    		return alertCustomEvent; //0x04
    	}else if(data.getNotificationId().intValue()>0){
    		if(data.getReturnToNormal()){
    			return alertNotificationReturnToNormal; //0x06
    		}else{
    			return alertNotification; //0x05
    		}
    	}else{
    		return alertPredefinedEvent; //0x03
    	}
    }
    
    /**
     * Wraps the raw destination into receiver data so this path shares sendTestTrap's locking and
     * PDU layout.
     */
    private void sendTestEvents(String hostname, int port, String communityString) throws IOException, ConsoleIoException{
    	SnmpTrapRecieverData reqData = new SnmpTrapRecieverData();
    	reqData.setCommunity(communityString);
    	reqData.setDestination(hostname);
    	reqData.setPort(port);
    	
    	sendTestTrap(reqData);
    }
    /**
     * For nodes and enclosures, returns the first non-blank address among BMC, SNMP, HTTPS, SSH
     * and in-band. Other entity types, no address, or a stub failure give an empty string. A
     * whitespace-only value counts as blank, but a non-blank value is returned untrimmed.
     */
    private String getEntityAddress(int entityId){
    	try {
			Property[] props = DcmStub.getEntityProperties(entityId);
	    	String type = DcModel.getPropertyValue(EntityProperty.ENTITY_TYPE, props);
	    	if(EntityType.NODE.toString().equalsIgnoreCase(type))
	    	{
	    		// for node type, return the first non-empty of bmc, snmp, https, ssh and inband address
	    		String address = DcModel.getPropertyValue(EntityProperty.BMC_ADDRESS, props);
	   			if(address != null && address.trim().length() != 0)
	   			{
	   				return address;
	   			}
	   			address = DcModel.getPropertyValue(EntityProperty.SNMP_ADDRESS, props);
	   			if(address != null && address.trim().length() != 0)
	   			{
	   				return address;
	   			}
	   			address = DcModel.getPropertyValue(EntityProperty.HTTPS_ADDRESS, props);
	   			if(address != null && address.trim().length() != 0)
	   			{
	   				return address;
	   			}
	   			address = DcModel.getPropertyValue(EntityProperty.SSH_ADDRESS, props);
	   			if(address != null && address.trim().length() != 0)
	   			{
	   				return address;
	   			}
	   			address = DcModel.getPropertyValue(EntityProperty.INBAND_ADDRESS, props);
	   			if(address != null && address.trim().length() != 0)
	   			{
	   				return address;
	   			}
	   			else
	   			{
	   				return "";
	   			}
	    	}
	    	else if(EntityType.ENCLOSURE.toString().equalsIgnoreCase(type))
	    	{
	    		// for chassis type, query address
	  			String address = DcModel.getPropertyValue(EntityProperty.BMC_ADDRESS, props);
	   			if(address != null && address.trim().length() != 0)
	   			{
	   				return address;
	   			}
	   			address = DcModel.getPropertyValue(EntityProperty.SNMP_ADDRESS, props);
	   			if(address != null && address.trim().length() != 0)
	   			{
	   				return address;
	   			}
	   			address = DcModel.getPropertyValue(EntityProperty.HTTPS_ADDRESS, props);
	   			if(address != null && address.trim().length() != 0)
	   			{
	   				return address;
	   			}
	   			address = DcModel.getPropertyValue(EntityProperty.SSH_ADDRESS, props);
	   			if(address != null && address.trim().length() != 0)
	   			{
	   				return address;
	   			}
	   			address = DcModel.getPropertyValue(EntityProperty.INBAND_ADDRESS, props);
	   			if(address != null && address.trim().length() != 0)
	   			{
	   				return address;
	   			}
	   			else
	   			{
	   				return "";
	   			}
	    	}
	    	return "";
		} catch (ConsoleStubException e) {
			AppLogger.warn("getEntityAddress: " + e.getMessage());
			return "";
		}
    }
    
    /**
     * Appends the entity's NAME property to its full path string. A stub failure is logged as a
     * warning and returns an empty string.
     */
    private String getEntityPath(int entityId){
    	try {
	    	Property[] props = DcmStub.getEntityProperties(entityId);
	    	String name = DcModel.getPropertyValue(EntityProperty.NAME, props);
	    	return DataAccess.getFullPath(entityId).pathString + name;
		} catch (ConsoleStubException e) {
			AppLogger.warn("getEntityPath: " + e.getMessage());
			return "";
		}
    }
  
	/**
	 * Sends one test trap to localhost on the standard trap port 162 with community "test", using
	 * a fresh instance rather than the shared one.
	 */
	public static void main(String[] argv) {

		try {
			EventTrapSender util = new EventTrapSender();
	
			util.sendTestEvents("localhost", 162,"test");
      
       
		} catch (Exception e) {
			e.printStackTrace();  
		}       
	}
}
