package net.taldatec.service;

import java.io.IOException;
import java.util.Vector;

import javax.servlet.http.HttpServletResponse;

import org.apache.tomcat.util.security.Escape;

import net.taldatec.transaction.XMLPrintWriter;

/**
 * Konfiguration der JNLP-Datei
 */
public class JNLPDescription extends LaunchDescription {
    protected String href;

    /** Homepage, die verwendet werden soll */
    protected String homePage;

    /** Bild, welches im Ladebereich dargestellt werden soll */
    protected String iconSplash;

    /** Offline verwendbar */
    protected boolean offlineAllowed = false;

    /** Java Version zum Start des Programms */
    protected String j2SEVersion = "1.6+";

    /** Pfade der Jar-Dateien */
    protected Vector<String> jarFiles = new Vector<String>();

    /** Argumente, welche an den Java-Start der VM-Umgebung gegeben werden */
    protected String javaVMArgs = "-esa -Xmx128M -Xms64M";

    protected String spec = "6.0+";

    /**
     * Erstellt die Klasse mit dem angegebenen Namen
     * 
     * @param name Name des Profils
     */
    public JNLPDescription(String name) {
        super(name);
    }

    /**
     * Erstellt die JNLP-Ausgabe im angegebenen Response des Http-Servers
     * 
     * @param response Antwort-Response des Http-Servers
     * @throws IOException Fehler bei der Erstellung des JNLPs
     */
    @Override
    public void print(HttpServletResponse response) throws IOException {
        // Sent with no-cache so the client fetches a fresh descriptor on every launch.
        response.setContentType("application/x-java-jnlp-file");
        response.addHeader("cache-control", "no-cache");

        XMLPrintWriter w = new XMLPrintWriter(response.getWriter());
        w.println("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        // Values are written XML-escaped (escape), so a quote, < or & in any field stays valid XML.
        w.println("<jnlp spec=\"" + escape(spec) + "\" codebase=\"" + escape(baseUrl) + "\" href=\"" + escape(href) + "\">");
        w.println("<information>");
        w.println("<title>" + escape(title) + "</title>");
        w.println("<vendor>" + escape(vendor) + "</vendor>");
        w.println("<homepage href=\"" + escape(homePage) + "\"/>");
        w.println("<description>" + escape(description) + "</description>");
        // Icon and splash lines are only written when set; other fields print the text "null" when
        // unset.
        if (icon != null) {
            w.println("<icon href=\"" + escape(icon) + "\"/>");
        }
        if (iconSplash != null) {
            w.println("<icon kind=\"splash\" href=\"" + escape(iconSplash) + "\"/>");
        }
        // Renders as offline="true" or offline="false" from the boolean.
        w.println("<offline-allowed offline=\"" + offlineAllowed + "\"/>");
        w.println("<shortcut>");
        w.println("<desktop>");
        w.println("</desktop>");
        w.println("<menu submenu=\"" + escape(vendor) + "\">");
        w.println("</menu>");
        w.println("</shortcut>");
        w.println("</information>");
        w.println("<update check=\"background\" policy=\"prompt-update\"/>");

        w.println("<security>");
        // Requests all-permissions for every generated descriptor; the jars must be signed for
        // this to be granted.
        w.println("  <all-permissions/>");
        w.println("</security>");

        w.println("<resources>");
        w.println("  <j2se version=\"" + escape(j2SEVersion) + "\" java-vm-args=\"" + escape(javaVMArgs) + "\"/>");
        for (String jarFile : jarFiles) {
            w.println("  <jar href=\"" + escape(jarFile) + "\"/>");
        }
        w.println("</resources>");

        w.println("<application-desc main-class=\"" + escape(mainClass) + "\">");
        // Arguments are written in list order, one element each, so their order is the order the
        // main class receives.
        for (String argument : arguments) {
            w.println("  <argument>" + escape(argument) + "</argument>");
        }
        w.println("</application-desc>");
        w.println("</jnlp>");
    }

    /** The text with &, <, >, " and ' as XML entities; null as "null" */
    private static String escape(String s) {
        return Escape.xml("null", s);
    }

    public void setHref(String href) {
        this.href = href;
    }

    public String getHref() {
        return href;
    }

    public void setHomePage(String homePage) {
        this.homePage = homePage;
    }

    public String getHomePage() {
        return homePage;
    }

    public void setIconSplash(String iconSplash) {
        this.iconSplash = iconSplash;
    }

    public String getIconSplash() {
        return iconSplash;
    }

    public void setOfflineAllowed(boolean offlineAllowed) {
        this.offlineAllowed = offlineAllowed;
    }

    public boolean isOfflineAllowed() {
        return offlineAllowed;
    }

    public void setJ2SEVersion(String j2seVersion) {
        j2SEVersion = j2seVersion;
    }

    public String getJ2SEVersion() {
        return j2SEVersion;
    }

    public void addJarFile(String jarFile) {
        jarFiles.add(jarFile);
    }

    public void removeJarFile(String jarFile) {
        jarFiles.remove(jarFile);
    }

    /**
     * Returns the live list; changes to it show up in the next print.
     */
    public Vector<String> getJarFiles() {
        return jarFiles;
    }

    public void setJavaVMArgs(String javaVMArgs) {
        this.javaVMArgs = javaVMArgs;
    }

    public String getJavaVMArgs() {
        return javaVMArgs;
    }

    public void setSpec(String spec) {
        this.spec = spec;
    }

    public String getSpec() {
        return spec;
    }
}
