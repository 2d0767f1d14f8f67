/*
 * Tests PreProcessingFASTAQCJob: the bash script that getJobCommand builds from its values, its
 * validation, its defaults when the process settings are absent, and what runJob posts to a
 * pipeline server. fastqcJob sets a common set of values. assertBashSyntax pipes a script to bash
 * -n, which parses it without running it, so each script is checked to be valid bash. The last
 * test points PipelineExecutor.SERVER_URL at an in-test HTTP server and user.home at a temporary
 * folder, and restores both in finally.
 */
package com.calvetro.shared.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvetro.pipelinestools.utils.PipelineExecutor;
import com.calvetro.pipelinestools.workflow.variables.FileVariable;
import com.calvetro.utils.PreferenceManager;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The FASTQC job: its script, its validation, and its submission through runJob and
 * PipelineExecutor to a pipeline server (here an in-test HTTP server that records the post).
 */
class PreProcessingFASTAQCJobTest {

	/**
	 * Paths starting with ~ are expected in the script as ${HOME}; for example, ~/in/a.fastq
	 * becomes ${HOME}/in/a.fastq.
	 */
	private static PreProcessingFASTAQCJob fastqcJob(String inputFiles) {
		PreProcessingFASTAQCJob job = new PreProcessingFASTAQCJob();
		// One input file per line; passing an empty string leaves the required field unset.
		job.setValue(PreProcessingFASTAQCJob.INPUT_FILES, inputFiles);
		job.setValue("INPUT_OUTPUT_FOLDER", "~/out");
		job.setValue(PreProcessingFASTAQCJob.OPTION_CONTAMINANTS_FILE, "~/in/contaminants.txt");
		job.setValue(PreProcessingFASTAQCJob.FILTER_OPT_Q, "20");
		job.setValue(PreProcessingFASTAQCJob.FILTER_OPT_SC, "10");
		job.setValue(PreProcessingFASTAQCJob.FILTER_OPT_GC, "30");
		return job;
	}

	static void assertBashSyntax(String script) throws Exception {
		// Merging stderr into the stream read below makes bash's syntax errors the assertion
		// message.
		Process bash = new ProcessBuilder("bash", "-n").redirectErrorStream(true).start();
		// Closing stdin marks the end of the script. The output is drained before waitFor, because
		// bash could block on a full pipe and waitFor would then never return.
		try (OutputStream in = bash.getOutputStream()) {
			in.write(script.getBytes(StandardCharsets.UTF_8));
		}
		String errors = new String(bash.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, bash.waitFor(), errors);
	}

	@Test
	void jobCommandDeclaresInputsPassesOptionsAndChecksOutputs() throws Exception {
		String script = fastqcJob("~/in/a.fastq\n~/in/b.fastq").getJobCommand();
		assertBashSyntax(script);
		// Each input line gets its own index, 0,0 then 0,1, in the order the lines were given.
		assertTrue(script.contains("FASTQC_INPUT_FILES[0,0]=\"${HOME}/in/a.fastq\""), script);
		assertTrue(script.contains("FASTQC_INPUT_FILES[0,1]=\"${HOME}/in/b.fastq\""));
		assertTrue(script.contains("FASTQC_oa[OPTION_CONTAMINANTS_FILE,cmdKey]=\"-c \""));
		assertTrue(script.contains("FASTQC_oa[OPTION_CONTAMINANTS_FILE,cmdValue]=\"${FASTQC_OPTION_CONTAMINANTS_FILE}\""));
		// Two spaces separate the path and the options, and the line ends in two spaces; the match
		// is exact.
		assertTrue(script.contains("cmdPart1=\"${FASTQC_PATH}  ${FASTQC_oa_all}  \""));
		assertTrue(script.contains("FASTQC_Q_Filter=\"20\""));
		assertTrue(script.contains("-q ${FASTQC_Q_Filter}"));
		assertTrue(script.contains("-sc ${FASTQC_SC_Filter}"));
		assertTrue(script.contains("fastqcFilter.py"));
		// each report is checked and a missing one fails the job
		assertTrue(script.contains("track_check Output \"Fail\" \"${_File}\" \"Exist\" \"Missing\""));
		assertTrue(script.contains("track_end 'FASTQC' Failed"));
		assertTrue(script.contains("track_end 'FASTQC' Finished"));
	}

