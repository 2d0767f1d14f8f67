package com.calvetro.javabiotoolkit;

import com.calvetro.javabiotoolkit.exceptions.InvalidSequenceCharacterException;

/**

 * {@link BioSequence} implementation: a described sequence of {@link RNABase}s.

 */

public class RNASequence extends AbstractBioSequence<RNABase, NucleotideSequenceDirectionality> {

	/**

	 * Constructs a RNA sequence (see {@link AbstractBioSequence}); each character of sequence is read

	 * by {@link RNABase#valueOf(char)}.

	 * @throws InvalidSequenceCharacterException if a character of sequence is not a nucleotide.

	 */

	public RNASequence(String description, NucleotideSequenceDirectionality directionality, String sequence) throws InvalidSequenceCharacterException {

		super(description, directionality, sequence, RNABase::valueOf, "nucleotide");

	}

}
