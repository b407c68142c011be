/*
 * A full-text search that passes each document id the indexer returns for the text to the
 * listener, in the indexer's order. It needs the indexer variant; the plain executeSQL always
 * throws.
 */
package net.taldatec.example;

import java.io.IOException;
import java.sql.Connection;

import net.taldatec.transaction.Cache;
import net.taldatec.transaction.IAsyncResultListener;
import net.taldatec.transaction.IDocStore;
import net.taldatec.transaction.IIndexer;
import net.taldatec.transaction.TFulltextSearch;
import net.taldatec.transaction.TransactException;

/**
 * Streams the ids of the stored documents that hold a word.
 */
public class TSearchDocs extends TFulltextSearch {
	private static final long serialVersionUID = 1L;

	private String text;

	public TSearchDocs(String text) {
		this.text = text;
	}

	@Override
	public void executeSearch(IIndexer indexer, IDocStore docStore, Connection c, Cache cache, IAsyncResultListener l)
			throws TransactException {
		try {
			// With DirectoryDocStore as the indexer, the match is a case-insensitive substring, so
			// "inv" finds a file containing "Invoice".
			for (String docId : indexer.search(text))
				l.processResult(docId);
		} catch (IOException e) {
			// An IOException from either the indexer or the listener is wrapped.
			throw new TransactException("search", e);
		}
	}

	@Override
	public void executeSQL(Connection c, Cache cache, IAsyncResultListener l) throws TransactException {
		throw new TransactException("search needs the indexer");
	}
}
