/*
 * Describes a FastQC run over a list of sequence files as a workflow job and turns it into bash.
 * The constructor registers the variables: a required input list, an optional contaminants file,
 * four integer filter thresholds, the output folder and two output lists. It then initialises the
 * job from that description. generateCommand gives each input its own folder under the output
 * folder, records where each report zip will be and runs FastQC on the inputs in parallel.
 * getFilterCheckCommand reads those zips at the same path layout and logs a pass or fail per
 * check, and generateCommandWrapUp emits the count and format of the output list.
 */
package com.calvetro.shared.jobs;

import com.calvetro.pipelinestools.workflow.BashHelper;
import com.calvetro.pipelinestools.workflow.Tracking;
import com.calvetro.pipelinestools.workflow.VariableDesc;
import com.calvetro.pipelinestools.workflow.VariableDesc.VariableRole;
import com.calvetro.pipelinestools.workflow.VariableDesc.VariableType;
import com.calvetro.pipelinestools.workflow.WorkflowJob;
import com.calvetro.pipelinestools.workflow.WorkflowJobDesc;
import com.calvetro.pipelinestools.workflow.variables.FileListVariable;
import com.calvetro.pipelinestools.workflow.variables.FileVariable;
import com.calvetro.utils.Constants;

/**
 * FASTQC tool wrapper job
 */
public class PreProcessingFASTAQCJob extends WorkflowJob {

    public static final String JOB_ID = "FASTQC";  //Job ID
    public static final String JOB_NAME = "FASTQC";

    /**
     * Public keys, so other code can name these variables. They are also the identifiers passed to
     * getVariable in the command builders below.
     */
    public static final String INPUT_FILES                  ="INPUT_FILES";
    public static final String OPTION_CONTAMINANTS_FILE="OPTION_CONTAMINANTS_FILE";


    /**
     * Output keys, read only inside this class.
     */
    private static final String OUTPUT_FILES="OUTPUT_FILES";
    private static final String OUTPUT_REPORT_FILES="OUTPUT_REPORT_FILES";


    private static final String GROUP_FILTERS="Filters";
    /**
     * Filter threshold keys. Each one given a descriptor below becomes a flag for the filter
     * script rather than an option of FastQC itself.
     */
    public static final String FILTER_OPT_Q="Q_Filter";  // -q
    public static final String FILTER_OPT_QP="QP_Filter";  //-qp
    public static final String FILTER_OPT_SC="SC_Filter";
    public static final String FILTER_OPT_GC="GC_Filter"; //-gc
    public static final String FILTER_OPT_OS="OS_Filter";
    public static final String FILTER_OPT_AC="AC_Filter";
    public static final String FILTER_OPT_KC="KC_Filter";

