/*
 * Formats log lines as level name, timestamp, optional logger context, optional client number,
 * caller context and message, and writes them to a ServletContext. All report overloads build the
 * line and pass it to handleMsg. handleMsg writes every message in debug mode; otherwise it writes
 * only levels 2 and 5. setServletContext must be called before any report that reaches the log.
 */
package net.taldatec.service;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import javax.servlet.ServletContext;

import net.taldatec.logging.ILogger;
import net.taldatec.util.Utils;

/**
 * Klasse zur Ausgabe von Logging-Nachrichten auf dem Tomcat-Server
 */
public class TomcatLogger implements ILogger {
    /**
     * SimpleDateFormat is not thread-safe: each report call formats with it under its lock (now()).
     */
    public SimpleDateFormat sdftm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * Printed as "" when null.
     */
    private String loggerContext = null;

    private Vector<String> infoLoggingQueue = new Vector<String>();

    private int maxInfoLoggingQueueSize = 20;

    private boolean debug = false;
    private ServletContext servletContext;

    public TomcatLogger() {
        super();
    }

    public TomcatLogger(String loggerContext) {
        super();
        this.loggerContext = loggerContext;
    }

    /**
     * Example with a null loggerContext: level 5, client 7, context "Srv", msg "x" gives "ERROR
     * <time> : [7] Srv: x".
     */
    @Override
    public void report(int loggingLevel, int clientNo, String context, String msg) {
        handleMsg(loggingLevel, getLogLevelNm(loggingLevel) + " " + now() + " " + Utils.coalesce(loggerContext,
                "") + ": [" + clientNo + "] " + Utils.coalesce(context, "") + ": " + msg, null);
    }

    public void report(int loggingLevel, String context, String msg) {
        handleMsg(loggingLevel, getLogLevelNm(loggingLevel) + " " + now() + " " + Utils.coalesce(loggerContext,
                "") + ": " + Utils.coalesce(context, "") + ": " + msg, null);
    }

    /**
     * The throwable's toString is appended to the line, and the throwable itself is passed on so a
     * stack trace can be logged.
     */
    @Override
    public void report(int loggingLevel, int clientNo, String context, String msg, Throwable t) {
        handleMsg(loggingLevel, getLogLevelNm(loggingLevel) + " " + now() + " " + Utils.coalesce(loggerContext,
                "") + ": [" + clientNo + "] " + Utils.coalesce(context, "") + ": " + msg + " " + t, t);
    }

    public void report(int loggingLevel, String context, String msg, Throwable t) {
        handleMsg(loggingLevel, getLogLevelNm(loggingLevel) + " " + now() + " " + Utils.coalesce(loggerContext,
                "") + ": " + Utils.coalesce(context, "") + ": " + msg + " " + t, t);
    }

    private String now() {
        synchronized (sdftm) {
            return sdftm.format(new Date());
        }
    }

    /**
     * Only levels 1, 2, 3 and 5 have names; 4 or any other value gives "NO LOGGING LEVEL".
     */
    private String getLogLevelNm(int loggingLevel) {
        String logLevelNm = "NO LOGGING LEVEL";
        switch (loggingLevel) {
            case 1:
                logLevelNm = "DEBUG";
                break;
            case 2:
                logLevelNm = "INFO";
                break;
            case 3:
                logLevelNm = "INFO_ON_ERROR";
                break;
            case 5:
                logLevelNm = "ERROR";
                break;
            default:
                logLevelNm = "NO LOGGING LEVEL";
                break;

        }
        return logLevelNm;
    }

    private void addQueue(String s) {
        synchronized (infoLoggingQueue) {
            infoLoggingQueue.add(s);
            if (infoLoggingQueue.size() > maxInfoLoggingQueueSize) {
                infoLoggingQueue.remove(0);
            }
        }
    }

    /**
     * In debug mode the line is always logged. A throwable then causes a second entry, with a
     * stack trace, or with only the message when it contains "not found". Outside debug mode,
     * level 2 logs the line without the throwable and level 5 applies the same "not found" rule.
     */
    private void handleMsg(int loggingLevel, String msg, Throwable t) {
        if (debug) {
            // DEBUG
            servletContext.log(msg);
            if (t != null) {
                if (t.getMessage() == null) {
                    servletContext.log(msg, t);
                }
                else if (t.getMessage().contains("not found")) {
                    servletContext.log(msg + " " + t.getMessage());
                }
                else {
                    servletContext.log(msg, t);
                }
            }
        }
        else {
            // INFO (INFO_ON_ERROR wird nicht ausgegeben)
            if (loggingLevel == 2) {
                servletContext.log(msg);
            }
            // ERROR
            if (loggingLevel == 5) {
                boolean isNotFound = false;
                if (t != null && t.getMessage() != null) {
                    // "not found"-Meldungen ohne Stacktrace ausgeben
                    if (t.getMessage().contains("not found")) {
                        isNotFound = true;
                    }
                }
                if (t == null) {
                    servletContext.log(msg);
                }
                else if (isNotFound) {
                    servletContext.log(msg + " " + t.getMessage());
                }
                else {
                    servletContext.log(msg, t);
                }
            }
        }
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public ServletContext getServletContext() {
        return servletContext;
    }

    public void setServletContext(ServletContext servletContext) {
        this.servletContext = servletContext;
    }

}
