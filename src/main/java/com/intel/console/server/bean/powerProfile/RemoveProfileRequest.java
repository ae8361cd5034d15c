/*
 * Request bean holding an array of IdType entries. toString renders it with Arrays.toString, which
 * prints "null" when the array was never set.
 */
package com.intel.console.server.bean.powerProfile;

import com.intel.console.server.bean.BaseBean;

import java.util.Arrays;

public class RemoveProfileRequest extends BaseBean {
	private static final long serialVersionUID = 2144952785653563556L;
	private IdType[] idType;

    @Override
    public String toString() {
        return "RemoveProfileRequest [idType=" + Arrays.toString(idType) + "]";
    }

    public IdType[] getIdType() {
        return idType;
    }

    public void setIdType(IdType[] idType) {
        this.idType = idType;
    }
}
