/*
 * Pairs a nullable Integer id with a handler URL string; both are plain properties with no
 * validation.
 */
package com.intel.console.rest.model;

public class HandlerURL {
	private Integer id;
	private String handlerURL;

	public String getHandlerURL() {
		return handlerURL;
	}

	public void setHandlerURL(String handlerURL) {
		this.handlerURL = handlerURL;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

}
