/*
 * Serves a client protocol over HTTP by dispatching on the "func" request parameter, plus
 * multipart uploads. A login creates a pending TSession. A "notify" request then takes that
 * session and holds a long-lived response stream open. The stream first receives a clone of the
 * shared Cache, then every notifying transaction and a periodic heartbeat. The "transact",
 * "async", "down" and upload requests Base64-decode a serialized transaction through
 * TransactionInputStream. Each checks that its session has an open notify stream, runs the
 * transaction against a JDBC connection with auto-commit off and the shared cache, commits, and
 * fans the transaction out through TransactionManager.notifySessions to every notify stream and
 * listener, the WebSocket manager included. init must run before any request, because it builds
 * the cache, populates it and starts the manager thread that the handlers rely on.
 */
package net.taldatec.service;

import de.obj.db.task.AbstractBackupByXMLStructureTask;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.Vector;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.naming.NamingException;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.websocket.CloseReason;
import javax.websocket.Session;

import net.taldatec.transaction.AsyncTransaction;
import net.taldatec.transaction.Cache;
import net.taldatec.transaction.CompressedObjectBuffer;
import net.taldatec.transaction.IAsyncResultListener;
import net.taldatec.transaction.IDocStore;
import net.taldatec.transaction.IIndexer;
import net.taldatec.transaction.ITransactionListener;
import net.taldatec.transaction.ITrustConsumer;
import net.taldatec.transaction.ITrustProvider;
import net.taldatec.transaction.TBulk;
import net.taldatec.transaction.TDeleteDoc;
import net.taldatec.transaction.TDownload;
import net.taldatec.transaction.TFulltextSearch;
import net.taldatec.transaction.TRead;
import net.taldatec.transaction.TSession;
import net.taldatec.transaction.TUpload;
import net.taldatec.transaction.TView;
import net.taldatec.transaction.TransactException;
import net.taldatec.transaction.Transaction;

import org.apache.tomcat.util.codec.binary.Base64;
import org.apache.tomcat.util.http.fileupload.FileItemIterator;
import org.apache.tomcat.util.http.fileupload.FileItemStream;
import org.apache.tomcat.util.http.fileupload.FileUploadException;
import org.apache.tomcat.util.http.fileupload.servlet.ServletFileUpload;
import org.apache.tomcat.util.http.fileupload.util.Streams;

/**
 * Subclasses supply the cache, the authentication and the backup tasks; everything else in the
 * request protocol is implemented here on top of the connection, property and logging helpers of
 * HttpObjServlet.
 */
public abstract class HttpObjCacheServlet extends HttpObjServlet {
	private static final long serialVersionUID = 1L;
	/**
	 * Milliseconds between heartbeat markers; since TransactionManager.run wakes every 100 ms, the
	 * real gap lies between this value and about 100 ms more.
	 */
	private static final long HEARTBEAT = 1000;
	/**
	 * Created and started in init and set back to null in destroy; every request handler and
	 * addTransactionListener dereference it.
	 */
	protected TransactionManager transactionManager = null;
	/**
	 * The one Cache shared by every transaction this servlet runs; each notify stream starts from
	 * a clone of it rather than the instance itself.
	 */
	private Cache cache;
	/**
	 * Set once in init and stamped as client number on every TSession that createSession builds.
	 */
	private Integer clientId = null;
	protected IDocStore docStore = null;
	protected IIndexer indexer = null;
	/**
	 * Static, so one field is shared by every instance of every subclass loaded by the same class
	 * loader; each init replaces it and each destroy clears it.
	 */
	protected static WSManager wsManager = null;

	/**
	 * Calls and requests whose total duration is strictly greater than this many milliseconds are
	 * reported at level 2.
	 */
	protected long timeLoggingThreshold = 1000L;

	public Integer getClientId() {
		return clientId;
	}

