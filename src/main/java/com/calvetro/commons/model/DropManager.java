package com.calvetro.commons.model;

import java.io.IOException;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;

/**
 * Makes a read-only path field a drop target for server paths. Each dropped path is checked on the
 * server over FTP to be a file (type FILE) or a folder (type FOLDER); an accepted path is written
 * into the field, after the paths already there when the field is multi-line, and committed to
 * the field's variable through the field's focus-out.
 */
public class DropManager {

	public static final int FILE = 3;
	public static final int FOLDER = 4;

	private final Text text;
	private final int type;
	private final String host;
	private final String port;
	private final String user;
	private final String password;

	public DropManager(Text text, int type, String host, String port, String user, String password) {
		this.text = text;
		this.type = type;
		this.host = host;
		this.port = port;
		this.user = user;
		this.password = password;
		DropTarget target = new DropTarget(text, DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_LINK | DND.DROP_DEFAULT);
		target.setTransfer(new Transfer[] { FileTransfer.getInstance(), TextTransfer.getInstance() });
		target.addDropListener(new DropTargetAdapter() {
			@Override
			public void dragEnter(DropTargetEvent event) {
				if (event.detail == DND.DROP_DEFAULT || event.detail == DND.DROP_MOVE) {
					event.detail = DND.DROP_COPY;
				}
			}

			@Override
			public void drop(DropTargetEvent event) {
				if (event.data instanceof String[]) {
					DropManager.this.drop((String[]) event.data);
				} else if (event.data instanceof String) {
					DropManager.this.drop(((String) event.data).split("\\R"));
				}
			}
		});
	}

	/**
	 * Checks the paths on the server and writes the accepted ones into the field; a single-line
	 * field keeps the last one. Paths that are not of the field's type are reported in one message.
	 * @return whether every path was accepted
	 */
	public boolean drop(String[] paths) {
		boolean multi = (text.getStyle() & SWT.MULTI) != 0;
		StringBuilder value = new StringBuilder(multi ? text.getText().trim() : "");
		String rejected = "";
		try {
			FTPClient ftpClient = FTPManager.connect(host, Integer.parseInt(port), user, password);
			try {
				for (String path : paths) {
					path = path.trim();
					if (path.isEmpty()) {
						continue;
					}
					if (!isOfType(ftpClient, path)) {
						rejected += "\n" + path;
					} else if (!multi) {
						value.setLength(0);
						value.append(path);
					} else if (!("\n" + value + "\n").contains("\n" + path + "\n")) {
						value.append(value.length() == 0 ? "" : "\n").append(path);
					}
				}
			} finally {
				ftpClient.disconnect();
			}
		} catch (IOException | NumberFormatException e) {
			MessageDialog.openError(text.getShell(), "Drop", "Cannot check the dropped path on the server: " + e.getMessage());
			return false;
		}
		text.setText(value.toString());
		text.notifyListeners(SWT.FocusOut, new Event());
		if (!rejected.isEmpty()) {
			MessageDialog.openError(text.getShell(), "Drop",
					"Not " + (type == FOLDER ? "a folder" : "a file") + " on the server:" + rejected);
		}
		return rejected.isEmpty();
	}

	private boolean isOfType(FTPClient ftpClient, String path) throws IOException {
		String home = ftpClient.printWorkingDirectory();
		boolean isFolder = ftpClient.changeWorkingDirectory(path);
		if (isFolder) {
			ftpClient.changeWorkingDirectory(home);
			return type == FOLDER;
		}
		FTPFile[] files = ftpClient.listFiles(path);
		return type == FILE && files.length == 1 && files[0].isFile();
	}
}
