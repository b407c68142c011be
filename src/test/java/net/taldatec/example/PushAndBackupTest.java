/*
 * Tests two server features through the embedded Tomcat: pushing committed transactions to
 * WebSocket clients, and writing an XML backup of the database. The push test opens two WebSocket
 * sessions and then sends saves through a RichClient. It reads each session's messages from its
 * own queue and closes one session partway through. The backup test calls the servlet directly,
 * inside and outside the web application's thread, then parses the written file and checks the
 * log.
 */
package net.taldatec.example;

import static net.taldatec.example.ExampleTomcat.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.ContainerProvider;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** WebSocket push of committed transactions and the XML backup of the database */
public class PushAndBackupTest {

	/**
	 * Opens a client WebSocket to /app/ws on the test port and puts every whole text message into
	 * the given queue; the handler is added in onOpen, so it catches every message from the start
	 * of the session.
	 */
	private static Session connect(final LinkedBlockingQueue<String> messages) throws Exception {
		return ContainerProvider.getWebSocketContainer().connectToServer(new Endpoint() {
			@Override
			public void onOpen(Session session, EndpointConfig config) {
				session.addMessageHandler(new MessageHandler.Whole<String>() {
					public void onMessage(String message) {
						messages.add(message);
					}
				});
			}
		}, ClientEndpointConfig.Builder.create().build(), new URI("ws://localhost:" + port() + "/app/ws"));
	}

	@Test
	public void webSocketReceivesCommittedTransactions() throws Exception {
		// Each session has its own queue, so the second session can be checked after the first one
		// is closed.
		LinkedBlockingQueue<String> first = new LinkedBlockingQueue<String>();
		LinkedBlockingQueue<String> second = new LinkedBlockingQueue<String>();
		Session ws1 = connect(first);
		Session ws2 = connect(second);
		// With true, the client also opens its notifier stream; try-with-resources logs it out
		// when the test ends.
		try (RichClient client = new RichClient(true)) {
			// A null id saves a new item, and the result is the id it was given.
			Integer id = (Integer) client.transact(new TSaveItem(null, "Klammer"));
			String message = first.poll(5, TimeUnit.SECONDS);
			// The pushed JSON must start with a class field naming the transaction's class,
			// followed by its fields.
			assertTrue(message.startsWith("{\"class\":\"" + TSaveItem.class.getName() + "\""), message);
			assertTrue(message.contains("\"id\":" + id) && message.contains("\"name\":\"Klammer\""), message);
			// heartbeats (every second) send nothing
			assertNull(first.poll(1500, TimeUnit.MILLISECONDS));

			ws1.close();
			// Saving with an existing id updates that item and returns the same id.
			assertEquals(id, client.transact(new TSaveItem(id, "Büroklammer")));
			// The first poll takes the message for the first save, which the second session also
			// got, so the next one must be the update.
			assertNotNull(second.poll(5, TimeUnit.SECONDS));
			assertTrue(second.poll(5, TimeUnit.SECONDS).contains("Büroklammer"));
		} finally {
			ws2.close();
		}
	}

	@Test
	public void backupWritesEveryTable() throws Exception {
		ExampleServlet servlet = servlet();
		StringWriter progress = new StringWriter();
		// The backup runs inside the web application so its database lookup can succeed; progress
		// collects the lines it reports.
		inWebapp(() -> servlet.backupDatabase(new PrintWriter(progress), "backup-test"));
		// The file is expected under example.dir in backup/<year-month of now>/ with the given
		// name plus .xml.
		File file = new File(System.getProperty("example.dir"), "backup/" + new SimpleDateFormat("yyyy-MM").format(new Date())
				+ "/backup-test.xml");
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
		NodeList tables = doc.getElementsByTagName("table");
		assertEquals(3, tables.getLength());
		// Three tables should produce three progress lines; split drops a trailing empty string,
		// so a final newline does not add a fourth part.
		assertEquals(3, progress.toString().split("\n").length, progress.toString());
		String names = "";
		for (int i = 0; i < tables.getLength(); i++) {
			Element table = (Element) tables.item(i);
			names += table.getAttribute("name") + " ";
			if (table.getAttribute("name").equals("items")) {
				assertEquals(3, table.getElementsByTagName("column").getLength());
				// getTextContent returns parsed text, so finding "<M8> & Co" shows the angle
				// brackets and ampersand were escaped on writing and restored on reading.
				assertTrue(table.getTextContent().contains("Scheibe <M8> & Co"));
			}
		}
		assertTrue(names.contains("users") && names.contains("docs"), names);

		// outside the web application's thread there is no java:comp/env, so the connection fails
		servlet.backupDatabase(new PrintWriter(new StringWriter()), "backup-failed");
		assertTrue(LOG.stream().anyMatch(l -> l.startsWith("ERROR ") && l.contains("backupDatabase")), LOG.toString());
	}
}
