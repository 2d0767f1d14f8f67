/*
 * Models one configurable pipeline job as a set of typed variables taken from a job description,
 * and turns those variables into bash script text that is submitted for execution. Construction
 * copies the description's variables into several lookup maps that addVariable keeps in step,
 * after adding the standard output-folder, email and process-count variables. getJobCommand first
 * pulls values mapped from upstream jobs and validates them. It then emits declarations, the
 * output of the subclass generate* hooks, output checks and a tracked end status. runJob wraps
 * that body with environment setup, logging and optional email, and hands both parts to
 * PipelineExecutor, while variable mappings keep the preJobs/postJobs links of both jobs in step.
 */
package com.calvetro.pipelinestools.workflow;

import com.calvetro.pipelinestools.utils.PipelineExecutor;
import com.calvetro.pipelinestools.utils.PipelineUtils;
import com.calvetro.pipelinestools.workflow.variables.FileVariable;
import com.calvetro.pipelinestools.workflow.variables.JobVariable;
import com.calvetro.utils.Constants;
import com.calvetro.utils.PreferenceManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * Subclasses supply the tool command itself by overriding the generate* hooks; this base class
 * owns variable bookkeeping, validation, dependency links and the shared script scaffolding around
 * the command.
 */
public abstract class WorkflowJob extends ITaskBindable {
    protected static final String OPTION_AUTO = "auto";
    /**
     * Returned by getParent and prefixed onto getFullKey; when non-null, getJobCommand adds a
     * Started tracking event and wraps the command body in a block redirected to the job log.
     */
    protected Workflow workflow = null;
    protected WorkflowJobDesc jobDesc = null;
    /**
     * Used as the key in both this job's preJobs and the other job's postJobs, so two jobs with
     * the same jobName overwrite each other's entries there.
     */
    protected String jobName;
    /**
     * Runtime id used in bash array names, log file names and tracking calls; it can differ from
     * getJobDescID, which prefers the description's id.
     */
    protected String jobId;

    /**
     * Authoritative key-to-variable lookup behind getValue, getVariable, hasVariable and isValid.
     */
    private HashMap<String, JobVariable> variables = new HashMap<String, JobVariable>();
    /**
     * Keyed by the insertion index taken from varCount; getAllVariables returns this map's values,
     * so every role filter and declaration loop reads from here.
     */
    private HashMap<Integer, JobVariable> orderedVariables = new HashMap<Integer, JobVariable>();
    /**
     * Both the primary and the alternate command switch point at the same variable; registering a
     * switch that is already present replaces the earlier variable.
     */
    private HashMap<String, JobVariable> paramSwitchToVariables = new HashMap<String, JobVariable>();
    /**
     * Holds one variable per group because put overwrites, so only the last variable registered in
     * a group stays reachable here; groupsName keeps the distinct names in first-seen order.
     */
    private HashMap<String, JobVariable> groupsToVariables = new HashMap<String, JobVariable>();
    private HashMap<String, JobVariable> subProgToVariables = new HashMap<String, JobVariable>();
    private ArrayList<String> groupsName = new ArrayList<String>();
    /**
     * Drives the extra declare -A arrays and the per-sub-program option strings in getJobCommand,
     * one per distinct name.
     */
    private ArrayList<String> subProgsName = new ArrayList<String>();
    /**
     * Next free index for orderedVariables; incremented after every new registration in
     * addVariable and setValue.
     */
    private int varCount = 0;

    /**
     * Leaves jobDesc null and registers no variables, so getJobDescID falls back to jobId until a
     * subclass calls initJobFromDesc itself.
     */
    protected WorkflowJob() {

    }

    /**
     * Field initialisers of this class, including isParallelJob = true, have run before this body,
     * but subclass initialisers run only afterwards, so a subclass changing isParallelJob in its
     * own field declaration does not affect this call.
     */
    public WorkflowJob(WorkflowJobDesc jobDesc) {
        this.jobDesc = jobDesc;
        initJobFromDesc(jobDesc);
    }

    protected void initJobFromDesc(WorkflowJobDesc jobDesc) {
        jobId = jobDesc.jobId;
        // The public constructor reaches this overload, so every job built from a description gets
        // the output-folder, email and process-count variables unless a subclass calls the
        // four-argument form.
        initJobFromDesc(jobDesc, true, true, isParallelJob);
    }

    /**
     * Mutates the passed description by adding the standard variables to it, then wraps every
     * description variable in a JobVariable through addVariable.
     */
    protected void initJobFromDesc(WorkflowJobDesc jobDesc, boolean createEmailVar,
            boolean createOutputFolderVar, boolean createParallelOption) {
        jobId = jobDesc.jobId;
        // JobOuput
        if (createOutputFolderVar) {
            VariableDesc outputfolderVar = WorkflowJob.createInputOutputFolderVar();
            jobDesc.addVariable(outputfolderVar);
            VariableDesc outputfolderNameVar = WorkflowJob.createCustomOutputFolderNameVar();
            // Appends the job id to the help text; for jobId "align1" the help ends with " Default
            // align1".
            outputfolderNameVar.setHelpMsg(
                    outputfolderNameVar.getHelpMsg() + " Default " + jobId);
            jobDesc.addVariable(outputfolderNameVar);
        }
        // Email
        if (createEmailVar) {
            VariableDesc emailNotification = WorkflowJob.createNotificatinEmailVar();
            jobDesc.addVariable(emailNotification);
        }
        // parallel
        if (createParallelOption) {
            jobDesc.addVariable(WorkflowJob.createUserMaxNumSpawnProcessesVar());
        }
        // Includes the standard variables just added; addVariable ignores any key already
        // registered, so the first description for a key wins.
        for (VariableDesc varDesc : jobDesc.getAllVariables()) {
            addVariable(varDesc);
        }

        if (createOutputFolderVar) {
            // Runs only when the folder variables were created, since getVariable would return
            // null otherwise; it presets the custom name to the description id so the output
            // folder defaults to it.
            this.getVariable("INPUT_CUSTOM_JOB_NAME").setValue(this.getJobDescID());
        }
    }

