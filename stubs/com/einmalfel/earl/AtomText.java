/* Stand-in for Earl (com.einmalfel:earl:1.2.0, a project fork with pubDateString/dateString): not served by Maven Central; an Atom text construct (type is null when the attribute is absent). */
package com.einmalfel.earl;

public class AtomText {
	public String type;
	public String value;
}
