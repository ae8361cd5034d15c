/*
 * Request carrying an array of integer ids.
 */
package com.intel.console.server.bean;

import java.util.Arrays;

public class IdArrayRequest extends BaseBean {
	private static final long serialVersionUID = 2716893634916182921L;
	private int[] id;

	@Override
    public String toString() {
        // Arrays.toString prints the elements, e.g. 'IdArrayRequest [id=[1, 2]]', or 'null' when
        // no array is set.
        return "IdArrayRequest [id=" + Arrays.toString(id) + "]";
    }

    public IdArrayRequest() {
	}

	public IdArrayRequest(int[] id) {
		this.id = id;
	}

	public void setId(int[] id) {
		this.id = id;
	}

	public int[] getId() {
		return id;
	}

}
