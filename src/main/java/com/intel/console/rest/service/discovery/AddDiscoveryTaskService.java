/*
 * Validates and normalizes a discovery request, then turns it into a DiscoveryTaskInfo and submits
 * it to the DiscoveryManager singleton. addDiscoveryTask calls validateAdd first. validateAdd
 * rejects bad protocol types, IPv4 ranges, masks and vendors with RestException codes. It also
 * rewrites the task's protocol property list in place into a per-protocol shape, with defaults
 * filled in. The per-protocol helpers share a map from upper-cased property name to list index,
 * built once in validateAdd, so they can only run after that map exists. The IP helpers parse
 * dotted quads by hand and compare range ends as unsigned 32-bit numbers held in longs.
 */
package com.intel.console.rest.service.discovery;

import com.intel.console.rest.Infrastructure.AAInterceptor;
import com.intel.console.rest.Infrastructure.ErrorCode;
import com.intel.console.rest.Infrastructure.RestException;
import com.intel.console.rest.model.AddedDeviceDetails;
import com.intel.console.rest.model.DiscoveryTask;
import com.intel.console.server.bean.PropertyBean;
import com.intel.console.server.bean.dcModel.DiscoveryTaskInfo;
import com.intel.console.server.dcModeling.DiscoveryManager;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.infrastructure.ActionLogger;
import com.intel.dcm.intf.plugin.helpers.Vendor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Service to add discovery task
 */
@Service
public class AddDiscoveryTaskService
{
    /**
     * add discovery task by console server api
     *
     * @param task
     * @return back discovery task info included taskId
     */
    public DiscoveryTask addDiscoveryTask(DiscoveryTask task)
    {
        // Must run first. Besides rejecting bad input, it canonicalizes the protocol type,
        // upper-cases property names and guarantees protocolInfo is non-null, which the toArray
        // call below relies on.
        validateAdd(task);

        // One timestamp is reused for the create date, specific time and start date, so all three
        // match exactly.
        Date newDate = new Date();
        task.setCreateDate(newDate);

        if (task.getDescription() == null)
        {
            task.setDescription("");
        }

        // generate new task to submit
        task.setDiscoveredCount(0);
        task.setProgress(0);
        task.setTimeElapsed(0L);

        DiscoveryTaskInfo taskInfo = new DiscoveryTaskInfo();
        taskInfo.setProtocolType(task.getProtocolType());
        taskInfo.setStartIp(task.getStartIP());
        taskInfo.setEndIp(task.getEndIP());
        if (task.getSubnetMask() == null || task.getSubnetMask().length() == 0)
        {
            taskInfo.setNetMask("255.255.255.0");
        }
        else
        {
            taskInfo.setNetMask(task.getSubnetMask());
        }
        taskInfo.setNote(task.getDescription());
        taskInfo.setCreate_date(newDate);

        // update schedule information
        taskInfo.setSpecificTime(newDate);
        taskInfo.setStartDate(newDate);
        taskInfo.setScheduleType(0);

        // add protocol information
        taskInfo.setProtocolInfo(task.getProtocolInfo().toArray(new PropertyBean[0]));

        // validate device identity (default is true)
        if (task.getAuthenticateEntity() == null)
        {
            taskInfo.setValidateDeviceIdentity(true);
        }
        else
        {
            taskInfo.setValidateDeviceIdentity(task.getAuthenticateEntity());
        }

        if (task.getVendor() != null)
        {
            // The same Vendor.valueOf lookup on the same string already succeeded in validateAdd.
            taskInfo.setVendor(Vendor.valueOf(task.getVendor()));
        }

        // submitTask to DiscoveryManager
        int taskId = -1;
        try
        {
            // submitTask assigns the id. The -1 initial value is never returned, because either
            // checked failure becomes a RestException.
            taskId = DiscoveryManager.getInstance().submitTask(taskInfo);
            // Logging happens only after a successful submit, so a failed submit leaves no action
            // log entry.
            ActionLogger.logDiscoveryTask(AAInterceptor.getCurrentUserName(), "add discovery task",
                    taskId, taskInfo.getStartIp(), taskInfo.getEndIp(), taskInfo.getProtocolType());
        }
        catch (ConsoleDbException | ConsoleSecurityException e)
        {
            // Database and security failures are both reported as a generic INTERNAL_ERROR, and
            // the cause is not attached.
            throw new RestException(ErrorCode.INTERNAL_ERROR);
        }

        // The request object itself is returned as the response. It gains the id and empty
        // added-device arrays, and its protocol properties are set to null so they are not sent
        // back.
        task.setTaskId(taskId);
        task.setAddedDevices(new Integer[0]);
        task.setAddedDeviceDetails(new AddedDeviceDetails[0]);
        task.setProtocolInfo(null);
        return task;
    }

