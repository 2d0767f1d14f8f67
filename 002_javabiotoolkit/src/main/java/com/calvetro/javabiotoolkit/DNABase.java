package com.calvetro.javabiotoolkit;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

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

	// STATIC MEMBERS

	// *************************************************************

	private static Map<Character, DNABase> charToBaseMap;
	private static Map<DNABase, DNABase> baseToComplementaryBaseMap;
	private static Map<DNABase, DNABase[]> baseToUnambiguousBasesMap;
	private static Map<DNABase, DNABase[]> baseToAmbiguousBasesMap;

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

		// The map is built on the first call and reused afterwards. The other static maps follow
		// the same pattern.
		if (charToBaseMap == null) {

			charToBaseMap = new HashMap<Character, DNABase>(33);

			for (DNABase b : values()) {

				// The gap's '-' is not upper case, so this loop maps only the 15 letter codes,
				// each under both cases ('a' and 'A' to A). The gap's four symbols are added
				// below.
				if (Character.isUpperCase(b.baseChar)) {

					charToBaseMap.put(Character.toUpperCase(b.baseChar), b);

					charToBaseMap.put(Character.toLowerCase(b.baseChar), b);

				}

			}

			charToBaseMap.put('_', __);
			charToBaseMap.put('-', __);
			charToBaseMap.put('*', __);
			charToBaseMap.put('.', __);

		}

		// A character not in the map, such as 'x' or a digit, yields null rather than an
		// exception.
		return charToBaseMap.get(c);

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

		if (baseToAmbiguousBasesMap == null) {

			baseToAmbiguousBasesMap = new HashMap<DNABase, DNABase[]>(DNABase.values().length);

			// Element 0 is always the base itself, followed by every code whose meaning lies
			// within it. B (C, G or T) also lists the two-base codes S, K and Y.
			baseToAmbiguousBasesMap.put(A, new DNABase[] { A }); //A->A

			baseToAmbiguousBasesMap.put(C, new DNABase[] { C }); //C->C

			baseToAmbiguousBasesMap.put(G, new DNABase[] { G }); //G->G

			baseToAmbiguousBasesMap.put(T, new DNABase[] { T }); //T->T
			
			baseToAmbiguousBasesMap.put(R, new DNABase[] { R, G, A }); //R->G,A,R

			baseToAmbiguousBasesMap.put(Y, new DNABase[] { Y, T, C }); //Y->C,T,Y

			baseToAmbiguousBasesMap.put(K, new DNABase[] { K, G, T }); //K->G,T,K

			baseToAmbiguousBasesMap.put(M, new DNABase[] { M, A, C }); //M->A,C,M

			baseToAmbiguousBasesMap.put(S, new DNABase[] { S, G, C }); //S->G,C,S
			
			baseToAmbiguousBasesMap.put(W, new DNABase[] { W, A, T }); //W->A,T,W
			
			baseToAmbiguousBasesMap.put(B, new DNABase[] { B, G, T, C, S, K, Y }); //B->G,T,C,S,K,Y,B
			
			baseToAmbiguousBasesMap.put(V, new DNABase[] { V, G, C, A, R, S, M }); //V->G,C,A,R,S,M,V
			
			baseToAmbiguousBasesMap.put(D, new DNABase[] { D, G, A, T, K, R, W }); //D->G,A,T,K,R,W,D
			
			baseToAmbiguousBasesMap.put(H, new DNABase[] { H, A, C, T, W, M, Y }); //H->A,C,T,W,M,Y,H
			
			// N lists all fifteen letter codes but not the gap, which expands only to itself.
			baseToAmbiguousBasesMap.put(N, new DNABase[] { N, G, T, C, A, R, Y, K, M, S, W, B, V, D, H }); //N->everything

			baseToAmbiguousBasesMap.put(__, new DNABase[] { __ });

		}

		// Returns the array stored in the map itself, so writing into it changes the result for
		// every later caller.
		return baseToAmbiguousBasesMap.get(this);

	}

	/**

	 * Expands this base to an array of compatible unambiguous

	 * bases.

	 * @return the ambiguity set for this base.

	 */
	@Override
	public DNABase[] expandToUnambiguous() {

		if (baseToUnambiguousBasesMap == null) {

			baseToUnambiguousBasesMap = new HashMap<DNABase, DNABase[]>(DNABase.values().length);

			// The result holds only A, C, G and T, except for the gap, which maps to itself rather
			// than to an empty array.
			baseToUnambiguousBasesMap.put(A, new DNABase[] { A }); //A->A

			baseToUnambiguousBasesMap.put(C, new DNABase[] { C }); //C->C

			baseToUnambiguousBasesMap.put(G, new DNABase[] { G }); //G->G

			baseToUnambiguousBasesMap.put(T, new DNABase[] { T }); //T->T
			
			baseToUnambiguousBasesMap.put(R, new DNABase[] { A, G }); //R->A,G

			baseToUnambiguousBasesMap.put(Y, new DNABase[] { C, T }); //Y->C,T

			baseToUnambiguousBasesMap.put(K, new DNABase[] { G, T }); //K->G,T

			baseToUnambiguousBasesMap.put(M, new DNABase[] { A, C }); //M->A,C

			baseToUnambiguousBasesMap.put(S, new DNABase[] { G, C }); //S->G,C

			baseToUnambiguousBasesMap.put(W, new DNABase[] { A, T }); //W->A,T

			baseToUnambiguousBasesMap.put(B, new DNABase[] { C, G, T }); //B->C,G,T

			baseToUnambiguousBasesMap.put(V, new DNABase[] { A, C, G }); //V->A,C,G

			baseToUnambiguousBasesMap.put(D, new DNABase[] { A, G, T }); //D->A,G,T

			baseToUnambiguousBasesMap.put(H, new DNABase[] { A, C, T }); //H->A,C,T
			
			baseToUnambiguousBasesMap.put(N, new DNABase[] { A, C, G, T }); //N->A,C,G,T

			baseToUnambiguousBasesMap.put(__, new DNABase[] { __ }); //__->__


		}

		return baseToUnambiguousBasesMap.get(this);

	}

	/**

	 * @return Returns this base's complimentary base.

	 */

	public DNABase getComplementary() {

		if (baseToComplementaryBaseMap == null) {

			baseToComplementaryBaseMap = new HashMap<DNABase, DNABase>(DNABase.values().length);

			// Each code maps to the code for the complementary set: R (A or G) to Y (T or C), and
			// B (not A) to V (not T). S, W, N and the gap map to themselves. Every pair is
			// symmetric, so complementing twice returns the original base.
			baseToComplementaryBaseMap.put(A, T);

			baseToComplementaryBaseMap.put(C, G);

			baseToComplementaryBaseMap.put(G, C);

			baseToComplementaryBaseMap.put(T, A);
			
			baseToComplementaryBaseMap.put(R, Y);
			
			baseToComplementaryBaseMap.put(Y, R);
			
			baseToComplementaryBaseMap.put(K, M);
			
			baseToComplementaryBaseMap.put(M, K);
			
			baseToComplementaryBaseMap.put(S, S);
			
			baseToComplementaryBaseMap.put(W, W);
			
			baseToComplementaryBaseMap.put(B, V);
			
			baseToComplementaryBaseMap.put(V, B);
			
			baseToComplementaryBaseMap.put(D, H);
			
			baseToComplementaryBaseMap.put(H, D);
			
			baseToComplementaryBaseMap.put(N, N);

			baseToComplementaryBaseMap.put(__, __);

		}

		return baseToComplementaryBaseMap.get(this);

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
