/*
 * One filter condition: a field name, an operator string and an array of target values, plus three
 * boolean flags for joining and bracketing.
 */
package com.intel.console.server.bean;

public class FilterDescriptor extends BaseBean {

	private static final long serialVersionUID = -3522285042304952350L;

	private String field;
	private String op;
	/**
	 * Entries may be rewritten in place by CriteriaDescriptor.fixFilterDescriptor when op equals
	 * 'like' in any letter case.
	 */
	private String[] opTarget;

	private boolean andWithNextfield;
	private boolean bracketBefore;
	private boolean bracketAfter;

	/**
	 * andWithNextfield starts true and both bracket flags start false, so a caller that sets only
	 * field, op and opTarget gets these defaults.
	 */
	public FilterDescriptor() {
		andWithNextfield = true;
		bracketBefore = false;
		bracketAfter = false;
	}

	public void setField(String field) {
		this.field = field;
	}

	public String getField() {
		return field;
	}

	public void setOp(String op) {
		this.op = op;
	}

	public String getOp() {
		return op;
	}

	public void setOpTarget(String[] opTarget) {
		this.opTarget = opTarget;
	}

	public String[] getOpTarget() {
		return opTarget;
	}

	public boolean isAndWithNextfield() {
		return andWithNextfield;
	}

	public void setAndWithNextfield(boolean andWithNextfield) {
		this.andWithNextfield = andWithNextfield;
	}

	public boolean isBracketBefore() {
		return bracketBefore;
	}

	public void setBracketBefore(boolean bracketBefore) {
		this.bracketBefore = bracketBefore;
	}

	public boolean isBracketAfter() {
		return bracketAfter;
	}

	public void setBracketAfter(boolean bracketAfter) {
		this.bracketAfter = bracketAfter;
	}

}
