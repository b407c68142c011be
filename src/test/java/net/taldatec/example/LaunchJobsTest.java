/*
 * Tests the example web application running in the embedded Tomcat that ExampleTomcat provides,
 * using its static helpers to send requests, read answers, reach the database and inspect the
 * captured log lines in LOG. Each test sends one kind of request and checks the body or status
 * code: the JNLP descriptor, the JSON launch configuration, the client jar hash, Base64-encoded
 * XML and JSON requests, and finally the state left by servlet start-up.
 */
package net.taldatec.example;

import static net.taldatec.example.ExampleTomcat.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** Descriptor, config, hash, XML and JSON requests and the start-up, through the example in Tomcat */
public class LaunchJobsTest {

	@Test
	public void jnlpDescriptor() throws Exception {
		HttpURLConnection c = get("jnlp=demo");
		// Only the part before ';' is compared, so a charset parameter after the media type does
		// not break the check.
		assertEquals("application/x-java-jnlp-file", c.getContentType().split(";")[0]);
		String jnlp = text(c);
		assertTrue(jnlp.contains("codebase=\"" + base() + "\""), jnlp);
		assertTrue(jnlp.contains("<jar href=\"client.jar\"/>"));
		assertTrue(jnlp.contains("main-class=\"net.taldatec.example.client.Main\""));
		// The servlet URL argument must come before the config name argument; first > 0 also fails
		// when indexOf returns -1 because the argument is missing.
		int first = jnlp.indexOf("<argument>" + base() + "/servlet</argument>");
		assertTrue(first > 0 && jnlp.indexOf("<argument>demo</argument>") > first, jnlp);
		// an ampersand and quotes in a value stay well-formed XML
		assertEquals("Demo client: items & \"docs\"", DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(jnlp.getBytes("UTF-8"))).getElementsByTagName("description").item(0).getTextContent());
		// A configuration name the server does not know is rejected with 400, not answered with an
		// empty descriptor.
		assertEquals(400, get("jnlp=unknown").getResponseCode());
	}

	@Test
	public void launchConfig() throws Exception {
		JsonObject config = JsonParser.parseString(text(get("config=demo"))).getAsJsonObject();
		assertEquals(1, config.get("tenant-no").getAsInt());
		assertEquals("-Xmx256m", config.getAsJsonArray("java-vm-args").get(0).getAsString());
		// quotes and a Windows path come back as they were set
		assertEquals("Demo client: items & \"docs\"", config.get("description").getAsString());
		// The Java literal's double backslash is one backslash, so the third VM argument must hold
		// exactly C:\Demo.
		assertEquals("-Ddemo.dir=C:\\Demo", config.getAsJsonArray("java-vm-args").get(2).getAsString());
		assertEquals(base() + "/client.jar", config.get("jar-url").getAsString());
		// This URL asks the servlet for the jar hash, the same request that jarHash checks.
		assertEquals(base() + "/servlet?config=demo&key=hash", config.get("hash-url").getAsString());
		assertEquals(400, get("config=unknown").getResponseCode());
	}

	@Test
	public void jarHash() throws Exception {
		MessageDigest d = MessageDigest.getInstance("SHA-256");
		// The expected value is the Base64 text of the SHA-256 digest over the client.jar bytes,
		// read from a path relative to the working directory.
		String expected = Base64.getEncoder().encodeToString(d.digest(bytes(new FileInputStream(new File("example/webapp/client.jar")))));
		assertEquals(expected, text(get("config=demo&key=hash")));
		// A second identical request must give the same text, so the hash does not change between
		// calls.
		assertEquals(expected, text(get("config=demo&key=hash")));
	}

	@Test
	public void xmlRequest() throws Exception {
		// Two items with qty 2 and 3 should give items="2" and total="5" (2 + 3) in the answer.
		String xml = "<order><item qty=\"2\"/><item qty=\"3\"/></order>";
		HttpURLConnection c = post(query("func", "xml", "xml", Base64.getEncoder().encodeToString(xml.getBytes("UTF-8"))));
		assertEquals("<result name=\"order\" items=\"2\" total=\"5\"/>", text(c));

		// The XML is cut off after "<item", so parsing fails on the server and it answers 500.
		c = post(query("func", "xml", "xml", Base64.getEncoder().encodeToString("<order><item".getBytes("UTF-8"))));
		assertEquals(500, c.getResponseCode());
		// the library's ERROR line reaches the Tomcat log through the example's TomcatLogger
		assertTrue(LOG.stream().anyMatch(l -> l.startsWith("ERROR ") && l.contains("serviceXMLRequest") && l.contains("STACK")), LOG.toString());
	}

	@Test
	public void jsonRequest() throws Exception {
		// The sum of 1, 2 and 3.5 is 6.5.
		HttpURLConnection c = post(query("func", "json", "json", Base64.getEncoder().encodeToString("{\"values\":[1,2,3.5]}".getBytes("UTF-8"))));
		assertEquals(6.5, JsonParser.parseString(text(c)).getAsJsonObject().get("sum").getAsDouble());
	}

	@Test
	public void startUpFillsCacheOfTenant() throws Exception {
		ItemCache cache = (ItemCache) servlet().getCache();
		try (Connection c = database()) {
			// For each of the first four items, the cache must hold the name only when client_id
			// is 1, matching tenant-no 1 in the launch config; items of other clients must map to
			// null.
			ResultSet r = c.createStatement().executeQuery("SELECT id, name, client_id FROM items WHERE id <= 4");
			while (r.next())
				assertEquals(r.getInt(3) == 1 ? r.getString(2) : null, cache.getName(r.getInt(1)));
		}
		// Start-up must also have written its INFO line to the Tomcat log.
		assertTrue(LOG.stream().anyMatch(l -> l.startsWith("INFO ") && l.contains("example servlet initialized")), LOG.toString());
	}
}
