package com.calvetro.javabiotoolkit.io;

import com.calvetro.javabiotoolkit.BioSequence;
import com.calvetro.javabiotoolkit.exceptions.FastaReaderNotParsedException;
import com.calvetro.javabiotoolkit.exceptions.FastaWriterIllegalWrapException;
import com.calvetro.javabiotoolkit.exceptions.FastaWriterMultipleSequenceException;
import com.calvetro.javabiotoolkit.exceptions.InvalidSequenceCharacterException;
import com.calvetro.javabiotoolkit.exceptions.SequenceTooLongException;
import com.calvetro.javabiotoolkit.text.LineSeparatorFormat;
import com.calvetro.javabiotoolkit.text.NewLineFileEnder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;

/**

 * A class to handle writing to FASTA sequence files.

 * <p>
 * 
 * This class has two modes:<br>

 * 1.	{@link #append(BioSequence, int, IProgressMonitor)} Appends new sequences to the end of the file. (recommended)<br>

 * 2.	{@link #replace(BioSequence, int, IProgressMonitor)} Replaces a sequence with the same description, or appends it if none exists.

 * <p>

 * A typical use looks like:

 * <pre>

 * <code>

 * 	FASTAWriter fw = new FASTAWriter(myFile, Charset.defaultCharset(), file line separator format, false);

 * 	monitorTarget = 1;

 * 	monitor.beginTask("Saving mcl results...", monitorTarget);

 * 	monitor.subTask("Writing sequences...");

 * 	for(Long geneID: mClMatrix.getGeneIDs()){

 * 		fw.append(mClMatrix.getBioSequence(geneID), 160, monitor); //Appends new sequences to the end of the file. (recommended)

 *		if(monitor.isCanceled()){

 * 			fw.getFastaReader().getFastaRecords().clear();

 * 			return Status.OK_STATUS;

 * 		}

 *	}

 * <br></code></pre>

 */

public class FASTAWriter {

	private static final int I_charBufferSize = 131072;

	private static final int I_byteBufferSize = 524288;

	private static final int I_maxWrap = 160;
	
	private File filePath;

	private Charset fileCharset;

	private LineSeparatorFormat fileLineSeparatorFormat;

	private FASTAReader far;

	/**

	 * Constructs a {@link FASTAWriter} and all necessary dependants.

	 * @param filePath the file to write to

	 * @param fileCharset the file's character set.

	 * @param fileLineSeparatorFormat the line separator format used in the file

	 * @param overwrite if true, an existing file is emptied; if false, its records are kept.

	 * @throws IOException

	 */

	public FASTAWriter(File filePath, Charset fileCharset, LineSeparatorFormat fileLineSeparatorFormat, boolean overwrite) throws IOException{

		this.filePath = filePath;

		this.fileCharset = fileCharset;

		this.fileLineSeparatorFormat = fileLineSeparatorFormat;

		if((overwrite==true)||(this.filePath.exists() == false)){

			new FileOutputStream(filePath).close();

		}

		this.far = new FASTAReader(this.filePath, this.fileCharset, this.fileLineSeparatorFormat, true);

	}

	/**

	 * Constructs a {@link FASTAWriter} from an already created {@link FASTAReader}.

	 * @param far the {@link FASTAReader} of the target file destination.

	 */

	public FASTAWriter(FASTAReader far){

		this.filePath = far.filePath();
		
		this.fileCharset = far.charset();
		
		this.fileLineSeparatorFormat = far.fileLineSeparatorFormat();
		
		// The reader is shared with the caller, and every write re-parses it, so the caller sees
		// the file's new records.
		this.far = far;

	}

	/**

	 * Appends new sequences to the end of the file. (recommended)

	 * @param bs {@link BioSequence}

	 * @param lineWrap the number of characters at which the sequence is wrapped at

	 * @param progressMonitor

	 * @throws IllegalArgumentException

	 * @throws FileNotFoundException

	 * @throws IOException

	 */

