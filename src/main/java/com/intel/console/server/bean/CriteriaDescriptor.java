/*
 * Bundles the paging, sorting and filtering settings of a list query, each null until set.
 * fixFilterDescriptor rewrites the targets of every 'like' filter in place into escaped,
 * lower-cased contains-patterns. The fixed flag stops a second call from escaping them twice.
 */
package com.intel.console.server.bean;

public class CriteriaDescriptor extends BaseBean {
	private static final long serialVersionUID = 6643931137634930816L;

	PaginationDescriptor paginationObj;
	SortDescriptor sortObj[];
	FilterDescriptor filterObj[];
    /**
     * Set by fixFilterDescriptor; once true, the filter targets are already escaped and must not
     * be processed again.
     */
    private boolean fixed = false;

	public CriteriaDescriptor() {
		paginationObj = null;
		sortObj = null;
		filterObj = null;
	}

	public void setPaginationObj(PaginationDescriptor paginationObj) {
		this.paginationObj = paginationObj;
	}

	public PaginationDescriptor getPaginationObj() {
		return paginationObj;
	}

	public void setSortObj(SortDescriptor[] sortObj) {
		this.sortObj = sortObj;
	}

	public SortDescriptor[] getSortObj() {
		return sortObj;
	}

	public void setFilterObj(FilterDescriptor[] filterObj) {
		this.filterObj = filterObj;
	}

	public FilterDescriptor[] getFilterObj() {
		return filterObj;
	}

    public void fixFilterDescriptor() {
	    if(fixed || filterObj==null) return;

	    // Each op must be non-null, and each 'like' filter needs a non-null opTarget with non-null
	    // entries.
	    for(int i=0;i<filterObj.length;i++) {
	        if(filterObj[i].getOp().equalsIgnoreCase("like")) {
                for(int j=0;j<filterObj[i].getOpTarget().length;j++) {
                    String keyword = filterObj[i].getOpTarget()[j];
                    // Backslashes are doubled first, so the escapes added below for %, _, [, ], ^
                    // and ! are not doubled again. For example, 'A_b%' becomes '%a\_b\%%'.
                    keyword = keyword.replaceAll("\\\\","\\\\\\\\");
                    keyword = keyword.replaceAll("%","\\\\%");
                    keyword = keyword.replaceAll("_","\\\\_");
                    keyword = keyword.replaceAll("\\[","\\\\[");
                    keyword = keyword.replaceAll("]","\\\\]");
                    keyword = keyword.replaceAll("\\^","\\\\^");
                    keyword = keyword.replaceAll("!","\\\\!");
                    keyword = keyword.toLowerCase();
                    filterObj[i].getOpTarget()[j] = "%"+keyword+ "%";
                }

            }
        }

	    fixed = true;
    }
}
