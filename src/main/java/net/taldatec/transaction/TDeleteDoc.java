package net.taldatec.transaction;

import java.io.Serializable;
import java.sql.Connection;

/**
 * Löscht ein Dokument aus der Datenbank und dem Dokumenten-Speicher
 */
public abstract class TDeleteDoc extends Transaction {
	private static final long serialVersionUID = 1L;

	/**
	 * This overload also gets the document store, so the stored file can be removed along with the
	 * row.
	 */
	public abstract Serializable executeSQL(Connection c, Cache cache, IDocStore docStore) throws TransactException;
}
