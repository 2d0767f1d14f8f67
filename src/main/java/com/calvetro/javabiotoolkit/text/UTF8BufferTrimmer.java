package com.calvetro.javabiotoolkit.text;

import java.nio.ByteBuffer;

/**

 * Keeps a UTF-8 buffer that was filled from a file from ending inside a multi-byte character.

 */

public class UTF8BufferTrimmer {

	/**

	 * Finds the bytes at the end of the buffer (between its position and limit) that begin a

	 * UTF-8 character without completing it, and pulls the buffer's limit back before them, so

	 * decoding the buffer never splits a character. The caller reads those bytes again with the

	 * next buffer.

	 * @param bBuffer a flipped buffer of UTF-8 bytes.

	 * @return the number of bytes removed from the end (0 to 3).

	 */

	public static int endTrimUTF8Characters(ByteBuffer bBuffer) {

		int limit = bBuffer.limit();

		// Walk back over at most 3 continuation bytes (10xxxxxx) to the byte that starts the last
		// character.
		for (int i = limit - 1; i >= bBuffer.position() && i >= limit - 4; i--) {

			int b = bBuffer.get(i) & 0xFF;

			if ((b & 0xC0) == 0x80)

				continue;

			int length = (b & 0x80) == 0 ? 1 : (b & 0xE0) == 0xC0 ? 2 : (b & 0xF0) == 0xE0 ? 3 : (b & 0xF8) == 0xF0 ? 4 : 1;

			if (limit - i >= length)

				return 0;

			bBuffer.limit(i);

			return limit - i;

		}

		return 0;

	}

}
