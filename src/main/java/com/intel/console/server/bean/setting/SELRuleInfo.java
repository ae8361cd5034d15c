/*
 * Holds a rule text with its int id and name.
 */
package com.intel.console.server.bean.setting;

import com.intel.console.server.bean.BaseBean;

public class SELRuleInfo extends BaseBean {
	private static final long serialVersionUID = -8943605493803991645L;

	private int id;
	private String name;
	private String rule;

	/**
	 * Kept because the three-argument constructor would otherwise remove Java's implicit
	 * no-argument one.
	 */
	public SELRuleInfo() {
	}

	public SELRuleInfo(int id, String name, String rule) {
		this.id = id;
		this.name = name;
		this.rule = rule;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRule() {
		return rule;
	}

	public void setRule(String rule) {
		this.rule = rule;
	}

	/**
	 * Prints every field, rule included, as SELRuleInfo [id=..., name=..., rule=...].
	 */
	@Override
	public String toString() {
		return "SELRuleInfo [id=" + id + ", name=" + name + ", rule=" + rule + "]";
	}
}
