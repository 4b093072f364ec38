package com.torletro.dmr.spark.upnp.control;

import com.torletro.dmr.spark.upnp.Action;

/**
 * Handlers report errors by updating the passed Action, not by throwing.
 */
public interface ActionListener {

    /**
     * Receive a control
     *
     * @param action If the value raised an corresponding error, then reflect
     * the information in the relative actionResponse parameter
     * @return A return value specifies the action is successful or not
     */
    public boolean actionControlReceived(Action action);

}
