/*
 * Generates fragments of bash script as Java strings that callers concatenate into a larger
 * generated script. The small builders (Conditions, IF, the for-loop forms, assign, echo, mutex)
 * are composed by the Batcher family. Those methods loop over the entries of a FilesVariable or
 * the two rows of a FileListVariable, bind each entry to fixed shell variables such as _inputFile
 * and inputFileBaseName, and splice caller templates around Tracking calls. The parallel forms
 * wrap each command with command_background_withTrack, so the generated script must already define
 * the variables named by semaphoreVar and the screen-log lock fields, plus the shell functions
 * s_wait_p and s_signal_v. Nested bodies pass through addIndenet, so indentation grows by one tab
 * per nesting level.
 */
package com.calvetro.pipelinestools.workflow;

import com.calvetro.commons.model.UserManager;
import com.calvetro.pipelinestools.utils.PipelineUtils;
import com.calvetro.pipelinestools.workflow.variables.FileListVariable;
import com.calvetro.pipelinestools.workflow.variables.FilesVariable;
import com.calvetro.pipelinestools.workflow.variables.JobVariable;

public class BashHelper {

    /**
     * These are names of bash variables, not their values: each is spliced into ${...} in the
     * generated script, so the script must assign them before any background or mutex block runs.
     * semaphoreVar names the semaphore handed to s_wait_p and s_signal_v, and the two lock names
     * give the descriptor number and the lock file that mutex uses.
     */
    public static String semaphoreVar = "semaphoreVar";
    public static String SCREEN_LOG_LOCK_HANDLER = "SCREEN_LOG_LOCK_HANDLER";
    public static String SCREEN_LOG_LOCK_FILENAME = "SCREEN_LOG_LOCK_FILENAME";

    public static String USER_MAX_NUM_PROCESS_VAR = "max_num_process";

    /**
     * Each builder returns a test already wrapped in single brackets, e.g. [ "a" = "b" ]; because
     * every result starts with '[', passing it to IF produces a [[ ... ]] test.
     */
    public static class Conditions {

        /**
         * Both operands are double-quoted, so empty values or values with spaces still give a
         * well-formed test; the strings are inserted raw, so any $ in them is expanded by bash.
         */
        public static String Equal(String lhsStr, String rhsStr) {
            return new StringBuilder()
                    .append("[ \"").append(lhsStr).append("\" = \"").append(rhsStr)
                    .append("\" ]").toString();
        }

        /**
         * For Checked variables the right side is reduced to a boolean: rhsStr "true" gives True,
         * and any other value, e.g. "false" or "yes", gives False. False tests != "true", so an
         * unset checkbox also matches it. Other types compare the variable's expansion with rhsStr
         * literally. In the Checked case rhsStr must not be null, since equals is called on it.
         */
        public static String Equal(JobVariable lhSVariable, String rhsStr) {
            if(lhSVariable.getDescVarType() == VariableDesc.VariableType.Checked)
            {
                if(rhsStr.equals("true"))
                    return True(lhSVariable);
                else
                    return False(lhSVariable);
            }
            else
                return new StringBuilder()
                        .append("[ \"").append(lhSVariable.getAsBashVarName())
                        .append("\" = \"").append(rhsStr).append("\" ]").toString();
        }

        public static String True(JobVariable lhSVariable)
        {
            return new StringBuilder()
                    .append("[ \"").append(lhSVariable.getAsBashVarName())
                    .append("\" = \"").append("true")
                    .append("\" ]").toString();
        }

        /**
         * Tests inequality with "true" rather than equality with "false", so an empty or unset
         * value counts as false.
         */
        public static String False(JobVariable lhSVariable)
        {
            return new StringBuilder()
                    .append("[ \"").append(lhSVariable.getAsBashVarName())
                    .append("\" != \"").append("true")
                    .append("\" ]").toString();
        }

        /**
         * -n is true when the quoted expansion is non-empty.
         */
        public static String notEmptyStr(JobVariable jobVariable) {
            return new StringBuilder().append("[ -n \"")
                    .append(jobVariable.getAsBashVarName()).append("\" ]").toString();
        }

        /**
         * -z is true when the quoted expansion is empty, which includes an unset variable.
         */
        public static String emptyStr(JobVariable jobVariable) {
            return new StringBuilder().append("[ -z \"")
                    .append(jobVariable.getAsBashVarName()).append("\" ]").toString();
        }

        /**
         * Uses the same -z test as emptyStr: a list counts as empty when its whole expansion is
         * the empty string.
         */
        public static String emptyList(JobVariable variable) {
            return new StringBuilder().append("[ -z \"")
                    .append(variable.getAsBashVarName()).append("\" ]").toString();
        }
    }

    /**
     * Returns an IFObject around the raw condition, as an alternative to the string-returning IF
     * overloads.
     */
    public static IFObject If(String cond) {
        return new IFObject(cond);
    }

