package com.torletro.dms.spark.xml;

import com.torletro.dms.spark.utilities.StringUtil;

import java.util.ArrayList;

/**
 * An XML element: a name (with its prefix, e.g. "upnp:class"), attributes in order, a text value
 * and child elements. toString gives the XML text; text values are escaped there, attribute
 * values are written as given.
 */
public class Node
{
	private String mName;
	private String mValue = "";
	private ArrayList<String[]> mAttributes = new ArrayList<String[]>();
	private ArrayList<Node> mNodes = new ArrayList<Node>();

	public Node(String name)
	{
		mName = name;
	}

	public Node(String prefix, String name)
	{
		this(prefix + ":" + name);
	}

	public String getName()
	{
		return mName;
	}

	/**
	 * Replaces the value of an attribute of that name, or adds it.
	 */
	public void setAttribute(String name, String value)
	{
		for (String[] attr : mAttributes)
		{
			if (attr[0].equals(name))
			{
				attr[1] = value;
				return;
			}
		}
		addAttribute(name, value);
	}

	public void addAttribute(String name, String value)
	{
		mAttributes.add(new String[] {name, value});
	}

	public void setNameSpace(String prefix, String uri)
	{
		setAttribute("xmlns:" + prefix, uri);
	}

	public void addNode(Node node)
	{
		mNodes.add(node);
	}

	public boolean hasNodes()
	{
		return mNodes.size() > 0;
	}

	public int getNNodes()
	{
		return mNodes.size();
	}

	public Node getNode(int n)
	{
		return mNodes.get(n);
	}

	public void setValue(String value)
	{
		mValue = (value == null) ? "" : value;
	}

	public void addValue(String value)
	{
		if (value != null)
			mValue = mValue.concat(value);
	}

	public String getValue()
	{
		return mValue;
	}

	private void output(StringBuilder sb)
	{
		sb.append('<').append(mName);
		for (String[] attr : mAttributes)
			sb.append(' ').append(attr[0]).append("=\"").append(attr[1]).append('"');
		if (mValue.length() == 0 && mNodes.isEmpty())
		{
			sb.append("/>");
			return;
		}
		sb.append('>').append(StringUtil.xmlFormalize(new StringBuilder(mValue)));
		for (Node node : mNodes)
			node.output(sb);
		sb.append("</").append(mName).append('>');
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		output(sb);
		return sb.toString();
	}
}
