package com.calvetro.javabiotoolkit.io;

import com.calvetro.javabiotoolkit.AminoAcid;
import com.calvetro.javabiotoolkit.BioSequence;
import com.calvetro.javabiotoolkit.DNABase;
import com.calvetro.javabiotoolkit.DNASequence;
import com.calvetro.javabiotoolkit.NucleotideSequenceDirectionality;
import com.calvetro.javabiotoolkit.PeptideSequenceDirectionality;
import com.calvetro.javabiotoolkit.ProteinSequence;
import com.calvetro.javabiotoolkit.RNABase;
import com.calvetro.javabiotoolkit.RNASequence;
import com.calvetro.javabiotoolkit.exceptions.FastaReaderNotParsedException;
import com.calvetro.javabiotoolkit.exceptions.InvalidSequenceCharacterException;
import com.calvetro.javabiotoolkit.exceptions.SequenceTooLongException;
import com.calvetro.javabiotoolkit.text.LineSeparatorFormat;
import com.calvetro.javabiotoolkit.text.StringBuilderTrimmer;
import com.calvetro.javabiotoolkit.text.UTF8BufferTrimmer;
import com.calvetro.javabiotoolkit.utils.FASTAFileRecordNaturalOrderComparator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.SortedMap;
import java.util.TreeMap;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;

/**
 * Reads files in FASTA format.
 * 
 */
public class FASTAReader {
	
	/** Size of the decoding buffer. */
	private static final int I_byteBufferSize = 512 * 1024;
	

	/**
	 * Formats the record count in progress messages using the default locale.
	 */
	private static final NumberFormat numberFormat = NumberFormat.getInstance();
	
	/**
	 * Inner class to represent a record in the FASTA file.
	 * 
	 */
	public class FASTAFileRecord {
		/** Path to the FASTA file containing this sequence. */
		private File filePath;

		/** Charset of the file containing this record. */
		private Charset fileCharset;

		/** Line separator in the file containing this record. */
		private LineSeparatorFormat fileLineSeparator;

		/** Position of the first ">" character for this FASTA record. */
		private long descriptionByteOffset;

		private long descriptionBytes;

		/** Position of the first nucleotide for this FASTA record. */
		private long sequenceByteOffset;

		private long sequenceBytes;
		
		/** Description line for this FASTA record. */
		private StringBuilder descriptionSB;

		/** Length of this FASTA record. */
		private long sequenceLength;

		/**
		 * Checkpoints from residue count to file byte offset. There is one entry every 100000
		 * residues (keys 0, 100000, 200000, ...), plus a closing entry from sequenceLength to the
		 * byte past the sequence. A 250000-residue record has keys 0, 100000, 200000 and 250000. A
		 * record with no residues has only the closing entry. The map is sorted by key, so
		 * iterating it follows file order.
		 */
		private SortedMap<Long, Long> componentsByteOffsets;

		/**
		 * Set only when the record has more than 100000 residues; otherwise null.
		 */
		private IContigProvider contigProvider;

		/**
		 * descriptionSB starts as null and is loaded on first use.
		 */
		public FASTAFileRecord(File filePath, Charset fileCharset,
				LineSeparatorFormat fileLineSeparator, long descriptionByteOffset, long descriptionBytes,
				long sequenceByteOffset, long sequenceBytes, SortedMap<Long,Long> componentsByteOffsets, long sequenceLength) {
			this.filePath = filePath;
			this.fileCharset = fileCharset;
			this.fileLineSeparator = fileLineSeparator;
			this.descriptionByteOffset = descriptionByteOffset;
			this.descriptionBytes = descriptionBytes;
			this.sequenceByteOffset = sequenceByteOffset;
			this.sequenceBytes = sequenceBytes;
			this.descriptionSB = null;
			this.sequenceLength = sequenceLength;
			this.componentsByteOffsets = componentsByteOffsets;
			// More than two entries means there is a checkpoint past 0, i.e. more than 100000
			// residues. For example, 100001 residues give keys 0, 100000 and 100001. Exactly
			// 100000 residues give only keys 0 and 100000, so no provider is made. Component i
			// spans the bytes between the i-th and (i+1)-th keys, which is residues key_i up to
			// key_(i+1) - 1.
			if (componentsByteOffsets != null && componentsByteOffsets.size() > 2)
				contigProvider = new IContigProvider() {
					@Override
					public DNASequence loadDnaComponent(boolean ignoreInvalidCharacters, int index)
							throws SequenceTooLongException, FileNotFoundException,
							InvalidSequenceCharacterException, IOException {
						if (sequenceLength > Integer.MAX_VALUE)
							throw new SequenceTooLongException();
						FileChannel inFC = new FileInputStream(filePath).getChannel();
						ByteBuffer bBuffer = ByteBuffer.allocate(I_byteBufferSize);
						// index picks a key by its place in key order, so it must lie in 0 ..
						// size-2: the bound read at index+1 has to exist.
						long fileByteOffset = componentsByteOffsets.get(componentsByteOffsets.keySet().toArray()[index]);
						long cBytes = 0;
						char c = '\n';
						// Components carry an empty description.
						DNASequence ds = new DNASequence("", NucleotideSequenceDirectionality.C5_C3, "");
						try {
							inFC.position(componentsByteOffsets.get(componentsByteOffsets.keySet().toArray()[index]));
							while (inFC.read(bBuffer) != -1 && fileByteOffset < componentsByteOffsets.get(componentsByteOffsets.keySet().toArray()[index+1])) {
								bBuffer.flip();
								// If UTF-8, go back to last complete sequence of bytes to prepare for parsing
								if (fileCharset == Charset.forName("UTF-8") && inFC.size() - inFC.position() > 0)
									inFC.position(inFC.position() - UTF8BufferTrimmer.endTrimUTF8Characters(bBuffer));
								CharBuffer cBuffer = fileCharset.decode(bBuffer);
								bBuffer.clear();
								while (cBuffer.hasRemaining() && fileByteOffset < componentsByteOffsets.get(componentsByteOffsets.keySet().toArray()[index+1])) {
									c = cBuffer.get();
									// Byte offsets are kept by encoding each decoded character
									// again: in UTF-8 an ASCII letter adds 1 and 'é' adds 2. The
									// loop stops as soon as the offset reaches the next
									// checkpoint, which is the first residue of the following
									// component.
									cBytes = fileCharset.encode(String.valueOf(c)).limit();
									// Line breaks are skipped even in strict mode. Any other
									// character that is not a DNA base throws unless
									// ignoreInvalidCharacters is set.
									if (DNABase.valueOf(c) != null)
										ds.add(DNABase.valueOf(c));
									else if (!ignoreInvalidCharacters && c != '\n' && c != '\r')
										throw new InvalidSequenceCharacterException(c
												+ " is not a valid nucleotide IUPAC character.");
									fileByteOffset += cBytes;
								}
							}
						} finally {
							inFC.close();
						}
					return ds;
					}
					@Override
					public DNASequence loadDnaComponent(int index) throws SequenceTooLongException,
							InvalidSequenceCharacterException, FileNotFoundException, IOException {
						return loadDnaComponent(true,index);
					}
					@Override
					public int getNumberOfComponents() {
						// There is one component fewer than the number of keys, because the
						// closing entry only bounds the last component.
						return componentsByteOffsets.size()-1;
					}
					@Override
					public int contigLength() {
						return (int) length();
					}
				};
			else contigProvider = null;
		}

		/**
		 * Returns the character decoded description.
		 * 
		 * @return the ID? portion of the record
		 * @throws FileNotFoundException
		 * @throws IOException
		 */
		public StringBuilder retrieveDescriptionSB() throws FileNotFoundException,
				IOException {

			// Opens its own channel, so it can run while parse holds another one open on the same
			// file.
			FileChannel inFC = new FileInputStream(this.filePath).getChannel();

			ByteBuffer bBuffer = ByteBuffer.allocate(I_byteBufferSize);
			// Reads exactly descriptionBytes bytes from the record's '>'. The '>' and the trailing
			// '\r'/'\n' are removed afterwards because parse counts both. A descriptionBytes of 0
			// would leave the builder empty and make charAt(0) throw; records built by parse have
			// at least 1.
			long fileByteOffset = descriptionByteOffset;
			long cBytes = 0;
			// A new builder is made on each call. The record's cached descriptionSB is neither
			// read nor set here; loadDescriptionSB stores the result.
			StringBuilder descriptionSB = new StringBuilder();
			try {
				inFC.position(descriptionByteOffset);
				while (inFC.read(bBuffer) != -1
						&& fileByteOffset < this.descriptionByteOffset
								+ this.descriptionBytes) {
					bBuffer.flip();
					// If UTF-8, go back to last complete sequence of bytes to prepare for parsing
					if (fileCharset == Charset.forName("UTF-8") && inFC.size() - inFC.position() > 0)
						inFC.position(inFC.position() - UTF8BufferTrimmer.endTrimUTF8Characters(bBuffer));
					CharBuffer cBuffer = fileCharset.decode(bBuffer);
					bBuffer.clear();
					while (cBuffer.hasRemaining() && fileByteOffset < this.descriptionByteOffset + this.descriptionBytes) {
						char c = cBuffer.get();
						cBytes = fileCharset.encode(String.valueOf(c)).limit();
						descriptionSB.append(c);
						fileByteOffset += cBytes;
					}
				}
				// Remove the initial '>' character of the FASTA description
				if (descriptionSB.charAt(0) == '>')
					descriptionSB.deleteCharAt(0);
			} finally {
				inFC.close();
			}
			// Remove ending newline and carriage return characters
			while (descriptionSB.length() > 0 && (descriptionSB.charAt(descriptionSB.length() -1 ) == '\n' || descriptionSB.charAt(descriptionSB.length() -1 ) == '\r'))
				descriptionSB.deleteCharAt(descriptionSB.length()-1);
			return descriptionSB;
		}

