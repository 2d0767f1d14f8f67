/*
 * Reads the current user's hist.hist file from the module folder into a set ordered by entry
 * comparison, then refreshes tracking data for entries still open for update. updateEntries adds
 * to the existing set. Because entries are equal when date and task name match, re-reading the
 * file keeps the objects already held, along with their flags and tracking. Pause, resume and stop
 * are passed to SubmissionHistoryHelper. Both delete methods remove entries through the helper,
 * then from memory, then rewrite the history file from this object. They use the set directly, so
 * getSubmissionHistoryEntries or a successful updateEntries must have created it first.
 */
package com.calvetro.pipelinestools.workflow.ext;

import com.calvetro.commons.model.UserManager;
import com.calvetro.pipelinestools.workflow.tracking.ExecStatus;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;

/**
 * Submission entries read from the user's hist.hist file, kept in a TreeSet ordered by submission
 * date and task name.
 */
public class SubmissionHistory {
	private Set<SubmissionHistoryEntry> submissionHistoryEntries;
	private long lastTimeSync;

	public SubmissionHistory() {

	}
	
	/**
	 * Creates the set lazily, so callers always get the same instance.
	 */
	public Set<SubmissionHistoryEntry> getSubmissionHistoryEntries() {
		if (submissionHistoryEntries == null) {
			submissionHistoryEntries = new TreeSet<SubmissionHistoryEntry>();
		}

		return submissionHistoryEntries;
	}

	public void updateEntries() {
	    
	    File currentUserPath = UserManager.getModuleFolder();
            File userHistFile = null;
	        userHistFile = new File(currentUserPath, "/hist.hist");
            
            // A missing file returns early, before the set is created.
            if(!userHistFile.exists())
            {
                System.out.println("userHistFile does not exist "+userHistFile);
                return;
            }
            
		getSubmissionHistoryEntries();
		
		BufferedReader br;
		String line;
		try {
			br = new BufferedReader(new FileReader(userHistFile));
			try (br) {
				while ((line = br.readLine()) != null) {
					line = line.trim();
					if (line.isEmpty()) {
						continue;
					}
					// Each line holds fields separated by ";": date, name, script file, script
					// folder, type, software, and an optional task id. For example
					// "42;align;a.sh;/s;w;bwa" gives date 42, a Pipeline entry and an empty task
					// id. Fewer than six fields, or a non-numeric date, raises an exception that
					// the IOException handler does not catch.
					String[] tokens = line.split(";");
					int submitDateIndex = 0;
					int taskNameIndex = 1;
					int scriptFileIndex = 2;
					int scriptFolderIndex = 3;
					int taskTypeIndex = 4;
					int softwareNameIndex = 5;
					int taskIdIndex = 6;
					String submitDate = tokens[submitDateIndex];
					String taskName = tokens[taskNameIndex];
					String scriptFile = tokens[scriptFileIndex];
					String scriptFolder = tokens[scriptFolderIndex];
					String taskType = tokens[taskTypeIndex];
					String softwareName = tokens[softwareNameIndex];
					String taskID ="";
					if (taskIdIndex < tokens.length)
					    taskID =  tokens[taskIdIndex];
					
					SubmissionHistoryEntry entry = new SubmissionHistoryEntry(Long.parseLong(submitDate), taskName, scriptFile, scriptFolder, taskType, softwareName,taskID);
					submissionHistoryEntries.add(entry);
				}
				
				// Open entries first download their log and track files, then reload tracking. An
				// entry is closed only when finished with a known status. Unknown counts as
				// finished but keeps the entry open, so it is retried on the next update.
				for(SubmissionHistoryEntry entry : submissionHistoryEntries)
				{
				    if (entry.getIsOpenForUpate())
				    {
				        SubmissionHistoryHelper.downloadLogFile(entry);
				        SubmissionHistoryHelper.downloadTrackFile(entry);
				        entry.updateTrack();
				    }
				    
				    if ( entry.isFinished() && entry.getStatus() !=  ExecStatus.Unknown)
				    {
				        entry.setIsOpenForUpadate(false);
				    }
				    
				}
			} catch (IOException e) {
				System.out.println(e);
				e.printStackTrace();
			}
		} catch (FileNotFoundException e) {
			System.out.println(e);
			e.printStackTrace();
		}

		
	}
	
	/**
	 * Stores a remote modification time. This class only stores it and returns it through
	 * getLastTimeUpdated.
	 */
	void setlastTimeUpdates(long remoteFileLastTimeModifed)
	{
	    lastTimeSync = remoteFileLastTimeModifed;
	}
	
	long getLastTimeUpdated()
	{
	    return this.lastTimeSync;
	}
	
	public void delete(SubmissionHistoryEntry entry){
		SubmissionHistoryHelper.deleteEntry(entry);

	    this.submissionHistoryEntries.remove(entry);
		SubmissionHistoryHelper.saveUserHistoryToDisk(this);
    }
	
	public  void pasue(SubmissionHistoryEntry entry)
	{
	    SubmissionHistoryHelper.pasueEntry(entry);
	}
	
	public void resume(SubmissionHistoryEntry entry)
    {
        SubmissionHistoryHelper.resumeEntry(entry);
    }
	
	public void stop(SubmissionHistoryEntry entry)
    {
        SubmissionHistoryHelper.stopEntry(entry);
    }
	

	public void delete(ArrayList<SubmissionHistoryEntry> entries) {
		SubmissionHistoryHelper.deleteEntry(entries);

		this.submissionHistoryEntries.removeAll(entries);
		SubmissionHistoryHelper.saveUserHistoryToDisk(this);

	}

}
