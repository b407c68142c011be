/*
 * Routes each HTTP request through four handlers in fixed order (Base64 XML, Base64 JSON, JNLP
 * lookup, config lookup), and the first one that claims the request ends processing; anything
 * unclaimed goes to the normal HttpServlet method dispatch. JNLP and config descriptions live in
 * two name-keyed Hashtables, filled through the add methods and read by the serve methods. The
 * class also acts as a property source backed by the JNDI environment java:comp/env and hands out
 * DataSource connections. Logging goes to the ILogger when one is set and otherwise to the
 * container's servlet log.
 */
package net.taldatec.service;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import net.taldatec.logging.ILogger;
import net.taldatec.logging.LoggerProvider;
import net.taldatec.transaction.IPropertySource;
import net.taldatec.transaction.XMLData;
import net.taldatec.util.Utils;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.tomcat.util.codec.binary.Base64;

/**
 * Servlet für die Verwaltung von JNLP-Aufrufen, Konfigurationen sowie das Weiterleiten von
 * XML-Aufrufen
 */

@SuppressWarnings("javadoc")
public class HttpObjServlet extends HttpServlet implements IPropertySource, LoggerProvider {

    private static final long serialVersionUID = 1L;

    /** Auflistung aller JNLP-Aufrufe */
    private Hashtable<String, JNLPDescription> jnlpDescriptions = new Hashtable<String, JNLPDescription>();

    /** Auflistung aller Konfigurationen */
    private Hashtable<String, ConfigDescription> configDescriptions = new Hashtable<String, ConfigDescription>();

    /**
     * Client number passed to every logger.report call; starts at -1.
     */
    protected int clientNo = -1;

    /**
     * When null, all four log overloads fall back to the container's servlet log, which drops the
     * level.
     */
    protected ILogger logger = null;

    /**
     * Builds a new InitialContext on every call. The default comes back when java:comp/env is not
     * a Context, when the entry is null, or when any NamingException occurs. A missing name throws
     * NameNotFoundException, so it also yields the default, after a printed stack trace.
     */
    public String getProperty(String key, String defaultValue) {
        try {
            InitialContext c = new InitialContext();
            Object o = c.lookup("java:comp/env");

            if (!(o instanceof Context)) {
                return defaultValue;
            }
            Object value = ((Context)o).lookup(key);
            if (value == null) {
                return defaultValue;
            }
            return value.toString();
        }
        catch (NamingException ex) {
            ex.printStackTrace();
            return defaultValue;
        }
    }

    /**
     * Same lookup as getProperty, but a whitespace-only value such as "  " also yields the
     * default.
     */
    public String getPropertyNotEmpty(String key, String defaultValue) {
        try {
            InitialContext c = new InitialContext();
            Object o = c.lookup("java:comp/env");
            if (!(o instanceof Context)) {
                return defaultValue;
            }
            Object value = ((Context)o).lookup(key);
            if (value == null) {
                return defaultValue;
            }
            String s = value.toString();
            if (s.trim().isEmpty()) {
                return defaultValue;
            }
            return s;
        }
        catch (NamingException ex) {
            ex.printStackTrace();
            return defaultValue;
        }
    }

    public String getProperty(String key) {
        return getProperty(key, null);
    }

    /**
     * The default is passed in as text, so a missing entry comes back as "true" or "false" and
     * maps onto itself. Any other text, such as "yes", returns the default.
     */
    public boolean getBooleanProperty(String key, boolean defaultValue) {
        String s = getProperty(key, defaultValue + "");
        if (s != null) {
            if (s.equalsIgnoreCase("true")) {
                return true;
            }
            else if (s.equalsIgnoreCase("false")) {
                return false;
            }
        }
        return defaultValue;
    }

