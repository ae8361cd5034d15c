/*
 * Maps the console's numeric condition codes to enum constants, to the SDK's ConditionOperator and
 * to localized display text. GREATER_THAN is 1 and LESS_THAN is 2. Every conversion that meets an
 * unknown code or operator throws ConsoleIllegalArgumentException with the localized
 * "event_illegal_condition" message.
 */
package com.intel.console.server.bean.event;

import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.infrastructure.resource.ConsoleResource;
import com.intel.console.server.infrastructure.ConsoleErrorCode;
import com.intel.dcm.api.constants.ConditionOperator;

public enum EventCondition
{
    GREATER_THAN(1), LESS_THAN(2);

    /**
     * Holds the numeric code: 1 for GREATER_THAN and 2 for LESS_THAN, each set by the int
     * constructor.
     */
    private int value = -1;

    private EventCondition()
    {
    }

    private EventCondition(int value)
    {
        this.value = value;
    }

    /**
     * Overloads the built-in valueOf(String) with a lookup by code using a linear scan of
     * values(). For example, 2 returns LESS_THAN, and 0 or 3 throws.
     */
    public static EventCondition valueOf(int typeID) throws ConsoleIllegalArgumentException
    {
        for (EventCondition type : EventCondition.values())
        {
            if (type.value == typeID)
            {
                return type;
            }
        }

        throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("event_illegal_condition"), ConsoleErrorCode.ERR_EVENT_UI_ILLEGAL_CONDITION);
    }

    /**
     * Same scan as valueOf(int), but returns false instead of throwing.
     */
    public static boolean isValid(int typeID)
    {

        for (EventCondition type : EventCondition.values())
        {
            if (type.value == typeID)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Maps only GREATER_THAN and LESS_THAN; any other operator, including null, throws.
     */
    public static int convertFromSDK(ConditionOperator conditionOperator) throws ConsoleIllegalArgumentException {
        if (conditionOperator == ConditionOperator.GREATER_THAN) {
            return EventCondition.GREATER_THAN.value;
        }else if (conditionOperator == ConditionOperator.LESS_THAN) {
            return EventCondition.LESS_THAN.value;
        } else {
            throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("event_illegal_condition"), ConsoleErrorCode.ERR_EVENT_UI_ILLEGAL_CONDITION);
        }
    }

    /**
     * An unknown code throws inside valueOf before the branches run, so the final else is reached
     * only for a constant not handled above.
     */
    public static ConditionOperator convertToSDK(int typeID) throws ConsoleIllegalArgumentException
    {
        EventCondition condition = valueOf( typeID );
        if( condition == EventCondition.GREATER_THAN ) {
            return ConditionOperator.GREATER_THAN;
        } else if( condition == EventCondition.LESS_THAN ) {
            return ConditionOperator.LESS_THAN;
        } else {
            throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("event_illegal_condition"), ConsoleErrorCode.ERR_EVENT_UI_ILLEGAL_CONDITION);
        }
    }

    public int getValue()
    {
        return value;
    }

    public void setValue(int value)
    {
        this.value = value;
    }

    /**
     * Looks up the label through ConsoleResource with keys "event_condition_greater" and
     * "event_condition_less".
     */
    public String getDisplayString() throws ConsoleIllegalArgumentException
    {
        if( this == GREATER_THAN )
            return ConsoleResource.getMessage("event_condition_greater");
        else if( this == LESS_THAN )
            return ConsoleResource.getMessage("event_condition_less");
        else
            throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("event_illegal_condition"), ConsoleErrorCode.ERR_EVENT_UI_ILLEGAL_CONDITION);
    }
}
