/*
 * A FileVariable subtype with no members of its own; format, pairing, validation and bash
 * generation are all inherited.
 */
package com.calvetro.pipelinestools.workflow.variables;

import com.calvetro.pipelinestools.workflow.VariableDesc;
import com.calvetro.pipelinestools.workflow.WorkflowJob;

public class FilesVariable extends FileVariable {
    public FilesVariable(WorkflowJob containerJob, VariableDesc varDesc) {
        super(containerJob, varDesc);
    }
}
