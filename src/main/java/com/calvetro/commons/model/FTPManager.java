package com.calvetro.commons.model;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.io.CopyStreamAdapter;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * FTP access to the server: connecting, and downloading files and folder trees into a local
 * folder with progress.
 */
public class FTPManager {

	/**
	 * Connects and logs in, in passive binary mode; the working folder is the account's home.
	 * @throws IOException when the server cannot be reached or refuses the login
	 */
	public static FTPClient connect(String host, int port, String user, String password) throws IOException {
		FTPClient ftpClient = new FTPClient();
		ftpClient.connect(host, port);
		if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode()) || !ftpClient.login(user, password)) {
			String reply = ftpClient.getReplyString();
			ftpClient.disconnect();
			throw new IOException("FTP login to " + host + ":" + port + " failed: " + reply);
		}
		ftpClient.enterLocalPassiveMode();
		ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
		return ftpClient;
	}

	/**
	 * Downloads the folder remoteFolder, named relative to the client's working folder, with
	 * everything below it into localFolder/name. The working folder is the same again on return.
	 */
	public static void downloadFolder2(FTPClient ftpClient, String localFolder, FTPFile remoteFolder,
			IProgressMonitor monitor) throws IOException {
		File localDir = new File(localFolder, remoteFolder.getName());
		if (!localDir.isDirectory() && !localDir.mkdirs()) {
			throw new IOException("Cannot create " + localDir);
		}
		if (!ftpClient.changeWorkingDirectory(remoteFolder.getName())) {
			throw new IOException("Cannot open " + remoteFolder.getName() + ": " + ftpClient.getReplyString());
		}
		try {
			for (FTPFile child : ftpClient.listFiles()) {
				if (child.getName().equals(".") || child.getName().equals("..")) {
					continue;
				}
				if (child.isDirectory()) {
					downloadFolder2(ftpClient, localDir.getPath(), child, monitor);
				} else {
					downloadFile2(ftpClient, localDir.getPath(), child, 0, monitor);
				}
			}
		} finally {
			ftpClient.changeToParentDirectory();
		}
	}

	/**
	 * Downloads remoteFile, named relative to the client's working folder, into localFolder. The
	 * sub task names the file and the megabytes done; with totalBytes above 0 the monitor's 100
	 * units stand for totalBytes and the file's share of them is reported as it comes.
	 */
	public static void downloadFile2(FTPClient ftpClient, String localFolder, FTPFile remoteFile,
			long totalBytes, IProgressMonitor monitor) throws IOException {
		final String name = remoteFile.getName();
		final long megabytes = remoteFile.getSize() / 1048576;
		final long[] reported = { 0, -1 }; // units, megabytes
		monitor.subTask("Downloading: " + name);
		ftpClient.setCopyStreamListener(new CopyStreamAdapter() {
			@Override
			public void bytesTransferred(long transferred, int bytes, long streamSize) {
				long units = totalBytes > 0 ? 100 * transferred / totalBytes : 0;
				if (units > reported[0]) {
					monitor.worked((int) (units - reported[0]));
					reported[0] = units;
				}
				if (transferred / 1048576 > reported[1]) {
					reported[1] = transferred / 1048576;
					monitor.subTask("Downloading: " + name + " (" + reported[1] + " of " + megabytes + " MB)");
				}
			}
		});
		File localFile = new File(localFolder, name);
		try (OutputStream out = new FileOutputStream(localFile)) {
			if (!ftpClient.retrieveFile(name, out)) {
				throw new IOException("Cannot download " + name + ": " + ftpClient.getReplyString());
			}
		} catch (IOException e) {
			localFile.delete(); // no part file is left behind
			throw e;
		} finally {
			ftpClient.setCopyStreamListener(null);
		}
	}
}
