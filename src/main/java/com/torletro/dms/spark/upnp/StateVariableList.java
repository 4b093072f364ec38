/*
 * A Vector of StateVariable with a positional accessor and an element-name constant.
 */
package com.torletro.dms.spark.upnp;

import java.util.Vector;

public class StateVariableList extends Vector<StateVariable>
{
	public final static String ELEM_NAME = "StateVariableList";

	public StateVariable getStateVariable(int n)
	{
		return (StateVariable)get(n);
	}
}
