/*
 * Holds one owner's email grouping settings: whether grouping is on, the grouping mode, how long a
 * group collects events, and a repeat interval. toString reports the interval after EmailUtil
 * converts it.
 */
package com.intel.console.server.event.emailGroup;

public class EmailGroupConfig {
    int id = -1;
    int ownerId = EmailUtil.defualtOwnerId;
    boolean enabled = false;
    /**
     * Stores an EmailGroupBy constant name such as "Event_Type", not its numeric code.
     */
    String groupBy = EmailGroupBy.Event_Type.name();
    /**
     * Seconds; EmailGroupHandler multiplies by 1000 before comparing with clock times, so the
     * default 300 becomes 300000 ms.
     */
    long groupWait = 5 * 60;// 5 minutes
    /**
     * The raw value carries no unit here; EmailUtil.getRepeatInterval derives the milliseconds
     * used by EmailSilenceHandler and printed by toString.
     */
    long repeatInterval = 24;

    public EmailGroupConfig() {
    }

    @Override
    public String toString() {
        long tmp = EmailUtil.getRepeatInterval(this);
        return "EmailGroupConfig [id=" + id + ", ownerId=" + ownerId + ", enabled=" + enabled + ", groupBy=" + groupBy
                + ", groupWait=" + groupWait + "s, repeatInterval=" + tmp + "ms]";
    }

    public int getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(int ownerId) {
        this.ownerId = ownerId;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getGroupBy() {
        return groupBy;
    }

    public void setGroupBy(String groupBy) {
        this.groupBy = groupBy;
    }

    public long getGroupWait() {
        return groupWait;
    }

    public void setGroupWait(long groupWait) {
        this.groupWait = groupWait;
    }

    public long getRepeatInterval() {
        return repeatInterval;
    }

    public void setRepeatInterval(long repeatInterval) {
        this.repeatInterval = repeatInterval;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
