/* Stand-in for Earl (com.einmalfel:earl:1.2.0, a project fork with pubDateString/dateString): not served by Maven Central; an Atom content element. */
package com.einmalfel.earl;

public class AtomContent extends AtomText {
}