    private void enforceRules() {
        for (JobVariable var : this.getAllVariables()) {
            var.enforceRules();
        }
    }

    public WorkflowJobDesc getJobDesc() {
        return jobDesc;
    }

    /**
     * The base version accepts the proposed value unchanged; an override can return a different
     * value to be stored instead.
     */
    public String notifyVarValueChanging(String varKey, String newValue) {
        return newValue;
    }

    /**
     * The base version always reports the change as accepted.
     */
    public boolean notifyVarValueChanged(String varKey, String value) {
        return true;
    }

    /**
     * An unknown key creates a new variable through JobVariable.createVariable(this, key); it is
     * registered in variables and orderedVariables only, not in the switch, group or sub-program
     * maps nor in jobDesc.
     */
    public void setValue(String key, String value) {
        if (variables.containsKey(key)) {
            JobVariable var = variables.get(key);
            var.setValue(value);
        } else {
            JobVariable var = JobVariable.createVariable(this, key);
            var.setValue(value);
            variables.put(var.getKey(), var);
            orderedVariables.put(varCount, var);
            varCount++;
        }
    }

    /**
     * A switch that no variable registered is ignored silently.
     */
    public void setValueByCMDSwitch(String cmdSwith, String value) {
        if (paramSwitchToVariables.containsKey(cmdSwith)) {
            JobVariable var = paramSwitchToVariables.get(cmdSwith);
            var.setValue(value);
        }
    }

    /**
     * Returns null for a switch that no variable registered, primary or alternate.
     */
    public JobVariable getVariableByCMDSwitch(String cmdSwith) {
        if (paramSwitchToVariables.containsKey(cmdSwith)) {
            return paramSwitchToVariables.get(cmdSwith);
        }
        return null;

    }

    /**
     * Booleans are stored as the strings "true" and "false".
     */
    public void setValue(String key, boolean value) {
        setValue(key, value ? "true" : "false");
    }

    /**
     * Registers one description-backed variable in every lookup map; a key already present is
     * skipped entirely, so duplicates never consume an index.
     */
    protected void addVariable(VariableDesc varDesc) {
        if (hasVar(varDesc.getKey()))
            return;
        JobVariable var = JobVariable.createVariable(this, varDesc);
        variables.put(var.getKey(), var);
        // Keeps jobDesc in step when a variable description arrives that the description does not
        // yet contain.
        if (!jobDesc.hasVar(var.getKey())) {
            jobDesc.addVariable(varDesc);
        }
        // Uses the current count as the index; varCount is only incremented at the end of the
        // method.
        orderedVariables.put(varCount, var);
        // An empty command parameter means the variable has no switch, so it can only be set by
        // key.
        if (!var.getDescCommandParamater().isEmpty()) {
            paramSwitchToVariables.put(var.getDescCommandParamater(), var);
        }
        if (!var.getDescCommandParamaterAlt().isEmpty()) {
            paramSwitchToVariables.put(var.getDescCommandParamaterAlt(), var);
        }

        // Sub-program names are collected once each and later produce their own option arrays and
        // strings.
        if (varDesc.isSubProg()) {
            subProgToVariables.put(varDesc.getSubProgName(), var);
            if (!subProgsName.contains(varDesc.getSubProgName())) {
                subProgsName.add(varDesc.getSubProgName());
            }
        }
        if (varDesc.hasGroup()) {
            groupsToVariables.put(varDesc.getVarGroup(), var);
            if (!groupsName.contains(varDesc.getVarGroup())) {
                groupsName.add(varDesc.getVarGroup());
            }
        }

        varCount++;
    }

    /**
     * Returns null for an unknown key; runJob and getJobCommand call methods on results for the
     * standard keys without null checks, so those variables must exist.
     */
    public String getValue(String key) {
        if (variables.containsKey(key))
            return variables.get(key).getValue();
        return null;
    }

    public boolean runJob() {
        return runJob(null, null);
    }

