package com.calvetro.javabiotoolkit.utils;

import com.calvetro.javabiotoolkit.io.FASTAReader.FASTAFileRecord;
import java.util.Comparator;

/**

 * Orders FASTA records by their descriptions in natural order: runs of digits compare as

 * numbers, so "seq2" comes before "seq10"; other characters compare one by one.

 * <p>

 * Descriptions that differ only in the leading zeros of their numbers ("seq02", "seq2") are

 * ordered as plain strings, so the order is total and equal means equal descriptions.

 */

public class FASTAFileRecordNaturalOrderComparator implements Comparator<FASTAFileRecord> {

	@Override
	public int compare(FASTAFileRecord fr1, FASTAFileRecord fr2) {

		String s1 = description(fr1), s2 = description(fr2);

		int i = 0, j = 0;

		while (i < s1.length() && j < s2.length()) {

			if (isDigit(s1.charAt(i)) && isDigit(s2.charAt(j))) {

				// Compare the two numbers without their leading zeros: the longer is larger, and
				// numbers of one length compare digit by digit.
				int end1 = i, end2 = j;

				while (end1 < s1.length() && isDigit(s1.charAt(end1)))

					end1++;

				while (end2 < s2.length() && isDigit(s2.charAt(end2)))

					end2++;

				while (i < end1 - 1 && s1.charAt(i) == '0')

					i++;

				while (j < end2 - 1 && s2.charAt(j) == '0')

					j++;

				if (end1 - i != end2 - j)

					return end1 - i < end2 - j ? -1 : 1;

				int c = s1.substring(i, end1).compareTo(s2.substring(j, end2));

				if (c != 0)

					return c;

				i = end1;

				j = end2;

			} else {

				if (s1.charAt(i) != s2.charAt(j))

					return Character.compare(s1.charAt(i), s2.charAt(j));

				i++;

				j++;

			}

		}

		// The description with text left over is the larger.
		if (i < s1.length() || j < s2.length())

			return i < s1.length() ? 1 : -1;

		return s1.compareTo(s2);

	}

	private static boolean isDigit(char c) {

		return c >= '0' && c <= '9';

	}

	private static String description(FASTAFileRecord fr) {

		// getDescriptionSB loads and caches the description, or answers null if it cannot be read.
		StringBuilder sb = fr.getDescriptionSB();

		return sb == null ? "" : sb.toString();

	}

}
