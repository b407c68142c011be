package net.taldatec.service;

import java.io.IOException;
import java.util.Vector;

import javax.servlet.http.HttpServletResponse;

/**
 * Gemeinsame Basis der Start-Beschreibungen (JNLP und Konfiguration)
 */
public abstract class LaunchDescription {
    /** Eindeutiger Name in der Auflistung des Servlets */
    protected String name;

    protected String title;

    protected String vendor;

    protected String description;

    /** Klasse mit der main-Methode des Programms */
    protected String mainClass;

    /** Basis-URL, unter der die Dateien abgelegt sind */
    protected String baseUrl;

    protected String icon;

    /** Argumente, welche an das Programm gegeben werden */
    protected Vector<String> arguments = new Vector<String>();

    /**
     * Erstellt die Klasse mit dem angegebenen Namen
     * 
     * @param name Name des Profils
     */
    public LaunchDescription(String name) {
        // Only the name is set here. Every other field stays null until its setter runs, and
        // arguments starts as an empty vector.
        this.name = name;
    }

    /**
     * Erstellt die Ausgabe im angegebenen Response des Http-Servers
     * 
     * @param response Antwort-Response des Http-Servers
     * @throws IOException Fehler bei der Erstellung der Ausgabe
     */
    public abstract void print(HttpServletResponse response) throws IOException;

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public String getVendor() {
        return vendor;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setMainClass(String mainClass) {
        this.mainClass = mainClass;
    }

    public String getMainClass() {
        return mainClass;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getIcon() {
        return icon;
    }

    /**
     * Duplicates are kept, and the program gets the arguments in the order they were added.
     */
    public void addArgument(String argument) {
        arguments.add(argument);
    }

    /**
     * Removes only the first entry equal to argument. If there is no such entry, nothing changes.
     */
    public void removeArgument(String argument) {
        arguments.remove(argument);
    }

    /**
     * Returns the live vector, not a copy, so changes made by the caller alter this description.
     */
    public Vector<String> getArguments() {
        return arguments;
    }
}
