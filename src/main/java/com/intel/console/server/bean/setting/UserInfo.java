/*
 * Holds a user account record: identity, role and type, password, domain and AD credentials,
 * device limit, source fields and a device-management flag. Its only logic is compareTo, which
 * orders users by numeric id. Getters for name, desc, role and type carry @AntiXSSIt and their
 * setters do not, so anything that annotation triggers attaches to reads only.
 */
package com.intel.console.server.bean.setting;

import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.infrastructure.security.AntiXSSIt;

public class UserInfo extends BaseBean implements Comparable<UserInfo> {
    private static final long serialVersionUID = 5802363836912735723L;
    /**
     * Starts at -1 instead of 0, so a new instance whose id was never set compares below any user
     * with a non-negative id.
     */
    private int id = -1;
    private String name;
    private String desc;
    private String role;
    private int type;
    private String pwd;
    private String domain;
    private int accountType;
    private String sid;
    private String adUser;
    private String adPsw;
    private int deviceNumberLimit; // number of devices allowed to be added
    private int sourceType;
    private String sourceSub;
    private boolean enableDeviceMgmt;


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * The annotation sits on the getter, so the stored value itself is kept exactly as the setter
     * received it.
     */
    @AntiXSSIt
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @AntiXSSIt
    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    @AntiXSSIt
    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    /**
     * This is the only annotated getter that returns an int and not a String.
     */
    @AntiXSSIt
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Returned as stored, with no annotation, unlike the name, desc and role getters.
     */
    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public int getAccountType() {
        return accountType;
    }

    public void setAccountType(int accountType) {
        this.accountType = accountType;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public String getAdUser() {
        return adUser;
    }

    public void setAdUser(String adUser) {
        this.adUser = adUser;
    }

    public String getAdPsw() {
        return adPsw;
    }

    public void setAdPsw(String adPsw) {
        this.adPsw = adPsw;
    }

    public int getDeviceNumberLimit() {
        return deviceNumberLimit;
    }

    public void setDeviceNumberLimit(int deviceNumberLimit) {
        this.deviceNumberLimit = deviceNumberLimit;
    }

    public int getSourceType() {
        return sourceType;
    }

    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    public String getSourceSub() {
        return sourceSub;
    }

    public void setSourceSub(String sourceSub) {
        this.sourceSub = sourceSub;
    }

    /**
     * Orders by id alone; other fields play no part, so two users with the same id compare as 0.
     * Integer.compare is used in place of subtraction, which could overflow at the int limits. For
     * example, id -1 against 5 gives -1. Any instance compares greater than null, returning 1.
     */
    @Override
    public int compareTo(UserInfo o) {
        if (o == null) {
            return 1;
        } else {
            return Integer.compare(id, o.getId());
        }
    }

    public boolean isEnableDeviceMgmt() {
        return enableDeviceMgmt;
    }

    public void setEnableDeviceMgmt(boolean enableDeviceMgmt) {
        this.enableDeviceMgmt = enableDeviceMgmt;
    }
}
