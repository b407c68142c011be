/*
 * Writes every table of the connection's catalog into one UTF-8 XML file. For each table the file
 * holds its column names and types, then each row's values as text. Subclasses supply the
 * connection, the folder and file name, and an optional progress writer. execute obtains these and
 * writes the file. Its finally block then closes the file, hands back the connection and closes
 * the writer, even after a failure.
 */
package de.obj.db.task;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.Vector;

/**
 * Sichert alle Tabellen der Datenbank mit ihren Spalten und Zeilen in eine XML-Datei
 * &lt;Backup-Verzeichnis&gt;/&lt;Dateiname&gt;.xml
 */
public abstract class AbstractBackupByXMLStructureTask {

	protected abstract Connection getConnection() throws Exception;

	protected abstract void closeConnection(Connection c);

	protected abstract String getBackupDir();

	protected abstract String getFileName();

	/**
	 * May return null. execute then skips the progress lines but still passes the null to
	 * closePrintWriter.
	 */
	protected abstract PrintWriter getPrintWriter();

	protected abstract void closePrintWriter(PrintWriter w);

	public void execute() throws Exception {
		PrintWriter w = getPrintWriter();
		Connection c = null;
		PrintWriter out = null;
		try {
			c = getConnection();
			File dir = new File(getBackupDir());
			// An existing folder is used as it is. If mkdirs fails, the backup stops with an
			// IOException before any file is opened.
			if (!dir.isDirectory() && !dir.mkdirs())
				throw new IOException("cannot create " + dir);
			// ".xml" is appended to the name, so "nightly" in /backup gives /backup/nightly.xml.
			// An existing file of that name is overwritten.
			File file = new File(dir, getFileName() + ".xml");
			out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
			out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			out.println("<database name=\"" + escape(c.getCatalog()) + "\">");
			DatabaseMetaData md = c.getMetaData();
			Vector<String> tables = new Vector<String>();
			// Only entries of type TABLE in the current catalog are listed, so views are left out.
			// All names are collected and the metadata result is closed before any table is read.
			ResultSet rs = md.getTables(c.getCatalog(), null, "%", new String[] { "TABLE" });
			while (rs.next())
				tables.add(rs.getString("TABLE_NAME"));
			rs.close();
			for (String table : tables) {
				int rows = 0;
				out.println("<table name=\"" + escape(table) + "\">");
				Statement s = c.createStatement();
				try {
					ResultSet r = s.executeQuery("SELECT * FROM " + table);
					ResultSetMetaData rmd = r.getMetaData();
					out.println("<columns>");
					for (int i = 1; i <= rmd.getColumnCount(); i++)
						out.println("<column name=\"" + escape(rmd.getColumnName(i)) + "\" type=\""
								+ escape(rmd.getColumnTypeName(i)) + "\"/>");
					out.println("</columns>");
					while (r.next()) {
						out.print("<row>");
						for (int i = 1; i <= rmd.getColumnCount(); i++) {
							// Every value is read with getString, so numbers and dates appear in
							// the driver's text form. SQL NULL becomes an empty col with
							// null="true", which keeps it distinct from an empty string.
							String value = r.getString(i);
							if (value == null)
								out.print("<col null=\"true\"/>");
							else
								out.print("<col>" + escape(value) + "</col>");
						}
						out.println("</row>");
						rows++;
					}
					r.close();
				} finally {
					s.close();
				}
				out.println("</table>");
				// A line such as "backup items: 3 rows" is flushed after each table.
				if (w != null) {
					w.println("backup " + table + ": " + rows + " rows");
					w.flush();
				}
			}
			out.println("</database>");
		} finally {
			if (out != null)
				out.close();
			// If getConnection failed, closeConnection receives null.
			closeConnection(c);
			closePrintWriter(w);
		}
	}

	/**
	 * Replaces the five XML special characters with entities. Any other control character below
	 * 0x20, except tab, newline and carriage return, becomes U+FFFD, since XML 1.0 does not allow
	 * these characters. null gives an empty string, and "a<b" becomes "a&lt;b".
	 */
	private static String escape(String s) {
		if (s == null)
			return "";
		StringBuilder b = new StringBuilder();
		for (char ch : s.toCharArray()) {
			switch (ch) {
			case '<':
				b.append("&lt;");
				break;
			case '>':
				b.append("&gt;");
				break;
			case '&':
				b.append("&amp;");
				break;
			case '"':
				b.append("&quot;");
				break;
			case '\'':
				b.append("&apos;");
				break;
			default:
				if (ch < 0x20 && ch != '\t' && ch != '\n' && ch != '\r')
					b.append("&#xFFFD;");
				else
					b.append(ch);
			}
		}
		return b.toString();
	}
}
