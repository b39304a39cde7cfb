package com.tormevo.sanctuary.c8;

/**
 * Signals a licensing parameter that is missing or invalid; it carries only its message.
 */
public class SanctException extends Exception {

	private static final long serialVersionUID = 1L;

	public SanctException(String message) {
		super(message);
	}
}
