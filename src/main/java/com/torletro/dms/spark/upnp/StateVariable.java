/*
 * Pairs a state variable name with an Argument that holds an argument name and value. The
 * constructors differ only in how that Argument is built, and every getter and setter except the
 * variable-name pair delegates to it.
 */
package com.torletro.dms.spark.upnp;

public class StateVariable
{
	private String		m_varName;
	private Argument	m_argument;

	public StateVariable(String varName, String argName, String argValue)
	{
		m_varName = varName;
		m_argument = new Argument(argName, argValue);
	}
	
	public StateVariable(String varName, String argName, boolean argValue)
	{
		m_varName = varName;
		m_argument = new Argument(argName, argValue);
	}
	
	public StateVariable(String varName, String argName, int argValue)
	{
		m_varName = varName;
		m_argument = new Argument(argName, argValue);
	}

	public StateVariable(String varName, Argument arg)
	{
		m_varName = varName;
		m_argument = arg;
	}

	
	/**
	 * Copies the other variable's argument name and value, not its variable name.
	 */
	public void	set(StateVariable stateVar)
	{
		setName(stateVar.getName());
		setValue(stateVar.getValue());
	}
	
	/**
	 * Renames the argument; the variable name changes only through setVariableName.
	 */
	public void	setName(String name)
	{
		m_argument.setName(name);
	}

	public void	setVariableName(String name)
	{
		m_varName = name;
	}

	public void	setValue(String value)
	{
		m_argument.setValue(value);
	}
	
	public void	setValue(boolean value)
	{
		m_argument.setValue(value);
	}

	public void	setValue(int value)
	{
		// The int is stored as its decimal string, e.g. 42 becomes "42".
		m_argument.setValue(Integer.toString(value));
	}
	
	public String	getValue()
	{
		return m_argument.getValue();
	}
	
	public int	getIntegerValue()
	{
		return m_argument.getIntegerValue();
	}

	public boolean	getBooleanValue()
	{
		return m_argument.getBooleanValue();
	}
		
	public String	getName()
	{
		return m_argument.getName();
	}
	
	public String	getVariableName()
	{
		return m_varName;
	}
	
	public Argument	getArgument()
	{
		return m_argument;
	}
}
