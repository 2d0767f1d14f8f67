/*
 * Runs FTPDownloadJob2 against a TestFtpServer that serves one temporary folder and downloads into
 * another. listedClient connects with the test credentials and moves into the served folder, so
 * listFiles returns its top-level entries; the job gets those entries together with the client and
 * the local target. One test checks that folders are copied with their contents. The other checks
 * that a file deleted after listing makes the job end with ERROR, names the file in its message
 * and leaves no local copy.
 */
package com.calvetro.servercommons.jobs.ftp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvetro.commons.model.FTPManager;
import com.calvetro.commons.model.TestFtpServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.net.ftp.FTPClient;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FTPDownloadJob2Test {

	@TempDir
	Path server;

	@TempDir
	Path local;

	private FTPClient listedClient(TestFtpServer ftp) throws Exception {
		FTPClient client = FTPManager.connect("127.0.0.1", ftp.port, TestFtpServer.USER, TestFtpServer.PASSWORD);
		// The served folder is reached through its absolute local path.
		client.changeWorkingDirectory(server.toString());
		return client;
	}

	@Test
	void downloadsAFolderTreeAndFiles() throws Exception {
		Files.createDirectories(server.resolve("run/sub"));
		Files.writeString(server.resolve("run/a.txt"), "a");
		Files.writeString(server.resolve("run/sub/b.txt"), "bb");
		Files.writeString(server.resolve("top.txt"), "top");
		try (TestFtpServer ftp = new TestFtpServer()) {
			FTPClient client = listedClient(ftp);
			// Only the top-level listing is passed, run and top.txt, so sub/b.txt arrives only if
			// the job descends into run and sub on its own.
			FTPDownloadJob2 job = new FTPDownloadJob2("download", client, client.listFiles(), local.toString());
			assertEquals(IStatus.OK, job.run(new NullProgressMonitor()).getSeverity());
		}
		assertEquals("a", Files.readString(local.resolve("run/a.txt")));
		assertEquals("bb", Files.readString(local.resolve("run/sub/b.txt")));
		assertEquals("top", Files.readString(local.resolve("top.txt")));
	}

	@Test
	void aFileGoneFromTheServerEndsTheDownloadAsAnError() throws Exception {
		Files.writeString(server.resolve("gone.txt"), "x");
		try (TestFtpServer ftp = new TestFtpServer()) {
			FTPClient client = listedClient(ftp);
			FTPDownloadJob2 job = new FTPDownloadJob2("download", client, client.listFiles(), local.toString());
			// Deleted after listing, so the job holds an entry that the server can no longer send.
			Files.delete(server.resolve("gone.txt"));
			IStatus result = job.run(new NullProgressMonitor());
			assertEquals(IStatus.ERROR, result.getSeverity());
			assertTrue(result.getMessage().contains("gone.txt"), result.getMessage());
		}
		assertFalse(Files.exists(local.resolve("gone.txt")));
	}
}