    /**
     * Checks fields in a fixed order and throws on the first failure: protocol, start IP, end IP,
     * mask, protocol properties, vendor. A request with several problems therefore reports only
     * the earliest one. It also mutates the task: canonical protocol spelling, trimmed upper-cased
     * property names, and a rebuilt property list for protocols that have a dedicated helper.
     */
    public void validateAdd(DiscoveryTask task)
    {
        // check protocol type
        if (task.getProtocolType() == null || task.getProtocolType().length() == 0)
        {
            throw new RestException(ErrorCode.PROTOCOL_IS_REQUIRED);
        }
        boolean findProtocalType = false;
        // There is no break, so every entry is compared. On a match the task takes the list's
        // stored spelling, so input such as " ipmi " ends up in the canonical case.
        for (String protocolName : DiscoveryConst.PROTOCOL_TYPES)
        {
            if (protocolName.equalsIgnoreCase(task.getProtocolType().trim()))
            {
                task.setProtocolType(protocolName);
                findProtocalType = true;
            }
        }
        if (!findProtocalType)
        {
            throw new RestException(ErrorCode.INVALID_PROTOCOL);
        }

        // check start ip
        if (task.getStartIP() == null || task.getStartIP().length() == 0)
        {
            throw new RestException(ErrorCode.START_IP_IS_REQUIRED);
        }
        else if (!isValidInet4Address(task.getStartIP()))
        {
            throw new RestException(ErrorCode.INVALID_START_IP);
        }
        // check end ip
        if (task.getEndIP() == null || task.getEndIP().length() == 0)
        {
            throw new RestException(ErrorCode.END_IP_IS_REQUIRED);
        }
        else if (!isValidInet4Address(task.getEndIP())
                || !isStartAddressBeforeEndAddress(task.getStartIP(), task.getEndIP()))
        {
            // The end must be numerically at or after the start. Equal addresses are accepted,
            // which gives a one-address range.
            throw new RestException(ErrorCode.INVALID_END_IP);
        }

        // check subnet mask
        if (task.getSubnetMask() != null)
        {
            // The mask must first be a well-formed dotted quad; the short-circuit matters because
            // isValidNetMask parses each group with no guards of its own.
            if (!isValidInet4Address(task.getSubnetMask()) || !isValidNetMask(task.getSubnetMask()))
            {
                throw new RestException(ErrorCode.INVALID_SUBNET_MASK);
            }
        }

        //check property
        HashMap<String, Integer> properties = new HashMap<>();

        // Normalizing null to an empty list lets the loop below and the helpers index into it
        // without null checks. The helpers then fill each expected property with a default.
        if (task.getProtocolInfo() == null)
        {
            task.setProtocolInfo(new ArrayList<>());
        }

        // Builds the name-to-index lookup. If two properties share a name after trimming and
        // upper-casing, e.g. "user" and " USER ", put keeps the later index, so the later value
        // wins.
        for (int i = 0; i < task.getProtocolInfo().size(); i ++)
        {
            String upperName = task.getProtocolInfo().get(i).getName().trim().toUpperCase();
            task.getProtocolInfo().get(i).setName(upperName);
            properties.put(upperName, i);
        }

        // check protocol info for IPMI
        if ("IPMI".equalsIgnoreCase(task.getProtocolType()))
        {
            // The type already holds the canonical spelling. A type that matches none of these
            // branches keeps its property list unfiltered, apart from the name normalization
            // above.
            validateIPMIInfo(task, properties);
        }

        // check protocol info for SNMPv1v2c
        else if ("SNMPv1v2c".equalsIgnoreCase(task.getProtocolType()))
        {
            validateSNMPv1v2cInfo(task, properties);
        }

        // check protocol info for SNMPv3
        else if ("SNMPv3".equalsIgnoreCase(task.getProtocolType()))
        {
            validateSNMPv3Info(task, properties);
        }

        // check protocol info for WS_MAN and HTTPS
        else if ("WS_MAN".equalsIgnoreCase(task.getProtocolType())
                || "HTTPS".equalsIgnoreCase(task.getProtocolType()))
        {
            // WS_MAN and HTTPS share one helper, which differs only in the property names it
            // emits.
            validateWSMANandHTTPSInfo(task, properties);
        }

        // check protocol info for SSH
        else if ("SSH".equalsIgnoreCase(task.getProtocolType()))
        {
            validateSSHInfo(task, properties);
        }

        // check protocol info for INBAND_PROTOCOL
        else if ("INBAND_PROTOCOL".equalsIgnoreCase(task.getProtocolType()))
        {
            validateInBandInfo(task, properties);
        }

        // check vendor
        if (task.getVendor() != null)
        {
            // An empty vendor is rejected directly. Any exception from Vendor.valueOf on another
            // name is mapped to the same error code.
            if (task.getVendor().isEmpty())
            {
                throw new RestException(ErrorCode.INVALID_VENDORS);
            }
            else
            {
                try
                {
                    Vendor.valueOf(task.getVendor());
                }
                catch (Exception e)
                {
                    throw new RestException(ErrorCode.INVALID_VENDORS);
                }
            }
        }
    }

