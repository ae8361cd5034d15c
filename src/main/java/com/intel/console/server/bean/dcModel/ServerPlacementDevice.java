/*
 * Describes a server model for placement: model name, count, deratedPwr, size and weight. Every
 * number defaults to 0 and is stored without checks, so negative values are accepted. Weight is a
 * double while the others are ints.
 */
package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;

public class ServerPlacementDevice extends BaseBean {
	private static final long serialVersionUID = 6205083343903566518L;
	private String model;
	private int count;
	private int deratedPwr;
	private int size;
	private double weight;

	public String getModel() {
		return model;
	}
	public void setModel(String model) {
		this.model = model;
	}
	public int getCount() {
		return count;
	}
	public void setCount(int count) {
		this.count = count;
	}
	public int getDeratedPwr() {
		return deratedPwr;
	}
	public void setDeratedPwr(int deratedPwr) {
		this.deratedPwr = deratedPwr;
	}
	public int getSize() {
		return size;
	}
	public void setSize(int size) {
		this.size = size;
	}
	public double getWeight() {
		return weight;
	}
	public void setWeight(double weight) {
		this.weight = weight;
	}
}
