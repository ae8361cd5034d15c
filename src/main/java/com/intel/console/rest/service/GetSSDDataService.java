/*
 * Serves SSD SMART data as REST model objects in two ways. getSSDSmartData checks that the id is a
 * device, reads real-time SMART records through DcmStub and copies each record and its attribute
 * array into SSDSmartData. It turns stub failures into either a not-supported or a
 * communication-failed error. getUnhealthySSDs reads the latest unhealthy SMART rows from the
 * SmartMonitorManager singleton, where each row carries one attribute, and groups rows for the
 * same drive on the same device into one UnhealthySSD with a list of attributes.
 */
package com.intel.console.rest.service;

import com.intel.console.rest.Infrastructure.ErrorCode;
import com.intel.console.rest.Infrastructure.RestException;
import com.intel.console.rest.model.SSDSmartData;
import com.intel.console.rest.model.UnhealthySSD;
import com.intel.console.rest.service.device.DeviceUtil;
import com.intel.console.server.dcModeling.SmartMonitorManager;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.serverComponentFaults.UnhealthySSDData;
import com.intel.dcm.api.exceptions.DcmErrorCode;
import com.intel.dcm.api.helpers.RealTimeSmartData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class GetSSDDataService {

    public List<SSDSmartData> getSSDSmartData(Integer id) {
        DeviceUtil.validateIsDevice(id);
        List<SSDSmartData> ret = new ArrayList<SSDSmartData>();
        RealTimeSmartData[] realTimeSmartDatas = null;
        try {
            realTimeSmartDatas = DcmStub.getRealTimeSmartData(id);
        } catch (ConsoleStubException e) {
            // Only the upper 16 bits of the SDK code are compared, against the OR of the
            // not-supported and generic DCM codes. Because the lower 16 bits are masked away, any
            // detail code in that category maps to DEVICE_DOES_NOT_SUPPORT_SMART, and every other
            // stub error maps to DEVICE_COMMUNICATION_FAILED.
            Long ErrorCodeNotSupport = DcmErrorCode.DCM_NOT_SUPPORT_ERROR.value() | DcmErrorCode.GENERIC_DCM_ERROR.value();
            if (((e.getSDKErrorCode() & 0xFFFF0000L) == ErrorCodeNotSupport)) {
                throw new RestException(ErrorCode.DEVICE_DOES_NOT_SUPPORT_SMART);
            }
            throw new RestException(ErrorCode.DEVICE_COMMUNICATION_FAILED);
        }
        // A null array from the stub yields an empty list rather than an error.
        if (realTimeSmartDatas == null) {
            return ret;
        } else {
            for (RealTimeSmartData data : realTimeSmartDatas) {
                SSDSmartData item = new SSDSmartData();
                item.setModel(data.getDeviceModel());
                item.setSerialNumber(data.getSerialNumber());
                item.setFirmwareVersion(data.getFirmwareVersion());
                item.setUserCapacity(data.getUserCapacity());
                // A record whose attribute array is null or empty leaves the item's attributes
                // unset instead of setting an empty array.
                if (data.getAttributes() != null && data.getAttributes().length > 0) {
                    SSDSmartData.Attribute[] attributes = new SSDSmartData.Attribute[data.getAttributes().length];
                    // Attributes are copied index by index, so the output array keeps the source
                    // order and length.
                    for (int index = 0; index < data.getAttributes().length; index++) {
                        attributes[index] = new SSDSmartData.Attribute();
                        attributes[index].setAttributeId(data.getAttributes()[index].getId());
                        attributes[index].setAttributeName(data.getAttributes()[index].getName());
                        attributes[index].setAttributeRawValue(data.getAttributes()[index].getRaw());
                        attributes[index].setAttributeValue(data.getAttributes()[index].getValue());
                        attributes[index].setAttributeThreshold(data.getAttributes()[index].getThreshold());
                    }
                    item.setAttributes(attributes);
                }
                ret.add(item);
            }
            return ret;
        }
    }

    public List<UnhealthySSD> getUnhealthySSDs() {
        List<UnhealthySSD> ret = new ArrayList<>();
        // Maps each drive key to that drive's position in ret. Later rows for the same drive then
        // append to the existing entry instead of adding a duplicate.
        HashMap<String, Integer> indices = new HashMap<>();
        try {
            UnhealthySSDData[] unhealthySSDDatas = SmartMonitorManager.getInstance().getLatestUnhealthySmartData();
            for (UnhealthySSDData data : unhealthySSDDatas) {
                UnhealthySSD item = new UnhealthySSD();

                // convert to bean
                item.setSSDSerialNumber(data.getSerialNumber());
                item.setSSDModel(data.getModel());
                item.setSSDFirmwareVersion(data.getFirmwareVersion());
                item.setSSDUserCapacity(data.getCapacity());
                item.setDeviceId(data.getEntityId());

                // append an item.
                String key = data.getSerialNumber() + "#" + data.getModel() + "#" +
                        data.getFirmwareVersion() + "#" + data.getEntityId();
                UnhealthySSD.UnhealthyAttribute unattr = new UnhealthySSD.UnhealthyAttribute();
                unattr.setAttributeName(data.getAttribute());
                unattr.setAttributeRawValue(data.getRawValue());
                unattr.setAttributeValue(data.getValue());
                unattr.setAttributeThreshold(data.getThreshold());

                // On a repeated key the freshly built item is dropped and only its attribute is
                // kept, so the first row's drive fields win. The add works because the list is the
                // ArrayList created when the key was first seen.
                if (indices.containsKey(key)) {
                    ret.get(indices.get(key)).getUnhealthyAttributes().add(unattr);
                } else {
                    List<UnhealthySSD.UnhealthyAttribute> newUnattrs = new ArrayList<>();
                    newUnattrs.add(unattr);
                    item.setUnhealthyAttributes(newUnattrs);
                    // The index is recorded before the add, so ret.size() is exactly the slot the
                    // item is about to occupy.
                    indices.put(key, ret.size());
                    ret.add(item);
                }
            }
        } catch (ConsoleDbException e) {
            throw new RestException(ErrorCode.INTERNAL_ERROR);
        }
        return ret;
    }
}