	@Test
	void aJobIsBuiltWithoutTheProcessSettings() throws Exception {
		Field field = PreferenceManager.class.getDeclaredField("properties");
		field.setAccessible(true);
		Properties settings = (Properties) field.get(PreferenceManager.getInstance());
		// The removed values are kept so that finally can put them back for other tests.
		Object max = settings.remove("MAX_PROCESSES");
		Object processes = settings.remove("DEFAULT_NUMBER_PROCESSES");
		try {
			PreProcessingFASTAQCJob job = new PreProcessingFASTAQCJob();
			// Without the settings, the job is expected to fall back to a maximum of 4 and a value
			// of 1.
			assertEquals(4.0, job.getVariable("USER_MAX_NUM_SPAWN_PROCESSES").getDescMaxValue());
			assertEquals("1", job.getValue("USER_MAX_NUM_SPAWN_PROCESSES"));
		} finally {
			settings.put("MAX_PROCESSES", max);
			settings.put("DEFAULT_NUMBER_PROCESSES", processes);
		}
	}

	@Test
	void pairingOptionsReachTheOutputListAndACommaRowIsSkipped() {
		PreProcessingFASTAQCJob job = fastqcJob("");
		FileVariable input = (FileVariable) job.getVariable(PreProcessingFASTAQCJob.INPUT_FILES);
		FileVariable output = (FileVariable) job.getVariable("OUTPUT_FILES");
		// Turning on pairing options for the input is expected to turn them on for OUTPUT_FILES
		// too, while the paired flag itself stays off there.
		input.setShowPairingOptions(true);
		assertTrue(output.getShowPairingOptions());
		assertFalse(output.getIsPairedFiles());

		input.setIsPairedFiles(true);
		// The second row holds only a comma, an empty pair, which validation is expected to skip
		// rather than report.
		input.setValue("~/in/a_1.fastq,~/in/a_2.fastq\n,");
		assertTrue(job.isValid(), job.getAllErrorMsgs().toString());
	}

	@Test
	void missingRequiredInputMakesTheJobInvalidWithItsMessage() {
		PreProcessingFASTAQCJob job = fastqcJob("");
		assertFalse(job.isValid());
		assertTrue(job.getAllErrorMsgs().contains("Input File(s) field is required."), job.getAllErrorMsgs().toString());
		// An invalid job yields no script, and runJob returns false.
		assertNull(job.getJobCommand());
		assertFalse(job.runJob("user", "secret"));
	}

	@Test
	void runJobPostsTheScriptToThePipelineServer(@TempDir Path home) throws Exception {
		List<Map<String, String>> posts = new ArrayList<>();
		// The handler removes answers in order: true for the first runJob, then a false;...
		// failure for the second.
		List<String> answers = new ArrayList<>(List.of("true", "false;cannot write the command file"));
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/run", exchange -> {
			Map<String, String> form = new HashMap<>();
			// The body is form-urlencoded: fields are split on &, each field is split at its first
			// =, and the value is URL-decoded while the key is used as sent.
			for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				String[] kv = field.split("=", 2);
				form.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
			}
			posts.add(form);
			byte[] answer = answers.remove(0).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		String oldUrl = PipelineExecutor.SERVER_URL;
		String oldHome = System.getProperty("user.home");
		PipelineExecutor.SERVER_URL = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
				+ server.getAddress().getPort();
		System.setProperty("user.home", home.toString()); // runJob leaves a copy of the script there
		try {
			PreProcessingFASTAQCJob job = fastqcJob("~/in/a.fastq\n~/in/b.fastq");
			job.setValue("INPUT_CUSTOM_JOB_NAME", "run1");
			assertTrue(job.runJob("user", "secret"));
			Map<String, String> form = posts.get(0);
			assertEquals("user", form.get("user"));
			assertEquals("secret", form.get("password"));
			// The command file sits in a folder named after the job (run1) under the output folder
			// (~/out).
			assertEquals("${HOME}/out/run1/.FASTQC_command", form.get("commandFile"));
			assertTrue(form.get("before").contains("mkdir ${FASTQC_JOB_OUTPUT_FOLDER}"), form.get("before"));
			String command = form.get("command");
			// before and command are parsed together as one script, with before first, since the
			// command uses what before sets up.
			assertBashSyntax(form.get("before") + command);
			assertTrue(command.contains("source helper.sh"));
			assertTrue(command.contains("submit_entry 'pipelinestools' 'run1' \"${HOME}/out/run1/.FASTQC_command\""));
			// The job's output is redirected to FASTQC_log in the run folder, and cache_log
			// follows on the next line.
			assertTrue(command.contains(") &> ${HOME}/out/run1/FASTQC_log\ncache_log"), command);

			// a job the server does not start is not run
			assertFalse(job.runJob("user", "secret"));
		} finally {
			PipelineExecutor.SERVER_URL = oldUrl;
			System.setProperty("user.home", oldHome);
			// A delay of 0 stops the server at once, freeing its port for other tests.
			server.stop(0);
		}
	}
}
