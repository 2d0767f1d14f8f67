package com.calvetro.pipelinestools.workflow;

import com.calvetro.pipelinestools.workflow.variables.JobVariable;

/**
 * The bash text that records a submission and its progress on the server. Each method returns
 * text its caller splices into the generated script; the functions it calls are defined in the
 * server's trackHelper.sh.
 *
 * <p>
 * Files, under the account's home, in the module folder (Constants.MODULE_NAME):
 * <ul>
 * <li>{@code hist.hist}: one line per submission,
 * {@code date;name;scriptFile;scriptFolder;type;software[;taskId]}; date is the submission time in
 * seconds since 1970, type "j" for a job and "w" for a workflow.</li>
 * <li>{@code track/<name>_<date>.track}: the submission's track file.</li>
 * <li>{@code log/<name>_<date>.log}: a copy of the job's log, made when the script ends.</li>
 * </ul>
 *
 * <p>
 * Track file: one record per line, fields separated by ';', the last field may itself hold ';':
 * {@code <time>;<taskName>;<event>[;<field>...]}, where time is seconds since 1970 and taskName
 * the id of the job writing it (in a workflow, the workflow's records come first, each job's
 * records carry the job's id). Events (TrackEventType):
 * <ul>
 * <li>{@code Started;<pid>}: the task started (status Running); pid is the script's process,
 * leader of its process group: signals to the group pause, resume or stop it.</li>
 * <li>{@code Paused} and {@code Resumed}: status Paused, and Running again.</li>
 * <li>{@code Info;<Input|Parameter|Output>;<variable key>;<value>}</li>
 * <li>{@code Processing;<files>[;<sub program>]}, {@code Processed;<files>},
 * {@code ProcessedFail;<files>}</li>
 * <li>{@code Warning;<message>}</li>
 * <li>{@code Check;<Output|Filter>;<Pass|Warning|Fail>;<file>;<check name>;<message>}</li>
 * <li>{@code Ended;<Finished|Warning|Failed|Canceled>;<message>}: the task's final status; its
 * time is the stop time.</li>
 * </ul>
 * A task's status is that of its last Started, Paused, Resumed or Ended record; the time of the
 * last record is when it was last updated. Whoever pauses, resumes or stops a running script
 * signals its process group (the Started pid) and appends the Paused, Resumed or
 * {@code Ended;Canceled;<message>} record itself.
 *
 * <p>
 * Example, a FASTQC job named run1 submitted at 1797512681:
 *
 * <pre>
 * 1797512681;FASTQC;Started;26480
 * 1797512681;FASTQC;Info;Input;INPUT_OUTPUT_FOLDER;/home/u/out
 * 1797512682;FASTQC;Processing;/home/u/in/a.fastq
 * 1797512690;FASTQC;Processed;/home/u/in/a.fastq
 * 1797512690;FASTQC;Check;Output;Pass;/home/u/out/run1/a/a_fastqc.zip;Exist;Ok
 * 1797512691;FASTQC;Ended;Finished;
 * </pre>
 */
public class Tracking {

	/** The bash variable holding an id unique to one run of a script. */
	public static final String SCRIPT_ID_VAR = "_g_script_id";

	public static enum TrackEndStatus {
		Finished, Warning, Failed, Canceled
	}

	public static enum TrackCheckLevels {
		Pass, Warning, Fail
	}

	public static enum TrackEventType {
		Started, Paused, Resumed, Info, Processing, Processed, ProcessedFail, Warning, Check, Ended
	}

	public static enum TrackInfoType {
		Input, Parameter, Output
	}

	public static enum TrackCheckType {
		Output, Filter
	}

	/**
	 * Whole lines: appends the submission to hist.hist, names the track and log files and the
	 * script's id.
	 */
	public static String submitEntry(String scriptFile, String scriptFolder, String type, String name,
			String module, String software) {
		return "submit_entry " + quote(module) + " " + quote(name) + " \"" + scriptFile + "\" \"" + scriptFolder + "\" "
				+ quote(type) + " " + quote(software) + "\n";
	}

	/** Whole lines: the job's Started record. */
	public static String trackStart(String jobId) {
		return trackLog(TrackEventType.Started, jobId);
	}

	/**
	 * Begins on its own line: copies the log to the module's log folder, named after the
	 * submission.
	 */
	public static String cacheLog(String logFile, String name) {
		return "\ncache_log \"" + logFile + "\" " + quote(name) + "\n";
	}

	/** Whole lines: a record of the event for the job. */
	public static String trackLog(TrackEventType eventType, String jobId) {
		return "track_log " + eventType + " " + quote(jobId) + "\n";
	}

	/** Whole lines: the variable's value as the script sees it. */
	public static String TrackInfo(TrackInfoType infoType, JobVariable var) {
		if (!var.getDescIsTracked())
			return "";
		String value = var.getAsBashVarName();
		VariableDesc.VariableType type = var.getDescVarType();
		if (type == VariableDesc.VariableType.FileList || type == VariableDesc.VariableType.Files
				|| type == VariableDesc.VariableType.Folders || type == VariableDesc.VariableType.Strings)
			value = var.getAsBashVarName("*");
		return "track_info " + infoType + " " + quote(var.getKey()) + " \"" + value + "\"\n";
	}

	/** Whole lines: the job's final status. */
	public static String trackEnd(String jobId, TrackEndStatus status, String msg) {
		return "track_end " + quote(jobId) + " " + status + " \"" + msg + "\"\n";
	}

	/** Whole lines: the result of one check of a file. */
	public static String trackLogCheck(String file, String checkName, TrackCheckType checkType,
			TrackCheckLevels level, String msg) {
		return trackLogCheck(file, checkName, checkType, level.toString(), msg);
	}

	public static String trackLogCheck(String file, String checkName, TrackCheckType checkType, String level,
			String msg) {
		return "track_check " + checkType + " \"" + level + "\" \"" + file + "\" \"" + checkName + "\" \"" + msg
				+ "\"\n";
	}

	/** Whole lines: a warning. */
	public static String trackLogWarning(String msg) {
		return "track_warning \"" + msg + "\"\n";
	}

	/** Whole lines: work on the files begins. */
	public static String trackProcessing(String files) {
		return "track_processing \"" + files + "\"\n";
	}

	public static String trackProcessing(String files, String subProg) {
		if (subProg == null || subProg.isEmpty())
			return trackProcessing(files);
		return "track_processing \"" + files + "\" " + quote(subProg) + "\n";
	}

	/** A single command: work on the files ended well. */
	public static String trackProcessed(String files) {
		return "track_processed \"" + files + "\"";
	}

	/** A single command: work on the files failed. */
	public static String trackProcessedFail(String files) {
		return "track_processed_fail \"" + files + "\"";
	}

	private static String quote(String value) {
		return "'" + value.replace("'", "'\\''") + "'";
	}
}
