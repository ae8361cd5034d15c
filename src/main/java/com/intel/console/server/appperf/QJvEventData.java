/*
 * Turns one event-data record from the remote service into a bean with its timestamp and a
 * readable sentence. The sentence is built from the event's comparison operator, threshold and
 * measured value.
 */
package com.intel.console.server.appperf;

import com.intel.console.server.bean.BaseBean;
import com.intel.dcm.jonesview.server.rmi.helper.JvEventData;

import java.util.Date;

public class QJvEventData extends BaseBean {

    private static final long serialVersionUID = 5815804594324407642L;
    private Date timestamp;
    private String description;

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public QJvEventData(JvEventData eData) {
        this.timestamp = eData.getTimestamp();
        String condition = null;
        // Maps the four comparison operators to words. Any other operator leaves condition null,
        // and %s then prints the text null in the sentence.
        switch (eData.getEvent().getOperator()) {
        case GT:
            condition = "greater than";
            break;
        case GE:
            condition = "greater than or equal to";
            break;
        case LT:
            condition = "less than";
            break;
        case LE:
            condition = "less than or equal to";
            break;
        default:
            break;
        }
        // For example, value 120 with operator GT and threshold 100 gives "The value 120 is
        // greater than the threshold 100".
        this.description = String.format("The value %d is %s the threshold %d", eData.getValue(), condition, eData.getEvent()
                .getThreshold());
    }
}
