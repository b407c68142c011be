/*
 * Base for transactions that hand their results one at a time to an IAsyncResultListener instead
 * of returning one value; a subclass implements the three-argument executeSQL.
 */
package net.taldatec.transaction;

import java.io.Serializable;
import java.sql.Connection;

import net.taldatec.logging.ILogger;

/**
 * Transaktion, deren Ergebnisse einzeln an einen IAsyncResultListener geliefert werden
 */
public abstract class AsyncTransaction implements Serializable {
	private static final long serialVersionUID = 1L;

	private TSession session;

	public TSession getSession() {
		return session;
	}

	public void setSession(TSession session) {
		this.session = session;
	}

	/**
	 * Returns false, the opposite of Transaction's default.
	 */
	public boolean isNotify() {
		return false;
	}

	public abstract void executeSQL(Connection c, Cache cache, IAsyncResultListener l) throws TransactException;

	/**
	 * The logger is ignored and the call goes to the abstract three-argument form.
	 */
	public void executeSQL(Connection c, Cache cache, IAsyncResultListener l, ILogger logger) throws TransactException {
		executeSQL(c, cache, l);
	}
}