    /**
     * Validates first and returns false without submitting anything when any variable is invalid.
     * Otherwise it builds a setup part (before) and a main part (commandItself) and returns the
     * executor's result.
     */
    public boolean runJob(String userName, String password) {
        if (!isValid())
            return false;

        // Chooses the output folder name: the custom job name if set, else the job id. For jobId
        // "j7" and an empty custom name, both INPUT_CUSTOM_JOB_NAME and JOB_OUTPUT_FOLDER become
        // "j7"; a custom name "run1" makes JOB_OUTPUT_FOLDER "run1".
        if (hasVariable("JOB_OUTPUT_FOLDER")) {
            String outputFolder = getJobID();
            this.getVariable("JOB_OUTPUT_FOLDER")
                    .setRelativeTo(getVariable("INPUT_OUTPUT_FOLDER"));
            String folderName = getVariable("INPUT_CUSTOM_JOB_NAME").getValue();
            if (!folderName.isEmpty())
                outputFolder = folderName;
            else
                setValue("INPUT_CUSTOM_JOB_NAME", outputFolder);
            setValue("JOB_OUTPUT_FOLDER", outputFolder);
        }

        // getJobCommand pulls mapped values again and revalidates before building the body.
        String command = this.getJobCommand();

        String jobOutputFolder = getValue("JOB_OUTPUT_FOLDER");
        if (jobOutputFolder.isEmpty()) {

        }

        // For folder "/data/run1" and description id "bwa", the paths are
        // "/data/run1/.bwa_command", "/data/run1/bwa_log" and "/data/run1/bwa_error"; the leading
        // dot hides the command file.
        StringBuilder commandBuilder = new StringBuilder();
        String commandFile = PipelineUtils
                .sanitizeFilePathWithTelda(jobOutputFolder + "/." + getJobDescID() + "_command");
        String logFile = PipelineUtils
                .sanitizeFilePathWithTelda(jobOutputFolder + "/" + getJobDescID() + "_log");
        String errorLogFile = PipelineUtils
                .sanitizeFilePathWithTelda(jobOutputFolder + "/" + getJobDescID() + "_error");

        // Setup part: exports the user's home, declares both folder variables and creates the job
        // output folder.
        commandBuilder.append("export USER_HOME=$HOME\n");
        commandBuilder.append(getVariable("INPUT_OUTPUT_FOLDER").getBashVarDecleration() + "\n");
        commandBuilder.append(getVariable("JOB_OUTPUT_FOLDER").getBashVarDecleration() + "\n");
        commandBuilder.append("mkdir " + getVariable("JOB_OUTPUT_FOLDER").getAsBashVarName() + "\n");
        // Snapshots the setup text and starts a fresh builder, so the rest forms the separate main
        // body passed as the first argument.
        String before = commandBuilder.toString();
        commandBuilder = new StringBuilder();

        if (hasVariable("USER_MAX_NUM_SPAWN_PROCESSES")) {
            String maxNumOfJobs = this.getValue("USER_MAX_NUM_SPAWN_PROCESSES");
            // The process count is single-quoted so the shell stores it literally.
            commandBuilder.append(BashHelper.USER_MAX_NUM_PROCESS_VAR + "="
                    + singleQuoteForBash(maxNumOfJobs) + "\n");
        }

        // Extends PATH with the pipeline base path before sourcing the helper scripts by bare
        // name.
        commandBuilder.append("export PATH=$PATH:" + Constants.PIPELINE_BASE_PATH + ";\n");
        commandBuilder.append("source helper.sh\n");
        commandBuilder.append("source trackHelper.sh\n");
        commandBuilder.append("source execPaths.sh\n");
        commandBuilder.append("job_subject=\"" + this.getJobDescID() + " Job\" ; " + "\n");
        // The folder variables are declared again in the body, which reaches the executor as a
        // string separate from before.
        commandBuilder.append(getVariable("INPUT_OUTPUT_FOLDER").getBashVarDecleration() + "\n");
        commandBuilder.append(getVariable("JOB_OUTPUT_FOLDER").getBashVarDecleration() + "\n");
        // All three email steps are gated on the same non-empty EMAIL_VAR test, so an empty
        // address turns email off completely.
        if (!this.getValue("EMAIL_VAR").isEmpty()) {
            commandBuilder.append("user_email=" + singleQuoteForBash(this.getValue("EMAIL_VAR")) + " ;"
                    + " " + "\n ");
        }

        commandBuilder.append("##    submission history and tracking   \n");
        // Records the submission with type "j", the command file, the output folder, the custom
        // job name and the module name before the start of the run is tracked.
        commandBuilder.append(Tracking.submitEntry(commandFile,
                getVariable("JOB_OUTPUT_FOLDER").getAsBashVarName(), "j",
                getValue("INPUT_CUSTOM_JOB_NAME"), Constants.MODULE_NAME, this.getJobDescID()));
        commandBuilder.append(Tracking.trackStart(this.getJobID()));
        // Runs the whole generated command in a subshell with stdout and stderr redirected to the
        // log file.
        commandBuilder.append("# Start of Main Command" + "\n( ");
        commandBuilder.append(command + " \n");
        commandBuilder.append(") &> " + logFile);
        // Chained to the subshell's exit status: success writes a finished message to
        // .emailbody.txt, failure writes a failed message.
        if (!this.getValue("EMAIL_VAR").isEmpty()) {
            commandBuilder.append(" && ( echo \" Job Finished attached log file \") > "
                    + ".emailbody.txt" + " || ( echo -e \" Job Failed \\n attached log file \") > "
                    + ".emailbody.txt" + " \n");
        }
        // cacheLog is given the log file and the custom job name after the main command completes.
        commandBuilder
                .append(Tracking.cacheLog(logFile, getValue("INPUT_CUSTOM_JOB_NAME")) + "\n");

        if (!this.getValue("EMAIL_VAR").isEmpty()) {
            // Mails the body file with the log attached and the job_subject line to user_email,
            // both shell variables set earlier in this body.
            commandBuilder.append("mail -a " + logFile
                    + " -s \"$job_subject\" $user_email < " + ".emailbody.txt" + "  ");
        }

        String commandItself = commandBuilder.toString();

        // Writes a copy of both script parts to test_command.sh in the user's home, overwriting it
        // each time; an IOException is printed and submission still goes ahead.
        try {
            File userPath = new File(System.getProperty("user.home"));
            Writer writer = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(userPath + "/test_command.sh"), "utf-8"));
            writer.write("commandItself:\n");
            writer.write(commandItself);
            writer.write("\n");
            writer.write("before:\n");
            writer.write(before + "\n");

