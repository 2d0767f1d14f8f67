package com.calvetro.javabiotoolkit.exceptions;

/**

 * Thrown when a FASTA line wrap is out of range.

 */

public class FastaWriterIllegalWrapException extends Exception {

	private static final long serialVersionUID = 1L;

}