    public PreProcessingFASTAQCJob() {

        jobName = JOB_NAME;
        jobDesc = new WorkflowJobDesc(JOB_NAME);
        jobDesc.setDesc("FASTQC: A quality control tool for high throughput sequence data.");
        jobDesc.setDesc("FastQC aims to provide a simple way to do some quality control checks on raw sequence data coming from high throughput sequencing pipelines. It provides a modular set of analyses, which you can use to give a quick impression of whether your data has any problems of which you should be aware before doing any further analysis.");
        jobDesc.setRef("Online docs: <a href=\"http://www.bioinformatics.babraham.ac.uk/projects/fastqc/\">http://www.bioinformatics.babraham.ac.uk/projects/fastqc/</a>");
        // The only required variable, and the list that every generated loop iterates over. It
        // accepts FASTQ, BAM or SAM.
        VariableDesc var = new VariableDesc(INPUT_FILES, VariableType.FileList, VariableRole.Input);
        var.isRequired = true;
        var.setVarName("Input File(s)");
        var.addAcceptedFileFormat("FASTQ",false,false);
        var.addAcceptedFileFormat("BAM",false,false);
        var.addAcceptedFileFormat("SAM",false,false);
        var.setHelpMsg("File could be BAM , FASTQ or SAM Formats");
        jobDesc.addVariable(var);


        // Optional file; setCommandParamater attaches the flag -c to it.
        var = new VariableDesc(OPTION_CONTAMINANTS_FILE, VariableType.File, VariableRole.Option);
        var.setVarName("Contaminants file");
        var.setHelpMsg("Contaminants file Optional ");
        var.setCommandParamater("-c");
        jobDesc.addVariable(var);

        /////////////////// Filter ////////////////////////
        VariableDesc filterOption= new VariableDesc(FILTER_OPT_Q, VariableDesc.VariableType.Int,VariableRole.Option);
        filterOption.setVarGroup(GROUP_FILTERS);
        filterOption.setVarName("Min Per base sequence quality Score - Q");
        filterOption.setHelpMsg("Min Per base sequence quality Score that should be in qp% of the positions");
        jobDesc.addVariable(filterOption);

        filterOption= new VariableDesc(FILTER_OPT_QP, VariableType.Int,VariableRole.Option);
        filterOption.setVarGroup(GROUP_FILTERS);
        filterOption.setVarName("Percent of Positions with Q quality score - PQ ");
        filterOption.setHelpMsg("Percent of Positions QP that should have min qualty score of Q");
        jobDesc.addVariable(filterOption);

        filterOption= new VariableDesc(FILTER_OPT_SC, VariableType.Int,VariableRole.Option);
        filterOption.setVarGroup(GROUP_FILTERS);
        filterOption.setVarName("Max deviation value for Per base sequence content - SC");
        filterOption.setHelpMsg("Per base sequence content for all nucleotides should not deviates around the mean in any position more than SC");
        jobDesc.addVariable(filterOption);

        filterOption= new VariableDesc(FILTER_OPT_GC, VariableType.Int,VariableRole.Option);
        filterOption.setVarGroup(GROUP_FILTERS);
        filterOption.setVarName("Max GC content deviation - GC");
        filterOption.setHelpMsg("Per sequence GC content deviation from the theoretical distribution should be max represent GC precent of the total sequences ");
        jobDesc.addVariable(filterOption);

        /////////////////// END Filter ////////////////////////
        VariableDesc varOutputFolder = WorkflowJob.createJobOutputFolderVar();
        jobDesc.addVariable(varOutputFolder);


        // Declares the same formats as the input list, because the output list is mapped onto the
        // inputs below.
        VariableDesc varOutputFiles = new VariableDesc(OUTPUT_FILES,VariableType.FileList,VariableRole.Output);
        varOutputFiles.setVarName("Output Files");
        varOutputFiles.addAcceptedFileFormat("FASTQ",false,false);
        varOutputFiles.addAcceptedFileFormat("BAM",false,false);
        varOutputFiles.addAcceptedFileFormat("SAM",false,false);
        jobDesc.addVariable(varOutputFiles);

        varOutputFiles = new VariableDesc(OUTPUT_REPORT_FILES,VariableType.FileList,VariableRole.Output);
        varOutputFiles.setVarName("Output Reports");
        varOutputFiles.addAcceptedFileFormat("ZIP");
        jobDesc.addVariable(varOutputFiles);

        // Called only after every variable has been added; the next line then looks up INPUT_FILES
        // from the job.
        initJobFromDesc(jobDesc);

        // Maps OUTPUT_FILES to the input list, so downstream jobs receive the same read files that
        // went into FastQC.
        addVariableMap(OUTPUT_FILES,this.getVariable(INPUT_FILES));
    }

    @Override
    protected void generateCommand(StringBuilder command) {


        // The parsed options and the FastQC path are stored once in cmdPart1, so each parallel
        // iteration only appends its output folder and input file.
        String parsedOptions = this.getOptionParamatersStrAsBashvar();
        command.append("outputFolder=\"" + getVariable("JOB_OUTPUT_FOLDER").getAsBashVarName() + "\"\n");
        command.append("cmdPart1=\"" + Constants.PIPELINE_FASTQC_PATH + " " + parsedOptions + " \"\n") ;

        // This pass is serial and unlogged. It creates each input's folder if the folder is absent
        // and fills the report list entry at index $_p,$_i. For an input whose base name is S1,
        // the folder is ${outputFolder}/S1 and the report is ${outputFolder}/S1/S1_fastqc.zip.
        command.append(BashHelper.Batcher_noLog( (FileListVariable) getVariable(INPUT_FILES) , "fileDirName=\"${outputFolder}/${inputFileBaseName}\" \n"+
                "[ -d  \"${fileDirName}\" ] || mkdir \"${fileDirName}\" \n" +
                getVariable(OUTPUT_REPORT_FILES).getAsBashVarNameOnly("$_p,$_i") + "=\"${fileDirName}/${inputFileBaseName}_fastqc.zip\" \n",true));

        // Runs after the folders exist. fileDirName is recomputed here because this batch builds
        // its own loop body rather than reusing the first one's.
        command.append(BashHelper.BatcherParallel( (FileListVariable) getVariable(INPUT_FILES) , "fileDirName=\"${outputFolder}/${inputFileBaseName}\" \n"+
                "$cmdPart1 --outdir \"${fileDirName}\" ${_inputFile} " ));
    }

