package com.a.a;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;

// Stand-in for the obfuscated SSH client (com.a.a.y): hands on to JSch (com.github.mwiede:jsch).
public class y {

	private final JSch jsch = new JSch();

	// Reads and keeps host keys in this known_hosts file.
	public void b(String file) throws ab {
		try {
			jsch.setKnownHosts(file);
		} catch (JSchException ex) {
			throw new ab(ex.getMessage(), ex);
		}
	}

	// Creates a session for user@host:port (not yet connected).
	public bb a(String user, String host, int port) throws ab {
		try {
			return new bb(jsch.getSession(user, host, port));
		} catch (JSchException ex) {
			throw new ab(ex.getMessage(), ex);
		}
	}
}
