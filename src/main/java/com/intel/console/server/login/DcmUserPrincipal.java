/*
 * Carries an authenticated user's name, a list of integer user ids, an account type and optional
 * source type and source sub-value as a java.security.Principal. The constructors copy the given
 * ids into the class's own list, so later changes to the caller's list do not reach the principal.
 * Every id accessor locks on that list, so reads and removals from different threads do not
 * interleave. getId reports the first id, or 0 when none remain.
 */
package com.intel.console.server.login;

import java.security.Principal;
import java.util.LinkedList;
import java.util.List;

/**
 * Class DcmUserPrincipal implements java.security.Principal.
 */
public class DcmUserPrincipal implements Principal {

    private String name;
    /**
     * Ids are kept in insertion order, which is why getId can treat the first element as the
     * primary id.
     */
    private final List<Integer> ids = new LinkedList<>();
    private int accountType;

    private int sourceType;

    private String sourceSub;

    /**
     * This constructor leaves sourceType at 0 and sourceSub null; a null ids argument yields an
     * empty id list.
     */
    public DcmUserPrincipal(String n, List<Integer> ids, int accountType) {
        this.name = n;
        if (ids != null) {
            this.ids.addAll(ids);
        }
        this.accountType = accountType;
    }

    public DcmUserPrincipal(String n, List<Integer> ids, int accountType, int sourceType, String sourceSub) {
        this.name = n;
        if (ids != null) {
            this.ids.addAll(ids);
        }
        this.accountType = accountType;
        this.sourceType = sourceType;
        this.sourceSub = sourceSub;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The Integer parameter makes this call List.remove(Object), removing the matching id value
     * rather than the element at that index.
     */
    protected boolean removeUserId(Integer userId) {
        synchronized (ids) {
            return ids.remove(userId);
        }
    }

    /**
     * With ids [7, 9] this returns 7; after both are removed it returns 0.
     */
    public int getId() {
        synchronized (ids) {
            if (!ids.isEmpty()) {
                return ids.get(0);
            } else {
                return 0;
            }
        }
    }

    /**
     * @param userId user id
     * @return check if this princiapl has given user id
     */
    protected boolean hasUserId(int userId) {
        synchronized (ids) {
            return ids.contains(userId);
        }
    }

    protected boolean hasEmptyUserIds() {
        synchronized (ids) {
            return ids.isEmpty();
        }
    }

    public int getAccountType() {
        return accountType;
    }

    public void setAccountType(int accountType) {
        this.accountType = accountType;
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
}
