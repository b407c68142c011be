/*
 * Connects the library's servlet to the example application. init installs a logger, and one
 * DirectoryDocStore that serves as both doc store and indexer. It also registers launch
 * descriptions for the demo client, built from the base-url property. createCache supplies the
 * ItemCache that the example transactions cast the cache to. The XML and JSON overrides compute
 * small replies. Each authenticate overload takes a connection with getConnection and hands it
 * back through closeConnection. createWSMessage decides which pushed objects are sent to WebSocket
 * clients.
 */
package net.taldatec.example;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.rl.obj.json.transaction.IResponder;
import net.rl.obj.json.transaction.Session;
import net.taldatec.service.ConfigDescription;
import net.taldatec.service.HttpJsonObjCacheServlet;
import net.taldatec.service.JNLPDescription;
import net.taldatec.service.LoginInfo;
import net.taldatec.service.TomcatLogger;
import net.taldatec.transaction.Cache;
import net.taldatec.transaction.TransactException;
import net.taldatec.transaction.Transaction;
import net.taldatec.transaction.XMLData;

/**
 * The web application's servlet: the caller of the library, as Tomcat loads it.
 */
public class ExampleServlet extends HttpJsonObjCacheServlet {
	private static final long serialVersionUID = 1L;

	@Override
	public void init() throws ServletException {
		super.init();
		TomcatLogger tomcatLogger = new TomcatLogger("example");
		tomcatLogger.setServletContext(getServletContext());
		logger = tomcatLogger;
		// The folder defaults to "docs", relative to the process's working directory. The same
		// instance is assigned to both fields, so the files that uploads write are the files that
		// searches read.
		DirectoryDocStore store = new DirectoryDocStore(new File(getProperty("doc-dir", "docs")));
		docStore = store;
		indexer = store;

		String baseUrl = getProperty("base-url");
		JNLPDescription jnlp = new JNLPDescription("demo");
		jnlp.setTitle("Demo");
		jnlp.setVendor("taldatec");
		jnlp.setDescription("Demo client: items & \"docs\"");
		jnlp.setBaseUrl(baseUrl);
		jnlp.setHref("servlet?jnlp=demo");
		jnlp.setMainClass("net.taldatec.example.client.Main");
		jnlp.addJarFile("client.jar");
		jnlp.addArgument(baseUrl + "/servlet");
		jnlp.addArgument("demo");
		addJNLPDescription(jnlp);

		ConfigDescription config = new ConfigDescription("demo");
		config.setTitle("Demo");
		config.setVendor("taldatec");
		config.setDescription("Demo client: items & \"docs\"");
		config.setBaseUrl(baseUrl);
		config.setIcon("demo.png");
		// With no tenant-no property the client is configured for tenant 0.
		config.setTenantNo(getIntProperty("tenant-no", 0));
		config.setMainClass("net.taldatec.example.client.Main");
		config.setJar("client.jar");
		config.addJavaVMArg("-Xmx256m");
		config.addJavaVMArg("-Dfile.encoding=UTF-8");
		config.addJavaVMArg("-Ddemo.dir=C:\\Demo");
		config.addArgument(baseUrl + "/servlet");
		config.addArgument("demo");
		addConfigDescription(config);
		log(2, "example servlet initialized, base-url " + baseUrl);
	}

	@Override
	protected Cache createCache() throws TransactException {
		return new ItemCache();
	}

	/** Answers the element's name, its child count and the sum of the children's qty attributes */
	@Override
	protected void processXMLRequest(HttpServletRequest request, XMLData xmlRequest, HttpServletResponse response)
			throws IOException {
		int total = 0;
		// Every child needs a numeric qty attribute. If one is missing or not a number, parseInt
		// throws NumberFormatException and no reply is written. Children with qty 2 and 3 give
		// items="2" total="5".
		for (XMLData child : xmlRequest.getChildren())
			total += Integer.parseInt(child.getAttribute("qty"));
		response.setContentType("text/xml");
		response.getWriter().print("<result name=\"" + xmlRequest.getName() + "\" items=\""
				+ xmlRequest.getChildren().size() + "\" total=\"" + total + "\"/>");
	}