    /**
     * Passes null as the lookup default so a missing key skips parsing. Text that is not an int,
     * such as "12a", returns the default instead of throwing.
     */
    public int getIntProperty(String key, int defaultValue) {
        String s = getProperty(key);
        if (s != null) {
            try {
                return Integer.parseInt(s);
            }
            catch (Exception e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /**
     * The default is passed as text, so a missing key parses back to it. A present value that is
     * not a long lets NumberFormatException reach the caller, unlike getIntProperty.
     */
    public long getLongProperty(String key, long defaultValue) {
        String s = getProperty(key, defaultValue + "");
        return Long.parseLong(s);
    }

    /**
     * Resolves the DataSource at java:comp/env/jdbc/<dataSourceName>. If the use-database property
     * is non-blank, it sends "USE <value>" on the new connection. If that statement fails, the
     * error is printed and the connection is still returned. The caller owns the connection and
     * closes it, for example with closeConnection.
     */
    public Connection getConnection(String dataSourceName) throws SQLException, NamingException {
        Context initCtx = new InitialContext();
        Context envCtx = (Context)initCtx.lookup("java:comp/env");
        DataSource ds = (DataSource)envCtx.lookup("jdbc/" + dataSourceName);

        String useDatabase = getProperty("use-database", "").trim();
        Connection c = ds.getConnection();

        if (!Utils.equals(useDatabase, "")) {
            Statement s = null;
            try {
                String sql = "USE " + useDatabase;

                log("getConnection: " + sql);

                s = c.createStatement();
                s.execute(sql);
            }
            catch (SQLException ex) {
                ex.printStackTrace();
            }
            finally {
                close(s);
            }
        }
        return c;
    }

    /**
     * Like the close overloads below, this accepts null and prints rather than rethrows an
     * SQLException, so it can run in finally blocks.
     */
    public void closeConnection(Connection connection) {
        if (connection != null) {
            try {
                connection.close();
            }
            catch (SQLException ex) {
                ex.printStackTrace();
            }
        }
    }

    public void close(ResultSet r) {
        if (r != null) {
            try {
                r.close();
            }
            catch (SQLException ex) {
                ex.printStackTrace();
            }
        }
    }

    public void close(Statement s) {
        if (s != null) {
            try {
                s.close();
            }
            catch (SQLException ex) {
                ex.printStackTrace();
            }
        }
    }

    public void close(PreparedStatement s) {
        if (s != null) {
            try {
                s.close();
            }
            catch (SQLException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Keyed by getName(). A second description with the same name replaces the first, and a null
     * name makes Hashtable.put throw NullPointerException.
     */
    protected void addJNLPDescription(JNLPDescription jnlpDescription) {
        jnlpDescriptions.put(jnlpDescription.getName(), jnlpDescription);
    }

    protected void addConfigDescription(ConfigDescription configDescription) {
        configDescriptions.put(configDescription.getName(), configDescription);
    }

    /**
     * Liefert zum übergebenen Tag-Namen eine JNLP-Konfiguration
     * 
     * @param name Eindeutiger Name in der Auflistung
     * @return JNLP-Konfiguration
     */
    protected JNLPDescription getJNLPDescription(String name) {
        return jnlpDescriptions.get(name);
    }

    /**
     * Liefert zum übergebenen Tag-Namen eine Konfiguration
     * 
     * @param name Eindeutiger Name in der Auflistung
     * @return Konfiguration
     */
    protected ConfigDescription getConfigDescription(String name) {
        return configDescriptions.get(name);
    }

    /**
     * Prüft den übergebenen Request auf einen JNLP Statement und gibt diesen aus
     * 
     * @param request Anfrage vom Client
     * @param response Antwort des Servers
     * @return Request als JNLP-Aufruf erkannt
     * @throws IOException Fehler bei der Verarbeitung des Requests (Lesen, Schreiben, Parsen etc.)
     */
    protected boolean serviceJNLP(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Any request that has a jnlp parameter is claimed, even when no description has that
        // name; the unknown case gets 400.
        String jnlp = request.getParameter("jnlp");
        if (jnlp != null) {
            JNLPDescription jnlpDescription = getJNLPDescription(jnlp);
            if (jnlpDescription != null) {
                jnlpDescription.print(response);
            }
            else {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            }
            return true;
        }
        return false;
    }

    /**
     * Prüft den übergebenen Request auf einen Config Statement und gibt diesen aus
     * 
     * @param request Anfrage vom Client
     * @param response Antwort des Servers
     * @return Request als Config-Aufruf erkannt
     * @throws IOException Fehler bei der Verarbeitung des Requests (Lesen, Schreiben, Parsen etc.)
     */
    protected boolean serviceConfig(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // With no key parameter the config is printed. With key=hash the SHA-256 of the jar is
        // returned. Any other key claims the request but writes nothing.
        String config = request.getParameter("config");
        if (config != null) {
            ConfigDescription configDescription = getConfigDescription(config);
            if (configDescription != null) {
                String key = request.getParameter("key");
                if (key == null) {
                    configDescription.print(response);
                    return true;
                }
                else if (key.equals("hash")) {
                    // The hash is computed once per description and cached on it, so later
                    // requests skip the download. A failed download leaves it null, and the next
                    // request tries again.
                    if (configDescription.getHash() == null) {
                        HttpClient client = new HttpClient();
                        // The URL is built as baseUrl + "/" + jar. The retry handler with count 0
                        // makes a single attempt, and an IOException from executeMethod propagates
                        // to the caller.
                        GetMethod method = new GetMethod(configDescription.getBaseUrl() + "/" + configDescription.getJar());
                        method.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler(0, false));
                        int statusCode = client.executeMethod(method);
                        if (statusCode != HttpStatus.SC_OK) {
                            method.releaseConnection();
                            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                            return true;
                        }
                        try {
                            // calcHash closes the response body stream itself.
                            configDescription.setHash(calcHash(method.getResponseBodyAsStream()));
                        }
                        catch (NoSuchAlgorithmException nsaex) {
                            log(5, "serviceConfig", nsaex);
                            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                            return true;
                        }
                    }
                    response.getWriter().print(configDescription.getHash());
                }
            }
            else {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            }
            return true;
        }
        return false;
    }

    /**
     * Reads the stream in 16 KiB blocks until read returns 0 or -1, and closes it in finally even
     * when reading fails. The 32-byte SHA-256 digest encodes to a 44-character Base64 string.
     */
    public String calcHash(InputStream input) throws IOException, NoSuchAlgorithmException {
        MessageDigest d = MessageDigest.getInstance("SHA-256");
        try {
            byte[] buffer = new byte[16384];
            int b;
            while ((b = input.read(buffer)) > 0) {
                d.update(buffer, 0, b);
            }
            return Base64.encodeBase64String(d.digest());
        }
        finally {
            if (input != null) {
                try {
                    input.close();
                }
                catch (IOException ex) {
                    // Fehler beim Schliessen wird ignoriert
                }
            }
        }
    }

    /**
     * Überprüft das XML-Dokument und verarbeitet es
     * 
     * @param xmlRequest Datenrequest (erzeugt aus dem Http-Request)
     * @param request Anfrage vom Client
     * @param response Antwort des Servers
     * @throws IOException Fehler bei der Verarbeitung des Requests (Lesen, Schreiben, Parsen etc.)
     */
    protected void processXMLRequest(HttpServletRequest request, XMLData xmlRequest,
            HttpServletResponse response) throws IOException {

    }

    /**
     * Parst das XML-Dokument und überpüft es
     * 
     * @param request Anfrage vom Client
     * @param response Antwort des Servers
     * @return Request als XML-Aufruf erkannt
     * @throws IOException Fehler bei der Verarbeitung des Requests (Lesen, Schreiben, Parsen etc.)
     */
    protected boolean serviceXMLRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Claims only requests with func=xml. The xml parameter is Base64 text of the XML bytes.
        // When that parameter is missing, or parsing returns null, the request is still claimed
        // but nothing is written.
        try {
            String f = request.getParameter("func");
            if (f == null || !f.equals("xml")) {
                return false;
            }
            String s = request.getParameter("xml");
            if (s != null) {
                XMLData xmlRequest = XMLData.parse(new ByteArrayInputStream(Base64.decodeBase64(s.getBytes("UTF-8"))));
                if (xmlRequest != null) {
                    processXMLRequest(request, xmlRequest, response);
                }
            }
            return true;
        }
        catch (Exception ex) {
            log(5, "serviceXMLRequest", ex);
            throw new IOException(ex);
        }
        catch (Error ex) {
            log(5, "serviceXMLRequest Error", ex);
            throw new IOException(ex);
        }
    }

    protected void processJSONRequest(HttpServletRequest request, String json, HttpServletResponse response) throws IOException {

    }

    /**
     * Claims only requests with func=json. The json parameter is logged in its raw Base64 form,
     * then decoded to bytes and read as UTF-8 text. Unlike the XML path, exceptions are not caught
     * or wrapped here.
     */
    protected boolean serviceJSONRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String f = request.getParameter("func");
        if (f == null || !f.equals("json")) {
            return false;
        }
        String s = request.getParameter("json");
        log("JSON FUNC " + s);
        if (s != null) {
            byte[] b = Base64.decodeBase64(s.getBytes("UTF-8"));

            // Daten liegen im JSON Format vor!
            processJSONRequest(request, new String(b, "UTF-8"), response);
        }
        return true;
    }

    /**
     * The order decides overlaps: a request with func=xml and a jnlp parameter is handled as XML,
     * and the jnlp parameter is ignored.
     */
    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        log("REQUEST " + request.toString());
        if (serviceXMLRequest(request, response)) {
            return;
        }

        // Abfrage JSON und weiterleiten
        if (serviceJSONRequest(request, response)) {
            return;
        }
        if (serviceJNLP(request, response)) {
            return;
        }
        if (serviceConfig(request, response)) {
            return;
        }
        // Unclaimed requests go to HttpServlet's dispatch by HTTP method (doGet, doPost and so
        // on).
        super.service(request, response);
    }

    public void log(int logLevel, String message) {
        if (logger != null) {
            logger.report(logLevel, clientNo, "HttpObjServlet ", message);
        }
        else {
            super.log(message);
        }

    }

    /**
     * Plain messages are reported at level 3.
     */
    @Override
    public void log(String message) {
        if (logger != null) {
            logger.report(3, clientNo, "HttpObjServlet ", message);
        }
        else {
            super.log(message);
        }
    }

    @Override
    public void log(String message, Throwable t) {
        if (logger != null) {
            logger.report(3, clientNo, "HttpObjServlet ", message, t);
        }
        else {
            super.log(message, t);
        }

    }

    public void log(int logLevel, String message, Throwable t) {
        if (logger != null) {
            logger.report(logLevel, clientNo, "HttpObjServlet ", message, t);
        }
        else {
            super.log(message, t);
        }

    }

    @Override
    public ILogger getLogger() {
        return logger;
    }

    @Override
    public void destroy() {
        super.destroy();
    }
}