    @Override
    protected String getFilterCheckCommand()
    {
        // A job with a parent turns a failed check into Fail; a standalone job only turns it into
        // Warning.
        String checkLevel = Tracking.TrackCheckLevels.Fail.toString();
        if (getParent()==null)
            checkLevel = Tracking.TrackCheckLevels.Warning.toString();
        //=== Options
        String filterOption="";
        // The option string starts as a single space. Each -q, -qp, -sc and -gc flag is added only when
        // its bash variable is non-empty, so unset filters are left to the filter script.
        filterOption+="qcFilterOption=\" \"\n";
        filterOption+="[ -n \""+getVariable(FILTER_OPT_Q).getAsBashVarName()+"\" ] && " +
                "qcFilterOption=\"${qcFilterOption}  -q "+getVariable(FILTER_OPT_Q).getAsBashVarName()+" \" \n";

        filterOption+="[ -n \""+getVariable(FILTER_OPT_QP).getAsBashVarName()+"\" ] && " +
                "qcFilterOption=\"${qcFilterOption}  -qp "+getVariable(FILTER_OPT_QP).getAsBashVarName()+" \" \n";

        filterOption+="[ -n \""+getVariable(FILTER_OPT_SC).getAsBashVarName()+"\" ] && " +
                "qcFilterOption=\"${qcFilterOption}  -sc "+getVariable(FILTER_OPT_SC).getAsBashVarName()+" \" \n";

        filterOption+="[ -n \""+getVariable(FILTER_OPT_GC).getAsBashVarName()+"\" ] && " +
                "qcFilterOption=\"${qcFilterOption}  -gc "+getVariable(FILTER_OPT_GC).getAsBashVarName()+" \" \n";
        // Prints the assembled flags so that the log shows which thresholds were applied.
        filterOption+="echo \"${qcFilterOption}\" \n";
        StringBuilder builder = new StringBuilder();
        String statusVar = "_g_filter_status";
        // For each input this rebuilds the same zip path that generateCommand used and runs
        // fastqcFilter.py with -v. Every % is doubled so the printf that follows prints it
        // literally instead of reading it as a format directive. Each output line is then split on
        // '='. A line with no value after '=' only sets fileName. A line with a value is logged as
        // a Filter check, and a value of Fail sets _g_filter_status to the level chosen above. For
        // example, "GC=Fail" gives fres[0]=GC and fres[1]=Fail, so it is logged and the status
        // becomes Fail, or Warning when the job has no parent.
        builder.append(filterOption+"\n" +
                BashHelper.forEachValue("_File", getVariable(INPUT_FILES).getAsBashVarName("@") , "inputFileBaseName=" + BashHelper.getBaseName("_File") +
                        "filter=$( fastqcFilter.py    \""+ getVariable("JOB_OUTPUT_FOLDER").getAsBashVarName()+"/$inputFileBaseName/$inputFileBaseName\"_fastqc.zip   ${qcFilterOption} -v)\n" +
                        "filter=${filter//%/%%}\n" +
                        "printf \"$filter\\n\"\n" +
                        BashHelper.forEachValue("_line","${filter}","" +
                                "IFS=\"=\" read -r -a fres <<< \"$_line\"\n" +
                                "[ -z ${fres[1]} ] &&  fileName=${fres[0]}   || { \n"+
                                Tracking.trackLogCheck("${_File}","${fres[0]}",Tracking.TrackCheckType.Filter,"${fres[1]}","${fres[1]}" )+
                                BashHelper.IF(" \"${fres[1]}\" = \"Fail\" ", BashHelper.assign(statusVar,checkLevel) )+
                                "}\n"
                        ) ) );
        return builder.toString();
    }

    @Override
    protected void generateCommandWrapUp(StringBuilder builder) {

        // Emits bash for the number of output files and for their format. The format is taken from
        // the input variable, matching the mapping set in the constructor.
        builder.append(((FileVariable)getVariable(OUTPUT_FILES)).getCountAsBashVar());
        builder.append(((FileVariable)getVariable(OUTPUT_FILES)).getFileFormatAsBashVar( this.getVariable(INPUT_FILES) ) );
    }
}
