package com.calvetro.javabiotoolkit.exceptions;

/**

 * Thrown when a FASTA record to replace has more than one copy in the file.

 */

public class FastaWriterMultipleSequenceException extends Exception {

	private static final long serialVersionUID = 1L;

	public FastaWriterMultipleSequenceException(String message) {

		super(message);

	}

}