    /**
     * Rebuilds the list to exactly the names in IPMI_INFOS, in that order. Supplied entries are
     * reused as they are, absent ones become empty-valued properties, and extra properties are
     * dropped.
     */
    private void validateIPMIInfo(DiscoveryTask task, HashMap<String, Integer> properties)
    {
        List<PropertyBean> filtered = new ArrayList<>();

        for (String item : DiscoveryConst.IPMI_INFOS)
        {
            if (!properties.containsKey(item))
            {
                filtered.add(new PropertyBean(item, ""));
                continue;
            }
            filtered.add(task.getProtocolInfo().get(properties.get(item)));
        }

        task.setProtocolInfo(filtered);
    }

    /**
     * Same pattern with a single name. The result always holds exactly one SNMP_COMMUNITY_STRING
     * entry, blank if it was not supplied.
     */
    private void validateSNMPv1v2cInfo(DiscoveryTask task, HashMap<String, Integer> properties)
    {
        List<PropertyBean> filtered = new ArrayList<>();
        if (!properties.containsKey("SNMP_COMMUNITY_STRING"))
        {
            filtered.add(new PropertyBean("SNMP_COMMUNITY_STRING", ""));
        }
        else
        {
            filtered.add(task.getProtocolInfo().get(properties.get("SNMP_COMMUNITY_STRING")));
        }
        task.setProtocolInfo(filtered);
    }

