/*
 * Checks the base and amino-acid enums: complement and transcript mappings, expansion of ambiguity
 * codes, lookup by character, and that the amino-acid alphabet accepts every DNA and RNA letter.
 */
package com.calvetro.javabiotoolkit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import org.junit.jupiter.api.Test;

class FASTAAlphabetsTest {

	@Test
	void complementTranscriptAndAmbiguityExpansion() {
		// Complementing twice must give back the same constant, for every DNABase value.
		for (DNABase b : DNABase.values())
			assertEquals(b, b.getComplementary().getComplementary());
		assertEquals(DNABase.T, DNABase.A.getComplementary());
		assertEquals(DNABase.Y, DNABase.R.getComplementary());
		assertEquals(DNABase.T, RNABase.U.getReverseTranscript());
		assertEquals(RNABase.A, RNABase.U.getComplementary());
		assertArrayEquals(new DNABase[] { DNABase.A, DNABase.C, DNABase.G, DNABase.T }, DNABase.N.expandToUnambiguous());
		// The set drops repeats, so 15 counts distinct codes.
		assertEquals(15, new HashSet<DNABase>(Arrays.asList(DNABase.N.expandToAll())).size());
		assertEquals(DNABase.__, DNABase.valueOf('.'));
		// An unknown character yields null rather than an exception; the same holds for AminoAcid
		// below.
		assertNull(DNABase.valueOf('x'));
		assertArrayEquals(new AminoAcid[] { AminoAcid.N, AminoAcid.D }, AminoAcid.B.expandToUnambiguous());
		assertEquals(20, new HashSet<AminoAcid>(Arrays.asList(AminoAcid.X.expandToUnambiguous())).size());
		assertEquals(AminoAcid.$, AminoAcid.valueOf('*'));
		assertNull(AminoAcid.valueOf('1'));
		// The reader counts every record's letters as amino acids, DNA and RNA ones included.
		for (char c : (DNABase.getRegexes() + RNABase.getRegexes()).toCharArray())
			assertTrue(c == '\\' || AminoAcid.valueOf(c) != null, "" + c);
	}
}
