package com.calvetro.utils;

/**
 * Names and paths the pipeline tools share with the pipeline server.
 */
public class Constants {

	/**
	 * The server folder holding helper.sh, trackHelper.sh, execPaths.sh and fastqcFilter.py, put on
	 * the job's PATH (setting pipeline_base_path; bash expands it on the server).
	 */
	public static final String PIPELINE_BASE_PATH = PreferenceManager.getInstance().get("pipeline_base_path",
			"${HOME}/.pipeline-tools");

	/** The folder in the account's home holding hist.hist, track/ and log/. */
	public static final String MODULE_NAME = "pipelinestools";

	public static final String DEMO_MODE_FALSE = "false";
	public static final String DEMO_MODE_TRUE = "true";

	/** FastQC, as execPaths.sh names it. */
	public static final String PIPELINE_FASTQC_PATH = "${FASTQC_PATH}";
}
