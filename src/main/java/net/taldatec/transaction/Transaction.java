package net.taldatec.transaction;

import java.io.Serializable;
import java.sql.Connection;

import net.taldatec.logging.ILogger;

/**
 * Transaktion, die der Client serialisiert an das Servlet schickt: sie wird auf der Datenbank und
 * danach im Cache des Servers ausgeführt
 */
public abstract class Transaction implements Serializable {
	private static final long serialVersionUID = 1L;

	private TSession session;

	public TSession getSession() {
		return session;
	}

	public void setSession(TSession session) {
		this.session = session;
	}

	/** Wird die Transaktion nach dem Commit an die angemeldeten Clients verteilt? */
	public boolean isNotify() {
		return true;
	}

	public abstract Serializable executeSQL(Connection c, Cache cache) throws TransactException;

	/**
	 * The logger is dropped unless a subclass overrides this overload. Callers may use either
	 * form.
	 */
	public Serializable executeSQL(Connection c, Cache cache, ILogger logger) throws TransactException {
		return executeSQL(c, cache);
	}

	/**
	 * The second step after the database. It gets no connection, only the cache.
	 */
	public abstract Serializable executeCache(Cache cache) throws TransactException;

	/**
	 * As with executeSQL, the logger is ignored unless a subclass overrides this.
	 */
	public Serializable executeCache(Cache cache, ILogger logger) throws TransactException {
		return executeCache(cache);
	}
}
