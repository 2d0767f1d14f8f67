package com.calvetro.pipelinestools.utils;

import com.calvetro.utils.PreferenceManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Hands a job's script to the pipeline server: an HTTP POST (form fields command, before, after,
 * commandFile, and user and password when given) to SERVER_URL + "/run". The server runs before,
 * writes command to commandFile and starts it in the background; it answers "true" when it
 * started the job, "false;reason" otherwise. A command posted to SERVER_URL + "/exec" runs at once;
 * the answer is "true" when it exited with 0.
 */
public class PipelineExecutor {

	/** The pipeline server (setting pipeline_url). */
	public static String SERVER_URL = PreferenceManager.getInstance().get("pipeline_url", "http://127.0.0.1:8091");

	public static boolean runCommandWithHTTP(String command, String before, String after, String commandFile) {
		return runCommandWithHTTP(command, before, after, commandFile, null, null);
	}

	/**
	 * @return true when the server accepted and started the job
	 */
	public static boolean runCommandWithHTTP(String command, String before, String after, String commandFile,
			String user, String password) {
		StringBuilder form = new StringBuilder();
		addField(form, "command", command);
		addField(form, "before", before);
		addField(form, "after", after);
		addField(form, "commandFile", commandFile);
		return post("/run", form, user, password);
	}

	/**
	 * Has the pipeline server run command with bash, in the account's home with its scripts on the
	 * PATH, and wait for it (POST SERVER_URL + "/exec", field command).
	 * @return true when the command ran and exited with 0
	 */
	public static boolean execCommandWithHTTP(String command, String user, String password) {
		StringBuilder form = new StringBuilder();
		addField(form, "command", command);
		return post("/exec", form, user, password);
	}

	private static boolean post(String action, StringBuilder form, String user, String password) {
		if (user != null) {
			addField(form, "user", user);
			addField(form, "password", password);
		}
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(SERVER_URL + action).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(60000);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(form.toString().getBytes(StandardCharsets.UTF_8));
			}
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				System.out.println("Pipeline server answered " + connection.getResponseCode());
				return false;
			}
			String answer;
			try (InputStream in = connection.getInputStream()) {
				answer = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
			}
			if (!answer.equals("true"))
				System.out.println("Pipeline server: " + answer);
			return answer.equals("true");
		} catch (IOException e) {
			System.out.println("Pipeline server " + SERVER_URL + ": " + e);
			return false;
		}
	}

	private static void addField(StringBuilder form, String name, String value) {
		if (form.length() > 0)
			form.append('&');
		form.append(name).append('=').append(URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8));
	}
}
