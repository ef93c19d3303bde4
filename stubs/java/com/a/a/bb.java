package com.a.a;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.nio.charset.StandardCharsets;
import java.util.Properties;

// Stand-in for the obfuscated SSH session (com.a.a.bb): hands on to JSch's Session.
public class bb {

	private final Session session;

	bb(Session session) {
		this.session = session;
	}

	// Sets the password.
	public void d(String password) {
		session.setPassword(password.getBytes(StandardCharsets.UTF_8));
	}

	// Sets the session configuration (e.g. StrictHostKeyChecking).
	public void a(Properties config) {
		session.setConfig(config);
	}

	// Connects to the server.
	public void a() throws ab {
		try {
			session.connect();
		} catch (JSchException ex) {
			throw new ab(ex.getMessage(), ex);
		}
	}

	// Disconnects from the server.
	public void b() {
		session.disconnect();
	}

	// Opens a channel; only "exec" is supported.
	public e a(String type) throws ab {
		try {
			Channel channel = session.openChannel(type);
			if (!(channel instanceof ChannelExec)) {
				channel.disconnect();
				throw new ab("unsupported channel type: " + type, null);
			}
			return new e((ChannelExec) channel);
		} catch (JSchException ex) {
			throw new ab(ex.getMessage(), ex);
		}
	}
}
