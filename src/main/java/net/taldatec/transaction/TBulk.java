/*
 * Runs a list of transactions in order as one transaction, first all against the database and then
 * all against the cache; each result lands at the same index of a result Vector.
 */
package net.taldatec.transaction;

import java.io.Serializable;
import java.sql.Connection;
import java.util.Vector;

/**
 * Mehrere Transaktionen, die der Reihe nach in einem Commit ausgeführt werden
 */
public class TBulk extends Transaction {
	private static final long serialVersionUID = 1L;

	private Vector<Transaction> transactions;

	public TBulk(Vector<Transaction> transactions) {
		this.transactions = transactions;
	}

	@Override
	public Serializable executeSQL(Connection c, Cache cache) throws TransactException {
		Vector<Serializable> results = new Vector<Serializable>();
		// A TransactException from any element stops the loop and propagates, so the transactions
		// after it are not run and no partial Vector is returned.
		for (Transaction t : transactions)
			results.add(t.executeSQL(c, cache));
		return results;
	}

	@Override
	public Serializable executeCache(Cache cache) throws TransactException {
		Vector<Serializable> results = new Vector<Serializable>();
		for (Transaction t : transactions)
			results.add(t.executeCache(cache));
		return results;
	}
}
