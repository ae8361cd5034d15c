/*
 * Carries the parameters for one diagnostic run against a device address. It holds the kind of
 * diagnosis to perform and whether the credentials saved for the entity should be used in place of
 * the ones given here. It also holds separate settings groups for HTTPS, IPMI and SNMP. The class
 * has only plain accessors and does no validation. Any field a caller never sets keeps its
 * declared initializer, or else the Java default of 0, false or null.
 */
package com.intel.console.server.bean.diagnosis;

import com.intel.console.server.bean.BaseBean;

public class DiagnoseRequest extends BaseBean
{
    private static final long serialVersionUID = 5084282748541941888L;

    /**
     * No initializer, so this stays 0 until setDiagnosticId is called.
     */
    private int diagnosticId;
    private DiagnoseType diagnoseType;
    private String address;
    /**
     * Starts false, so the request relies on the credential fields it carries unless a caller
     * switches this on.
     */
    private boolean useSavedCredentials = false;
    /**
     * Starts at -1 rather than the int default of 0, so a request whose setEntityId is never
     * called still holds -1.
     */
    private int entityId = -1;
    /**
     * Boxed Integer, so unlike the two int ids above it is null until set.
     */
    private Integer taskId;

    /**
     * HTTPS settings: username and password are null until set, the port defaults to 443, and the
     * run defaults to 4 requests with a total timeout value of 500. The timeout unit is not fixed
     * by this class.
     */
    private String                                       httpsUsername;
    private String                                       httpsPassword;
    /**
     * Any int is accepted here, so the port range is not checked before the value reaches whatever
     * performs the request.
     */
    private int                                          httpsPort = 443;
    /**
     * Defaults to 4; zero or negative counts are not rejected by the setter.
     */
    private int                                          numberOfRequests = 4;
    private int                                          totalTimeout = 500;

    /**
     * IPMI credentials stay null until set, unlike the IPMI cipher suite field below, which has a
     * default.
     */
    private String ipmiUsername;
    private String ipmiPassword;
    /**
     * Held as the String "3" rather than an int, so the value is passed around as text.
     */
    private String ipmiCipherSuiteId = "3";

    /**
     * SNMP settings start with version "SNMPv1v2c" and community "public". The user-based fields
     * (username, algorithm, auth and encryption passwords) stay null until set.
     */
    private String                                       snmpVersion = "SNMPv1v2c";
    private String                                       snmpCommunity = "public";
    private String                                       snmpUsername;
    private String                                       snmpAlgorithm;
    private String                                       snmpAuthPassword;
    private String                                       snmpEncrPassword;
    /**
     * No default; stays null until setSnmpOid is called.
     */
    private String snmpOid;

    public int getDiagnosticId()
    {
        return diagnosticId;
    }

    public void setDiagnosticId ( int diagnosticId )
    {
        this.diagnosticId = diagnosticId;
    }

    public DiagnoseType getDiagnoseType()
    {
        return diagnoseType;
    }

    public void setDiagnoseType ( DiagnoseType diagnoseType )
    {
        this.diagnoseType = diagnoseType;
    }

    public String getAddress()
    {
        return address;
    }

    public void setAddress ( String address )
    {
        this.address = address;
    }

    /**
     * Boolean getter named with an "is" prefix, so bean tooling sees the property as
     * useSavedCredentials.
     */
    public boolean isUseSavedCredentials()
    {
        return useSavedCredentials;
    }

    public void setUseSavedCredentials ( boolean useSavedCredentials )
    {
        this.useSavedCredentials = useSavedCredentials;
    }

    public int getEntityId()
    {
        return entityId;
    }

    public void setEntityId ( int entityId )
    {
        this.entityId = entityId;
    }

    public Integer getTaskId()
    {
        return taskId;
    }

    public void setTaskId ( Integer taskId )
    {
        this.taskId = taskId;
    }

    public String getHttpsUsername()
    {
        return httpsUsername;
    }

    public void setHttpsUsername ( String httpsUsername )
    {
        this.httpsUsername = httpsUsername;
    }

    public String getHttpsPassword()
    {
        return httpsPassword;
    }

    public void setHttpsPassword ( String httpsPassword )
    {
        this.httpsPassword = httpsPassword;
    }

    public int getHttpsPort()
    {
        return httpsPort;
    }

    public void setHttpsPort ( int httpsPort )
    {
        this.httpsPort = httpsPort;
    }

    public int getNumberOfRequests()
    {
        return numberOfRequests;
    }

    public void setNumberOfRequests ( int numberOfRequests )
    {
        this.numberOfRequests = numberOfRequests;
    }

    public int getTotalTimeout()
    {
        return totalTimeout;
    }

    public void setTotalTimeout ( int totalTimeout )
    {
        this.totalTimeout = totalTimeout;
    }

    public String getSnmpVersion()
    {
        return snmpVersion;
    }

    public void setSnmpVersion ( String snmpVersion )
    {
        this.snmpVersion = snmpVersion;
    }

    public String getSnmpCommunity()
    {
        return snmpCommunity;
    }

    public void setSnmpCommunity ( String snmpCommunity )
    {
        this.snmpCommunity = snmpCommunity;
    }

    public String getSnmpUsername()
    {
        return snmpUsername;
    }

    public void setSnmpUsername ( String snmpUsername )
    {
        this.snmpUsername = snmpUsername;
    }

    public String getSnmpAlgorithm()
    {
        return snmpAlgorithm;
    }

    public void setSnmpAlgorithm ( String snmpAlgorithm )
    {
        this.snmpAlgorithm = snmpAlgorithm;
    }

    public String getSnmpAuthPassword()
    {
        return snmpAuthPassword;
    }

    public void setSnmpAuthPassword ( String snmpAuthPassword )
    {
        this.snmpAuthPassword = snmpAuthPassword;
    }

    public String getSnmpEncrPassword()
    {
        return snmpEncrPassword;
    }

    public void setSnmpEncrPassword ( String snmpEncrPassword )
    {
        this.snmpEncrPassword = snmpEncrPassword;
    }

    public String getSnmpOid()
    {
        return snmpOid;
    }

    public void setSnmpOid ( String snmpOid )
    {
        this.snmpOid = snmpOid;
    }

    public String getIpmiUsername()
    {
        return ipmiUsername;
    }

    public void setIpmiUsername ( String ipmiUsername )
    {
        this.ipmiUsername = ipmiUsername;
    }

    public String getIpmiPassword()
    {
        return ipmiPassword;
    }

    public void setIpmiPassword ( String ipmiPassword )
    {
        this.ipmiPassword = ipmiPassword;
    }

    public String getIpmiCipherSuiteId()
    {
        return ipmiCipherSuiteId;
    }

    public void setIpmiCipherSuiteId ( String ipmiCipherSuiteId )
    {
        this.ipmiCipherSuiteId = ipmiCipherSuiteId;
    }
}
