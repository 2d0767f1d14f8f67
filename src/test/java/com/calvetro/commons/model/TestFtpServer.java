package com.calvetro.commons.model;

import java.net.ServerSocket;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;

/**
 * A real FTP server for tests (Apache FtpServer) on 127.0.0.1 and a free port, for the user
 * "test" with password "secret", showing this machine's file system from "/", read only.
 */
public class TestFtpServer implements AutoCloseable {

	public static final String USER = "test";
	public static final String PASSWORD = "secret";

	public final int port;
	private final FtpServer server;

	public TestFtpServer() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		BaseUser user = new BaseUser();
		user.setName(USER);
		user.setPassword(PASSWORD);
		user.setHomeDirectory("/");
		user.setAuthorities(List.<Authority>of(new ConcurrentLoginPermission(0, 0)));
		FtpServerFactory factory = new FtpServerFactory();
		factory.getUserManager().save(user);
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(port);
		factory.addListener("default", listener.createListener());
		server = factory.createServer();
		server.start();
	}

	@Override
	public void close() {
		server.stop();
	}
}
