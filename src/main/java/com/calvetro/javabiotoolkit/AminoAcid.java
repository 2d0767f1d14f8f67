package com.calvetro.javabiotoolkit;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**

 * {@link BioResidue} implementation

 * <p>

 * {@link AminoAcid} supports the 20 standard amino acids, selenocysteine (U) and

 * pyrrolysine (O), plus the ambiguous IUPAC codes B (N or D), Z (Q or E), J (L or I)

 * and X (any standard amino acid). Together they cover every letter, so every DNA and

 * RNA base letter is also read as an amino acid.

 * <p>

 * {@link #$} is used to represent 'stop' ('*') and {@link #__} to represent 'gap'.

 * <p>

 * {@link AminoAcid} objects are immutable.

 */

public enum AminoAcid implements BioResidue, Serializable {

	/** Alanine */

	A('A', "aA", "Alanine"),

	/** Arginine */

	R('R', "rR", "Arginine"),

	/** Asparagine */

	N('N', "nN", "Asparagine"),

	/** Aspartic acid */

	D('D', "dD", "Aspartic acid"),

	/** Cysteine */

	C('C', "cC", "Cysteine"),

	/** Glutamic acid */

	E('E', "eE", "Glutamic acid"),

	/** Glutamine */

	Q('Q', "qQ", "Glutamine"),

	/** Glycine */

	G('G', "gG", "Glycine"),

	/** Histidine */

	H('H', "hH", "Histidine"),

	/** Isoleucine */

	I('I', "iI", "Isoleucine"),

	/** Leucine */

	L('L', "lL", "Leucine"),

	/** Lysine */

	K('K', "kK", "Lysine"),

	/** Methionine */

	M('M', "mM", "Methionine"),

	/** Phenylalanine */

	F('F', "fF", "Phenylalanine"),

	/** Proline */

	P('P', "pP", "Proline"),

	/** Serine */

	S('S', "sS", "Serine"),

	/** Threonine */

	T('T', "tT", "Threonine"),

	/** Tryptophan */

	W('W', "wW", "Tryptophan"),

	/** Tyrosine */

	Y('Y', "yY", "Tyrosine"),

	/** Valine */

	V('V', "vV", "Valine"),

	/** Selenocysteine */

	U('U', "uU", "Selenocysteine"),

	/** Pyrrolysine */

	O('O', "oO", "Pyrrolysine"),

	/** Ambiguous Asparagine or Aspartic acid */

	B('B', "bB", "Asparagine or aspartic acid"),

	/** Ambiguous Glutamine or Glutamic acid */

	Z('Z', "zZ", "Glutamine or glutamic acid"),

	/** Ambiguous Leucine or Isoleucine */

	J('J', "jJ", "Leucine or isoleucine"),

	/** Any standard amino acid */

	X('X', "xX", "Any"),

	/** Stop */

	$('*', "\\*", "Stop"),

	/** Gap */

	__('-', "\\_\\-\\.", "Gap");

	// *************************************************************

	// STATIC MEMBERS

	// *************************************************************

	/** The 20 standard amino acids, the unambiguous meaning of X. */

	private static final AminoAcid[] standardAminoAcids = { A, R, N, D, C, E, Q, G, H, I, L, K, M, F, P, S, T, W, Y, V };

	private static Map<Character, AminoAcid> charToAminoAcidMap;
	private static Map<AminoAcid, AminoAcid[]> aminoAcidToUnambiguousMap;
	private static Map<AminoAcid, AminoAcid[]> aminoAcidToAmbiguousMap;

	// *************************************************************

	// INSTANCE MEMBERS

	// *************************************************************

	private char aminoAcidChar;

	private String regex;

	private String fullName;

	// *************************************************************

	// CONSTRUCTOR

	// *************************************************************

	/**

	 * Constructs an amino acid with a single character name, a regex and a full name

	 */

	AminoAcid(char name, String regex, String fullName) {

		this.aminoAcidChar = name;

		this.regex = regex;

		this.fullName = fullName;

	}

	// *************************************************************

	// STATIC METHODS

	// *************************************************************

	/**

	 * Gets the amino acid corresponding to the given character.

	 * @param c The character to convert.

	 * @return The amino acid represented by the parameter, or null for an unknown character.

	 */

	public static AminoAcid valueOf(char c) {

		if (charToAminoAcidMap == null) {

			charToAminoAcidMap = new HashMap<Character, AminoAcid>(64);

			// The letter codes under both cases; the stop and gap symbols are added below.
			for (AminoAcid a : values()) {

				if (Character.isUpperCase(a.aminoAcidChar)) {

					charToAminoAcidMap.put(Character.toUpperCase(a.aminoAcidChar), a);

					charToAminoAcidMap.put(Character.toLowerCase(a.aminoAcidChar), a);

				}

			}

			charToAminoAcidMap.put('*', $);
			charToAminoAcidMap.put('_', __);
			charToAminoAcidMap.put('-', __);
			charToAminoAcidMap.put('.', __);

		}

		return charToAminoAcidMap.get(c);

	}

	// *************************************************************

	// INSTANCE METHODS

	// *************************************************************

	@Override
	public String getFullName() {

		return this.fullName;

	}

	@Override
	public char getLowerCaseChar() {

		return Character.toLowerCase(aminoAcidChar);

	}

	@Override
	public char getUpperCaseChar() {

		return Character.toUpperCase(aminoAcidChar);

	}

	@Override
	public String getRegex() {

		return this.regex;

	}

	/**

	 * Expands this amino acid to an array of compatible ambiguous

	 * amino acids.

	 * @return the ambiguity set for this amino acid, itself first.

	 */
	@Override
	public AminoAcid[] expandToAll() {

		if (aminoAcidToAmbiguousMap == null) {

			aminoAcidToAmbiguousMap = new HashMap<AminoAcid, AminoAcid[]>(AminoAcid.values().length);

			// Every unambiguous code, the stop and the gap expand to themselves.
			for (AminoAcid a : values())

				aminoAcidToAmbiguousMap.put(a, new AminoAcid[] { a });

			aminoAcidToAmbiguousMap.put(B, new AminoAcid[] { B, N, D }); //B->N,D,B

			aminoAcidToAmbiguousMap.put(Z, new AminoAcid[] { Z, Q, E }); //Z->Q,E,Z

			aminoAcidToAmbiguousMap.put(J, new AminoAcid[] { J, L, I }); //J->L,I,J

			// X lists the standard amino acids and B, Z and J.
			AminoAcid[] all = new AminoAcid[standardAminoAcids.length + 4];

			all[0] = X;

			System.arraycopy(standardAminoAcids, 0, all, 1, standardAminoAcids.length);

			all[all.length - 3] = B;

			all[all.length - 2] = Z;

			all[all.length - 1] = J;

			aminoAcidToAmbiguousMap.put(X, all); //X->everything

		}

		return aminoAcidToAmbiguousMap.get(this);

	}

	/**

	 * Expands this amino acid to an array of compatible unambiguous

	 * amino acids.

	 * @return the ambiguity set for this amino acid.

	 */
	@Override
	public AminoAcid[] expandToUnambiguous() {

		if (aminoAcidToUnambiguousMap == null) {

			aminoAcidToUnambiguousMap = new HashMap<AminoAcid, AminoAcid[]>(AminoAcid.values().length);

			for (AminoAcid a : values())

				aminoAcidToUnambiguousMap.put(a, new AminoAcid[] { a });

			aminoAcidToUnambiguousMap.put(B, new AminoAcid[] { N, D }); //B->N,D

			aminoAcidToUnambiguousMap.put(Z, new AminoAcid[] { Q, E }); //Z->Q,E

			aminoAcidToUnambiguousMap.put(J, new AminoAcid[] { L, I }); //J->L,I

			aminoAcidToUnambiguousMap.put(X, standardAminoAcids.clone()); //X->the 20 standard amino acids

		}

		return aminoAcidToUnambiguousMap.get(this);

	}

	// *************************************************************

	// OVERRIDDEN METHODS

	// *************************************************************

	@Override
	public String toString() {

		// "*" for the stop and "-" for the gap, the characters valueOf(char) accepts.
		return new String(aminoAcidChar + "");

	}

}
