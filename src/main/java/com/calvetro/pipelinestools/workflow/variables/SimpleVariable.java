/*
 * Validates scalar values by type before handing off to base validation. Int and Double values are
 * parsed and checked against optional descriptor bounds. String file names are checked for
 * forbidden characters, and spaces in them are replaced.
 */
package com.calvetro.pipelinestools.workflow.variables;

import com.calvetro.pipelinestools.workflow.VariableDesc;
import com.calvetro.pipelinestools.workflow.WorkflowJob;

public class SimpleVariable extends JobVariable {
    /**
     * Protected, so only this package and subclasses can create instances.
     */
    protected SimpleVariable(WorkflowJob containerJob, VariableDesc varDesc) {
        super(containerJob, varDesc);
    }

    @Override
    protected void onValidate() {
        // do inner validation for the type
        // and call the parent to validate Mandatory, Min, Max, Etc
        if (desc.getVarType() == VariableDesc.VariableType.Int && value != null && !value.isEmpty()) {
            try {
                int val = Integer.parseInt(value);
                // Each bound applies only when its isSet flag is true, yet the message quotes both
                // bounds either way.
                if (desc.isMaxValueSet && val > desc.getMaxValue()) {
                    errorMsg = desc.getFriendlyName() + "Should be <=(" + desc.getMaxValue() + ") and >=(" + desc.getMinValue() + ").";
                    _isValid = false;
                }
                if (desc.isMinValueSet && val < desc.getMinValue()) {
                    errorMsg = desc.getFriendlyName() + "Should be <=(" + desc.getMaxValue() + ") and >=(" + desc.getMinValue() + ").";
                    _isValid = false;
                }
            } catch (Exception e) {
                errorMsg = desc.getFriendlyName() + " is not a valid Integer Value.";
                _isValid = false;
            }
        }
        if (desc.getVarType() == VariableDesc.VariableType.String) {
            if (desc.isFileName() && value != null) {
                // Rejects forward and back slashes, backticks, and double and single quotes
                // anywhere in the name.
                if (value.contains("/") || value.contains("\\") || value.contains("`") || value.contains("\"") || value.contains("'")
                ) {
                    errorMsg = "Not valid File Name";
                    _isValid = false;
                }
                if (value.contains(" ")) {
                    setWarning("Avoid using Space for the prefix name. Underscore(_) is used instead.");
                    // Validation rewrites the value itself: "my file" becomes "my_file", with a
                    // warning rather than an error.
                    value = value.replace(" ", "_");
                }
            }
        }
        // Same bound checks as Int, but on a double, so 12.5 parses here. An empty value again
        // skips the check.
        if (desc.getVarType() == VariableDesc.VariableType.Double && value != null && !value.isEmpty()) {
            try {
                double val = Double.parseDouble(value);
                if (desc.isMaxValueSet && val > desc.getMaxValue()) {
                    errorMsg = desc.getFriendlyName() + "Should be <=(" + desc.getMaxValue() + ") and >=(" + desc.getMinValue() + ").";
                    _isValid = false;
                }
                if (desc.isMinValueSet && val < desc.getMinValue()) {
                    errorMsg = desc.getFriendlyName() + "Should be <=(" + desc.getMaxValue() + ") and >=(" + desc.getMinValue() + ").";
                    _isValid = false;
                }
            } catch (Exception e) {
                errorMsg = desc.getFriendlyName() + " is not a valid Double Value.";
                _isValid = false;
            }
        }
        super.onValidate();
    }
}
