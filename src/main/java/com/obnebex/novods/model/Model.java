/*
 * Collects the File entries under the first AttachmentFiles element found beneath a DOM element
 * into FileInfo records; subclasses such as Text_Model call it after reading their own attributes.
 */
package com.obnebex.novods.model;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Model {
	private ArrayList<FileInfo> m_files = null;

	public Model() {
	}

	public ArrayList<FileInfo> parseAttachmentFiles(Element node) {
		m_files = new ArrayList<>();
		NodeList sectionList = node.getElementsByTagName("AttachmentFiles");

		if (sectionList.getLength() > 0) {
			Element sectionNode = (Element) sectionList.item(0);
			NodeList fileList = sectionNode.getElementsByTagName("File");

			for (int i = 0; i < fileList.getLength(); i++) {
				Element file = (Element) fileList.item(i);
				FileInfo item = new FileInfo();

				item.Name = file.getAttribute("Name");
				// A missing or non-numeric Size throws NumberFormatException, which ends the
				// parse.
				item.Size = Long.parseLong(file.getAttribute("Size"));
				m_files.add(item);
			}
		}
		return m_files;
	}
}
