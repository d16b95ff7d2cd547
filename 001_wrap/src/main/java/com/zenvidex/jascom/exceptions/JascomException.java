package com.zenvidex.jascom.exceptions;

/**
 * The exception thrown by jascom, carrying the error code beside its message
 */
public class JascomException extends Exception {
	private final int code;

	public JascomException(int code, String message) {
		super(message);
		// Kept beside the message so callers can branch on the code without parsing text.
		this.code = code;
	}

	/**
	 * Return the error code
	 * 
	 * @return int value of the error code
	 */
	public int getCode() {
		return code;
	}
}
