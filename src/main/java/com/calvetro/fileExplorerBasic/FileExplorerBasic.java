/*
 * Shows this machine's folders as a lazy tree rooted at the user's home and each file system root,
 * and lets selected entries be dragged out as absolute paths. Children are read only when the
 * viewer asks, sorted each time. The toolbar's download lists the FTP account's folder in a dialog
 * and hands the still-open client to an FTPDownloadJob2, whose end disconnects it.
 */
package com.calvetro.fileExplorerBasic;

import com.calvetro.commons.model.FTPManager;
import com.calvetro.servercommons.jobs.ftp.FTPDownloadJob2;
import com.calvetro.utils.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.ITreeViewerListener;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeExpansionEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.ListSelectionDialog;
import org.eclipse.ui.part.ViewPart;

/**
 * The file explorer: this machine's files, from the user's home and from the file system root.
 * Entries can be dragged into the job forms' path fields (the server is this machine, so its
 * paths are the server's). Its download action copies server files and folders over FTP into the
 * folder selected here.
 */
public class FileExplorerBasic extends ViewPart {

	public static final String ID = "com.calvetro.fileExplorerBasic.FileExplorerBasic";

	private TreeViewer fileViewer;

	@Override
	public void createPartControl(Composite parent) {
		// MULTI lets several entries be selected, so one drag can carry several paths.
		fileViewer = new TreeViewer(parent, SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
		fileViewer.setContentProvider(new ITreeContentProvider() {
			@Override
			public Object[] getElements(Object input) {
				return (Object[]) input;
			}

			@Override
			public Object[] getChildren(Object parentElement) {
				File[] files = ((File) parentElement).listFiles();
				// listFiles gives null when the folder cannot be read, and the folder then shows
				// as empty.
				if (files == null) {
					return new Object[0];
				}
				// folders first, then by name
				Arrays.sort(files, Comparator.comparing((File f) -> !f.isDirectory()).thenComparing(File::getName));
				return files;
			}

			@Override
			public Object getParent(Object element) {
				return ((File) element).getParentFile();
			}

			@Override
			public boolean hasChildren(Object element) {
				// Every folder gets an expand arrow, even an empty or unreadable one, which then
				// expands to nothing.
				return ((File) element).isDirectory();
			}
		});
		fileViewer.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				File file = (File) element;
				// A root such as / has an empty name, and the home folder is a top-level item, so
				// both show their whole path.
				return file.getName().isEmpty() || isRoot(file) ? file.getPath() : file.getName();
			}

			@Override
			public Image getImage(Object element) {
				return PlatformUI.getWorkbench().getSharedImages().getImage(
						((File) element).isDirectory() ? ISharedImages.IMG_OBJ_FOLDER : ISharedImages.IMG_OBJ_FILE);
			}
		});
		// Home comes first, then each file system root in the order File.listRoots gives.
		ArrayList<File> roots = new ArrayList<>();
		roots.add(new File(System.getProperty("user.home")));
		roots.addAll(Arrays.asList(File.listRoots()));
		fileViewer.setInput(roots.toArray());
		// a folder is read afresh each time it is expanded, once the viewer, busy expanding it, is done
		fileViewer.addTreeListener(new ITreeViewerListener() {
			@Override
			public void treeExpanded(TreeExpansionEvent event) {
				// The refresh lists the children again, so entries created or deleted since the
				// folder was last read appear.
				fileViewer.getControl().getDisplay().asyncExec(() -> fileViewer.refresh(event.getElement()));
			}

			@Override
			public void treeCollapsed(TreeExpansionEvent event) {
			}
		});

		fileViewer.addDragSupport(DND.DROP_COPY, new Transfer[] { FileTransfer.getInstance(), TextTransfer.getInstance() },
				new DragSourceAdapter() {
					@Override
					public void dragStart(DragSourceEvent event) {
						event.doit = !fileViewer.getStructuredSelection().isEmpty();
					}

					@Override
					public void dragSetData(DragSourceEvent event) {
						ArrayList<String> paths = new ArrayList<>();
						for (Object element : fileViewer.getStructuredSelection().toList()) {
							paths.add(((File) element).getAbsolutePath());
						}
						// Transfers other than FileTransfer get one newline-separated string,
						// which DropManager splits back on line breaks.
						if (FileTransfer.getInstance().isSupportedType(event.dataType)) {
							event.data = paths.toArray(new String[0]);
						} else {
							event.data = String.join("\n", paths);
						}
					}
				});

		Action download = new Action("Download from server") {
			@Override
			public void run() {
				downloadFromServer();
			}
		};
		download.setToolTipText("Download server files and folders over FTP into the selected folder");
		getViewSite().getActionBars().getToolBarManager().add(download);
	}

	private boolean isRoot(File file) {
		// True for a file system root, which has no parent, and for the home folder, since the
		// top-level home entry is built from the same property.
		return file.getParentFile() == null || file.getPath().equals(System.getProperty("user.home"));
	}

	public TreeViewer getFileViewer() {
		return fileViewer;
	}

	/**
	 * Lists the server account's folder, lets the user pick files and folders, and schedules their
	 * download into the selected local folder (a selected file stands for its folder).
	 */
	private void downloadFromServer() {
		IStructuredSelection selection = fileViewer.getStructuredSelection();
		// With nothing selected there is no target folder, so the user is told and no connection
		// is made.
		if (selection.isEmpty()) {
			MessageDialog.openInformation(getSite().getShell(), "FTP download", "Select the local folder to download into.");
			return;
		}
		File folder = (File) selection.getFirstElement();
		if (!folder.isDirectory()) {
			folder = folder.getParentFile();
		}
		PreferenceManager preferences = PreferenceManager.getInstance();
		final FTPClient ftpClient;
		FTPFile[] remoteFiles;
		String remoteFolder;
		try {
			// Port 21 is fixed and the account comes from the ssh_* preferences, empty when unset;
			// connect disconnects and throws when the login fails.
			ftpClient = FTPManager.connect(preferences.get("ssh_host", ""), 21, preferences.get("ssh_user", ""),
					preferences.get("ssh_password", ""));
			// Right after login the working folder is the account's home, so the dialog offers the
			// home's entries.
			remoteFolder = ftpClient.printWorkingDirectory();
			remoteFiles = ftpClient.listFiles();
		} catch (IOException e) {
			MessageDialog.openError(getSite().getShell(), "FTP download", e.getMessage());
			return;
		}
		ListSelectionDialog dialog = ListSelectionDialog.of(remoteFiles).contentProvider(ArrayContentProvider.getInstance())
				.labelProvider(LabelProvider.createTextProvider(
						f -> ((FTPFile) f).getName() + (((FTPFile) f).isDirectory() ? "/" : "")))
				.title("FTP download").message("Server files and folders in " + remoteFolder + " to download into "
						+ folder.getPath() + ":")
				.create(getSite().getShell());
		// On cancel or an empty choice no job takes the client, so it is disconnected here.
		if (dialog.open() != Window.OK || dialog.getResult().length == 0) {
			disconnect(ftpClient);
			return;
		}
		Object[] result = dialog.getResult();
		// copyOf turns the dialog's Object[] into the FTPFile[] the job takes; the client stays
		// connected and passes to the job.
		FTPDownloadJob2 job = new FTPDownloadJob2("FTP download", ftpClient,
				Arrays.copyOf(result, result.length, FTPFile[].class), folder.getPath());
		// As a user job, its progress is shown to the user.
		job.setUser(true);
		job.addJobChangeListener(new JobChangeAdapter() {
			@Override
			public void done(IJobChangeEvent event) {
				// done runs whether the download succeeds, fails or is cancelled, so the
				// connection is closed once the job has ended.
				disconnect(ftpClient);
			}
		});
		// schedule returns at once and the view does not touch the client afterwards.
		job.schedule();
	}

	private static void disconnect(FTPClient ftpClient) {
		try {
			ftpClient.disconnect();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setFocus() {
		fileViewer.getControl().setFocus();
	}
}