	/**
	 * The order of steps matters: properties are read only after super.init, initialize needs the
	 * cache, and addTransactionListener needs the manager to exist because it delegates to it.
	 */
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		// A nonzero tenant-no wins; with tenant-no 0 or absent, client-id is used, and with that
		// absent too the id becomes 1. A client-id that is not a number makes new Integer throw
		// NumberFormatException and init fail.
		int tenantNo = super.getIntProperty("tenant-no", 0);
		if (tenantNo != 0)
			clientId = new Integer(tenantNo);
		else
			clientId = new Integer(super.getProperty("client-id", "1"));
		try {
			// Only a cache that cannot be created aborts deployment.
			cache = createCache();
		} catch (TransactException e) {
			e.printStackTrace();
			throw new ServletException(e);
		}
		// A failure here is only logged and leaves initialized false, so init still succeeds and
		// the request handlers retry the population later.
		initialize();
		transactionManager = new TransactionManager();
		transactionManager.start();
		wsManager = new WSManager();
		addTransactionListener(wsManager);
	}

	/**
	 * WebSocket sessions are closed first, then the manager thread is told to stop and waited for
	 * before the base class is torn down.
	 */
	public void destroy() {
		if (wsManager != null) {
			wsManager.shutdown();
			wsManager = null;
		}
		if (transactionManager != null) {
			log(2, "stopping transaction manager");
			transactionManager.shutdown();
			// Polls every 100 ms until run has returned; an interrupt is swallowed, so the wait
			// continues until the thread really ends.
			while (transactionManager.isAlive()) {
				try {
					Thread.sleep(100L);
				} catch (InterruptedException iex) {
				}
			}
			log(2, "transaction manager down");
			transactionManager = null;
		}
		super.destroy();
	}

	/**
	 * Factory for the scheduled backup variant, which writes to standard output under a
	 * timestamped name.
	 */
	public abstract BackupByXMLStructureTask createBackupByXMLStructureTask();

	/**
	 * Factory for a backup whose output goes to the given writer under the given file name.
	 */
	public abstract ImmediateBackupByXMLStructureTask createImmediateBackupByXMLStructureTask(PrintWriter w,
			String fileName);

	/**
	 * The date is captured once when the task object is built, so the month directory and the file
	 * name always share the same instant even if the backup runs long.
	 */
	public abstract class BackupByXMLStructureTask extends AbstractBackupByXMLStructureTask {
		private SimpleDateFormat fileNameFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
		private SimpleDateFormat monthDirectory = new SimpleDateFormat("yyyy-MM");
		private Date date = new Date();

		protected Connection getConnection()
				throws Exception {
			// Each call opens a new connection from the data source named by the "datasource-name"
			// property; closeConnection hands it back to the servlet.
			return HttpObjCacheServlet.this.getConnection(HttpObjCacheServlet.this.getProperty("datasource-name"));
		}

		protected void closeConnection(Connection c) {
			HttpObjCacheServlet.this.closeConnection(c);
		}

		protected String getBackupDir() {
			// Yields the "backup-dir" property, a slash and a month folder in yyyy-MM form, which
			// keeps one folder per month.
			return HttpObjCacheServlet.this.getProperty("backup-dir") + "/" + monthDirectory.format(date);
		}

		protected String getFileName() {
			return fileNameFormat.format(date);
		}

		protected PrintWriter getPrintWriter() {
			// Progress goes to standard output; closePrintWriter below only flushes, so System.out
			// is never closed.
			return new PrintWriter(System.out);
		}

		protected void closePrintWriter(PrintWriter w) {
			if (w != null)
				w.flush();
		}
	}

	/**
	 * The caller owns the writer: closePrintWriter does nothing here, so the caller must flush and
	 * close it after execute returns.
	 */
	public abstract class ImmediateBackupByXMLStructureTask extends BackupByXMLStructureTask {

		private PrintWriter w;
		private String fileName;

		public ImmediateBackupByXMLStructureTask(PrintWriter w, String fileName) {
			this.fileName = fileName;
			this.w = w;
		}

		protected PrintWriter getPrintWriter() {
			return w;
		}

		protected void closePrintWriter(PrintWriter w) {

		}

		@Override
		protected String getFileName() {
			return fileName;
		}
	}

	/**
	 * Runs the immediate backup synchronously on the calling thread; any exception is logged at
	 * level 5 and swallowed, so the caller cannot tell success from failure.
	 */
	public void backupDatabase(PrintWriter w, String fn) {
		try {
			createImmediateBackupByXMLStructureTask(w, fn).execute();
		} catch (Exception e) {
			log(5, "HttpObjCacheServlet backupDatabase", e);
		}
	}

	/**
	 * Reads the classes of transactions only: those of java.lang, java.util, java.math and java.sql,
	 * of net.taldatec and of the servlet's package; any other class is not loaded.
	 */
	protected class TransactionInputStream extends ObjectInputStream {
		public TransactionInputStream(InputStream in) throws IOException {
			super(in);
		}

		/**
		 * Array names are reduced to their element class first, so "[[Ljava.util.Date;" becomes
		 * "java.util.Date" with package "java.util" and passes. Primitive arrays such as "[I" pass
		 * through the first pattern. The package must equal java.lang, java.util, java.math or
		 * java.sql exactly, so a class of java.util.concurrent is refused. Classes in the servlet
		 * subclass's own package or any subpackage of it pass too.
		 */
		protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
			String name = desc.getName().replaceFirst("^\\[+L(.*);$", "$1");
			String pkg = name.substring(0, Math.max(0, name.lastIndexOf('.')));
			String own = HttpObjCacheServlet.this.getClass().getName();
			if (name.matches("\\[+[ZBCSIJFD]") || pkg.matches("java\\.(lang|util|math|sql)") || name.startsWith("net.taldatec.")
					|| (pkg + ".").startsWith(own.substring(0, Math.max(0, own.lastIndexOf('.'))) + "."))
				return super.resolveClass(desc);
			// Rejection surfaces in the request handlers as ClassNotFoundException, which they
			// answer with 400.
			throw new ClassNotFoundException(name + " is no class of a transaction");
		}
	}

	/**
	 * Called once from init; a TransactException thrown here makes init fail.
	 */
	protected abstract Cache createCache() throws TransactException;

	/**
	 * Returning null refuses the login, which serviceLogin answers with 403; a TransactException
	 * becomes 500.
	 */
	protected abstract LoginInfo authenticate(Integer userType, String userName, String password, String computerName)
			throws TransactException;

	/**
	 * Becomes true only after a successful populate, so initialize retries until the cache has
	 * been loaded once.
	 */
	protected boolean initialized = false;

	/**
	 * Called at the start of most request handlers, so a database that was unreachable at
	 * deployment is picked up on a later request; once populated, the call returns without
	 * touching the database.
	 */
	protected void initialize() {
		if (!initialized && cache != null) {
			Connection c = null;
			try {
				// Any of the three failures is logged and leaves initialized false; the connection
				// is closed in every case.
				c = getConnection(getProperty("datasource-name"));
				c.setAutoCommit(false);
				cache.populate(c, clientId);
				initialized = true;
			} catch (SQLException e) {
				log(5, "HttpObjCacheServlet initialize", e);
			} catch (NamingException ne) {
				log(5, "HttpObjCacheServlet initialize", ne);
			} catch (TransactException e) {
				log(5, "HttpObjCacheServlet initialize", e);
			} finally {
				closeConnection(c);
			}
		}
	}

	/**
	 * Runs a transaction on the server's own behalf, with no HTTP request: SQL step, then the
	 * cache step for non-read transactions, then commit and notification. For a TDeleteDoc the
	 * docStore variant runs and the execution timestamps are not updated, so its recorded
	 * execution time is zero. A TRead stops after the SQL step: no cache step, no commit and no
	 * notification, and its SQL result is returned.
	 */
	public Serializable executeAgent(Transaction transaction) throws TransactException {
		long tsStart = System.currentTimeMillis();
		Serializable result = null;
		Connection c = null;
		String tname = "";
		try {
			c = getConnection(getProperty("datasource-name"));
			c.setAutoCommit(false);
			long tsExecStart = System.currentTimeMillis();
			long tsExecEnd = tsExecStart;
			long tsSendStart = tsExecStart;
			long tsSendEnd = tsExecStart;
			tname = transaction.getClass().getName();
			try {
				// Injects this servlet as trust provider only when both sides implement the
				// matching interfaces.
				if (transaction instanceof ITrustConsumer && this instanceof ITrustProvider)
					((ITrustConsumer) transaction).setTrustProvider((ITrustProvider) this);
				if (transaction instanceof TDeleteDoc)
					result = ((TDeleteDoc) transaction).executeSQL(c, cache, docStore);
				else {
					tsExecStart = System.currentTimeMillis();
					if (logger != null)
						result = transaction.executeSQL(c, cache, logger);
					else
						result = transaction.executeSQL(c, cache);
					tsExecEnd = System.currentTimeMillis();
				}
				// For non-read transactions the cache step's result replaces the SQL result, and
				// commit comes only after the cache step has succeeded, so a TransactException in
				// either step rolls back the SQL changes too.
				if (!(transaction instanceof TRead)) {
					if (logger != null)
						result = transaction.executeCache(cache, logger);
					else
						result = transaction.executeCache(cache);
					c.commit();
					tsSendStart = System.currentTimeMillis();
					// Sessions and listeners are notified only after the commit, so no client
					// hears of a change that could still be rolled back.
					if (transaction.isNotify()) {
						transactionManager.notifySessions(transaction);
						tsSendEnd = System.currentTimeMillis();
					}
				}
				addTransactionStatistics(tname, tsExecStart, tsExecEnd, tsSendStart, tsSendEnd);
			} catch (TransactException ex) {
				ex.printStackTrace();
				c.rollback();
				throw ex;
			}
		} catch (SQLException e) {
			if (logger != null)
				logger.report(5, clientNo, "HttpObjCachServlet executeAgent", tname, e);
			else
				e.printStackTrace();
			throw new TransactException(e.getMessage(), e);
		} catch (NamingException e) {
			if (logger != null)
				logger.report(5, clientNo, "HttpObjCachServlet executeAgent", tname, e);
			else
				e.printStackTrace();
			throw new TransactException(e.getMessage(), e);
		} finally {
			closeConnection(c);
			if (logger != null) {
				long tsEnd = System.currentTimeMillis();
				if (tsEnd - tsStart > timeLoggingThreshold)
					logger.report(2, clientNo, "HttpObjCachServlet executeAgent ", tname + " in " + (tsEnd - tsStart) + " ms");
			}
		}
		return result;
	}

	/**
	 * Runs only the cache step, with no database connection and no commit or notification.
	 */
	protected Serializable executeCacheRead(Transaction transaction) throws TransactException {
		return transaction.executeCache(cache);
	}

	/**
	 * Returns true once executeSQL has returned normally and false on any TransactException, SQL
	 * or naming failure. Results go to the listener during executeSQL, and the connection is
	 * closed in the finally block right after, so delivery must be done inside that call.
	 */
	public boolean executeAgentAsync(AsyncTransaction transaction, IAsyncResultListener l) {
		long tsStart = System.currentTimeMillis();
		Connection c = null;
		String tname = "";
		try {
			tname = transaction.getClass().getName();
			c = getConnection(getProperty("datasource-name"));
			c.setAutoCommit(false);
			long tsExecStart = System.currentTimeMillis();
			long tsExecEnd = tsExecStart;
			long tsSendStart = tsExecStart;
			long tsSendEnd = tsExecStart;
			try {
				// no commit here, the results are delivered asynchronously
				if (logger != null)
					transaction.executeSQL(c, cache, l, logger);
				else
					transaction.executeSQL(c, cache, l);
			} catch (TransactException ex) {
				// A TransactException is swallowed here; the caller learns of it only through the
				// false result.
				c.rollback();
				return false;
			}
			tsExecEnd = System.currentTimeMillis();
			// The send timestamps are never updated on this path, so the recorded send time is
			// always zero.
			addTransactionStatistics(tname, tsExecStart, tsExecEnd, tsSendStart, tsSendEnd);
		} catch (SQLException e) {
			if (logger != null)
				logger.report(5, clientNo, "HttpObjCachServlet executeAgentAsync", tname, e);
			else
				e.printStackTrace();
			return false;
		} catch (NamingException e) {
			if (logger != null)
				logger.report(5, clientNo, "HttpObjCachServlet executeAgentAsync", tname, e);
			else
				e.printStackTrace();
			return false;
		} finally {
			closeConnection(c);
			if (logger != null) {
				long tsEnd = System.currentTimeMillis();
				if (tsEnd - tsStart > timeLoggingThreshold)
					logger.report(2, clientNo, "HttpObjCachServlet executeAgentAsync ", tname + " in " + (tsEnd - tsStart)
							+ " ms");
			}
		}
		return true;
	}

	/**
	 * Registry of open WebSocket connections keyed by session id, in opening order. Every access
	 * holds the lock on the map, so a broadcast blocks opens and closes until each blocking
	 * sendText has returned.
	 */
	public class WSManager implements ITransactionListener {
		private Map<String, WSInstance> instances;

		public WSManager() {
			instances = new LinkedHashMap<String, WSInstance>();
		}

		/**
		 * An IOException on one connection is printed inside WSInstance.send and the loop goes on
		 * with the rest.
		 */
		public void send(String message) {
			synchronized (instances) {
				for (WSInstance instance : instances.values())
					instance.send(message);
			}
		}

		/**
		 * A second open with the same session id replaces the earlier entry.
		 */
		public void openWSInstance(Session session) {
			synchronized (instances) {
				instances.put(session.getId(), new WSInstance(session));
			}
		}

		/**
		 * Messages for an id that is not registered are dropped.
		 */
		public void messageWSInstance(Session session, String message) {
			synchronized (instances) {
				if (instances.containsKey(session.getId()))
					instances.get(session.getId()).onMessage(message);
			}
		}

		/**
		 * Only unregisters the entry; the session itself is not closed here.
		 */
		public void errorWSInstance(Session session, Throwable t) {
			synchronized (instances) {
				instances.remove(session.getId());
			}
		}

		/**
		 * Same as errorWSInstance: removal only, regardless of the close reason.
		 */
		public void closeWSInstance(Session session, CloseReason reason) {
			synchronized (instances) {
				instances.remove(session.getId());
			}
		}

		public boolean hasWsInstance(String sessionId) {
			synchronized (instances) {
				return instances.containsKey(sessionId);
			}
		}

		public WSInstance getWsInstance(String sessionId) {
			synchronized (instances) {
				return instances.get(sessionId);
			}
		}

		/**
		 * Called from notifySessions for each object posted, heartbeat bytes included; since
		 * createWSMessage returns null by default, nothing is broadcast unless a subclass
		 * overrides it.
		 */
		public void processTransaction(Serializable o) {
			String message = createWSMessage(o);
			if (message != null)
				send(message);
		}

		/**
		 * Closes every registered session, then empties the registry.
		 */
		public void shutdown() {
			synchronized (instances) {
				for (WSInstance instance : instances.values())
					instance.close();
				instances.clear();
			}
		}
	}

	/**
	 * Wraps one WebSocket session; onMessage is an empty hook, and a null session makes send and
	 * close do nothing.
	 */
	public class WSInstance {
		private Session session;

		public WSInstance(Session session) {
			this.session = session;
		}

		public void onMessage(String message) {
		}

		public void send(String message) {
			if (session != null)
				try {
					session.getBasicRemote().sendText(message);
				} catch (IOException e) {
					e.printStackTrace();
				}
		}

		public void close() {
			if (session != null)
				try {
					session.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}

		public Session getSession() {
			return session;
		}
	}

	/**
	 * Default conversion of a notified object to a WebSocket text; returning null suppresses the
	 * broadcast for that object.
	 */
	public String createWSMessage(Serializable o) {
		return null;
	}

	/**
	 * Background thread that sends heartbeats and expires stale logins, and also the registry
	 * through which request threads reach the notify streams. A session moves from pendingLogins
	 * (created at login) into sessionNotifiers when its notify request arrives, and it leaves when
	 * that stream ends. isSession looks only at sessionNotifiers, so transactions are accepted
	 * only while the session's notify stream is open.
	 */
	public class TransactionManager extends Thread {
		/**
		 * Set by shutdown from another thread and checked by run after each 100 ms sleep.
		 */
		private boolean stop;
		/**
		 * Incremented only inside the synchronized createSession, so two sessions created in the
		 * same millisecond still get different middle parts.
		 */
		private long sessionCount = 0L;
		private LinkedHashMap<String, SessionNotifier> sessionNotifiers;
		private LinkedHashMap<String, TSession> pendingLogins;
		private Vector<ITransactionListener> transactionListeners;

		/**
		 * Hands objects from posting threads to the single request thread that runs run for one
		 * notify stream; queue is both the buffer and the monitor used for waiting.
		 */
		private class SessionNotifier {
			private boolean stop = false;
			private TSession session;
			private HttpServletResponse response;
			private Vector<Serializable> queue;

			public SessionNotifier(TSession session, HttpServletResponse response) {
				queue = new Vector<Serializable>();
				this.session = session;
				this.response = response;
			}

			/**
			 * Appends and wakes the stream thread if it is waiting in pokeV.
			 */
			public void post(Serializable o) {
				synchronized (queue) {
					queue.add(o);
					queue.notifyAll();
				}
			}

			/**
			 * Waits only when the queue is empty and returns null on timeout; an early wake-up
			 * with the queue still empty also returns null.
			 */
			public Serializable poke(long timeout) {
				Serializable o = null;
				synchronized (queue) {
					if (queue.size() == 0) {
						try {
							queue.wait(timeout);
						} catch (InterruptedException iex) {
						}
					}
					if (queue.size() > 0)
						o = queue.remove(0);
				}
				return o;
			}

			/**
			 * Takes objects from the head of the queue into vo, stopping at a null entry, and
			 * returns whether the batch should be compressed. Compression is chosen when more than
			 * one object was queued, when a Cache or TBulk is taken, or when vo ends up holding
			 * more than one object. A lone heartbeat byte therefore goes out plain, while the
			 * initial Cache snapshot is always compressed.
			 */
			public boolean pokeV(long timeout, Vector<Serializable> vo) {
				Serializable o = null;
				boolean compress = false;
				synchronized (queue) {
					if (queue.size() == 0) {
						try {
							queue.wait(timeout);
						} catch (InterruptedException iex) {
						}
					}
					if (queue.size() > 1)
						compress = true;
					for (int i = 0; i < queue.size(); i++) {
						o = queue.remove(0);
						if (o == null)
							break;
						if (o instanceof Cache)
							compress = true;
						else if (o instanceof TBulk)
							compress = true;
						vo.add(o);
					}
				}
				if (vo.size() > 1)
					compress = true;
				return compress;
			}

			/**
			 * One ObjectOutputStream serves the whole life of the connection; each pass waits up
			 * to 100 ms, and an empty pass writes nothing at all. An IOException, for example when
			 * the client has gone, ends the loop and propagates to runNotifier.
			 */
			public void run()
					throws IOException {
				ObjectOutputStream oout = new ObjectOutputStream(response.getOutputStream());
				while (!stop) {
					Vector<Serializable> vo = new Vector<Serializable>();
					boolean compress = pokeV(100L, vo);
					if (vo.size() > 0) {
						// end-of-batch marker
						vo.add(new Byte((byte) 1));
						if (compress) {
							CompressedObjectBuffer cb = new CompressedObjectBuffer();
							// The whole batch, marker included, travels as one
							// CompressedObjectBuffer object.
							cb.setObject(vo, true);
							oout.writeUnshared(cb);
							oout.flush();
						} else {
							for (Serializable s : vo) {
								oout.writeUnshared(s);
							}
							oout.flush();
						}
						// Clears the stream's table of already written objects after every batch,
						// so that object is not kept alive for the life of the connection and a
						// later write of a changed object sends its new state instead of a
						// back-reference.
						oout.reset();
					}
				}
				log("notifier down " + session.getIpAddress() + " " + session.getUserName() + " " + session.getSessionId()
						+ " " + session.getLoginTs() + " client=" + session.getClientNo());
			}

			public TSession getSession() {
				return session;
			}

			/**
			 * Setting stop alone would leave run waiting up to 100 ms; notifyAll wakes pokeV at
			 * once so the loop sees the flag.
			 */
			public void shutdown() {
				log("stopping notifier " + session.getIpAddress() + " " + session.getUserName() + " " + session.getSessionId()
						+ " " + session.getLoginTs() + " client=" + session.getClientNo());
				stop = true;
				synchronized (queue) {
					queue.notifyAll();
				}
			}

			/**
			 * dump is only called while the sessionNotifiers lock is held, so uses of this shared
			 * formatter never overlap.
			 */
			private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");

			/**
			 * Writes one CRLF-terminated line per session with semicolon-separated fields; a null
			 * login time gives an empty field, and the double semicolon leaves an empty field
			 * between login time and IP address.
			 */
			public void dump(StringBuffer buf) {
				buf.append(session.getUserName() + ";" + (session.getLoginTs() == null ? "" : sdf.format(session.getLoginTs()))
						+ ";" + ";" + session.getIpAddress() + ";" + session.getComputerName() + ";" + session.getSessionId()
						+ ";" + session.getClientNo() + ";" + session.getJavaVersion() + "\r\n");
			}

		}

		/**
		 * The same object reference is posted to each open stream, and each stream serializes it
		 * later on its own thread; listeners then get it on the calling thread. Called from
		 * request threads and from the heartbeat loop.
		 */
		public void notifySessions(Serializable o) {
			synchronized (sessionNotifiers) {
				for (SessionNotifier notifier : sessionNotifiers.values())
					notifier.post(o);
			}
			synchronized (transactionListeners) {
				for (ITransactionListener listener : transactionListeners)
					listener.processTransaction(o);
			}
		}

		public void addTransactionListener(ITransactionListener l) {
			synchronized (transactionListeners) {
				transactionListeners.add(l);
			}
		}

		public void removeTransactionListener(ITransactionListener l) {
			synchronized (transactionListeners) {
				transactionListeners.remove(l);
			}
		}

		public TransactionManager() {
			pendingLogins = new LinkedHashMap<String, TSession>();
			sessionNotifiers = new LinkedHashMap<String, SessionNotifier>();
			transactionListeners = new Vector<ITransactionListener>();
		}

		/**
		 * The id is the current time in milliseconds, the running counter and a random UUID joined
		 * by dots. The session stays pending until its notify request arrives or it is expired
		 * after 60 s.
		 */
		public synchronized TSession createSession(Integer userId, String userName, String computerName, String ipAddress,
				String javaVersion, Integer uiVersion) {
			TSession tSession = new TSession();
			tSession.setComputerName(computerName);
			tSession.setUserName(userName);
			tSession.setLoginTs(new Date());
			tSession.setSessionId(System.currentTimeMillis() + "." + sessionCount++ + "." + UUID.randomUUID());
			tSession.setUserId(userId);
			tSession.setClientNo(clientId);
			tSession.setIpAddress(ipAddress);
			tSession.setJavaVersion(javaVersion);
			tSession.setUiVersion(uiVersion);
			synchronized (pendingLogins) {
				pendingLogins.put(tSession.getSessionId(), tSession);
			}
			return tSession;
		}

		/**
		 * Removing the session from pendingLogins under its lock lets each session id be claimed
		 * once only, so a second notify with the same id, or one after expiry, gets 408. The call
		 * then blocks the request thread for as long as the stream lasts.
		 */
		public void runNotifier(String sessionId, HttpServletResponse response)
				throws IOException, CloneNotSupportedException {
			TSession session = null;
			synchronized (pendingLogins) {
				session = pendingLogins.get(sessionId);
				if (session != null)
					pendingLogins.remove(sessionId);
			}
			if (session == null) {
				response.sendError(HttpServletResponse.SC_REQUEST_TIMEOUT);
			} else {
				SessionNotifier sessionNotifier = new SessionNotifier(session, response);
				// The cache clone is queued while the sessionNotifiers lock is held, and
				// notifySessions needs the same lock to post. The snapshot is therefore always
				// first in the queue, ahead of any transaction the new stream receives.
				synchronized (sessionNotifiers) {
					Cache c = (Cache) cache.clone();
					sessionNotifier.post(c);
					sessionNotifiers.put(sessionNotifier.getSession().getSessionId(), sessionNotifier);
				}
				try {
					// Returns only after shutdown or throws on a write failure.
					sessionNotifier.run();
				} catch (IOException ex) {
					log(5, "runNotifier", ex);
					throw ex;
				} finally {
					log("notifier remove " + session.getIpAddress() + " " + session.getUserName() + " " + session.getSessionId()
							+ " " + session.getLoginTs() + " client=" + session.getClientNo());
					synchronized (sessionNotifiers) {
						sessionNotifiers.remove(sessionNotifier.getSession().getSessionId());
					}
					log("notifier removed " + session.getIpAddress() + " " + session.getUserName() + " "
							+ session.getSessionId() + " " + session.getLoginTs() + " client=" + session.getClientNo());
				}
			}
		}

		/**
		 * Besides stopping every stream, also drops every transaction listener, the WebSocket
		 * manager included.
		 */
		public void removeAllNotifiers() {
			synchronized (sessionNotifiers) {
				for (SessionNotifier notifier : sessionNotifiers.values())
					notifier.shutdown();
				sessionNotifiers.clear();
			}
			synchronized (transactionListeners) {
				transactionListeners.clear();
			}
		}

		public void dump(StringBuffer buf) {
			synchronized (sessionNotifiers) {
				for (SessionNotifier notifier : sessionNotifiers.values())
					notifier.dump(buf);
			}
		}

		/**
		 * Only sessions with an open notify stream count; a session that has logged in but not yet
		 * connected its stream is refused.
		 */
		public boolean isSession(String sessionId) {
			synchronized (sessionNotifiers) {
				return sessionNotifiers.containsKey(sessionId);
			}
		}

		/**
		 * Additionally requires the stream's recorded IP address to equal the given one, which
		 * serviceDownload passes from the request.
		 */
		public boolean isSession(String sessionId, String ipAddress) {
			SessionNotifier s = null;
			synchronized (sessionNotifiers) {
				s = sessionNotifiers.get(sessionId);
			}
			if (s != null) {
				TSession session = s.getSession();
				if (ipAddress.equals(session.getIpAddress()))
					return true;
			}
			return false;
		}

		/**
		 * Unregisters under the lock, but stops the stream outside it so the notifier's logging
		 * does not run while the map is locked.
		 */
		public void removeNotifier(String sessionId) {
			SessionNotifier s = null;
			synchronized (sessionNotifiers) {
				s = sessionNotifiers.get(sessionId);
				if (s != null)
					sessionNotifiers.remove(sessionId);
			}
			if (s != null)
				s.shutdown();
		}

		/**
		 * Ids are collected first and removed in a second loop, because removing while iterating
		 * over keySet would throw ConcurrentModificationException. Sessions whose login time is
		 * more than 60000 ms in the past are dropped; a login at time t whose notify request
		 * arrives at t + 61 s is answered with 408.
		 */
		public void removeOveragedPendingLogins() {
			Vector<String> v = new Vector<String>();
			long overAged = System.currentTimeMillis() - 60000L;
			synchronized (pendingLogins) {
				for (String sessionId : pendingLogins.keySet()) {
					TSession session = pendingLogins.get(sessionId);
					if (session.getLoginTs().getTime() < overAged)
						v.add(sessionId);
				}
				for (String sessionId : v)
					pendingLogins.remove(sessionId);
			}
		}

		/**
		 * nextBeat starts at the current time, so the first heartbeat goes out on the first pass
		 * after 100 ms; stale logins are swept on every pass.
		 */
		public void run() {
			long nextBeat = System.currentTimeMillis();
			while (!stop) {
				try {
					Thread.sleep(100L);
				} catch (InterruptedException iex) {
				}
				if (nextBeat < System.currentTimeMillis()) {
					// heartbeat marker
					notifySessions(new Byte((byte) 33));
					nextBeat = System.currentTimeMillis() + HEARTBEAT;
				}
				removeOveragedPendingLogins();
			}
		}

		/**
		 * The flag ends run within one sleep, while removeAllNotifiers stops the open streams at
		 * once.
		 */
		public void shutdown() {
			stop = true;
			removeAllNotifiers();
		}
	}

	/**
	 * Handles func=notify and returns true whenever it did, even after an error response;
	 * otherwise returns false so service tries the next handler. A successful call does not return
	 * until the stream ends.
	 */
	protected boolean serviceNotifier(HttpServletRequest request, HttpServletResponse response)
			throws IOException, CloneNotSupportedException {
		String f = request.getParameter("func");
		if (f != null && f.equals("notify")) {
			String sessionId = request.getParameter("sessionId");
			if (sessionId != null) {
				response.setContentType("application/octet-stream");
				transactionManager.runNotifier(sessionId, response);
			} else
				response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return true;
		}
		return false;
	}

	/**
	 * userType must parse as an integer and userName and password must be present; a failure at
	 * any of these checks falls through to 400. The success reply is the serialized TSession,
	 * whose id the client must present in a notify request within 60 s before transactions are
	 * accepted.
	 */
	protected boolean serviceLogin(HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		String f = request.getParameter("func");
		if (f != null && f.equals("login")) {
			Integer userType = null;
			String s = request.getParameter("userType");
			if (s != null) {
				try {
					userType = Integer.valueOf(s);
				} catch (NumberFormatException nfex) {
				}
			}
			if (userType != null) {
				String userName = request.getParameter("userName");
				if (userName != null) {
					String password = request.getParameter("password");
					if (password != null) {
						String computerName = request.getParameter("computerName");
						String javaVersion = request.getParameter("javaVersion");
						try {
							// Retries the cache population first if it has not yet succeeded.
							initialize();
							LoginInfo loginInfo = authenticate(userType, userName, password, computerName);
							if (loginInfo != null) {
								TSession session = transactionManager.createSession(loginInfo.getUserId(), loginInfo.getUserNm(),
										computerName, request.getRemoteAddr(), javaVersion, loginInfo.getUiVersion());
								response.setContentType("application/octet-stream");
								ObjectOutputStream oout = new ObjectOutputStream(response.getOutputStream());
								oout.writeUnshared(session);
								oout.flush();
								oout.close();
							} else {
								response.sendError(HttpServletResponse.SC_FORBIDDEN);
							}
						} catch (TransactException e) {
							if (logger != null)
								logger.report(5, clientNo, "HttpObjCachServlet serviceLogin", "func=" + f, e);
							else
								e.printStackTrace();
							response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
						}
						return true;
					}
				}
			}
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return true;
		}
		return false;
	}

	/**
	 * Handles two request kinds: any multipart request, taken as a document upload and always
	 * reported as handled, and func=transact. Each answers with exactly one serialized object on
	 * success.
	 */
	protected boolean serviceTransaction(HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		Connection c = null;
		long tsStart = System.currentTimeMillis();
		try {
			boolean isMultipart = ServletFileUpload.isMultipartContent(request);
			if (isMultipart) {
				if (docStore != null) {
					// Form fields are collected as they stream past, and the "transaction" field
					// is looked up when the "file" part arrives, so the client must send that
					// field before the file in the multipart body.
					Hashtable<String, String> formVars = new Hashtable<String, String>();
					ServletFileUpload upload = new ServletFileUpload();
					// Parse the request
					FileItemIterator iter = upload.getItemIterator(request);
					InputStream uploadInputStream = null;
					String remoteFileName = null;
					while (iter.hasNext()) {
						FileItemStream item = iter.next();
						String name = item.getFieldName();
						InputStream stream = item.openStream();
						if (item.isFormField()) {
							if (name == null) {
								// unnamed form fields are ignored
								continue;
							} else {
								String value = Streams.asString(stream);
								if (value != null)
									formVars.put(name, value);
							}
						} else {
							if (name != null && name.equals("file")) {
								remoteFileName = item.getName();
								String s = formVars.get("transaction");
								if (s != null) {
									ByteArrayInputStream bin = new ByteArrayInputStream(Base64.decodeBase64(s.getBytes("UTF-8")));
									ObjectInputStream oin = new TransactionInputStream(bin);
									Object o = null;
									try {
										// Only a TUpload is executed; any other object, or a
										// session without an open notify stream, skips the part
										// without writing a response body.
										if ((o = oin.readUnshared()) != null && o instanceof TUpload) {
											TUpload transaction = (TUpload) o;
											TSession session = transaction.getSession();
											if (transactionManager.isSession(session.getSessionId())) {
												try {
													c = getConnection(getProperty("datasource-name"));
													c.setAutoCommit(false);
													ObjectOutputStream oout = new ObjectOutputStream(response.getOutputStream());
													response.setContentType("application/octet-stream");
													try {
														// mime type derived from the file extension
														String mimeType = "application/octet-stream";
														// The type comes from the servlet context's mapping
														// for the lower-cased extension: "Report.PDF" is
														// looked up as ".pdf", while "README" (no dot) and
														// "name." (nothing after the dot) keep
														// application/octet-stream.
														int dot = remoteFileName.lastIndexOf( '.' );
														if (dot >= 0) {
															int len = remoteFileName.length();
															if (len > dot+1) {
																String fileType = remoteFileName.substring(dot+1);
																String mt = getServletContext().getMimeType('.'+fileType.toLowerCase());
																if (mt != null)
																	mimeType = mt;
															}
														}
														// The part's stream is passed straight through and
														// must be consumed inside this call, because the
														// iterator cannot go back to it once next is called.
														Serializable result = transaction.executeSQL(c, cache, docStore, stream, mimeType);
														c.commit();
														if (transaction.isNotify()) {
															transactionManager.notifySessions(transaction);
														}
														oout.writeUnshared(result);
														oout.flush();
													} catch (Exception ex) {
														if (logger != null)
															logger.report(5, clientNo, "HttpObjCachServlet serviceTransaction isMultipart", "rollback DB changes", ex);
														else
															ex.printStackTrace();
														c.rollback();
														response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
													}
												} catch (Exception ex) {
													if (logger != null)
														logger.report(5, clientNo, "HttpObjCachServlet serviceTransaction isMultipart", "", ex);
													else
														ex.printStackTrace();
													response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
												}
											}
										}
									} catch (Exception ex) {
										if (logger != null)
											logger.report(5, clientNo, "HttpObjCachServlet serviceTransaction isMultipart", "", ex);
										else
											ex.printStackTrace();
									}
								}
							}
						}
					}
				}
				// The duration is reported for the whole multipart request, whether or not an
				// upload ran.
				if (logger != null) {
					long tsEnd = System.currentTimeMillis();
					if (tsEnd - tsStart > timeLoggingThreshold)
						logger.report(2, clientNo, "HttpObjCachServlet serviceTransaction isMultipart", " in " + (tsEnd - tsStart)
								+ " ms");
				}
				return true;
			}
		} catch (FileUploadException fuex) {
			// A malformed multipart body is only logged; control then goes on to the func=transact
			// check below.
			if (logger != null)
				logger.report(5, clientNo, "HttpObjCachServlet serviceTransaction isMultipart", " FileUploadException ", fuex);
			else
				fuex.printStackTrace();
		} finally {
			closeConnection(c);
		}
		// comp=1 means the Base64 payload is deflate-compressed; any other value or none is read
		// as plain serialized data.
		String f = request.getParameter("func");
		if (f != null && f.equals("transact")) {
			boolean compressed = false;
			String comp = request.getParameter("comp");
			if (comp != null && comp.equals("1")) {
				compressed = true;
			}
			String s = request.getParameter("transaction");
			if (s != null) {
				initialize();
				byte[] b = Base64.decodeBase64(s.getBytes("UTF-8"));
				ObjectInputStream oin = null;
				InflaterInputStream iin = null;
				Object o = null;
				try {
					ByteArrayInputStream bin = new ByteArrayInputStream(b);
					if (compressed) {
						iin = new InflaterInputStream(bin);
						oin = new TransactionInputStream(iin);
					} else
						oin = new TransactionInputStream(bin);
					// A payload that decodes to something other than a Transaction ends at the 400
					// answer below.
					if ((o = oin.readUnshared()) != null && o instanceof Transaction) {
						long tsExecStart = System.currentTimeMillis();
						long tsExecEnd = tsExecStart;
						long tsSendStart = tsExecStart;
						long tsSendEnd = tsExecStart;
						Transaction t = (Transaction) o;
						String tname = t.getClass().getName();
						TSession session = t.getSession();
						if (transactionManager.isSession(session.getSessionId())) {
							try {
								c = getConnection(getProperty("datasource-name"));
								c.setAutoCommit(false);
								// The stream is opened before execution so that either the result
								// or the TransactException can be written as the single reply
								// object; the client reads one object either way.
								ObjectOutputStream oout = new ObjectOutputStream(response.getOutputStream());
								response.setContentType("application/octet-stream");
								try {
									if (t instanceof ITrustConsumer && this instanceof ITrustProvider)
										((ITrustConsumer) t).setTrustProvider((ITrustProvider) this);
									Serializable result;
									if (t instanceof TDeleteDoc)
										result = ((TDeleteDoc) t).executeSQL(c, cache, docStore);
									else {
										tsExecStart = System.currentTimeMillis();
										if (logger != null)
											result = t.executeSQL(c, cache, logger);
										else
											result = t.executeSQL(c, cache);
										tsExecEnd = System.currentTimeMillis();
									}
									// Reads are recorded per key class, for example as the TRead
									// class name followed by ": " and the key's class name, so
									// each kind of read gets its own statistics row.
									if (t instanceof TRead && ((TRead) t).getKey() != null)
										tname = tname + ": " + ((TRead) t).getKey().getClass().getName();
									// As in executeAgent, the cache step's result replaces the SQL
									// result and commit and notification follow, in that order,
									// for all but reads.
									if (!(t instanceof TRead)) {
										if (logger != null)
											result = t.executeCache(cache, logger);
										else
											result = t.executeCache(cache);
										c.commit();
										if (t.isNotify()) {
											transactionManager.notifySessions(t);
										}
									}
									// The send time measures serializing the result into the
									// response.
									tsSendStart = System.currentTimeMillis();
									oout.writeUnshared(result);
									tsSendEnd = System.currentTimeMillis();
									addTransactionStatistics(tname, tsExecStart, tsExecEnd, tsSendStart, tsSendEnd);
								} catch (TransactException ex) {
									// A "not found" message skips the stack trace but is still
									// rolled back, returned to the client and logged.
									boolean printStack = true;
									if (ex.getMessage() != null && ex.getMessage().equals("not found"))
										printStack = false;
									if (printStack)
										ex.printStackTrace();
									c.rollback();
									oout.writeUnshared(ex);
									if (logger != null)
										logger.report(5, clientNo, "HttpObjCachServlet serviceTransaction func=transact " + tname,
												" rollback ", ex);
								} finally {
									if (logger != null) {
										long tsEnd = System.currentTimeMillis();
										if (tsEnd - tsStart > timeLoggingThreshold)
											logger.report(2, clientNo, "HttpObjCachServlet serviceTransaction func=transact "
													+ tname, " in " + (tsEnd - tsStart) + " ms");
									}
									oout.flush();
									oout.close();
								}
							} catch (SQLException e) {
								e.printStackTrace();
								if (logger != null)
									logger.report(5, clientNo, "HttpObjCachServlet serviceTransaction func=transact " + tname,
											" server status: HttpServletResponse.SC_INTERNAL_SERVER_ERROR ", e);
								else
									e.printStackTrace();
								response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
								return true;
							} catch (NamingException e) {
								if (logger != null)
									logger.report(5, clientNo, "HttpObjCachServlet serviceTransaction func=transact " + tname,
											" server status: HttpServletResponse.SC_INTERNAL_SERVER_ERROR ", e);
								else
									e.printStackTrace();
								response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
								return true;
							} catch (Exception e) {
								if (logger != null)
									logger.report(5, clientNo, "HttpObjCachServlet serviceTransaction func=transact " + tname,
											" server status: HttpServletResponse.SC_INTERNAL_SERVER_ERROR ", e);
								else
									e.printStackTrace();
								response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
								return true;
							} finally {
								closeConnection(c);
							}
							return true;
						} else {
							if (logger != null)
								logger.report(2, clientNo, "HttpObjCachServlet serviceTransaction func=transact " + tname,
										" server status: HttpServletResponse.SC_FORBIDDEN ");
							response.sendError(HttpServletResponse.SC_FORBIDDEN);
							return true;
						}
					}
				} catch (ClassNotFoundException e) {
					if (logger != null)
						logger.report(5, clientNo, "HttpObjCachServlet serviceTransaction func=transact ",
								" server status: HttpServletResponse.SC_BAD_REQUEST ", e);
					else
						e.printStackTrace();
					response.sendError(HttpServletResponse.SC_BAD_REQUEST);
					return true;
				} catch (Exception e) {
					if (logger != null)
						logger.report(5, clientNo, "HttpObjCachServlet serviceTransaction func=transact ",
								" server status: HttpServletResponse.SC_BAD_REQUEST ", e);
					else
						e.printStackTrace();
				} catch (Error e) {
					if (logger != null)
						logger.report(5, clientNo, "HttpObjCachServlet serviceTransaction func=transact ",
								" server status: HttpServletResponse.SC_BAD_REQUEST ", e);
					else
						e.printStackTrace();
					throw e;
				} finally {
					if (oin != null)
						try {
							oin.close();
						} catch (IOException ioex) {
						}
					if (iin != null)
						try {
							iin.close();
						} catch (IOException ioex) {
						}
				}
			}
			// Reached when the parameter is missing, when the decoded object is not a Transaction,
			// or after a non-class decoding failure; each case is answered with 400.
			if (logger != null)
				logger.report(2, clientNo, "HttpObjCachServlet serviceTransaction func=transact ",
						" no transaction parameter; server status: HttpServletResponse.SC_BAD_REQUEST ");
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return true;
		}
		return false;
	}

	/**
	 * Running totals per transaction name, in milliseconds. The first sample sets both minimum and
	 * maximum; later ones only widen them. After add(5, 2) and add(3, 4), toJSon gives
	 * [2,8,3,5,6,2,4]: count, total, min and max execution, then total, min and max send.
	 */
	protected class TransactionStatistics {
		private long count;
		private long totalExec;
		private long minExec;
		private long maxExec;
		private long totalSend;
		private long minSend;
		private long maxSend;

		public void add(long exec, long send) {
			count++;
			totalExec += exec;
			totalSend += send;
			if (count == 1) {
				minExec = maxExec = exec;
				minSend = maxSend = send;
			} else {
				if (minExec > exec)
					minExec = exec;
				if (maxExec < exec)
					maxExec = exec;
				if (minSend > send)
					minSend = send;
				if (maxSend < send)
					maxSend = send;
			}
		}

		public String toJSon() {
			return "[" + count + "," + totalExec + "," + minExec + "," + maxExec + "," + totalSend + "," + minSend + ","
					+ maxSend + "]";
		}
	}

	/**
	 * A TreeMap, so writeTransactionStatistics lists names in sorted order; it is guarded by its
	 * own monitor.
	 */
	private TreeMap<String, TransactionStatistics> transactionStatistics = new TreeMap<String, TransactionStatistics>();

	/**
	 * A name seen for the first time gets a new entry; durations are end minus start for execution
	 * and for sending.
	 */
	private void addTransactionStatistics(String tname, long tsExecStart, long tsExecEnd, long tsSendStart, long tsSendEnd) {
		synchronized (transactionStatistics) {
			TransactionStatistics statistics = transactionStatistics.get(tname);
			if (statistics == null) {
				statistics = new TransactionStatistics();
				transactionStatistics.put(tname, statistics);
			}
			statistics.add(tsExecEnd - tsExecStart, tsSendEnd - tsSendStart);
		}
	}

	/**
	 * Writes a JSON-like object with one "name" : [...] entry per line; the separator starts as a
	 * bare CRLF and becomes ",CRLF" after the first entry, so no comma is written before the first
	 * entry or after the last.
	 */
	public void writeTransactionStatistics(PrintWriter w) {
		w.println("{");
		synchronized (transactionStatistics) {
			String sep = "\r\n";
			for (String tname : transactionStatistics.keySet()) {
				TransactionStatistics statistics = transactionStatistics.get(tname);
				w.print(sep + "\"" + tname + "\" : " + statistics.toJSon());
				sep = ",\r\n";
			}
		}
		w.println("}");
	}

	/**
	 * Writes each result to the response as soon as the transaction produces it, so the client can
	 * read rows before the whole transaction has finished.
	 */
	private class AsyncResultProcessor implements IAsyncResultListener {
		private ObjectOutputStream oout;

		public AsyncResultProcessor(ObjectOutputStream oout) {
			this.oout = oout;
		}

		public boolean processResult(Serializable result) throws IOException {
			oout.writeUnshared(result);
			return false;
		}

	}

	/**
	 * Handles func=async: results stream out one object at a time, followed by a serialized
	 * TransactException if the transaction fails. Any comp parameter, whatever its value, turns on
	 * deflate compression here, unlike func=transact, which requires comp=1. An IOException while
	 * decoding the payload propagates to the container.
	 */
	protected boolean serviceAsyncTransaction(HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		long tsStart = System.currentTimeMillis();
		String f = request.getParameter("func");
		if (f != null && f.equals("async")) {
			String s = request.getParameter("transaction");
			if (s != null) {
				initialize();
				ObjectInputStream oin = new TransactionInputStream(
						new ByteArrayInputStream(Base64.decodeBase64(s.getBytes("UTF-8"))));
				Object o = null;
				try {
					if ((o = oin.readUnshared()) != null && o instanceof AsyncTransaction) {
						long tsExecStart = System.currentTimeMillis();
						long tsExecEnd = tsExecStart;
						long tsSendStart = tsExecStart;
						long tsSendEnd = tsExecStart;
						AsyncTransaction transaction = (AsyncTransaction) o;
						TSession session = transaction.getSession();
						if (transactionManager.isSession(session.getSessionId())) {
							Connection c = null;
							String tname = "";
							try {
								c = getConnection(getProperty("datasource-name"));
								c.setAutoCommit(false);
								String comp = request.getParameter("comp");
								ObjectOutputStream oout = null;
								DeflaterOutputStream dout = null;
								if (comp != null) {
									dout = new DeflaterOutputStream(response.getOutputStream());
									oout = new ObjectOutputStream(dout);
								} else
									oout = new ObjectOutputStream(response.getOutputStream());
								response.setContentType("application/octet-stream");
								tname = transaction.getClass().getName();
								try {
									// A full-text search also gets the indexer and docStore; its
									// execution timestamps are not updated, so its recorded
									// execution time is zero.
									if (transaction instanceof TFulltextSearch) {
										((TFulltextSearch) transaction).executeSearch(indexer, docStore, c, cache,
												new AsyncResultProcessor(oout));
									} else {
										tsExecStart = System.currentTimeMillis();
										transaction.executeSQL(c, cache, new AsyncResultProcessor(oout));
										tsExecEnd = System.currentTimeMillis();
									}
									// Commit comes only after every result has been written, so a
									// late TransactException rolls back work whose partial results
									// the client already holds.
									c.commit();
									if (transaction.isNotify()) {
										tsSendStart = System.currentTimeMillis();
										transactionManager.notifySessions(transaction);
										tsSendEnd = System.currentTimeMillis();
									}
									// Statistics are keyed by the plain class name; the row class
									// is appended to tname only afterwards, so it shows up in log
									// lines alone.
									addTransactionStatistics(transaction.getClass().getName(), tsExecStart, tsExecEnd, tsSendStart, tsSendEnd);
									if (transaction instanceof TView)
										tname = tname + " " + ((TView) transaction).getRowClassName();
								} catch (TransactException ex) {
									c.rollback();
									oout.writeUnshared(ex);
									if (logger != null)
										logger.report(5, clientNo, "HttpObjCachServlet serviceAsyncTransaction func=async "
												+ tname, " rollback ", ex);
									else
										ex.printStackTrace();
								} finally {
									if (logger != null) {
										long tsEnd = System.currentTimeMillis();
										if (tsEnd - tsStart > timeLoggingThreshold)
											logger.report(2, clientNo, "HttpObjCachServlet serviceAsyncTransaction func=async "
													+ tname, " in " + (tsEnd - tsStart) + " ms");
									}
									// The object stream is flushed and closed before the deflater
									// so that every buffered object is compressed into the
									// response.
									oout.flush();
									oout.close();
									if (dout != null) {
										dout.flush();
										dout.close();
									}
								}
							} catch (SQLException e) {
								if (logger != null)
									logger.report(5, clientNo, "HttpObjCachServlet serviceAsyncTransaction func=async "
											+ tname, " server status: HttpServletResponse.SC_INTERNAL_SERVER_ERROR ", e);
								else
									e.printStackTrace();
								response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
								return true;
							} catch (NamingException e) {
								if (logger != null)
									logger.report(5, clientNo, "HttpObjCachServlet serviceAsyncTransaction func=async "
											+ tname, " server status: HttpServletResponse.SC_INTERNAL_SERVER_ERROR ", e);
								else
									e.printStackTrace();
								response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
								return true;
							} finally {
								closeConnection(c);
							}
							return true;
						} else {
							if (logger != null)
								logger.report(2, clientNo, "HttpObjCachServlet serviceAsyncTransaction func=async ",
										" server status: HttpServletResponse.SC_FORBIDDEN ");
							response.sendError(HttpServletResponse.SC_FORBIDDEN);
							return true;
						}
					}
				} catch (ClassNotFoundException e) {
					if (logger != null)
						logger.report(5, clientNo, "HttpObjCachServlet serviceAsyncTransaction func=async ",
								" server status: HttpServletResponse.SC_BAD_REQUEST ", e);
					else
						e.printStackTrace();
					response.sendError(HttpServletResponse.SC_BAD_REQUEST);
					return true;
				}
			}
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return true;
		}
		return false;
	}

	/**
	 * Handles func=down. Besides an open notify stream, it requires the request to come from the
	 * session's recorded IP address. The connection runs with auto-commit on, since this path
	 * neither commits nor rolls back.
	 */
	protected boolean serviceDownload(HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		String f = request.getParameter("func");
		if (f != null && f.equals("down")) {
			String s = request.getParameter("transaction");
			if (s != null) {
				initialize();
				ObjectInputStream oin = new TransactionInputStream(
						new ByteArrayInputStream(Base64.decodeBase64(s.getBytes("UTF-8"))));
				Object o = null;
				try {
					if ((o = oin.readUnshared()) != null && o instanceof TDownload) {
						TDownload transaction = (TDownload) o;
						TSession session = transaction.getSession();
						if (transactionManager.isSession(session.getSessionId(), request.getRemoteAddr())) {
							Connection c = null;
							try {
								c = getConnection(getProperty("datasource-name"));
								c.setAutoCommit(true);
								try {
									// Properties and metadata are prepared before the content type
									// is set, because getMimeType depends on them, and headers
									// must be set before executeDownload writes the body.
									transaction.initProperties(this);
									transaction.prepareMetadata(c, cache);
									response.setContentType(transaction.getMimeType());
									response.addHeader("cache-control", "no-cache");
									transaction.executeDownload(c, cache, docStore, response.getOutputStream());
								} catch (TransactException ex) {
									log(5, "HttpObjCachServlet serviceDownload func=down", ex);
									response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
								}
							} catch (SQLException e) {
								log(5, "HttpObjCachServlet serviceDownload func=down", e);
								response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
								return true;
							} catch (NamingException e) {
								log(5, "HttpObjCachServlet serviceDownload func=down", e);
								response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
								return true;
							} finally {
								closeConnection(c);
							}
							return true;
						} else {
							response.sendError(HttpServletResponse.SC_FORBIDDEN);
							return true;
						}
					}
				} catch (ClassNotFoundException e) {
					log(5, "HttpObjCachServlet serviceDownload", e);
					response.sendError(HttpServletResponse.SC_BAD_REQUEST);
					return true;
				}
			}
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return true;
		}
		return false;
	}

	/**
	 * Stopping the notifier makes the blocked notify request leave its loop, and runNotifier then
	 * unregisters it. An unknown session id is still answered with status 200 through sendError.
	 */
	protected boolean serviceLogout(HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		String f = request.getParameter("func");
		if (f != null && f.equals("logout")) {
			initialize();
			String sessionId = request.getParameter("sessionId");
			if (sessionId != null) {
				transactionManager.removeNotifier(sessionId);
				response.sendError(HttpServletResponse.SC_OK);
			} else
				response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return true;
		}
		return false;
	}

	/**
	 * Only callers with an open notify stream may list the current sessions, one line each as
	 * produced by SessionNotifier.dump.
	 */
	protected boolean serviceStatistics(HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		String f = request.getParameter("func");
		if (f != null && f.equals("stat")) {
			String sessionId = request.getParameter("sessionId");
			if (sessionId == null || !transactionManager.isSession(sessionId)) {
				response.sendError(HttpServletResponse.SC_FORBIDDEN);
				return true;
			}
			response.setContentType("text/plain");
			PrintWriter w = response.getWriter();
			StringBuffer buf = new StringBuffer();
			transactionManager.dump(buf);
			w.println(buf.toString());
			w.flush();
			return true;
		}
		return false;
	}

	/**
	 * Writes the per-transaction statistics as JSON followed by a blank line.
	 */
	protected boolean serviceTransactionStatistics(HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		String f = request.getParameter("func");
		if (f != null && f.equals("transstat")) {
			response.setContentType("application/json");
			PrintWriter w = response.getWriter();
			writeTransactionStatistics(w);
			w.println();
			w.flush();
			return true;
		}
		return false;
	}

	/**
	 * Handlers are tried in a fixed order, and the first one that claims the request ends
	 * dispatch. serviceTransaction comes first because it takes every multipart request regardless
	 * of func. Requests no handler claims go on to HttpObjServlet.service; the content length is
	 * logged as -1 when unknown.
	 */
	protected void service(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		log("request " + request.getContentLength());
		if (serviceTransaction(request, response))
			return;
		else if (serviceAsyncTransaction(request, response))
			return;
		else if (serviceDownload(request, response))
			return;
		else if (serviceLogin(request, response))
			return;
		else if (serviceLogout(request, response))
			return;
		
		try {
			if (serviceNotifier(request, response))
				return;
			else if (serviceStatistics(request, response))
				return;
			else if (serviceTransactionStatistics(request, response))
				return;
		} catch (CloneNotSupportedException ex) {
			// Raised only if cloning the cache for a new notify stream is refused.
			throw new ServletException(ex);
		}
		super.service(request, response);
	}

	public Cache getCache() {
		return cache;
	}

	/**
	 * Delegates to the manager, so it works only between init and destroy; listeners are dropped
	 * when the manager shuts down.
	 */
	public void addTransactionListener(ITransactionListener l) {
		transactionManager.addTransactionListener(l);
	}

	public void removeTransactionListener(ITransactionListener l) {
		transactionManager.removeTransactionListener(l);
	}
}