		/**
		 * Retrieve a Bio Sequence of any type
		 * @return Bio Sequence of any type
		 * @throws FileNotFoundException
		 * @throws IOException
		 * @throws InvalidSequenceCharacterException
		 * @throws SequenceTooLongException
		 */
		private BioSequence retrieveBioSequence() throws FileNotFoundException,
				IOException, InvalidSequenceCharacterException, SequenceTooLongException {
			// Sequences longer than Integer.MAX_VALUE residues are refused before any reading.
			if (sequenceLength > Integer.MAX_VALUE)
				throw new SequenceTooLongException();

			FileChannel inFC = new FileInputStream(this.filePath).getChannel();

			ByteBuffer bBuffer = ByteBuffer.allocate(I_byteBufferSize);
			long fileByteOffset = sequenceByteOffset;
			long cBytes = 0;
			char c = '\n', previousChar;
			// The type is guessed while reading. It starts as DNA. At the first non-DNA character
			// it switches to RNA if no T has been seen and the character is an RNA base, or to
			// protein if it is an amino acid. An RNA sequence can still switch to protein later.
			// The bases read so far are copied into the new type, so none are lost on a switch. At
			// most one of the three flags is true at a time.
			boolean dnaSequence = true, rnaSequence = false, proteinSequence = false, hasThymine = false;
			int i;
			DNASequence ds = new DNASequence("", NucleotideSequenceDirectionality.C5_C3,"");
			RNASequence rs = new RNASequence("", NucleotideSequenceDirectionality.C5_C3,"");
			ProteinSequence ps = new ProteinSequence("", PeptideSequenceDirectionality.N_C, "");
			try {
				// Only ds gets the description. rs and ps take it from the sequence they replace
				// at the switch.
				if (descriptionSB == null)
					ds.setDescription(retrieveDescriptionSB());
				else ds.setDescription(descriptionSB);
				inFC.position(sequenceByteOffset);
				while (inFC.read(bBuffer) != -1
						&& fileByteOffset < sequenceByteOffset
								+ this.sequenceBytes) {
					bBuffer.flip();
					// If UTF-8, go back to last complete sequence of bytes to prepare for parsing
					if (fileCharset == Charset.forName("UTF-8") && inFC.size() - inFC.position() > 0)
						inFC.position(inFC.position() - UTF8BufferTrimmer.endTrimUTF8Characters(bBuffer));
					CharBuffer cBuffer = fileCharset.decode(bBuffer);
					bBuffer.clear();
					while (cBuffer.hasRemaining() && fileByteOffset <  sequenceByteOffset + this.sequenceBytes) {
						previousChar = c;
						c = cBuffer.get();
						cBytes = fileCharset.encode(String.valueOf(c)).limit();
						if (c != '\n' && c != '\r'){
							if (dnaSequence){
								if (DNABase.valueOf(c) != null) {
									ds.add(DNABase.valueOf(c));
									// Once a T has been seen, the record can no longer become RNA,
									// so a later non-DNA character is only tried as an amino acid.
									if (!hasThymine && ds.get(ds.getLength()-1) == DNABase.T)
										hasThymine = true;
								}
								else {
									dnaSequence = false;
									if (!hasThymine && RNABase.valueOf(c) != null){
										rnaSequence = true;
										// Convert DNA Sequence and add to RNA Sequence
										rs.setDescription(ds.getDescription());
										// Existing bases are parsed again from their upper-case
										// letter into the new alphabet.
										for (i=0;i<ds.getLength();i++)
											rs.add(RNABase.valueOf(ds.get(i).getUpperCaseChar()));
										rs.add(RNABase.valueOf(c));
										// Release the DNA sequence
										ds = null;
									}
									else if (AminoAcid.valueOf(c) != null) 
									{
										proteinSequence = true;
											// Convert DNA Sequence and add to Protein Sequence
										ps.setDescription(ds.getDescription());
										for (i=0;i<ds.getLength();i++)
											ps.add(AminoAcid.valueOf(ds.get(i).getUpperCaseChar()));
										ps.add(AminoAcid.valueOf(c));
										// Release the DNA sequence
										ds = null;
									}
								}
							}
							else if (rnaSequence){
								if (RNABase.valueOf(c) != null)
									rs.add(RNABase.valueOf(c));
								else {
									rnaSequence = false;
									if (AminoAcid.valueOf(c) != null){
										proteinSequence = true;
										// Convert RNA Sequence and add to Protein Sequence
										ps.setDescription(rs.getDescription());
										for (i=0;i<rs.getLength();i++)
											ps.add(AminoAcid.valueOf(rs.get(i).getUpperCaseChar()));
										ps.add(AminoAcid.valueOf(c));
										// Release the RNA sequence
										rs = null;
									}
								}
							}
							else if (proteinSequence)
							{
								if (AminoAcid.valueOf(c) != null)
									ps.add(AminoAcid.valueOf(c));
								else proteinSequence = false;
							}
							else throw new InvalidSequenceCharacterException(previousChar + " is not a nucleotide base or an amino acid. Sequence type cannot be determined");
						}
						fileByteOffset += cBytes;
					}
				}
			} finally {
				inFC.close();
			}
			if (dnaSequence)
				return ds;
			else if (rnaSequence)
				return rs;
			else if (proteinSequence)
				return ps;
			// All flags end up false only when the last non-line-break character fitted none of
			// the alphabets. Any further character would have thrown above. getSequence passes
			// this null on to its caller.
			return null;
		}

		/**
		 * Retrieve a Bio Sequence of DNA type
		 * @param ignoreInvalidCharacters if true, then this function will skip invalid
		 *            characters while parsing the sequence. If false, then
		 *            parsing will stop at first invalid character.
		 * @return Bio Sequence of DNA type
		 * @throws FileNotFoundException
		 * @throws IOException
		 * @throws InvalidSequenceCharacterException
		 * @throws SequenceTooLongException
		 */
		private DNASequence retrieveDnaSequence(boolean ignoreInvalidCharacters)
				throws FileNotFoundException, IOException,
				InvalidSequenceCharacterException, SequenceTooLongException {
			if (sequenceLength > Integer.MAX_VALUE)
				throw new SequenceTooLongException();

			FileChannel inFC = new FileInputStream(this.filePath).getChannel();

			ByteBuffer bBuffer = ByteBuffer.allocate(I_byteBufferSize);
			long fileByteOffset = sequenceByteOffset;
			long cBytes = 0;
			char c = '\n';
			DNASequence ds = new DNASequence("", NucleotideSequenceDirectionality.C5_C3,"");

			try {
				// The cached description is used when it is loaded; otherwise it is read from the
				// file without being cached.
				if (descriptionSB == null)
					ds.setDescription(retrieveDescriptionSB());
				else ds.setDescription(descriptionSB);
				inFC.position(sequenceByteOffset);
				while (inFC.read(bBuffer) != -1
						&& fileByteOffset < sequenceByteOffset
								+ this.sequenceBytes) {
					bBuffer.flip();
					// If UTF-8, go back to last complete sequence of bytes to prepare for parsing
					if (fileCharset == Charset.forName("UTF-8") && inFC.size() - inFC.position() > 0)
						inFC.position(inFC.position() - UTF8BufferTrimmer.endTrimUTF8Characters(bBuffer));
					CharBuffer cBuffer = fileCharset.decode(bBuffer);
					bBuffer.clear();
					while (cBuffer.hasRemaining() && fileByteOffset <  sequenceByteOffset + this.sequenceBytes) {
						c = cBuffer.get();
						cBytes = fileCharset.encode(String.valueOf(c)).limit();
						// Strict when ignoreInvalidCharacters is false: the first character that
						// is neither a base nor a line break throws. The public getters pass true,
						// so they skip such characters.
						if (DNABase.valueOf(c) != null)
							ds.add(DNABase.valueOf(c));
						else if (!ignoreInvalidCharacters && c != '\n' && c != '\r')
							throw new InvalidSequenceCharacterException(c
									+ " is not a valid nucleotide IUPAC character.");
						fileByteOffset += cBytes;
					}
				}
			} finally {
				inFC.close();
			}
			return ds;
		}

		/**
		 * Retrieve a Bio Sequence of RNA type
		 * @param ignoreInvalidCharacters if true, then this function will skip invalid
		 *            characters while parsing the sequence. If false, then
		 *            parsing will stop at first invalid character.
		 * @return Bio Sequence of RNA type
		 * @throws FileNotFoundException
		 * @throws IOException
		 * @throws InvalidSequenceCharacterException
		 * @throws SequenceTooLongException
		 */
		private RNASequence retrieveRnaSequence(boolean ignoreInvalidCharacters)
				throws FileNotFoundException, IOException,
				InvalidSequenceCharacterException, SequenceTooLongException {
			if (sequenceLength > Integer.MAX_VALUE)
				throw new SequenceTooLongException();

			FileChannel inFC = new FileInputStream(this.filePath).getChannel();

			ByteBuffer bBuffer = ByteBuffer.allocate(I_byteBufferSize);
			long fileByteOffset = sequenceByteOffset;
			long cBytes = 0;
			char c = '\n';
			RNASequence rs = new RNASequence("", NucleotideSequenceDirectionality.C5_C3,"");
			try {
				if (descriptionSB == null)
					rs.setDescription(retrieveDescriptionSB());
				else rs.setDescription(descriptionSB);
				inFC.position(sequenceByteOffset);
				while (inFC.read(bBuffer) != -1
						&& fileByteOffset < sequenceByteOffset
								+ this.sequenceBytes) {
					bBuffer.flip();
					// If UTF-8, go back to last complete sequence of bytes to prepare for parsing
					if (fileCharset == Charset.forName("UTF-8") && inFC.size() - inFC.position() > 0)
						inFC.position(inFC.position() - UTF8BufferTrimmer.endTrimUTF8Characters(bBuffer));
					CharBuffer cBuffer = fileCharset.decode(bBuffer);
					bBuffer.clear();
					while (cBuffer.hasRemaining() && fileByteOffset <  sequenceByteOffset + this.sequenceBytes) {
						c = cBuffer.get();
						cBytes = fileCharset.encode(String.valueOf(c)).limit();
						// Same strict/lenient rule as retrieveDnaSequence, applied to RNA bases.
						if (RNABase.valueOf(c) != null)
							rs.add(RNABase.valueOf(c));
						else if (!ignoreInvalidCharacters && c != '\n' && c != '\r')
							throw new InvalidSequenceCharacterException(c
									+ " is not a valid nucleotide IUPAC character.");
						fileByteOffset += cBytes;
					}
				}
			} finally {
				inFC.close();
			}
			return rs;
		}

		/**
		 * Retrieve a Bio Sequence of Protein type
		 * @param ignoreInvalidCharacters if true, then this function will skip invalid
		 *            characters while parsing the sequence. If false, then
		 *            parsing will stop at first invalid character.
		 * @return Bio Sequence of Protein type
		 * @throws FileNotFoundException
		 * @throws IOException
		 * @throws InvalidSequenceCharacterException
		 */
		private ProteinSequence retrieveProteinSequence(boolean ignoreInvalidCharacters)
				throws FileNotFoundException, IOException,
				InvalidSequenceCharacterException {

			FileChannel inFC = new FileInputStream(this.filePath).getChannel();

			ByteBuffer bBuffer = ByteBuffer.allocate(I_byteBufferSize);
			long fileByteOffset = sequenceByteOffset;
			long cBytes = 0;
			char c = '\n';
			ProteinSequence ps = new ProteinSequence("", PeptideSequenceDirectionality.N_C,"");

			try {
				if (descriptionSB == null)
					ps.setDescription(retrieveDescriptionSB());
				else ps.setDescription(descriptionSB);
				inFC.position(sequenceByteOffset);
				while (inFC.read(bBuffer) != -1
						&& fileByteOffset < sequenceByteOffset
								+ this.sequenceBytes) {
					bBuffer.flip();
					// If UTF-8, go back to last complete sequence of bytes to prepare for parsing
					if (fileCharset == Charset.forName("UTF-8") && inFC.size() - inFC.position() > 0)
						inFC.position(inFC.position() - UTF8BufferTrimmer.endTrimUTF8Characters(bBuffer));
					CharBuffer cBuffer = fileCharset.decode(bBuffer);
					bBuffer.clear();
					while (cBuffer.hasRemaining() && fileByteOffset <  sequenceByteOffset + this.sequenceBytes) {
						c = cBuffer.get();
						cBytes = fileCharset.encode(String.valueOf(c)).limit();
						// Same strict/lenient rule as retrieveDnaSequence, applied to amino acids.
						if (AminoAcid.valueOf(c) != null)
							ps.add(AminoAcid.valueOf(c));
						else if (!ignoreInvalidCharacters && c != '\n' && c != '\r')
							throw new InvalidSequenceCharacterException(c
									+ " is not a valid amino acid IUPAC character.");
						fileByteOffset += cBytes;
					}
				}
			} finally {
				inFC.close();
			}

			return ps;
		}

		/**
		 * Loads the description into the record's descriptionSB StringBuilder
		 * @throws FileNotFoundException
		 * @throws IOException
		 */
		private void loadDescriptionSB() throws FileNotFoundException,
				IOException {
			this.descriptionSB = retrieveDescriptionSB();
		}

		/**
		 * Loads the description and return it
		 * @return Description of the sequence
		 * @throws FileNotFoundException
		 * @throws IOException
		 */
		public String loadDescription() throws FileNotFoundException,
				IOException {
			// Always reads the description from the file again and replaces the cached one.
			loadDescriptionSB();
			return descriptionSB.toString();
		}

		/**
		 * Returns the character decoded description.
		 * 
		 * @return the ID? portion of the record, or null if loading it
		 *         throws an exception
		 */
		public StringBuilder getDescriptionSB() {
			// Loads the description once and caches it. Any exception, including an I/O failure,
			// becomes a null return and leaves the cache empty, so the next call tries again.
			if (descriptionSB == null) {
				try {
					loadDescription();
				} catch (Exception e) {
					return null;
				}
			}
			return descriptionSB;
		}



		/**
		 * Returns the offset of this FASTA record from the beginning of the
		 * file.
		 * 
		 * @return offset of the record in bytes
		 */
		public long offset() {
			return descriptionByteOffset;
		}

		/**
		 * Returns the offset of the first nucleotide from the beginning of the
		 * file.
		 * 
		 * @return offset of the record in bytes
		 */
		public long sequenceOffset() {
			return sequenceByteOffset;
		}

		/**
		 * Returns the length of the sequence in this FASTA record.
		 * 
		 * @return number of residues in the sequence
		 */
		public long length() {
			return sequenceLength;
		}


		public Charset fileCharset() {
			return fileCharset;
		}

		public File filePath() {
			return filePath;
		}

		public long sequenceBytes() {
			return sequenceBytes;
		}

	}

