package com.calvetro.javabiotoolkit;

import com.calvetro.javabiotoolkit.exceptions.InvalidSequenceCharacterException;

/**

 * {@link BioSequence} implementation: a described sequence of {@link AminoAcid}s.

 */

public class ProteinSequence extends AbstractBioSequence<AminoAcid, PeptideSequenceDirectionality> {

	/**

	 * Constructs a protein sequence (see {@link AbstractBioSequence}); each character of sequence is read

	 * by {@link AminoAcid#valueOf(char)}.

	 * @throws InvalidSequenceCharacterException if a character of sequence is not an amino acid.

	 */

	public ProteinSequence(String description, PeptideSequenceDirectionality directionality, String sequence) throws InvalidSequenceCharacterException {

		super(description, directionality, sequence, AminoAcid::valueOf, "amino acid");

	}

}
