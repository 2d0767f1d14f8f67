/*
 * One submission of a pipeline or job, built from a history-file line. Its identity (equals,
 * hashCode, compareTo) depends only on submission date and task name, so sorted and hashed
 * collections agree. updateTrack loads a TrackInfo from the user's track folder and attaches log
 * text from the log folder. getStatus and the finished, running and paused checks read the status
 * from that TrackInfo. The time getters load tracking lazily when none is held and format values
 * stored in seconds since the epoch.
 */
package com.calvetro.pipelinestools.workflow.ext;

import com.calvetro.commons.model.UserManager;
import com.calvetro.pipelinestools.workflow.tracking.ExecStatus;
import com.calvetro.pipelinestools.workflow.tracking.ITrackerInfo;
import com.calvetro.pipelinestools.workflow.tracking.TrackInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

/**
 * One submitted pipeline or job. equals, hashCode and the ordering use submission date plus task
 * name.
 */
public class SubmissionHistoryEntry implements Comparable<SubmissionHistoryEntry> {
	
	static final Logger LOGGER = Logger.getLogger("global");
	public enum TaskType {
		Pipeline,
		Job
	} 
	
	private SubmissionHistory submissionHistory;
	private long submissionDate;
	private String taskName;
	private String scriptFilePath;
	private String scriptFolderPath;
	private TaskType taskType;
	
	public void setSubmissionHistory(SubmissionHistory value) {
		this.submissionHistory = value;
	}

	public SubmissionHistory getSubmissionHistory() {
		return this.submissionHistory;
	}

	public void setSumbissionDate(long value) {
		this.submissionDate = value;
	}

	public long getSubmissionDate() {
		return this.submissionDate;
	}

	public void setTaskName(String value) {
		this.taskName = value;
	}

	public String getTaskName() {
		return this.taskName;
	}

	public void setScriptFilePath(String value) {
		this.scriptFilePath = value;
	}

	public String getScriptFilePath() {
		return this.scriptFilePath;
	}

	public void setScriptFolderPath(String value) {
		this.scriptFolderPath = value;
	}

	/**
	 * Normalizes with forward slashes and resolves "." and "..": "/s/x/../y" becomes "/s/y".
	 */
	public String getScriptFolderPath() {
		return FilenameUtils.normalize(this.scriptFolderPath, true);
	}
	
	/**
	 * After trimming, only "w" marks a pipeline and any other value a job. A null value throws.
	 */
	public void setTaskType(String value) {
		if (value.trim().equals("w")) {
			this.taskType = TaskType.Pipeline;
		} else  {
			this.taskType = TaskType.Job;
		} 
	}
	
	public TaskType getTaskType() {
		return this.taskType;
	}
	
	private ExecStatus status = ExecStatus.Unknown;
	private String taskID;
	/**
	 * Refreshes the cached status from the tracker when one is loaded, otherwise returns the last
	 * known status, starting at Unknown.
	 */
	public ExecStatus getStatus(){
	    if (this.trackerInfo != null)
	        this.status = this.trackerInfo.getExecStatus();
	    
	    return this.status;
	}

	
	public SubmissionHistoryEntry(long submissionDate, String taskName, String scriptFilePath, String scriptFolderPath,
			String scriptType, String softwareName, String taskID) {
		this.setScriptFilePath(scriptFilePath);
		this.setScriptFolderPath(scriptFolderPath);
		this.setTaskName(taskName);
		this.setSumbissionDate(submissionDate);
		this.setTaskType(scriptType);
		this.setSoftwareName(softwareName);
		this.setTaskID(taskID);
	}
	
	private void setTaskID(String taskID) {
	    this.taskID = taskID;
    }

    private void setSoftwareName(String softwareName) {
		this.softWareName = softwareName;
	}
	String softWareName;
	
	/**
	 * Entries start open for update. trackerInfo is transient, so Java serialization skips it.
	 */
	private boolean isOpenForUpadate = true;
	private transient TrackInfo trackerInfo;
	
	public boolean getIsOpenForUpate() {
	    return isOpenForUpadate;
	}
	
	public void setIsOpenForUpadate(boolean isOpenForUpadate) {
	    this.isOpenForUpadate = isOpenForUpadate;
	}
	
	private void setTrackerInfo(TrackInfo tInfo) {
		this.trackerInfo = tInfo;
	}
	
	public TrackInfo getTrackInfo() {
	    return this.trackerInfo;
	}

	@Override
	public int hashCode() {
		// Date times 10 plus the name's hash, truncated to int: date 42 with name hash 5 gives
		// 425. Equal entries always share it.
		return (int) ((this.submissionDate * 10) + this.taskName.hashCode());
	}

	@Override
	public boolean equals(Object obj) {
		SubmissionHistoryEntry e2 = (SubmissionHistoryEntry) obj;
		if (e2 == null)
		    return false;
		// Only date and task name take part, and other fields are ignored.
		if ((this.submissionDate == e2.submissionDate) && this.taskName.equals(e2.taskName))
			return true;
		else
			return false;
	}

	public String getSubmissionTime() {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy  HH:mm:ss");
		// The date is stored in seconds and multiplied by 1000 for Date milliseconds. The pattern
		// has two spaces between date and time.
		return simpleDateFormat.format(new Date(this.submissionDate * 1000));
	}
	
