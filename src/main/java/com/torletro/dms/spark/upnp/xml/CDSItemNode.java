/*
 * Builds an "item" XML node with id, parentID and restricted="1" attributes, plus one "res" child
 * created up front. setProtocolInfo, setContentURL and "res@" properties write onto that single
 * res node. setClass and all other properties append new child nodes, so calling them twice adds
 * duplicates. Empty values are skipped rather than written.
 */
package com.torletro.dms.spark.upnp.xml;

import com.torletro.dms.spark.xml.Node;

public class CDSItemNode extends Node {
    private Node resNode;

    public CDSItemNode(String id, String parentID) {
        super("item");

        setAttribute("id", id);
        setAttribute("parentID", parentID);
        setAttribute("restricted", "1");
        
        resNode = new Node("res");
        addNode(resNode);
    }
   
    /**
     * Each call appends another class node; it does not replace an earlier one.
     */
    public void setClass(String value) {
        Node newNode = new Node("upnp", "class");
        newNode.addValue(value);
        addNode(newNode);
    }

    public void setProtocolInfo(String value) {
        setResAttribute("protocolInfo", value);
    }

    public void setContentURL(String value) {
        setResValue(value);
    }

    private void setResAttribute(String key, String value) {
        if ((key == null) || (key.length() == 0))
            return;

        if ((value == null) || (value.length() == 0))
            return;

        resNode.setAttribute(key, value);
    }

    private void setResValue(String value) {
        if ((value == null) || (value.length() == 0))
            return;

        resNode.setValue(value);
    }

    public void setProperty(String key, String value) {
        if (key == null || key.length() == 0)
            return;

        if (value == null || value.length() == 0)
            return;

        // The placeholder values "unknown" and "<unknown>" are dropped, just like empty ones.
        if (value.equals("unknown") || value.equals("<unknown>"))
            return;

        // The text after the first "res@" becomes a res attribute, so "res@size" sets size on res.
        // The prefix does not have to start the key.
        int resIndex = key.indexOf("res@");
        if (resIndex != -1) {
            String attr = key.substring(resIndex + 4);
            setResAttribute(attr, value);
        } else {
            Node newNode = new Node(key);
            newNode.addValue(value);
            addNode(newNode);
        }
    }
}