    /**
     * Emits SNMPv3_INFOS in order, then appends the authentication and encryption protocol entries
     * last. Those two are optional and get defaults when absent. When given, they are upper-cased
     * and translated through lookup maps in DiscoveryConst, and an unknown value fails the whole
     * request.
     */
    private void validateSNMPv3Info(DiscoveryTask task, HashMap<String, Integer> properties)
    {
        List<PropertyBean> filtered = new ArrayList<>();

        for (String item : DiscoveryConst.SNMPv3_INFOS)
        {
            if (!properties.containsKey(item))
            {
                filtered.add(new PropertyBean(item, ""));
                continue;
            }
            filtered.add(task.getProtocolInfo().get(properties.get(item)));
        }

        // check optional SNMP authentication protocol with default HMAC192-SHA256
        String SNMP_AUTHENTICATION_PROTOCOL = "SNMP_AUTHENTICATION_PROTOCOL";
        if (!properties.containsKey(SNMP_AUTHENTICATION_PROTOCOL))
        {
            filtered.add(new PropertyBean(SNMP_AUTHENTICATION_PROTOCOL, "HMAC192-SHA256"));
        }
        else
        {
            // The upper-cased value is written back before the lookup, so the map key and the
            // stored value agree. The entry then holds the map's translated value, not the user's
            // text.
            String currentAuth = task.getProtocolInfo().get(properties.get(SNMP_AUTHENTICATION_PROTOCOL)).getValue()
                    .toUpperCase();
            task.getProtocolInfo().get(properties.get(SNMP_AUTHENTICATION_PROTOCOL)).setValue(currentAuth);
            if (DiscoveryConst.SNMP_AUTHENTICATION_PROTOCOLs.containsKey(currentAuth))
            {
                String val = task.getProtocolInfo().get(properties.get(SNMP_AUTHENTICATION_PROTOCOL)).getValue();
                task.getProtocolInfo().get(properties.get(SNMP_AUTHENTICATION_PROTOCOL))
                        .setValue(DiscoveryConst.SNMP_AUTHENTICATION_PROTOCOLs.get(val));

                filtered.add(task.getProtocolInfo().get(properties.get(SNMP_AUTHENTICATION_PROTOCOL)));
            }
            else
            {
                throw new RestException(ErrorCode.INVALID_SNMP_AUTHENTICATION_PROTOCOL);
            }
        }

        // check optional SNMP encryption protocol with default AES128
        String SNMP_ENCRYPTION_PROTOCOL = "SNMP_ENCRYPTION_PROTOCOL";
        if (!properties.containsKey(SNMP_ENCRYPTION_PROTOCOL))
        {
            filtered.add(new PropertyBean(SNMP_ENCRYPTION_PROTOCOL, "AES128"));
        }
        else
        {
            // Same translation as for authentication, with its own map and error code.
            String currentEncryption = task.getProtocolInfo().get(properties.get(SNMP_ENCRYPTION_PROTOCOL)).getValue()
                    .toUpperCase();
            task.getProtocolInfo().get(properties.get(SNMP_ENCRYPTION_PROTOCOL)).setValue(currentEncryption);
            if (DiscoveryConst.SNMP_ENCRYPTION_PROTOCOLs.containsKey(currentEncryption))
            {
                String val = task.getProtocolInfo().get(properties.get(SNMP_ENCRYPTION_PROTOCOL)).getValue();
                task.getProtocolInfo().get(properties.get(SNMP_ENCRYPTION_PROTOCOL))
                        .setValue(DiscoveryConst.SNMP_ENCRYPTION_PROTOCOLs.get(val));

                filtered.add(task.getProtocolInfo().get(properties.get(SNMP_ENCRYPTION_PROTOCOL)));
            }
            else
            {
                throw new RestException(ErrorCode.INVALID_SNMP_ENCRYPTION_PROTOCOL);
            }
        }

        task.setProtocolInfo(filtered);
    }

