package com.calvetro.pipelinestools.utils;

/**
 * Helpers for the paths put into the generated bash.
 */
public class PipelineUtils {

	/**
	 * A path goes into the script inside double quotes, where bash does not expand "~": a leading
	 * "~" (the account's home) becomes "${HOME}". "~/data/a.fq" gives "${HOME}/data/a.fq".
	 */
	public static String sanitizeFilePathWithTelda(String path) {
		if (path.equals("~") || path.startsWith("~/"))
			return "${HOME}" + path.substring(1);
		return path;
	}
}
