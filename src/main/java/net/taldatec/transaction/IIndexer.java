package net.taldatec.transaction;

import java.io.IOException;
import java.util.Vector;

/**
 * Finds documents by their text. TFulltextSearch receives it in executeSearch.
 */
public interface IIndexer {

	/** Liefert die Ids der Dokumente, die den Text enthalten */
	public Vector<String> search(String text) throws IOException;
}
