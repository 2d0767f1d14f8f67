/*
 * Shared constant values for the workflow package: labels for read layouts and file formats,
 * integer event codes, and the string keys under which workflow variables such as e-mail, spawn
 * limit, folders, job name and input/output file lists are looked up. Apart from the job id key,
 * all of them are compile-time constants.
 */
package com.calvetro.pipelinestools.workflow;

public class WorkflowConstants {
    public static final String READS_TYPE_PAIRED_END = "Paired-end";
    public static final String READS_TYPE_SINGLE_END = "Single-end";

    public static final String FILE_FORMAT_FASTQ = "FASTQ";
    public static final String FILE_FORMAT_BAM = "BAM";
    public static final String FILE_FORMAT_GFF = "GFF";
    public static final String FILE_FORMAT_SAM = "SAM";
    public static final String FILE_FORMAT_FASTA = "FASTA";
    /**
     * Combined-format labels name several formats in one string, so they must be matched as whole
     * strings, not split.
     */
    public static final String FILE_FORMAT_FASTA_QUAL = "FASTA and QUAL";
    public static final String FILE_FORMAT_CSV = "CSV";
    public static final String FILE_FORMAT_FASTA_FASTQ = "FASTA and FASTQ";
    public static final String FILE_FORMAT_FASTA_QUAL_FASTQ = "FASTA, QUAL and FASTQ";

    public static final String FILE_FORMAT_ZIP = "ZIP";

    /**
     * Event codes are distinct values spaced by 100, with EVENT_NONE at 10 so it can never equal
     * any of the others.
     */
    public static final int EVENT_LAYOUT_CHANGED = 100;
    public static final int EVENT_VALUES_CHANGED = 200;
    public static final int EVENT_VISABLITY_CHANGED = 300;
    public static final int EVENT_VALIDATION_CHANGED = 400;
    public static final int EVENT_STRUCTURE_CHANGED = 500;
    public static final int EVENT_NONE = 10;

    public static final String EMAIL_VAR = "EMAIL_VAR";

    public static final String USER_MAX_NUM_SPAWN_PROCESSES = "USER_MAX_NUM_SPAWN_PROCESSES";
    public static final String INPUT_OUTPUT_FOLDER = "INPUT_OUTPUT_FOLDER";
    /**
     * The stored key carries an INPUT_ prefix that the constant name lacks, so lookups must use
     * the constant rather than its name.
     */
    public static final String CUSTOM_JOB_NAME = "INPUT_CUSTOM_JOB_NAME";

    public static final String JOB_OUTPUT_FOLDER = "JOB_OUTPUT_FOLDER";
    
    public static final String JOBS_OUTPUT_GROUP = "Output";
    
    public static final String INPUT_FILES = "INPUT_FILES";
    public static final String OUTPUT_FILES = "OUTPUT_FILES";
    
    public static final String WORKFLOW_INSTANT_NAME=  "PROJECT_NAME";
    
    /**
     * Not final, and takes the value of WorkflowStartupJob.JOB_ID once, when this class is
     * initialized.
     */
    public static String WORKFLOW_OPTIONS_JOBID = WorkflowStartupJob.JOB_ID;

}