	public void append(BioSequence bs, int lineWrap, IProgressMonitor progressMonitor) throws IllegalArgumentException, FileNotFoundException, IOException, SequenceTooLongException, InvalidSequenceCharacterException {

		if(lineWrap < 1 || lineWrap > I_maxWrap)

			throw new IllegalArgumentException(lineWrap+" illegal wrap value. Must be in the range 1.."+I_maxWrap);

		// Runs before seeking to the end so the new record's '>' starts on its own line. append
		// writes no separator after the last base and relies on the next call to add one.
		NewLineFileEnder.ensureLastLineNewLine(filePath, fileCharset, fileLineSeparatorFormat);

		FileChannel outFC = new RandomAccessFile(filePath,"rw").getChannel();

		FileLock outLock = null;

		try{

			progressMonitor.subTask("Appending sequence to file...");

			// A "rw" channel starts at byte 0, so it must be moved to the end before anything is
			// written.
			outFC.position(outFC.size());//Move to the end

			// tryLock returns null instead of waiting when another process holds a lock. In that
			// case nothing is written, an IOException tells the caller so and the reader is still
			// re-parsed.
			outLock = outFC.tryLock();

			if(outLock!=null){

				// The chunk size times one plus the separator's length leaves room for the
				// separators added among a chunk's characters, up to one before every base at wrap 1.
				// In the first chunk, wrap 72 with a two-character separator adds 1821 × 2 = 3642.
				CharBuffer cBuffer = CharBuffer.allocate(I_charBufferSize*(1+fileLineSeparatorFormat.lineSeparator().length()));

				outFC.write(ByteBuffer.wrap(">".getBytes(fileCharset)));

				//Description

				for(int i = 0; i < bs.getDescription().length(); i+=I_charBufferSize){

					for(int j = 0; j < I_charBufferSize && i + j < bs.getDescription().length(); j++){

						cBuffer.put(bs.getDescription().charAt(i+j));

					}

					cBuffer.flip();

					outFC.write(fileCharset.encode(cBuffer));

					progressMonitor.worked(cBuffer.limit());

					cBuffer.clear();

				}

				// Cancellation is only checked between whole parts, so a cancel leaves the header
				// already written. The finally block still closes the channel and re-parses.
				if(progressMonitor.isCanceled()){

					throw new OperationCanceledException();

				}

				//Sequence

				for(int i = 0; i < bs.getLength(); i+=I_charBufferSize){

					for(int j = 0; j < I_charBufferSize && i + j < bs.getLength(); j++){

						// A separator goes before every lineWrap-th base, including index 0, so
						// the first one also ends the header line. With wrap 72 and 150 bases, the
						// lines hold 72, 72 and 6 bases.
						if(((i+j) % lineWrap) == 0){

							cBuffer.put(fileLineSeparatorFormat.lineSeparator());

						}

						cBuffer.put(bs.get(i+j).getUpperCaseChar());

					}

					cBuffer.flip();

					outFC.write(fileCharset.encode(cBuffer));

					progressMonitor.worked(cBuffer.limit());

					cBuffer.clear();

				}

				if(progressMonitor.isCanceled()){

					throw new OperationCanceledException();

				}

			}else{

				throw new IOException(filePath+" is locked by another process: the sequence was not written");

			}

		}finally{

			if(outLock!=null){

				outLock.release();

			}

			outFC.close();

			// Re-parsing refreshes the record offsets that replace() uses to find records by byte
			// position.
			far.parse(true, progressMonitor);

		}

	}

	/**

	 * Appends new sequences to the end of the file. (recommended)

	 * <p>

	 * Wraps at 72 characters by default.

	 * @param bs {@link BioSequence}

	 * @param progressMonitor

	 * @throws FastaWriterIllegalWrapException

	 * @throws FileNotFoundException

	 * @throws IOException

	 */

	public void append(BioSequence bs, IProgressMonitor progressMonitor) throws FastaWriterIllegalWrapException, FileNotFoundException, IOException, SequenceTooLongException, InvalidSequenceCharacterException {

		this.append(bs, 72, progressMonitor);

	}

	/**

	 * Replaces the sequence with the same description if exactly one exists, or appends the sequence if none exists.

	 * @param bs {@link BioSequence}

	 * @param lineWrap the number of characters at which the sequence is wrapped at

	 * @param progressMonitor

	 * @throws IllegalArgumentException

	 * @throws FastaWriterMultipleSequenceException if more than one sequence has the same description

	 * @throws FileNotFoundException

	 * @throws IOException

	 */