    /**
     * Wraps cond in one pair of brackets unless it already starts with '[': "-n x" becomes "if [
     * -n x ]", while "[ -n x ]" becomes "if [[ -n x ]]". The body is indented one tab per line. An
     * empty cond makes charAt throw StringIndexOutOfBoundsException.
     */
    public static String IF(String cond, String then) {
        then = addIndenet(then);
        // Trimming first stops leading spaces from hiding an opening bracket from the check below.
        cond = cond.trim();
        String sperator = " ";
        if (cond.charAt(0) == '[')
            sperator = "";
        return new StringBuilder().append("\nif [").append(sperator).append(cond).append(sperator)
                .append("]; \nthen\n")
                .append(then)
                .append(" \nfi\n").toString();
    }

    /**
     * Applies the same bracket rule as the two-argument IF and indents both branches; elseBody
     * must be non-null, since addIndenet splits it.
     */
    public static String IF(String cond, String then, String elseBody) {
        then = addIndenet(then);
        elseBody = addIndenet(elseBody);
        cond = cond.trim();
        String sperator = " ";
        if (cond.charAt(0) == '[')
            sperator = "";
        return new StringBuilder().append("\nif [").append(sperator).append(cond).append(sperator)
                .append("]; \nthen\n")
                .append(then)
                .append("\nelse\n")
                .append(elseBody)
                .append(" \nfi\n").toString();
    }

    /**
     * bashVarName is the list expression itself, inserted as written, so the caller chooses its
     * quoting; BLOCK_groupArray passes ${arr[@]} here.
     */
    public static String forEachValue(String iterVar, String bashVarName, String forBody) {
        return new StringBuilder().append("\n\nfor ").append(iterVar).append(" in ").append(bashVarName).append("; do \n")
                .append(addIndenet(forBody))
                .append("\ndone\n\n").toString();
    }

    /**
     * ${!name[@]} expands to the array's indices rather than its values, so iterVar receives 0, 1,
     * ... for a dense array and the existing keys for a sparse one.
     */
    public static String forEachIndex(String iterVar, String bashVarName, String forBody) {
        return new StringBuilder().append("\n\nfor ").append(iterVar).append(" in \"${!")
                .append(bashVarName).append("[@]}\"; do \n")
                .append(addIndenet(forBody))
                .append("\ndone\n\n").toString();
    }


    /**
     * Builds an arithmetic loop from 0 while iterVar < bashCountVar. Inside (( )) a bare variable
     * name is evaluated, so bashCountVar may be a name without $. Example: ("_i", "n", "_i++",
     * body) yields for ((_i=0;_i<n;_i++)) do.
     */
    public static String forIndex(String iterVar, String bashCountVar, String step, String forBody) {
        return new StringBuilder().append("\n\nfor ((").append(iterVar)
                .append("=0;").append(iterVar).append("<").append(bashCountVar)
                .append(";").append(step).append("")
                .append(")) do \n")
                .append(addIndenet(forBody))
                .append("\ndone\n\n").toString();
    }

    /**
     * Same as the four-argument forIndex but starting at initValue; e.g. initValue "1" skips index
     * 0.
     */
    public static String forIndex(String iterVar, String initValue, String bashCountVar, String step, String forBody) {
        return new StringBuilder().append("\n\nfor ((").append(iterVar)
                .append("=").append(initValue).append(";")
                .append(iterVar).append("<").append(bashCountVar)
                .append(";").append(step).append(")) do \n")
                .append(addIndenet(forBody))
                .append("\ndone\n\n").toString();
    }


    /**
     * Emits script that joins all items of an array into resVarName with sep between them; the
     * joining happens in the shell at run time, not here.
     */
    public static String BLOCK_groupArray(String arrayVarName, String resVarName, String sep) {
        String res = new StringBuilder(resVarName).append("=\"\"\n").toString();
        res += BashHelper.forEachValue("_oneItemName", "${" + arrayVarName + "[@]}",
                resVarName + "=\"${" + resVarName + "}" + sep + "${_oneItemName}\"");
        // The loop prefixes every item with sep, and ${res:N} then drops the leading sep of N
        // characters. For items a and b with sep ", ": ", a, b" becomes "a, b". With an empty sep
        // nothing is stripped.
        if (!sep.isEmpty())
            res += resVarName + "=\"${" + resVarName + ":" + sep.length() + "}\"\n\n\n";

        return res;
    }

    /**
     * Return the basName without path or extension
     *
     * @param varName
     * @return string script
     */
    public static String getBaseName(String varName) {
        // ${var%.*} removes the shortest trailing ".ext" before basename drops the directory, so
        // /in/sample.txt gives sample. The result ends with ";\n", which closes the assignment
        // line it is appended to; the Batcher bodies rely on this when they append the next
        // statement directly.
        return new StringBuilder("$(basename ${").append(varName).append("%.*}  );\n").toString();
    }

