/*
 * One page of a listing: the page number, items per page, total item count and the items
 * themselves as a list of any objects.
 */
package com.intel.console.rest.model;

import java.util.List;

public class GeneralPageData {
	private int page;
	private int itemsPerPage;
	/**
	 * Nothing here checks that dataList holds at most itemsPerPage items or that totalItems agrees
	 * with the pages.
	 */
	private int totalItems;
	private List<Object> dataList;

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public int getItemsPerPage() {
		return itemsPerPage;
	}

	public void setItemsPerPage(int itemsPerPage) {
		this.itemsPerPage = itemsPerPage;
	}

	public int getTotalItems() {
		return totalItems;
	}

	public void setTotalItems(int totalItems) {
		this.totalItems = totalItems;
	}

	public List<Object> getDataList() {
		return dataList;
	}

	public void setDataList(List<Object> dataList) {
		this.dataList = dataList;
	}
}
