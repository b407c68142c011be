/*
 * A PrintWriter over the given writer that adds no members of its own.
 */
package net.taldatec.transaction;

import java.io.PrintWriter;
import java.io.Writer;

public class XMLPrintWriter extends PrintWriter {

	public XMLPrintWriter(Writer out) {
		super(out);
	}
}
