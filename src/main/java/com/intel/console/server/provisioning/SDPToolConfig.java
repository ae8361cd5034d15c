/*
 * Models a JSON configuration with Version, FRUDeviceDescription, FruField and Products; the
 * Jackson annotations fix those capitalized property names and this output order.
 */
package com.intel.console.server.provisioning;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.LinkedHashMap;
import java.util.Map;

@JsonPropertyOrder({
        "Version",
        "FRUDeviceDescription",
        "FruField",
        "Products"
      })
public class SDPToolConfig {
    private String Version;
    private String FRUDeviceDescription;
    private String FruField;
    // LinkedHashMap keeps products in insertion order when serialized.
    Map<String, Object> products = new LinkedHashMap<String, Object>();
    
    @JsonProperty("Version")
    public String getVersion() {
        return Version;
    }

    public void setVersion(String Version) {
        this.Version = Version;
    }

    @JsonProperty("FRUDeviceDescription")
    public String getFRUDeviceDescription() {
        return FRUDeviceDescription;
    }

    public void setFRUDeviceDescription(String FRUDeviceDescription) {
        this.FRUDeviceDescription = FRUDeviceDescription;
    }
    
    @JsonProperty("FruField")
    public String getFruField() {
        return FruField;
    }

    public void setFruField(String FruField) {
        this.FruField = FruField;
    }

    @JsonProperty("Products")
    public Map<String, Object> getProducts(){
        return products;
    }
    
    // Adds or replaces one entry instead of taking a whole map; a repeated key overwrites the
    // earlier value but keeps its original position.
    public void setProducts(String key, Object value) {
        this.products.put(key, value);
    }
}
