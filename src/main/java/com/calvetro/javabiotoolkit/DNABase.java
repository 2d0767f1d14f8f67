package com.calvetro.javabiotoolkit;

import java.io.Serializable;

/**

 * {@link BioResidue} implementation

 * <p>

 * {@link DNABase} supports the 4 unambiguous DNA bases (i.e. A=adenine, C=cytosine,

 * G=guanine and T=thymine)

 * plus the ambiguous IUPAC bases (R, Y, K, M, S, W, B, V, D, H and N).

 * <p>

 * {@link #__} is used to represent 'gap'.

 * <p>

 * {@link DNABase} objects are immutable.

 */

public enum DNABase implements BioResidue, Serializable {

	/** Unambiguous Adenine Base */

	A('A', "aA", "Adenine"),

	/** Unambiguous Cytosine Base */

	C('C', "cC", "Cytosine"),

	/** Unambiguous Guanine Base */

	G('G', "gG", "Guanine"),

	/** Unambiguous Thymine Base */

	T('T', "tT", "Thymine"),

	/** Ambiguous Adenine or Guanine */

	R('R', "rR", "Guanine or adenine"),

	/** Ambiguous C or T */

	Y('Y', "yY", "Thymine or cytosine"),

	/** Ambiguous Guanine or Thymine*/

	K('K', "kK", "Guanine or thymine"),

	/** Ambiguous Adenine or Cytosine */

	M('M', "mM", "Adenine or cytosine"),

	/** Ambiguous Guanine or Cytosine */

	S('S', "sS", "Guanine or cytosine"),
	
	/** Ambiguous Adenine or Thymine */

	W('W', "wW", "Adenine or thymine"),
	
	/** Guanine, Thymine or Cytosine */
	
	B('B', "bB", "Guanine, thymine or cytosine"),

	/** Guanine, Cytosine or Adenine */
	
	V('V', "vV", "Guanine, cytosine or adenine"),
	
	/** Guanine, Adenine or Thymine */
	
	D('D', "dD", "Guanine, adenine or thymine"),

	/** Adenine, Cytosine or Thymine*/
	
	H('H', "hH", "Adenine, cytosine or thymine"),
	
	/** Any Base */

	N('N', "nN", "Any"),

	/** Gap Base */
	
	__('-', "\\_\\-\\.\\*", "Gap");
	
	// *************************************************************

	// INSTANCE MEMBERS

	// *************************************************************

	private char baseChar;

	private String regex;
	
	private String fullName;

	// *************************************************************

	// CONSTRUCTOR

	// *************************************************************

	/**

	 * Constructs a base with a single character name and a regex

	 */

	DNABase(char name, String regex, String fullName) {

		this.baseChar = name;

		this.regex = regex;
		
		this.fullName = fullName;

	}

	// *************************************************************

	// STATIC METHODS

	// *************************************************************

	/**

	 * Returns a concatenation of DNABase regexes.

	 * @return a concatenation of DNABase regexes.

	 */

	public static String getRegexes() {

		// Each regex is a list of characters, with the gap's symbols escaped. The concatenation
		// "aAcCgGtT...\_\-\.\*" reads as intended only inside a character class such as "[" +
		// getRegexes() + "]".
		StringBuilder allowed = new StringBuilder();

		for (DNABase r : values()) {

			allowed.append(r.regex);

		}

		return allowed.toString();

	}

	/**

	 * Gets the base corresponding to the given character.

	 * @param c The character to convert.

	 * @return The base represented by the parameter.

	 */

	public static DNABase valueOf(char c) {

		// The DNA alphabet is the RNA one with T in U's place. A character that stands for no
		// base, such as 'x', 'u' or a digit, yields null rather than an exception.
		if (Character.toUpperCase(c) == 'U')

			return null;

		RNABase r = RNABase.valueOf(Character.toUpperCase(c) == 'T' ? 'U' : c);

		return r == null ? null : r.getReverseTranscript();

	}

	// *************************************************************

	// INSTANCE METHODS

	// *************************************************************

	@Override
	public String getFullName(){
		
		return this.fullName;
		
	}

	/**

	 * Return the ASCII character of the lower case form

	 * @return the lower case character representing this base.

	 */
	@Override
	public char getLowerCaseChar() {

		return Character.toLowerCase(baseChar);

	}

	@Override
	public char getUpperCaseChar() {

		return Character.toUpperCase(baseChar);

	}

	/**

	 * Get a regular expression that will match this base and,if appropriate,

	 * lower case bases.

	 * @return a regex for this base.

	 */
	@Override
	public String getRegex() {

		return this.regex;

	}


	/**

	 * Expands this base to a array of compatible ambiguous

	 * bases.

	 * @return the ambiguity set for this base.

	 */
	@Override
	public DNABase[] expandToAll() {

		// Element 0 is always the base itself, followed by every code whose meaning lies within it.
		return reverseTranscripts(toRNABase().expandToAll());

	}

	/**

	 * Expands this base to an array of compatible unambiguous

	 * bases.

	 * @return the ambiguity set for this base.

	 */
	@Override
	public DNABase[] expandToUnambiguous() {

		// The result holds only A, C, G and T, except for the gap, which maps to itself.
		return reverseTranscripts(toRNABase().expandToUnambiguous());

	}

	/**

	 * @return Returns this base's complimentary base.

	 */

	public DNABase getComplementary() {

		// Each code maps to the code for the complementary set, e.g. R (A or G) to Y (T or C).
		return toRNABase().getComplementary().getReverseTranscript();

	}

	/**

	 * @return the RNABase of the same meaning (U for T).

	 */

	private RNABase toRNABase() {

		return RNABase.valueOf(this == T ? 'U' : baseChar);

	}

	/**

	 * @param bases RNA bases.

	 * @return their DNABases, in the same order.

	 */

	private static DNABase[] reverseTranscripts(RNABase[] bases) {

		DNABase[] dnaBases = new DNABase[bases.length];

		for (int i = 0; i < bases.length; i++)

			dnaBases[i] = bases[i].getReverseTranscript();

		return dnaBases;

	}

	// *************************************************************

	// OVERRIDDEN METHODS

	// *************************************************************

	@Override
	public String toString() {

		// For the gap this returns "-" while name() is "__". Enum.valueOf(String) accepts only the
		// name, whereas valueOf(char) accepts the character returned here.
		return new String(baseChar + "");

	}

}