    /**
     * Return the extension (The last part after . )
     *
     * @param varName
     * @return string script
     */
    public static String getExt(String varName) {
        // Reversing the string makes the last dot-separated field the first, cut takes that field,
        // and the second rev restores its order: "a.tar.gz" gives "gz". A name without a dot
        // yields the whole name.
        return new StringBuilder("$(rev <<< \"${")
                .append(varName).append("}\" | cut -d. -f1 | rev);\n").toString();
    }

    /**
     * Uses the variable's bare name because it is placed inside ${...%.*}.
     */
    public static String getBaseName(JobVariable var) {
        return new StringBuilder("$(basename ${")
                .append(var.getAsBashVarNameOnly()).append("%.*} );\n").toString();
    }

    /**
     * return the basName without path or extension for an array var on a specified index
     *
     * @param var
     * @param index
     * @return string basName
     */
    public static String getBaseName(JobVariable var, String index) {
        // index is passed to getAsBashVarNameOnly so that the expansion targets one element of an
        // array variable.
        return new StringBuilder("$(basename ${")
                .append(var.getAsBashVarNameOnly(index)).append("%.*} );\n").toString();
    }

    /**
     * The move runs only when the old path is an existing regular file. If the test or the mv
     * fails, the brace group logs a Tracking warning naming the old file. Both paths are
     * double-quoted, so spaces in them are kept.
     */
    public static String moveWithWarning(String oldFileName, String newFileName) {
        return new StringBuilder().append("\n[ -f \"").append(oldFileName).append("\" ] && mv  \"").append(oldFileName).append("\"  \"")
                .append(newFileName).append("\"  || { ")
                .append(Tracking.trackLogWarning(new StringBuilder(oldFileName).append("   Does not Exist").toString()))
                .append(" \n}\n").toString();
    }

    /**
     * Batch a single File Variable into peaces based on last given template
     * @param filesVariable
     * @param customTemplateStart
     * @param customTemplateCommand
     * @param customTemplateEnd
     * @return
     */
    public static String Batcher(FilesVariable filesVariable, String customTemplateStart, String customTemplateCommand, String customTemplateEnd) {
        String inVar = "_inputFile";
        String inVarBaseName = "inputFileBaseName";
        // Loops _i from 0 up to the variable's count. Each pass binds _inputFile to element _i and
        // inputFileBaseName to its base name, then runs customTemplateStart and records
        // processing. It then runs customTemplateCommand in a brace group, records success after
        // && or failure after ||, and finishes with customTemplateEnd. The templates can refer to
        // ${_inputFile} and ${inputFileBaseName}.
        return forIndex("_i", filesVariable.getCountAsBashVarName(), "_i++",
                inVar + "=\"" + filesVariable.getAsBashVarName("$_i") + "\"\n" + inVarBaseName
                        + "=" + getBaseName("_inputFile") +
                        customTemplateStart + "\n" +
                        Tracking.trackProcessing("${_inputFile}") +
                        "echo \"Processing : ${_inputFile}\" \n" +
                        "{\n" + customTemplateCommand + "\n} && ( " + Tracking.trackProcessed("${_inputFile}") + " ) || ( " +
                        Tracking.trackProcessedFail("${_inputFile}") + " ) \n" +
                        customTemplateEnd);
    }

    /**
     * Uses the same loop and bindings as Batcher over a FilesVariable, but without start or end
     * templates and without Tracking calls; silent drops the "Processing" echo.
     */
    public static String Batcher_noLog(FilesVariable filesVariable,
                                       String customTemplateCommand, boolean silent) {
        String inVar = "_inputFile";
        String inVarBaseName = "inputFileBaseName";
        String echoMsg = "";
        if (!silent)
            echoMsg = "echo \"Processing : ${_inputFile}\" \n";
        return forIndex("_i", filesVariable.getCountAsBashVarName(), "_i++",
                inVar + "=\"" + filesVariable.getAsBashVarName("$_i") + "\"\n" + inVarBaseName
                        + "=" + getBaseName("_inputFile") +
                        echoMsg + customTemplateCommand);
    }

