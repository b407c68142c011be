/*
 * Serves a stored document in two phases. prepareMetadata reads the mime type from the docs row
 * into the inherited mimeType field. executeDownload then copies the file from the doc store to
 * the output stream. These are the only two methods that do work; executeSQL and executeCache
 * always throw.
 */
package net.taldatec.example;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import net.taldatec.transaction.Cache;
import net.taldatec.transaction.IDocStore;
import net.taldatec.transaction.TDownload;
import net.taldatec.transaction.TransactException;

/**
 * Answers a stored document with the mime type of its docs row.
 */
public class TDownloadDoc extends TDownload {
	private static final long serialVersionUID = 1L;

	private String docId;

	public TDownloadDoc(String docId) {
		this.docId = docId;
	}

	@Override
	public void prepareMetadata(Connection c, Cache cache) throws TransactException {
		try (PreparedStatement s = c.prepareStatement("SELECT mime_type FROM docs WHERE id = ?")) {
			s.setString(1, docId);
			ResultSet r = s.executeQuery();
			// An unknown id fails here, in the metadata phase, before executeDownload copies
			// anything.
			if (!r.next())
				throw new TransactException("not found");
			mimeType = r.getString(1);
		} catch (SQLException e) {
			throw new TransactException("download", e);
		}
	}

	@Override
	public void executeDownload(Connection c, Cache cache, IDocStore docStore, OutputStream out)
			throws TransactException, IOException {
		// An IOException from the store passes through unwrapped, because this method declares it.
		docStore.load(docId, out);
	}

	@Override
	public Serializable executeSQL(Connection c, Cache cache) throws TransactException {
		throw new TransactException("download only");
	}

	@Override
	public Serializable executeCache(Cache cache) throws TransactException {
		throw new TransactException("download only");
	}
}
