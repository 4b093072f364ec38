package com.torletro.dmr.spark.xml;

/**
 * A name and value pair on a Node.
 */
public class Attribute {

    private String name;
    private String value;

    public Attribute(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