    /**
     * Iterates the columns of a two-row FileListVariable: row 0 at index _i goes to _inputFile1
     * and row 1 to _inputFile2. When _inputFile2 is non-empty, __tempInFile becomes "first ,
     * second" and customTemplate2 runs tracked. Otherwise customTemplate1 runs tracked on the
     * first file alone. customTemplateStart and customTemplateEnd run once per index around that
     * choice.
     */
    public static String Batcher(FileListVariable filesVariable, String customTemplateStart, String customTemplate1,
                                 String customTemplate2, String customTemplateEnd) {
        String inVar1 = "_inputFile1";
        String inVar2 = "_inputFile2";
        String inVar1BaseName = "inputFile1BaseName";
        String inVar2BaseName = "inputFile2BaseName";

        // A null or empty template becomes ":", bash's no-op command, because a brace group with
        // no commands is a bash syntax error and would break the generated script.
        if (customTemplate1 == null || customTemplate1.isEmpty())
            customTemplate1 = ":\n";

        if (customTemplate2 == null || customTemplate2.isEmpty())
            customTemplate2 = ":\n";

        return forIndex("_i", filesVariable.getCountAsBashVarName(), "_i++",
                inVar1 + "=\"" + filesVariable.getAsBashVarName("0,$_i") + "\"\n" +
                        inVar2 + "=\"" + filesVariable.getAsBashVarName("1,$_i") + "\"\n" +
                        inVar1BaseName + "=" + getBaseName("_inputFile1") +
                        "__tempInFile=\"${_inputFile1}\"\n" +
                        customTemplateStart + "\n" +
                        IF("-n \"${" + inVar2 + "}\"",
                                inVar2BaseName + "=" + getBaseName("_inputFile2") +
                                        "__tempInFile=\"${__tempInFile} , ${_inputFile2}\"\n" +
                                        Tracking.trackProcessing("${__tempInFile}") +
                                        "echo \"Processing : ${__tempInFile}\" \n" +
                                        "{\n" + customTemplate2 + "\n" +
                                        "\n} && ( " + Tracking.trackProcessed("${__tempInFile}") + " ) || ( " +
                                        Tracking.trackProcessedFail("${__tempInFile}") + " ) ",
                                Tracking.trackProcessing("${__tempInFile}") +
                                        "echo \"Processing : ${__tempInFile}\" \n" +
                                        "{\n" + customTemplate1 + "\n" +
                                        "\n} && ( " + Tracking.trackProcessed("${__tempInFile}") + " ) || ( " +
                                        Tracking.trackProcessedFail("${__tempInFile}") + " ) ") +
                        customTemplateEnd + "\n");
    }

    /**
     * Makes two passes over the same columns. The first pass runs customTemplateStart and
     * customTemplate1 or 2 in the foreground, then launches the matching background template as a
     * tracked job. After wait returns for all jobs, the second pass runs customTemplateStart and
     * customTemplate1 or 2 again, followed by customTemplateEnd, so the end steps run only after
     * every background job has finished.
     */
    public static String BatcherParallel(FileListVariable filesVariable, String customTemplateStart, String customTemplate1,
                                         String backgroundCustomTemplate1, String customTemplate2, String backgroundCustomTemplate2,
                                         String customTemplateEnd) {
        String inVar1 = "_inputFile1";
        String inVar2 = "_inputFile2";
        String inVar1BaseName = "inputFile1BaseName";
        String inVar2BaseName = "inputFile2BaseName";

        if (customTemplate1 == null || customTemplate1.isEmpty())
            customTemplate1 = ":\n";

        if (customTemplate2 == null || customTemplate2.isEmpty())
            customTemplate2 = ":\n";

        if (backgroundCustomTemplate1 == null || backgroundCustomTemplate1.isEmpty())
            backgroundCustomTemplate1 = ":\n";

        if (backgroundCustomTemplate2 == null || backgroundCustomTemplate2.isEmpty())
            backgroundCustomTemplate2 = ":\n";

        // back_commandID joins the loop index with the script id, so index 3 gives "3_" followed
        // by that id; each job's temporary log file name is built from it.
        String template = forIndex("_i", filesVariable.getCountAsBashVarName(), "_i++",
                inVar1 + "=\"" + filesVariable.getAsBashVarName("0,$_i") + "\"\n" +
                        inVar2 + "=\"" + filesVariable.getAsBashVarName("1,$_i") + "\"\n" +
                        inVar1BaseName + "=" + getBaseName("_inputFile1") +
                        "__tempInFile=\"${_inputFile1}\"\n" +
                        customTemplateStart + "\n" +
                        "back_commandID=\"${_i}_${" + Tracking.SCRIPT_ID_VAR + "}\"\n" +
                        IF("-n \"${" + inVar2 + "}\"",
                                inVar2BaseName + "=" + getBaseName("_inputFile2") +
                                        "__tempInFile=\"${__tempInFile} , ${_inputFile2}\"\n" +
                                        customTemplate2 + "\n" +
                                        command_background_withTrack("${__tempInFile}", backgroundCustomTemplate2, "back_commandID"),
                                customTemplate1 + "\n" +
                                        command_background_withTrack("${__tempInFile}", backgroundCustomTemplate1, "back_commandID")
                        )
        );

        // wait blocks until every background job launched by the first pass has finished, and the
        // second pass depends on that.
        template += "wait \n";
        template += forIndex("_i", filesVariable.getCountAsBashVarName(), "_i++",
                inVar1 + "=\"" + filesVariable.getAsBashVarName("0,$_i") + "\"\n" +
                        inVar2 + "=\"" + filesVariable.getAsBashVarName("1,$_i") + "\"\n" +
                        inVar1BaseName + "=" + getBaseName("_inputFile1") +
                        "__tempInFile=\"${_inputFile1}\"\n" +
                        customTemplateStart + "\n" +
                        IF("-n \"${" + inVar2 + "}\"",
                                inVar2BaseName + "=" + getBaseName("_inputFile2") +
                                        "__tempInFile=\"${__tempInFile} , ${_inputFile2}\"\n" +
                                        customTemplate2,
                                customTemplate1) +
                        customTemplateEnd + "\n");
        return template;
    }

