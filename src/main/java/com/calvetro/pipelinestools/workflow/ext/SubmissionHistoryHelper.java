package com.calvetro.pipelinestools.workflow.ext;

import com.calvetro.commons.model.FTPManager;
import com.calvetro.commons.model.UserManager;
import com.calvetro.pipelinestools.utils.PipelineExecutor;
import com.calvetro.pipelinestools.workflow.ext.SubmissionHistoryEntry.TaskType;
import com.calvetro.utils.Constants;
import com.calvetro.utils.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * The server side of the submission history. The server's files (Tracking's javadoc: hist.hist,
 * track/ and log/ in the module folder of the account's home) come over FTP (ssh_host, port
 * FTP_PORT, ssh_user, ssh_password) into this user's folders (UserManager). Pause, resume, stop
 * and delete run trackHelper.sh's track_signal and delete_entry on the pipeline server
 * (PipelineExecutor, as ssh_user).
 */
public class SubmissionHistoryHelper {

	static final Logger LOGGER = Logger.getLogger("global");

	/** The server's FTP port. */
	public static int FTP_PORT = 21;

	/**
	 * Downloads the server's hist.hist into UserManager.getModuleFolder() when it changed since the
	 * history's last download, and records its time in the history.
	 */
	public static void downloadHistFile(SubmissionHistory history) {
		download(Constants.MODULE_NAME, "hist.hist", UserManager.getModuleFolder(), history);
	}

	/** Downloads the job's log copy into UserManager.getLogFolder(), if the server has one. */
	public static void downloadLogFile(SubmissionHistoryEntry entry) {
		download(Constants.MODULE_NAME + "/log", fileName(entry) + ".log", UserManager.getLogFolder(), null);
	}

	/** Downloads the entry's track file into UserManager.getTrackFolder(), if the server has one. */
	public static void downloadTrackFile(SubmissionHistoryEntry entry) {
		download(Constants.MODULE_NAME + "/track", fileName(entry) + ".track", UserManager.getTrackFolder(), null);
	}

	private static void download(String remoteFolder, String name, File localFolder, SubmissionHistory history) {
		PreferenceManager preferences = PreferenceManager.getInstance();
		FTPClient ftpClient = null;
		try {
			ftpClient = FTPManager.connect(preferences.get("ssh_host", "127.0.0.1"), FTP_PORT,
					preferences.get("ssh_user", ""), preferences.get("ssh_password", ""));
			FTPFile remoteFile = ftpClient.changeWorkingDirectory(remoteFolder) ? ftpClient.mdtmFile(name) : null;
			if (remoteFile == null || remoteFile.getTimestamp() == null)
				return;
			long time = remoteFile.getTimestamp().getTimeInMillis() / 1000;
			if (history != null && time == history.getLastTimeUpdated() && new File(localFolder, name).isFile())
				return;
			FTPManager.downloadFile2(ftpClient, localFolder.getPath(), remoteFile, 0, new NullProgressMonitor());
			if (history != null)
				history.setlastTimeUpdates(time);
		} catch (IOException e) {
			LOGGER.log(Level.WARNING, "Cannot download " + remoteFolder + "/" + name + ": " + e);
		} finally {
			if (ftpClient != null && ftpClient.isConnected()) {
				try {
					ftpClient.disconnect();
				} catch (IOException e) {
					// the connection is gone anyway
				}
			}
		}
	}

	/** Deletes the entry's line, track file and log copy on the server and its files here. */
	public static void deleteEntry(SubmissionHistoryEntry entry) {
		deleteEntry(Collections.singletonList(entry));
	}

	public static void deleteEntry(List<SubmissionHistoryEntry> entries) {
		StringBuilder command = new StringBuilder("source trackHelper.sh");
		for (SubmissionHistoryEntry entry : entries) {
			command.append(" && delete_entry ").append(arguments(entry));
			new File(UserManager.getTrackFolder(), fileName(entry) + ".track").delete();
			new File(UserManager.getLogFolder(), fileName(entry) + ".log").delete();
		}
		exec(command.toString());
	}

	/** Writes the history's entries to UserManager.getModuleFolder()'s hist.hist. */
	public static void saveUserHistoryToDisk(SubmissionHistory history) {
		try (PrintWriter writer = new PrintWriter(new File(UserManager.getModuleFolder(), "hist.hist"), "UTF-8")) {
			for (SubmissionHistoryEntry entry : history.getSubmissionHistoryEntries()) {
				// date;name;scriptFile;scriptFolder;type;software[;taskId]
				writer.print(entry.getSubmissionDate() + ";" + entry.getTaskName() + ";" + entry.getScriptFilePath()
						+ ";" + entry.getScriptFolderPath() + ";" + (entry.getTaskType() == TaskType.Pipeline ? "w" : "j")
						+ ";" + entry.softWareName);
				writer.print(entry.getTaskID().isEmpty() ? "\n" : ";" + entry.getTaskID() + "\n");
			}
		} catch (IOException e) {
			LOGGER.log(Level.WARNING, "Cannot save the submission history: " + e);
		}
	}

	/** Pauses the entry's running script and reads its track file again. */
	public static void pasueEntry(SubmissionHistoryEntry entry) {
		signal(entry, "Paused");
	}

	public static void resumeEntry(SubmissionHistoryEntry entry) {
		signal(entry, "Resumed");
	}

	/** Stops the entry's running script, which ends Canceled, and reads its track file again. */
	public static void stopEntry(SubmissionHistoryEntry entry) {
		signal(entry, "Canceled");
	}

	private static void signal(SubmissionHistoryEntry entry, String record) {
		exec("source trackHelper.sh && track_signal " + arguments(entry) + " " + record);
		downloadTrackFile(entry);
		entry.updateTrack();
	}

	private static void exec(String command) {
		PreferenceManager preferences = PreferenceManager.getInstance();
		if (!PipelineExecutor.execCommandWithHTTP(command, preferences.get("ssh_user", ""),
				preferences.get("ssh_password", "")))
			LOGGER.log(Level.WARNING, "The pipeline server did not run: " + command);
	}

	/** The arguments of track_signal and delete_entry: module, name and date, quoted for bash. */
	private static String arguments(SubmissionHistoryEntry entry) {
		return quote(Constants.MODULE_NAME) + " " + quote(entry.getTaskName()) + " " + entry.getSubmissionDate();
	}

	private static String fileName(SubmissionHistoryEntry entry) {
		return entry.getTaskName() + "_" + entry.getSubmissionDate();
	}

	private static String quote(String value) {
		return "'" + value.replace("'", "'\\''") + "'";
	}
}
