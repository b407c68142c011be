package net.taldatec.example;

import java.io.File;

import javax.websocket.server.ServerContainer;

import org.apache.catalina.Context;
import org.apache.catalina.Lifecycle;
import org.apache.catalina.startup.Tomcat;

import net.taldatec.service.WSManager;

/**
 * Starts the example application in an embedded Tomcat 9: the webapp at /app, its DataSource and
 * settings from JNDI (META-INF/context.xml), the WebSocket endpoint at /app/ws.
 */
public class ExampleServer {

	public static void main(String[] args) throws Exception {
		// The first argument is the port, 8080 without one; a non-numeric argument throws
		// NumberFormatException.
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		Tomcat tomcat = start(port);
		System.out.println("example started at http://localhost:" + port + "/app/servlet");
		tomcat.getServer().await();
	}

	public static Tomcat start(int port) throws Exception {
		// One base folder per port, so two servers on different ports never share work files.
		File dir = new File("target/example-" + port).getAbsoluteFile();
		// read by META-INF/context.xml: base-url follows the port
		System.setProperty("example.port", String.valueOf(port));
		System.setProperty("example.dir", dir.getPath());

		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(dir.getPath());
		tomcat.setPort(port);
		// getConnector creates the default HTTP connector; without it Tomcat 9 starts but listens
		// on no port.
		tomcat.getConnector();
		// Naming must be enabled before the webapp starts, or the JNDI resources of context.xml
		// are never bound.
		tomcat.enableNaming();
		Context ctx = tomcat.addWebapp("/app", new File("example/webapp").getAbsolutePath());
		// under exec:java the classes come from a class loader of the plugin's, not the system's
		ctx.setParentClassLoader(ExampleServer.class.getClassLoader());
		// the example has no JSP engine: drop the jsp servlet of Tomcat's defaults
		ctx.addLifecycleListener(event -> {
			if (Lifecycle.BEFORE_START_EVENT.equals(event.getType()) && ctx.findChild("jsp") != null)
				ctx.removeChild(ctx.findChild("jsp"));
		});
		tomcat.start();
		// The ServerContainer attribute is set only while the context starts, so the endpoint can
		// be added only after tomcat.start().
		ServerContainer container = (ServerContainer) ctx.getServletContext().getAttribute(ServerContainer.class.getName());
		container.addEndpoint(WSManager.class);
		return tomcat;
	}
}
