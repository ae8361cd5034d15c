/*
 * Moves discovered device details into and out of the customized-info text stored with an entity.
 * putDiscoverInfoToCustomizedInfo writes each non-blank discovery field under a DIS_ key.
 * applyDiscoveredProperties parses that text back, and patchProperty overrides the matching entity
 * properties with any non-blank stored values.
 */
package com.intel.console.server.dcModeling;

import com.intel.console.server.global.CustomizedInfo;
import com.intel.dcm.api.helpers.EntityDiscoverInfo;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class DiscoverInfoCustomizer
{
	private static final String DisDeviceType = "DIS_DeviceType";
	private static final String DisModel = "DIS_Model";
	private static final String DisNodeCaps = "DIS_NodeCaps";
	private static final String DisAssetTagType = "DIS_AssetTag";
	private static final String DisProcessorType = "DIS_ProcessorType";
	private static final String DisSerialNumber = "DIS_SerialNumber";
	/**
	 * Pairs each entity property with the key it is stored under; applyDiscoveredProperties
	 * patches exactly these six properties.
	 */
	private static final Map<EntityProperty, String> PropertyToCustomizedKeyMap = Map.of(
			EntityProperty.DEVICE_TYPE, DisDeviceType,
			EntityProperty.DEVICE_MODEL, DisModel,
			EntityProperty.CAPABILITIES, DisNodeCaps,
			EntityProperty.ASSET_TAG, DisAssetTagType,
			EntityProperty.MGMT_PROCESSOR_TYPE, DisProcessorType,
			EntityProperty.SERIAL_NUMBER, DisSerialNumber);

	public static void putDiscoverInfoToCustomizedInfo(CustomizedInfo ci, EntityDiscoverInfo discoverInfo)
	{
		// Null or blank fields are skipped, so they leave any value already in ci unchanged.
		if (discoverInfo.getDeviceType() != null && !discoverInfo.getDeviceType().isBlank())
		{
			ci.SetValue(DisDeviceType, discoverInfo.getDeviceType());
		}
		if (discoverInfo.getModel() != null && !discoverInfo.getModel().isBlank())
		{
			ci.SetValue(DisModel, discoverInfo.getModel());
		}
		if (discoverInfo.getNodeCaps() != null && !discoverInfo.getNodeCaps().isBlank())
		{
			ci.SetValue(DisNodeCaps, discoverInfo.getNodeCaps());
		}
		if (discoverInfo.getAssetTag() != null && !discoverInfo.getAssetTag().isBlank())
		{
			ci.SetValue(DisAssetTagType, discoverInfo.getAssetTag());
		}
		if (discoverInfo.getProcessorType() != null && !discoverInfo.getProcessorType().isBlank())
		{
			ci.SetValue(DisProcessorType, discoverInfo.getProcessorType());
		}
		if (discoverInfo.getSerialNumber() != null && !discoverInfo.getSerialNumber().isBlank())
		{
			ci.SetValue(DisSerialNumber, discoverInfo.getSerialNumber());
		}
	}

	/**
	 * Returns null for null input and the same array when no customized info is present; otherwise
	 * it returns a new array whose order follows the HashMap, not the input.
	 */
	public static Property[] applyDiscoveredProperties(Property[] entityProperty)
	{
		if (entityProperty == null)
		{
			return null;
		}

		// When a property name repeats, the later value wins because put overwrites the earlier
		// one.
		Map<EntityProperty, String> propMap = new HashMap<>(Arrays.stream(entityProperty)
				.collect(HashMap<EntityProperty, String>::new, (m, p) -> m.put(p.getName(), p.getValue()), HashMap::putAll));

		String customizeInfoProp = propMap.get(EntityProperty.CUSTOMIZED_INFO);
		if (customizeInfoProp == null)
		{
			return entityProperty;
		}

		// Customized info uses the U+28FF and U+2800 characters as delimiters.
		CustomizedInfo ci = new CustomizedInfo(customizeInfoProp, "\u28ff", "\u2800");
		for (Map.Entry<EntityProperty, String> map: PropertyToCustomizedKeyMap.entrySet())
		{
			patchProperty(propMap, map.getKey(), ci, map.getValue());
		}
		return propMap.entrySet().stream().map(e -> new Property(e.getKey(), e.getValue())).toArray(Property[]::new);
	}

	private static void patchProperty(Map<EntityProperty, String> propMap, EntityProperty entityProperty,
									  CustomizedInfo ci, String customizedInfoKey)
	{
		// An absent or blank stored value leaves the discovered property as it was.
		String ciValue = ci.GetValue(customizedInfoKey);
		if (ciValue != null && !ciValue.isBlank())
		{
			switch (entityProperty)
			{
				// The capability is also saved as the original capability, but only when none is
				// set yet; with one present, neither field changes. Example: an original
				// capability of X and a stored value of Y keep both fields as they were.
				case CAPABILITIES:
					// Do not overwrite already discovered properties.
					if (propMap.get(EntityProperty.ORIGINAL_CAPABILITY) != null && !propMap.get(EntityProperty.ORIGINAL_CAPABILITY).isBlank())
					{
						break;
					}
					propMap.put(EntityProperty.ORIGINAL_CAPABILITY, ciValue);
					propMap.put(EntityProperty.CAPABILITIES, ciValue);
					break;
				// Every other mapped property is simply overwritten by the stored value.
				default:
					propMap.put(entityProperty, ciValue);
			}
		}
	}
}