    /**
     * Launches one tracked background job per element, with an id that combines index, base name
     * and script id. When customProcessStr is non-null and non-empty, it is handed on as the
     * subProg argument of Tracking.trackProcessing. The trailing wait makes the returned block
     * finish only after all jobs have.
     */
    public static String BatcherParallelSingleton(FilesVariable filesVariable, String customTemplateStart, String customTemplateCommand, String customProcessStr) {
        String inVar = "_inputFile";
        String inVarBaseName = "inputFileBaseName";

        String template = forIndex("_i", filesVariable.getCountAsBashVarName(), "_i++",
                inVar + "=\"" + filesVariable.getAsBashVarName("$_i") + "\"\n" +
                        inVarBaseName + "=" + getBaseName("_inputFile") +
                        "back_commandID=\"${_i}_${" + inVarBaseName +"}_${" + Tracking.SCRIPT_ID_VAR + "}\"\n" +
                        customTemplateStart + "\n" +
                        command_background_withTrack("${_inputFile}", customTemplateCommand, "back_commandID", customProcessStr));

        template += "wait \n";
        return template;
    }



    /**
     * Passes null, so processing is recorded by the one-argument Tracking.trackProcessing with the
     * file alone.
     */
    public static String BatcherParallelSingleton(FilesVariable filesVariable, String customTemplateStart, String customTemplateCommand) {
        return BatcherParallelSingleton(filesVariable, customTemplateStart, customTemplateCommand, null);
    }

    /**
     * Background-only counterpart of BatcherParallel: each column launches
     * backgroundCustomTemplate2 on both files or backgroundCustomTemplate1 on the first file, with
     * no foreground or end templates, then waits for all jobs.
     */
    public static String BatcherParallelSingleton(FileListVariable filesVariable, String customTemplateStart, String backgroundCustomTemplate1, String backgroundCustomTemplate2) {
        String inVar1 = "_inputFile1";
        String inVar2 = "_inputFile2";
        String inVar1BaseName = "inputFile1BaseName";
        String inVar2BaseName = "inputFile2BaseName";


        if (backgroundCustomTemplate1 == null || backgroundCustomTemplate1.isEmpty())
            backgroundCustomTemplate1 = ":\n";

        if (backgroundCustomTemplate2 == null || backgroundCustomTemplate2.isEmpty())
            backgroundCustomTemplate2 = ":\n";

        String template = forIndex("_i", filesVariable.getCountAsBashVarName(), "_i++",
                inVar1 + "=\"" + filesVariable.getAsBashVarName("0,$_i") + "\"\n" +
                        inVar2 + "=\"" + filesVariable.getAsBashVarName("1,$_i") + "\"\n" +
                        inVar1BaseName + "=" + getBaseName("_inputFile1") +
                        "__tempInFile=\"${_inputFile1}\"\n" +
                        customTemplateStart + "\n" +
                        "back_commandID=\"${_i}_${" + Tracking.SCRIPT_ID_VAR + "}\"\n" +
                        IF("-n \"${" + inVar2 + "}\"",
                                inVar2BaseName + "=" + getBaseName("_inputFile2") +
                                        "__tempInFile=\"${__tempInFile} , ${_inputFile2}\"\n" +
                                        command_background_withTrack("${__tempInFile}", backgroundCustomTemplate2, "back_commandID"),
                                command_background_withTrack("${__tempInFile}", backgroundCustomTemplate1, "back_commandID")
                        )
        );

        template += "wait \n";
        return template;
    }

    /**
     * Processes both rows of a column one after the other with the same customTemplate, setting _p
     * to "0" or "1" so the template can tell which row it has. Each row is tracked separately and
     * followed by a dashed separator line. Row 1 is handled only when its expansion is non-empty.
     */
    public static String Batcher(FileListVariable filesVariable, String customTemplate) {
        String inVar = "_inputFile";
        String inVarBaseName = "inputFileBaseName";

        return forIndex("_i", filesVariable.getCountAsBashVarName(), "_i++",
                inVar + "=\"" + filesVariable.getAsBashVarName("0,$_i") + "\"\n"
                        + "_p=\"0\"\n"
                        + inVarBaseName + "=" + getBaseName("_inputFile") +
                        Tracking.trackProcessing("${_inputFile}") +
                        "echo \"Processing : ${_inputFile}\" \n" +
                        "{\n" + customTemplate + "\n} && ( " + Tracking.trackProcessed("${_inputFile}") + " ) || ( " +
                        Tracking.trackProcessedFail("${_inputFile}") + " ) \n" +
                        "echo \"--------------------------------------------------\" \n" +
                        IF("-n \"" + filesVariable.getAsBashVarName("1,$_i") + "\"",
                                inVar + "=\"" + filesVariable.getAsBashVarName("1,$_i") + "\"\n" +
                                        "_p=\"1\"\n" +
                                        inVarBaseName + "=" + getBaseName("_inputFile") +
                                        Tracking.trackProcessing("${_inputFile}") +
                                        "echo \"Processing : ${_inputFile}\" \n" +
                                        "{\n" + customTemplate + "\n} && ( " + Tracking.trackProcessed("${_inputFile}") + " ) || ( " +
                                        Tracking.trackProcessedFail("${_inputFile}") + " ) \n" +
                                        "echo \"--------------------------------------------------\" \n")
        );
    }


