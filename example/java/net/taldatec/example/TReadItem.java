/*
 * Reads one item's name, either from the database, limited to the cache's tenant, or from the
 * ItemCache. getKey exposes the item id.
 */
package net.taldatec.example;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import net.taldatec.transaction.Cache;
import net.taldatec.transaction.TRead;
import net.taldatec.transaction.TransactException;

/**
 * Reads an item's name from the database; an unknown id gives "not found".
 */
public class TReadItem extends TRead {
	private static final long serialVersionUID = 1L;

	private Integer id;

	public TReadItem(Integer id) {
		this.id = id;
	}

	@Override
	public Serializable getKey() {
		return id;
	}

	@Override
	public Serializable executeSQL(Connection c, Cache cache) throws TransactException {
		try (PreparedStatement s = c.prepareStatement("SELECT name FROM items WHERE id = ? AND client_id = ?")) {
			s.setInt(1, id);
			s.setInt(2, ((ItemCache) cache).getClientId());
			ResultSet r = s.executeQuery();
			// No row means "not found", and that includes an id that belongs to another tenant.
			if (!r.next())
				throw new TransactException("not found");
			return r.getString(1);
		} catch (SQLException e) {
			throw new TransactException("read item", e);
		}
	}

	@Override
	public Serializable executeCache(Cache cache) throws TransactException {
		// Unlike executeSQL, this path returns null for an id the cache does not hold instead of
		// throwing.
		return ((ItemCache) cache).getName(id);
	}
}
