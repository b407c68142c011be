/*
 * Tests the serialized-object protocol through one RichClient logged in before all tests and
 * closed after them. Each test posts form queries or encoded transactions with the ExampleTomcat
 * helpers, then checks status codes, the example database, the servlet's cache and the notifier
 * stream. Server, database and client session are shared, so items saved in one test stay visible
 * to the others.
 */
package net.taldatec.example;

import static net.taldatec.example.ExampleTomcat.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.taldatec.transaction.CompressedObjectBuffer;
import net.taldatec.transaction.TBulk;
import net.taldatec.transaction.TSession;
import net.taldatec.transaction.TransactException;
import net.taldatec.transaction.Transaction;

/** The rich client's jobs: login, notifier, transactions, async, upload, download, logout, statistics */
public class BinaryProtocolTest {
	/**
	 * Client logged in with a notifier, shared by every test; login must run before any test uses
	 * it.
	 */
	private static RichClient client;

	@BeforeAll
	public static void login() throws Exception {
		// Starts the embedded server unless an earlier test class already did.
		port();
		client = new RichClient(true);
	}

	@AfterAll
	public static void logout() throws Exception {
		client.close();
	}

	/**
	 * Reads the name straight from the database, bypassing the servlet, and gives null when no row
	 * has that id.
	 */
	private static String dbName(Object id) throws Exception {
		try (Connection c = database()) {
			ResultSet r = c.createStatement().executeQuery("SELECT name FROM items WHERE id = " + id);
			return r.next() ? r.getString(1) : null;
		}
	}

	/** A serialized object of a class outside the transactions' packages is answered 400 and not read */
	private static void assertRefusesForeignClass(String func) throws Exception {
		// LOG holds the web application's messages for the whole run, so only lines added after
		// this point are inspected.
		int before = LOG.size();
		assertEquals(400, post(query("func", func, "transaction", encode(new URI("http://localhost/"), false))).getResponseCode());
		// Copying first means the sublist is taken from a snapshot while server threads may still
		// append to LOG.
		List<String> lines = new ArrayList<String>(LOG).subList(before, LOG.size());
		assertTrue(lines.stream().anyMatch(l -> l.contains("ClassNotFoundException: java.net.URI")), lines.toString());
	}

	@Test
	public void loginAnswersSessionOfTenant() throws Exception {
		TSession s = client.session;
		assertEquals("anna", s.getUserName());
		assertEquals(Integer.valueOf(1), s.getClientNo());
		// not only the login time and a counter, which another client could guess
		assertFalse(s.getSessionId().matches("\\d+\\.\\d+"), s.getSessionId());
		// Expects 403 for a wrong password but 400 for a non-numeric user type or a missing
		// password, so bad input and bad credentials are told apart.
		assertEquals(403, RichClient.login("1", "anna", "wrong").getResponseCode());
		assertEquals(400, RichClient.login("x", "anna", "secret").getResponseCode());
		assertEquals(400, post(query("func", "login", "userType", "1", "userName", "anna")).getResponseCode());
	}

	@Test
	public void notifierStreamsCacheFirstThenBatchesAndHeartbeats() throws Exception {
		// A second client is used so the shared client's notifier stream is not consumed here.
		RichClient other = new RichClient(true);
		try {
			// Expected order on a fresh notifier: a CompressedObjectBuffer, the item cache
			// snapshot, then the byte 1 and the byte 33.
			assertNotNull(other.next(CompressedObjectBuffer.class));
			ItemCache cache = other.next(ItemCache.class);
			assertEquals("Schraube", cache.getName(1));
			assertNull(cache.getName(4));
			assertEquals(Byte.valueOf((byte) 1), other.next(Byte.class));
			assertEquals(Byte.valueOf((byte) 33), other.next(Byte.class));
		} finally {
			other.close();
		}
		// Both an unknown session id and the id of the session just closed must get 408.
		assertEquals(408, post(query("func", "notify", "sessionId", "unknown")).getResponseCode());
		assertEquals(408, post(query("func", "notify", "sessionId", other.session.getSessionId())).getResponseCode());
	}