    /**
     * Walks both rows like Batcher(FileListVariable, String) but without Tracking or separators;
     * unless silent, the echo appears once per processed row.
     */
    public static String Batcher_noLog(FileListVariable filesVariable, String customTemplate, boolean silent) {
        String inVar = "_inputFile";
        String inVarBaseName = "inputFileBaseName";
        String echoMsg = "echo \"Processing : ${_inputFile}\" \n";
        if (silent)
            echoMsg = "";

        return forIndex("_i", filesVariable.getCountAsBashVarName(), "_i++",
                inVar + "=\"" + filesVariable.getAsBashVarName("0,$_i") + "\"\n"
                        + "_p=\"0\"\n"
                        + inVarBaseName + "=" + getBaseName("_inputFile") +
                        echoMsg
                        + customTemplate +
                        IF("-n \"" + filesVariable.getAsBashVarName("1,$_i") + "\"",
                                inVar + "=\"" + filesVariable.getAsBashVarName("1,$_i") + "\"\n" +
                                        "_p=\"1\"\n" +
                                        inVarBaseName + "=" + getBaseName("_inputFile") +
                                        echoMsg
                                        + customTemplate)
        );
    }

    /**
     * Each non-empty entry becomes its own background job, so the two rows of a column can run at
     * the same time. The ids differ by the row digit, e.g. index 2 gives 2_0_ and 2_1_ before the
     * script id. The first job is forked before _inputFile is reassigned for row 1, so each job
     * keeps its own value, and _p and the echo run inside each job's shell.
     */
    public static String BatcherParallel(FileListVariable filesVariable, String customTemplate) {
        String inVarBaseName = "inputFileBaseName";

        String template = forIndex("_i", filesVariable.getCountAsBashVarName(), "_i++",
                "_inputFile=\"" + filesVariable.getAsBashVarName("0,$_i") + "\"\n"
                        + inVarBaseName + "=" + getBaseName("_inputFile") +
                        "back_commandID=\"${_i}_0_${" + Tracking.SCRIPT_ID_VAR + "}\"\n" +
                        command_background_withTrack("${_inputFile}",
                                "_p=\"0\"\n" +
                                        "echo \"Processing : ${_inputFile}\" \n" +
                                        customTemplate, "back_commandID") +
                        IF("-n \"" + filesVariable.getAsBashVarName("1,$_i") + "\"",
                                "_inputFile=\"" + filesVariable.getAsBashVarName("1,$_i") + "\"\n" +
                                        inVarBaseName + "=" + getBaseName("_inputFile") +
                                        "back_commandID=\"${_i}_1_${" + Tracking.SCRIPT_ID_VAR + "}\"\n" +
                                        command_background_withTrack("${_inputFile}",
                                                "_p=\"1\"\n" +
                                                        "echo \"Processing : ${_inputFile}\" \n" +
                                                        customTemplate, "back_commandID")
                        )
        );

        template += "wait \n";
        return template;
    }

    /**
     * Untracked counterpart of Batcher(FileListVariable, start, t1, t2, end): it makes the same
     * choice between customTemplate2 on both files and customTemplate1 on the first. Unless
     * silent, a "Working With" line echoes __tempInFile before the chosen template.
     */
    public static String Batcher_noLog(FileListVariable filesVariable, String customTemplateStart, String customTemplate1,
                                       String customTemplate2, String customTemplateEnd, boolean silent) {
        String inVar1 = "_inputFile1";
        String inVar2 = "_inputFile2";
        String inVar1BaseName = "inputFile1BaseName";
        String inVar2BaseName = "inputFile2BaseName";

        String processingMsg = "Working With ";
        processingMsg = "echo \"" + processingMsg + " : ${__tempInFile}\" \n";
        if (silent)
            processingMsg = "";

        if (customTemplate2 == null || customTemplate2.isEmpty())
            customTemplate2 = ":\n";
        if (customTemplate1 == null || customTemplate1.isEmpty())
            customTemplate1 = ":\n";

        return forIndex("_i", filesVariable.getCountAsBashVarName(), "_i++",
                inVar1 + "=\"" + filesVariable.getAsBashVarName("0,$_i") + "\"\n" +
                        inVar2 + "=\"" + filesVariable.getAsBashVarName("1,$_i") + "\"\n" +
                        inVar1BaseName + "=" + getBaseName("_inputFile1") +
                        "__tempInFile=\"${_inputFile1}\"\n" +
                        customTemplateStart + "\n" +
                        IF("-n \"${" + inVar2 + "}\"",
                                inVar2BaseName + "=" + getBaseName("_inputFile2") +
                                        "__tempInFile=\"${__tempInFile} , ${_inputFile2}\"\n" +
                                        processingMsg +
                                        customTemplate2,
                                processingMsg +
                                        customTemplate1
                        ) +
                        customTemplateEnd + "\n"
        );
    }

