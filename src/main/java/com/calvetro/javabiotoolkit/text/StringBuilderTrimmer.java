package com.calvetro.javabiotoolkit.text;

/**

 * Trims line breaks off text held in a {@link StringBuilder}.

 */

public class StringBuilderTrimmer {

	/**

	 * Removes, in place, the line breaks at the end of the text: '\n', '\r' and the characters

	 * of the given format's separator.

	 * @param sb the text to trim.

	 * @param lineSeparatorFormat the line separator of the text's file.

	 */

	public static void trim(StringBuilder sb, LineSeparatorFormat lineSeparatorFormat) {

		String breaks = "\r\n" + lineSeparatorFormat.lineSeparator();

		while (sb.length() > 0 && breaks.indexOf(sb.charAt(sb.length() - 1)) >= 0)

			sb.deleteCharAt(sb.length() - 1);

	}

}
