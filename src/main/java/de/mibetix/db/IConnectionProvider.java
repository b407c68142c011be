/*
 * Hands out database connections and takes each one back through closeConnection.
 */
package de.mibetix.db;

import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.NamingException;

public interface IConnectionProvider {

	public Connection getConnection() throws SQLException, NamingException;

	public void closeConnection(Connection connection);
}
