/*
 * Declares an empty type with no fields, methods or declared superclass.
 */
package com.intel.console.server.bean.dcModel;

public class MoveGroupsResponse {
}
