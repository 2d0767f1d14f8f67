package com.calvetro.javabiotoolkit;

/**

 * Reading direction of a peptide sequence.

 */

public enum PeptideSequenceDirectionality {

	/** From the amino (N) terminus to the carboxyl (C) terminus */

	N_C,

	/** From the carboxyl (C) terminus to the amino (N) terminus */

	C_N;

}
