/*
 * Paging state of a list query: rows per page, the current page and the total item count. All
 * three are plain ints that start at 0 and are stored without any range check.
 */
package com.intel.console.server.bean;

public class PaginationDescriptor extends BaseBean {
	private static final long serialVersionUID = -1543935876992703772L;

	private int rowCountPerPage;
	private int currentPage;
	private int totalItemsCount;

	public PaginationDescriptor() {
		super();
	}

	public void setRowCountPerPage(int rowCountPerPage) {
		this.rowCountPerPage = rowCountPerPage;
	}

	public int getRowCountPerPage() {
		return rowCountPerPage;
	}

	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public void setTotalItemsCount(int totalItemsCount) {
		this.totalItemsCount = totalItemsCount;
	}

	public int getTotalItemsCount() {
		return totalItemsCount;
	}

}
