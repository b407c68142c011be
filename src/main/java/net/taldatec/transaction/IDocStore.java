package net.taldatec.transaction;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Speicher für die Dokumente, vom Servlet der Anwendung übergeben
 */
public interface IDocStore {

	/**
	 * All three methods address a document by the same docId.
	 */
	public void store(String docId, InputStream in) throws IOException;

	public void load(String docId, OutputStream out) throws IOException;

	public void delete(String docId) throws IOException;
}
