/*
 * Saves one item of the cache's tenant. With a null id it inserts a new row and takes the
 * generated key; otherwise it renames the existing row. executeCache then writes the same id and
 * name into the ItemCache. After an insert the id field holds the new key, which getId and
 * executeCache both read.
 */
package net.taldatec.example;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import net.taldatec.transaction.Cache;
import net.taldatec.transaction.TransactException;
import net.taldatec.transaction.Transaction;

/**
 * Inserts an item of the tenant (id null) or renames it; the result is the item's id.
 */
public class TSaveItem extends Transaction {
	private static final long serialVersionUID = 1L;

	private Integer id;
	private String name;

	public TSaveItem(Integer id, String name) {
		this.id = id;
		this.name = name;
	}

	@Override
	public Serializable executeSQL(Connection c, Cache cache) throws TransactException {
		Integer clientId = ((ItemCache) cache).getClientId();
		try {
			if (id == null) {
				try (PreparedStatement s = c.prepareStatement("INSERT INTO items (client_id, name) VALUES (?, ?)",
						Statement.RETURN_GENERATED_KEYS)) {
					s.setInt(1, clientId);
					s.setString(2, name);
					s.executeUpdate();
					ResultSet r = s.getGeneratedKeys();
					// The first generated key becomes the id: if the database assigns 12, the
					// transaction then carries id 12 and returns it.
					r.next();
					id = r.getInt(1);
				}
			} else {
				try (PreparedStatement s = c.prepareStatement("UPDATE items SET name = ? WHERE id = ? AND client_id = ?")) {
					s.setString(1, name);
					s.setInt(2, id);
					s.setInt(3, clientId);
					// An id that does not exist for this tenant updates zero rows and fails with
					// "not found".
					if (s.executeUpdate() == 0)
						throw new TransactException("not found");
				}
			}
		} catch (SQLException e) {
			throw new TransactException("save item", e);
		}
		return id;
	}

	@Override
	public Serializable executeCache(Cache cache) throws TransactException {
		((ItemCache) cache).put(id, name);
		// For a new item this relies on executeSQL having run first, since only executeSQL fills
		// in id.
		return id;
	}

	public Integer getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
