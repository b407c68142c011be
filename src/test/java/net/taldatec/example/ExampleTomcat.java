/*
 * Starts one embedded Tomcat for the whole test run, on a port found by binding a throwaway
 * socket, and gives tests helpers to reach it: form POST and GET against the servlet, query
 * building, response reading, Base64 encoding of serialized objects and an own database
 * connection. The web application's log records are captured into LOG so tests can search them.
 */
package net.taldatec.example;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.zip.DeflaterOutputStream;

import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.startup.Tomcat;

/** Starts the example once for all tests (ExampleServer on a free port) and talks HTTP to it. */
public class ExampleTomcat {
	/**
	 * Synchronized because container threads append while tests read; readers copy it before
	 * iterating.
	 */
	public static final List<String> LOG = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Logger of the /app context inside Tomcat's container hierarchy.
	 */
	private static final Logger CONTEXT_LOG = Logger.getLogger("org.apache.catalina.core.ContainerBase.[Tomcat].[localhost].[/app]");
	private static Tomcat tomcat;
	private static int port;

	/**
	 * Synchronized so that concurrent first callers start the server once; later calls only return
	 * the stored port.
	 */
	public static synchronized int port() throws Exception {
		if (tomcat == null) {
			// Binding port 0 lets the operating system pick a free port, whose number is kept
			// after the socket closes.
			try (ServerSocket s = new ServerSocket(0)) {
				port = s.getLocalPort();
			}
			CONTEXT_LOG.addHandler(new Handler() {
				public void publish(LogRecord r) {
					// Each record is stored as its message plus, when present, the throwable's
					// toString after a STACK marker; assertRefusesForeignClass searches these
					// lines.
					LOG.add(r.getMessage() + (r.getThrown() == null ? "" : " STACK " + r.getThrown()));
				}

				public void flush() {
				}

				public void close() {
				}
			});
			tomcat = ExampleServer.start(port);
		}
		return port;
	}

	public static Context context() throws Exception {
		port();
		// /app is the same context path that base() uses.
		return (Context) tomcat.getHost().findChild("/app");
	}

	public static ExampleServlet servlet() throws Exception {
		// allocate hands out the container's servlet instance, so tests see its live cache.
		return (ExampleServlet) ((Wrapper) context().findChild("ExampleServlet")).allocate();
	}

	public interface WebappCall {
		void run() throws Exception;
	}

	/** Runs the call with the web application's class loader, to which java:comp/env is bound */
	public static void inWebapp(WebappCall call) throws Exception {
		Thread t = Thread.currentThread();
		ClassLoader old = t.getContextClassLoader();
		// With the web application's class loader as context loader, JNDI lookups inside call
		// resolve for the web app; finally restores the old loader even when call throws.
		t.setContextClassLoader(context().getLoader().getClassLoader());
		try {
			call.run();
		} finally {
			t.setContextClassLoader(old);
		}
	}

	/** A connection of the test's own to the example database */
	public static java.sql.Connection database() throws Exception {
		return java.sql.DriverManager.getConnection("jdbc:mariadb://localhost:3306/example", "example", "example");
	}

	public static String base() throws Exception {
		return "http://localhost:" + port() + "/app";
	}

	/** Builds a query: name, value, name, value … (values URL-encoded) */
	public static String query(String... nameValues) throws IOException {
		StringBuilder b = new StringBuilder();
		// Names and values alternate: query("a", "1", "b", "x y") gives a=1&b=x+y.
		for (int i = 0; i < nameValues.length; i += 2)
			b.append(i == 0 ? "" : "&").append(nameValues[i]).append('=').append(URLEncoder.encode(nameValues[i + 1], "UTF-8"));
		return b.toString();
	}

	/** POSTs the form to /app/servlet; the connection's answer is not read yet */
	public static HttpURLConnection post(String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(base() + "/servlet").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.getBytes("UTF-8"));
		}
		// Only the body has been sent; reading the response code or stream later completes the
		// exchange.
		return c;
	}

	public static HttpURLConnection get(String url) throws Exception {
		// A full URL is used as given; anything else is taken as a query for /app/servlet.
		return (HttpURLConnection) new URL(url.startsWith("http") ? url : base() + "/servlet?" + url).openConnection();
	}

	public static byte[] bytes(InputStream in) throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0)
			bout.write(buffer, 0, n);
		// The stream is closed here, so callers must not read it again.
		in.close();
		return bout.toByteArray();
	}

	public static String text(HttpURLConnection c) throws IOException {
		return new String(bytes(c.getInputStream()), "UTF-8");
	}

	/** Java-serialized, optionally deflated, Base64 */
	public static String encode(Object o, boolean deflate) throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		OutputStream out = deflate ? new DeflaterOutputStream(bout) : bout;
		try (ObjectOutputStream oout = new ObjectOutputStream(out)) {
			oout.writeObject(o);
		}
		// Base64 turns the bytes into text for a form or URL parameter; query still URL-encodes
		// its +, / and = characters.
		return Base64.getEncoder().encodeToString(bout.toByteArray());
	}

	public static Object readObject(HttpURLConnection c) throws Exception {
		// The body must be one plain serialized object; no Base64 decoding or inflation is
		// applied.
		try (ObjectInputStream oin = new ObjectInputStream(c.getInputStream())) {
			return oin.readObject();
		}
	}
}
