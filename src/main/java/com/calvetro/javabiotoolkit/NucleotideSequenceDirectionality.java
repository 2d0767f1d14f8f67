package com.calvetro.javabiotoolkit;

/**

 * Reading direction of a nucleotide sequence.

 */

public enum NucleotideSequenceDirectionality {

	/** From the 5' end to the 3' end */

	C5_C3,

	/** From the 3' end to the 5' end */

	C3_C5;

}