	public String getFinishTime() {
	    long finishTime = -1;
	    // Loads tracking on first use. A stop time of -1, or no tracker, yields an empty string.
	    if (this.trackerInfo == null)
	    {
	        this.updateTrack();
	    }
	    
	    if (this.trackerInfo != null)
	        finishTime = this.trackerInfo.getStopTime();
	        
		if (finishTime == -1)
		    return "";
		
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy  HH:mm:ss");
		return simpleDateFormat.format(new Date(finishTime * 1000));
	}
	

	@Override
	public int compareTo(SubmissionHistoryEntry arg0) {
		// Orders by date, then by name, matching equals so a TreeSet keeps exactly one entry per
		// date and name.
		int byDate = Long.compare(this.submissionDate, arg0.submissionDate);
		return byDate != 0 ? byDate : this.taskName.compareTo(arg0.taskName);
	}

	public void updateTrack() {
	    String trackFolderName;
	    String trackFileName;
	    ExecStatus st; 
	    if (getTaskName() == "Tophat779")
	        System.out.println("Tophat779");
	    // Caches the previous tracker's status before trackerInfo is replaced below.
	    st = getStatus();
	    File trackFolderPath=null;
	    trackFileName =null;
	    trackFolderPath = UserManager.getTrackFolder();
	    
	    // Track and log files are named "<taskName>_<submissionDate>": "align_42.track" and
	    // "align_42.log".
	    trackFileName= taskName+"_"+submissionDate+".track";
	    String logFileName = taskName+"_"+submissionDate+".log";
	    File trackFile = new File(trackFolderPath, trackFileName);
            
            
            // The new TrackInfo replaces any earlier one before log text is attached to it.
            TrackInfo tInfo = TrackInfo.loadFromFile_nested(trackFile);
            setTrackerInfo(tInfo);
            
            /// log file 
            
            
            if(getTaskType() == TaskType.Job)
            {
                String logMsg = "No log could be found for this Job.";
                
                File logFile = new File(UserManager.getLogFolder(), logFileName);
                
                // A missing or unreadable job log prints a stack trace and leaves the default
                // message.
                try (FileReader rd = new FileReader(logFile)) {
                    logMsg = IOUtils.toString(rd);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                
                tInfo.setLogMsg(logMsg);
            }
            else //pipeline
            {
                trackFolderName = getTaskName() + "_" + getSubmissionDate();

                String logMsg = "No log could be found.";
                
                //first nested logs 
                
                File logFolder = new File(UserManager.getLogFolder(), trackFolderName);
                
                if (true )
                {
                    File logFile;
                    

                    // A pipeline's own log lives in folder "<taskName>_<date>" under the log
                    // folder, named "<tracked task name>_log".
                    logFile = new File(logFolder, tInfo.getTaskName() + "_log");

                    try (FileReader rd = new FileReader(logFile)) {
                        logMsg = IOUtils.toString(rd);
                    } catch (FileNotFoundException e) {
                        LOGGER.log(Level.WARNING, "Can not find log file " + logFile);

                    } catch (IOException e) {
                        LOGGER.log(Level.WARNING, "Can not find log file " + logFile);

                    }
                    tInfo.setLogMsg(logMsg);
                }
                
                // Every child entry gets a message. Only TrackInfo children are looked up in the
                // same folder, and the others keep the default text.
                for (ITrackerInfo info : tInfo.getTrackerInfoEntries())
                {
                    String sublogMsg = "No log could be found for this Job.";
                    if ( info instanceof TrackInfo)
                    {
                        logFolder = new File(UserManager.getLogFolder(), trackFolderName); 
                        File logFile = new File(logFolder, info.getTaskName() + "_log");

                        try (FileReader rd = new FileReader(logFile)) {
                            sublogMsg = IOUtils.toString(rd);
                        } catch (FileNotFoundException e) {
                            LOGGER.log(Level.WARNING, "Can not find log file " + logFile);

                        } catch (IOException e) {
                            LOGGER.log(Level.WARNING, "Can not find log file " + logFile);

                        }
                    }
                    
                    info.setLogMsg(sublogMsg);
                }
            }

    }

    public String getLastTimeUpdated() {
        long lastTime = -1;
        // Same lazy load as getFinishTime, using the last-update time; -1 yields an empty string.
        if (this.trackerInfo == null)
        {
            updateTrack();
        }
        
        if (this.trackerInfo != null)
            lastTime = this.trackerInfo.getLastTimeUpdated();
            
            if (lastTime == -1)
                return "";
            
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy  HH:mm:ss");
            return simpleDateFormat.format(new Date(lastTime * 1000));
    }

    public String getTaskID() {
        return this.taskID;
    }
    
    public void setTest() {
        // Requires tracking to be loaded already; it does not load it itself.
        this.trackerInfo.setTest();
    }
    
    public  boolean isFinished() {
        // Warning, Failed, Finished, Unknown and Canceled all count as finished. Each getStatus
        // call re-reads the tracker.
        if ( getStatus() == ExecStatus.Warning || getStatus() == ExecStatus.Failed || 
            getStatus() == ExecStatus.Finished || getStatus() == ExecStatus.Unknown  ||
             getStatus() == ExecStatus.Canceled)
        {
            return true;
        }
        
        return false;
    }
    
    public boolean isRunning() {
        if (getStatus() == ExecStatus.Running)
        {
            return true;
        }
        
        return false;
    }
    
    public boolean isPaused() {
        
        if (getStatus() == ExecStatus.Paused)
        {
            return true;
        }
        
        return false;
    }


}