	/**
	 * Comparator to sort FASTARecords by their sequenceByteOffset attribute.
	 */
	private static Comparator<FASTAFileRecord> sequenceByteOffsetComparator = new Comparator<FASTAFileRecord>() {
		
		/** @see java.util.Comparator#compare(java.lang.Object, java.lang.Object) */
		public int compare(FASTAFileRecord fr1, FASTAFileRecord fr2) {
			// Records from one scan have increasing sequence offsets, so sorting with this
			// comparator restores file order.
			if (fr1.sequenceByteOffset < fr2.sequenceByteOffset)
				return -1;
			else if (fr1.sequenceByteOffset > fr2.sequenceByteOffset)
				return 1;
			else return 0;
		}
	};

	/**
	 * Comparator to sort FASTARecords by their descriptionSB ordered lexicographically.
	 */
	private static Comparator<FASTAFileRecord> descriptionComparator = new Comparator<FASTAFileRecord>() {
		
		/** @see java.util.Comparator#compare(java.lang.Object, java.lang.Object) */
		public int compare(FASTAFileRecord fr1, FASTAFileRecord fr2) {
			// Both records must have descriptionSB loaded. findSortedRecords calls
			// loadDescriptionsIntoRecords before sorting with this comparator.
			return fr1.descriptionSB.toString().compareTo(fr2.descriptionSB.toString());
		}
	};

	/**
	 * Comparator to sort FASTARecords by their descriptionSB ordered lexicographically in a case-insensitive way.
	 */
	private static Comparator<FASTAFileRecord> descriptionComparatorCaseInsensitive = new Comparator<FASTAFileRecord>() {
		
		/** @see java.util.Comparator#compare(java.lang.Object, java.lang.Object) */
		public int compare(FASTAFileRecord fr1, FASTAFileRecord fr2) {
			return fr1.descriptionSB.toString().compareToIgnoreCase(fr2.descriptionSB.toString());
		}
	};

	/** Path to the FASTA file. */
	private File filePath;

	/** Charset of the file to be read. */
	private Charset fileCharset;

	/**
	 * Handed to each record and used to trim descriptions in loadDescriptionsIntoRecords. parse
	 * itself finds line breaks from '\n' and '\r' whatever this is set to.
	 */
	private LineSeparatorFormat fileLineSeparatorFormat;

	/**
	 * Choice whether to ignore empty lines. If false, an empty line ends
	 * the description and sequence of the current record.
	 */
	private boolean ignoreBlankLines;

	/**
	 * The count from the latest parse. A parse call without forceParse returns it unchanged.
	 */
	private long invalidCharacters;
	/**
	 * Most public methods refuse to work until this is true.
	 */
	private boolean fileParsed;

	/** Records in the FASTA file. */
	private List<FASTAFileRecord> fastaRecords;

	/** Current position of the sequential reader. */
	private int position = 0;

	/**
	 * Sorting applies only in parse(boolean). SORT_NATURAL uses
	 * FASTAFileRecordNaturalOrderComparator, and SORT_REGULAR compares descriptions
	 * case-sensitively.
	 */
	public static final int SORT_NO = 0;
	public static final int SORT_REGULAR = 1;
	public static final int SORT_NATURAL = 2;

	private int sortMethod = SORT_NO;


	/**
	 * Constructs a new FASTAReader object for the FASTA file passed in. It
	 * assumes the file uses the passed in CharSet.
	 * 
	 * @param filePath path to a file for generating records
	 * @param fileCharset charset for the file
	 * @param fileLineSeparatorFormat line separator of the file
	 * @param ignoreBlankLines choice whether blank lines are ignored.
	 */
	public FASTAReader(File filePath, Charset fileCharset, LineSeparatorFormat fileLineSeparatorFormat, boolean ignoreBlankLines) {
		this.filePath = filePath;
		this.fileCharset = fileCharset;
		this.fileLineSeparatorFormat = fileLineSeparatorFormat;
		this.invalidCharacters = 0;
		this.fileParsed = false;
		this.ignoreBlankLines = ignoreBlankLines;
		this.fastaRecords = new ArrayList<FASTAFileRecord>();
	}

	/**
	 * Constructs a new FASTAReader object for the FASTA file passed in. It
	 * assumes the file uses the passed in CharSet.
	 * 
	 * @param filePath path to a file for generating records
	 * @param fileCharset charset for the file
	 */
	public FASTAReader(File filePath, Charset fileCharset) {
		// Defaults to the system line separator, with blank lines ignored.
		this(filePath, fileCharset, LineSeparatorFormat.SYSTEM_DEFAULT, true);
	}

	/**
	 * Constructs a new FASTAReader object for the FASTA file passed in. It
	 * assumes the Charset the default for this system.
	 * 
	 * @param filePath path to a file for generating records
	 */
	public FASTAReader(File filePath) {
		this(filePath, Charset.defaultCharset(), LineSeparatorFormat.SYSTEM_DEFAULT, true);
	}

	/**
	 * Returns the path of the file containing the FASTA records.
	 * 
	 * @return the path of the file containing the sequences
	 */
	public File filePath() {
		return filePath;
	}

	/**
	 * Sets the FASTARecords sort method. Sort only applies
	 * to FASTA file parsing without a progress monitor.
	 * @param sortMethod
	 */
	public void setSortMethod(int sortMethod) {
		this.sortMethod = sortMethod;
	}

	public LineSeparatorFormat fileLineSeparatorFormat() {
		return fileLineSeparatorFormat;
	}

	/**
	 * Parses the file and records the offsets of each FASTA record.
	 * 
	 * @param forceParse if true, then ignore if the file has already been parsed.
	 * @return number of invalid characters found while parsing the FASTA file
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public long parse(boolean forceParse) throws FileNotFoundException,
			IOException {
		// A repeated call returns the count from the earlier parse without reading the file again.
		// forceParse scans again. A scan starts from no records, also after one that failed or was
		// cancelled, and the file counts as parsed only once a scan is complete.
		if (fileParsed) {
			if (!forceParse)
				return invalidCharacters;
		}
		fileParsed = false;
		fastaRecords.clear();

		FileChannel inFC = new RandomAccessFile(filePath, "r").getChannel();

		ByteBuffer bBuffer = ByteBuffer.allocate(I_byteBufferSize);
		long fileByteOffset = 0;
		long cBytes = 0;
		long descriptionByteOffset = 0;
		long descriptionBytes = 0;
		long sequenceByteOffset = 0;
		long sequenceBytes = 0;
		SortedMap<Long, Long> componentsByteOffsets = null;

		boolean lineStart = true;
		boolean parseDescription = false;
		boolean parseSequence = false;
		boolean hasParsedRecord = false;
		char c = '\n', previousChar;

		FASTAFileRecordNaturalOrderComparator naturalComparator = new FASTAFileRecordNaturalOrderComparator(); 
		int pos;
		long sequenceLength = 0;

		try {
			invalidCharacters = 0;
			// invalidCharacters counts characters on sequence lines, other than '\n' and '\r',
			// that AminoAcid.valueOf rejects. It is reset for every scan.
			while (inFC.read(bBuffer) != -1) {
				bBuffer.flip();
				// If UTF-8, go back to last complete sequence of bytes to prepare for parsing
				if (fileCharset == Charset.forName("UTF-8") && inFC.size() - inFC.position() > 0)
					inFC.position(inFC.position() - UTF8BufferTrimmer.endTrimUTF8Characters(bBuffer));
				CharBuffer cBuffer = fileCharset.decode(bBuffer);
				bBuffer.clear();
				while (cBuffer.hasRemaining()) {
					// c starts as '\n', so the first character of the file counts as a line start.
					// A "\r\n" pair is treated as one break: the '\n' after '\r' is not a line
					// start, and the character after it is. A lone '\r' also ends a line. Line
					// breaks are found this way whatever fileLineSeparatorFormat is set to.
					previousChar = c;
					c = cBuffer.get();
					cBytes = fileCharset.encode(String.valueOf(c)).limit();

					// If the previous character was a line separator, then mark
					// this as the next line.
					if (previousChar == '\n' || (previousChar == '\r' && c != '\n'))
						lineStart = true;
					else
						lineStart = false;

					// If the previous line had an '>' character on it, then
					// this line contains the sequence
					if (lineStart && parseDescription) {
						// The line after a description always starts the sequence, even when that
						// line is blank or is itself a '>' line. In the '>' case, the record is
						// saved just below with sequenceBytes and sequenceLength of 0.
						parseDescription = false;
						parseSequence = true;
						sequenceByteOffset = fileByteOffset;
					}

					// A blank line only matters when ignoreBlankLines is false. In that case it
					// ends the current description or sequence, and the bytes from here to the
					// next '>' are counted in neither. When blank lines are ignored, they stay
					// inside sequenceBytes because parseSequence remains true.
					if (lineStart && (c == '\r' || c == '\n')){
						if (!ignoreBlankLines) {
							parseDescription = false;
							parseSequence = false;
						}
					} else if (lineStart && c == '>') {
						// Save the previous FASTA record found in the file, if present
						if (hasParsedRecord) {
							// A record is only closed when the next '>' line or the end of the
							// file is reached, which is when its end offset becomes known. Text
							// before the first '>' belongs to no record. The closing entry maps
							// the final residue count to the byte just past the sequence, which
							// bounds the last component.
							componentsByteOffsets.put(sequenceLength, sequenceByteOffset
										+ sequenceBytes);
							FASTAFileRecord rec = new FASTAFileRecord(filePath,
									fileCharset, fileLineSeparatorFormat, descriptionByteOffset, descriptionBytes,
									sequenceByteOffset, sequenceBytes, componentsByteOffsets, sequenceLength);
							// This is sorted insertion. binarySearch returns -(insertion point) -
							// 1 when no equal record exists, or the index of an equal record
							// otherwise, so the list stays ordered as it grows. With sorting on,
							// record indices follow description order rather than file order.
							// SORT_REGULAR builds a new comparator for each record and reads every
							// uncached description from disk through getDescriptionSB, which also
							// caches it on the record.
							if (sortMethod == SORT_NATURAL) {
								pos = Collections.binarySearch(fastaRecords, rec, naturalComparator);
								if (pos < 0)
									fastaRecords.add(-pos - 1, rec);
								else fastaRecords.add(pos, rec);
							} else if (sortMethod == SORT_REGULAR) {
								pos = Collections.binarySearch(fastaRecords, rec, new Comparator<FASTAFileRecord>() {
									@Override
									public int compare(FASTAFileRecord o1,
											FASTAFileRecord o2) {
										return o1.getDescriptionSB().toString().compareTo(o2.getDescriptionSB().toString());
									}
								});
								if (pos < 0)
									fastaRecords.add(-pos - 1, rec);
								else fastaRecords.add(pos, rec);
							} else fastaRecords.add(rec);
						}
						hasParsedRecord = true;

						descriptionByteOffset = fileByteOffset;
						sequenceByteOffset = fileByteOffset;
						descriptionBytes = 0;
						sequenceBytes = 0;
						sequenceLength = 0;
						// A fresh map is needed here because the previous one is now owned by the
						// saved record.
						componentsByteOffsets = new TreeMap<Long, Long>();
						parseSequence = false;
						parseDescription = true;
					}

					// Parse the description line and record it.
					if (parseDescription) {
						descriptionBytes = descriptionBytes + cBytes;

						// Parse the sequence line(s) in the file.
					} else if (parseSequence) {
						// sequenceBytes covers every byte of the sequence lines, including line
						// breaks and rejected characters. sequenceLength counts only characters
						// that AminoAcid.valueOf accepts, whatever the record's type.
						sequenceBytes = sequenceBytes + cBytes;
						if (c != '\n' && c != '\r') {
							if (AminoAcid.valueOf(c) != null) {
								// Every 100000 residues, add the offset to the dictionary
								if (sequenceLength % 100000 == 0) 
									componentsByteOffsets.put(sequenceLength, fileByteOffset);
								// The checkpoint is taken before the increment, so key k maps to
								// the byte offset of residue k (counting from 0). The first
								// residue gives key 0, and the 100001st gives key 100000.
								++sequenceLength;
							} else 
								invalidCharacters++;
						}
					}
					// The offset is advanced only after the character is handled, so every offset
					// stored above is the first byte of the current character.
					fileByteOffset = fileByteOffset + cBytes;
				}
			}

			// Save the last FASTA record found in the file, if present
			if (hasParsedRecord) {
				componentsByteOffsets.put(sequenceLength, sequenceByteOffset
							+ sequenceBytes);
				FASTAFileRecord rec = new FASTAFileRecord(filePath,
						fileCharset, fileLineSeparatorFormat, descriptionByteOffset, descriptionBytes,
						sequenceByteOffset, sequenceBytes, componentsByteOffsets, sequenceLength);
				if (sortMethod == SORT_NATURAL) {
					pos = Collections.binarySearch(fastaRecords, rec, naturalComparator);
					if (pos < 0)
						fastaRecords.add(-pos-1, rec);
					else fastaRecords.add(pos, rec);
				} else if (sortMethod == SORT_REGULAR) {
					pos = Collections.binarySearch(fastaRecords, rec, new Comparator<FASTAFileRecord>() {
						@Override
						public int compare(FASTAFileRecord o1,
								FASTAFileRecord o2) {
							return o1.getDescriptionSB().toString().compareTo(o2.getDescriptionSB().toString());
						}
					});
					if (pos < 0)
						fastaRecords.add(-pos - 1, rec);
					else fastaRecords.add(pos, rec);
				}
				else fastaRecords.add(rec);
			}
		} finally {
			inFC.close();
		}
		// This is set only after the whole file has been scanned. An exception above leaves it
		// false.
		fileParsed = true;
		return invalidCharacters;
	}

	/**
	 * Parses the file and records the offsets of each FASTA record.
	 * @return number of invalid characters found while parsing the FASTA file
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public long parse() throws FileNotFoundException,
			IOException {
		return parse(false); 
	}


	/**
	 * Parses the file and records the offsets of each FASTA record.
	 * @param forceParse Ignore if file has been parsed
	 * @param progressMonitor 
	 * @return Number of invalid characters found
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws OperationCanceledException
	 */
	public long parse(boolean forceParse, IProgressMonitor progressMonitor) throws FileNotFoundException,
			IOException, OperationCanceledException {
		// Progress is measured in bytes of the file. Unlike parse(boolean), this scan ignores
		// sortMethod and keeps records in file order.
		progressMonitor.subTask(filePath.getName());
		if (fileParsed) {
			if (!forceParse) {
				// If the file is already parsed, its whole length is reported as done at once.
				progressMonitor.worked((int) filePath.length());
				return invalidCharacters;
			}
		}
		fileParsed = false;
		fastaRecords.clear();

		FileChannel inFC = new RandomAccessFile(filePath, "r").getChannel();

		ByteBuffer bBuffer = ByteBuffer.allocate(I_byteBufferSize);
		long fileByteOffset = 0;
		long cBytes = 0;
		long descriptionByteOffset = 0;
		long descriptionBytes = 0;
		long sequenceByteOffset = 0;
		long sequenceBytes = 0;
		SortedMap<Long, Long> componentsByteOffsets = null;
		boolean lineStart = true;
		boolean parseDescription = false;
		boolean parseSequence = false;
		boolean hasParsedRecord = false;
		char c = '\n', previousChar;
		long sequenceLength = 0;

		try {
			invalidCharacters = 0;
			while (inFC.read(bBuffer) != -1) {
				bBuffer.flip();
				// If UTF-8, go back to last complete sequence of bytes to prepare for parsing
				if (fileCharset == Charset.forName("UTF-8") && inFC.size() - inFC.position() > 0)
					inFC.position(inFC.position() - UTF8BufferTrimmer.endTrimUTF8Characters(bBuffer));
				CharBuffer cBuffer = fileCharset.decode(bBuffer);
				bBuffer.clear();
				while (cBuffer.hasRemaining()) {
					previousChar = c;
					c = cBuffer.get();
					cBytes = fileCharset.encode(String.valueOf(c)).limit();

					// If the previous character was a line separator, then mark
					// this as the next line.
					if (previousChar == '\n' || (previousChar == '\r' && c != '\n'))
						lineStart = true;
					else
						lineStart = false;

					// If the previous line had an '>' character on it, then
					// this line contains the sequence
					if (lineStart && parseDescription) {
						parseDescription = false;
						parseSequence = true;
						sequenceByteOffset = fileByteOffset;
					}

				if (lineStart && (c == '\r' || c == '\n')){
					if (!ignoreBlankLines) {
						parseDescription = false;
						parseSequence = false;
					}
				} else if (lineStart && c == '>') {
						// Save the previous FASTA record found in the file, if present
						if (hasParsedRecord) {
							componentsByteOffsets.put(sequenceLength, sequenceByteOffset
									+ sequenceBytes);
							fastaRecords.add(new FASTAFileRecord(filePath,
									fileCharset, fileLineSeparatorFormat, descriptionByteOffset, descriptionBytes,
									sequenceByteOffset, sequenceBytes, componentsByteOffsets, sequenceLength));
							if (fastaRecords.size() % 1000 == 0)
								progressMonitor.subTask("FASTA records found: "+numberFormat.format(fastaRecords.size()));
						}
						hasParsedRecord = true;

						descriptionByteOffset = fileByteOffset;
						sequenceByteOffset = fileByteOffset;
						descriptionBytes = 0;
						sequenceBytes = 0;
						componentsByteOffsets = new TreeMap<Long, Long>();
						sequenceLength = 0;
						parseSequence = false;
						parseDescription = true;
					}

					// Parse the description line and record it.
					if (parseDescription) {
						descriptionBytes = descriptionBytes + cBytes;

					// Parse the sequence line(s) in the file.
					} else if (parseSequence) {
						sequenceBytes = sequenceBytes + cBytes;
						if (c != '\n' && c != '\r') {
							if (AminoAcid.valueOf(c) != null) {
								// Every 100000 residues, add the offset to the dictionary
								if (sequenceLength % 100000 == 0) 
									componentsByteOffsets.put(sequenceLength, fileByteOffset);
								++sequenceLength;
							} else 
								invalidCharacters++;
						}
					}
					fileByteOffset = fileByteOffset + cBytes;
				}

				// Work is reported as one buffer size per chunk. Cancellation is checked only
				// between chunks, so up to 512 KiB more is scanned after cancel is requested.
				progressMonitor.worked(bBuffer.capacity());
				if (progressMonitor.isCanceled())
					throw new OperationCanceledException();
			}

			// Save the last FASTA record found in the file, if present
			if (hasParsedRecord) {
				componentsByteOffsets.put(sequenceLength, sequenceByteOffset
						+ sequenceBytes);
				fastaRecords.add(new FASTAFileRecord(filePath, fileCharset,
						fileLineSeparatorFormat, descriptionByteOffset,
						descriptionBytes, sequenceByteOffset, sequenceBytes,
						componentsByteOffsets, sequenceLength));
				progressMonitor.subTask("Number of sequences found: " + fastaRecords.size());
			}
		} finally {
			inFC.close();
		}

		fileParsed = true;

		return invalidCharacters;
	}

