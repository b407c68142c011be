/*
 * Gives a JSON request its channels to the response and to the server. It can answer with an
 * object, or with a raw stream plus headers. It can borrow and return database connections, and
 * run transactions either synchronously or with a per-result listener. It can also read named
 * resources.
 */
package net.rl.obj.json.transaction;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;

import javax.naming.NamingException;

import net.taldatec.transaction.AsyncTransaction;
import net.taldatec.transaction.IAsyncResultListener;
import net.taldatec.transaction.TransactException;
import net.taldatec.transaction.Transaction;

/**
 * Zugang einer JSON-Bean zur Antwort und zum Servlet
 */
public interface IResponder {

	public void respond(Object src) throws IOException;

	public OutputStream getResponseStream(String mimeType) throws IOException;

	public void setHeader(HashMap<String, String> header) throws IOException;

	public Connection openConnection() throws SQLException, NamingException;

	public void closeConnection(Connection c);

	/**
	 * ItemName answers the value returned here as it is.
	 */
	public Serializable executeAgent(Transaction transaction) throws TransactException;

	/**
	 * ItemList passes a listener that collects each result row into a list.
	 */
	public Serializable executeAgentAsync(AsyncTransaction transaction, IAsyncResultListener l) throws TransactException;

	public InputStream getResourceContent(String contentName) throws IOException;
}