            writer.close();
        } catch (IOException ex) {
            System.out.println(ex.getStackTrace());

        }

        // A null userName selects the executor overload without credentials; the no-argument
        // runJob always takes this path.
        if (userName == null) {
            return PipelineExecutor.runCommandWithHTTP(commandItself, before, "", commandFile);
        } else {
            return PipelineExecutor.runCommandWithHTTP(commandItself, before, "", commandFile,
                    userName, password);
        }
    }

    /**
     * Returns null when validation fails after mapped values are pulled. Otherwise it returns the
     * full script: track variables, declarations, option arrays, the subclass command, output
     * checks and the final status branch.
     */
    public String getJobCommand() {
        // Copies upstream output values into mapped inputs first, so validation and declarations
        // see the current values.
        autoConnentData();
        if (!isValid())
            return null;
        // The init hook runs after validation and before any text is produced.
        generateCommandInit();

        // Unlike runJob, this fills JOB_OUTPUT_FOLDER only when it is still empty, keeping a value
        // already set.
        if (hasVariable("JOB_OUTPUT_FOLDER")) {
            String outputFolder = getValue("JOB_OUTPUT_FOLDER");
            this.getVariable("JOB_OUTPUT_FOLDER")
                    .setRelativeTo(getVariable("INPUT_OUTPUT_FOLDER"));
            if (outputFolder.isEmpty()) {
                outputFolder = getJobID();
                String folderName = getVariable("INPUT_CUSTOM_JOB_NAME").getValue();
                if (!folderName.isEmpty())
                    outputFolder = folderName;
                else {
                    setValue("INPUT_CUSTOM_JOB_NAME", outputFolder);
                }
                setValue("JOB_OUTPUT_FOLDER", outputFolder);
            }
        }
        StringBuilder builder = new StringBuilder();

        builder.append(
                "########################### Job Track Variables ################################## \n");
        // The status variables start optimistic, Finished and Pass; the output checks and filter
        // checks appended later may overwrite them.
        builder.append(BashHelper.assign("_g_job_exec_status",
                Tracking.TrackEndStatus.Finished.toString()) + "\n");

        builder.append(BashHelper.assign("_g_filter_status",
                Tracking.TrackCheckLevels.Pass.toString()) + "\n");
        // The Started event is logged only for jobs inside a workflow.
        if (this.getParent() != null)
            builder.append(Tracking.trackLog(Tracking.TrackEventType.Started, this.getJobID()));
        builder.append(
                "############################################################################# \n");
        builder.append("##                             Input Variables\n");
        for (JobVariable var : getInputVariables()) {
            String declaration = var.getBashVarDecleration();
            builder.append(declaration);
            // An input gets an Input tracking record only when it has both a value and a non-empty
            // declaration.
            if (!var.getValue().isEmpty() && !declaration.isEmpty())
                builder.append(Tracking.TrackInfo(Tracking.TrackInfoType.Input, var));
        }
        builder.append(
                "############################################################################# \n");
        builder.append("##                             Output/Internal Variables\n");
        for (JobVariable var : getOutputVariables()) {
            builder.append(var.getBashVarDecleration());
        }

        for (JobVariable var : getInternalVariables()) {
            builder.append(var.getBashVarDecleration());
        }
        builder.append(
                "############################################################################# \n");
        builder.append("##                            Options Variables\n");
        for (JobVariable var : getOptionVariables()) {
            String declaration = var.getBashVarDecleration();
            if (!declaration.isEmpty()) {
                builder.append(declaration);
                builder.append(Tracking.TrackInfo(Tracking.TrackInfoType.Parameter, var));
            }
        }

        builder.append(
                "############################################################################# \n");
        builder.append("##                            CMD-Options Parameters\n");
        // Declares bash associative arrays, one for the job and one per sub-program; for jobId
        // "j7" and sub-program "sort" these are j7_oa and j7_oa_sort.
        builder.append("declare -A " + this.getOptionsAsBashVarNameOnly() + "\n");
        for (String subProg : subProgsName)
            builder.append("declare -A " + this.getOptionsAsBashVarNameOnly(subProg) + "\n");

        // Every variable adds its own command-parameter entries, which fill the arrays declared
        // above.
        for (JobVariable var : getAllVariables()) {
            builder.append(var.getCMDParamaterValueAsBashVar());
        }

        builder.append("\n## " + getOptionParamaters() + "\n");
        // Collapses each array into its matching _all string, which
        // getOptionParamatersStrAsBashvar later references.
        builder.append(optionalParametersBuilder(getOptionsAsBashVarNameOnly()));
        for (String subProg : subProgsName)
            builder.append(optionalParametersBuilder(getOptionsAsBashVarNameOnly(subProg)));

        builder.append(
                "################################### CMD START ################################# \n");
        generateCommandSetup(builder);
        // Stays empty when there is no JOB_OUTPUT_FOLDER variable, which disables the log block
        // below.
        String jobLogFile = "";
        if (hasVariable("JOB_OUTPUT_FOLDER"))
            jobLogFile = getVariable("JOB_OUTPUT_FOLDER").getAsBashVarName() + "/" + this.getJobID()
                    + "_log";
        // The opening brace and the closing redirect at the end test the same condition, so the
        // braces always pair up and everything in between goes to the job log.
        if (this.getParent() != null && !jobLogFile.isEmpty()) {
            builder.append("\n{\n");
        }

        // The subclass appends the tool command here, after setup and before the output reporting.
        generateCommand(builder);

        builder.append(
                "############################################################################# \n");
        builder.append("##                             Output Variables\n");
        // FileVariable outputs first get their count and file-format shell variables, then every
        // output gets an Output tracking record.
        for (JobVariable var : getOutputVariables()) {
            if (var instanceof FileVariable) {
                builder.append(((FileVariable) var).getCountAsBashVar());
                builder.append(((FileVariable) var).getFileFormatAsBashVar());
            }
        }
        for (JobVariable var : getOutputVariables()) {
            builder.append(Tracking.TrackInfo(Tracking.TrackInfoType.Output, var));
        }

        generateCommandWrapUp(builder);
        // With DEMO_MODE set to the true constant, the output existence checks and filter checks
        // are left out of the script.
        if (!PreferenceManager.getInstance().get("DEMO_MODE", Constants.DEMO_MODE_FALSE)
                .equals(Constants.DEMO_MODE_TRUE)) {
            builder.append(getCheckCommand());
            builder.append(getFilterCheckCommand());

        }

        // Final status branch: if execution failed it tracks Failed and exits 1. Otherwise a Fail
        // filter status tracks Failed and exits 1, Warning tracks Warning, and anything else
        // tracks Finished.
        builder.append("["
                + BashHelper.Conditions.Equal("$_g_job_exec_status",
                        Tracking.TrackEndStatus.Failed.toString())
                + "] && "
                + Tracking.trackEnd(this.getJobID(), Tracking.TrackEndStatus.Failed,
                        "Job Execution Failed .... See Log Errors")
                + "\n"
                + "[" + BashHelper.Conditions.Equal("$_g_job_exec_status",
                        Tracking.TrackEndStatus.Failed.toString())
                + "] && exit 1 \n"
                + BashHelper.IF(
                        BashHelper.Conditions.Equal(
                                "$_g_filter_status",
                                Tracking.TrackCheckLevels.Fail.toString()),
                        Tracking.trackEnd(this.getJobID(), Tracking.TrackEndStatus.Failed,
                                "Job Failed to pass one or more of the defined filters.")
                                + "exit 1",
                        BashHelper.IF(
                                BashHelper.Conditions.Equal(
                                        "$_g_filter_status",
                                        Tracking.TrackCheckLevels.Warning.toString()),
                                Tracking.trackEnd(this.getJobID(), Tracking.TrackEndStatus.Warning,
                                        "Job Failed to pass some of the defined filters."),
                                Tracking.trackEnd(this.getJobID(), Tracking.TrackEndStatus.Finished, ""))));

        if (this.getParent() != null && !jobLogFile.isEmpty()) {
            builder.append("\n} &> " + jobLogFile + "\n");
        }

        return builder.toString();
    }

    /**
     * Wraps the value in single quotes and replaces each embedded quote with '\'' (close, escaped
     * quote, reopen); "it's" becomes 'it'\''s' and null becomes ''.
     */
    private static String singleQuoteForBash(String value) {
        if (value == null)
            return "''";
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * Builds oa_all from the associative array oa. Each key is split on commas and its first field
     * indexes the cmdKey and cmdValue entries, which are joined into one parameter. The regex
     * containment test stops the same parameter, reached through both the ",cmdKey" and
     * ",cmdValue" keys, from being added twice.
     */
    private String optionalParametersBuilder(String oa) {
        String oaAll = oa + "_all";

        String res = oaAll + "=\"\"\n";

        res += BashHelper.forEachIndex("_key_v", oa,
                "_oa_keys=\"\" \n" + "IFS=\",\" read -r -a _oa_keys <<< \"$_key_v\"\n"
                        + "_oneCMDParam=\"${" + oa + "[${_oa_keys[0]},cmdKey]}${" + oa
                        + "[${_oa_keys[0]},cmdValue]}\"\n"
                        + BashHelper.IF("[ ! $" + oaAll + " =~ .*${_oneCMDParam}.* ]",
                                oaAll + "=\"$" + oaAll + " ${_oneCMDParam}\""));

        return res;
    }

    /**
     * Hook for the tool command; the base version adds nothing.
     */
    protected void generateCommand(StringBuilder builder) {

    }

    /**
     * The base version has no filters and emits only blank lines, so _g_filter_status stays Pass.
     */
    protected String getFilterCheckCommand() {
        return "\n\n";
    }

    protected void generateCommandInit() {

    }

    protected void generateCommandSetup(StringBuilder builder) {

    }

    protected void generateCommandWrapUp(StringBuilder builder) {

    }

    /**
     * Concatenates every variable's command parameter text in getAllVariables order; getJobCommand
     * writes the result as a bash comment line.
     */
    protected String getOptionParamaters() {
        StringBuilder builder = new StringBuilder();
        for (JobVariable var : getAllVariables()) {
            builder.append(var.getCMDParamaterValue());
        }
        return builder.toString();
    }

    /**
     * Prefers the description's id; jobs built without a description fall back to jobId.
     */
    public String getJobDescID() {
        if (jobDesc != null)
            return jobDesc.jobId;
        else
            return jobId;
    }

    public String getJobID() {
        return jobId;
    }

    /**
     * Returns the live values view of orderedVariables, not a copy.
     */
    public Collection<JobVariable> getAllVariables() {
        return orderedVariables.values();
    }

    public JobVariable getVariable(String varKey) {
        if (variables.containsKey(varKey)) {
            return variables.get(varKey);
        }
        return null;
    }

    public boolean hasVariable(String varKey) {
        return variables.containsKey(varKey);
    }

    public String getFriendlyName() {
        return jobName;
    }

    public void setFriendlyName(String name) {
        jobName = name;

    }

    public boolean hasVar(String key) {
        if (variables.containsKey(key))
            return true;
        else
            return false;

    }

    /**
     * The base version does nothing.
     */
    public void unLink(Workflow wokflow) {

    }

    /**
     * Returns a snapshot array, so later dependency changes don't affect it.
     */
    public WorkflowJob[] getPreJobs() {
        return preJobs.values().toArray(new WorkflowJob[preJobs.values().size()]);
    }

    public WorkflowJob[] getPostJobs() {
        return postJobs.values().toArray(new WorkflowJob[postJobs.values().size()]);
    }

    /**
     * Maps an input variable key of this job to the upstream output variable that feeds it;
     * autoConnentData copies those values in.
     */
    private HashMap<String, JobVariable> variablesMap = new HashMap<>();

    public HashMap<String, JobVariable> getVariablesMap() {
        return variablesMap;
    }

    /**
     * Records the mapping, registers the input on the output variable, and makes the output's job
     * a prerequisite of this one.
     */
    public void addVariableMap(String inputVar, JobVariable outputVarPerJobName) {
        this.variablesMap.put(inputVar, outputVarPerJobName);
        outputVarPerJobName.addVarMap(this.getVariable(inputVar));
        WorkflowJob varjob = outputVarPerJobName.getJob();
        this.addDependency(varjob);

    }

    /**
     * Unknown keys are ignored; otherwise the input is reset to its default, detached from the
     * output variable and the dependency on that job is dropped.
     */
    public void removeVariableMap(String inputVar) {
        if (this.variablesMap.containsKey(inputVar)) {
            JobVariable outputVarPerJobName = this.variablesMap.get(inputVar);
            this.variablesMap.remove(inputVar);
            this.variables.get(inputVar).setDefualt();
            outputVarPerJobName.removeVarMap(this.getVariable(inputVar));

            WorkflowJob varjob = outputVarPerJobName.getJob();
            this.removeDependency(varjob);
        }
    }

    protected HashMap<String, WorkflowJob> preJobs = new HashMap<>();
    protected HashMap<String, WorkflowJob> postJobs = new HashMap<>();

    /**
     * A job is never made its own prerequisite; the link is stored on both sides, keyed by
     * jobName.
     */
    protected void addDependency(WorkflowJob preJob) {
        if (preJob == this)
            return;
        preJobs.put(preJob.jobName, preJob);
        preJob.postJobs.put(jobName, this);

    }

    protected void removeDependency(WorkflowJob preJob) {
        preJobs.remove(preJob.jobName);
        preJob.postJobs.remove(jobName);
    }

    /**
     * Keys are collected first and removed afterwards, since removing from variablesMap while
     * iterating its keySet would throw ConcurrentModificationException.
     */
    public void removeMappingTo(WorkflowJob preJob) {
        ArrayList<String> mappingList = new ArrayList<>();
        for (String key : variablesMap.keySet()) {
            if (variablesMap.get(key).getJob() == preJob)
                mappingList.add(key);
        }
        for (String key : mappingList)
            removeVariableMap(key);
        // Also drops the link when no variable mapping to that job existed.
        preJobs.remove(preJob.jobName);
        preJob.postJobs.remove(jobName);

    }

    /**
     * Each mapped input receives the upstream variable's current value through setValue.
     */
    protected void autoConnentData() {
        for (String varInput : variablesMap.keySet()) {
            setValue(varInput, variablesMap.get(varInput).getValue());
        }

    }

    /**
     * Shared error list: isValid clears it, then validateEqualNumberOfFiles and addExternalErrMsg
     * append to it.
     */
    protected ArrayList<String> allErrorsMsg = new ArrayList<String>();

    public boolean isValid() {
        return isValid(false);
    }

    /**
     * Validates every variable and records each error message; with ignoreMapping, variables fed
     * by an upstream mapping are skipped. Returns true only when every checked variable is valid.
     */
    public boolean isValid(boolean ignoreMapping) {
        boolean isValid = true;
        allErrorsMsg.clear();
        for (String varKey : variables.keySet()) {
            if (ignoreMapping && variablesMap.containsKey(varKey))
                continue;
            JobVariable var = variables.get(varKey);
            // validate must run before isValid reads the result.
            var.validate();
            if (!var.isValid()) {
                String varError = var.getErrorMsg();
                allErrorsMsg.add(varError);
                isValid = false;
            }
        }
        return isValid;
    }

    /**
     * Returns null when the last validation produced no errors.
     */
    public String getFirstErrorMsg() {
        if (allErrorsMsg.size() > 0)
            return allErrorsMsg.get(0);
        else
            return null;
    }

    public ArrayList<String> getAllErrorMsgs() {
        return allErrorsMsg;
    }

    protected boolean validateEqualNumberOfFiles(String firstVarKey, String secondVarKey) {
        return validateEqualNumberOfFiles(firstVarKey, secondVarKey, 0);
    }

    /**
     * Compares the number of newline-separated items in the two values. For first "a\nb\nc",
     * second "x\ny" and minimum 0, the counts 3 and 2 differ and 2 > 0, so the check fails; with
     * minimum 2 it passes. Call it after isValid, which clears the error list.
     */
    protected boolean validateEqualNumberOfFiles(String firstVarKey, String secondVarKey,
            int minNumberForMatching) {
        boolean valid = true;
        String inputFile1sString = "";
        String inputFiles2String = "";
        // Both keys must exist, since getValue returns null for unknown keys.
        inputFile1sString = getValue(firstVarKey).trim();
        inputFiles2String = getValue(secondVarKey).trim();
        if (!inputFiles2String.isEmpty()) {
            ArrayList<String> acceptedInput = getListOfStrings(inputFile1sString);
            ArrayList<String> acceptedInput_OptionalInput = getListOfStrings(inputFiles2String);
            if (acceptedInput.size() != acceptedInput_OptionalInput.size()
                    && acceptedInput_OptionalInput.size() > minNumberForMatching) {
                valid = false;
                getVariable(secondVarKey)
                        .setExternalErrMsg(getVariable(secondVarKey).getDescFriendlyName()
                                + " : Number of items does not match "
                                + getVariable(firstVarKey).getDescFriendlyName());
                allErrorsMsg.add(getVariable(secondVarKey).getDescFriendlyName()
                        + " : Number of items does not match "
                        + getVariable(firstVarKey).getDescFriendlyName());
            }
        }
        return valid;
    }

    @Override
    public Object getParent() {
        return workflow;
    }

    final boolean __DEBUG__ = true;

    /**
     * Prints the key and value of every variable with the given role, for inspection.
     */
    protected void dumpVar(VariableDesc.VariableRole role) {
        System.out.println(role + " vars for " + getJobDescID() + "\n");
        for (JobVariable var : getAllVariables()) {
            if (var.getDescVarRole() == role)
                System.out.println(var.getKey() + ":\n" + var.getValue() + "\n====\n");
        }
        System.out.println("\n********************************\n");
    }

    /**
     * Required Input folder in the "Output" group; JOB_OUTPUT_FOLDER is set relative to it in
     * runJob and getJobCommand.
     */
    public static VariableDesc createInputOutputFolderVar() {
        VariableDesc var = new VariableDesc("INPUT_OUTPUT_FOLDER", VariableDesc.VariableType.Folder,
                VariableDesc.VariableRole.Input);
        var.setVarName("Output Folder");
        var.isRequired = true;
        var.setVarGroup("Output");
        var.setShortHelpMsg("Drag here the output folder from your user account.");
        var.setHelpMsg(
                "After launching the job; a folder with the Custom Folder Name or default name provided will be created inside the selected Folder here.");
        return var;
    }

    /**
     * Optional custom name; runJob and getJobCommand fall back to the job id when it is empty.
     */
    public static VariableDesc createCustomOutputFolderNameVar() {
        VariableDesc var = new VariableDesc("INPUT_CUSTOM_JOB_NAME",
                VariableDesc.VariableType.String, VariableDesc.VariableRole.Input);

        var.setVarName("Job/Folder Name");
        var.setVarGroup("Output");
        var.setHelpMsg("Custom Job Name. Will be used to rename the Output folder of jobs.");
        return var;
    }

    public static ArrayList<String> getListOfStrings(String inputFilesString) {
        return getListOfStrings(inputFilesString, "\n");
    }

    /**
     * del is a regular expression passed to String.split, and empty pieces are dropped, so
     * "a\n\nb\n" gives [a, b] and "" gives an empty list.
     */
    public static ArrayList<String> getListOfStrings(String inputFilesString, String del) {
        String[] inputList = inputFilesString.split(del);
        ArrayList<String> acceptedInput = new ArrayList<String>();

        for (int i = 0; i < inputList.length; i++) {
            if (!inputList[i].isEmpty())
                acceptedInput.add(inputList[i]);
        }
        return acceptedInput;
    }

    /**
     * Output role, unlike the input folder; runJob and getJobCommand look it up by the key
     * JOB_OUTPUT_FOLDER.
     */
    public static VariableDesc createJobOutputFolderVar() {
        VariableDesc varOutputFolder = new VariableDesc("JOB_OUTPUT_FOLDER",
                VariableDesc.VariableType.Folder, VariableDesc.VariableRole.Output);
        varOutputFolder.setVarName("Job Output Folder");
        return varOutputFolder;
    }

    /**
     * The default comes from the "email" preference; an empty default leaves every email step out
     * of runJob's script.
     */
    public static VariableDesc createNotificatinEmailVar() {
        VariableDesc emailNotification = new VariableDesc("EMAIL_VAR",
                VariableDesc.VariableType.String, VariableDesc.VariableRole.Input);
        String emailAddress = PreferenceManager.getInstance().get("email", "");
        emailNotification.setDefaultValue(emailAddress);
        emailNotification.setVarGroup("Output");
        emailNotification.setVarName("Email");
        emailNotification.setHelpMsg(
                "You can close your PC after launching the job. Enter Your Email address here to receive email notification after finishing the job.");
        return emailNotification;
    }

    /**
     * Read by the one-argument initJobFromDesc to decide whether to add the process-count
     * variable.
     */
    protected boolean isParallelJob = true;

    /**
     * A Range variable from 1 up to the MAX_PROCESSES preference (default "4"), defaulting to
     * DEFAULT_NUMBER_PROCESSES (default "1"); a non-numeric maximum makes Double.parseDouble throw
     * NumberFormatException.
     */
    public static VariableDesc createUserMaxNumSpawnProcessesVar() {
        VariableDesc userMaxNumSpawnProcessesVar = new VariableDesc("USER_MAX_NUM_SPAWN_PROCESSES",
                VariableDesc.VariableType.Range, VariableDesc.VariableRole.Input);
        String maxValue = PreferenceManager.getInstance().get("MAX_PROCESSES", "4");
        String defaultValue = PreferenceManager.getInstance().get("DEFAULT_NUMBER_PROCESSES", "1");
        userMaxNumSpawnProcessesVar.setMaxValue(Double.parseDouble(maxValue));
        userMaxNumSpawnProcessesVar.setMinValue(1.0);
        userMaxNumSpawnProcessesVar.setDefaultValue(defaultValue);
        userMaxNumSpawnProcessesVar.setVarGroup("Output");
        userMaxNumSpawnProcessesVar.setVarName("Number of simultaneous Tasks/Processes");
        userMaxNumSpawnProcessesVar.setHelpMsg(
                "Number of sub-processes/tasks this job can run simultaneously. Please note that this will be subject to the avialabilty of the server processing resources and user configuration imposed by the system administrator");
        return userMaxNumSpawnProcessesVar;
    }

    public void setJobId(String newId) {
        this.jobId = newId;

    }

    //// Variable retrieval by role
    public Collection<JobVariable> getInputVariables() {
        // Each role filter returns a new list in getAllVariables order, so callers can modify it
        // freely.
        ArrayList<JobVariable> selectedVars = new ArrayList<>();
        Collection<JobVariable> vars = getAllVariables();
        for (JobVariable var : vars) {
            if (var.getDescVarRole() == VariableDesc.VariableRole.Input)
                selectedVars.add(var);
        }
        return selectedVars;
    }

    public Collection<JobVariable> getOutputVariables() {
        ArrayList<JobVariable> selectedVars = new ArrayList<>();
        Collection<JobVariable> vars = getAllVariables();
        for (JobVariable var : vars) {
            if (var.getDescVarRole() == VariableDesc.VariableRole.Output)
                selectedVars.add(var);
        }
        return selectedVars;
    }

    public Collection<JobVariable> getInternalVariables() {
        ArrayList<JobVariable> selectedVars = new ArrayList<>();
        Collection<JobVariable> vars = getAllVariables();
        for (JobVariable var : vars) {
            if (var.getDescVarRole() == VariableDesc.VariableRole.Internal)
                selectedVars.add(var);
        }
        return selectedVars;
    }

    public Collection<JobVariable> getOptionVariables() {
        ArrayList<JobVariable> selectedVars = new ArrayList<>();
        Collection<JobVariable> vars = getAllVariables();
        for (JobVariable var : vars) {
            if (var.getDescVarRole() == VariableDesc.VariableRole.Option)
                selectedVars.add(var);
        }
        return selectedVars;
    }

    /**
     * Keeps Input variables that have no enable actions in their description and are visible.
     */
    public Collection<JobVariable> getAllRequiredInputVariables() {
        ArrayList<JobVariable> selectedVars = new ArrayList<>();
        Collection<JobVariable> vars = getAllVariables();
        for (JobVariable var : vars) {
            if (var.getDescVarRole() == VariableDesc.VariableRole.Input && !var.descHasEnableActions()
                    && var.isVisable())
                selectedVars.add(var);
        }
        return selectedVars;
    }

    /**
     * Must match the array names written by each variable's getCMDParamaterValueAsBashVar and read
     * by optionalParametersBuilder.
     */
    public String getOptionsAsBashVarNameOnly() {
        return jobId + "_oa";
    }

    public String getOptionsAsBashVarNameOnly(String subProg) {
        return jobId + "_oa_" + subProg;
    }

    /**
     * References the _all string built by optionalParametersBuilder, padded with spaces for
     * splicing into a command line.
     */
    protected String getOptionParamatersStrAsBashvar() {
        return " ${" + jobId + "_oa_all} ";
    }

    protected String getOptionParamatersStrAsBashvar(String subProg) {
        return " ${" + jobId + "_oa_" + subProg + "_all} ";
    }

    /**
     * For required File outputs, a file that exists but is empty is deleted; list-type outputs get
     * the same test per item. getCheckCommand runs this first, so empty files are then reported as
     * missing.
     */
    public String getCleanCommand() {

        String cmdCheck = "\n";

        for (JobVariable var : getOutputVariables()) {
            if (var.getDescIsRequired() && var.getDescVarType() == VariableDesc.VariableType.File) {
                // Add file size check
                cmdCheck += BashHelper.IF(
                        " -f   " + "\"" + var.getAsBashVarName() + "\"",
                        "[ -s  " + "\"" + var.getAsBashVarName() + "\" ]"
                                + " || rm \"" + var.getAsBashVarName() + "\"");
            }
            if (var.getDescIsRequired() && (var.getDescVarType() == VariableDesc.VariableType.FileList
                    || var.getDescVarType() == VariableDesc.VariableType.Files)) {
                cmdCheck += BashHelper.forEachValue("_File", var.getAsBashVarName("@"),
                        BashHelper.IF(" -f   " + "\"${_File}\"",
                                "[ -s  " + "\"${_File}\" ]" + " || rm \"${_File}\""));
            }
        }
        return cmdCheck + "\n";
    }

    public String getCheckCommand() {
        String cmdCheck = getCleanCommand();
        String statusVar = "_g_output_fail_";
        cmdCheck += "\n" + statusVar + "=false\n";

        for (JobVariable var : getOutputVariables()) {
            // Variables that report skipOutputCkeck get no existence check.
            if (var.skipOutputCkeck())
                continue;
            // Each output file is logged as Pass if present; if missing it is logged as Fail and
            // the shared flag is set.
            if (var.getDescVarType() == VariableDesc.VariableType.File) {
                cmdCheck += BashHelper.IF(
                        " -f   " + "\"" + var.getAsBashVarName() + "\"",
                        Tracking.trackLogCheck(var.getAsBashVarName(), "Exist", Tracking.TrackCheckType.Output,
                                Tracking.TrackCheckLevels.Pass, "Ok"),
                        Tracking.trackLogCheck(var.getAsBashVarName(), "Exist", Tracking.TrackCheckType.Output,
                                Tracking.TrackCheckLevels.Fail, "Missing")
                                + statusVar + "=true\n");
            }
            
            if (var.getDescVarType() == VariableDesc.VariableType.FileList
                    || var.getDescVarType() == VariableDesc.VariableType.Files) {
                cmdCheck += BashHelper.forEachValue("_File", var.getAsBashVarName("@"),
                        BashHelper.IF(" -f   " + "\"${_File}\"",
                                Tracking.trackLogCheck("${_File}", "Exist", Tracking.TrackCheckType.Output,
                                        Tracking.TrackCheckLevels.Pass, "Ok"),
                                Tracking.trackLogCheck("${_File}", "Exist", Tracking.TrackCheckType.Output,
                                        Tracking.TrackCheckLevels.Fail, "Missing") + statusVar + "=true\n"));
            }
        }
        // One missing output is enough to set _g_job_exec_status to Failed, which makes the final
        // branch in getJobCommand exit with status 1.
        cmdCheck += BashHelper.IF("${" + statusVar + "} = true",
                BashHelper.assign("_g_job_exec_status",
                        Tracking.TrackEndStatus.Failed.toString()));
        return cmdCheck;
    }

    /**
     * Keeps variables whose role matches any given role and whose type matches any given type; an
     * empty array in either place selects nothing.
     */
    public ArrayList<JobVariable> selectVariables(VariableDesc.VariableRole[] varRoles,
            VariableDesc.VariableType[] variableTypes) {
        ArrayList<JobVariable> selectedOutputVars = new ArrayList<JobVariable>();
        for (JobVariable var : getAllVariables()) {
            if (varSatisyAny(var, varRoles) && varSatisfyAny(var, variableTypes))
                selectedOutputVars.add(var);
        }
        return selectedOutputVars;
    }

    public ArrayList<JobVariable> selectVariables(VariableDesc.VariableRole varRole,
            VariableDesc.VariableType[] variableTypes) {

        return selectVariables(new VariableDesc.VariableRole[] { varRole }, variableTypes);
    }

    public ArrayList<JobVariable> selectVariables(VariableDesc.VariableRole varRole,
            VariableDesc.VariableType variableType) {

        return selectVariables(new VariableDesc.VariableRole[] { varRole },
                new VariableDesc.VariableType[] { variableType });
    }

    private static boolean varSatisfyAny(JobVariable var, VariableDesc.VariableType[] variableTypes) {
        for (VariableDesc.VariableType type : variableTypes) {
            if (var.getDescVarType() == type)
                return true;
        }
        return false;
    }

    private static boolean varSatisyAny(JobVariable var, VariableDesc.VariableRole[] varRoles) {
        for (VariableDesc.VariableRole role : varRoles) {
            if (var.getDescVarRole() == role)
                return true;
        }
        return false;
    }

    /**
     * Dotted path through the enclosing workflow, such as "wf.j7" for workflow key "wf" and jobId
     * "j7".
     */
    public String getFullKey() {
        if (workflow != null)
            return workflow.getFullKey() + "." + this.getJobID();
        return this.getJobID();
    }

    /**
     * Lists only the mappings whose upstream job has the given description id, as "input <-
     * output" lines.
     */
    public String getMappingSummary(String jobId) {

        String summary = "Mapping : \n";
        for (String key : this.variablesMap.keySet()) {
            String varInInfo = this.getVariable(key).getDescFriendlyName();
            String varOutInfo = this.variablesMap.get(key).getDescFriendlyName();
            if (jobId.equals(this.variablesMap.get(key).getJob().getJobDescID()))
                summary += varInInfo + " <- " + varOutInfo + ".\n";
        }
        return summary;

    }

    public String getJobTags() {
        return "";

    }

    public String getJobChars() {
        return "";
    }

    /**
     * Lost at the next isValid call, which clears the list.
     */
    public void addExternalErrMsg(String errorMsg) {
        this.allErrorsMsg.add(errorMsg);
    }

    /**
     * Reads the classpath resource job_resources/<jobname>/<res_name> line by line; an IOException
     * is printed and null is returned.
     */
    protected List<String> loadJobResource(String jobname, String res_name) {
        String resourceFolder = "job_resources";
        ClassLoader classLoader = getClass().getClassLoader();
        String resourceName = resourceFolder + "/" + jobname + "/" + res_name;
        InputStream file = classLoader.getResourceAsStream(resourceName);

        List<String> fileText = null;
        try {
            fileText = IOUtils.readLines(file);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return fileText;
    }
}
