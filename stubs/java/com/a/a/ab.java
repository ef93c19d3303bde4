package com.a.a;

// Stand-in for the obfuscated SSH client's checked exception (com.a.a.ab): wraps JSch's JSchException.
public class ab extends Exception {

	private static final long serialVersionUID = 1L;

	ab(String message, Throwable cause) {
		super(message, cause);
	}
}
