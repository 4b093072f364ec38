package com.torletro.dmr.spark.upnp;

import com.torletro.dmr.spark.xml.Node;

/**
 * A named action argument or state value, kept as text. Its node carries the attributes a state
 * variable shows in events (e.g. channel="Master").
 */
public class Argument {

    private String name = "";
    private String value = "";
    private Node argNode = new Node("argument");

    public Argument() {
    }

    public Argument(String name, String value) {
        setName(name);
        setValue(value);
    }

    public Argument(String name, boolean value) {
        setName(name);
        setValue(value);
    }

    public Argument(String name, int value) {
        setName(name);
        setValue(Integer.toString(value));
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setValue(String value) {
        this.value = (value == null) ? "" : value;
    }

    /** Stored as "1" or "0", as UPnP writes booleans. */
    public void setValue(boolean value) {
        this.value = value ? "1" : "0";
    }

    public String getValue() {
        return value;
    }

    /** 0 for text that is not a number. */
    public int getIntegerValue() {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public boolean getBooleanValue() {
        return value.equals("1") || value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes");
    }

    public Node getArgumentNode() {
        return argNode;
    }
}
