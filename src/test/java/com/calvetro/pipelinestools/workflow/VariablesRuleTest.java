/*
 * Checks how VariablesRule ties one JobVariable of the FASTQC job to another, how a Range option
 * turns into its command-line text and its bash array entry, and that the background command block
 * takes the screen-log lock before it writes.
 */
package com.calvetro.pipelinestools.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvetro.pipelinestools.workflow.VariablesRule.Action;
import com.calvetro.pipelinestools.workflow.VariablesRule.Condition;
import com.calvetro.pipelinestools.workflow.variables.JobVariable;
import com.calvetro.shared.jobs.PreProcessingFASTAQCJob;

import org.junit.jupiter.api.Test;

/**
 * Rules between two variables of the FASTQC job, a Range option on the command line, and the
 * background block's lock on the screen log.
 */
class VariablesRuleTest {

	@Test
	void setValueRuleAndItsReverseResetFollowTheCondition() {
		PreProcessingFASTAQCJob job = new PreProcessingFASTAQCJob();
		JobVariable q = job.getVariable(PreProcessingFASTAQCJob.FILTER_OPT_Q);
		JobVariable qp = job.getVariable(PreProcessingFASTAQCJob.FILTER_OPT_QP);
		// The last argument true makes the rule work both ways: q set to 30 gives qp the value 90,
		// and q set to 20 afterwards resets qp to an empty value instead of leaving 90.
		new VariablesRule(q, qp, Condition.EqualTo, Action.SetValueTo, "30", "90", true);

		q.setValue("30");
		assertEquals("90", qp.getValue());
		q.setValue("20");
		assertEquals("", qp.getValue());
	}

	@Test
	void enableRuleDisablesTheTargetWhileTheConditionIsFalse() {
		PreProcessingFASTAQCJob job = new PreProcessingFASTAQCJob();
		JobVariable q = job.getVariable(PreProcessingFASTAQCJob.FILTER_OPT_Q);
		JobVariable contaminants = job.getVariable(PreProcessingFASTAQCJob.OPTION_CONTAMINANTS_FILE);
		// The rule is never stored; building it is enough to attach it, as descHasEnableActions on
		// the target shows.
		new VariablesRule(q, contaminants, Condition.NotEqualTo, Action.Enable, "", true);
		assertTrue(contaminants.descHasEnableActions());

		q.setValue("20");
		contaminants.setValue("/data/contaminants.txt");
		// The flag and value come padded with one space on each side, as asserted here.
		assertEquals(" -c /data/contaminants.txt ", contaminants.getCMDParamaterValue());
		// Emptying q makes the NotEqualTo "" condition false, which clears the target and drops it
		// from the bash output as well.
		q.setValue("");
		assertEquals("", contaminants.getValue());
		assertEquals("", contaminants.getCMDParamaterValueAsBashVar());
	}

	@Test
	void rangeOptionReachesTheCommandLine() {
		WorkflowJobDesc desc = new WorkflowJobDesc("J");
		VariableDesc threads = new VariableDesc("THREADS", VariableDesc.VariableType.Range, VariableDesc.VariableRole.Option);
		threads.setCommandParamater("-t");
		desc.addVariable(threads);
		WorkflowJob job = new WorkflowJob(desc) {
		};
		job.setValue("THREADS", "4");
		assertEquals(" -t 4 ", job.getVariable("THREADS").getCMDParamaterValue());
		// In bash the flag is kept in an associative array keyed by job name, variable and cmdKey,
		// with its trailing space kept.
		assertTrue(job.getVariable("THREADS").getCMDParamaterValueAsBashVar().contains("J_oa[THREADS,cmdKey]=\"-t \""));
	}

	@Test
	void backgroundBlockLocksTheLogOnTheLockFile() {
		String block = BashHelper.command_background_withTrack("${f}", "true", "id");
		// The block is passed as the failure message so a mismatch prints the whole generated
		// script.
		assertTrue(block.contains("eval \"exec ${SCREEN_LOG_LOCK_HANDLER}>${SCREEN_LOG_LOCK_FILENAME}\""), block);
	}
}
