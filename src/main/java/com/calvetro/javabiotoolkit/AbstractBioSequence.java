package com.calvetro.javabiotoolkit;

import com.calvetro.javabiotoolkit.exceptions.InvalidSequenceCharacterException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**

 * {@link BioSequence} implementation shared by {@link DNASequence}, {@link RNASequence} and

 * {@link ProteinSequence}: a described sequence of residues of one type.

 * @param <R> the residue type.

 * @param <D> the type of the reading direction.

 */

public abstract class AbstractBioSequence<R extends BioResidue, D> implements BioSequence {

	// *************************************************************

	// INSTANCE MEMBERS

	// *************************************************************

	private String description;

	/** Reading direction of the residues, as given to the constructor. */

	private D directionality;

	private List<R> residues;

	// *************************************************************

	// CONSTRUCTOR

	// *************************************************************

	/**

	 * Constructs a sequence.

	 * @param description the description (a FASTA header without its '&gt;').

	 * @param directionality the reading direction of the residues.

	 * @param sequence the residues, one character each.

	 * @param toResidue the residue a character stands for, null for none (the residue type's valueOf(char)).

	 * @param residueKind what a residue is, for the exception's message ("nucleotide", "amino acid").

	 * @throws InvalidSequenceCharacterException if a character of sequence is not a residue.

	 */

	protected AbstractBioSequence(String description, D directionality, String sequence, Function<Character, R> toResidue, String residueKind) throws InvalidSequenceCharacterException {

		this.description = description;

		this.directionality = directionality;

		this.residues = new ArrayList<R>(sequence.length());

		for (int i = 0; i < sequence.length(); i++) {

			R r = toResidue.apply(sequence.charAt(i));

			if (r == null)

				throw new InvalidSequenceCharacterException(sequence.charAt(i) + " is not a valid " + residueKind + " IUPAC character.");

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

	public void add(R residue) {

		residues.add(residue);

	}

	@Override
	public R get(int index) {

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
