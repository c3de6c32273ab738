/*
 * Starts a background thread serving one client at a time: each connection is read line by line
 * until the client closes it, and only then is the next accepted. Trimmed non-empty lines go in
 * order to the handler on the listener thread, so a slow handler holds up later messages.
 * stopListener closes the server socket, which ends the accept loop without logging an error.
 */
package com.dalvivik.sgms.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * A service's control port: a TCP server on the given port of the address that the config names
 * for the scheduler (SGMSUtil.getipAddressFromConfigFile()). Every line a client sends (for
 * example "5$scheduleid=12,15") goes to the handler's handleServiceEvent.
 */
public class ServiceListener implements Runnable {
	private String m_strName = null;
	private ServerSocket m_objServerSocket = null;
	private ServiceListenerInf m_objHandler = null;

	public ServiceListener(String name, int port, ServiceListenerInf handler) throws IOException {
		m_strName = name;
		m_objHandler = handler;
		// Binding happens here, so a port in use or an unresolvable address makes the constructor
		// throw and no thread starts; 50 is the backlog of waiting connections.
		m_objServerSocket = new ServerSocket(port, 50, InetAddress.getByName(SGMSUtil.getipAddressFromConfigFile()));
		// The thread starts before the constructor returns, so the handler must already be ready
		// to receive events.
		new Thread(this, name + " listener").start();
	}

	public void run() {
		while (!m_objServerSocket.isClosed()) {
			try (Socket client = m_objServerSocket.accept();
					BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8))) {
				String line;
				while ((line = in.readLine()) != null) {
					if (line.trim().length() > 0) {
						handle(line.trim());
					}
				}
			} catch (IOException e) {
				// Once stopListener has closed the socket, the exception from accept is expected
				// and is not logged.
				if (!m_objServerSocket.isClosed()) {
					SGMSUtil.logError(e, e.getMessage(), "run", "ServiceListener");
				}
			}
		}
		SGMSUtil.debugOut("ServiceListener: " + m_strName + " stopped");
	}

	private void handle(String msg) {
		try {
			m_objHandler.handleServiceEvent(msg);
		} catch (RuntimeException e) {
			SGMSUtil.logError(e, "Message [" + msg + "] failed: " + e, "handle", "ServiceListener");
		}
	}

	public void stopListener() {
		try {
			m_objServerSocket.close();
		} catch (IOException e) {
			SGMSUtil.logError(e, e.getMessage(), "stopListener", "ServiceListener");
		}
	}
}