	/**
	 * Returns an list of pairs of start, end for the sequence ranges in the
	 * file
	 * @return List of sequence byte ranges
	 */
	private List<Long> sequenceByteRanges() {
		// Flattens the records into [start0, end0, start1, end1, ...] in file order. The binary
		// search in sequenceByteRanges(long, int) needs this list in ascending order, and so does
		// the order check in readByteRanges. A sorted parse, or findSortedRecords without
		// resortByOffset, leaves fastaRecords in description order, so the values are sorted:
		// records never overlap, so each start stays next to its own end.
		List<Long> sequenceRanges = new ArrayList<Long>(fastaRecords.size() * 2);
		for (int i = 0; i < fastaRecords.size(); i++) {
			sequenceRanges.add(fastaRecords.get(i).sequenceByteOffset);
			sequenceRanges.add(fastaRecords.get(i).sequenceByteOffset
					+ fastaRecords.get(i).sequenceBytes);
		}
		Collections.sort(sequenceRanges);
		return sequenceRanges;
	}

	/**
	 * Returns a list of pairs of start, end for the sequence ranges in the
	 * file containing a certain number of contiguous bytes
	 * @param byteOffsetStart Starting offset to search for the next contiguous bytes
	 * @param nBytes Requested number of contiguous bytes
	 * @return List of sequence byte ranges
	 * @throws IllegalArgumentException
	 */
	private List<Long> sequenceByteRanges(long byteOffsetStart, int nBytes) throws IllegalArgumentException {
		List<Long> toReadByteRanges = new ArrayList<Long>();
		// With no records, a single empty range [0,0] is returned before any argument is checked.
		if (fastaRecords.size() == 0) {
			toReadByteRanges.add((long)0);
			toReadByteRanges.add((long)0);
			return toReadByteRanges;
		} else if (byteOffsetStart < 0 || byteOffsetStart > filePath.length() - 1)
			throw new IllegalArgumentException(byteOffsetStart
					+ ": the starting offset must be a value between 0 and (file size - 1)");
		else if (nBytes > totalSequenceBytes())
			throw new IllegalArgumentException(nBytes
					+ ": the number of bytes to read is larger than the file size");
		List<Long> sequenceByteRanges = sequenceByteRanges();
		boolean somethingToRead = false;
		// If every record has an empty sequence, the result is an empty list rather than [0,0], so
		// callers decode nothing.
		for (int i = 0; i < sequenceByteRanges.size() - 1; i += 2) {
			if (sequenceByteRanges.get(i + 1) - sequenceByteRanges.get(i) > 0) {
				somethingToRead = true;
				break;
			}
		}
		if (!somethingToRead)
			return toReadByteRanges;

		// Locate block where to start
		int byteOffsetStartPosition = Collections.binarySearch(
				sequenceByteRanges, byteOffsetStart);
		// Even positions in sequenceByteRanges hold range starts and odd positions hold range
		// ends, so the parity of the search result says where the offset falls. Take ranges
		// [10,20,30,50]. Offset 15 gives insertion point 1, which is odd, so it lies inside the
		// first range and reading starts at 15 from position 0. Offset 25 gives insertion point 2,
		// which is even, so it lies in the gap between records and the start snaps forward to 30.
		// An exact hit on an end, such as 20, lands on index 1 and also moves on to 30. An exact
		// hit on a start, such as 10, stays where it is.
		if (byteOffsetStartPosition < 0) {
			byteOffsetStartPosition = -(byteOffsetStartPosition + 1);
			if (byteOffsetStartPosition % 2 != 0)
				byteOffsetStartPosition--;
			else
				byteOffsetStart = sequenceByteRanges.get(byteOffsetStartPosition);
		} else if (byteOffsetStartPosition % 2 != 0) {
			byteOffsetStartPosition++;
			byteOffsetStart = sequenceByteRanges.get(byteOffsetStartPosition);
		}
		long currentBlockStartOffset = byteOffsetStart;
		long currentBlockEndOffset = sequenceByteRanges.get(byteOffsetStartPosition+1);

		// Start/end pairs are added until nBytes are covered, which skips the description lines
		// between records. With ranges [10,20,30,50], start 15 and nBytes 12, the first block
		// gives 15..20 (5 bytes) and leaves 7. The next block gives 30..37, so the result is
		// [15,20,30,37]. The strict < sends a request that exactly fills a block through the else
		// branch, where nBytes drops to 0 and the loop ends.
		while (nBytes > 0) {
			toReadByteRanges.add(currentBlockStartOffset);
			// Process until enough bytes are added
			if (currentBlockStartOffset + nBytes < currentBlockEndOffset) {
				toReadByteRanges.add(currentBlockStartOffset + nBytes);
				break;
			} else {
				// If not enough bytes in block then add block end and calculate
				// how many bytes remain to process
				toReadByteRanges.add(currentBlockEndOffset);
				nBytes = (int) (nBytes - (currentBlockEndOffset - currentBlockStartOffset));
				// If possible continue scanning for further blocks
				if (byteOffsetStartPosition + 2 < sequenceByteRanges.size()) {
					byteOffsetStartPosition = byteOffsetStartPosition + 2;
					currentBlockStartOffset = sequenceByteRanges
							.get(byteOffsetStartPosition);
					currentBlockEndOffset = sequenceByteRanges
							.get(byteOffsetStartPosition + 1);
				}
			}
		}
		return toReadByteRanges;
	}

