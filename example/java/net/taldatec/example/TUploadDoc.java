/*
 * Uploads a document. It generates a random UUID as the id, inserts a docs row with the mime type,
 * has the doc store write the stream under that id, and returns the id. executeCache returns the
 * id kept from executeSQL. The plain executeSQL always throws.
 */
package net.taldatec.example;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.UUID;

import net.taldatec.transaction.Cache;
import net.taldatec.transaction.IDocStore;
import net.taldatec.transaction.TUpload;
import net.taldatec.transaction.TransactException;

/**
 * Stores an uploaded file in the doc store and a docs row with its mime type; the result is the new
 * document's id.
 */
public class TUploadDoc extends TUpload {
	private static final long serialVersionUID = 1L;

	private String docId;

	@Override
	public Serializable executeSQL(Connection c, Cache cache, IDocStore docStore, InputStream in, String mimeType)
			throws TransactException {
		docId = UUID.randomUUID().toString();
		// The row is inserted before the file is written, so a store failure surfaces as a
		// TransactException after the insert has already run.
		try (PreparedStatement s = c.prepareStatement("INSERT INTO docs (id, mime_type) VALUES (?, ?)")) {
			s.setString(1, docId);
			s.setString(2, mimeType);
			s.executeUpdate();
			docStore.store(docId, in);
		} catch (SQLException | IOException e) {
			throw new TransactException("upload", e);
		}
		return docId;
	}

	@Override
	public Serializable executeSQL(Connection c, Cache cache) throws TransactException {
		throw new TransactException("upload needs a file");
	}

	@Override
	public Serializable executeCache(Cache cache) throws TransactException {
		// Before executeSQL has run, docId is null.
		return docId;
	}
}
