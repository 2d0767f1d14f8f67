package com.calvetro.javabiotoolkit;

/**

 * A residue of a biological sequence: a nucleotide base or an amino acid.

 * <p>

 * Implemented by {@link DNABase}, {@link RNABase} and {@link AminoAcid}.

 */

public interface BioResidue {

	/**

	 * @return the full name of this residue, e.g. "Adenine".

	 */

	public String getFullName();

	/**

	 * @return the lower case character representing this residue.

	 */

	public char getLowerCaseChar();

	/**

	 * @return the upper case character representing this residue.

	 */

	public char getUpperCaseChar();

	/**

	 * @return a regex for this residue, a list of the characters that stand for it.

	 */

	public String getRegex();

	/**

	 * Expands this residue to the residues, ambiguous ones included, whose meaning lies within it.

	 * @return the ambiguity set for this residue, the residue itself first.

	 */

	public BioResidue[] expandToAll();

	/**

	 * Expands this residue to the unambiguous residues it may stand for.

	 * @return the unambiguous residues for this residue.

	 */

	public BioResidue[] expandToUnambiguous();

}
