package com.torletro.dmr.spark.xml;

import java.util.ArrayList;

/**
 * An XML element: a name, attributes, child nodes and a text value. toString writes it as XML with
 * values as they are: callers escape them first.
 */
public class Node {

    private String name;
    private String value = "";
    private ArrayList<Attribute> attrs = new ArrayList<Attribute>();
    private ArrayList<Node> nodes = new ArrayList<Node>();

    public Node(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = (value == null) ? "" : value;
    }

    /** An element holds one attribute of a name: one added again replaces the earlier. */
    public void addAttribute(Attribute attr) {
        Attribute old = getAttribute(attr.getName());
        if (old != null)
            attrs.remove(old);
        attrs.add(attr);
    }

    public void addAttribute(String name, String value) {
        addAttribute(new Attribute(name, value));
    }

    public void setAttribute(String name, String value) {
        addAttribute(name, value);
    }

    public int getNAttributes() {
        return attrs.size();
    }

    public boolean hasAttributes() {
        return !attrs.isEmpty();
    }

    public Attribute getAttribute(int index) {
        return attrs.get(index);
    }

    public Attribute getAttribute(String name) {
        for (Attribute attr : attrs)
            if (attr.getName().equals(name))
                return attr;
        return null;
    }

    /** "" when there is no such attribute. */
    public String getAttributeValue(String name) {
        Attribute attr = getAttribute(name);
        return (attr == null) ? "" : attr.getValue();
    }

    public void addNode(Node node) {
        nodes.add(node);
    }

    public int getNNodes() {
        return nodes.size();
    }

    public boolean hasNodes() {
        return !nodes.isEmpty();
    }

    public Node getNode(int index) {
        return nodes.get(index);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("<").append(name);
        for (Attribute attr : attrs)
            sb.append(' ').append(attr.getName()).append("=\"").append(attr.getValue()).append('"');
        if (nodes.isEmpty() && value.length() == 0)
            return sb.append("/>").toString();
        sb.append('>').append(value);
        for (Node node : nodes)
            sb.append(node.toString());
        return sb.append("</").append(name).append('>').toString();
    }
}