    /**
     * Delegates with silent set to false, so the "Working With" echo is kept.
     */
    public static String Batcher_noLog(FileListVariable filesVariable, String customTemplateStart, String customTemplate1,
                                       String customTemplate2, String customTemplateEnd) {

        return Batcher_noLog(filesVariable, customTemplateStart, customTemplate1,
                customTemplate2, customTemplateEnd, false);
    }

    /**
     * Passes false as silent to the single-template overload below.
     */
    public static String Batcher_noLog(FileListVariable filesVariable, String customTemplateStart, String customTemplate,
                                       String customTemplateEnd) {

        return Batcher_noLog(filesVariable, customTemplateStart, customTemplate,
                customTemplateEnd, false);
    }

    /**
     * Row 0 always runs customTemplateStart and then customTemplate with _p "0". _inputFile is
     * then reassigned to row 1, and only if that is non-empty does customTemplate run again with
     * _p "1" and a fresh base name; customTemplateStart is not repeated for it. customTemplateEnd
     * runs once per column after both rows.
     */
    public static String Batcher_noLog(FileListVariable filesVariable, String customTemplateStart,
                                       String customTemplate,
                                       String customTemplateEnd, boolean silent) {
        String inVarBaseName = "inputFileBaseName";
        String processingMsg = "Working With ";
        processingMsg = "echo \"" + processingMsg + " : ${_inputFile}\" \n";
        if (silent)
            processingMsg = "";

        return forIndex("_i", filesVariable.getCountAsBashVarName(), "_i++",
                "_inputFile=\"" + filesVariable.getAsBashVarName("0,$_i") + "\"\n" +
                        inVarBaseName + "=" + getBaseName("_inputFile") +
                        "_p=\"0\"\n" +
                        processingMsg +
                        customTemplateStart + "\n" +
                        customTemplate + "\n" +
                        "_inputFile=\"" + filesVariable.getAsBashVarName("1,$_i") + "\"\n" +
                        IF("-n \"${_inputFile}\"",
                                inVarBaseName + "=" + getBaseName("_inputFile") +
                                        "_p=\"1\"\n" +
                                        processingMsg +
                                        customTemplate + "\n"
                        ) +
                        customTemplateEnd + "\n");
    }


    /**
     * Records processing, runs the command in an indented brace group, then records success after
     * && or failure after ||. filesToTrack is inserted into each Tracking call, so it may be a
     * shell expansion such as "${_inputFile}".
     */
    public static String command_withTrack(String filesToTrack, String commandToTrack) {
        String cmd = Tracking.trackProcessing(filesToTrack) + " \n";
        cmd += "{\n" +
                addIndenet(commandToTrack) + " \n" +
                "} && ( " + Tracking.trackProcessed(filesToTrack) + ") || ( " +
                Tracking.trackProcessedFail(filesToTrack) + ") \n ";
        return cmd;
    }

    /**
     * Delegates with a null message, so the default Tracking processing line is used.
     */
    public static String command_background_withTrack(String filesToTrack, String commandToTrack, String commandId) {

        return command_background_withTrack(filesToTrack, commandToTrack, commandId, null);
    }

    /**
     * s_wait_p sits inside the backgrounded group, so the calling loop keeps going while the job
     * itself blocks on the semaphore. The job's stdout and stderr go to a per-job log in the
     * remote temp folder. That log is then printed and removed under the screen-log mutex so the
     * output of parallel jobs does not interleave, and s_signal_v releases the slot.
     */
    public static String command_background_withTrack(String filesToTrack, String commandToTrack, String commandId,
                                                      String customProcessMsg) {
        String tmpFolder = PipelineUtils.sanitizeFilePathWithTelda(UserManager.getRemoteTmpFolder());
        // commandId is the name of a shell variable expanded when the job runs, so jobs get
        // separate log files only when that variable differs between them.
        String tmpLog = tmpFolder + "log_${" + commandId + "}";

        return "{ # Background Process\n "
                + "s_wait_p ${" + BashHelper.semaphoreVar + "} \n"
                + " {\n"
                + addIndenet(command_withTrack(filesToTrack, commandToTrack, customProcessMsg))
                + " } &> " + tmpLog + " \n"
                + addIndenet(BashHelper.mutex("cat " + tmpLog + " && rm " + tmpLog + " ",
                BashHelper.SCREEN_LOG_LOCK_HANDLER, BashHelper.SCREEN_LOG_LOCK_FILENAME))
                + " s_signal_v ${" + BashHelper.semaphoreVar + "} \n"
                + "} & \n";
    }

