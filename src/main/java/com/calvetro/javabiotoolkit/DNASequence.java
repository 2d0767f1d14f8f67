package com.calvetro.javabiotoolkit;

import com.calvetro.javabiotoolkit.exceptions.InvalidSequenceCharacterException;

/**

 * {@link BioSequence} implementation: a described sequence of {@link DNABase}s.

 */

public class DNASequence extends AbstractBioSequence<DNABase, NucleotideSequenceDirectionality> {

	/**

	 * Constructs a DNA sequence (see {@link AbstractBioSequence}); each character of sequence is read

	 * by {@link DNABase#valueOf(char)}.

	 * @throws InvalidSequenceCharacterException if a character of sequence is not a nucleotide.

	 */

	public DNASequence(String description, NucleotideSequenceDirectionality directionality, String sequence) throws InvalidSequenceCharacterException {

		super(description, directionality, sequence, DNABase::valueOf, "nucleotide");

	}

}
