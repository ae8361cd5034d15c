/*
 * Public holder pairing two reflective Method handles, fs and ObjMapper.
 */
package com.intel.console.server.infrastructure.datamanagement;

import java.lang.reflect.Method;

public class SetObjFieldContext
{
	public Method fs;
	public Method ObjMapper;
}
