package com.torletro.dms.spark.upnp;

import java.util.Vector;

public class ArgumentList extends Vector<Argument>
{
	public Argument getArgument(int n)
	{
		return get(n);
	}

	/**
	 * The first argument of that name, or null.
	 */
	public Argument getArgument(String name)
	{
		for (int n = 0; n < size(); n++)
		{
			Argument arg = get(n);
			if (arg.getName().equals(name))
				return arg;
		}
		return null;
	}

	public void addArgument(Argument arg)
	{
		add(arg);
	}

	public void addArgument(String name, String value)
	{
		add(new Argument(name, value));
	}
}