    /**
     * Puts HTTPS_PORT first (default "443"), then one entry per WSMANorHTTPS_INFOS name. For
     * HTTPS, each name is swapped for the entry at the same index in WSMANorHTTPS_LEGACYINFOS, so
     * the two lists must stay aligned in length and order. Unlike the other helpers, entries here
     * are new PropertyBean objects that carry only the value.
     */
    private void validateWSMANandHTTPSInfo(DiscoveryTask task, HashMap<String, Integer> properties)
    {
        List<PropertyBean> filtered = new ArrayList<>();

        // check optional port information with default 443
        String HTTPS_PORT = "HTTPS_PORT";
        if (!properties.containsKey(HTTPS_PORT))
        {
            filtered.add(new PropertyBean(HTTPS_PORT, "443"));
        }
        else
        {
            String port = task.getProtocolInfo().get(properties.get(HTTPS_PORT)).getValue();
            Integer portNum = -1;
            try
            {
                // A non-numeric port such as "abc" fails here. A numeric port must also lie in
                // 1..65535, so "0" and "70000" are rejected with the same code.
                portNum = Integer.valueOf(port);
            }
            catch (NumberFormatException e)
            {
                throw new RestException(ErrorCode.INVALID_HTTPS_PORT);
            }
            if (portNum <= 0 || portNum > 65535)
            {
                throw new RestException(ErrorCode.INVALID_HTTPS_PORT);
            }
            filtered.add(task.getProtocolInfo().get(properties.get(HTTPS_PORT)));
        }

        for (String item : DiscoveryConst.WSMANorHTTPS_INFOS)
        {
            int pos = DiscoveryConst.WSMANorHTTPS_INFOS.indexOf(item);
            if (!properties.containsKey(item))
            {
                if ("HTTPS".equalsIgnoreCase(task.getProtocolType()))
                {
                    filtered.add(new PropertyBean(DiscoveryConst.WSMANorHTTPS_LEGACYINFOS.get(pos), ""));
                }
                else
                {
                    filtered.add(new PropertyBean(item, ""));
                }
                continue;
            }
            String value = task.getProtocolInfo().get(properties.get(item)).getValue();
            if ("HTTPS".equalsIgnoreCase(task.getProtocolType()))
            {
                filtered.add(new PropertyBean(DiscoveryConst.WSMANorHTTPS_LEGACYINFOS.get(pos), value));
            }
            else
            {
                filtered.add(new PropertyBean(item, value));
            }
        }
        task.setProtocolInfo(filtered);
    }

    /**
     * SSH variant. SSH_PORT comes first (default "22") and is validated like the HTTPS port.
     * SSH_INFOS follow in order, with blanks for absent names, and extras are dropped.
     */
    private void validateSSHInfo(DiscoveryTask task, HashMap<String, Integer> properties)
    {
        List<PropertyBean> filtered = new ArrayList<>();
        // check optional port information with default 22
        String SSH_PORT = "SSH_PORT";
        if (!properties.containsKey(SSH_PORT))
        {
            filtered.add(new PropertyBean(SSH_PORT, "22"));
        }
        else
        {
            String port = task.getProtocolInfo().get(properties.get(SSH_PORT)).getValue();
            Integer portNum = -1;
            try
            {
                portNum = Integer.valueOf(port);
            }
            catch (NumberFormatException e)
            {
                throw new RestException(ErrorCode.INVALID_SSH_PORT);
            }
            if (portNum <= 0 || portNum > 65535)
            {
                throw new RestException(ErrorCode.INVALID_SSH_PORT);
            }
            filtered.add(task.getProtocolInfo().get(properties.get(SSH_PORT)));
        }

        for (String item : DiscoveryConst.SSH_INFOS)
        {
            if (!properties.containsKey(item))
            {
                filtered.add(new PropertyBean(item, ""));
                continue;
            }
            filtered.add(task.getProtocolInfo().get(properties.get(item)));
        }

        task.setProtocolInfo(filtered);
    }

