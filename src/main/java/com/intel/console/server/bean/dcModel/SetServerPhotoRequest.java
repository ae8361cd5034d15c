/*
 * Request describing photo changes for one id and model: optional front and back file names plus a
 * cleared flag for each side.
 */
package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;

public class SetServerPhotoRequest extends BaseBean {
	private static final long serialVersionUID = 8409180907296957833L;
	private int id;
	private String model;
	private String frontFileName;
	private String backFileName;
	/**
	 * Each side has both a file name and a cleared flag, and both flags default to false. Nothing
	 * stops a caller from setting a file name and marking the same side cleared, and this class
	 * does not choose between them.
	 */
	private boolean frontCleared;
	private boolean backCleared;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getModel() {
		return model;
	}
	public void setModel(String model) {
		this.model = model;
	}
	public String getFrontFileName() {
		return frontFileName;
	}
	public void setFrontFileName(String frontFileName) {
		this.frontFileName = frontFileName;
	}
	public String getBackFileName() {
		return backFileName;
	}
	public void setBackFileName(String backFileName) {
		this.backFileName = backFileName;
	}
	public boolean isFrontCleared() {
		return frontCleared;
	}
	public void setFrontCleared(boolean frontCleared) {
		this.frontCleared = frontCleared;
	}
	public boolean isBackCleared() {
		return backCleared;
	}
	public void setBackCleared(boolean backCleared) {
		this.backCleared = backCleared;
	}
}