	@Test
	public void transactionWritesReadsAndNotifies() throws Exception {
		// Saving with a null id yields a new id, which is then looked up both in the database and
		// in the servlet's live cache.
		Integer id = (Integer) client.transact(new TSaveItem(null, "Nagel"));
		assertEquals("Nagel", dbName(id));
		assertEquals("Nagel", ((ItemCache) servlet().getCache()).getName(id));
		TSaveItem notified;
		// Skips notifications for other saves, which earlier tests may have left on the shared
		// stream, until the one for this id arrives or next returns null.
		while ((notified = client.next(TSaveItem.class)) != null && !id.equals(notified.getId()))
			;
		assertNotNull(notified);

		// Here the response body is read directly as one serialized object and must hold the same
		// id.
		assertEquals(id, readObject(client.send("transact", new TSaveItem(id, "Stahlnagel"), true)));
		assertEquals("Stahlnagel", client.transact(new TReadItem(id)));
		// A failed read comes back as the TransactException object itself, not as an HTTP error.
		TransactException missing = (TransactException) client.transact(new TReadItem(999999));
		assertEquals("not found", missing.getMessage());

		Vector<Transaction> two = new Vector<Transaction>(Arrays.asList(new TSaveItem(null, "Dübel"), new TSaveItem(null, "Haken")));
		// The bulk answer is a Vector of ids in the order the two saves were given.
		Vector<?> ids = (Vector<?>) client.transact(new TBulk(two));
		assertEquals("Dübel", dbName(ids.get(0)));
		assertEquals("Haken", dbName(ids.get(1)));

		RichClient noNotifier = new RichClient(false);
		// A client logged in without a notifier is refused with 403, even for a read.
		assertEquals(403, noNotifier.send("transact", new TReadItem(1), false).getResponseCode());
		// A transact post without a transaction parameter gets 400.
		assertEquals(400, post(query("func", "transact")).getResponseCode());
		assertRefusesForeignClass("transact");
	}

	@Test
	public void asyncViewStreamsRowsOfTenant() throws Exception {
		// Rows are String arrays of id and name; the item of another client number must not
		// appear.
		Vector<Object> rows = client.async(new TItemView());
		assertArrayEquals(new String[] { "1", "Schraube" }, (String[]) rows.get(0));
		assertTrue(rows.stream().noneMatch(r -> ((String[]) r)[1].equals("Fremder Artikel")));
		assertRefusesForeignClass("async");
	}

	@Test
	public void uploadSearchDownloadDelete() throws Exception {
		String docId = (String) client.upload("notes.txt", "Die Lieferung kommt am Montag");
		String other = (String) client.upload("other.txt", "nichts weiter");
		// The lower-case search word matches the upload that has it capitalized and not the other
		// one.
		assertEquals(Arrays.asList(docId), client.async(new TSearchDocs("montag")));

		HttpURLConnection down = client.send("down", new TDownloadDoc(docId), false);
		// Only the MIME type before any charset parameter is compared.
		assertEquals("text/plain", down.getContentType().split(";")[0]);
		assertEquals("Die Lieferung kommt am Montag", text(down));

		RichClient noNotifier = new RichClient(false);
		assertEquals(403, noNotifier.send("down", new TDownloadDoc(docId), false).getResponseCode());
		assertRefusesForeignClass("down");
		// the same session from another address of this machine
		try (Socket s = new Socket(InetAddress.getByName("localhost"), port(), InetAddress.getByName("127.0.0.2"), 0)) {
			OutputStream out = s.getOutputStream();
			out.write(("GET /app/servlet?" + query("func", "down", "transaction", encode(client.own(new TDownloadDoc(docId)), false))
					+ " HTTP/1.0\r\n\r\n").getBytes("UTF-8"));
			InputStream in = s.getInputStream();
			assertTrue(new String(bytes(in), "UTF-8").startsWith("HTTP/1.1 403"));
		}

		// Deleting answers the document id; its file must leave the docs directory while the other
		// upload stays, and a second delete reports not found.
		assertEquals(docId, client.transact(new TDeleteDocument(docId)));
		assertFalse(new java.io.File(System.getProperty("example.dir"), "docs/" + docId).exists());
		assertTrue(new java.io.File(System.getProperty("example.dir"), "docs/" + other).exists());
		assertEquals("not found", ((TransactException) client.transact(new TDeleteDocument(docId))).getMessage());
	}

	@Test
	public void logoutEndsStreamAndStatisticsCount() throws Exception {
		// A second session is opened so the listing can be checked before and after its logout.
		RichClient other = new RichClient(true);
		String stat = query("func", "stat", "sessionId", client.session.getSessionId());
		String dump = text(get(stat));
		assertTrue(dump.contains("anna;") && dump.contains(other.session.getSessionId()), dump);
		other.close();
		// Closing ends that client's notifier stream, which must then yield an exception.
		assertNotNull(other.next(Exception.class));
		assertFalse(text(get(stat)).contains(other.session.getSessionId()));
		// the sessions are listed to a logged-in client only
		assertEquals(403, get("func=stat").getResponseCode());
		// A session id that was valid before its logout no longer opens the statistics.
		assertEquals(403, get(query("func", "stat", "sessionId", other.session.getSessionId())).getResponseCode());

		// Saving the existing item with its current name guarantees at least one TSaveItem entry
		// in the transaction statistics.
		client.transact(new TSaveItem(1, "Schraube"));
		JsonObject transstat = JsonParser.parseString(text(get("func=transstat"))).getAsJsonObject();
		assertTrue(transstat.getAsJsonArray(TSaveItem.class.getName()).get(0).getAsLong() >= 1, transstat.toString());
	}
}
