package com.calvetro.javabiotoolkit.exceptions;

/**

 * Thrown when a FASTA reader is used before its file has been parsed.

 */

public class FastaReaderNotParsedException extends Exception {

	private static final long serialVersionUID = 1L;

	public FastaReaderNotParsedException(String message) {

		super(message);

	}

}
