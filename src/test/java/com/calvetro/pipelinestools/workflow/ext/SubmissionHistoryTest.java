/*
 * Runs SubmissionHistory against two in-test servers: an FTP server whose user root is a temporary
 * server home holding pipelinestools/hist.hist, track files and logs, and an HTTP server that
 * answers /exec by running the posted bash command there. Each test writes submissions with
 * submit, pulls them in with refreshed, and looks entries up by task name. Setup points
 * SubmissionHistoryHelper.FTP_PORT, PipelineExecutor.SERVER_URL and user.home at these resources,
 * and teardown restores the URL and user.home before stopping both servers.
 */
package com.calvetro.pipelinestools.workflow.ext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvetro.pipelinestools.utils.PipelineExecutor;
import com.calvetro.pipelinestools.workflow.tracking.ExecStatus;
import com.calvetro.utils.PreferenceManager;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The submission history as the view drives it: the server's files come from an in-test FTP
 * server, and the pipeline server's /exec is an in-test HTTP server that runs the posted bash in
 * the server's home with the server scripts (stubs/pipeline-server/bin) on the PATH.
 */
class SubmissionHistoryTest {

	/**
	 * Plays the server's home: it is the FTP user's root, and the working directory and HOME of
	 * every /exec command.
	 */
	@TempDir
	Path serverHome;
	/**
	 * Takes the place of user.home, so the local copy of hist.hist lands in a throwaway folder.
	 */
	@TempDir
	Path localHome;
	Path module;
	FtpServer ftp;
	HttpServer pipelineServer;
	String oldHome, oldUrl;

