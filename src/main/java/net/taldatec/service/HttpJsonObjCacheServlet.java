/*
 * Adds a JSON command layer on top of HttpObjCacheServlet. service reads the "cmd" parameter:
 * "json" turns the request JSON into an object of a configured class and runs it as an
 * IJsonTransaction, and "login", "logout", "check", "cashierLogin" and "cashierLogout" manage
 * sessions. Sessions are kept in a SessionManager thread that is started in init and shut down in
 * destroy, and are identified by a URL-encoded hash that clients send back. Execution times are
 * collected per transaction class and served by "jstransstat". Any other request goes to the
 * superclass. Replies go through the abstract getServletResponder, whose inner base class forwards
 * property, connection and agent calls to this servlet.
 */
package net.taldatec.service;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import de.mibetix.db.IConnectionProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.TreeMap;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import net.taldatec.transaction.AsyncTransaction;
import net.taldatec.transaction.IAsyncResultListener;
import net.taldatec.transaction.IPropertySource;
import net.taldatec.transaction.TransactException;
import net.taldatec.transaction.Transaction;
import net.rl.obj.json.transaction.ErrorMessage;
import net.rl.obj.json.transaction.IJsonTransaction;
import net.rl.obj.json.transaction.IResponder;
import net.rl.obj.json.transaction.Session;
import net.rl.obj.json.transaction.SessionHash;

public abstract class HttpJsonObjCacheServlet extends HttpObjCacheServlet implements IConnectionProvider {

	private static final long serialVersionUID = 1L;

