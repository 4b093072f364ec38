package com.torletro.dms.spark.upnp.control;

import com.torletro.dms.spark.http.HTTPRequest;
import com.torletro.dms.spark.xml.Node;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import javax.xml.parsers.SAXParserFactory;

/**
 * A SOAP control request: its body parsed into Nodes, its SOAPACTION, and the MAC address of the
 * device that sent it.
 */
public class ControlRequest extends HTTPRequest
{
	private String mMacAddress = "";

	public ControlRequest()
	{
	}

	public String getSOAPAction()
	{
		return getHeaderValue("SOAPACTION");
	}

	public void setMacAddress(String macAddress)
	{
		mMacAddress = macAddress;
	}

	public String getMacAddress()
	{
		return mMacAddress;
	}

	/**
	 * The envelope's Body element, names kept as written ("u:Browse"); null when the content is
	 * not a SOAP envelope.
	 */
	public Node getBodyNode()
	{
		Node envelope = parse(getContent());
		if (envelope == null)
			return null;
		for (int n = 0; n < envelope.getNNodes(); n++)
		{
			Node node = envelope.getNode(n);
			String name = node.getName();
			if (name.substring(name.indexOf(':') + 1).equals("Body"))
				return node;
		}
		return null;
	}

	private static Node parse(byte[] xml)
	{
		final ArrayList<Node> stack = new ArrayList<Node>();
		final Node[] root = new Node[1];
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			try {
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (Exception e) {
				// Android's parser has no such feature; it skips the external entities that the
				// handler leaves unresolved.
			}
			factory.newSAXParser().parse(new InputSource(new ByteArrayInputStream(xml)), new DefaultHandler() {
				@Override
				public void startElement(String uri, String localName, String qName, Attributes attrs)
				{
					Node node = new Node(qName);
					for (int i = 0; i < attrs.getLength(); i++)
						node.addAttribute(attrs.getQName(i), attrs.getValue(i));
					if (stack.isEmpty())
						root[0] = node;
					else
						stack.get(stack.size() - 1).addNode(node);
					stack.add(node);
				}

				@Override
				public void endElement(String uri, String localName, String qName)
				{
					Node node = stack.remove(stack.size() - 1);
					// Whitespace between child elements is no value.
					if (node.hasNodes())
						node.setValue(node.getValue().trim());
				}

				@Override
				public void characters(char[] ch, int start, int length)
				{
					if (!stack.isEmpty())
						stack.get(stack.size() - 1).addValue(new String(ch, start, length));
				}
			});
		} catch (Exception e) {
			return null;
		}
		return root[0];
	}
}
