/*
 * Streams the items of the cache's tenant in id order, calling the listener once per row. Each row
 * is a two-element String array, id then name. getRowClassName names String[] as the row type.
 */
package net.taldatec.example;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import net.taldatec.transaction.Cache;
import net.taldatec.transaction.IAsyncResultListener;
import net.taldatec.transaction.TView;
import net.taldatec.transaction.TransactException;

/**
 * Streams the tenant's items, one row (id, name) a result.
 */
public class TItemView extends TView {
	private static final long serialVersionUID = 1L;

	@Override
	public String getRowClassName() {
		// This is the JVM name "[Ljava.lang.String;".
		return String[].class.getName();
	}

	@Override
	public void executeSQL(Connection c, Cache cache, IAsyncResultListener l) throws TransactException {
		try (PreparedStatement s = c.prepareStatement("SELECT id, name FROM items WHERE client_id = ? ORDER BY id")) {
			// The cache must be an ItemCache populated for a tenant. Otherwise the cast fails, or
			// unboxing a null client id does.
			s.setInt(1, ((ItemCache) cache).getClientId());
			ResultSet r = s.executeQuery();
			// getString turns the integer id into text, so id 7 arrives as "7". An IOException
			// from the listener is wrapped like a SQL error.
			while (r.next())
				l.processResult(new String[] { r.getString(1), r.getString(2) });
		} catch (SQLException | IOException e) {
			throw new TransactException("item view", e);
		}
	}
}
