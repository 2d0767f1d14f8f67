package com.calvetro.javabiotoolkit.exceptions;

/**

 * Thrown when a character is not a residue of the expected alphabet.

 */

public class InvalidSequenceCharacterException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidSequenceCharacterException(String message) {

		super(message);

	}

}
