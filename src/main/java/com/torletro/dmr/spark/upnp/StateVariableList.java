/*
 * Ordered, zero-indexed list of StateVariable objects; being a Vector, its methods are
 * synchronized.
 */
package com.torletro.dmr.spark.upnp;

import java.util.Vector;

public class StateVariableList extends Vector<StateVariable> {

    public final static String ELEM_NAME = "StateVariableList";

    public StateVariableList() {

    }

    public StateVariable getStateVariable(int index) {
        return get(index);
    }

}
