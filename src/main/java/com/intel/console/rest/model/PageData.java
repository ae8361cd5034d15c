/*
 * One page of time-stamped values: the page number and page size, the total count of items, and
 * the PtData entries on this page.
 */
package com.intel.console.rest.model;

public class PageData {
	private Integer page;
	private Integer itemsPerPage;
	/**
	 * A primitive int, so it reads 0 when never set, unlike page and itemsPerPage, which read
	 * null.
	 */
	private int totalItems;
	private PtData[] dataList;

	public Integer getPage() {
		return page;
	}

	public void setPage(Integer page) {
		this.page = page;
	}

	public Integer getItemsPerPage() {
		return itemsPerPage;
	}

	public void setItemsPerPage(Integer itemsPerPage) {
		this.itemsPerPage = itemsPerPage;
	}

	public int getTotalItems() {
		return totalItems;
	}

	public void setTotalItems(int totalItems) {
		this.totalItems = totalItems;
	}

	public PtData[] getDataList() {
		return dataList;
	}

	public void setDataList(PtData[] dataList) {
		this.dataList = dataList;
	}
}
