/*
 * Empty Serializable base class that most beans in these packages extend.
 */
package com.intel.console.server.bean;

import java.io.Serializable;

public class BaseBean implements Serializable {
    private static final long serialVersionUID = -6409641122005337648L;
}
