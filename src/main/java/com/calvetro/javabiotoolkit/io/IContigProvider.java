package com.calvetro.javabiotoolkit.io;

import com.calvetro.javabiotoolkit.DNASequence;
import com.calvetro.javabiotoolkit.exceptions.InvalidSequenceCharacterException;
import com.calvetro.javabiotoolkit.exceptions.SequenceTooLongException;
import java.io.FileNotFoundException;
import java.io.IOException;

/**

 * Gives a long DNA sequence (a contig) piece by piece: its components are loaded one at a time

 * instead of the whole sequence at once.

 */

public interface IContigProvider {

	/**

	 * Loads one component of the contig.

	 * @param ignoreInvalidCharacters if true, characters that are not DNA bases are skipped;

	 *            otherwise the first one throws.

	 * @param index the component, from 0 to {@link #getNumberOfComponents()} - 1.

	 * @return the component's bases, with an empty description.

	 */

	public DNASequence loadDnaComponent(boolean ignoreInvalidCharacters, int index)
			throws SequenceTooLongException, FileNotFoundException,
			InvalidSequenceCharacterException, IOException;

	/**

	 * Loads one component of the contig, skipping characters that are not DNA bases.

	 * @param index the component, from 0 to {@link #getNumberOfComponents()} - 1.

	 * @return the component's bases, with an empty description.

	 */

	public DNASequence loadDnaComponent(int index) throws SequenceTooLongException,
			InvalidSequenceCharacterException, FileNotFoundException, IOException;

	/**

	 * @return the number of components of the contig.

	 */

	public int getNumberOfComponents();

	/**

	 * @return the number of residues of the whole contig.

	 */

	public int contigLength();

}
