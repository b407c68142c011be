package net.taldatec.transaction;

import java.io.Serializable;
import java.sql.Connection;

/**
 * Cache des Servers; eine Unterklasse kopiert in clone ihre Tabellen, damit die Kopie für einen
 * Notifier ein fester Stand ist
 */
public abstract class Cache implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	public abstract void populate(Connection c, Integer clientId) throws TransactException;

	@Override
	public Object clone() throws CloneNotSupportedException {
		// This is only a shallow copy. A subclass must copy its tables itself, or the clone shares
		// them.
		return super.clone();
	}
}