	/**
	 * Reads a specified list of FASTA file ranges and writes them into a
	 * bytebuffer.
	 * @param bBuffer ByteBuffer to write the read ranges
	 * @param ranges Sorted List of FASTA ranges to read
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	private void readByteRanges(ByteBuffer bBuffer, List<Long> ranges)
			throws FileNotFoundException, IOException {

		// ranges holds start/end pairs.
		if (ranges.size() % 2 != 0)
			throw new IllegalArgumentException("Size of ranges list is odd");

		// Check if ranges are valid and calculate the total bytes to read
		long nBytesTotal = 0;
		// Each value must not be smaller than the one before it, across pairs too. So the ranges
		// must come in file order and must not overlap: [10,20,15,25] fails at 20 > 15.
		for (int i = 0; i < ranges.size() - 1; i++) {
			if (ranges.get(i) > ranges.get(i+1))
				throw new IllegalArgumentException("Ranges not valid at "+i);
			if (i % 2 == 0)
				nBytesTotal += ranges.get(i + 1) - ranges.get(i);
		}
		
		// The check is against capacity, not remaining space, so the caller must pass a cleared
		// buffer.
		if (nBytesTotal > bBuffer.capacity())
			throw new IllegalArgumentException(nBytesTotal
					+ ": the number of bytes to read exceeds the buffer size "
					+ bBuffer.capacity());

		FileChannel inFC = new RandomAccessFile(filePath, "r").getChannel();

		try {
			// Read the ranges and append them to the bByteBuffer
			for (int i = 0; i < ranges.size() - 1; i += 2) {
				// Ranges are appended back to back. The bytes between them, such as the
				// descriptions of later records, never reach bBuffer, and the sequences of several
				// records end up adjacent.
				ByteBuffer middleBuffer = ByteBuffer
						.allocate((int) (ranges.get(i + 1) - ranges.get(i)));
				middleBuffer.clear();
				inFC.position(ranges.get(i));
				inFC.read(middleBuffer);
				middleBuffer.flip();
				bBuffer.put(middleBuffer);
			}
		} finally {
			inFC.close();
		}
	}

	/**
	 * Returns the number of total contiguous sequence bytes in the file
	 * @return number of total contiguous sequence bytes in the file
	 */
	private long totalSequenceBytes() {
		// Sum of sequenceBytes over all records, including line breaks inside sequences.
		List<Long> byteRanges = sequenceByteRanges();
		long sequenceByteCount = 0;
		for (int i = 0; i < byteRanges.size() - 1; i += 2)
			sequenceByteCount = sequenceByteCount + byteRanges.get(i + 1)
					- byteRanges.get(i);
		return sequenceByteCount;
	}

	/**
	 * Go backwards through the file from a certain point amount number of bytes
	 * and return the end of the iteration
	 * @param byteCount
	 * @return countSequenceBytesBackwards
	 * @throws IllegalArgumentException
	 */
	private long countSequenceBytesBackwards(long byteCount)
			throws IllegalArgumentException {
		if (byteCount < 0 || byteCount > totalSequenceBytes())
			throw new IllegalArgumentException(byteCount
					+ ": the amount of bytes to read must be between 0 and "
					+ totalSequenceBytes());
		List<Long> byteRanges = sequenceByteRanges();
		int i = byteRanges.size() - 1;
		// With nothing to reserve, the last byte of the file is returned.
		if (byteCount == 0)
			return filePath.length() - 1;
		// This walks the ranges from the last record backwards, taking away whole range lengths
		// until byteCount is used up. Any overshoot is left behind as a negative byteCount. With
		// ranges [10,20,30,50] and byteCount 25, taking away 20 leaves 5, taking away 10 leaves
		// -5, and i ends at -1. The result is then 10+5-1 = 14. From 14 there are 26 sequence
		// bytes left (14..20 and 30..50), one more than asked for. So a read of byteCount bytes
		// that starts at or before the result stays inside the sequence ranges.
		while (byteCount > 0 && i >= 0) {
			byteCount = byteCount
					- (byteRanges.get(i) - byteRanges.get(i - 1));
			i = i - 2;
		}
		return byteRanges.get(i + 1) - byteCount - 1;
	}

	/**
	 * Checks if read bytes are a DNA file, with a certain ratio of bases
	 * cumulative probability 
	 * @param contentsBytes Number of bytes to test
	 * @param threshold Proportion of DNA bases to test for
	 * @param includeN Include the N character to the valid bases
	 * @param includeAmbiguous Include other ambiguous DNA bases to the valid bases
	 * @param includeGaps Include the gap character to the valid bases
	 * @return True if a DNA file
	 * @throws FastaReaderNotParsedException 
	 * @throws IllegalArgumentException 
	 * @throws IOException 
	 * @throws FileNotFoundException 
	 */
	private boolean isDnaFile(long contentsBytes, double threshold, boolean includeN, boolean includeAmbiguous, boolean includeGaps) throws FastaReaderNotParsedException, IllegalArgumentException, FileNotFoundException, IOException
	{
		if (!fileParsed)
			throw new FastaReaderNotParsedException("File has not been successfully parsed.");
		if (contentsBytes < 0 || contentsBytes > totalSequenceBytes())
			throw new IllegalArgumentException(contentsBytes
					+ ": the number of read bytes must be between 0 and file size");
		
		// Round the byte count up to a multiple of the average bytes per character
		int bytesPerChar = (int) fileCharset.newEncoder().averageBytesPerChar();
		// averageBytesPerChar is truncated to an int. UTF-8's 1.1 gives 1, so no rounding happens.
		// UTF-16's 2.0 gives 2, which turns 7 bytes into 8.
		while (contentsBytes % bytesPerChar != 0)
			contentsBytes += 1;

		// Calculate a readable limit				
		long readLimit = countSequenceBytesBackwards(contentsBytes);
		// Each window starts at a random offset between 0 and readLimit, moved down to a multiple
		// of bytesPerChar. That lands on a character boundary only when every character has that
		// width. Windows are drawn independently and may overlap.
		Random randomizer = new Random();
		int matchingChars = 0, nonMatchingChars = 0;

		ByteBuffer bBuffer = ByteBuffer.allocate(I_byteBufferSize);
		// The accepted set is the bases that N expands to, plus N, the ambiguity codes and the gap
		// as the flags request.
		List<DNABase> goodBases = new ArrayList<DNABase>(Arrays.asList(DNABase.N.expandToUnambiguous()));
		if (includeN)
			goodBases.add(DNABase.N);
		if (includeAmbiguous) {
			goodBases.add(DNABase.B);
			goodBases.add(DNABase.C);
			goodBases.add(DNABase.D);
			goodBases.add(DNABase.H);
			goodBases.add(DNABase.K);
			goodBases.add(DNABase.M);
			goodBases.add(DNABase.R);
			goodBases.add(DNABase.S);
			goodBases.add(DNABase.V);
			goodBases.add(DNABase.W);
			goodBases.add(DNABase.Y);
		}
		if (includeGaps)
			goodBases.add(DNABase.__);
		// Full buffer-sized windows are taken while more than 512 KiB remain, followed by one
		// window for the rest. Sampling 1,200,000 bytes reads two windows of 524,288 bytes and a
		// last one of 151,424.
		while (contentsBytes > I_byteBufferSize)
		{
			bBuffer.clear();
			// Reposition for the file read
			long randomSafeByte = (long) (Math.abs(randomizer.nextLong()) / (double) Long.MAX_VALUE * readLimit);
			while (randomSafeByte % bytesPerChar != 0)
				randomSafeByte -= 1;
			readByteRanges(bBuffer, sequenceByteRanges(randomSafeByte, I_byteBufferSize));
			bBuffer.flip();
			CharBuffer cBuffer = fileCharset.decode(bBuffer);
			while (cBuffer.hasRemaining()) {
				char c = cBuffer.get();
				if (goodBases.contains(DNABase.valueOf(c)) || c == '\n' || c == '\r')
					matchingChars++;
				else
					nonMatchingChars++;
			}
			contentsBytes -= I_byteBufferSize;
		}
		// Test the remaining bytes
		bBuffer.clear();		
		// Reposition for the file read
		long randomSafeByte = (long) (Math.abs(randomizer.nextLong()) / (double) Long.MAX_VALUE * readLimit);
		while (randomSafeByte % bytesPerChar != 0)
			randomSafeByte -= 1;
		readByteRanges(bBuffer, sequenceByteRanges(randomSafeByte, (int) contentsBytes));
		bBuffer.flip();
		CharBuffer cBuffer = fileCharset.decode(bBuffer);
		while (cBuffer.hasRemaining()) {
			char c = cBuffer.get();
			if (goodBases.contains(DNABase.valueOf(c)) || c == '\n' || c == '\r')
				matchingChars++;
			else 
				nonMatchingChars++;
		}
		// Line breaks count as matches. For example, 960 bases, 20 line breaks and 20 other
		// characters give 980/1000 = 0.98, which passes a threshold of 0.95. An empty sample gives
		// 0/0 = NaN, and any comparison with NaN is false.
		if (((double) matchingChars / (matchingChars + nonMatchingChars)) >=  threshold)
			return true;
		else
			return false;
	}

	/**
	 * Checks if read bytes are a RNA file, with a certain ratio of bases
	 * cumulative probability 
	 * @param contentsBytes Number of bytes to test
	 * @param threshold Proportion of RNA bases to test for
	 * @param includeN Include the N character to the valid bases
	 * @param includeAmbiguous Include other ambiguous RNA bases to the valid bases
	 * @param includeGaps Include the gap character to the valid bases
	 * @return True if a RNA file
	 * @throws FastaReaderNotParsedException 
	 * @throws IllegalArgumentException 
	 * @throws IOException 
	 * @throws FileNotFoundException 
	 */
	private boolean isRnaFile(long contentsBytes, double threshold, boolean includeN, boolean includeAmbiguous, boolean includeGaps) throws FastaReaderNotParsedException, IllegalArgumentException, FileNotFoundException, IOException
	{
		if (!fileParsed)
			throw new FastaReaderNotParsedException("File has not been successfully parsed.");
		if (contentsBytes < 0 || contentsBytes > totalSequenceBytes())
			throw new IllegalArgumentException(contentsBytes
					+ ": the number of read bytes must be between 0 and file size");
		
		// Round the byte count up to a multiple of the average bytes per character
		int bytesPerChar = (int) fileCharset.newEncoder().averageBytesPerChar();
		while (contentsBytes % bytesPerChar != 0)
			contentsBytes += 1;

		// Calculate a readable limit				
		long readableLimit = countSequenceBytesBackwards(contentsBytes);
		// Same sampling scheme as isDnaFile, applied to RNA bases.
		Random randomizer = new Random();
		int matchingChars = 0, nonMatchingChars = 0;

		ByteBuffer bBuffer = ByteBuffer.allocate(I_byteBufferSize);
		List<RNABase> goodBases = new ArrayList<RNABase>(Arrays.asList(RNABase.N.expandToUnambiguous()));
		if (includeN)
			goodBases.add(RNABase.N);
		if (includeAmbiguous) {
			goodBases.add(RNABase.B);
			goodBases.add(RNABase.C);
			goodBases.add(RNABase.D);
			goodBases.add(RNABase.H);
			goodBases.add(RNABase.K);
			goodBases.add(RNABase.M);
			goodBases.add(RNABase.R);
			goodBases.add(RNABase.S);
			goodBases.add(RNABase.V);
			goodBases.add(RNABase.W);
			goodBases.add(RNABase.Y);
		}
		if (includeGaps)
			goodBases.add(RNABase.__);
		while (contentsBytes > I_byteBufferSize)
		{
			bBuffer.clear();
			// Reposition for the file read
			long randomSafeByte = (long) (Math.abs(randomizer.nextLong()) / (double) Long.MAX_VALUE * readableLimit);
			while (randomSafeByte % bytesPerChar != 0)
				randomSafeByte -= 1;
			readByteRanges(bBuffer, sequenceByteRanges(randomSafeByte, I_byteBufferSize));
			bBuffer.flip();
			CharBuffer cBuffer = fileCharset.decode(bBuffer);
			while (cBuffer.hasRemaining()) {
				char c = cBuffer.get();
				if (goodBases.contains(RNABase.valueOf(c)) || c == '\n' || c == '\r')
					matchingChars++;
				else
					nonMatchingChars++;
			}
			contentsBytes -= I_byteBufferSize;
		}
		// Test the remaining bytes
		bBuffer.clear();		
		// Reposition for the file read
		long randomSafeByte = (long) (Math.abs(randomizer.nextLong()) / (double) Long.MAX_VALUE * readableLimit);
		while (randomSafeByte % bytesPerChar != 0)
			randomSafeByte -= 1;
		readByteRanges(bBuffer, sequenceByteRanges(randomSafeByte, (int) contentsBytes));
		bBuffer.flip();
		CharBuffer cBuffer = fileCharset.decode(bBuffer);
		while (cBuffer.hasRemaining()) {
			char c = cBuffer.get();
			if (goodBases.contains(RNABase.valueOf(c)) || c == '\n' || c == '\r')
				matchingChars++;
			else 
				nonMatchingChars++;
		}
		if (((double) matchingChars / (matchingChars + nonMatchingChars)) >=  threshold)
			return true;
		else
			return false;
	}

