/*
 * Exercises FASTAReader on small files written into a temporary folder. parse builds the record
 * index, and the later calls read from it: typed getters, setPosition with the next readers, the
 * find and match searches, and the file-type guesses. Every test parses before it reads. Cases
 * cover byte offsets, the sort methods, a UTF-8 character split by the read buffer, a header with
 * no sequence and a parse cancelled through the monitor.
 */
package com.calvetro.javabiotoolkit.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvetro.javabiotoolkit.AminoAcid;
import com.calvetro.javabiotoolkit.DNABase;
import com.calvetro.javabiotoolkit.DNASequence;
import com.calvetro.javabiotoolkit.ProteinSequence;
import com.calvetro.javabiotoolkit.RNABase;
import com.calvetro.javabiotoolkit.RNASequence;
import com.calvetro.javabiotoolkit.io.FASTAReader.FASTAFileRecord;
import com.calvetro.javabiotoolkit.text.LineSeparatorFormat;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FASTAReaderTest {

	/**
	 * Three records: ten DNA letters over two lines ending in N, eight RNA letters, and six
	 * protein letters ending in the stop sign.
	 */
	static final String MIXED = ">dna one\nACGTAC\nGTNN\n>rna two\nACGUACGU\n>protein three\nMKVLW*\n";

	@TempDir
	Path dir;

	File write(String name, String text) throws Exception {
		File f = dir.resolve(name).toFile();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	FASTAReader parsed(File f) throws Exception {
		FASTAReader far = new FASTAReader(f, StandardCharsets.UTF_8, LineSeparatorFormat.UNIX, true);
		far.parse();
		return far;
	}

	static List<String> descriptions(List<FASTAFileRecord> records) {
		List<String> d = new ArrayList<String>();
		for (FASTAFileRecord r : records)
			d.add(r.getDescriptionSB().toString());
		return d;
	}

	@Test
	void parseIndexesRecordsAndCountsInvalidCharacters() throws Exception {
		// The junk line is skipped and the blank line does not end record a. Its header starts at
		// byte 5, after "junk\n", and its sequence at 8, after ">a\n". Its length of 3 counts A, C
		// and G only, leaving out the space and the digit.
		FASTAReader far = new FASTAReader(write("m.fa", "junk\n>a\nAC 1G\n\n>b\nMK\n"), StandardCharsets.UTF_8);
		assertEquals(2, far.parse());
		List<FASTAFileRecord> recs = far.getFastaRecords();
		assertEquals(Arrays.asList("a", "b"), descriptions(recs));
		assertEquals(3, recs.get(0).length());
		assertEquals(5, recs.get(0).offset());
		assertEquals(8, recs.get(0).sequenceOffset());
		assertEquals(2, recs.get(1).length());
	}

	@Test
	void readsRecordsByIndexAndInOrderAsDnaRnaOrProtein() throws Exception {
		FASTAReader far = parsed(write("m.fa", MIXED));
		assertTrue(far.getSequence(0) instanceof DNASequence);
		assertTrue(far.getSequence(1) instanceof RNASequence);
		assertTrue(far.getSequence(2) instanceof ProteinSequence);
		assertEquals("rna two", far.getSequence(1).getDescription());
		DNASequence dna = far.getDnaSequence(0);
		assertEquals(10, dna.getLength());
		assertEquals(DNABase.N, dna.get(9));
		assertEquals(RNABase.U, far.getRnaSequence(1).get(3));
		// Record 1, the RNA one, read as protein still yields its 8 letters; the next call moves
		// on to record 2, and after the last record null comes back.
		far.setPosition(1);
		assertEquals(8, far.nextProteinSequence().getLength());
		ProteinSequence p = far.nextProteinSequence();
		assertEquals(AminoAcid.$, p.get(5));
		assertNull(far.nextProteinSequence());
	}

	@Test
	void findsRecordsExactSortedAndByRegex() throws Exception {
		FASTAReader far = parsed(write("f.fa", ">gene B\nAC\n>gene a\nGT\n>Gene A\nTT\n>gene a\nCC\n"));
		// Exact search is case sensitive: only the two "gene a" records match.
		assertEquals(2, far.findRecords("gene a").size());
		// With these flags "Gene A" matches as well, making three.
		assertEquals(3, far.findRecords("GENE A", true, false).size());
		List<FASTAFileRecord> sorted = far.findSortedRecords("gene a", false, true);
		assertEquals(2, sorted.size());
		// A sorted search leaves getFastaRecords in file order.
		assertEquals(Arrays.asList("gene B", "gene a", "Gene A", "gene a"), descriptions(far.getFastaRecords()));
		// The pattern must match a whole description: "gene [aB]" hits "gene B" and both "gene a"
		// but not "Gene A", and "gene" alone matches nothing.
		assertEquals(3, far.matchRecords("gene [aB]").size());
		assertEquals(0, far.matchRecords("gene").size());
	}

	@Test
	void guessesDnaRnaAndProteinFiles() throws Exception {
		FASTAReader dna = parsed(write("d.fa", ">d\nACGTTGCANACGT\n"));
		FASTAReader rna = parsed(write("r.fa", ">r\nACGUUGCAACGU\n"));
		FASTAReader protein = parsed(write("p.fa", ">p\nMKVLWEEPQRST\n"));
		assertTrue(dna.isDnaFile());
		assertFalse(dna.isRnaFile());
		assertTrue(rna.isRnaFile());
		assertFalse(rna.isDnaFile());
		assertTrue(protein.isProteinFile());
		assertFalse(protein.isDnaFile());
		assertFalse(protein.isRnaFile());
	}

	@Test
	void sortedParseOrdersDescriptionsNaturally() throws Exception {
		FASTAReader far = new FASTAReader(write("n.fa", ">seq10\nA\n>seq2\nA\n>seq1\nA\n>seq02\nA\n>Seq3\nA\n"), StandardCharsets.UTF_8);
		far.setSortMethod(FASTAReader.SORT_NATURAL);
		far.parse();
		// Upper-case "Seq3" sorts first; digit runs compare by value, so seq2 precedes seq10, and
		// seq02 sits just before seq2.
		assertEquals(Arrays.asList("Seq3", "seq1", "seq02", "seq2", "seq10"), descriptions(far.getFastaRecords()));
	}

	@Test
	void utf8CharacterSplitByTheReadBufferKeepsOffsets() throws Exception {
		// 'é' is two bytes; the second record's description straddles the 512 KiB read buffer.
		StringBuilder sb = new StringBuilder(">a\n");
		while (sb.length() < 524288 - 3)
			sb.append("ACGTACGTACGTACGTACGTACGTACGTACGTACGTACGTACGTACGTACGTACGTACGTACG\n");
		// Everything before is ASCII, so 524285 characters are 524285 bytes. The newline lands at
		// byte 524285, the ">" at 524286, and the two bytes of "é" at 524287 and 524288, on either
		// side of the 524288-byte mark.
		sb.setLength(524288 - 3);
		sb.append("\n>é\nACGT\n");
		Charset utf8 = Charset.forName("UTF-8");
		FASTAReader far = new FASTAReader(write("u.fa", sb.toString()), utf8, LineSeparatorFormat.UNIX, true);
		far.parse();
		assertEquals(1, far.findRecords("é").size());
		assertEquals(4, far.getDnaSequence(1).getLength());
	}

	@Test
	void smallFileOfAmbiguousAminoAcidsIsProtein() throws Exception {
		assertTrue(parsed(write("bzj.fa", ">p\nBZJJZB\n")).isProteinFile());
	}

	@Test
	void headerOnLastLineGetsItsOwnSequenceOffset() throws Exception {
		FASTAReader far = parsed(write("h.fa", ">b\nACGT\n>a\n"));
		// Record a starts at byte 8 and has nothing after its header line.
		assertTrue(far.getFastaRecords().get(1).sequenceOffset() >= far.getFastaRecords().get(1).offset());
		// Re-sorting by sequence offset after a sorted search must give file order back.
		far.findSortedRecords("a", false, true);
		assertEquals(Arrays.asList("b", "a"), descriptions(far.getFastaRecords()));
	}

	@Test
	void parseAfterACancelledParseKeepsNoRecordsOfIt() throws Exception {
		FASTAReader far = new FASTAReader(write("c.fa", ">a\nAC\n>b\nGT\n"), StandardCharsets.UTF_8);
		NullProgressMonitor cancelled = new NullProgressMonitor();
		cancelled.setCanceled(true);
		// The first parse is cancelled at once; the next full parse must list a and b once each,
		// keeping nothing from the aborted run.
		assertThrows(OperationCanceledException.class, () -> far.parse(false, cancelled));
		far.parse();
		assertEquals(Arrays.asList("a", "b"), descriptions(far.getFastaRecords()));
		// A cancelled forced parse of a parsed file leaves it to be parsed again, not half read.
		assertThrows(OperationCanceledException.class, () -> far.parse(true, cancelled));
		far.parse();
		assertEquals(Arrays.asList("a", "b"), descriptions(far.getFastaRecords()));
	}

	@Test
	void sortedRecordsStillGuessTheFileType() throws Exception {
		FASTAReader far = new FASTAReader(write("s.fa", ">b\nACGTACGT\n>a\nACGTAC\n>c\nACGT\n"), StandardCharsets.UTF_8);
		far.setSortMethod(FASTAReader.SORT_REGULAR);
		far.parse();
		// Asked 20 times in a row on a sorted index, the guess must not change.
		for (int i = 0; i < 20; i++)
			assertTrue(far.isDnaFile());
		FASTAReader searched = parsed(write("u.fa", ">b\nMKVLWEEPQ\n>a\nMKVLW\n"));
		searched.findSortedRecords("a", false, false);
		for (int i = 0; i < 20; i++)
			assertTrue(searched.isProteinFile());
	}
}
