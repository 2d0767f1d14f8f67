package com.calvetro.javabiotoolkit.text;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;

/**

 * Makes sure a text file's last line ends with a line break.

 */

public class NewLineFileEnder {

	/**

	 * Appends the format's line separator to the file unless the file is empty or already ends

	 * with '\n' or '\r'.

	 * @param file the file to end.

	 * @param fileCharset the file's character set.

	 * @param lineSeparatorFormat the line separator to append.

	 * @throws IOException

	 */

	public static void ensureLastLineNewLine(File file, Charset fileCharset, LineSeparatorFormat lineSeparatorFormat) throws IOException {

		FileChannel fc = new RandomAccessFile(file, "rw").getChannel();

		try {

			for (String lineBreak : new String[] { "\n", "\r" }) {

				ByteBuffer encoded = fileCharset.newEncoder().encode(CharBuffer.wrap(lineBreak));

				ByteBuffer last = ByteBuffer.allocate(encoded.remaining());

				if (fc.size() < last.capacity())

					return;

				fc.read(last, fc.size() - last.capacity());

				last.flip();

				if (last.equals(encoded))

					return;

			}

			fc.write(fileCharset.encode(lineSeparatorFormat.lineSeparator()), fc.size());

		} finally {

			fc.close();

		}

	}

}
