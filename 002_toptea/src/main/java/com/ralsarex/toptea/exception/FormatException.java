/*
 * Unchecked exception whose four constructors pass message and cause straight to RuntimeException
 * and add no state.
 */
package com.ralsarex.toptea.exception;

public class FormatException extends RuntimeException {

	public FormatException() {

		super();
	}

	public FormatException(String message) {
		super(message);

	}

	public FormatException(Throwable cause) {
		super(cause);

	}

	public FormatException(String message, Throwable cause) {
		super(message, cause);

	}

}
