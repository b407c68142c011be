package net.taldatec.transaction;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;

/**
 * Liefert ein Dokument aus dem Dokumenten-Speicher
 */
public abstract class TDownload extends Transaction {
	private static final long serialVersionUID = 1L;

	/** Einstellungen des Servlets, für die Unterklasse */
	protected transient IPropertySource properties;

	/**
	 * Stays null until a subclass sets it, for example in prepareMetadata.
	 */
	protected String mimeType;

	/**
	 * The field is transient, so after deserialization it is null until this method is called
	 * again.
	 */
	public void initProperties(IPropertySource properties) {
		this.properties = properties;
	}

	/** Ermittelt die Metadaten des Dokuments, vor allem den Mime-Type */
	public abstract void prepareMetadata(Connection c, Cache cache) throws TransactException;

	public String getMimeType() {
		return mimeType;
	}

	public abstract void executeDownload(Connection c, Cache cache, IDocStore docStore, OutputStream out)
			throws TransactException, IOException;
}
