/*
 * Pairs a variable name, kept in m_varName, with an Argument that holds an element name and a
 * value. Name, value and typed getters delegate to that Argument, and the attribute methods reach
 * through to the Argument's XML node. The two names are separate: setName and getName use the
 * Argument's name, while setVariableName and getVariableName use m_varName.
 */
package com.torletro.dmr.spark.upnp;

import com.torletro.dmr.spark.xml.Attribute;
import com.torletro.dmr.spark.xml.Node;

public class StateVariable {

    /**
     * When built from an existing Argument, that object is stored as given, so changes made
     * through either reference are seen by both.
     */
    private Argument m_argument;

    private String m_varName;

    public StateVariable(String name, String elemName, String value) {
        m_varName = name;
        m_argument = new Argument(elemName, value);
    }

    public StateVariable(String name, String elemName, boolean value) {
        m_varName = name;
        m_argument = new Argument(elemName, value);
    }

    public StateVariable(String name, String elemName, int value) {
        m_varName = name;
        m_argument = new Argument(elemName, value);
    }

    public StateVariable(String name, Argument arg) {
        m_varName = name;
        m_argument = arg;
    }

    /**
     * Copies only the other variable's element name and value; m_varName and any attributes here
     * are left unchanged.
     */
    public void set(StateVariable stateVariable) {
        setName(stateVariable.getName());
        setValue(stateVariable.getValue());
    }

    public void setName(String s) {
        m_argument.setName(s);
    }

    public void setVariableName(String stateVarName) {
        m_varName = stateVarName;
    }

    public void setValue(String s) {
        m_argument.setValue(s);
    }

    public void setValue(boolean s) {
        m_argument.setValue(s);
    }

    /**
     * Stores the decimal text of the number, so 42 is kept as "42".
     */
    public void setValue(int i) {
        m_argument.setValue(Integer.toString(i));
    }

    public String getValue() {
        return m_argument.getValue();
    }

    public int getIntegerValue() {
        return m_argument.getIntegerValue();
    }

    public boolean getBooleanValue() {
        return m_argument.getBooleanValue();
    }

    public String getName() {
        return m_argument.getName();
    }

    public String getVariableName() {
        return m_varName;
    }

    public Argument getArgument() {
        return m_argument;
    }

    /**
     * Adds the attribute only when the Argument has an XML node; otherwise the call has no effect.
     */
    public void setAttribute(String name, String value) {
        Node argNode = m_argument.getArgumentNode();
        if (argNode != null) {
            argNode.addAttribute(name, value);
        }
    }

    /**
     * This getter and the ones below use getArgumentNode() without a null check, so they need the
     * Argument to have a node.
     */
    public String getAttributeValue(String name) {
        return m_argument.getArgumentNode().getAttributeValue(name);
    }

    public boolean hasAttribute() {
        return m_argument.getArgumentNode().hasAttributes();
    }

    public int getAttributeSize() {
        return m_argument.getArgumentNode().getNAttributes();
    }

    public Attribute getAttribute(int index) {
        return m_argument.getArgumentNode().getAttribute(index);
    }

    public Attribute getAttribute(String name) {
        return m_argument.getArgumentNode().getAttribute(name);
    }

}
