/*
 * Describes one region under an int id by three texts, continent, country and area, each with a
 * plain getter and setter.
 */
package com.intel.console.server.bean.sustainability;

import com.intel.console.server.bean.BaseBean;

public class CefRegion extends BaseBean {
	private static final long serialVersionUID = -2593005434473428759L;

	/**
	 * Primitive, so a region built without setId has id 0.
	 */
	private int id;
	private String continent;
	private String country;
	private String area;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getContinent() {
		return continent;
	}

	public void setContinent(String continent) {
		this.continent = continent;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getArea() {
		return area;
	}

	public void setArea(String area) {
		this.area = area;
	}
}
