package com.calvetro.commons.model;

/**
 * The user's folders.
 */
public class UserManager {

	/**
	 * @return the server's temporary folder, ending in "/"
	 */
	public static String getRemoteTmpFolder() {
		return "/tmp/";
	}
}