	/**
	 * Checks if read bytes are a Protein file, with a certain ratio of amino acids
	 * cumulative probability 
	 * @param contentsBytes Number of bytes to test
	 * @param threshold Proportion of amino acids to test for
	 * @param includeX Include the X character to the valid amino acids
	 * @param includeAmbiguous Include the B, Z and J characters to the valid amino acids
	 * @param includeGaps Include the gap character to the valid amino acids
	 * @param includeStops Include the stop character to the valid amino acids
	 * @return True if a Protein file
	 * @throws FastaReaderNotParsedException 
	 * @throws IllegalArgumentException 
	 * @throws IOException 
	 * @throws FileNotFoundException 
	 */
	private boolean isProteinFile(long contentsBytes, double threshold, boolean includeX, boolean includeAmbiguous, boolean includeGaps, boolean includeStops) throws FastaReaderNotParsedException, IllegalArgumentException, FileNotFoundException, IOException
	{
		if (!fileParsed)
			throw new FastaReaderNotParsedException("File has not been successfully parsed.");
		if (contentsBytes < 0 || contentsBytes > totalSequenceBytes())
			throw new IllegalArgumentException(contentsBytes
					+ ": the number of read bytes must be between 0 and file size");
		
		// Increment bytes until multiple of the average bytes per character
		int bytesPerChar = (int) fileCharset.newEncoder().averageBytesPerChar();
		while (contentsBytes % bytesPerChar != 0)
			contentsBytes += 1;

		// Calculate a readable limit				
		long readableLimit = countSequenceBytesBackwards(contentsBytes);
		// Same sampling scheme as isDnaFile, applied to amino acids.
		Random randomizer = new Random();
		int matchingChars = 0, nonMatchingChars = 0;

		ByteBuffer bBuffer = ByteBuffer.allocate(I_byteBufferSize);
		while (contentsBytes > I_byteBufferSize)
		{
			bBuffer.clear();
			// Reposition for the file read
			long randomSafeByte = (long) (Math.abs(randomizer.nextLong()) / (double) Long.MAX_VALUE * readableLimit);
			while (randomSafeByte % bytesPerChar != 0)
				randomSafeByte -= 1;
			readByteRanges(bBuffer, sequenceByteRanges(randomSafeByte, I_byteBufferSize));
			bBuffer.flip();
			CharBuffer cBuffer = fileCharset.decode(bBuffer);
			List<AminoAcid> goodAminos = new ArrayList<AminoAcid>(Arrays.asList(AminoAcid.X.expandToUnambiguous()));
			if (includeX)
				goodAminos.add(AminoAcid.X);
			if (includeAmbiguous) {
				goodAminos.add(AminoAcid.B);
				goodAminos.add(AminoAcid.Z);
				goodAminos.add(AminoAcid.J);
			}
			if (includeGaps)
				goodAminos.add(AminoAcid.__);
			if (includeStops)
				goodAminos.add(AminoAcid.$);
			while (cBuffer.hasRemaining()) {
				char c = cBuffer.get();
				if (goodAminos.contains(AminoAcid.valueOf(c)) || c == '\n' || c == '\r')
					matchingChars++;
				else
					nonMatchingChars++;
			}
			contentsBytes -= I_byteBufferSize;
		}
		// Test the remaining bytes
		bBuffer.clear();		
		// Reposition for the file read
		long randomSafeByte = (long) (Math.abs(randomizer.nextLong()) / (double) Long.MAX_VALUE * readableLimit);
		while (randomSafeByte % bytesPerChar != 0)
			randomSafeByte -= 1;
		readByteRanges(bBuffer, sequenceByteRanges(randomSafeByte, (int) contentsBytes));
		bBuffer.flip();
		CharBuffer cBuffer = fileCharset.decode(bBuffer);
		List<AminoAcid> goodAminos = new ArrayList<AminoAcid>(Arrays.asList(AminoAcid.X.expandToUnambiguous()));
		if (includeX) goodAminos.add(AminoAcid.X);
		if (includeAmbiguous) goodAminos.addAll(Arrays.asList(AminoAcid.B, AminoAcid.Z, AminoAcid.J));
		if (includeGaps) goodAminos.add(AminoAcid.__);
		if (includeStops) goodAminos.add(AminoAcid.$);
		while (cBuffer.hasRemaining()) {
			char c = cBuffer.get();
			if (goodAminos.contains(AminoAcid.valueOf(c)) || c == '\n' || c == '\r')
				matchingChars++;
			else 
				nonMatchingChars++;
		}
		if (((double) matchingChars / (matchingChars + nonMatchingChars)) >=  threshold)
			return true;
		else
			return false;
	}

	/**
	 * Checks if to see if the file is a DNA file with a certain ratio of bases
	 * cumulative probability 
	 * @param contentsRatio Proportion of file to test for
	 * @param threshold Proportion of DNA bases to test for
	 * @param includeN Include the N character to the valid bases
	 * @param includeAmbiguous Include other ambiguous DNA bases to the valid bases
	 * @param includeGaps Include the gap character to the valid bases
	 * @return True if a DNA file
	 * @throws FastaReaderNotParsedException 
	 * @throws IllegalArgumentException 
	 * @throws IOException 
	 * @throws FileNotFoundException 
	 */
	public boolean isDnaFile(double contentsRatio, double threshold, boolean includeN, boolean includeAmbiguous, boolean includeGaps) throws FastaReaderNotParsedException, IllegalArgumentException, FileNotFoundException, IOException
	{
		if (contentsRatio < 0 || contentsRatio > 1)
			throw new IllegalArgumentException(contentsRatio
					+ ": the proportion of the file to be read must be a value between 0.0 and 1.0");
		// contentsRatio scales the total sequence bytes: a ratio of 0.1 on 2,000,000 bytes samples
		// 200,000.
		long nBytes = (long) (totalSequenceBytes() * contentsRatio);
		return (isDnaFile(nBytes, threshold, includeN, includeAmbiguous, includeGaps));
	}
	
	/**
	 * Checks if to see if the file is a DNA file with a certain ratio of bases
	 * cumulative probability 
	 * @param contentsRatio Proportion of file to test for
	 * @param threshold Proportion of DNA bases to test for
	 * @return True if a DNA file
	 * @throws FastaReaderNotParsedException 
	 * @throws IllegalArgumentException 
	 * @throws IOException 
	 * @throws FileNotFoundException 
	 */
	public boolean isDnaFile(double contentsRatio, double threshold) throws FastaReaderNotParsedException, IllegalArgumentException, FileNotFoundException, IOException
	{
		return isDnaFile(contentsRatio, threshold, true, true, false);
	}
	
	/**
	 * Checks if to see if the file is a DNA file with a certain ratio of bases
	 * cumulative probability 
	 * @param threshold Proportion of DNA bases to test for
	 * @return True if a DNA file
	 * @throws FastaReaderNotParsedException 
	 * @throws IllegalArgumentException 
	 * @throws IOException 
	 * @throws FileNotFoundException 
	 */
	public boolean isDnaFile(double threshold) throws FastaReaderNotParsedException, IllegalArgumentException, FileNotFoundException, IOException
	{
		long nBytes = totalSequenceBytes();
		// Large files are sampled with one 512 KiB window, and files up to 512 KiB are read whole.
		// At 1024 bytes or less, gaps are accepted too.
		if (nBytes > I_byteBufferSize)
			return isDnaFile(I_byteBufferSize, threshold, true, true, false);
		else if (nBytes > 1024)
			return isDnaFile(nBytes, threshold, true, true, false);
		else return (isDnaFile(nBytes, threshold, true, true, true));
	}
	
	/**
	 * Checks if to see if the file is a DNA file with a certain ratio of bases
	 * cumulative probability 
	 * @return True if a DNA file
	 * @throws FastaReaderNotParsedException 
	 * @throws IllegalArgumentException 
	 * @throws IOException 
	 * @throws FileNotFoundException 
	 */
	public boolean isDnaFile() throws FastaReaderNotParsedException, IllegalArgumentException, FileNotFoundException, IOException
	{
		// At least 95% of the sampled characters must be bases or line breaks.
		return isDnaFile(0.95);
	}

	/**
	 * Checks if to see if the file is a RNA file with a certain ratio of bases
	 * cumulative probability 
	 * @param contentsRatio Proportion of file to test for
	 * @param threshold Proportion of RNA bases to test for
	 * @param includeN Include the N character to the valid bases
	 * @param includeAmbiguous Include other ambiguous RNA bases to the valid bases
	 * @param includeGaps Include the gap character to the valid bases
	 * @return True if a RNA file
	 * @throws FastaReaderNotParsedException 
	 * @throws IllegalArgumentException 
	 * @throws IOException 
	 * @throws FileNotFoundException 
	 */
	public boolean isRnaFile(double contentsRatio, double threshold, boolean includeN, boolean includeAmbiguous, boolean includeGaps) throws FastaReaderNotParsedException, IllegalArgumentException, FileNotFoundException, IOException
	{
		if (contentsRatio < 0 || contentsRatio > 1)
			throw new IllegalArgumentException(contentsRatio
					+ ": the proportion of the file to be read must be a value between 0.0 and 1.0");
		long nBytes = (long) (totalSequenceBytes() * contentsRatio);
		return (isRnaFile(nBytes, threshold, includeN, includeAmbiguous, includeGaps));
	}
	
	
	/**
	 * Checks if to see if the file is a RNA file with a certain ratio of bases, excluding ambiguous bases other than N
	 * cumulative probability 
	 * @param contentsRatio Proportion of file to test for
	 * @param threshold Proportion of RNA bases to test for
	 * @return True if a RNA file
	 * @throws FastaReaderNotParsedException 
	 * @throws IllegalArgumentException 
	 * @throws IOException 
	 * @throws FileNotFoundException 
	 */
	public boolean isRnaFile(double contentsRatio, double threshold) throws FastaReaderNotParsedException, IllegalArgumentException, FileNotFoundException, IOException
	{
		return isRnaFile(contentsRatio, threshold, true, false, false);
	}
	
	/**
	 * Checks if to see if the file is a RNA file with a certain ratio of bases
	 * cumulative probability 
	 * @param threshold Proportion of RNA bases to test for
	 * @return True if a RNA file
	 * @throws FastaReaderNotParsedException 
	 * @throws IllegalArgumentException 
	 * @throws IOException 
	 * @throws FileNotFoundException 
	 */
	public boolean isRnaFile(double threshold) throws FastaReaderNotParsedException, IllegalArgumentException, FileNotFoundException, IOException
	{
		long nBytes = totalSequenceBytes();
		// Same size rules as isDnaFile(double). Ambiguous RNA codes are accepted only for files of
		// 1024 bytes or less.
		if (nBytes > I_byteBufferSize)
			return isRnaFile(I_byteBufferSize, threshold, true, false, false);
		else if (nBytes > 1024)
			return isRnaFile(nBytes, threshold, true, false, false);
		else return (isRnaFile(nBytes, threshold, true, true, true));
	}
	
	/**
	 * Checks if to see if the file is a RNA file with a certain ratio of bases
	 * cumulative probability 
	 * @return True if a RNA file
	 * @throws FastaReaderNotParsedException 
	 * @throws IllegalArgumentException 
	 * @throws IOException 
	 * @throws FileNotFoundException 
	 */
	public boolean isRnaFile() throws FastaReaderNotParsedException, IllegalArgumentException, FileNotFoundException, IOException
	{
		return isRnaFile(0.95);
	}

