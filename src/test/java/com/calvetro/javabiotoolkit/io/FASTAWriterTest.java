/*
 * Drives FASTAWriter on a temporary file. append adds a record with its sequence wrapped to a
 * given width, and replace rewrites the record whose description matches. The writer holds a
 * FASTAReader whose index is refreshed after writing. Cases check the exact text written, the
 * refusal of a zero width and the work reported to the monitor. Overwrite mode, replacement
 * through a sorted reader and failure on a file another process has locked are covered too.
 */
package com.calvetro.javabiotoolkit.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.calvetro.javabiotoolkit.DNASequence;
import com.calvetro.javabiotoolkit.NucleotideSequenceDirectionality;
import com.calvetro.javabiotoolkit.PeptideSequenceDirectionality;
import com.calvetro.javabiotoolkit.ProteinSequence;
import com.calvetro.javabiotoolkit.text.LineSeparatorFormat;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FASTAWriterTest {

	@TempDir
	Path dir;

	File file(String text) throws Exception {
		File f = dir.resolve("w.fa").toFile();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	static FASTAWriter writer(File f) throws Exception {
		return new FASTAWriter(f, StandardCharsets.UTF_8, LineSeparatorFormat.UNIX, false);
	}

	static DNASequence dna(String description, String bases) throws Exception {
		return new DNASequence(description, NucleotideSequenceDirectionality.C5_C3, bases);
	}

	@Test
	void appendsAndReplacesRecordsWithLineWrapping() throws Exception {
		// The file ends without a newline, so the appended record must begin with one. The
		// lower-case bases come out upper case, 4 per line as ACGT, ACGT, AC, and MKV* at width 3
		// leaves "*" on its own line.
		File f = file(">a\nACGT");
		FASTAWriter fw = writer(f);
		fw.append(dna("b", "acgtacgtac"), 4, new NullProgressMonitor());
		fw.append(new ProteinSequence("c", PeptideSequenceDirectionality.N_C, "MKV*"), 3, new NullProgressMonitor());
		assertEquals(">a\nACGT\n>b\nACGT\nACGT\nAC\n>c\nMKV\n*", read(f));
		// GGGCCC at width 5 becomes GGGCC then C, and record c after it is kept as it was.
		fw.replace(dna("b", "GGGCCC"), 5, new NullProgressMonitor());
		assertEquals(">a\nACGT\n>b\nGGGCC\nC\n>c\nMKV\n*", read(f));
		// The writer re-parses its reader, which then sees the new record.
		assertEquals(6, fw.getFastaReader().getDnaSequence(fw.getFastaReader().getFastaRecords().indexOf(
				fw.getFastaReader().findRecords("b").get(0))).getLength());
		// A second record named b makes the description ambiguous, so the replace below throws.
		fw.append(dna("b", "A"), new NullProgressMonitor());
		assertThrows(com.calvetro.javabiotoolkit.exceptions.FastaWriterMultipleSequenceException.class,
				() -> fw.replace(dna("b", "T"), new NullProgressMonitor()));
	}

	@Test
	void zeroLineWrapIsRefusedBeforeWriting() throws Exception {
		File f = file(">a\nACGT\n");
		FASTAWriter fw = writer(f);
		// Width 0 is rejected by both calls, even with the reader parsed in between, and the file
		// stays byte for byte as it was.
		assertThrows(IllegalArgumentException.class, () -> fw.append(dna("b", "ACGT"), 0, new NullProgressMonitor()));
		fw.getFastaReader().parse();
		assertThrows(IllegalArgumentException.class, () -> fw.replace(dna("a", "ACGT"), 0, new NullProgressMonitor()));
		assertEquals(">a\nACGT\n", read(f));
	}

	@Test
	void appendReportsTheWorkOfWhatItWrites() throws Exception {
		File f = file("");
		final int[] appended = { 0 };
		NullProgressMonitor monitor = new NullProgressMonitor() {
			// Set on each subTask call, so only work reported while an "Appending" subtask is
			// current gets summed.
			boolean appending;

			@Override
			public void subTask(String name) {
				appending = name.startsWith("Appending");
			}

			@Override
			public void worked(int work) {
				if (appending)
					appended[0] += work;
			}
		};
		writer(f).append(dna("new", "ACGTACGT"), 4, monitor);
		// "new", then "\nACGT\nACGT": the description and sequence characters written.
		assertEquals(3 + 10, appended[0]);
	}

	@Test
	void overwriteEmptiesAnExistingFile() throws Exception {
		File f = file(">a\nACGT\n");
		// With overwrite true the old record is gone and no leading newline is written.
		new FASTAWriter(f, StandardCharsets.UTF_8, LineSeparatorFormat.UNIX, true).append(dna("b", "GG"), 4, new NullProgressMonitor());
		assertEquals(">b\nGG", read(f));
	}

	@Test
	void replaceInASortedReaderKeepsTheOtherRecords() throws Exception {
		File f = file(">b\nAAAA\n>a\nCCCC\n>c\nGGGG\n");
		FASTAReader far = new FASTAReader(f, StandardCharsets.UTF_8, LineSeparatorFormat.UNIX, true);
		far.setSortMethod(FASTAReader.SORT_REGULAR);
		far.parse();
		// The reader's index is sorted a, b, c, yet b is rewritten in its place in the file and a
		// and c are left intact.
		new FASTAWriter(far).replace(dna("b", "TT"), 4, new NullProgressMonitor());
		assertEquals(">b\nTT\n>a\nCCCC\n>c\nGGGG\n", read(f));
	}

	/** Holds a lock on the file named by args[0] until its input ends, as another process. */
	public static void main(String[] args) throws Exception {
		// FileChannel.lock takes an exclusive lock, which needs a channel opened for writing; the
		// lock lasts until the try block closes the channel.
		try (FileChannel fc = FileChannel.open(Paths.get(args[0]), StandardOpenOption.WRITE)) {
			fc.lock();
			// Tells the parent the lock is held; System.in.read then blocks until the parent's
			// stream closes or the process is destroyed.
			System.out.println("locked");
			System.in.read();
		}
	}

	@Test
	void writingAFileLockedByAnotherProcessFails() throws Exception {
		File f = file(">a\nACGT\n");
		FASTAWriter fw = writer(f);
		// Starts a second JVM from the same java.home and class path, running main above on the
		// file's path.
		Process locker = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), FASTAWriterTest.class.getName(), f.getPath()).start();
		try {
			// Reading this line waits until the child holds the lock, so the writes below never
			// run before it.
			assertEquals("locked", new BufferedReader(new InputStreamReader(locker.getInputStream())).readLine());
			assertThrows(IOException.class, () -> fw.append(dna("b", "GG"), 4, new NullProgressMonitor()));
			assertThrows(IOException.class, () -> fw.replace(dna("a", "GG"), 4, new NullProgressMonitor()));
			assertEquals(">a\nACGT\n", read(f));
		} finally {
			// Done in finally so the child and its lock go away even when an assertion fails.
			locker.destroy();
		}
	}
}
