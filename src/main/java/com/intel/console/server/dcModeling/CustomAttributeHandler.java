/*
 * Keeps a process-wide cache of custom attribute definitions fetched through DcmStub, and sends
 * every add, rename and removal through it. Reads go through enumerateCustomAttributes, which
 * loads the full list, built-in attributes included, once and filters it on demand. Each
 * successful change re-fetches the whole list so the cache matches the stub. Changes are first
 * checked against this cache: names must be unique ignoring case and must not clash with reserved
 * property or import-header names, and only non-built-in ids can be renamed or removed. Public
 * methods are synchronized on the class, so the private checks run under the same lock.
 */
package com.intel.console.server.dcModeling;

import com.intel.console.server.excelimport.ExcelImporter;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.infrastructure.resource.ConsoleResource;
import com.intel.console.server.infrastructure.ConsoleErrorCode;
import com.intel.dcm.api.constants.CustomAttributeType;
import com.intel.dcm.api.helpers.CustomAttributeDef;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

public class CustomAttributeHandler {
    /**
     * Full list including built-in attributes; null until the first read, then replaced after each
     * successful add, update or remove.
     */
    private static CustomAttributeDef[] allCustomAttributeCache = null;
    /**
     * Lower-cased names of the EntityProperty and ExcelImporter.TABLE_HEADER constants, built
     * lazily by the first name check that finds no duplicate.
     */
    private static Set<String> reservedNames = null;
    /**
     * -1 means not yet looked up; once found, the id stays cached for the life of the process.
     */
    private static int vendorEmailAttrId = -1;
    private static int warrantyExpireAttrId = -1;

    /**
     * With includeBuildIn true the cached array itself is returned, so callers share it; with
     * false a new array holding only user-defined attributes is built on each call.
     */
    public synchronized static CustomAttributeDef[] enumerateCustomAttributes(boolean includeBuildIn) throws ConsoleStubException {
        if (allCustomAttributeCache == null) {
            allCustomAttributeCache = DcmStub.enumerateCustomAttributes(true);
        }
        if (includeBuildIn) {
            return allCustomAttributeCache;
        } else {
            return Arrays.stream(allCustomAttributeCache)
                    .filter(attr -> !attr.isBuildIn())
                    .toArray(CustomAttributeDef[]::new);
        }
    }

    /**
     * Keys each definition by its id; two definitions with the same id would make Collectors.toMap
     * throw IllegalStateException. A null array gives an empty map.
     */
    public synchronized static Map<Integer, CustomAttributeDef> getCustomAttributesMap(boolean includeBuildIn) throws ConsoleStubException {
        CustomAttributeDef[] defs = enumerateCustomAttributes(includeBuildIn);
        if (defs == null) {
            return new HashMap<>();
        } else {
            return Arrays.stream(defs).collect(Collectors.toMap(CustomAttributeDef::getId, Function.identity()));
        }
    }

    public synchronized static void addCustomAttribute(String name, CustomAttributeType type) throws ConsoleStubException, ConsoleIllegalArgumentException {
        // -1 excludes no attribute, so the new name is compared against every existing one.
        checkDuplicateCustomAttribute(-1, name);
        DcmStub.addCustomAttribute(name, type);
        allCustomAttributeCache = DcmStub.enumerateCustomAttributes(true);
    }

    public synchronized static void updateCustomAttribute(int id, String name) throws ConsoleStubException, ConsoleIllegalArgumentException {
        // Rejects built-in and unknown ids before the name check, so built-in attributes cannot be
        // renamed.
        checkCustomAttributeIdForUpdate(id);
        // Passing the attribute's own id lets a rename change only letter case, e.g. id 5 "Rack
        // Owner" to "rack owner", without matching itself.
        checkDuplicateCustomAttribute(id, name);
        DcmStub.updateCustomAttribute(id, name);
        allCustomAttributeCache = DcmStub.enumerateCustomAttributes(true);
    }

    public synchronized static void removeCustomAttribute(int[] ids) throws ConsoleStubException {
        // Unknown and built-in ids are dropped silently rather than reported.
        int[] idsToRemove = getExistedCustomAttributeIdsForRemove(ids);
        // When nothing is left to remove, the stub is not called and the cache is kept as it is.
        if (idsToRemove.length > 0) {
            DcmStub.removeCustomAttribute(idsToRemove);
            allCustomAttributeCache = DcmStub.enumerateCustomAttributes(true);
        }
    }

    public synchronized static int getVendorEmailAttrId() throws ConsoleStubException {
        // Looks for the built-in attribute named exactly "Vendor Email"; zero or several matches
        // throw and leave the id at -1, so the next call looks again.
        if (vendorEmailAttrId == -1) {
            CustomAttributeDef[] allAttributes = enumerateCustomAttributes(true);
            CustomAttributeDef[] vendorEmailCandiate = Arrays.stream(allAttributes).filter(attr -> attr.isBuildIn()
                    && "Vendor Email".equals(attr.getName()))
                    .toArray(CustomAttributeDef[]::new);
            if (vendorEmailCandiate.length != 1) {
                throw new ConsoleStubException("fail to find the Vendor Email attribute");
            }
            vendorEmailAttrId = vendorEmailCandiate[0].getId();

        }
        return vendorEmailAttrId;
    }

