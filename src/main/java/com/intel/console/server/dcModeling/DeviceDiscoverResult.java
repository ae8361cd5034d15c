/*
 * Plain holder of package-visible fields for one discovered device's model, processor type, caps,
 * properties and customized info.
 */
package com.intel.console.server.dcModeling;

import com.intel.console.server.global.CustomizedInfo;
import com.intel.dcm.intf.plugin.helpers.Property;

import java.util.List;

public class DeviceDiscoverResult
{
	String model, dn, processorType, caps;
	List<Property> properties;
	CustomizedInfo ci;
}
