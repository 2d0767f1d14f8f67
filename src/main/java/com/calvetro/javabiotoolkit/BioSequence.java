package com.calvetro.javabiotoolkit;

/**

 * A described sequence of {@link BioResidue}s, as read from or written to a FASTA record.

 */

public interface BioSequence {

	/**

	 * @return the description of this sequence (a FASTA header without its '&gt;').

	 */

	public String getDescription();

	/**

	 * @return the number of residues in this sequence.

	 */

	public int getLength();

	/**

	 * @param index position of the residue, from 0.

	 * @return the residue at the given position.

	 */

	public BioResidue get(int index);

}
