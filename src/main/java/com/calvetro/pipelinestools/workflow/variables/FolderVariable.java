/*
 * A JobVariable subtype with no added members, so it takes base behaviour without FileVariable's
 * format and pairing handling.
 */
package com.calvetro.pipelinestools.workflow.variables;

import com.calvetro.pipelinestools.workflow.VariableDesc;
import com.calvetro.pipelinestools.workflow.WorkflowJob;

public class FolderVariable extends JobVariable{
    public FolderVariable(WorkflowJob containerJob, VariableDesc varDesc) {
        super(containerJob, varDesc);
    }
}
