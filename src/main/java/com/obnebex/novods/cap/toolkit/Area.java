package com.obnebex.novods.cap.toolkit;

import org.w3c.dom.Element;

/**
 * One area of a CAP info block (its description only).
 */
public class Area {

	public String areaDesc;

	Area(Element element) {
		for (Element e : CapDocument.children(element))
			if (CapDocument.name(e).equals("areaDesc"))
				areaDesc = CapDocument.text(e);
	}
}