	@BeforeEach
	void startServers() throws Exception {
		module = Files.createDirectories(serverHome.resolve("pipelinestools"));
		Files.createDirectories(module.resolve("track"));
		Files.createDirectories(module.resolve("log"));
		FtpServerFactory factory = new FtpServerFactory();
		BaseUser user = new BaseUser();
		// User, password and host are read from the stored preferences with empty defaults, so the
		// FTP login matches whatever the preferences hold.
		user.setName(PreferenceManager.getInstance().get("ssh_user", ""));
		user.setPassword(PreferenceManager.getInstance().get("ssh_password", ""));
		user.setHomeDirectory(serverHome.toString());
		factory.getUserManager().save(user);
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress(PreferenceManager.getInstance().get("ssh_host", ""));
		// Port 0 lets the OS pick a free port; the port actually bound is read back after start
		// and handed to SubmissionHistoryHelper.
		listener.setPort(0);
		factory.addListener("default", listener.createListener());
		ftp = factory.createServer();
		ftp.start();
		SubmissionHistoryHelper.FTP_PORT = factory.getListener("default").getPort();

		pipelineServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		pipelineServer.createContext("/exec", exchange -> {
			Map<String, String> form = new TreeMap<>();
			// Parses the urlencoded form body: fields split on &, and each field splits on its
			// first = only, so a decoded value may itself contain =.
			for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				String[] kv = field.split("=", 2);
				form.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
			}
			// inheritIO sends the script's output to the test console; only the exit code shapes
			// the answer.
			ProcessBuilder bash = new ProcessBuilder("bash", "-c", form.get("command")).directory(serverHome.toFile())
					.inheritIO();
			bash.environment().put("HOME", serverHome.toString());
			// The stub server scripts go after the existing PATH, resolved against the directory
			// the tests run from.
			bash.environment().put("PATH", System.getenv("PATH") + ":" + Path.of("stubs/pipeline-server/bin").toAbsolutePath());
			String answer;
			try {
				// "true" only on exit code 0, and an interrupt counts as "false"; both answers are
				// ASCII, so the character length sent in the header equals the byte length.
				answer = bash.start().waitFor() == 0 ? "true" : "false";
			} catch (InterruptedException e) {
				answer = "false";
			}
			exchange.sendResponseHeaders(200, answer.length());
			exchange.getResponseBody().write(answer.getBytes(StandardCharsets.UTF_8));
			exchange.close();
		});
		pipelineServer.start();
		oldUrl = PipelineExecutor.SERVER_URL;
		PipelineExecutor.SERVER_URL = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
				+ pipelineServer.getAddress().getPort();
		oldHome = System.getProperty("user.home");
		// Changed only after both servers are up, and teardown restores it first.
		System.setProperty("user.home", localHome.toString());
	}

	@AfterEach
	void stopServers() {
		System.setProperty("user.home", oldHome);
		PipelineExecutor.SERVER_URL = oldUrl;
		pipelineServer.stop(0);
		ftp.stop();
	}

	/** A hist.hist line, as trackHelper.sh's submit_entry writes it, and the submission's track file. */
	void submit(long date, String name, String... records) throws IOException {
		// Each line has six ';' fields: date, name, the command file and the output folder (with
		// ${HOME} left unexpanded), then j and FASTQC; appending keeps earlier submissions in the
		// file.
		Files.writeString(module.resolve("hist.hist"), date + ";" + name + ";${HOME}/out/" + name + "/.FASTQC_command;"
				+ "${HOME}/out/" + name + ";j;FASTQC\n", StandardCharsets.UTF_8, java.nio.file.StandardOpenOption.CREATE,
				java.nio.file.StandardOpenOption.APPEND);
		// The track file is named name_date.track; with no records Files.write still creates an
		// empty file.
		Files.write(module.resolve("track/" + name + "_" + date + ".track"), List.of(records));
	}

	SubmissionHistory refreshed(SubmissionHistory history) {
		// Downloads first, so updateEntries reads the hist.hist just fetched from the server.
		SubmissionHistoryHelper.downloadHistFile(history);
		history.updateEntries();
		return history;
	}

	SubmissionHistoryEntry entry(SubmissionHistory history, String name) {
		return history.getSubmissionHistoryEntries().stream().filter(e -> e.getTaskName().equals(name)).findFirst()
				.orElseThrow();
	}

	@Test
	void readsEachSubmissionWithItsStatusAndLog() throws Exception {
		// two submissions in the same second, and one without a track file yet
		submit(1797512681, "run1", "1797512681;FASTQC;Started;1", "1797512682;FASTQC;Processing;/in/a.fastq",
				"1797512690;FASTQC;Ended;Finished;");
		Files.writeString(module.resolve("log/run1_1797512681.log"), "Analysis complete for a.fastq\n");
		submit(1797512681, "run2", "1797512681;FASTQC;Started;2", "1797512683;FASTQC;Ended;Failed;Missing input");
		submit(1797512700, "run3");
		// submit always creates a track file, so it is removed here to leave run3 without one.
		Files.delete(module.resolve("track/run3_1797512700.track"));

		SubmissionHistory history = refreshed(new SubmissionHistory());
		assertEquals(3, history.getSubmissionHistoryEntries().size());
		SubmissionHistoryEntry run1 = entry(history, "run1");
		assertEquals(ExecStatus.Finished, run1.getStatus());
		assertEquals("Analysis complete for a.fastq\n", run1.getTrackInfo().getLogMsg());
		assertFalse(run1.getFinishTime().isEmpty());
		assertFalse(run1.getIsOpenForUpate());
		assertEquals(ExecStatus.Failed, entry(history, "run2").getStatus());
		assertEquals(ExecStatus.Unknown, entry(history, "run3").getStatus());
		assertTrue(entry(history, "run3").getIsOpenForUpate());

		// a later submission reaches the history with the server's changed hist.hist
		submit(1797512800, "run4", "1797512800;FASTQC;Started;4");
		// Moved a minute into the future so its modification time is newer than the one seen at
		// the first download.
		Files.setLastModifiedTime(module.resolve("hist.hist"), FileTime.fromMillis(System.currentTimeMillis() + 60000));
		assertEquals(ExecStatus.Running, entry(refreshed(history), "run4").getStatus());
	}

	@Test
	void datesAroundNewYearKeepTheirYear() {
		// 2024-12-31 12:00 UTC: its week already belongs to 2025
		SubmissionHistoryEntry entry = new SubmissionHistoryEntry(1735646400L, "run1", "f", "d", "j", "FASTQC", "");
		assertTrue(entry.getSubmissionTime().contains("-12-2024 "), entry.getSubmissionTime());
	}

	@Test
	void stopEndsTheRunningJobCanceled() throws Exception {
		// the job's script: a process group leader, as the pipeline server starts it
		Process job = new ProcessBuilder("setsid", "sleep", "60").start();
		// In seconds, like the timestamps in the track records.
		long now = System.currentTimeMillis() / 1000;
		// The Started record carries the sleeping process's pid, the process that stop must end.
		submit(now, "run1", now + ";FASTQC;Started;" + job.pid());
		SubmissionHistory history = refreshed(new SubmissionHistory());
		SubmissionHistoryEntry entry = entry(history, "run1");
		assertEquals(ExecStatus.Running, entry.getStatus());

		history.stop(entry);
		// Returns true only if the sleep ended within five seconds, well before its own 60.
		assertTrue(job.waitFor(5, TimeUnit.SECONDS));
		assertEquals(ExecStatus.Canceled, entry.getStatus());
		assertTrue(Files.readString(module.resolve("track/run1_" + now + ".track")).contains(";FASTQC;Ended;Canceled;"));
	}

	@Test
	void deleteRemovesTheEntryHereAndOnTheServer() throws Exception {
		submit(1797512681, "run1", "1797512681;FASTQC;Started;1", "1797512690;FASTQC;Ended;Finished;");
		submit(1797512700, "run2", "1797512700;FASTQC;Started;2", "1797512710;FASTQC;Ended;Failed;");
		SubmissionHistory history = refreshed(new SubmissionHistory());

		history.delete(entry(history, "run1"));
		assertEquals(List.of("run2"), names(history));
		// Both the server's hist.hist and the local copy under user.home are checked; only the
		// name field of the first line is compared.
		for (Path hist : List.of(module.resolve("hist.hist"), localHome.resolve(".calvetro/"
				+ PreferenceManager.getInstance().get("ssh_user", "") + "/pipelinestools/hist.hist")))
			assertEquals(List.of("run2"), List.of(Files.readAllLines(hist).get(0).split(";")[1]), hist.toString());
		assertFalse(Files.exists(module.resolve("track/run1_1797512681.track")));
		// A fresh history read back from the server no longer shows run1.
		assertEquals(List.of("run2"), names(refreshed(new SubmissionHistory())));
	}

	/**
	 * Task names in the order the history lists its entries.
	 */
	static List<String> names(SubmissionHistory history) {
		List<String> names = new ArrayList<>();
		history.getSubmissionHistoryEntries().forEach(e -> names.add(e.getTaskName()));
		return names;
	}
}