	/**
	 * Reads a Date from a JSON number of epoch milliseconds, matching what JsonDateSerializer
	 * writes.
	 */
	protected class JsonDateDeserializer implements JsonDeserializer<Date> {
		@Override
		public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
			return json == null ? null : new Date(json.getAsLong());
		}
	}

	/**
	 * Writes a Date as epoch milliseconds, so replies use the same date format that the json
	 * command accepts.
	 */
	protected class JsonDateSerializer implements JsonSerializer<Date> {
		@Override
		public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
			return src == null ? null : new JsonPrimitive(src.getTime());
		}
	}

	/**
	 * Stays null until init has run, which is why destroy checks it before calling shutdown.
	 */
	private SessionManager sessionManager = null;

	public HttpJsonObjCacheServlet() {
		super();
	}

	public void init() throws ServletException {
		super.init();
		sessionManager = new SessionManager();
		sessionManager.start();
	}

	public void destroy() {
		super.destroy();
		if (sessionManager != null) {
			sessionManager.shutdown();
		}
	}

	/**
	 * Only the exact lowercase strings "true" and "false" are recognised. "TRUE", "yes" or a
	 * missing property all return defaultValue.
	 */
	public Boolean getBooleanProperty(String key, Boolean defaultValue) {
		String s = getProperty(key);
		if (s != null) {
			try {
				if ("true".equals(s)) {
					return new Boolean(true);
				} else if ("false".equals(s)) {
					return new Boolean(false);
				}
			} catch (Exception x) {
				return defaultValue;
			}
		}
		return defaultValue;
	}

	public Connection getConnection(String dataSourceName) throws SQLException, NamingException {
		return super.getConnection(dataSourceName);
	}

	public Connection getConnection() throws SQLException, NamingException {
		// Reads the data source name from the "datasource-name" property on every call.
		return getConnection(getProperty("datasource-name"));
	}

	/**
	 * Each close helper ignores null and prints an SQLException instead of throwing it, so it can
	 * be called from a finally block without replacing an earlier exception.
	 */
	public void close(ResultSet o) {
		if (o != null) {
			try {
				o.close();
			} catch (SQLException ex) {
				ex.printStackTrace();
			}
		}
	}

	public void close(Statement o) {
		if (o != null) {
			try {
				o.close();
			} catch (SQLException ex) {
				ex.printStackTrace();
			}
		}
	}

	public void close(PreparedStatement o) {
		if (o != null) {
			try {
				o.close();
			} catch (SQLException ex) {
				ex.printStackTrace();
			}
		}
	}

	public void closeConnection(Connection connection) {
		if (connection != null) {
			try {
				connection.close();
			} catch (SQLException ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Resolves the name against the web application context. It returns null for a null name or
	 * when there is no context, and getResourceAsStream gives null for a missing resource.
	 */
	public InputStream getResourceContent(String content) {
		if (content != null) {
			ServletContext context = getServletContext();
			if (context != null) {
				return context.getResourceAsStream(content);
			}
		}
		return null;
	}

	/**
	 * service asks for a new responder for every reply, including error replies.
	 */
	public abstract IResponder getServletResponder(HttpServletResponse response);

	/**
	 * Each responder is bound to one response. Property, connection, agent and resource lookups
	 * all go to the enclosing servlet.
	 */
	protected abstract class AbstractHttpObjJsonServletResponder implements IResponder, IPropertySource {
		private HttpServletResponse response;

		public AbstractHttpObjJsonServletResponder(HttpServletResponse response) {
			this.response = response;
		}

		public void respond(Object src) throws IOException {
			// Builds a new Gson on each call, with the epoch-millisecond Date serializer.
			Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new JsonDateSerializer()).create();
			String json = gson.toJson(src);

			response.setContentType("text/plain");
			// Both must be set before getWriter, or the servlet container ignores the charset.
			response.setCharacterEncoding("UTF-8");

			response.getWriter().println(json);
		}

		/**
		 * A binary alternative to respond. One response cannot use both getWriter and
		 * getOutputStream.
		 */
		public OutputStream getResponseStream(String mimeType) throws IOException {
			response.setContentType(mimeType);
			return response.getOutputStream();
		}

		public void setHeader(HashMap<String, String> header) throws IOException {
			if (header != null) {
				for (String key : header.keySet()) {
					// setHeader replaces any value already set for the key; a null map is ignored.
					response.setHeader(key, header.get(key));
				}
			}
		}

		public Connection openConnection() throws SQLException, NamingException {
			return HttpJsonObjCacheServlet.this.getConnection(getProperty("datasource-name"));
		}

		public void closeConnection(Connection c) {
			HttpJsonObjCacheServlet.this.closeConnection(c);
		}

		public String getProperty(String key) {
			return HttpJsonObjCacheServlet.this.getProperty(key);
		}

		public String getProperty(String key, String defaultValue) {
			return HttpJsonObjCacheServlet.this.getProperty(key, defaultValue);
		}

		public Boolean getProperty(String key, Boolean defaultValue) {
			// Routed to the servlet's Boolean parser, so only exact "true" or "false" change the
			// result.
			return HttpJsonObjCacheServlet.this.getBooleanProperty(key, defaultValue);
		}

		public int getIntProperty(String key, int defaultValue) {
			return HttpJsonObjCacheServlet.this.getIntProperty(key, defaultValue);
		}

		public boolean getBooleanProperty(String key, boolean defaultValue) {
			return HttpJsonObjCacheServlet.this.getBooleanProperty(key, defaultValue);
		}

		public long getLongProperty(String key, long defaultValue) {
			return HttpJsonObjCacheServlet.this.getLongProperty(key, defaultValue);
		}

		public Serializable executeAgent(Transaction transaction) throws TransactException {
			return HttpJsonObjCacheServlet.this.executeAgent(transaction);
		}

		public Serializable executeAgentAsync(AsyncTransaction transaction, IAsyncResultListener l) throws TransactException {
			return HttpJsonObjCacheServlet.this.executeAgentAsync(transaction, l);
		}

		public InputStream getResourceContent(String contentName) throws IOException {
			return HttpJsonObjCacheServlet.this.getResourceContent(contentName);
		}
	}

	/**
	 * Holds sessions keyed by their URL-encoded hash. Session ids count up from 1 for the life of
	 * the manager.
	 */
	public class SessionManager extends Thread {

		private boolean stop;
		private long nextSessionId = 1;
		private LinkedHashMap<String, Session> sessions = new LinkedHashMap<String, Session>();

		/**
		 * The method locks the manager for the id counter, and the map has its own lock on
		 * sessions. It returns the same object with id, timestamps and hash filled in.
		 */
		public synchronized Session addSession(Session session) {
			session.setSessionId(nextSessionId++);
			session.setLoginTs(new Date());
			session.setAccessTs(session.getLoginTs());
			try {
				// The hash is built from login name, password, login time, id, employee, PIN and
				// drawer, then URL-encoded so it can be passed as a query parameter. If encoding
				// fails, the session is returned but not stored.
				String sessionHash = URLEncoder.encode(Encrypt.encryptStatelessSession(session.getLoginNm(),
						session.getPassword(), session.getLoginTs(), session.getSessionId(), session.getEmployeeId(),
						session.getPin(), session.getDrawerNo()), "UTF8");
				System.err.println("ADD SESSION ID=" + session.getSessionId());
				session.setSessionHash(sessionHash);
				synchronized (sessions) {
					sessions.put(sessionHash, session);
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return session;
		}

		public void removeAllSessions() {
			synchronized (sessions) {
				sessions.clear();
			}
		}

		public void dump(StringBuffer buf) {
			synchronized (sessions) {
				buf.append(sessions.toString());
			}
		}

		public boolean isSession(String sessionHash) {
			return getSession(sessionHash) != null;
		}

		/**
		 * A successful lookup sets the access time to now. So every json call, check or cashier
		 * command made with a hash postpones its 15-minute expiry.
		 */
		public Session getSession(String sessionHash) {
			Session session = null;
			synchronized (sessions) {
				System.err.println("SESSIONS: " + sessions.size());
				session = sessions.get(sessionHash);
			}
			if (session != null) {
				session.setAccessTs(new Date());
				System.err.println("SESSION: " + session);
				return session;
			}
			return null;
		}

		public void removeSession(String sessionHash) {
			synchronized (sessions) {
				sessions.remove(sessionHash);
			}
		}

		// drops sessions not accessed within the last 15 minutes
		public void removeOveragedLogins() {
			Vector<String> v = new Vector<String>();
			// 1000 * 60 * 15 = 900000 ms. A session last used 900001 ms ago is removed; one used
			// 899999 ms ago stays.
			long overAged = System.currentTimeMillis() - (1000 * 60 * 15);
			synchronized (sessions) {
				// Stale keys are collected first and removed afterwards, because removing from the
				// map while iterating its keySet would throw ConcurrentModificationException.
				for (String sessionHash : sessions.keySet()) {
					Session session = sessions.get(sessionHash);
					if (session.getAccessTs().getTime() < overAged) {
						v.add(sessionHash);
					}
				}

				for (String sessionHash : v) {
					sessions.remove(sessionHash);
				}
			}
		}

		public void run() {
			// nextBeat starts at now, so the first sweep runs after the first 100 ms sleep and
			// every 30000 ms after that. A session can therefore outlive 15 minutes by up to about
			// 30 seconds.
			long nextBeat = System.currentTimeMillis();
			while (!stop) {
				try {
					// Polling every 100 ms means a stop request is seen within about that long. An
					// interrupt does not end the loop; only the stop flag does.
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
				if (nextBeat < System.currentTimeMillis()) {
					removeOveragedLogins();
					nextBeat = System.currentTimeMillis() + (1000 * 30);
				}
			}
		}

		public void shutdown() {
			// The thread ends at its next poll, and all sessions are dropped at once, so every
			// hash becomes unknown.
			stop = true;
			removeAllSessions();
		}

	}

	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		String cmd = request.getParameter("cmd");

		if (cmd != null) {
			if (cmd.equals("json")) {
				String json = request.getParameter("json");
				if (json != null) {
					Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new JsonDateDeserializer()).create();
					String name = request.getParameter("name");
					if (name != null) {
						System.err.println("NAME=" + name);
						// The class name is the "bean-path" property, or its default package, plus
						// "." and the name parameter, so name "X" becomes "<bean-path>.X".
						String cls = getProperty("bean-path", "de.mibetix.pos") + "." + name;
						System.err.println("CLASSNAME=" + cls);
						try {
							Class<?> c = Class.forName(cls);
							System.err.println("GSON " + json);
							Object o = gson.fromJson(json, c);
							if (o != null) {
								// A deserialized object that is not an IJsonTransaction falls
								// through to the 406 reply below.
								if (o instanceof IJsonTransaction) {
									long tsExecStart = System.currentTimeMillis(), tsExecEnd = tsExecStart, tsSendStart = tsExecStart, tsSendEnd = tsExecStart;
									IJsonTransaction jt = (IJsonTransaction) o;
									String tname = jt.getClass().getName();
									Session session = null;
									if (jt.requiresSession()) {
										System.err.println("SESSION REQUIRED");
										// The hash comes from the deserialized transaction, not
										// from a request parameter. An unknown or expired hash
										// gives 401 before execute is called.
										session = sessionManager.getSession(jt.getSessionHash());
										if (session == null) {
											response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
											return;
										} else {
											System.err.println("SESSION IS " + session.getLoginNm());
										}
									}
									System.err.println(">> " + gson.toJson(jt));

									tsExecStart = System.currentTimeMillis();
									try {
										// The transaction writes its own reply through the
										// responder. If it throws, an ErrorMessage is sent
										// instead, and the timing is still recorded.
										jt.execute(session, getServletResponder(response));
									} catch (Exception e) {
										e.printStackTrace();
										ErrorMessage errMsg = new ErrorMessage();
										errMsg.setMessage("Verarbeitungsfehler");
										getServletResponder(response).respond(errMsg);
									}
									tsExecEnd = System.currentTimeMillis();
									// Statistics are keyed by the transaction's class name. The
									// execution time is tsExecEnd - tsExecStart.
									addJSTransactionStatistics(tname, tsExecStart, tsExecEnd, tsSendStart, tsSendEnd);
									return;
								}
							}

						} catch (ClassNotFoundException e) {
							e.printStackTrace();
							ErrorMessage errMsg = new ErrorMessage();
							errMsg.setMessage("Verarbeitungsfehler");
							getServletResponder(response).respond(errMsg);
							return;
						}
					}
				}
				// Reached when json or name is missing, or when the parsed object is null or not a
				// transaction.
				response.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE);
				return;
			} else if (cmd.equals("login")) {
				String uid = request.getParameter("uid");
				if (uid != null) {
					String pwd = request.getParameter("pwd");
					if (pwd != null) {
						try {

							String dTerminalCd = request.getParameter("dTCd");
							String dNo = request.getParameter("dNo");

							Integer drawerNo = null;
							try {
								// A missing or non-numeric dNo throws NumberFormatException here,
								// leaving drawerNo null.
								drawerNo = new Integer(dNo);
							} catch (NumberFormatException x) {
							}
							// Uses the four-argument authenticate, which throws unless a subclass
							// overrides it. A thrown exception gives an ErrorMessage reply; a null
							// session falls through to 401.
							Session session = authenticate(uid, pwd, dTerminalCd, drawerNo);
							if (session != null) {
								sessionManager.addSession(session);
								IResponder r = getServletResponder(response);
								SessionHash sh = new SessionHash();

								// The client gets the hash to send back as sessionHash, plus the
								// socket URI carried by the session.
								sh.setWsUri(session.getPlanetWsUri());
								sh.setSessionHash(session.getSessionHash());
								r.respond(sh);
								return;
							}
						} catch (Exception e) {
							e.printStackTrace();
							ErrorMessage errMsg = new ErrorMessage();
							errMsg.setMessage("Verarbeitungsfehler");
							getServletResponder(response).respond(errMsg);
							return;
						}
					}
				}

				response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
				return;
			} else if (cmd.equals("logout")) {
				String sessionHash = request.getParameter("sessionHash");
				if (sessionHash != null) {
					// A missing or unknown hash is ignored, and the reply is 200 either way.
					sessionManager.removeSession(sessionHash);
				}
				response.sendError(HttpServletResponse.SC_OK);
				return;
			} else if (cmd.equals("check")) {
				String sessionHash = request.getParameter("sessionHash");
				if (sessionHash != null) {
					System.err.println(">check");
					// isSession goes through getSession, so a check also refreshes the session's
					// access time.
					if (sessionManager.isSession(sessionHash)) {
						IResponder r = getServletResponder(response);
						System.err.println("OK!>");
						r.respond(new String[] { "ok" });
						return;
					}
				}

				response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
				return;
			} else if (cmd.equals("cashierLogin")) {
				String uid = request.getParameter("uid");
				if (uid != null) {
					String pwd = request.getParameter("pwd");
					if (pwd != null) {
						try {

							// A cashier session is built from the main session's credentials. An
							// unknown hash leaves mainSession null, the call below then throws,
							// and the catch answers "No Login". A non-numeric uid passes a null
							// employeeId.
							Session mainSession = sessionManager.getSession(request.getParameter("sessionHash"));
							Integer employeeId = null;
							try {
								employeeId = new Integer(uid);
							} catch (NumberFormatException x) {

							}
							Session session = authenticate(mainSession.getLoginNm(), mainSession.getPassword(),
									employeeId, pwd, mainSession.getTerminalCd(), mainSession.getDrawerNo());
							if (session != null) {
								// The cashier session is added as a separate entry, and the main
								// session stays in the map. This reply carries only the hash,
								// without the socket URI.
								sessionManager.addSession(session);
								IResponder r = getServletResponder(response);
								SessionHash sh = new SessionHash();
								sh.setSessionHash(session.getSessionHash());
								r.respond(sh);
								return;
							}
						} catch (Exception e) {
							e.printStackTrace();
							ErrorMessage errMsg = new ErrorMessage();
							errMsg.setMessage("No Login");
							getServletResponder(response).respond(errMsg);
							return;
						}
					}
				}

				response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
				return;
			} else if (cmd.equals("cashierLogout")) {
				String sessionHash = request.getParameter("sessionHash");
				try {
					if (sessionHash == null) {
						return;
					}

					// A new main session is made from the cashier session's login, password,
					// terminal and drawer. An unknown hash makes the next call throw, which ends
					// in 401.
					Session session = sessionManager.getSession(sessionHash);

					Session mainSession = authenticate(session.getLoginNm(), session.getPassword(),
							session.getTerminalCd(), session.getDrawerNo());

					// The cashier session is removed before the result is checked, so a null
					// mainSession leaves the client with no session and an empty reply.
					sessionManager.removeSession(sessionHash);
					if (mainSession == null) {
						return;
					}
					sessionManager.addSession(mainSession);
					IResponder r = getServletResponder(response);
					SessionHash sh = new SessionHash();
					sh.setSessionHash(mainSession.getSessionHash());
					r.respond(sh);
					return;

				} catch (Exception e) {
					e.printStackTrace();
				}
				response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
				return;
			} else if (cmd.equals("jstransstat")) {
				response.setContentType("application/json");
				PrintWriter w = response.getWriter();
				// Writes the statistics as one JSON object; the writer is flushed but not closed.
				writeJSTransactionStatistics(w);
				w.println();
				w.flush();
				return;
			}

		}

		super.service(request, response);
	}

	/**
	 * A TreeMap lists transaction names in sorted order. Access is guarded by locking the map
	 * itself.
	 */
	private TreeMap<String, TransactionStatistics> jsTransactionStatistics = new TreeMap<String, TransactionStatistics>();

	private void addJSTransactionStatistics(String tname, long tsExecStart, long tsExecEnd, long tsSendStart, long tsSendEnd) {
		synchronized (jsTransactionStatistics) {
			TransactionStatistics statistics = jsTransactionStatistics.get(tname);
			if (statistics == null) {
				statistics = new TransactionStatistics();
				jsTransactionStatistics.put(tname, statistics);
			}
			statistics.add(tsExecEnd - tsExecStart, tsSendEnd - tsSendStart);
		}
	}

	public void writeJSTransactionStatistics(PrintWriter w) {
		w.println("{");
		synchronized (jsTransactionStatistics) {
			// The first entry is preceded by a line break only and every later entry by a comma
			// and a line break, so the entries stay comma-separated.
			String sep = "\r\n";
			for (String tname : jsTransactionStatistics.keySet()) {
				TransactionStatistics statistics = jsTransactionStatistics.get(tname);
				w.print(sep + "\"" + tname + "\" : " + statistics.toJSon());
				sep = ",\r\n";
			}
		}
		w.println("}");
	}

	/**
	 * Each overload throws until a subclass overrides it. login and cashierLogout use the terminal
	 * and drawer variant, and cashierLogin uses the six-argument one.
	 */
	protected Session authenticate(String userName, String password) throws Exception {
		throw new Exception("not implemented");
	}

	protected Session authenticate(String userName, String password, String terminalCd, Integer drawerNo) throws Exception {
		throw new Exception("not implemented");
	}

	protected Session authenticate(String userName, String password, Integer id, String pin) throws Exception {
		throw new Exception("not implemented");
	}

	protected Session authenticate(String userName, String password, Integer id, String pin, String terminalCd,
			Integer drawerNo) throws Exception {
		throw new Exception("not implemented");
	}


}
