package com.calvetro.rtools;

/**
 * An analysis that the R tools server ran and reported as failed ("false;message"); the message is
 * the server's.
 */
public class RtoolsServerErrorException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public RtoolsServerErrorException(String message) {
		super(message);
	}
}
