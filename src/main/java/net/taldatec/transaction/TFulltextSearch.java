/*
 * Asynchronous full-text search: executeSearch gets the indexer and the document store besides
 * connection, cache and result listener.
 */
package net.taldatec.transaction;

import java.sql.Connection;

/**
 * Volltextsuche über die Dokumente des Dokumenten-Speichers
 */
public abstract class TFulltextSearch extends AsyncTransaction {
	private static final long serialVersionUID = 1L;

	public abstract void executeSearch(IIndexer indexer, IDocStore docStore, Connection c, Cache cache,
			IAsyncResultListener l) throws TransactException;
}
