package com.calvetro.javabiotoolkit.text;

/**

 * The line separators a text file may use.

 */

public enum LineSeparatorFormat {

	/** The separator of the system this program runs on */

	SYSTEM_DEFAULT(System.lineSeparator()),

	/** Unix and macOS: LF */

	UNIX("\n"),

	/** Windows: CR LF */

	WINDOWS("\r\n"),

	/** Classic Mac OS: CR */

	MAC_OS_9("\r");

	private String lineSeparator;

	LineSeparatorFormat(String lineSeparator) {

		this.lineSeparator = lineSeparator;

	}

	/**

	 * @return the characters that end a line in this format.

	 */

	public String lineSeparator() {

		return lineSeparator;

	}

}
