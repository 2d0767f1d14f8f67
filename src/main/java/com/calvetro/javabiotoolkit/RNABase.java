package com.calvetro.javabiotoolkit;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**

 * {@link BioResidue} implementation

 * <p>

 * {@link RNABase} supports the 4 unambiguous RNA bases (i.e. A=adenine, C=cytosine,

 * G=guanine and U=uracil)

 * plus the ambiguous IUPAC bases (R, Y, K, M, S, W, B, V, D, H and N).

 * <p>

 * {@link #__} is used to represent 'gap'.

 * <p>

 * Some of this class's methods return {@link DNABase} to translate between the two

 * nucleic acids.

 * <p>

 * {@link RNABase} objects are immutable.

 */

public enum RNABase implements BioResidue, Serializable {

	/** Unambiguous Adenine Base */

	A('A', "aA", "Adenine"),

	/** Unambiguous Cytosine Base */

	C('C', "cC", "Cytosine"),

	/** Unambiguous Guanine Base */

	G('G', "gG", "Guanine"),

	/** Unambiguous Uracil Base */

	U('U', "uU", "Uracil"),

	/** Ambiguous Adenine or Guanine */

	R('R', "rR", "Guanine or adenine"),

	/** Ambiguous C or U */

	Y('Y', "yY", "Uracil or cytosine"),

	/** Ambiguous Guanine or Uracil*/

	K('K', "kK", "Guanine or uracil"),

	/** Ambiguous Adenine or Cytosine */

	M('M', "mM", "Adenine or cytosine"),

	/** Ambiguous Guanine or Cytosine */

	S('S', "sS", "Guanine or cytosine"),
	
	/** Ambiguous Adenine or Uracil */

	W('W', "wW", "Adenine or uracil"),
	
	/** Guanine, Uracil or Cytosine */
	
	B('B', "bB", "Guanine, uracil or cytosine"),

	/** Guanine, Cytosine or Adenine */
	
	V('V', "vV", "Guanine, cytosine or adenine"),
	
	/** Guanine, Adenine or Uracil */
	
	D('D', "dD", "Guanine, adenine or uracil"),

	/** Adenine, Cytosine or Uracil*/
	
	H('H', "hH", "Adenine, cytosine or uracil"),
	
	/** Any Base */

	N('N', "nN", "Any"),

	/** Gap Base */
	
	__('-', "\\_\\-\\.\\*", "Gap");
	
	// *************************************************************

	// STATIC MEMBERS

	// *************************************************************

	private static Map<Character, RNABase> charToBaseMap;
	private static Map<RNABase, RNABase> baseToComplementaryBaseMap;
	private static Map<RNABase, RNABase[]> baseToUnambiguousBasesMap;
	private static Map<RNABase, RNABase[]> baseToAmbiguousBasesMap;
	private static Map<RNABase, DNABase> baseToDNABaseMap;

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

	RNABase(char name, String regex, String fullName) {

		this.baseChar = name;

		this.regex = regex;
		
		this.fullName = fullName;

	}

	// *************************************************************

	// STATIC METHODS

	// *************************************************************

	/**

	 * Returns a concatenation of RNABase regexes.

	 * @return a concatenation of RNABase regexes.

	 */

	public static String getRegexes() {

		// Each regex is a list of characters, with the gap's symbols escaped. The concatenation
		// "aAcCgGuU...\_\-\.\*" reads as intended only inside a character class such as "[" +
		// getRegexes() + "]".
		StringBuilder allowed = new StringBuilder();

		for (RNABase r : values()) {

			allowed.append(r.regex);

		}

		return allowed.toString();

	}

	/**

	 * Gets the base corresponding to the given character.

	 * @param c The character to convert.

	 * @return The base represented by the parameter.

	 */

	public static RNABase valueOf(char c) {

		// The map is built on the first call and reused afterwards. The other static maps follow
		// the same pattern.
		if (charToBaseMap == null) {

			charToBaseMap = new HashMap<Character, RNABase>(33);

			for (RNABase b : values()) {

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
	public RNABase[] expandToAll() {

		if (baseToAmbiguousBasesMap == null) {

			baseToAmbiguousBasesMap = new HashMap<RNABase, RNABase[]>(RNABase.values().length);

			// Element 0 is always the base itself, followed by every code whose meaning lies
			// within it. B (C, G or U) also lists the two-base codes S, K and Y.
			baseToAmbiguousBasesMap.put(A, new RNABase[] { A }); //A->A

			baseToAmbiguousBasesMap.put(C, new RNABase[] { C }); //C->C

			baseToAmbiguousBasesMap.put(G, new RNABase[] { G }); //G->G

			baseToAmbiguousBasesMap.put(U, new RNABase[] { U }); //U->U
			
			baseToAmbiguousBasesMap.put(R, new RNABase[] { R, G, A }); //R->G,A,R

			baseToAmbiguousBasesMap.put(Y, new RNABase[] { Y, U, C }); //Y->C,U,Y

			baseToAmbiguousBasesMap.put(K, new RNABase[] { K, G, U }); //K->G,U,K

			baseToAmbiguousBasesMap.put(M, new RNABase[] { M, A, C }); //M->A,C,M

			baseToAmbiguousBasesMap.put(S, new RNABase[] { S, G, C }); //S->G,C,S
			
			baseToAmbiguousBasesMap.put(W, new RNABase[] { W, A, U }); //W->A,U,W
			
			baseToAmbiguousBasesMap.put(B, new RNABase[] { B, G, U, C, S, K, Y }); //B->G,U,C,S,K,Y,B
			
			baseToAmbiguousBasesMap.put(V, new RNABase[] { V, G, C, A, R, S, M }); //V->G,C,A,R,S,M,V
			
			baseToAmbiguousBasesMap.put(D, new RNABase[] { D, G, A, U, K, R, W }); //D->G,A,U,K,R,W,D
			
			baseToAmbiguousBasesMap.put(H, new RNABase[] { H, A, C, U, W, M, Y }); //H->A,C,U,W,M,Y,H
			
			// N lists all fifteen letter codes but not the gap, which expands only to itself.
			baseToAmbiguousBasesMap.put(N, new RNABase[] { N, G, U, C, A, R, Y, K, M, S, W, B, V, D, H }); //N->everything

			baseToAmbiguousBasesMap.put(__, new RNABase[] { __ });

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
	public RNABase[] expandToUnambiguous() {

		if (baseToUnambiguousBasesMap == null) {

			baseToUnambiguousBasesMap = new HashMap<RNABase, RNABase[]>(RNABase.values().length);

			// The result holds only A, C, G and U, except for the gap, which maps to itself rather
			// than to an empty array.
			baseToUnambiguousBasesMap.put(A, new RNABase[] { A }); //A->A

			baseToUnambiguousBasesMap.put(C, new RNABase[] { C }); //C->C

			baseToUnambiguousBasesMap.put(G, new RNABase[] { G }); //G->G

			baseToUnambiguousBasesMap.put(U, new RNABase[] { U }); //U->U
			
			baseToUnambiguousBasesMap.put(R, new RNABase[] { A, G }); //R->A,G

			baseToUnambiguousBasesMap.put(Y, new RNABase[] { C, U }); //Y->C,U

			baseToUnambiguousBasesMap.put(K, new RNABase[] { G, U }); //K->G,U

			baseToUnambiguousBasesMap.put(M, new RNABase[] { A, C }); //M->A,C

			baseToUnambiguousBasesMap.put(S, new RNABase[] { G, C }); //S->G,C

			baseToUnambiguousBasesMap.put(W, new RNABase[] { A, U }); //W->A,U

			baseToUnambiguousBasesMap.put(B, new RNABase[] { C, G, U }); //B->C,G,U

			baseToUnambiguousBasesMap.put(V, new RNABase[] { A, C, G }); //V->A,C,G

			baseToUnambiguousBasesMap.put(D, new RNABase[] { A, G, U }); //D->A,G,U

			baseToUnambiguousBasesMap.put(H, new RNABase[] { A, C, U }); //H->A,C,U
			
			baseToUnambiguousBasesMap.put(N, new RNABase[] { A, C, G, U }); //N->A,C,G,U

			baseToUnambiguousBasesMap.put(__, new RNABase[] { __ }); //__->__


		}

		return baseToUnambiguousBasesMap.get(this);

	}

	/**

	 * @return Returns this base's complimentary base.

	 */

	public RNABase getComplementary() {

		if (baseToComplementaryBaseMap == null) {

			baseToComplementaryBaseMap = new HashMap<RNABase, RNABase>(RNABase.values().length);

			// Each code maps to the code for the complementary set: R (A or G) to Y (U or C), and
			// B (not A) to V (not U). S, W, N and the gap map to themselves. Every pair is
			// symmetric, so complementing twice returns the original base.
			baseToComplementaryBaseMap.put(A, U);

			baseToComplementaryBaseMap.put(C, G);

			baseToComplementaryBaseMap.put(G, C);

			baseToComplementaryBaseMap.put(U, A);
			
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

	/**

	 * Translates this base to a DNABase

	 * @return The RNABase's corresponding DNABase.

	 */

	public DNABase getReverseTranscript() {

		if (baseToDNABaseMap == null) {

			baseToDNABaseMap = new HashMap<RNABase, DNABase>(RNABase.values().length);

			baseToDNABaseMap.put(A, DNABase.A);

			baseToDNABaseMap.put(C, DNABase.C);

			baseToDNABaseMap.put(G, DNABase.G);

			// U is the only base whose letter changes. Every other base, including the gap, maps
			// to the DNABase of the same name.
			baseToDNABaseMap.put(U, DNABase.T);
			
			baseToDNABaseMap.put(R, DNABase.R);
			
			baseToDNABaseMap.put(Y, DNABase.Y);
			
			baseToDNABaseMap.put(K, DNABase.K);
			
			baseToDNABaseMap.put(M, DNABase.M);
			
			baseToDNABaseMap.put(S, DNABase.S);
			
			baseToDNABaseMap.put(W, DNABase.W);
			
			baseToDNABaseMap.put(B, DNABase.B);
			
			baseToDNABaseMap.put(V, DNABase.V);
			
			baseToDNABaseMap.put(D, DNABase.D);
			
			baseToDNABaseMap.put(H, DNABase.H);
			
			baseToDNABaseMap.put(N, DNABase.N);

			baseToDNABaseMap.put(__, DNABase.__);

		}

		return baseToDNABaseMap.get(this);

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
