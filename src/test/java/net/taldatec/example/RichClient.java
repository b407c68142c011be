/*
 * Acts as a test client for the servlet's binary protocol: it logs in on construction and keeps
 * the returned TSession, which every later request carries. With the notifier option, a daemon
 * thread reads the serialized objects the server pushes and puts them into the received queue,
 * where next waits for them. Transactions are given the session, encoded and posted. Their results
 * are read back as one object, as a stream of objects until end of stream, or from a multipart
 * upload. close logs the session out, so the class suits try-with-resources.
 */
package net.taldatec.example;

import static net.taldatec.example.ExampleTomcat.*;

import java.io.EOFException;
import java.io.ObjectInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.taldatec.transaction.AsyncTransaction;
import net.taldatec.transaction.CompressedObjectBuffer;
import net.taldatec.transaction.TSession;
import net.taldatec.transaction.Transaction;

/** The rich client of the binary protocol: logs in, reads its notifier stream, sends transactions. */
public class RichClient implements AutoCloseable {
	public final TSession session;
	/** what the notifier stream brought: each CompressedObjectBuffer, followed by its objects */
	public final LinkedBlockingQueue<Object> received = new LinkedBlockingQueue<Object>();

	/**
	 * The three values are used by position as user type, user name and password; computer name
	 * and Java version are fixed, and func=login is appended after the query.
	 */
	public static HttpURLConnection login(String... userTypeNamePassword) throws Exception {
		String[] v = userTypeNamePassword;
		return post(query("userType", v[0], "userName", v[1], "password", v[2], "computerName", "pc-1", "javaVersion", "1.8")
				+ "&func=login");
	}

	public RichClient(boolean notifier) throws Exception {
		// The login response body is one serialized TSession, which holds the session id for later
		// requests.
		session = (TSession) readObject(login("1", "anna", "secret"));
		if (notifier) {
			// Building the ObjectInputStream reads the stream header, so construction waits until
			// the server starts the notifier response.
			final ObjectInputStream oin = new ObjectInputStream(post(query("func", "notify", "sessionId", session.getSessionId()))
					.getInputStream());
			// The loop ends only on an exception, which is itself queued, so a reader of received
			// sees the end of the stream as an exception object.
			Thread reader = new Thread(() -> {
				try {
					while (true) {
						Object o = oin.readObject();
						received.add(o);
						// A CompressedObjectBuffer's payload is a Vector; its elements are queued
						// after the buffer itself, so next can find them one by one.
						if (o instanceof CompressedObjectBuffer)
							received.addAll((Vector<?>) ((CompressedObjectBuffer) o).getObject());
					}
				} catch (Exception e) {
					received.add(e);
				}
			});
			// As a daemon, the blocked reader does not keep the JVM alive after the tests finish.
			reader.setDaemon(true);
			reader.start();
		}
	}

	/** The next object of that class from the notifier stream, skipping others; null after 5 s */
	public <T> T next(Class<T> c) throws InterruptedException {
		// The deadline is fixed once, so skipped objects use up the same 5 seconds; when the
		// remaining time is zero or negative, poll returns at once if the queue is empty.
		long end = System.currentTimeMillis() + 5000;
		Object o;
		// Objects of other classes are taken off the queue and dropped, so a later call will not
		// see them.
		while ((o = received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null)
			if (c.isInstance(o))
				return c.cast(o);
		return null;
	}

	public <T extends Transaction> T own(T t) {
		t.setSession(session);
		return t;
	}

	public HttpURLConnection send(String func, Object transaction, boolean comp) throws Exception {
		// An AsyncTransaction gets the session through its own setter; anything else must be a
		// Transaction, or the cast throws ClassCastException.
		if (transaction instanceof AsyncTransaction)
			((AsyncTransaction) transaction).setSession(session);
		else
			own((Transaction) transaction);
		// comp selects the encoding and adds comp=1 so the server decodes the same way.
		return post(query("func", func, "transaction", encode(transaction, comp)) + (comp ? "&comp=1" : ""));
	}

	public Object transact(Transaction t) throws Exception {
		return readObject(send("transact", t, false));
	}

	/** All results of an async transaction */
	public Vector<Object> async(AsyncTransaction t) throws Exception {
		Vector<Object> results = new Vector<Object>();
		// The server writes any number of result objects; reaching end of stream is the normal end
		// and returns what was read, while any other exception goes to the caller.
		try (ObjectInputStream oin = new ObjectInputStream(send("async", t, false).getInputStream())) {
			while (true)
				results.add(oin.readObject());
		} catch (EOFException end) {
			return results;
		}
	}

	/** Multipart upload: the transaction field first, then the file */
	public Object upload(String fileName, String content) throws Exception {
		// The nanoTime suffix makes a clash between the boundary and the uploaded content
		// unlikely.
		String boundary = "b" + System.nanoTime();
		HttpURLConnection c = (HttpURLConnection) new URL(base() + "/servlet").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		// The transaction part comes before the file part; the content is sent as UTF-8 text.
		String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"transaction\"\r\n\r\n"
				+ encode(own(new TUploadDoc()), false) + "\r\n--" + boundary
				+ "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n" + content + "\r\n--" + boundary + "--\r\n";
		c.getOutputStream().write(body.getBytes("UTF-8"));
		return readObject(c);
	}

	@Override
	public void close() throws Exception {
		// Calling getResponseCode makes sure the logout request is sent and answered before close
		// returns.
		post(query("func", "logout", "sessionId", session.getSessionId())).getResponseCode();
	}
}
