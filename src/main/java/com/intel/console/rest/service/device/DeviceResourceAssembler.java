/*
 * Turns a DeviceInfo into a HATEOAS resource with links to the DeviceController endpoints that
 * apply to that device. toResource starts with self, power, thermal, health and inventory links.
 * It then adds real-time sensor, health and fault links plus update, delete and control links.
 * Other links depend on the device type, its raw capabilities and its protocol.
 */
package com.intel.console.rest.service.device;

import static org.springframework.hateoas.mvc.ControllerLinkBuilder.linkTo;
import static org.springframework.hateoas.mvc.ControllerLinkBuilder.methodOn;

import com.intel.console.rest.controller.DeviceController;
import com.intel.console.rest.model.DeviceInfo;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;

import java.net.URISyntaxException;

import org.springframework.hateoas.Link;
import org.springframework.hateoas.Resource;
import org.springframework.hateoas.ResourceAssembler;
import org.springframework.stereotype.Component;

@Component
public class DeviceResourceAssembler implements ResourceAssembler<DeviceInfo, Resource<DeviceInfo>> {
    @Override
    public Resource<DeviceInfo> toResource(DeviceInfo deviceInfo) {
        try {
            // Each methodOn call only records the controller method and its arguments for linkTo
            // to build a link; the controller method is not executed.
            Resource<DeviceInfo> ret = new Resource<DeviceInfo>(deviceInfo, new Link[]{
                    linkTo(methodOn(DeviceController.class).getDevice(deviceInfo.getId())).withSelfRel(),
                    linkTo(methodOn(DeviceController.class).getPower(deviceInfo.getId(),
                            null, null, null, null, null, null)).withRel("power"),
                    linkTo(methodOn(DeviceController.class).getThermal(deviceInfo.getId(),
                            null, null, null, null, null, null)).withRel("thermal"),
                    linkTo(methodOn(DeviceController.class).getHealthData(deviceInfo.getId())).withRel("health"),
                    linkTo(methodOn(DeviceController.class).getDeviceInventoryData(deviceInfo.getId())).withRel("inventory"),

                    });
            // Type checks ignore case. PDU devices get real-time data and outlet links, and UPS
            // devices get a real-time UPS link.
            if("PDU".equalsIgnoreCase(deviceInfo.getDeviceType())) {
                ret.add(linkTo(methodOn(DeviceController.class).getRealTimePDUData(deviceInfo.getId())).withRel("realTimePDUData"));
                ret.add(linkTo(methodOn(DeviceController.class).getAllOutletOnPDU(deviceInfo.getId())).withRel("outlets"));
            }
            if("UPS".equalsIgnoreCase(deviceInfo.getDeviceType())) {
                ret.add(linkTo(methodOn(DeviceController.class).getRealTimeUPSData(deviceInfo.getId())).withRel("realTimeUPSData"));
            }
            // A null raw capability string skips the SSD SMART link.
            String caps = deviceInfo.getRawCapabilites();
            if(caps!=null && caps.contains(NodeCapabilityType.REALTIME_SMART_MONITORING.getDescription())) {
                ret.add(linkTo(methodOn(DeviceController.class).getSSDSmartData(deviceInfo.getId())).withRel("SSDSmartData"));
            }

            // Only devices using one of the two SNMP protocol names get the SNMP walk link.
            if("SNMPv1v2c".equalsIgnoreCase(deviceInfo.getProtocol()) || "SNMPv3".equalsIgnoreCase(deviceInfo.getProtocol())) {
                ret.add(linkTo(methodOn(DeviceController.class).getRealTimeSNMPWalkData(deviceInfo.getId(), null)).withRel("realTimeSNMPWalkData"));
            }
            ret.add(
                    linkTo(methodOn(DeviceController.class).getRealTimeSensorData(deviceInfo.getId())).withRel("realTimeSensorData"),
                    linkTo(methodOn(DeviceController.class).getRealTimeHealthData(deviceInfo.getId())).withRel("realTimeHealthData"),
                    linkTo(methodOn(DeviceController.class).getRealTimeComponentFaults(deviceInfo.getId())).withRel("realTimeComponentFaults"),
                    linkTo(methodOn(DeviceController.class).updateDevice(deviceInfo.getId(), deviceInfo)).withRel("update"),
                    linkTo(methodOn(DeviceController.class).deleteDevice(deviceInfo.getId())).withRel("delete"),
                    linkTo(methodOn(DeviceController.class).controlDevice(deviceInfo.getId(), null)).withRel("control")
            );
            // Enclosures and unmanaged chassis also get a blades link built from getAllDevice with
            // this device's id.
            if ("Enclosure".equalsIgnoreCase(deviceInfo.getDeviceType()) || "Unmanaged chassis".equalsIgnoreCase(deviceInfo.getDeviceType())) {
                ret.add(linkTo(methodOn(DeviceController.class).getAllDevice(deviceInfo.getId(), null, null, null, null, null, null, null)).withRel("blades"));
            }
            return ret;
        } catch (URISyntaxException e) {
            AppLogger.error(e);
            return null;
        }
    }
}
