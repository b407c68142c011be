/*
 * Describes one launchable configuration and writes it to an HTTP response as a JSON document. The
 * name, title, vendor, description, main class, argument list, base URL and icon are inherited;
 * the tenant number, jar and VM arguments are kept here. The icon, config, jar, hash and jnlp URLs
 * are built in print by appending to baseUrl.
 */
package net.taldatec.service;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.Vector;

import javax.servlet.http.HttpServletResponse;

import net.taldatec.transaction.XMLPrintWriter;

public class ConfigDescription extends LaunchDescription {

	private static final Gson JSON = new GsonBuilder().disableHtmlEscaping().create();

	private Integer tenantNo;
	private String jar;
	private String hash;
	/**
	 * Kept in insertion order, and print writes them as a JSON array in that order.
	 */
	private Vector<String> javaVMArgs = new Vector<String>();

	public ConfigDescription(String name) {
		super(name);
	}

	public void print(HttpServletResponse response) throws IOException {
		response.setContentType("application/json");
		response.addHeader("cache-control", "no-cache");
		XMLPrintWriter w = new XMLPrintWriter(response.getWriter());

		w.println("{");
		w.println("  \"name\": " + quote(name) + ",");
		// Written unquoted, so a null tenant number prints the bare word null, which is a valid
		// JSON null.
		w.println("  \"tenant-no\": " + tenantNo + ",");
		w.println("  \"title\": " + quote(title) + ",");
		w.println("  \"vendor\": " + quote(vendor) + ",");
		w.println("  \"description\": " + quote(description) + ",");
		w.println("  \"java-main-class\": " + quote(mainClass) + ",");
		w.println("  \"java-vm-args\": [");

		for (int i = 0; i < javaVMArgs.size(); i++) {
			// Only the last element has no trailing comma. With three entries, i = 0 and 1 get a
			// comma and i = 2 (size == i + 1) does not; an empty list prints just the brackets.
			w.println("    " + quote(javaVMArgs.get(i)) + (javaVMArgs.size() == i + 1 ? "" : ","));
		}
		w.println("  ],");
		w.println("  \"java-args\": [");

		for (int i = 0; i < arguments.size(); i++) {
			w.println("    " + quote(arguments.get(i)) + (arguments.size() == i + 1 ? "" : ","));
		}
		w.println("  ],");
		w.println("  \"base-url\": " + quote(baseUrl) + ",");
		w.println("  \"icon-url\": " + quote(baseUrl + "/" + icon) + ",");
		// With baseUrl "B" and name "pos", this gives "B/servlet?config=pos".
		w.println("  \"config-url\": " + quote(baseUrl + "/servlet?config=" + name) + ",");
		w.println("  \"jar-url\": " + quote(baseUrl + "/" + jar) + ",");
		w.println("  \"hash-url\": " + quote(baseUrl + "/servlet?config=" + name + "&key=hash") + ",");
		w.println("  \"jnlp-url\": " + quote(baseUrl + "/servlet?jnlp=" + name));
		w.print("}");
	}

	/** The text as a JSON string, quote, backslash and control characters escaped; null as "null" */
	private static String quote(String s) {
		return JSON.toJson(String.valueOf(s));
	}

	public void setTenantNo(Integer tenantNo) {
		this.tenantNo = tenantNo;
	}

	public Integer getTenantNo() {
		return tenantNo;
	}

	public void setJar(String jar) {
		this.jar = jar;
	}

	public String getJar() {
		return jar;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public String getHash() {
		return hash;
	}

	public void addJavaVMArg(String argument) {
		this.javaVMArgs.add(argument);
	}

	/**
	 * Vector.remove(Object) drops only the first equal entry, so a duplicated argument needs one
	 * call per copy.
	 */
	public void removeJavaVMArg(String argument) {
		this.javaVMArgs.remove(argument);
	}

	/**
	 * Returns the live vector, so a caller's changes show up in the next print.
	 */
	public Vector<String> getJavaVMArgs() {
		return this.javaVMArgs;
	}

}
