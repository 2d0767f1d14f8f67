/*
 * Runs an Eclipse background job that downloads a selection of remote FTP entries into a local
 * folder through one shared FTPClient. It first marks each selected entry as a folder or a file by
 * trying to enter it, then walks the selection twice more to total items and bytes for the
 * progress title, and finally hands each entry to FTPManager. Every walk depends on the client's
 * working directory being the parent of the selected entries and restores it after descending.
 * When the job ends, a listener refreshes the file explorer view and reports cancellation or
 * success on the UI thread.
 */
package com.calvetro.servercommons.jobs.ftp;

import com.calvetro.commons.model.FTPManager;
import com.calvetro.fileExplorerBasic.FileExplorerBasic;
import com.calvetro.utils.WorkspaceUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DecimalFormat;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;

public class FTPDownloadJob2 extends Job
{
    /**
     * Shared by every step of the job; its current working directory is state that each walk
     * changes and then restores.
     */
    private FTPClient ftpClient;
    /**
     * Entries are resolved by name relative to the working directory, and their types are
     * overwritten by run before anything reads isDirectory.
     */
    private FTPFile[] remoteFiles;
    private String localFolder;
    
    
    public FTPDownloadJob2(String name, FTPClient ftpClient, FTPFile[] remoteFiles, String localFolder)
    {
        super(name);
        this.ftpClient = ftpClient;
        this.remoteFiles = remoteFiles;
        this.localFolder = localFolder;
        
        // done is called off the UI thread, so the view refresh and dialogs are posted to the
        // display with asyncExec.
        this.addJobChangeListener(new JobChangeAdapter()
        {
            @Override
            public void done(final IJobChangeEvent event)
            {
                PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable()
                {
                    
                    @Override
                    public void run()
                    {
                        // Runs whatever the result, so partial downloads from a failed or canceled
                        // job are shown too.
                        refreshFileExplorer();
                        
                        // Show message
                        if(event.getResult().getSeverity() == Status.CANCEL)
                        {
                            MessageDialog.openWarning(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "FTP download", "Process canceled by the user");
                        }
                        else if(event.getResult().isOK())
                        {
                            MessageDialog.openInformation(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "FTP download", "Downloading files finished");
                        }
                    }
                    
                });
            }
        });
    }
    
    @Override
    protected IStatus run(IProgressMonitor monitor)
    {
        System.out.println("aañasdkfjasdf");
        
        // Transformar aquellos elementos que sean carpetas
        for(FTPFile f:remoteFiles)
        {
            try
            {
                // An entry counts as a folder only if the server accepts entering it, after which
                // the client steps back up so later names still resolve from the same place.
                if(ftpClient.changeWorkingDirectory(f.getName()))
                {
                    f.setType(FTPFile.DIRECTORY_TYPE);
                    ftpClient.changeToParentDirectory();
                }
                else
                {
                    f.setType(FTPFile.FILE_TYPE);
                }
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }
        
        // Each folder counts as one item plus everything inside it, so a folder holding two files
        // gives 3.
        long cFiles = getItemCount(ftpClient, remoteFiles);
        long cBytes = getQueueBytes(ftpClient, remoteFiles);
        
        try
        {
            // Bytes are shown in units of 1048576, so 3145728 bytes appear as "3"; the task is
            // declared as 100 work units regardless of the item count.
            monitor.beginTask("Downloading " + cFiles + " files [" + new DecimalFormat("####.##").format(cBytes / 1048576f) + "MB]", 100);
            
            ftpClient.setBufferSize(1448);
            
            for(int i = 0;i < remoteFiles.length;i++)
            {
                monitor.subTask("Downloading: " + remoteFiles[i].getName());
                
                // Cancellation is checked only between top-level entries, so an entry already
                // being transferred runs to the end of its call first.
                if(monitor.isCanceled())
                {
                    return Status.CANCEL_STATUS;
                }
                
                try
                {
                    // isDirectory reflects the type set by the loop above, not what the server
                    // listing reported.
                    if(remoteFiles[i].isDirectory())
                    {
                        FTPManager.downloadFolder2(ftpClient, localFolder, remoteFiles[i], monitor);
                    }
                    else
                    {
                        FTPManager.downloadFile2(ftpClient, localFolder, remoteFiles[i], cBytes, monitor);
                    }
                }
                catch(FileNotFoundException e)
                {
                    // Any I/O failure ends the download with an error status naming it, which the
                    // workbench shows in its error dialog.
                    return new Status(IStatus.ERROR, "com.calvetro.client", e.getMessage(), e);
                }
                catch(IOException e)
                {
                    return new Status(IStatus.ERROR, "com.calvetro.client", e.getMessage(), e);
                }
                
            }
        }
        finally
        {
            // Runs on every return, including cancel and error, so the progress monitor is always
            // closed.
            monitor.done();
        }
        return Status.OK_STATUS;
    }
    
    /**
     * An entry whose walk throws is printed and adds nothing, so the total can be lower than the
     * real count.
     */
    public int getItemCount(FTPClient ftpClient, FTPFile[] remoteFiles)
    {
        int itemCount = 0;
        
        for(FTPFile ftpFile: remoteFiles)
        {
            try
            {
                int count = getItemCount(ftpClient, ftpFile);
                System.out.println("La cuenta para: " + ftpFile + " es: " + count);
                itemCount += count;
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }
        
        return itemCount;
    }
    
    /**
     * Folders add no bytes themselves; only file sizes found at any depth are summed, and entries
     * that fail to walk add 0.
     */
    public long getQueueBytes(FTPClient ftpClient, FTPFile[] remoteFiles)
    {
        long countBytes = 0;
        
        for(FTPFile ftpFile: remoteFiles)
        {
            try
            {
                long bytes = getQueueBytes(ftpClient, ftpFile);
                countBytes += bytes;
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }
        
        return countBytes;
    }
    
    public long getQueueBytes(FTPClient ftpClient, FTPFile remoteFile) throws IOException
    {
        long countBytes = 0L;
        
        // Si es una carpeta entonces llamar a sus hijos
        if(remoteFile.isDirectory())
        {
            // Descends by name, lists the children there and climbs back, so siblings at the same
            // level are still found by name.
            ftpClient.changeWorkingDirectory(remoteFile.getName());
            
            FTPFile[] children = ftpClient.listFiles();
            
            for(FTPFile child: children)
            {
                countBytes += getQueueBytes(ftpClient, child);
            }
            
            ftpClient.changeToParentDirectory();
        }
        else
        {
            countBytes += remoteFile.getSize();
        }
        
        return countBytes;
    }
    
    public int getItemCount(FTPClient ftpClient, FTPFile remoteFile) throws IOException
    {
        
        int itemCount = 0;
        
        // Si es una carpeta entonces llamar a sus hijos
        if(remoteFile.isDirectory())
        {
            itemCount++;
            
            ftpClient.changeWorkingDirectory(remoteFile.getName());
            
            FTPFile[] children = ftpClient.listFiles();
            
            for(FTPFile child: children)
            {
                itemCount += getItemCount(ftpClient, child);
            }
            
            ftpClient.changeToParentDirectory();
        }
        else
        {
            itemCount++;
        }
        
        return itemCount;
    }
    
    private void refreshFileExplorer()
    {
        IViewPart viewPart = WorkspaceUtils.findView(FileExplorerBasic.ID);
        
        if(viewPart != null)
        {
            FileExplorerBasic fileExplorer = (FileExplorerBasic)viewPart;
            
            // Refreshes only when the explorer view is currently open; otherwise nothing happens.
            fileExplorer.getFileViewer().refresh(new File(localFolder));
            
        }
    }
    
}