    public synchronized static int getWarrantyExpireAttrId() throws ConsoleStubException {
        // Same lookup as for the vendor email id, keyed on the built-in name "Warranty
        // Expiration".
        if (warrantyExpireAttrId == -1) {
            CustomAttributeDef[] allAttributes = enumerateCustomAttributes(true);
            CustomAttributeDef[] warrantyExpireCandidate = Arrays.stream(allAttributes).filter(attr -> attr.isBuildIn()
                    && "Warranty Expiration".equals(attr.getName()))
                    .toArray(CustomAttributeDef[]::new);
            if (warrantyExpireCandidate.length != 1) {
                throw new ConsoleStubException("fail to find the Warranty Expiration attribute");
            }
            warrantyExpireAttrId = warrantyExpireCandidate[0].getId();
        }
        return warrantyExpireAttrId;
    }

    /**
     * Built-in and user attributes both count as duplicates; the message key and error code tell
     * which kind clashed. Only synchronized methods call this, so the cache and reservedNames are
     * read under the class lock.
     */
    private static void checkDuplicateCustomAttribute(int id, String name) throws ConsoleStubException, ConsoleIllegalArgumentException {
        CustomAttributeDef[] allAttributes = enumerateCustomAttributes(true);
        CustomAttributeDef duplicate = Arrays.stream(allAttributes).filter(attr -> attr.getId() != id)
                .filter(attr -> attr.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
        if (duplicate != null) {
            throw new ConsoleIllegalArgumentException(String.format(ConsoleResource.getMessage(duplicate.isBuildIn() ? "CUSTOM_ATTR_ERROR_1" : "CUSTOM_ATTR_ERROR_2"), duplicate.getName()),
                    ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE, duplicate.isBuildIn() ? ConsoleErrorCode.ERR_DUP_BUILT_IN_ATTRIBUTE : ConsoleErrorCode.ERR_DUP_CUSTOM_ATTRIBUTE);
        } else if (reservedNames == null) {
            // Getting past the duplicate throw is the only way here, so reservedNames is set by
            // the time the check below reads it.
            reservedNames = Arrays.stream(EntityProperty.values()).map(Enum::name).map(p -> p.toLowerCase(Locale.US)).collect(Collectors.toSet());
            reservedNames.addAll(Arrays.stream(ExcelImporter.TABLE_HEADER.values()).map(Enum::name).map(p -> p.toLowerCase(Locale.US)).collect(Collectors.toSet()));
        }

        // Lower-casing with Locale.US matches the stored form, so a name like "BMC_Password"
        // clashes with EntityProperty.BMC_PASSWORD stored as "bmc_password".
        if (reservedNames.contains(name.toLowerCase(Locale.US))) {
            throw new ConsoleIllegalArgumentException(String.format(ConsoleResource.getMessage("CUSTOM_ATTR_ERROR_4"), name),
                    ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE, ConsoleErrorCode.ERR_UNKNOWN);
        }
    }

    private static void checkCustomAttributeIdForUpdate(int id) throws ConsoleIllegalArgumentException, ConsoleStubException {
        // Looks only at user-defined attributes, so a built-in id fails the same way as an id that
        // does not exist.
        CustomAttributeDef[] userAttributes = enumerateCustomAttributes(false);
        boolean found = Arrays.stream(userAttributes).anyMatch(attr -> attr.getId() == id);
        if (!found) {
            throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("CUSTOM_ATTR_ERROR_3"),
                    ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE, ConsoleErrorCode.ERR_UNKNOWN);
        }
    }

    private static int[] getExistedCustomAttributeIdsForRemove(int[] ids) throws ConsoleStubException {
        CustomAttributeDef[] userAttributes = enumerateCustomAttributes(false);
        Set<Integer> userAttributeSet = Arrays.stream(userAttributes).map(CustomAttributeDef::getId).collect(Collectors.toSet());
        // Keeps input order and repeats; for ids {3, 3, 99} with user ids {3} the result is {3,
        // 3}.
        return Arrays.stream(ids).filter(id -> userAttributeSet.contains(id)).toArray();
    }

    /**
     * Linear scan of the full list, built-in attributes included; returns null when no id matches.
     */
    public synchronized static CustomAttributeDef getCustomAttributeById(int id) throws ConsoleStubException {
        for (CustomAttributeDef item : enumerateCustomAttributes(true)) {
            if (item.getId() == id) {
                return item;
            }
        }
        return null;
    }

    /**
     * The name match ignores case and returns the first hit in list order, or null.
     */
    public synchronized static CustomAttributeDef getCustomAttributeByName(String name) throws ConsoleStubException {
        for (CustomAttributeDef item : enumerateCustomAttributes(true)) {
            if (item.getName().equalsIgnoreCase(name)) {
                return item;
            }
        }
        return null;
    }
}
