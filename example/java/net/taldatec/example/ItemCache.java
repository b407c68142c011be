/*
 * Holds one tenant's item names by id. populate loads them from the items table, put keeps them
 * current after saves, and getName reads them. Every access to the map locks on the map itself.
 * clone gives the copy a map of its own, so later puts on one copy do not show in the other.
 */
package net.taldatec.example;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.TreeMap;

import net.taldatec.transaction.Cache;
import net.taldatec.transaction.TransactException;

/**
 * The server cache of the example: the items (id to name) of the tenant.
 */
public class ItemCache extends Cache {
	private static final long serialVersionUID = 1L;

	private Integer clientId;
	private TreeMap<Integer, String> items = new TreeMap<Integer, String>();

	@Override
	public void populate(Connection c, Integer clientId) throws TransactException {
		this.clientId = clientId;
		// Try-with-resources closes the statement, which under JDBC also closes its ResultSet. A
		// SQL failure becomes a TransactException.
		try (PreparedStatement s = c.prepareStatement("SELECT id, name FROM items WHERE client_id = ?")) {
			s.setInt(1, clientId);
			ResultSet r = s.executeQuery();
			synchronized (items) {
				// Clearing and refilling under one lock means getName sees either the old items or
				// the complete new set, never a half-loaded map.
				items.clear();
				while (r.next())
					items.put(r.getInt(1), r.getString(2));
			}
		} catch (SQLException e) {
			throw new TransactException("populate", e);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object clone() throws CloneNotSupportedException {
		ItemCache copy = (ItemCache) super.clone();
		synchronized (items) {
			// super.clone copies only the field reference, so without this line the copy and the
			// original would share one map.
			copy.items = (TreeMap<Integer, String>) items.clone();
		}
		return copy;
	}

	public Integer getClientId() {
		return clientId;
	}

	public String getName(Integer id) {
		synchronized (items) {
			return items.get(id);
		}
	}

	public void put(Integer id, String name) {
		synchronized (items) {
			items.put(id, name);
		}
	}
}
