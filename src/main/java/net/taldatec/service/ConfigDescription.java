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
		w.println("  \"name\": \"" + name + "\",");
		w.println("  \"tenant-no\": " + tenantNo + ",");
		w.println("  \"title\": \"" + title + "\",");
		w.println("  \"vendor\": \"" + vendor + "\",");
		w.println("  \"description\": \"" + description + "\",");
		w.println("  \"java-main-class\": \"" + mainClass + "\",");
		w.println("  \"java-vm-args\": [");

		for (int i = 0; i < javaVMArgs.size(); i++) {
			w.println("    \"" + javaVMArgs.get(i) + "\"" + (javaVMArgs.size() == i + 1 ? "" : ","));
		}
		w.println("  ],");
		w.println("  \"java-args\": [");

		for (int i = 0; i < arguments.size(); i++) {
			w.println("    \"" + arguments.get(i) + "\"" + (arguments.size() == i + 1 ? "" : ","));
		}
		w.println("  ],");
		w.println("  \"base-url\": \"" + baseUrl + "\",");
		w.println("  \"icon-url\": \"" + baseUrl + "/" + icon + "\",");
		w.println("  \"config-url\": \"" + baseUrl + "/servlet?config=" + name + "\",");
		w.println("  \"jar-url\": \"" + baseUrl + "/" + jar + "\",");
		w.println("  \"hash-url\": \"" + baseUrl + "/servlet?config=" + name + "&key=hash\",");
		w.println("  \"jnlp-url\": \"" + baseUrl + "/servlet?jnlp=" + name + "\"");
		w.print("}");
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
