package com.a.a;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSchException;

import java.io.OutputStream;

// Stand-in for the obfuscated SSH exec channel (com.a.a.e): hands on to JSch's ChannelExec.
public class e {

	private final ChannelExec channel;

	e(ChannelExec channel) {
		this.channel = channel;
	}

	// Sets where the command's standard output goes.
	public void a(OutputStream out) {
		channel.setOutputStream(out);
	}

	// Sets the command to run.
	public void b(String command) {
		channel.setCommand(command);
	}

	// Runs the command and waits until it has finished, so all its output is written.
	public void c() throws ab {
		try {
			channel.connect();
		} catch (JSchException ex) {
			throw new ab(ex.getMessage(), ex);
		}
		while (!channel.isClosed()) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
				break;
			}
		}
	}

	// Disconnects the channel; its session stays connected.
	public void i() {
		channel.disconnect();
	}
}
