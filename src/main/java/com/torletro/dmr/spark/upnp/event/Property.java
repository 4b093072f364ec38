package com.torletro.dmr.spark.upnp.event;

/**
 * Name and value are never null: both start empty, and the setters turn null into an empty string.
 */
public class Property {

    private String name;

    private String value;

    public Property() {
        name = "";
        value = "";
    }

    /**
     * Get name of this property.
     *
     * @return the name string
     */
    public String getName() {
        return name;
    }

    /**
     * Set the name of this property.
     *
     * @param val The name string
     */
    public void setName(String val) {
        name = (val != null) ? val : "";
    }

    /**
     * Get value of this property.
     *
     * @return the value string
     */
    public String getValue() {
        return value;
    }

    /**
     * Set the value of this property.
     *
     * @param val The value string
     */
    public void setValue(String val) {
        value = (val != null) ? val : "";
    }

}
