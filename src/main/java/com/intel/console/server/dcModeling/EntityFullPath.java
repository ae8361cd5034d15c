/*
 * Holds one entity's location as text, its rack name, and id and name paths.
 */
package com.intel.console.server.dcModeling;

public class EntityFullPath
{
	public String pathString;
	public String rackName;
	public Integer[] entityPath;
	public String[] entityNamePath;
}
