package com.torletro.dmr.spark.upnp.control;

import com.torletro.dmr.spark.upnp.StateVariable;

/**
 * The handler writes the queried value into the passed StateVariable; the return value reports
 * success.
 */
public interface QueryListener {

    /**
     * Receive a query control
     *
     * @param stateVariable An initial value is a value that is set before a
     * query request has been received. A new value is a value that was updated
     * to the reveivced value after the query request has been received.
     * @return A return value specifies whether the query is correct or not.
     */
    boolean queryControlReceived(StateVariable stateVariable);

}
