package com.calvetro.javabiotoolkit.example;

import com.calvetro.javabiotoolkit.BioSequence;
import com.calvetro.javabiotoolkit.DNASequence;
import com.calvetro.javabiotoolkit.NucleotideSequenceDirectionality;
import com.calvetro.javabiotoolkit.RNASequence;
import com.calvetro.javabiotoolkit.io.FASTAReader;
import com.calvetro.javabiotoolkit.io.FASTAWriter;
import java.io.File;
import java.nio.charset.Charset;
import org.eclipse.core.runtime.NullProgressMonitor;

/**

 * Example use of the FASTA library: indexes a FASTA file, prints each record's description,

 * length and type, then appends a DNA record to the file and finds it with a new parse.

 * <p>

 * Usage: FastaExample FILE (a UTF-8 FASTA file; it is changed by the append).

 */

public class FastaExample {

	public static void main(String[] args) throws Exception {

		if (args.length != 1) {

			System.err.println("Usage: FastaExample FILE");

			System.exit(2);

		}

		File file = new File(args[0]);

		Charset utf8 = Charset.forName("UTF-8");

		FASTAReader reader = new FASTAReader(file, utf8);

		long invalid = reader.parse();

		System.out.println(reader.getFastaRecords().size() + " records, " + invalid + " invalid characters");

		for (int i = 0; i < reader.getFastaRecords().size(); i++) {

			BioSequence bs = reader.getSequence(i);

			String type = bs instanceof DNASequence ? "DNA" : bs instanceof RNASequence ? "RNA" : "protein";

			System.out.println("  " + bs.getDescription() + "\t" + bs.getLength() + "\t" + type);

		}

		String description = "appended by FastaExample";

		new FASTAWriter(reader).append(new DNASequence(description, NucleotideSequenceDirectionality.C5_C3,
				"ATGGCGTACGTTAGCCGATAGGCTTACGATCGATCGGATCCATGCAAGCTTGCATGCCTGCAGGTCGACTCTAGAGGATCCCCGGGTAC"), 60, new NullProgressMonitor());

		FASTAReader again = new FASTAReader(file, utf8);

		again.parse();

		for (FASTAReader.FASTAFileRecord record : again.findRecords(description))

			System.out.println("appended, found by a new parse: record " + again.getFastaRecords().indexOf(record)
					+ ", " + record.length() + " bases, at byte " + record.offset());

	}

}
