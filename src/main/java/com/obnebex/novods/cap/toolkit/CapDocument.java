package com.obnebex.novods.cap.toolkit;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * One CAP 1.2 alert (OASIS Common Alerting Protocol) read from its XML: the alert's own elements
 * and its info blocks.
 */
public class CapDocument {

	public String identifier;
	public String sender;
	public String sent;
	public String status;
	public String msgType;
	public ArrayList<Info> info = new ArrayList<Info>();

	private boolean m_valid = false;

	/** Throws when the text is not XML; an XML that is not a CAP alert gives IsValid() false. */
	public CapDocument(String xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Element alert = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
		if (!"alert".equals(name(alert)))
			return;
		for (Element e : children(alert)) {
			String n = name(e);
			if (n.equals("identifier"))
				identifier = text(e);
			else if (n.equals("sender"))
				sender = text(e);
			else if (n.equals("sent"))
				sent = text(e);
			else if (n.equals("status"))
				status = text(e);
			else if (n.equals("msgType"))
				msgType = text(e);
			else if (n.equals("info"))
				info.add(new Info(e));
		}
		m_valid = identifier != null && sender != null && sent != null && status != null && msgType != null;
	}

	/** True when the XML is a CAP alert with its required identifier, sender, sent, status and msgType. */
	public boolean IsValid() {
		return m_valid;
	}

	static String name(Node node) {
		return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
	}

	static String text(Element e) {
		return e.getTextContent().trim();
	}

	static List<Element> children(Element parent) {
		List<Element> list = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE)
				list.add((Element) n);
		return list;
	}
}