	/** Answers the sum of the numbers in "values" */
	@Override
	protected void processJSONRequest(HttpServletRequest request, String json, HttpServletResponse response)
			throws IOException {
		double sum = 0;
		// The body must be an object whose "values" array holds numbers, so {"values":[1,2.5]}
		// answers {"sum":3.5}. If "values" is missing, getAsJsonArray returns null and the loop
		// throws.
		for (JsonElement e : JsonParser.parseString(json).getAsJsonObject().getAsJsonArray("values"))
			sum += e.getAsDouble();
		JsonObject result = new JsonObject();
		result.addProperty("sum", sum);
		response.setContentType("application/json");
		response.getWriter().print(result.toString());
	}

	@Override
	protected LoginInfo authenticate(Integer userType, String userName, String password, String computerName)
			throws TransactException {
		// Looks up the user by type, login name and password. No matching row gives null; a
		// matching row gives a LoginInfo with the user's id, name and UI version. Any failure,
		// including a SQL error, is wrapped in TransactException. The finally block returns the
		// connection on every path, including the early null return.
		Connection c = null;
		try {
			c = getConnection();
			PreparedStatement s = c.prepareStatement(
					"SELECT id, login_nm, ui_version FROM users WHERE user_type = ? AND login_nm = ? AND password = ?");
			s.setInt(1, userType);
			s.setString(2, userName);
			s.setString(3, password);
			ResultSet r = s.executeQuery();
			if (!r.next())
				return null;
			LoginInfo info = new LoginInfo();
			info.setUserId(r.getInt(1));
			info.setUserNm(r.getString(2));
			info.setUiVersion(r.getInt(3));
			return info;
		} catch (Exception e) {
			throw new TransactException("authenticate", e);
		} finally {
			closeConnection(c);
		}
	}

	/**
	 * Binds the values to the placeholders in order, starting at JDBC index 1, and reports whether
	 * the query yields at least one row. Exceptions pass on unwrapped, but the connection goes
	 * back through closeConnection in every case.
	 */
	private boolean exists(String sql, Object... values) throws Exception {
		Connection c = null;
		try {
			c = getConnection();
			PreparedStatement s = c.prepareStatement(sql);
			for (int i = 0; i < values.length; i++)
				s.setObject(i + 1, values[i]);
			return s.executeQuery().next();
		} finally {
			closeConnection(c);
		}
	}

	@Override
	protected Session authenticate(String userName, String password, String terminalCd, Integer drawerNo) throws Exception {
		// Only the login name and password are checked here. Terminal and drawer are copied into
		// the session as given.
		if (!exists("SELECT 1 FROM users WHERE login_nm = ? AND password = ?", userName, password))
			return null;
		Session session = new Session();
		session.setLoginNm(userName);
		session.setPassword(password);
		session.setTerminalCd(terminalCd);
		session.setDrawerNo(drawerNo);
		session.setPlanetWsUri(getProperty("base-url").replaceFirst("^http", "ws") + "/ws");
		return session;
	}

	/** The cashier's session: the main session's login and the employee's id and pin */
	@Override
	protected Session authenticate(String userName, String password, Integer id, String pin, String terminalCd,
			Integer drawerNo) throws Exception {
		// The main login is checked first, so a wrong main password returns null before the
		// employee query runs. A null id also returns null. Only when both checks pass does the
		// session get the employee's id and pin.
		Session session = authenticate(userName, password, terminalCd, drawerNo);
		if (session == null || id == null || !exists("SELECT 1 FROM users WHERE id = ? AND pin = ?", id, pin))
			return null;
		session.setEmployeeId(id);
		session.setPin(pin);
		return session;
	}

	@Override
	public IResponder getServletResponder(HttpServletResponse response) {
		// The empty bodies add nothing: this responder and the two backup tasks below behave
		// exactly as the inherited classes define them.
		return new AbstractHttpObjJsonServletResponder(response) {
		};
	}

	@Override
	public BackupByXMLStructureTask createBackupByXMLStructureTask() {
		return new BackupByXMLStructureTask() {
		};
	}

	@Override
	public ImmediateBackupByXMLStructureTask createImmediateBackupByXMLStructureTask(PrintWriter w, String fileName) {
		return new ImmediateBackupByXMLStructureTask(w, fileName) {
		};
	}

	/** A committed transaction's class and its JSON; nothing for anything else (heartbeats) */
	@Override
	public String createWSMessage(Serializable o) {
		// Any object that is not a Transaction yields null. A TSaveItem, for example, yields
		// {"class":"net.taldatec.example.TSaveItem","transaction":...}, with the Gson form of its
		// fields in the second member.
		if (!(o instanceof Transaction))
			return null;
		return "{\"class\":\"" + o.getClass().getName() + "\",\"transaction\":" + new Gson().toJson(o) + "}";
	}
}
