package com.dalvivik.viewpoint.servlet;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/** The report pages' web application in an embedded Jetty on a free loopback port, as jetty:run serves it. */
public final class ReportPagesServer {
	private final Server m_server = new Server();

	public ReportPagesServer() throws Exception {
		ServerConnector connector = new ServerConnector(m_server);
		connector.setHost("127.0.0.1");
		m_server.addConnector(connector);
		WebAppContext webapp = new WebAppContext("src/main/webapp", "/sgms");
		// Classes are looked up on the test classpath before the webapp's own libraries.
		webapp.setParentLoaderPriority(true);
		webapp.setTempDirectory(Files.createTempDirectory("sgms").toFile());
		webapp.addServletContainerInitializer(new JettyJasperInitializer());
		m_server.setHandler(webapp);
		m_server.start();
	}

	public int getPort() {
		// No port is set on the connector, so this returns the port picked at start.
		return ((ServerConnector) m_server.getConnectors()[0]).getLocalPort();
	}

	public void stop() throws Exception {
		m_server.stop();
	}
}
