/*
 * Holds a string id, a name and two string lists; the constructor leaves the strings null and the
 * lists empty, so callers can append to the lists at once.
 */
package com.intel.console.server.infrastructure.datamanagement;

import java.util.ArrayList;

public class ClassTableMapping
{
	public String uid;
	public String tName;
	public ArrayList<String> classMembers;
	public ArrayList<String> tableColumns;
	
	public ClassTableMapping()
	{
		uid			= null;
		tName		= null;
		classMembers	= new ArrayList<String>();
		tableColumns	= new ArrayList<String>();
	}
}