	/**
	 * Checks if to see if the file is a Protein file with a certain ratio of amino acids
	 * cumulative probability 
	 * @param contentsRatio Proportion of file to test for
	 * @param threshold Proportion of amino acids to test for
	 * @param includeX Include the X character to the valid amino acids
	 * @param includeAmbiguous Include the B, Z and J characters to the valid amino acids
	 * @param includeGaps Include the gap character to the valid amino acids
	 * @param includeStops Include the stop character to the valid amino acids
	 * @return True if a Protein file
	 * @throws FastaReaderNotParsedException 
	 * @throws IllegalArgumentException 
	 * @throws IOException 
	 * @throws FileNotFoundException 
	 */
	public boolean isProteinFile(double contentsRatio, double threshold, boolean includeX, boolean includeAmbiguous, boolean includeGaps, boolean includeStops) throws FastaReaderNotParsedException, IllegalArgumentException, FileNotFoundException, IOException
	{
		if (contentsRatio < 0 || contentsRatio > 1)
			throw new IllegalArgumentException(contentsRatio
					+ ": the proportion of the file to be read must be a value between 0.0 and 1.0");
		long nBytes = (long) (totalSequenceBytes() * contentsRatio);
		return (isProteinFile(nBytes, threshold, includeX, includeAmbiguous, includeGaps, includeStops));
	}
	
	/**
	 * Checks if to see if the file is a Protein file with a certain ratio of amino acids
	 * cumulative probability 
	 * @param contentsRatio Proportion of file to test for
	 * @param threshold Proportion of amino acids to test for 
	 * @return True if a Protein file
	 * @throws FastaReaderNotParsedException 
	 * @throws IllegalArgumentException 
	 * @throws IOException 
	 * @throws FileNotFoundException 
	 */
	public boolean isProteinFile(double contentsRatio, double threshold) throws FastaReaderNotParsedException, IllegalArgumentException, FileNotFoundException, IOException
	{
		return isProteinFile(contentsRatio, threshold, true, false, true, true);
	}
	
	/**
	 * Checks if to see if the file is a Protein file with a certain ratio of amino acids
	 * cumulative probability 
	 * @param threshold Proportion of amino acids to test for
	 * @return True if a Protein file
	 * @throws FastaReaderNotParsedException 
	 * @throws IllegalArgumentException 
	 * @throws IOException 
	 * @throws FileNotFoundException 
	 */
	public boolean isProteinFile(double threshold) throws FastaReaderNotParsedException, IllegalArgumentException, FileNotFoundException, IOException
	{
		long nBytes = totalSequenceBytes();
		// Same size rules as isDnaFile(double). B, Z and J are accepted only for files of 1024
		// bytes or less.
		if (nBytes > I_byteBufferSize)
			return isProteinFile(I_byteBufferSize, threshold, true, false, true, true);
		else if (nBytes > 1024)
			return isProteinFile(nBytes, threshold, true, false, true, true);
		else return (isProteinFile(nBytes, threshold, true, true, true, true));
	}
	
	/**
	 * Checks if to see if the file is a Protein file with a certain ratio of amino acids
	 * cumulative probability 
	 * @return True if a Protein file
	 * @throws FastaReaderNotParsedException 
	 * @throws IllegalArgumentException 
	 * @throws IOException 
	 * @throws FileNotFoundException 
	 */
	public boolean isProteinFile() throws FastaReaderNotParsedException, IllegalArgumentException, FileNotFoundException, IOException
	{
		return isProteinFile(0.95);
	}	


	/**
	 * Returns the charset of this FASTA reader. 
	 * @return Java charset used by this reader
	 */
	public Charset charset() {
		return fileCharset;
	}

	/**
	 * @return returns the current sequential position of the parser
	 * @see #setPosition(int)
	 */
	public int getPosition() {
		return position;
	}

	/**
	 * Repositions the sequential reader to a specified record in the FASTA file.
	 *
	 * @param position index of the next record to read
	 * @throws IllegalArgumentException
	 * @throws FastaReaderNotParsedException
	 */
	public void setPosition(int position) throws IllegalArgumentException,
			FastaReaderNotParsedException {
		if (!fileParsed)
			throw new FastaReaderNotParsedException(
					"File has not been successfully parsed.");
		// position may equal the record count, in which case the next* readers return null.
		if (position < 0 || position > fastaRecords.size())
			throw new IllegalArgumentException(position
					+ ": position must be a value between 0 and the number of FASTA records");
		this.position = position;
	}

	/**
	 * Retrieves a generic Bio Sequence in one of the requested FASTA record in the file.
	 *
	 * @param index an integer corresponding to the specific FASTA record we
	 *            want to access
	 * @return Bio Sequence of any type
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws InvalidSequenceCharacterException
	 * @throws FastaReaderNotParsedException
	 * @throws SequenceTooLongException
	 */
	public BioSequence getSequence(int index)
			throws FileNotFoundException, IOException, InvalidSequenceCharacterException, SequenceTooLongException, FastaReaderNotParsedException {
		if (!fileParsed)
			throw new FastaReaderNotParsedException(
					"File has not been successfully parsed.");
		if (index < 0 || index > fastaRecords.size() - 1)
			throw new IndexOutOfBoundsException(index
					+ ": index must be a positive value smaller than fastaRecords.size()");
		// May return null; see retrieveBioSequence.
		return fastaRecords.get(index).retrieveBioSequence();
	}

	/**
	 * Retrieves DNA sequence in one of the requested FASTA record in the file.
	 * Invalid characters are skipped.
	 *
	 * @param index an integer corresponding to the specific FASTA record we
	 *            want to access
	 * @return sequence that begins at the requesting point in the file and ends
	 *         on the next '>' character or at the end of the file (EOF)
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws InvalidSequenceCharacterException
	 * @throws FastaReaderNotParsedException
	 * @throws SequenceTooLongException
	 */
	public DNASequence getDnaSequence(int index)
			throws FileNotFoundException, IOException, InvalidSequenceCharacterException, SequenceTooLongException, FastaReaderNotParsedException {
		if (!fileParsed)
			throw new FastaReaderNotParsedException(
					"File has not been successfully parsed.");
		if (index < 0 || index > fastaRecords.size() - 1)
			throw new IndexOutOfBoundsException(index
					+ ": index must be a positive value smaller than fastaRecords.size()");
		// Lenient: characters that are not DNA bases are skipped.
		return fastaRecords.get(index).retrieveDnaSequence(true);
	}

	/**
	 * Retrieves RNA sequence in one of the requested FASTA record in the file.
	 * Invalid characters are skipped.
	 *
	 * @param index an integer corresponding to the specific FASTA record we
	 *            want to access
	 * @return sequence that begins at the requesting point in the file and ends
	 *         on the next '>' character or at the end of the file (EOF)
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws InvalidSequenceCharacterException
	 * @throws FastaReaderNotParsedException
	 * @throws SequenceTooLongException
	 */
	public RNASequence getRnaSequence(int index)
			throws FileNotFoundException, IOException, InvalidSequenceCharacterException, SequenceTooLongException, FastaReaderNotParsedException {
		if (!fileParsed)
			throw new FastaReaderNotParsedException(
					"File has not been successfully parsed.");
		if (index < 0 || index > fastaRecords.size() - 1)
			throw new IndexOutOfBoundsException(index
					+ ": index must be a positive value smaller than fastaRecords.size()");
		return fastaRecords.get(index).retrieveRnaSequence(true);
	}


	/**
	 * Retrieves Protein sequence in one of the requested FASTA record in the file.
	 * Invalid characters are skipped.
	 *
	 * @param index an integer corresponding to the specific FASTA record we
	 *            want to access
	 * @return sequence that begins at the requesting point in the file and ends
	 *         on the next '>' character or at the end of the file (EOF)
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws InvalidSequenceCharacterException
	 * @throws FastaReaderNotParsedException
	 */
	public ProteinSequence getProteinSequence(int index)
			throws FileNotFoundException, IOException, InvalidSequenceCharacterException, FastaReaderNotParsedException {
		if (!fileParsed)
			throw new FastaReaderNotParsedException(
					"File has not been successfully parsed.");
		if (index < 0 || index > fastaRecords.size() - 1)
			throw new IndexOutOfBoundsException(index
					+ ": index must be a positive value smaller than fastaRecords.size()");
		return fastaRecords.get(index).retrieveProteinSequence(true);
	}
	
	/**
	 * Force loading of all the descriptions into the corresponding FASTARecords
	 * objects.
	 * 
	 * @param force if true, then descriptions will be loaded for all records in the
	 *            file. Otherwise, they will be loaded if descriptionSB is
	 *            null.
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public void loadDescriptionsIntoRecords(boolean force)
			throws FileNotFoundException, IOException {

		// One channel is repositioned for each record rather than opening the file once per
		// description.
		FileChannel inFC = new FileInputStream(filePath).getChannel();

		ByteBuffer bBuffer = ByteBuffer.allocate(I_byteBufferSize);
		try {
			for (FASTAFileRecord fastaRecord : fastaRecords) {
				// Without force, descriptions that are already cached are kept.
				if (!force && fastaRecord.descriptionSB != null)
					continue;

				long fileByteOffset = fastaRecord.descriptionByteOffset;
				long cBytes = 0;
				StringBuilder descriptionSB = new StringBuilder();
				inFC.position(fastaRecord.descriptionByteOffset);
				// A single buffer read covers the description
				if (inFC.read(bBuffer) != -1
						&& fileByteOffset < fastaRecord.descriptionByteOffset
								+ fastaRecord.descriptionBytes) {
					bBuffer.flip();
					// If UTF-8, go back to last complete sequence of bytes to prepare for parsing
					if (fileCharset == Charset.forName("UTF-8") && inFC.size() - inFC.position() > 0)
						inFC.position(inFC.position() - UTF8BufferTrimmer.endTrimUTF8Characters(bBuffer));
					CharBuffer cBuffer = fileCharset.decode(bBuffer);
					bBuffer.clear();
					while (cBuffer.hasRemaining() && fileByteOffset < fastaRecord.descriptionByteOffset + fastaRecord.descriptionBytes) {
						char c = cBuffer.get();
						cBytes = fileCharset.encode(String.valueOf(c)).limit();
						descriptionSB.append(c);
						fileByteOffset += cBytes;
					}
				}
				// Remove the initial '>' character of the FASTA description
				if (descriptionSB.charAt(0) == '>')
					descriptionSB.deleteCharAt(0);
				// Remove unnecessary characters
				StringBuilderTrimmer.trim(descriptionSB, fileLineSeparatorFormat);
				// Unlike retrieveDescriptionSB, the cached text here is trimmed with
				// StringBuilderTrimmer for fileLineSeparatorFormat.
				fastaRecord.descriptionSB = descriptionSB;
			}
		} finally {
			inFC.close();
		}
	}

	/**
	 * Retrieves the next DNA sequence in the FASTA file. Almost identical to
	 * getDnaSequence(int position), except the position is set and incremented
	 * internally.
	 * 
	 * @param removeGaps not used
	 * @return sequence that begins at the requesting point in the file and ends
	 *         on the next '>' character or at the end of the file (EOF)
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws InvalidSequenceCharacterException
	 * @throws FastaReaderNotParsedException 
	 * @throws SequenceTooLongException 
	 */
	public DNASequence nextDnaSequence(boolean removeGaps)
			throws FileNotFoundException, IOException,
			InvalidSequenceCharacterException, SequenceTooLongException, FastaReaderNotParsedException {
		if (!fileParsed)
			throw new FastaReaderNotParsedException(
					"File has not been successfully parsed.");
		if (position < fastaRecords.size()) {
			// position is advanced before the read, so a record whose read throws is skipped by
			// the next call.
			position++;
			return fastaRecords.get(position-1).retrieveDnaSequence(true);
		} else
			return null;
	}

	/**
	 * Retrieves the next RNA sequence in the FASTA file. Almost identical to
	 * getRnaSequence(int position), except the position is set and incremented
	 * internally.
	 * 
	 * @param removeGaps not used
	 * @return sequence that begins at the requesting point in the file and ends
	 *         on the next '>' character or at the end of the file (EOF)
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws InvalidSequenceCharacterException
	 * @throws FastaReaderNotParsedException 
	 * @throws SequenceTooLongException 
	 */
	public RNASequence nextRnaSequence(boolean removeGaps)
			throws FileNotFoundException, IOException,
			InvalidSequenceCharacterException, SequenceTooLongException, FastaReaderNotParsedException {
		if (!fileParsed)
			throw new FastaReaderNotParsedException(
					"File has not been successfully parsed.");
		if (position < fastaRecords.size()) {
			position++;
			return fastaRecords.get(position-1).retrieveRnaSequence(true);
		} else
			return null;
	}

