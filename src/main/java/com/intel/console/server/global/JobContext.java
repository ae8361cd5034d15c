/*
 * Carries the user, session, role, requested operation and target, and job request as public
 * mutable fields; toString renders user:op with empty text for nulls.
 */
package com.intel.console.server.global;

import com.intel.console.server.bean.JobRequest;

import javax.servlet.http.HttpSession;

public class JobContext {
	public String user;
	public HttpSession session;
	public String role;
    public String op;
    public int opTarget;
    public JobRequest jobRequest;
    public int userId;
    public int authDomain;
    
    @Override
    public String toString() {
    		return (user == null ? "" : user) + ":" + (op == null ? "" : op);
    }
}
