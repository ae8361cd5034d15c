/*
 * Asks for a server photo by model hash and side, either front or back.
 */
package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;

public class GetServerPhotoRequest extends BaseBean {

    private static final long serialVersionUID = -5621571349849741539L;
    
    /**
     * Each side carries a one-character code in the public final dbType field, so code reads
     * type.dbType to get 'f' for front or 'b' for back.
     */
    public enum Type {
        front ('f'),
        back ('b');
        
        public final char dbType;
        
        private Type( char dbType ) {
            this.dbType = dbType;
        }
    }
    
    private String modelHash;
    private Type type;
        
    public String getModelHash() {
        return modelHash;
    }
    
    public void setModelHash( String modelHash ) {
        this.modelHash = modelHash;
    }
    
    public Type getType() {
        return type;
    }
    public void setType( Type type ) {
        this.type = type;
    }
}
