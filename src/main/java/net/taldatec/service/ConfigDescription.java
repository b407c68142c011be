package net.taldatec.service;

import java.io.IOException;
import java.util.Vector;

import javax.servlet.http.HttpServletResponse;

import net.taldatec.transaction.XMLPrintWriter;

public class ConfigDescription extends LaunchDescription {

	private java.lang.Integer tenantNo;
	private String jar;
	private String hash;
	private Vector<String> javaVMArgs = new Vector<String>();

	public ConfigDescription(String name) {
		super(name);
	}

	public void print(HttpServletResponse response) throws IOException {
		response.setContentType("application/json");
		response.addHeader("cache-control", "no-cache");
		XMLPrintWriter w = new XMLPrintWriter(response.getWriter());

		w.println("{");
		w.println("  \"name\": \"" + escape(name) + "\",");
		w.println("  \"tenant-no\": " + tenantNo + ",");
		w.println("  \"title\": \"" + escape(title) + "\",");
		w.println("  \"vendor\": \"" + escape(vendor) + "\",");
		w.println("  \"description\": \"" + escape(description) + "\",");
		w.println("  \"java-main-class\": \"" + escape(mainClass) + "\",");
		w.println("  \"java-vm-args\": [");

		for (int i = 0; i < javaVMArgs.size(); i++) {
			w.println("    \"" + escape(javaVMArgs.get(i)) + "\"" + (javaVMArgs.size() == i + 1 ? "" : ","));
		}
		w.println("  ],");
		w.println("  \"java-args\": [");

		for (int i = 0; i < arguments.size(); i++) {
			w.println("    \"" + escape(arguments.get(i)) + "\"" + (arguments.size() == i + 1 ? "" : ","));
		}
		w.println("  ],");
		w.println("  \"base-url\": \"" + escape(baseUrl) + "\",");
		w.println("  \"icon-url\": \"" + escape(baseUrl) + "/" + escape(icon) + "\",");
		w.println("  \"config-url\": \"" + escape(baseUrl) + "/servlet?config=" + escape(name) + "\",");
		w.println("  \"jar-url\": \"" + escape(baseUrl) + "/" + escape(jar) + "\",");
		w.println("  \"hash-url\": \"" + escape(baseUrl) + "/servlet?config=" + escape(name) + "&key=hash\",");
		w.println("  \"jnlp-url\": \"" + escape(baseUrl) + "/servlet?jnlp=" + escape(name) + "\"");
		w.print("}");
	}

	/** The text as the content of a JSON string: quote, backslash and control characters escaped */
	private static String escape(String s) {
		StringBuilder b = new StringBuilder();
		for (char ch : String.valueOf(s).toCharArray()) {
			if (ch == '"' || ch == '\\')
				b.append('\\').append(ch);
			else if (ch < ' ')
				b.append(String.format("\\u%04x", (int) ch));
			else
				b.append(ch);
		}
		return b.toString();
	}

	public void setTenantNo(java.lang.Integer tenantNo) {
		this.tenantNo = tenantNo;
	}

	public java.lang.Integer getTenantNo() {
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

	public void removeJavaVMArg(String argument) {
		this.javaVMArgs.remove(argument);
	}

	public Vector<String> getJavaVMArgs() {
		return this.javaVMArgs;
	}

}
