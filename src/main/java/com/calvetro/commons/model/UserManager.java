package com.calvetro.commons.model;

import com.calvetro.utils.Constants;
import com.calvetro.utils.PreferenceManager;

import java.io.File;

/**
 * The user's folders.
 */
public class UserManager {

	/**
	 * @return this machine's copy of the server account's module folder (hist.hist), created when
	 *         missing: ~/.calvetro/&lt;ssh_user&gt;/&lt;module&gt;
	 */
	public static File getModuleFolder() {
		return folder(new File(new File(System.getProperty("user.home"), ".calvetro"),
				PreferenceManager.getInstance().get("ssh_user", "")), Constants.MODULE_NAME);
	}

	/** @return the local folder of the submissions' track files, created when missing */
	public static File getTrackFolder() {
		return folder(getModuleFolder(), "track");
	}

	/** @return the local folder of the submissions' logs, created when missing */
	public static File getLogFolder() {
		return folder(getModuleFolder(), "log");
	}

	private static File folder(File parent, String name) {
		File folder = new File(parent, name);
		folder.mkdirs();
		return folder;
	}

	/**
	 * @return the server's temporary folder, ending in "/"
	 */
	public static String getRemoteTmpFolder() {
		return "/tmp/";
	}
}
