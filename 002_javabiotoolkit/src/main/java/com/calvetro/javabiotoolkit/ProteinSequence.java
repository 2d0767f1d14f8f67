package com.calvetro.javabiotoolkit;

import com.calvetro.javabiotoolkit.exceptions.InvalidSequenceCharacterException;
import java.util.ArrayList;
import java.util.List;

/**

 * {@link BioSequence} implementation: a described sequence of {@link AminoAcid}s.

 */

public class ProteinSequence implements BioSequence {

	// *************************************************************

	// INSTANCE MEMBERS

	// *************************************************************

	private String description;

	/** Reading direction of the residues, as given to the constructor. */

	private PeptideSequenceDirectionality directionality;

	private List<AminoAcid> residues;

	// *************************************************************

	// CONSTRUCTOR

	// *************************************************************

	/**

	 * Constructs a protein sequence.

	 * @param description the description (a FASTA header without its '&gt;').

	 * @param directionality the reading direction of the residues.

	 * @param sequence the residues, one character each (see {@link AminoAcid#valueOf(char)}).

	 * @throws InvalidSequenceCharacterException if a character of sequence is not an amino acid.

	 */

	public ProteinSequence(String description, PeptideSequenceDirectionality directionality, String sequence) throws InvalidSequenceCharacterException {

		this.description = description;

		this.directionality = directionality;

		this.residues = new ArrayList<AminoAcid>(sequence.length());

		for (int i = 0; i < sequence.length(); i++) {

			AminoAcid r = AminoAcid.valueOf(sequence.charAt(i));

			if (r == null)

				throw new InvalidSequenceCharacterException(sequence.charAt(i) + " is not a valid amino acid IUPAC character.");

			residues.add(r);

		}

	}

	// *************************************************************

	// INSTANCE METHODS

	// *************************************************************

	/**

	 * Adds a residue at the end of this sequence.

	 * @param residue the residue to add.

	 */

	public void add(AminoAcid residue) {

		residues.add(residue);

	}

	@Override
	public AminoAcid get(int index) {

		return residues.get(index);

	}

	@Override
	public int getLength() {

		return residues.size();

	}

	@Override
	public String getDescription() {

		return description;

	}

	public void setDescription(String description) {

		this.description = description;

	}

	public void setDescription(StringBuilder description) {

		this.description = description.toString();

	}

}