	/**
	 * Retrieves the next Protein sequence in the FASTA file. Almost identical to
	 * getProteinSequence(int position), except the position is set and incremented
	 * internally.
	 * 
	 * @return Protein sequence that begins at the requesting point in the file and ends
	 *         on the next '>' character or at the end of the file (EOF)
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws InvalidSequenceCharacterException
	 * @throws FastaReaderNotParsedException 
	 * @throws SequenceTooLongException 
	 */
	public ProteinSequence nextProteinSequence()
			throws FileNotFoundException, IOException,
			InvalidSequenceCharacterException, SequenceTooLongException, FastaReaderNotParsedException {
		if (!fileParsed)
			throw new FastaReaderNotParsedException(
					"File has not been successfully parsed.");
		if (position < fastaRecords.size()) {
			position++;
			return fastaRecords.get(position-1).retrieveProteinSequence(true);
		} else
			return null;
	}

	/**
	 * Returns the list of FASTA records found while parsing.
	 * 
	 * @return the fastaRecords list
	 * @throws FastaReaderNotParsedException 
	 */
	public List<FASTAFileRecord> getFastaRecords()  throws FastaReaderNotParsedException {
		if (!fileParsed)
			throw new FastaReaderNotParsedException(
					"File has not been successfully parsed.");
		// The live list is returned. Sorting or editing it changes what the index-based getters
		// and the sampling code see.
		return fastaRecords;
	}


	/**
	 * Finds and returns all the FASTA records in this file whose description
	 * equals the passed in description.
	 * @param description String to search for in the FASTA descriptions
	 * @param caseInsensitive If true, then case is ignored in the comparison
	 * @param forceRetrieve If true, then reload the descriptions
	 * @return List of the corresponding FASTARecords
	 * @throws FastaReaderNotParsedException 
	 * @throws IOException 
	 * @throws FileNotFoundException 
	 */
	public List<FASTAFileRecord> findRecords(String description,
			boolean caseInsensitive, boolean forceRetrieve) throws FileNotFoundException, IOException, FastaReaderNotParsedException {
		if (!fileParsed)
			throw new FastaReaderNotParsedException(
					"File has not been successfully parsed.");

		List<FASTAFileRecord> matchingRecords = new ArrayList<FASTAFileRecord>();

		for (FASTAFileRecord fastaRecord : fastaRecords) {
			// With forceRetrieve, or when no description is cached, each description is read from
			// the file and not cached, so repeated searches read the file again. Matching is on
			// the whole description, without the '>' and the trailing line break.
			if (!forceRetrieve && fastaRecord.descriptionSB != null) {
				if (caseInsensitive) {
					if (fastaRecord.descriptionSB.toString().equalsIgnoreCase(description))
						matchingRecords.add(fastaRecord);
				}
				else {
					if (fastaRecord.descriptionSB.toString().equals(description))
						matchingRecords.add(fastaRecord);
				}
			}
			else {
				if (caseInsensitive) {
					if (fastaRecord.retrieveDescriptionSB().toString().equalsIgnoreCase(description))
						matchingRecords.add(fastaRecord);
				}
				else {
					if (fastaRecord.retrieveDescriptionSB().toString().equals(description))
						matchingRecords.add(fastaRecord);
				}
			}
		}
		return matchingRecords;
		}

	/**
	 * Finds and returns all the FASTA records in this file whose description
	 * equals the passed in description. The comparison is case-sensitive.
	 * @param description String to search for in the FASTA descriptions
	 * @return List of the corresponding FASTARecords
	 * @throws FastaReaderNotParsedException 
	 * @throws IOException 
	 * @throws FileNotFoundException 
	 */
	public List<FASTAFileRecord> findRecords(String description) throws FileNotFoundException, IOException, FastaReaderNotParsedException {
		return findRecords(description, false, false);
	}

	/**
	 * Finds and returns the given FASTARecords having a descriptionSB attribute equal
	 * to any of the elements of the given List of strings.
	 * @param descriptions List of String to search for in the FASTA descriptions
	 * @param caseInsensitive If true, then case is ignored in searching the IDs
	 * @param forceRetrieve If true, then reload the descriptions from the File
	 * @return Map of each description to the corresponding FASTARecords
	 * @throws FastaReaderNotParsedException 
	 * @throws IOException 
	 * @throws FileNotFoundException 
	 */
	public Map<String,List<FASTAFileRecord>> findRecords(List<String> descriptions, boolean caseInsensitive, boolean forceRetrieve) throws FileNotFoundException, IOException, FastaReaderNotParsedException {
		if (!fileParsed)
			throw new FastaReaderNotParsedException(
					"File has not been successfully parsed.");

		Map<String,List<FASTAFileRecord>> matchingRecords = new HashMap<String,List<FASTAFileRecord>>();
		// Each description scans every record. A description repeated in the list keeps only one
		// key in the map.
		for (String description : descriptions)
			matchingRecords.put(description, findRecords(description, caseInsensitive, forceRetrieve));
		return matchingRecords;
	}

	/**
	 * Finds and returns the given FASTARecords having a descriptionSB attribute equal
	 * to any of the elements of the given List of strings. The
	 * comparison is case-sensitive.
	 * @param descriptions List of String to search for in the FASTA descriptions
	 * @return Map of each description to the corresponding FASTARecords
	 * @throws FastaReaderNotParsedException 
	 * @throws IOException 
	 * @throws FileNotFoundException 
	 */
	public Map<String,List<FASTAFileRecord>> findRecords(List<String> descriptions) throws FileNotFoundException, IOException, FastaReaderNotParsedException {
		return findRecords(descriptions, false, false);
	}

	/**
	 * Returns all the FASTARecords matching the description argument, using a
	 * binary search on the records sorted by description.
	 * This is a compatibility method for using this function on unsorted fastaRecords.
	 * @param description String to search for in the FASTA descriptions
	 * @param caseInsensitive If true, then case is ignored in the comparison
	 * @param resortByOffset If true, then the records are sorted by offset again afterwards
	 * @return List of the corresponding FASTARecords
	 * @throws FastaReaderNotParsedException 
	 * @throws IOException 
	 * @throws FileNotFoundException 
	 */
	public List<FASTAFileRecord> findSortedRecords(String description, boolean caseInsensitive, boolean resortByOffset) throws FileNotFoundException, IOException, FastaReaderNotParsedException {
		if (!fileParsed)
			throw new FastaReaderNotParsedException(
					"File has not been successfully parsed.");
		Comparator<FASTAFileRecord> comparator = caseInsensitive? descriptionComparatorCaseInsensitive:descriptionComparator;
		// First, sort the records by descriptionSB
		loadDescriptionsIntoRecords(false);
		// The records are reordered in place by description. getSequence indices, position and the
		// sampling code all see this order until resortByOffset restores file order.
		Collections.sort(fastaRecords, comparator);
		// Create a fake record with the description attribute, for searching the real record
		FASTAFileRecord dummyRecord = new FASTAFileRecord(null,null,null,0,0,0,0,null,0);
		// Only descriptionSB matters to the comparator, so a record with null file data can serve
		// as the search key. Its null map means no provider is built.
		dummyRecord.descriptionSB = new StringBuilder(description);
		List<FASTAFileRecord> matchingRecords = new ArrayList<FASTAFileRecord>(); 
		int searchPosition = Collections.binarySearch(fastaRecords, dummyRecord, comparator);
		// binarySearch may land on any one of several equal records, so neighbours on both sides
		// are scanned until a different description appears. Results come in this order: the hit,
		// then the left-hand matches nearest first, then the right-hand ones.
		if (searchPosition >= 0) {
			// Add the record found by the search
			matchingRecords.add(fastaRecords.get(searchPosition));
			// Search to the left of searchposition
			for (int i = searchPosition - 1; i >= 0; i--)
				if (caseInsensitive) {
					if (fastaRecords.get(i).descriptionSB.toString().equalsIgnoreCase(description))
						matchingRecords.add(fastaRecords.get(i));
					else break;
				}
				else {
					if (fastaRecords.get(i).descriptionSB.toString().equals(description))
						matchingRecords.add(fastaRecords.get(i));
					else break;
				}
			// Search to the right of searchposition
			for (int i = searchPosition + 1; i < fastaRecords.size(); i++)
				if (caseInsensitive) {
					if (fastaRecords.get(i).descriptionSB.toString().equalsIgnoreCase(description))
						matchingRecords.add(fastaRecords.get(i));
					else break;
				}
				else {
					if (fastaRecords.get(i).descriptionSB.toString().equals(description))
						matchingRecords.add(fastaRecords.get(i));
					else break;
				}

		}
		// Resort the fastaRecords by their sequence offset
		if (resortByOffset)
			Collections.sort(fastaRecords, sequenceByteOffsetComparator);
		return matchingRecords;
	}


	/**
	 * Finds the FASTARecords matching a certain case-sensitive regular expression for the descriptionSB attribute
	 * @param descriptionRegex Regular expression to match against the FASTA descriptions
	 * @param forceRetrieve If true, then reload the descriptions
	 * @return List of the FASTARecord matching the RegEx
	 * @throws IOException
	 * @throws FastaReaderNotParsedException 
	 */
	public List<FASTAFileRecord> matchRecords(String descriptionRegex,
			boolean forceRetrieve) throws IOException, FastaReaderNotParsedException {
		if (!fileParsed)
			throw new FastaReaderNotParsedException(
					"File has not been successfully parsed.");

		List<FASTAFileRecord> matchingRecords = new ArrayList<FASTAFileRecord>();
		for (FASTAFileRecord fastaRecord : fastaRecords) {
			// String.matches requires the regex to match the whole description, not just part of
			// it.
			if (!forceRetrieve && fastaRecord.descriptionSB != null)
				{if (fastaRecord.descriptionSB.toString().matches(descriptionRegex))
					matchingRecords.add(fastaRecord);}
			else
				{if (fastaRecord.retrieveDescriptionSB().toString().matches(descriptionRegex))
					matchingRecords.add(fastaRecord);}
		}
		return matchingRecords;
	}

	/**
	 * Finds the FASTARecords matching a certain case-sensitive regular expression for the descriptionSB attribute.
	 * @param descriptionRegex Regular expression to match against the FASTA descriptions
	 * @return List of the FASTARecord matching the RegEx
	 * @throws FastaReaderNotParsedException 
	 * @throws IOException 
	 */
	public List<FASTAFileRecord> matchRecords(String descriptionRegex) throws IOException, FastaReaderNotParsedException {
		return matchRecords(descriptionRegex, false);
	}

	/**
	 * Finds the FASTARecords matching a certain case-sensitive regular expression for the descriptionSB attribute.
	 * @param descriptionRegexes List of regular expressions to match against the FASTA descriptions
	 * @param forceRetrieve If true, then reload the descriptions
	 * @return Map of each RegEx to the FASTARecords matching it
	 * @throws FastaReaderNotParsedException 
	 * @throws IOException 
	 */
	public Map<String,List<FASTAFileRecord>> matchRecords(List<String> descriptionRegexes, boolean forceRetrieve) throws IOException, FastaReaderNotParsedException {
		if (!fileParsed)
			throw new FastaReaderNotParsedException(
					"File has not been successfully parsed.");

		Map<String,List<FASTAFileRecord>> matchingRecords = new HashMap<String,List<FASTAFileRecord>>();
		for (String descriptionRegex : descriptionRegexes)
			matchingRecords.put(descriptionRegex, matchRecords(descriptionRegex,forceRetrieve));
		return matchingRecords;
	}

	/**
	 * Finds the FASTARecords matching a certain case-sensitive regular expression for the descriptionSB attribute.
	 * @param descriptionRegexes List of regular expressions to match against the FASTA descriptions
	 * @return Map of each RegEx to the FASTARecords matching it
	 * @throws FastaReaderNotParsedException 
	 * @throws IOException 
	 */
	public Map<String,List<FASTAFileRecord>> matchRecords(List<String> descriptionRegexes) throws IOException, FastaReaderNotParsedException {
		return matchRecords(descriptionRegexes, false);
	}


}
