/*
 * Holds fixed settings for device discovery: default subnet mask, ports and SNMP protocol choices,
 * tables that map SNMP protocol names to a second label, and groups of field names for each
 * protocol type. Every member is a static constant that the class fills when it loads, so nothing
 * needs to be called first.
 */
package com.intel.console.rest.service.discovery;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class DiscoveryConst {
    public static final String DEFAULT_SUBMASK = "255.255.255.0";
    /**
     * The two defaults are keys of the two maps below, so looking either default up returns a
     * label rather than null.
     */
    public static final String DEFAULT_SNMP_AUTHENTICATION_PROTOCOL = "HMAC192-SHA256";
    public static final String DEFALUT_SNMP_ENCRYPTION_PROTOCOL = "AES128";
    public static final String DEFAULT_HTTPS_PORT = "443";
    public static final String DEFAULT_SSH_PORT = "22";
    /**
     * 65535 is the largest number a 16-bit TCP or UDP port can hold.
     */
    public static final int DEFAULT_PORT_MAX_NUM = 65535;

    /**
     * Keys are names such as "HMAC192-SHA256" and values are labels such as "AuthHMAC192SHA256". A
     * name that is not a key looks up as null.
     */
    public static final HashMap<String, String> SNMP_AUTHENTICATION_PROTOCOLs = new HashMap<String, String>();
    static {
        SNMP_AUTHENTICATION_PROTOCOLs.put("MD5", "AuthMD5");
        SNMP_AUTHENTICATION_PROTOCOLs.put("SHA1", "AuthSHA1");
        SNMP_AUTHENTICATION_PROTOCOLs.put("HMAC128-SHA224", "AuthHMAC128SHA224");
        SNMP_AUTHENTICATION_PROTOCOLs.put("HMAC192-SHA256", "AuthHMAC192SHA256");
        SNMP_AUTHENTICATION_PROTOCOLs.put("HMAC256-SHA384", "AuthHMAC256SHA384");
        SNMP_AUTHENTICATION_PROTOCOLs.put("HMAC384-SHA512", "AuthHMAC384SHA512");
    }

    public static final HashMap<String, String> SNMP_ENCRYPTION_PROTOCOLs = new HashMap<String, String>();
    static {
        SNMP_ENCRYPTION_PROTOCOLs.put("DES", "PrivDES");
        SNMP_ENCRYPTION_PROTOCOLs.put("3DES", "Priv3DES");
        SNMP_ENCRYPTION_PROTOCOLs.put("AES128", "PrivAES128");
        SNMP_ENCRYPTION_PROTOCOLs.put("AES192", "PrivAES192");
        SNMP_ENCRYPTION_PROTOCOLs.put("AES256", "PrivAES256");
    }
    
    /**
     * Each list groups the field names for one protocol. The lists come from Arrays.asList, so
     * they have a fixed size and add or remove throws.
     */
    public static final List<String> IPMI_INFOS = Arrays.asList("BMC_USER", "BMC_PASSWORD", "BMC_KEY");
    /**
     * SNMPv1v2c has only one field, so this is a single String rather than a list.
     */
    public static final String SNMPv1v2c_INFOS = "SNMP_COMMUNITY_STRING";
    public static final List<String> SNMPv3_INFOS   = Arrays.asList("SNMP_USER", "SNMP_AUTHENTICATION_PASSWORD", "SNMP_ENCRYPTION_PASSWORD");
    public static final List<String> WSMANorHTTPS_INFOS = Arrays.asList("HTTP_BASIC_USER","HTTP_BASIC_PASSWORD");
    public static final List<String> WSMANorHTTPS_LEGACYINFOS = Arrays.asList("UCS_USER","UCS_PASSWORD");
    public static final List<String> SSH_INFOS = Arrays.asList("SSH_USER","SSH_PASSWORD");
    public static final List<String> INBAND_INFOS = Arrays.asList("INBAND_USERNAME", "INBAND_PASSWORD");
    /**
     * Holds seven protocol names in a fixed order.
     */
    public static final List<String> PROTOCOL_TYPES = Arrays.asList("IPMI", "SNMPv1v2c", "SNMPv3", "WS_MAN", "HTTPS", "SSH", "INBAND_PROTOCOL");
}
