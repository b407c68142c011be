/*
 * Deletes one document in two steps: first the docs row, then the stored file through the doc
 * store. Only the variant that receives the doc store does this work. The plain executeSQL always
 * throws, and executeCache returns the id without touching the cache.
 */
package net.taldatec.example;

import java.io.IOException;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import net.taldatec.transaction.Cache;
import net.taldatec.transaction.IDocStore;
import net.taldatec.transaction.TDeleteDoc;
import net.taldatec.transaction.TransactException;

/**
 * Removes a document's docs row and its file.
 */
public class TDeleteDocument extends TDeleteDoc {
	private static final long serialVersionUID = 1L;

	private String docId;

	public TDeleteDocument(String docId) {
		this.docId = docId;
	}

	@Override
	public Serializable executeSQL(Connection c, Cache cache, IDocStore docStore) throws TransactException {
		try (PreparedStatement s = c.prepareStatement("DELETE FROM docs WHERE id = ?")) {
			s.setString(1, docId);
			// Zero affected rows means there is no such id, and the file is then left untouched. A
			// failed file delete after the row is gone is wrapped in TransactException, just like
			// a SQL error.
			if (s.executeUpdate() == 0)
				throw new TransactException("not found");
			docStore.delete(docId);
		} catch (SQLException | IOException e) {
			throw new TransactException("delete document", e);
		}
		return docId;
	}

	@Override
	public Serializable executeSQL(Connection c, Cache cache) throws TransactException {
		throw new TransactException("delete needs the doc store");
	}

	@Override
	public Serializable executeCache(Cache cache) throws TransactException {
		return docId;
	}
}
