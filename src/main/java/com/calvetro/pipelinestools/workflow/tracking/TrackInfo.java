package com.calvetro.pipelinestools.workflow.tracking;

import com.calvetro.pipelinestools.workflow.Tracking.TrackEventType;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A submission's tracking, read from the track file that Tracking's bash writes on the server
 * (format: Tracking's javadoc). The task of the file's first record is this tracker's task; the
 * records of each other task (the jobs of a workflow) make a nested tracker of their own.
 */
public class TrackInfo implements ITrackerInfo {

	private final String taskName;
	private ExecStatus execStatus = ExecStatus.Unknown;
	private long stopTime = -1;
	private long lastTimeUpdated = -1;
	private String logMsg = "";
	private boolean test;
	private final Map<String, TrackInfo> trackerInfoEntries = new LinkedHashMap<String, TrackInfo>();

	private TrackInfo(String taskName) {
		this.taskName = taskName;
	}

	/**
	 * @return the file's tracking with its nested tasks; with no readable file, a tracker with no
	 *         task name and the status Unknown
	 */
	public static TrackInfo loadFromFile_nested(File trackFile) {
		List<String> lines;
		try {
			lines = Files.readAllLines(trackFile.toPath());
		} catch (IOException e) {
			return new TrackInfo("");
		}
		TrackInfo top = null;
		for (String line : lines) {
			// <time>;<taskName>;<event>[;<field>...]
			String[] tokens = line.split(";", 4);
			if (tokens.length < 3 || !tokens[0].trim().matches("\\d+"))
				continue;
			long time = Long.parseLong(tokens[0].trim());
			if (top == null)
				top = new TrackInfo(tokens[1]);
			TrackInfo info = top;
			if (!tokens[1].equals(top.taskName))
				info = top.trackerInfoEntries.computeIfAbsent(tokens[1], TrackInfo::new);
			info.addRecord(time, tokens[2], tokens.length > 3 ? tokens[3] : "");
			top.lastTimeUpdated = time;
		}
		return top == null ? new TrackInfo("") : top;
	}

	private void addRecord(long time, String event, String fields) {
		lastTimeUpdated = time;
		if (event.equals(TrackEventType.Started.name()) || event.equals(TrackEventType.Resumed.name())) {
			execStatus = ExecStatus.Running;
		} else if (event.equals(TrackEventType.Paused.name())) {
			execStatus = ExecStatus.Paused;
		} else if (event.equals(TrackEventType.Ended.name())) {
			String status = fields.split(";", 2)[0];
			execStatus = ExecStatus.Unknown;
			for (ExecStatus value : ExecStatus.values())
				if (value.name().equals(status))
					execStatus = value;
			stopTime = time;
		}
	}

	public ExecStatus getExecStatus() {
		return execStatus;
	}

	/**
	 * @return the time of the task's Ended record in seconds since 1970, -1 while it has none
	 */
	public long getStopTime() {
		return stopTime;
	}

	/**
	 * @return the time of the file's last record in seconds since 1970, -1 with no record
	 */
	public long getLastTimeUpdated() {
		return lastTimeUpdated;
	}

	@Override
	public String getTaskName() {
		return taskName;
	}

	@Override
	public void setLogMsg(String logMsg) {
		this.logMsg = logMsg;
	}

	public String getLogMsg() {
		return logMsg;
	}

	/**
	 * @return the trackers of the other tasks of the file, in the order they first wrote
	 */
	public List<ITrackerInfo> getTrackerInfoEntries() {
		return new ArrayList<ITrackerInfo>(trackerInfoEntries.values());
	}

	/** Marks the tracking as that of a test submission. */
	public void setTest() {
		this.test = true;
	}
}
