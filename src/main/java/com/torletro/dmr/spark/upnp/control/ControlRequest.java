package com.torletro.dmr.spark.upnp.control;

import com.torletro.dmr.spark.http.HTTPRequest;
import com.torletro.dmr.spark.utilities.Logger;
import com.torletro.dmr.spark.xml.Node;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.SAXParserFactory;

/**
 * A SOAP control request: the body parsed into Nodes, names kept with their prefixes.
 */
public class ControlRequest extends HTTPRequest {

    private static final String TAG = "ControlRequest";

    public ControlRequest() {
    }

    /** The SOAPACTION header as sent, quotes included. */
    public String getSOAPAction() {
        return getHeaderValue("SOAPACTION");
    }

    /** The envelope's Body element, or null when the content is no SOAP envelope. */
    public Node getBodyNode() {
        final Node root = new Node("");
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            try {
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (Exception ignored) {
            }
            factory.newSAXParser().parse(new ByteArrayInputStream(content), new DefaultHandler() {
                ArrayList<Node> stack = new ArrayList<Node>();
                StringBuilder text = new StringBuilder();

                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }

                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes) {
                    Node node = new Node(qName);
                    for (int i = 0; i < attributes.getLength(); i++)
                        node.addAttribute(attributes.getQName(i), attributes.getValue(i));
                    (stack.isEmpty() ? root : stack.get(stack.size() - 1)).addNode(node);
                    stack.add(node);
                    text.setLength(0);
                }

                @Override
                public void characters(char[] ch, int start, int length) {
                    text.append(ch, start, length);
                }

                @Override
                public void endElement(String uri, String localName, String qName) {
                    Node node = stack.remove(stack.size() - 1);
                    if (!node.hasNodes())
                        node.setValue(text.toString());
                    text.setLength(0);
                }
            });
        } catch (Exception e) {
            Logger.debug(TAG, "[getBodyNode] " + e.getMessage());
            return null;
        }
        if (!root.hasNodes())
            return null;
        Node envelope = root.getNode(0);
        for (int i = 0; i < envelope.getNNodes(); i++) {
            Node node = envelope.getNode(i);
            if (node.getName().equals("Body") || node.getName().endsWith(":Body"))
                return node;
        }
        return null;
    }
}
