/*
 * Tests three service rules inside the running example web application: how the property getters
 * fall back to defaults, that executeAgent runs a write on the cache once, and which levels
 * TomcatLogger writes. String environment entries are added to the Tomcat context before the
 * getters read them inside the web application. The logger tests route TomcatLogger into a proxy
 * ServletContext that records each log call as a string, so the output can be checked line by
 * line.
 */
package net.taldatec.service;

import static org.junit.jupiter.api.Assertions.*;

import java.io.Serializable;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;

import org.apache.catalina.Context;
import org.apache.tomcat.util.descriptor.web.ContextEnvironment;
import org.junit.jupiter.api.Test;

import net.taldatec.example.ExampleTomcat;
import net.taldatec.transaction.Cache;
import net.taldatec.transaction.TransactException;
import net.taldatec.transaction.Transaction;

/** The property getters' fallbacks, executeAgent's cache run and TomcatLogger's level filter */
public class ServiceRulesTest {

	/**
	 * Adds a String environment entry to the context's naming resources so the servlet's property
	 * lookup can find it by name.
	 */
	private static void addEnvironment(Context ctx, String name, String value) {
		ContextEnvironment e = new ContextEnvironment();
		e.setName(name);
		e.setType("java.lang.String");
		e.setValue(value);
		ctx.getNamingResources().addEnvironment(e);
	}

	@Test
	public void propertyFallbacks() throws Exception {
		Context ctx = ExampleTomcat.context();
		addEnvironment(ctx, "test-empty", "");
		addEnvironment(ctx, "test-text", "abc");
		HttpObjServlet s = ExampleTomcat.servlet();
		ExampleTomcat.inWebapp(() -> {
			assertEquals("d", s.getProperty("test-missing", "d"));
			// An empty value is returned as it is by getProperty, but getPropertyNotEmpty treats
			// it like a missing one.
			assertEquals("", s.getProperty("test-empty", "d"));
			assertEquals("d", s.getPropertyNotEmpty("test-empty", "d"));
			assertEquals(1, s.getIntProperty("tenant-no", 0));
			// For ints, missing, empty and non-numeric values (here "abc") all give the default.
			assertEquals(7, s.getIntProperty("test-missing", 7));
			assertEquals(7, s.getIntProperty("test-empty", 7));
			assertEquals(7, s.getIntProperty("test-text", 7));
			assertTrue(s.getBooleanProperty("test-text", true));
			assertFalse(s.getBooleanProperty("test-missing", false));
			assertEquals(5L, s.getLongProperty("test-missing", 5L));
			// Unlike the int getter, the long getter lets a NumberFormatException escape for
			// non-numeric text.
			assertThrows(NumberFormatException.class, () -> s.getLongProperty("test-text", 5L));
		});
	}

	/** A write that counts how often it runs on the cache */
	public static class CountedWrite extends Transaction {
		private static final long serialVersionUID = 1L;
		/**
		 * Counts the cache runs of this one instance.
		 */
		private int cacheRuns;

		public Serializable executeSQL(Connection c, Cache cache) {
			return null;
		}

		public Serializable executeCache(Cache cache) {
			// Pre-increment makes the first run return 1, so a result of 2 would show a second
			// run.
			return ++cacheRuns;
		}

		public boolean isNotify() {
			return false;
		}
	}

	@Test
	public void executeAgentRunsWriteOnCacheOnce() throws Exception {
		HttpObjCacheServlet s = ExampleTomcat.servlet();
		// The result of executeAgent must be the 1 returned by the first and only executeCache
		// call.
		ExampleTomcat.inWebapp(() -> assertEquals(1, s.executeAgent(new CountedWrite())));
	}

	private static TomcatLogger logger(boolean debug, List<String> lines) {
		TomcatLogger l = new TomcatLogger("ctx");
		l.setDebug(debug);
		// The proxy records the first argument of each log call and marks a Throwable second
		// argument with " STACK"; every other method of the context returns null.
		l.setServletContext((ServletContext) Proxy.newProxyInstance(ServletContext.class.getClassLoader(),
				new Class<?>[] { ServletContext.class }, (proxy, m, args) -> {
					if (m.getName().equals("log"))
						lines.add(args[0] + (args.length > 1 && args[1] instanceof Throwable ? " STACK" : ""));
					return null;
				}));
		return l;
	}

	@Test
	public void loggerFiltersLevelsWithoutDebug() {
		List<String> lines = new ArrayList<String>();
		TomcatLogger l = logger(false, lines);
		// Arguments are level, a number shown in brackets, a name and a message; as the checks
		// show, levels 1 and 3 are dropped without debug, level 2 is written as INFO and level 5
		// as ERROR.
		l.report(1, 4, "c", "debug");
		l.report(3, 4, "c", "on error");
		l.report(2, 4, "c", "info");
		l.report(5, 4, "c", "error", new IllegalStateException("boom"));
		l.report(5, 4, "c", "missing", new TransactException("not found"));
		// Only info, error and missing are written, in that order.
		assertEquals(3, lines.size(), lines.toString());
		assertTrue(lines.get(0).startsWith("INFO ") && lines.get(0).endsWith("ctx: [4] c: info"), lines.get(0));
		assertTrue(lines.get(1).startsWith("ERROR ") && lines.get(1).endsWith(" STACK"), lines.get(1));
		// A TransactException is written without a stack: the message is followed by the
		// exception's toString and then its message.
		assertTrue(lines.get(2).endsWith("missing " + new TransactException("not found") + " not found"), lines.get(2));
	}

	@Test
	public void loggerWritesEveryLevelInDebug() {
		List<String> lines = new ArrayList<String>();
		TomcatLogger l = logger(true, lines);
		// In debug mode levels 1 and 3 are written too, as DEBUG and INFO_ON_ERROR.
		l.report(1, 4, "c", "debug");
		l.report(3, 4, "c", "on error");
		l.report(2, 4, "c", "info", new IllegalStateException("boom"));
		// Three calls give four lines, so the info call with an exception takes the last two, and
		// its second line carries the stack.
		assertEquals(4, lines.size(), lines.toString());
		assertTrue(lines.get(0).startsWith("DEBUG "));
		assertTrue(lines.get(1).startsWith("INFO_ON_ERROR "));
		assertTrue(lines.get(3).endsWith(" STACK"));
	}
}
