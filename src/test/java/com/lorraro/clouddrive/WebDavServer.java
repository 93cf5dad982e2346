package com.lorraro.clouddrive;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

/**
 * The lighttpd WebDAV server from stubs/webdav on a free port, serving its own temporary folder
 * to its own user; the test's files go under dav().
 */
public class WebDavServer {

	public static final String USER = "alice";
	public static final String PASSWORD = "secret";

	private final File base;
	private final File users;
	private final int port;
	private final Process process;

	public WebDavServer() throws Exception {
		base = Files.createTempDirectory("webdav").toFile();
		dav().mkdirs();
		users = new File(base, "users");
		setPassword(PASSWORD);
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		ProcessBuilder builder = new ProcessBuilder("lighttpd", "-D", "-f", "stubs/webdav/lighttpd.conf");
		builder.environment().put("WEBDAV_PORT", "" + port);
		builder.environment().put("WEBDAV_ROOT", new File(base, "www").getPath());
		builder.environment().put("WEBDAV_USERS", users.getPath());
		process = builder.redirectErrorStream(true).redirectOutput(new File(base, "log")).start();
		for (int i = 0; i < 100; i++) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return;
			} catch (IOException exc) {
				Thread.sleep(50);
			}
		}
		throw new IllegalStateException("lighttpd did not start: " + Files.readString(new File(base, "log").toPath()));
	}

	/** The address a user types: http://127.0.0.1:PORT. */
	public String address() {
		return "http://127.0.0.1:" + port;
	}

	public File dav() {
		return new File(base, "www/dav");
	}

	/** Writes a file under dav(), making its folders. */
	public File file(String path, String content) throws IOException {
		File file = new File(dav(), path);
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), content);
		return file;
	}

	/** The server reads its user file anew for each request. */
	public void setPassword(String password) throws IOException {
		Files.writeString(users.toPath(), USER + ":" + password + "\n");
	}

	/** Stops or resumes the server's process, so that requests wait for it. */
	public void pause(boolean paused) throws Exception {
		new ProcessBuilder("kill", paused ? "-STOP" : "-CONT", "" + process.pid()).start().waitFor();
	}

	public void stop() throws Exception {
		pause(false);
		process.destroy();
		process.waitFor();
	}
}