    /**
     * In-band variant of the SSH helper, using INBAND_SSH_PORT, INBAND_INFOS and its own port
     * error code.
     */
    private void validateInBandInfo(DiscoveryTask task, HashMap<String, Integer> properties)
    {
        List<PropertyBean> filtered = new ArrayList<>();

        // check optional port information with default 22
        String INBAND_SSH_PORT = "INBAND_SSH_PORT";
        if (!properties.containsKey(INBAND_SSH_PORT))
        {
            filtered.add(new PropertyBean(INBAND_SSH_PORT, "22"));
        }
        else
        {
            String port = task.getProtocolInfo().get(properties.get(INBAND_SSH_PORT)).getValue();
            Integer portNum = -1;
            try
            {
                portNum = Integer.valueOf(port);
            }
            catch (NumberFormatException e)
            {
                throw new RestException(ErrorCode.INVALID_INBAND_SSH_PORT);
            }
            if (portNum <= 0 || portNum > 65535)
            {
                throw new RestException(ErrorCode.INVALID_INBAND_SSH_PORT);
            }
            filtered.add(task.getProtocolInfo().get(properties.get(INBAND_SSH_PORT)));
        }

        for (String item : DiscoveryConst.INBAND_INFOS)
        {
            if (!properties.containsKey(item))
            {
                filtered.add(new PropertyBean(item, ""));
                continue;
            }
            filtered.add(task.getProtocolInfo().get(properties.get(item)));
        }

        task.setProtocolInfo(filtered);
    }

    // only works for IPv4
    private boolean isValidInet4Address(String ip)
    {
        // split drops trailing empty strings, so "1.2.3." yields three groups and fails the count
        // check.
        String[] groups = ip.split("\\.");
        if (groups.length != 4)
        {
            return false;
        }
        try
        {
            return Arrays.stream(groups).filter(s -> (s.length() <= 1 || !s.startsWith("0")))
                    .map(Integer::parseInt).filter(i -> (i >= 0 && i <= 255)).count() == 4;
        }
        catch (NumberFormatException e)
        {
            return false;
        }
    }

    /**
     * check subnet mask is valid or not
     *
     * @param mask
     * @return boolean value indicates whether mask is valid
     */
    // only works for IPv4
    private boolean isValidNetMask(String mask)
    {
        // Relies on the caller having checked the mask as a dotted quad, so each group converts to
        // at most 8 binary digits.
        String[] groups = mask.split("\\.");

        String maskStr = "";
        for (String group : groups)
        {
            String binary = Integer.toBinaryString(Integer.valueOf(group));
            while (binary.length() < 8)
            {
                binary = "0" + binary;
            }
            maskStr += binary;
        }

        // check mask is no longer than 32 bits
        if (maskStr.length() > 32)
        {
            return false;
        }

        // check the ones are contiguous from the left and the last bit is zero
        int lastOnePos = maskStr.lastIndexOf("1");
        if (lastOnePos == maskStr.length() - 1)
        {
            return false;
        }
        String subStr = maskStr.substring(0, lastOnePos);

        if (subStr.indexOf("0") != -1)
        {
            return false;
        }

        return true;
    }

    /**
     * check start address is before end address or not
     *
     * @param startIp
     * @param endIp
     * @return boolean value indicates whether start address is before end address or not
     */
    private boolean isStartAddressBeforeEndAddress(String startIp, String endIp)
    {
        long startIpNum = convertIPToNum(startIp);
        long endIpNum = convertIPToNum(endIp);

        if (endIpNum < startIpNum)
        {
            return false;
        }
        return true;
    }

    /**
     * convert IP to long type for comparing
     *
     * @param ip
     * @return long type of IP
     */
    private long convertIPToNum(String ip)
    {
        String[] IpArray = ip.split("\\.");

        long ret = Integer.parseInt(IpArray[3]) + ((long) Integer.parseInt(IpArray[2])<<8) + ((long) Integer.parseInt(IpArray[1])<<16) +
                ((long) Integer.parseInt(IpArray[0])<<24);

        return ret;
    }
}
