package com.calvetro.javabiotoolkit.exceptions;

/**

 * Thrown when a sequence has more residues than a sequence object can hold (Integer.MAX_VALUE).

 */

public class SequenceTooLongException extends Exception {

	private static final long serialVersionUID = 1L;

	public SequenceTooLongException() {

		super("The sequence is longer than " + Integer.MAX_VALUE + " residues.");

	}

}
