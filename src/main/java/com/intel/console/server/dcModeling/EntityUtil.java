/*
 * Looks up one property's value by name in a property array.
 */
package com.intel.console.server.dcModeling;

import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;

public class EntityUtil
{

	public static String getEntityProperty(Property[] props, EntityProperty target)
	{
		for (Property one: props)
		{
			// Returns the first match and null when none matches; a null array throws
			// NullPointerException.
			if (one.getName() == target)
				return one.getValue();
		}
		
		return null;
	}
	
}