	public void replace(BioSequence bs, int lineWrap, IProgressMonitor progressMonitor) throws IllegalArgumentException, FastaReaderNotParsedException, FileNotFoundException, IOException, FastaWriterMultipleSequenceException, SequenceTooLongException, InvalidSequenceCharacterException {

		if(lineWrap < 1 || lineWrap > I_maxWrap)

			throw new IllegalArgumentException(lineWrap+" illegal wrap value. Must be in the range 1.."+I_maxWrap);

		progressMonitor.subTask("Locating sequence...");

		if(far.findRecords(bs.getDescription()).size()==0){

			//If the sequence does not exist, quietly append it

			this.append(bs, lineWrap, progressMonitor);

		}else if(far.findRecords(bs.getDescription()).size()>1){

			//More than one copy

			throw new FastaWriterMultipleSequenceException("\"" + bs.getDescription() + "\" has " + far.findRecords(bs.getDescription()).size() + " copies in the destination file");

		}else{

			FileChannel originalFC = null;

			FileLock originalLock = null;

			FileChannel tempFC = null;

			FileLock tempLock = null;

			try{

				FASTAReader.FASTAFileRecord oldRecord = far.findRecords(bs.getDescription()).get(0);

				// The reader's records may be sorted by description, so the next record is taken
				// from a copy in file order.
				List<FASTAReader.FASTAFileRecord> fileOrder = new ArrayList<FASTAReader.FASTAFileRecord>(far.getFastaRecords());

				fileOrder.sort(Comparator.comparingLong(FASTAReader.FASTAFileRecord::offset));

				int oldRecordIndex = fileOrder.indexOf(oldRecord);

				// Offsets are byte positions from the reader's last parse. The old record runs
				// from its own offset to the next record's offset in the file, or to the end of
				// the file when it is the last record.
				long oldRecordStartByte = oldRecord.offset();

				long oldRecordEndByte = filePath.length();

				//If there are sequences after this sequence

				if(oldRecordIndex < fileOrder.size()-1){

					oldRecordEndByte = fileOrder.get(oldRecordIndex + 1).offset();

				}

				File tempFilePath = File.createTempFile("time.", null);
				originalFC = new RandomAccessFile(filePath,"rw").getChannel();
				tempFC = new RandomAccessFile(tempFilePath,"rw").getChannel();

				//Transfer all before this sequence to the temp file

				progressMonitor.subTask("Writing temporary file...");

				// Both locks are tried before any copy. If either is null, neither file changes,
				// the reader is not re-parsed and an IOException tells the caller so.
				tempLock = tempFC.tryLock();

				originalLock = originalFC.tryLock();

				//Nothing is written unless both files could be locked

				if(tempLock!=null&&originalLock!=null){

					//Copy all before the matching sequence

					originalFC.transferTo(0, oldRecordStartByte, tempFC);

					progressMonitor.worked((int)oldRecordStartByte);

					//Add sequence to the temp file

					progressMonitor.subTask("Adding sequence...");

					tempFC.position(tempFC.size());

					CharBuffer cBuffer = CharBuffer.allocate(I_charBufferSize*(1+fileLineSeparatorFormat.lineSeparator().length()));

					tempFC.write(ByteBuffer.wrap(">".getBytes(fileCharset)));

					progressMonitor.worked(1);//Increase the progress by one because we just wrote an extra char

					//Description

					for(int i = 0; i < bs.getDescription().length(); i+=I_charBufferSize){

						for(int j = 0; j < I_charBufferSize && i + j < bs.getDescription().length(); j++){

							cBuffer.put(bs.getDescription().charAt(i+j));

						}

						cBuffer.flip();

						tempFC.write(fileCharset.encode(cBuffer));

						progressMonitor.worked(cBuffer.limit());

						cBuffer.clear();

					}

					//Sequence

					for(int i = 0; i < bs.getLength(); i+=I_charBufferSize){

						for(int j = 0; j < I_charBufferSize && i + j < bs.getLength(); j++){

							if(((i+j) % lineWrap) == 0){

								cBuffer.put(fileLineSeparatorFormat.lineSeparator());

							}

							cBuffer.put(bs.get(i+j).getUpperCaseChar());

						}

						cBuffer.flip();

						tempFC.write(fileCharset.encode(cBuffer));

						progressMonitor.worked(cBuffer.limit());

						cBuffer.clear();

					}

					//Line-ender

					tempFC.write(fileCharset.encode(fileLineSeparatorFormat.lineSeparator()));

					// Unlike append, the replacement ends with a separator because the records
					// copied after it must start on a new line.
					progressMonitor.worked(fileLineSeparatorFormat.lineSeparator().length());

					tempLock.release();

					//Copy everything else from the original to the temp file

					progressMonitor.subTask("Adding remaining sequences...");

					// The count may exceed the bytes left after oldRecordEndByte; transferTo stops
					// at the end of the file.
					originalFC.transferTo(oldRecordEndByte, originalFC.size(), tempFC);

					progressMonitor.worked((int)(originalFC.size() - oldRecordEndByte));

					//Delete the old file contents

					originalFC.truncate(0); //Truncate original file

					//Copy tempFilePath contents back to the original file

					progressMonitor.subTask("Rebuilding file...");

					// The temp file already holds the complete new content before the original is
					// truncated. transferTo never moves the source channel's position, so the
					// original's position is still 0 and the copy-back writes from byte 0.
					tempFC.transferTo(0, tempFC.size(), originalFC);//Copy temp file back to the original

					progressMonitor.worked((int)tempFC.size());

					originalLock.release();

					tempLock.release();

					tempFilePath.delete();//Delete the temp file

					far.parse(true, progressMonitor);

				}else{

					throw new IOException(filePath+" is locked by another process: the sequence was not written");

				}

			}finally{

				originalFC.close();

				tempFC.close();

			}

		}

	}

	/**

	 * Replaces the sequence with the same description if exactly one exists, or appends the sequence if none exists.

	 * <p>

	 * Wraps at 72 characters by default

	 * @param bs {@link BioSequence}

	 * @param progressMonitor

	 * @throws FastaWriterIllegalWrapException

	 * @throws FileNotFoundException

	 * @throws IOException

	 */

	public void replace(BioSequence bs, IProgressMonitor progressMonitor) throws FastaWriterIllegalWrapException, FastaReaderNotParsedException, FileNotFoundException, IOException, FastaWriterMultipleSequenceException, SequenceTooLongException, InvalidSequenceCharacterException {

		this.replace(bs, 72, progressMonitor);

	}

	/**

	 * Gets the {@link FASTAReader} used by this object.

	 * @return the {@link FASTAReader} used by this object.

	 */

	public FASTAReader getFastaReader(){

		return far;

	}

}