    /**
     * When subProg is non-null and non-empty it goes to the two-argument trackProcessing;
     * otherwise the one-argument form is used. Success and failure are recorded as in the
     * two-argument command_withTrack.
     */
    public static String command_withTrack(String filesToTrack, String commandToTrack, String subProg) {
        String startProcessing = Tracking.trackProcessing(filesToTrack, subProg);
        if (subProg == null || subProg.isEmpty())
            startProcessing = Tracking.trackProcessing(filesToTrack);
        String cmd = startProcessing + " \n";
        cmd += "{\n" +
                addIndenet(commandToTrack) + " \n" +
                "} && ( " + Tracking.trackProcessed(filesToTrack) + ") || ( " +
                Tracking.trackProcessedFail(filesToTrack) + ") \n ";
        return cmd;
    }

    /**
     * Write exculsiveBlock in a mutex protected section using flock with eval
     *
     * @param exculsiveBlock
     * @param fileHandlerNum
     * @param fileHandlerName
     * @return String block Without Indentaion
     */
    public static String mutex(String exculsiveBlock, String fileHandlerNum, String fileHandlerName) {
        // fileHandlerNum and fileHandlerName are names of shell variables holding a descriptor
        // number and a lock-file path. eval is needed because bash does not take a variable
        // expansion as the descriptor number of a redirection, so the line is expanded first and
        // exec then opens that descriptor for writing. flock -e waits for an exclusive lock, and
        // flock -u releases it after the block.
        return "\n\n#==================MUTEX BLOCK================\n"
                + "eval \"exec ${" + fileHandlerNum + "}>${" + fileHandlerName + "}\"\n"
                + "flock -e ${" + fileHandlerNum + "}\n\n"
                + addIndenet(exculsiveBlock) + "\n"
                + "flock -u ${" + fileHandlerNum + "}\n"
                + "#---------------------------------------------\n";
    }

    /**
     * Add one tap in the start of each line
     *
     * @param block
     * @return
     */
    private static String addIndenet(String block) {
        // split drops trailing empty strings, so trailing newlines in block collapse, while blank
        // lines in the middle keep a tab; each emitted line ends with one "\n". Example:
        // "a\n\nb\n" gives "\ta\n\t\n\tb\n". An empty block yields a single tab line, and a null
        // block throws NullPointerException.
        StringBuilder mBlock = new StringBuilder();
        String[] blockLines = block.split("\n");


        for (String line : blockLines) {
            mBlock.append(new StringBuilder("\t").append(line).append("\n").toString());
        }
        return mBlock.toString();
    }

    /**
     * Puts blockLines inside a brace group so they run as one compound command in the current
     * shell; the closing brace is followed by a space, not a newline.
     */
    public static String block(String blockLines) {
        return new StringBuilder()
                .append("{ \n ")
                .append(blockLines)
                .append(" \n} ").toString();
    }

    /**
     * The message sits inside double quotes, so $ expansions and backquotes in it are evaluated by
     * bash at run time; the line ends with "\n".
     */
    public static String echo(String msg) {
        return new StringBuilder("echo \"").append(msg).append("\"\n")
                .toString();
    }

    /**
     * Returns name="value" with no trailing newline. The target comes from getAsBashVarNameOnly,
     * the same bare form that is placed inside ${...} elsewhere in this class.
     */
    public static String assign(JobVariable variable, String value) {
        return variable.getAsBashVarNameOnly() + "=\"" + value + "\"";
    }

    /**
     * index selects one element through getAsBashVarNameOnly(index), as in
     * getBaseName(JobVariable, String).
     */
    public static String assign(JobVariable variable, String index, String value) {
        return variable.getAsBashVarNameOnly(index) + "=\"" + value + "\"";
    }

    public static String assign(String varName, String value) {
        return varName + "=\"" + value + "\"";
    }

    /**
     * Copies variable2 at run time: its getAsBashVarName form is placed inside the quotes and
     * expanded by bash.
     */
    public static String assign(JobVariable variable, JobVariable variable2) {
        return variable.getAsBashVarNameOnly() + "=\"" + variable2.getAsBashVarName() + "\"";
    }

    /**
     * += with a parenthesised value appends one element to the bash array, and the quotes keep a
     * value with spaces as a single element.
     */
    public static String arrayAdd(JobVariable variable, String value) {
        return variable.getAsBashVarNameOnly() + "+="
                + "(\"" + value + "\")";
    }

    /**
     * Performs the same one-element append for a plain variable name.
     */
    public static String arrayAdd(String variableName, String value) {
        return variableName + "+="
                + "(\"" + value + "\")";
    }

}
