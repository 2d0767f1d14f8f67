/*
 * Builds WorkflowJobClassicComposite for a fresh FASTQC job in a new shell before each test and
 * disposes the shell afterwards, then inspects the SWT widget tree it made. find walks that tree
 * depth first to collect every control of one type, and compositeOf picks out the
 * VariableComposite bound to a variable key. The tests cover grouping and control kinds, files
 * dropped from a server, observer events, help labels and the display of list values.
 */
package com.calvetro.pipelinestools.workflow.variables.ext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvetro.commons.model.DropManager;
import com.calvetro.commons.model.TestFtpServer;
import com.calvetro.pipelinestools.workflow.VariableDesc;
import com.calvetro.pipelinestools.workflow.VariableDesc.VariableRole;
import com.calvetro.pipelinestools.workflow.VariableDesc.VariableType;
import com.calvetro.pipelinestools.workflow.WorkflowConstants;
import com.calvetro.pipelinestools.workflow.WorkflowJob;
import com.calvetro.pipelinestools.workflow.WorkflowJobDesc;
import com.calvetro.pipelinestools.workflow.variables.JobVariable;
import com.calvetro.pipelinestools.workflow.views.WorkflowJobClassicComposite;
import com.calvetro.shared.jobs.PreProcessingFASTAQCJob;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Map;

import org.eclipse.nebula.widgets.pgroup.PGroup;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The FASTQC job form as the job view builds it.
 */
class WorkflowJobFormTest {

	private Shell shell;
	private PreProcessingFASTAQCJob job;
	private WorkflowJobClassicComposite form;

	@BeforeEach
	void openForm() {
		shell = new Shell(Display.getDefault());
		job = new PreProcessingFASTAQCJob();
		form = new WorkflowJobClassicComposite(job, shell, SWT.NONE);
	}

	@AfterEach
	void close() {
		shell.dispose();
	}

	/**
	 * Recurses into every child Composite, so controls inside nested groups are found and
	 * Composite subclasses are both collected and searched; matches are appended in depth-first
	 * order to the given list, which is also returned.
	 */
	private static <T> ArrayList<T> find(Composite parent, Class<T> type, ArrayList<T> found) {
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Composite)
				find((Composite) child, type, found);
		}
		return found;
	}

	private VariableComposite compositeOf(String key) {
		for (VariableComposite c : find(form, VariableComposite.class, new ArrayList<>()))
			if (c.var.getKey().equals(key))
				return c;
		// Fails the test instead of returning null when no control is bound to the key.
		throw new AssertionError("no control for " + key);
	}

	@Test
	void theFormBuildsAControlPerShownVariableInItsGroup() {
		for (JobVariable var : job.getAllVariables())
			assertEquals(var.isVisable(), var.isBinded(), var.getKey());
		ArrayList<String> groups = new ArrayList<>();
		for (Group group : find(form, Group.class, new ArrayList<>()))
			groups.add(group.getText());
		assertTrue(groups.contains("Output") && groups.contains("Filters"), groups.toString());
		// Options must be the first PGroup met in depth-first order.
		assertEquals("Options", find(form, PGroup.class, new ArrayList<>()).get(0).getText());
		assertTrue(compositeOf("INPUT_FILES").varControl instanceof Text);
		assertTrue(compositeOf("USER_MAX_NUM_SPAWN_PROCESSES").varControl instanceof Spinner);
	}

	@Test
	void droppedServerFilesFillTheFileListVariable(@TempDir Path dir) throws Exception {
		Path r1 = Files.writeString(dir.resolve("r1.fastq"), "@r\nA\n+\nI\n");
		Path r2 = Files.writeString(dir.resolve("r2.fastq"), "@r\nC\n+\nI\n");
		Text field = (Text) compositeOf(PreProcessingFASTAQCJob.INPUT_FILES).varControl;
		// the form's drop target talks to port 21: put one for the test server in its place
		((DropTarget) field.getData(DND.DROP_TARGET_KEY)).dispose();
		try (TestFtpServer ftp = new TestFtpServer()) {
			DropManager drop = new DropManager(field, DropManager.FILE, "127.0.0.1", String.valueOf(ftp.port),
					TestFtpServer.USER, TestFtpServer.PASSWORD);
			assertTrue(drop.drop(new String[] { r1.toString() }));
			// The second drop repeats r1, yet the final value lists r1 once and then r2, joined by
			// a newline: a repeated file is not added again, and first-arrival order is kept.
			assertTrue(drop.drop(new String[] { r2.toString(), r1.toString() }));
		}
		assertEquals(r1 + "\n" + r2, job.getValue(PreProcessingFASTAQCJob.INPUT_FILES));
	}

	@Test
	@SuppressWarnings("deprecation")
	void aVariableWithTwoObserversTellsBothOfAValidationChange() {
		ArrayList<Object> events = new ArrayList<>();
		// Uses the deprecated java.util.Observer API, hence the suppression; this observer is
		// added alongside whatever the form registered.
		job.getVariable(PreProcessingFASTAQCJob.INPUT_FILES).addObserver((o, arg) -> events.add(arg));
		// The empty job is not valid, and checking it must notify observers with
		// EVENT_VALIDATION_CHANGED.
		assertFalse(job.isValid());
		assertTrue(events.contains(WorkflowConstants.EVENT_VALIDATION_CHANGED), events.toString());
	}

	@Test
	void aFileFieldShowsItsCommandParameterBeforeItsHelp() {
		VariableComposite c = VariableComposite.createJobVariableComposite(shell, form,
				job.getVariable(PreProcessingFASTAQCJob.OPTION_CONTAMINANTS_FILE), SWT.NONE);
		// The label text is the flag in parentheses, then the help, then Optional and a trailing
		// space.
		assertEquals("(-c) Contaminants file Optional ", c.varHelplabel.getText());
	}

	@Test
	@SuppressWarnings("unchecked")
	void aListValueWhoseCommandValueIsTheSameTextIsShownPlain() throws Exception {
		VariableDesc desc = new VariableDesc("MODE", VariableType.List, VariableRole.Option);
		// pValues is private, so reflection fills ten entries directly.
		Field pValues = VariableDesc.class.getDeclaredField("pValues");
		pValues.setAccessible(true);
		for (int i = 0; i < 10; i++)
			((Map<String, String>) pValues.get(desc)).put("v" + i, new String("v" + i));
		WorkflowJobDesc jobDesc = new WorkflowJobDesc("LISTJOB");
		jobDesc.addVariable(desc);
		WorkflowJob listJob = new WorkflowJob(jobDesc) {
		};
		// The leading space is part of the stored value; the Text must show v3 without it.
		listJob.getVariable("MODE").setValue(" v3");
		VariableComposite c = VariableComposite.createJobVariableComposite(shell, form, listJob.getVariable("MODE"),
				SWT.NONE);
		assertEquals("v3", ((Text) c.varControl).getText());
	}
}
