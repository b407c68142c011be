/*
 * Transaction for uploads: its executeSQL gets the document store, the uploaded input stream and
 * its MIME type besides connection and cache.
 */
package net.taldatec.transaction;

import java.io.InputStream;
import java.io.Serializable;
import java.sql.Connection;

/**
 * Speichert eine hochgeladene Datei im Dokumenten-Speicher
 */
public abstract class TUpload extends Transaction {
	private static final long serialVersionUID = 1L;

	public abstract Serializable executeSQL(Connection c, Cache cache, IDocStore docStore, InputStream in,
			String mimeType) throws TransactException;
}
