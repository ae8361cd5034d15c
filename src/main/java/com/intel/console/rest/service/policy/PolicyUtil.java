/*
 * Translates between the REST PolicyInfo and the server PolicyData. On the REST side the type is a
 * display name, hours are "HH:mm" strings, date-times are ISO-8601 strings and priorities are
 * names; on the server side the type is an enum name, hours are minutes since midnight, times are
 * Date objects and priorities are integers. The one-argument convertPolicyInfo builds data for
 * creation, the two-argument form overlays non-null request fields on stored data for update, and
 * convertPolicyData converts back. The services call validateAdd or validateUpdate before
 * converting, so parseMinutes only receives strings that have already been checked.
 */
package com.intel.console.rest.service.policy;

import com.intel.console.rest.Infrastructure.ErrorCode;
import com.intel.console.rest.Infrastructure.RestException;
import com.intel.console.rest.model.PolicyInfo;
import com.intel.console.rest.model.PolicyPriority;
import com.intel.console.server.bean.policyControl.IntegerProperty;
import com.intel.console.server.bean.policyControl.PolicyData;
import com.intel.dcm.api.constants.PolicyType;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class PolicyUtil {

    public static final String CUSTOM_POLICY = "Custom Power Policy";

    public static final String MIN_POLICY = "Minimum Power Policy";

    /**
     * Only the shape is checked, not the ranges: "99:99" matches and parses to 99*60+99 = 6039
     * minutes.
     */
    public static final String HOUR_FORMAT = "[0-9]{2}:[0-9]{2}";

    /**
     * Day names are matched case-sensitively, so only these upper-case spellings pass validation.
     */
    public static final HashSet<String> allDays = new HashSet<>();
    /**
     * Maps priority names to the integers stored on the server, 1 to 4. getPriorityString does the
     * reverse lookup, and names must match exactly.
     */
    public static final Hashtable<String, Integer> allPriorities = new Hashtable<>();

    static {
        allDays.addAll(Arrays.asList("SUNDAY", "MONDAY", "TUESDAY", "WEDNESDAY", "THURSDAY", "FRIDAY", "SATURDAY"));
        allPriorities.put("Low", 1);
        allPriorities.put("Medium", 2);
        allPriorities.put("High", 3);
        allPriorities.put("Critical", 4);
    }

    /**
     * Used for creation. Id, state, target, reserve budget and threshold are copied only when
     * non-null, leaving PolicyData's defaults otherwise. Days and name are copied even when null,
     * and absent hours become -1 through parseMinutes.
     */
    public static PolicyData convertPolicyInfo(PolicyInfo policyInfo) {
        PolicyData ret = new PolicyData();

        if (policyInfo.getPolicyId() != null) {
            ret.setPolicyId(policyInfo.getPolicyId());
        }
        if (policyInfo.getEnabled() != null) {
            ret.setState(policyInfo.getEnabled() ? 1 : 0);
        }

        ret.setDays(policyInfo.getDays());
        ret.setEndHour(parseMinutes(policyInfo.getEndHour()));
        ret.setEndTime(parseDateTime(policyInfo.getEndTime()));
        if (policyInfo.getTargetId() != null) {
            ret.setEntityId(policyInfo.getTargetId());
        }

        ret.setName(policyInfo.getName());
        if (policyInfo.getReserveBudget() != null) {
            ret.setReserveBudget(policyInfo.getReserveBudget());
        }
        ret.setStartHour(parseMinutes(policyInfo.getStartHour()));
        ret.setStartTime(parseDateTime(policyInfo.getStartTime()));
        if (policyInfo.getThreshold() != null) {
            ret.setThreshold(policyInfo.getThreshold());
        }

        if (policyInfo.getPolicyType() != null) {
            // Any type that does not match the custom name, ignoring case, becomes MIN_PWR;
            // validation has already limited it to the two known names.
            ret.setType(CUSTOM_POLICY.equalsIgnoreCase(policyInfo.getPolicyType()) ? PolicyType.CUSTOM_PWR_LIMIT.name()
                                                                                   : PolicyType.MIN_PWR.name());
        }

        if (policyInfo.getPriorities() != null) {
            // Each priority name becomes its integer, for example child 7 with "High" becomes
            // IntegerProperty(7, 3).
            ret.setInfo(Arrays
                    .stream(policyInfo.getPriorities())
                    .map(p -> new IntegerProperty(p.getChildId(), allPriorities.get(p.getPriority())))
                    .collect(Collectors.toList())
                    .toArray(new IntegerProperty[0]));
        }
        return ret;
    }

    /**
     * Used for update. Each field takes the request value when it is non-null and the stored value
     * otherwise, so a partial request changes only the fields it names. The policy id always comes
     * from the request.
     */
    public static PolicyData convertPolicyInfo(PolicyInfo policyInfo, PolicyData oldPolicyData) {
        PolicyData ret = new PolicyData();

        ret.setPolicyId(policyInfo.getPolicyId());

        if (policyInfo.getEnabled() != null) {
            ret.setState(policyInfo.getEnabled() ? 1 : 0);
        } else {
            ret.setState(oldPolicyData.getState());
        }

        if (policyInfo.getDays() != null) {
            ret.setDays(policyInfo.getDays());
        } else {
            ret.setDays(oldPolicyData.getDays());
        }

        if (policyInfo.getEndHour() != null) {
            ret.setEndHour(parseMinutes(policyInfo.getEndHour()));
        } else {
            ret.setEndHour(oldPolicyData.getEndHour());
        }

        if (policyInfo.getEndTime() != null) {
            ret.setEndTime(parseDateTime(policyInfo.getEndTime()));
        } else {
            ret.setEndTime(oldPolicyData.getEndTime());
        }

        if (policyInfo.getTargetId() != null) {
            ret.setEntityId(policyInfo.getTargetId());
        } else {
            ret.setEntityId(oldPolicyData.getEntityId());
        }

        if (policyInfo.getName() != null) {
            ret.setName(policyInfo.getName());
        } else {
            ret.setName(oldPolicyData.getName());
        }

        if (policyInfo.getReserveBudget() != null) {
            ret.setReserveBudget(policyInfo.getReserveBudget());
        } else {
            ret.setReserveBudget(oldPolicyData.getReserveBudget());
        }

        if (policyInfo.getStartHour() != null) {
            ret.setStartHour(parseMinutes(policyInfo.getStartHour()));
        } else {
            ret.setStartHour(oldPolicyData.getStartHour());
        }

        if (policyInfo.getStartTime() != null) {
            ret.setStartTime(parseDateTime(policyInfo.getStartTime()));
        } else {
            ret.setStartTime(oldPolicyData.getStartTime());
        }

        if (policyInfo.getThreshold() != null) {
            ret.setThreshold(policyInfo.getThreshold());
        } else {
            ret.setThreshold(oldPolicyData.getThreshold());
        }

        if (policyInfo.getPolicyType() != null) {
            ret.setType(CUSTOM_POLICY.equalsIgnoreCase(policyInfo.getPolicyType()) ? PolicyType.CUSTOM_PWR_LIMIT.name()
                                                                                   : PolicyType.MIN_PWR.name());
        } else {
            ret.setType(oldPolicyData.getType());
        }

        if (policyInfo.getPriorities() != null) {
            ret.setInfo(Arrays
                    .stream(policyInfo.getPriorities())
                    .map(p -> new IntegerProperty(p.getChildId(), allPriorities.get(p.getPriority())))
                    .collect(Collectors.toList())
                    .toArray(new IntegerProperty[0]));
        } else {
            ret.setInfo(oldPolicyData.getInfo());
        }
        return ret;
    }

    /**
     * State 1 reads as enabled and isActive 1 as active; any other value reads as false. Negative
     * hour minutes come back as null, and any type other than CUSTOM_PWR_LIMIT is shown as the
     * minimum-power name.
     */
    public static PolicyInfo convertPolicyData(PolicyData policyData) {
        PolicyInfo ret = new PolicyInfo();

        ret.setEnabled(policyData.getState() == 1);
        ret.setDays(policyData.getDays());
        ret.setEndHour(generateHourString(policyData.getEndHour()));
        ret.setTargetId(policyData.getEntityId());

        ret.setPolicyId(policyData.getPolicyId());
        ret.setName(policyData.getName());
        ret.setReserveBudget(policyData.getReserveBudget());
        ret.setStartHour(generateHourString(policyData.getStartHour()));
        ret.setThreshold(policyData.getThreshold());
        ret.setActive(policyData.getIsActive() == 1);
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe. It
        // writes the offset of the JVM's default time zone.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
        if (policyData.getEndTime() != null) {
            ret.setEndTime(df.format(policyData.getEndTime()));
        }
        if (policyData.getStartTime() != null) {
            ret.setStartTime(df.format(policyData.getStartTime()));
        }
        ret.setPolicyType(PolicyType.CUSTOM_PWR_LIMIT.name().equalsIgnoreCase(policyData.getType()) ? CUSTOM_POLICY : MIN_POLICY);

        if (policyData.getInfo() != null) {
            ret.setPriorities(Arrays
                    .stream(policyData.getInfo())
                    .map(p -> new PolicyPriority(p.getId(), getPriorityString(p.getValue())))
                    .collect(Collectors.toList())
                    .toArray(new PolicyPriority[0]));
        }

        return ret;
    }

    /**
     * Runs the shared checks first, then requires name, type and target. For the custom type,
     * threshold must be positive and reserve budget must lie between 0 and threshold: threshold
     * 200 with reserve 250 is rejected, while reserve 200 passes.
     */
    public static void validateAdd(PolicyInfo policyInfo) throws RestException {
        validateBasicInfo(policyInfo);
        if (policyInfo.getName() == null) {
            throw new RestException(ErrorCode.NAME_IS_REQUIRED);
        }
        if (policyInfo.getPolicyType() == null) {
            throw new RestException(ErrorCode.POLICY_TYPE_IS_REQUIRED);
        }
        if (policyInfo.getTargetId() == null) {
            throw new RestException(ErrorCode.TARGET_NOT_EXISTED);
        }

        if (CUSTOM_POLICY.equalsIgnoreCase(policyInfo.getPolicyType())) {
            if (policyInfo.getThreshold() == null || policyInfo.getThreshold() <= 0) {
                throw new RestException(ErrorCode.INVALID_THRESHOLD);
            }
            if (policyInfo.getReserveBudget() == null || policyInfo.getReserveBudget() < 0
                || policyInfo.getReserveBudget() > policyInfo.getThreshold()) {
                throw new RestException(ErrorCode.INVALID_RESERVE_BUDGET);
            }
        }
    }

    /**
     * Any non-null type or target is rejected, even if it equals the stored value, because the
     * update merge would otherwise overwrite it.
     */
    public static void validateUpdate(PolicyInfo policyInfo) throws RestException {
        validateBasicInfo(policyInfo);

        // Policy type and TargetId should not change
        if (policyInfo.getPolicyType() != null) {
            throw new RestException(ErrorCode.POLICY_TYPE_IS_NOT_UPDATEABLE);
        }
        if (policyInfo.getTargetId() != null) {
            throw new RestException(ErrorCode.TARGET_ID_IS_NOT_UPDATEABLE);
        }

    }

    /**
     * Each field is checked only when present, so add and update can share these rules and update
     * requests can stay partial.
     */
    private static void validateBasicInfo(PolicyInfo policyInfo) throws RestException {
        if (policyInfo.getName() != null && policyInfo.getName().trim().length() == 0) {
            throw new RestException(ErrorCode.INVALID_NAME);
        }
        if (policyInfo.getTargetId() != null && policyInfo.getTargetId() <= 0) {
            throw new RestException(ErrorCode.TARGET_NOT_EXISTED);
        }

        String policyType = policyInfo.getPolicyType();
        if (policyType != null && !CUSTOM_POLICY.equalsIgnoreCase(policyType) && !MIN_POLICY.equalsIgnoreCase(policyType)) {
            throw new RestException(ErrorCode.INVALID_POLICY_TYPE);
        }

        // A date-time in the wrong format throws INVALID_PARAMETER from parseDateTime before any
        // comparison runs.
        Date startTime = parseDateTime(policyInfo.getStartTime());
        Date endTime = parseDateTime(policyInfo.getEndTime());
        Date now = new Date();

        if (endTime != null) {
            // The end time must be strictly later than the moment of validation; an end equal to
            // now is rejected.
            if (!endTime.after(now)) {
                throw new RestException(ErrorCode.END_TIME_IS_NOT_AFTER_NOW);
            }
        }

        if (startTime != null && endTime != null) {
            // The start must be strictly before the end; no rule requires the start itself to be
            // in the future.
            if (!startTime.before(endTime)) {
                throw new RestException(ErrorCode.START_TIME_BEFORE_END_TIME);
            }
        }

        // -1 marks an absent hour, matching what parseMinutes returns for null.
        int startMinutes = -1;
        String startHour = policyInfo.getStartHour();
        if (startHour != null) {
            if (!Pattern.compile(HOUR_FORMAT).matcher(startHour).matches()) {
                throw new RestException(ErrorCode.INVALID_PARAMETER);
            }
            startMinutes = parseMinutes(startHour);
        }

        int endMinutes = -1;
        String endHour = policyInfo.getEndHour();
        if (endHour != null) {
            if (!Pattern.compile(HOUR_FORMAT).matcher(endHour).matches()) {
                throw new RestException(ErrorCode.INVALID_PARAMETER);
            }
            endMinutes = parseMinutes(endHour);
        }

        // Hours cannot wrap midnight: 22:00 to 06:00 gives 1320 >= 360 and is rejected, and equal
        // hours are rejected too.
        if (startMinutes != -1 && endMinutes != -1 && startMinutes >= endMinutes) {
            throw new RestException(ErrorCode.START_HOUR_BEFORE_END_HOUR);
        }

        // Exactly one of the two hours present is an error; both or neither pass.
        if ((startMinutes != -1 && endMinutes == -1) || (startMinutes == -1 && endMinutes != -1)) {
            throw new RestException(ErrorCode.START_HOUR_END_HOUR_SHOULD_BE_TOGETHER);
        }

        // validate days
        if (policyInfo.getDays() != null) {
            for (String day : policyInfo.getDays()) {
                // Matching is exact, so "Monday" is rejected and only "MONDAY" passes.
                if (!allDays.contains(day)) {
                    throw new RestException(ErrorCode.INVALID_DAYS);
                }
            }
        }

        // validate priorities
        PolicyPriority[] priorities = policyInfo.getPriorities();
        if (priorities != null) {
            for (PolicyPriority priority : priorities) {
                // Every priority entry needs a positive child id.
                if (priority.getChildId() == null || priority.getChildId() <= 0) {
                    throw new RestException(ErrorCode.TARGET_NOT_EXISTED);
                }
                // The priority name must be one of the four keys in allPriorities, spelled
                // exactly.
                if (allPriorities.get(priority.getPriority()) == null) {
                    throw new RestException(ErrorCode.INVALID_PRIORITY);
                }
            }
        }
    }

    /**
     * Parse time String from format (HH:mm) to minute integer
     *
     * @param hourString Format (HH:mm)
     * @return minutes
     */
    public static int parseMinutes(String hourString) {
        // Returns -1 for null, or for input that does not split into exactly two colon-separated
        // parts; "07:30" gives 7*60+30 = 450. Non-numeric parts would throw NumberFormatException,
        // which the HOUR_FORMAT check in validation prevents.
        if (hourString == null) {
            return -1;
        }
        String[] parts = hourString.split(":");

        if (parts == null || parts.length != 2) {
            return -1;
        }
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }

    /**
     * Accepts ISO-8601 text with an offset, such as "2030-01-01T08:00:00+08:00" or a trailing "Z".
     * Null gives null, and text that cannot be parsed becomes INVALID_PARAMETER.
     */
    private static Date parseDateTime(String dateTime) {
        if (dateTime != null) {
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
            try {
                return df.parse(dateTime);
            } catch (ParseException e) {
                throw new RestException(ErrorCode.INVALID_PARAMETER);
            }
        } else {
            return null;
        }
    }

    /**
     * Generate HH:mm representation of minutes
     */
    private static String generateHourString(int minutes) {
        // Negative minutes, such as the -1 meaning no hour, map back to null. Otherwise both parts
        // are zero-padded: 545 gives "09:05".
        if (minutes < 0) {
            return null;
        }
        int hour = minutes / 60;
        int minute = minutes % 60;

        return (hour < 10 ? "0" : "") + hour + ":" + (minute < 10 ? "0" : "") + minute;
    }

    /**
     * Linear search over the four entries. The Integer value is unboxed before ==, so the
     * comparison is by value, and a value with no entry gives null.
     */
    private static String getPriorityString(int priority) {
        for (Map.Entry<String, Integer> entry : allPriorities.entrySet()) {
            if (entry.getValue() == priority) {
                return entry.getKey();
            }
        }
        return null;
    }
}
