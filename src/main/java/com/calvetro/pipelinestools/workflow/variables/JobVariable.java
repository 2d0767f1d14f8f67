/*
 * Holds one workflow variable of a WorkflowJob as a string value, described by a VariableDesc that
 * supplies its key, type, role, default, rules and command parameter. setValue is the main entry
 * point: it normalizes the input, lets the job replace it, maps list inputs, applies rules, pushes
 * the value to linked variables, validates, and then notifies the GUI and the job. A variable can
 * be mapped to a source variable, and then its value, validity and bash names come from that
 * source; addVarMap and removeVarMap keep linkedVars and mappedToVar consistent on both sides. The
 * rest renders the variable as a command-line fragment and as bash declaration text, where bash
 * names take the form jobID_key. The static factory picks the subclass from the descriptor's type.
 */
package com.calvetro.pipelinestools.workflow.variables;

import com.calvetro.pipelinestools.utils.PipelineUtils;
import com.calvetro.pipelinestools.workflow.BashHelper;
import com.calvetro.pipelinestools.workflow.IBindable;
import com.calvetro.pipelinestools.workflow.VariableDesc;
import com.calvetro.pipelinestools.workflow.VariableDesc.VariableRole;
import com.calvetro.pipelinestools.workflow.VariableDesc.VariableType;
import com.calvetro.pipelinestools.workflow.VariablesRule;
import com.calvetro.pipelinestools.workflow.WorkflowJob;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Relies on IBindable for binding state and observer notifications: isBinded, countObservers,
 * notifyValueChanged and notifyValidationChanged.
 */
public class JobVariable extends IBindable {

	public static final String PAIRED_FILE_SEP = ",";
	/**
	 * Checked variables store their state as these two strings; setValue(boolean) writes them and
	 * the command and bash builders compare against TRUE_VALUE.
	 */
	public static final String FALSE_VALUE = "false";
	public static final String TRUE_VALUE = "true";
	/**
	 * Starts empty rather than null; setValue stores either the trimmed input or the job's
	 * replacement for it.
	 */
	protected String value = "";
	protected VariableDesc desc;
	protected WorkflowJob containerJob;
	/**
	 * Appended after the friendly name when a required variable is empty; setRequired(boolean,
	 * String) can override it.
	 */
	String requiredErrorMsg = "field is required.";
	/**
	 * Recomputed by validate; setExternalErrMsg can force it to false until the next validate
	 * call.
	 */
	protected boolean _isValid = true;
	protected String errorMsg;
	protected boolean isEnabled = true;
	private boolean isRequired = false;

	/**
	 * Variables mapped to this one; each receives every value passed to setValue.
	 */
	ArrayList<JobVariable> linkedVars = new ArrayList<JobVariable>();

	/**
	 * Source variable this one reads from; a non-null value is exactly what hasMapping tests.
	 */
	JobVariable mappedToVar = null;

	/**
	 * When set by setRelativeTo, getValue prefixes the stored value with this variable's value as
	 * a path.
	 */
	JobVariable parentVar = null;

	@Override
	public String toString() {
		String varAsString = "{ " + "key=" + getKey() + ",  " + "Type=" + getVarDesc().getVarType() + ", "
				+ "Role=" + getVarDesc().getVarRole() + " ";
		if (getVarDesc().getVarType() == VariableType.Files && desc.getAcceptedFileTypes() != null) {
			varAsString += " InputFormat=|";
			for (String fileFormat : desc.getAcceptedFileTypes()) {
				varAsString += fileFormat + "|";
			}
		}

		varAsString += " }";
		return varAsString;
	}

	public static JobVariable createVariable(WorkflowJob containerJob, String name) {
		return new JobVariable(containerJob, name);
	}

	/**
	 * Chooses the subclass by type: File, Folder and Folders give FileVariable, Files gives
	 * FilesVariable, FileList gives FileListVariable, numeric, Range and String give
	 * SimpleVariable, and every other type gives a plain JobVariable.
	 */
	public static JobVariable createVariable(WorkflowJob containerJob, VariableDesc varDesc) {
		switch (varDesc.getVarType()) {
		case File:
			return new FileVariable(containerJob, varDesc);
		case Files:
			return new FilesVariable(containerJob, varDesc);
		case FileList:
			return new FileListVariable(containerJob, varDesc);
		case Strings:
			return new JobVariable(containerJob, varDesc);
		case Double:
			return new SimpleVariable(containerJob, varDesc);
		case Int:
			return new SimpleVariable(containerJob, varDesc);
		case String:
			return new SimpleVariable(containerJob, varDesc);
		case Checked:
			return new JobVariable(containerJob, varDesc);
		case Radio:
			return new JobVariable(containerJob, varDesc);
		case Range:
			return new SimpleVariable(containerJob, varDesc);
		case List:
			return new JobVariable(containerJob, varDesc);
		case Folder:
			return new FileVariable(containerJob, varDesc);
		case Folders:
			return new FileVariable(containerJob, varDesc);
		default:
			return new JobVariable(containerJob, varDesc);
		}
	}

	/**
	 * Builds a bare descriptor from the name only, so the value stays empty and the variable is
	 * not required.
	 */
	protected JobVariable(WorkflowJob containerJob, String name) {
		this.containerJob = containerJob;
		if (desc == null) {
			desc = new VariableDesc(name);
		}

	}

	/**
	 * Copies the default value and the required flag from the descriptor; a Checked variable
	 * without a default starts as "false" so later comparisons with TRUE_VALUE have a value to
	 * test.
	 */
	protected JobVariable(WorkflowJob containerJob, VariableDesc varDesc) {
		this.containerJob = containerJob;
		desc = varDesc;
		if (desc.getDefaultValue() != null) {
			value = desc.getDefaultValue();
		}
		isRequired = desc.isRequired;
		if (varDesc.getVarType() == VariableType.Checked) {
			if (value.isEmpty()) {
				value = FALSE_VALUE;
			}
		}
	}

	protected JobVariable(WorkflowJob containerJob, String name, VariableType varType, VariableRole varRole) {
		this.containerJob = containerJob;
		if (desc == null) {
			desc = new VariableDesc(name, varType, varRole);
		}
	}

	/**
	 * Setting the same value twice is a no-op. For example, "  5 " is trimmed to "5", and if the
	 * stored value is already "5" the method returns before any rule, validation or notification
	 * runs.
	 */
	public void setValue(String value) {

		if (value == null) {
			value = "";
		}
		value = value.trim();
		if (this.value != null) {
			if (this.value.equals(value)) {
				return;
			}
		}
		// Warnings from the previous value are cleared before the job gets a chance to react to
		// the new one.
		warning = "";
		hasWarnning = false;
		// The job sees the change first and may return a different value to store.
		this.value = containerJob.notifyVarValueChanging(getKey(), value);
		// Map the input Value to the internal value
		if (desc.getVarType() == VariableType.List) {
			// A List input that is not one of the descriptor's pValues is treated as a
			// command-line value and converted back to its pValue; if it matches neither, the
			// stored value becomes empty. The test uses the trimmed input, not the job's
			// replacement.
			if (desc.getpValueIndex(value) == -1) {
				String pValue = desc.getpValueByCmdParamValue(value);
				if (pValue == null) {
					this.value = "";
				} else {
					this.value = pValue;
				}

			}
		}
		// Rules run before linked variables and validation, so rule effects on other variables are
		// in place by the time this variable is validated.
		enforceRules();
		for (JobVariable linkedVar : linkedVars) {
			// Linked variables receive the trimmed input rather than the job-adjusted stored
			// value.
			linkedVar.setValue(value);
		}
		// Validates without firing validation-change events; the value-change notifications below
		// follow instead.
		validate(false);
		// We need to notify the gui
		// if the variable is binded to a gui notify the variable change event
		if (isBinded()) {
			if (isVisable()) {
				notifyValueChanged();
			} else {
				containerJob.notifyVisablitychanged();
			}
		} else if (isVisable()) {
			// if the variable is not binded to a gui notify the file section
			// change event
			containerJob.notifyVisablitychanged();
		}

		containerJob.notifyVarValueChanged(getKey(), this.value);

	}

	public void setValue(boolean value) {
		setValue(value ? TRUE_VALUE : FALSE_VALUE);
	}

	/**
	 * Does nothing when there are no rules, no job, or the variable is disabled. Each rule's
	 * target is looked up by key in the container job, so the rule acts on the job's current
	 * instance of that variable.
	 */
	public void enforceRules() {

		if (!desc.hasRules() || containerJob == null || !isEnabled) {
			return;
		}
		for (VariablesRule rule : desc.getRules()) {
			// Get variable reference.
			JobVariable actionVar = containerJob.getVariable(rule.getActionVariable().getKey());
			rule.applyRule(this, actionVar);
		}
	}

	/**
	 * A parent takes precedence over a mapping. For example, with parent value "/data" and a Files
	 * value "a.txt\nb.txt", the result is "/data/a.txt\n/data/b.txt". Other types get only one
	 * prefix, as in "/data/x".
	 */
	public String getValue() {
		if (parentVar == null) {
			if (hasMapping()) {
				return mappedToVar.getValue();
			}
			return value;
		} else {
			if (desc.getVarType() == VariableType.Files || desc.getVarType() == VariableType.Folders) {
				String newValue = value.replaceAll("\n", "\n" + parentVar.getValue() + "/");
				return parentVar.getValue() + "/" + newValue;
			}
			return parentVar.getValue() + "/" + value;
		}
	}

	public String getKey() {
		return desc.getKey();
	}

	protected VariableDesc getVarDesc() {
		return desc;
	}

	public WorkflowJob getJob() {
		return containerJob;
	}

	/**
	 * Runs the full setValue path, so a null default becomes an empty value.
	 */
	public void setDefualt() {
		setValue(desc.getDefaultValue());
	}

	/**
	 * Any specific implementation must override this function to test of the
	 * value is valid. and to set the error message if any.
	 */
	protected void onValidate() {

	}

	public final void validate() {
		validate(true);
	}

	/**
	 * The previous flag and message are saved so that a change can be detected at the end. The
	 * early returns for disabled, output and mapped variables fire no events even when
	 * fireValidationChange is true.
	 */
	public final void validate(boolean fireValidationChange) {

		boolean wasValid = _isValid;
		String preErrorMsg = errorMsg;
		_isValid = true;

		// Check if disabled or a output
		if (!isEnabled || desc.getVarRole() == VariableRole.Output) {
			// Disabled variables and outputs are always valid, whatever their value.
			_isValid = true;
			errorMsg = "";
			return;
		}
		// check if the variable has mapping
		if (hasMapping()) {
			// Uses the source's cached validity; the source is not validated again here.
			boolean mappingValid = mappedToVar.isValid();
			if (!mappingValid) {
				errorMsg = desc.getFriendlyName() + " Mapping is not Valid";
				_isValid = false;
				return;
			}
			errorMsg = "";
			_isValid = mappingValid;
			return;
		}

		// Make sure the required vars with values
		if (isRequired) {
			// Null and empty values both fail a required check with the same message.
			if (value == null) {
				errorMsg = desc.getFriendlyName() + " " + requiredErrorMsg;
				_isValid = false;
			}
			if (value != null && value.isEmpty()) {
				errorMsg = desc.getFriendlyName() + " " + requiredErrorMsg;
				_isValid = false;
			}
		}

		// check if there an error in the value

		onValidate(); // for validation different kind of variables.

		if (_isValid) {
			errorMsg = "";
		}

		if (!fireValidationChange) {
			return;
		}

		// Without observers there is nobody to notify, so the comparison is skipped.
		if (countObservers() < 1) {
			return;
		}

		// Check if the validation state has been changed.
		if (wasValid != _isValid) {
			notifyValidationChanged();
		}

		// A variable that stays invalid still fires when its message text changes; a validity flip
		// combined with a new message fires twice.
		if (!_isValid && preErrorMsg != null) {
			if (!preErrorMsg.equals(errorMsg)) {
				notifyValidationChanged();
			}
		}

	}

	public boolean isValid() {
		return _isValid;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	/**
	 * Marks the variable invalid and records the message on the job, then always notifies; the
	 * next validate call overwrites both the flag and the message.
	 */
	public void setExternalErrMsg(String string) {
		errorMsg = string;
		_isValid = false;
		containerJob.addExternalErrMsg(errorMsg);
		notifyValidationChanged();
	}

	/**
	 * Cascades through Enable rules recursively. Enabling turns on only those targets whose rule
	 * currently holds for this variable, while disabling turns off every Enable target.
	 */
	public void setEnable(boolean isEnabled) {
		this.isEnabled = isEnabled;
		if (!desc.hasRules()) {
			return;
		}
		// Get Actions
		for (VariablesRule rule : getVarDesc().getRules()) {
			if (rule.getAction() == VariablesRule.Action.Enable) {
				JobVariable actionVar = getJob().getVariable(rule.getActionVariable().getKey());
				if (isEnabled) {
					if (rule.isTrue(this)) {
						actionVar.setEnable(isEnabled);
					}
				} else {
					actionVar.setEnable(isEnabled);
				}
			}
		}
	}

	/**
	 * Clearing the requirement restores the default message. This fires a value-change
	 * notification but does not re-validate.
	 */
	public void setRequired(boolean isRequired) {
		this.isRequired = isRequired;
		if (!isRequired) {
			this.requiredErrorMsg = "field is required.";
		}
		notifyValueChanged();
	}

	/**
	 * The message is assigned first because setRequired(true) keeps it, whereas setRequired(false)
	 * replaces it with the default.
	 */
	public void setRequired(boolean b, String errorMsgIfNot) {
		this.requiredErrorMsg = errorMsgIfNot;
		setRequired(b);
	}

	/**
	 * The new link first receives the current value, then it is detached from any previous source,
	 * and finally it points to this variable, so afterwards it appears in only one source's
	 * linkedVars.
	 */
	public void addVarMap(JobVariable inputVar) {
		linkedVars.add(inputVar);
		// Get the up to date value
		if (value != null) {
			inputVar.setValue(value);
		}
		if (inputVar.mappedToVar != null) {
			inputVar.mappedToVar.removeVarMap(inputVar);
		}
		inputVar.mappedToVar = this;

	}

	public void removeVarMap(JobVariable inputVar) {
		linkedVars.remove(inputVar);
		inputVar.mappedToVar = null;
	}

	public boolean hasMapping() {
		if (mappedToVar != null) {
			return true;
		}
		return false;
	}

	public boolean hasMappedVars() {
		if (linkedVars.size() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * A mapped variable without rules is hidden, and so are outputs and internals. A mapped
	 * variable with rules is visible only if at least one of its true Enable rules targets a
	 * variable that is itself visible, checked recursively.
	 */
	public boolean isVisable() {
		// If the var is mapped
		if (this.hasMapping() && !desc.hasRules()) {
			return false;
		}

		if (desc.getVarRole() == VariableRole.Output || desc.getVarRole() == VariableRole.Internal) {
			return false;
		}

		if (desc.hasRules() && this.hasMapping()) {
			boolean atLeastOne = false;
			for (VariablesRule rule : getVarDesc().getRules()) {
				if (rule.isTrue(this)) {
					if (rule.getAction() == VariablesRule.Action.Enable) {
						JobVariable actionVar = getJob().getVariable(rule.getActionVariable().getKey());
						if (actionVar.isVisable()) {
							atLeastOne = true;
						}
					}
				}

			}
			return atLeastOne;
		}

		return true;
	}

	@Override
	public void notifyValueChanged() {
		super.notifyValueChanged();
	}

	/**
	 * Builds a padded fragment such as " -t 4 " for parameter "-t", separator " " and an Int value
	 * "4". Strings join their lines with commas, so "a\r\nb" gives "a,b". Types without a branch,
	 * such as Files, yield an empty cmdValue and therefore "". The raw value field is used, so
	 * mappings and parent paths are ignored.
	 */
	public String getCMDParamaterValue() {

		String cmdParamterValue = "";
		if (!isEnabled) {
			return cmdParamterValue;
		}
		if (desc.getCommandParamater() != null && !desc.getCommandParamater().isEmpty() && !value.isEmpty()
				&& desc.getVarType() != VariableType.Checked) {
			String cmdValue = "";
			// value or other types
			if (desc.getVarType() == VariableType.Int || desc.getVarType() == VariableType.Double
					|| desc.getVarType() == VariableType.Range || desc.getVarType() == VariableType.String) {
				cmdValue = value;
			}
			// Strings
			if (desc.getVarType() == VariableType.Strings) {
				cmdValue = value.replaceAll("\r", "");
				cmdValue = cmdValue.replaceAll("\n", ",");
			}
			// Files && Folder
			if (desc.getVarType() == VariableType.File || desc.getVarType() == VariableType.Folder) {
				cmdValue = PipelineUtils.sanitizeFilePathWithTelda(value);
			}
			// Lists && Radio
			if (desc.getVarType() == VariableType.List || desc.getVarType() == VariableType.Radio) {
				cmdValue = desc.getpValueCmdParamValue(value);
			}
			if (!cmdValue.isEmpty() || desc.getVarType() == VariableType.Checked) {
				// The surrounding spaces keep concatenated fragments apart.
				cmdParamterValue = " " + desc.getCommandParamater() + desc.getCommandParamaterSep() + cmdValue + " ";
			}
		}

		// An enabled Checked variable with value "true" emits only its parameter, with no value.
		if (isEnabled && desc.getVarType() == VariableType.Checked && (value.equals(TRUE_VALUE))) {
			cmdParamterValue = " " + desc.getCommandParamater() + " ";
		}

		return cmdParamterValue;
	}

	/**
	 * Produces bash text: a comment line, then entries keyed [key,cmdKey] and [key,cmdValue] in
	 * the job's options array. A mapped variable qualifies even when its own value is empty,
	 * because its value comes from the source at runtime.
	 */
	public String getCMDParamaterValueAsBashVar() {
		String cmdParamterValue = "";

		if (!isEnabled) {
			return cmdParamterValue;
		}

		if (desc.getCommandParamater() != null && !desc.getCommandParamater().isEmpty() && !value.isEmpty()
				&& desc.getVarType() != VariableType.Checked
				|| this.hasMapping() && desc.getCommandParamater() != null && !desc.getCommandParamater().isEmpty()) {
			String cmdValue = "";
			// value or other types
			if (desc.getVarType() == VariableType.Int || desc.getVarType() == VariableType.Double
					|| desc.getVarType() == VariableType.Range || desc.getVarType() == VariableType.String) {
				cmdValue = value;
			}
			// Strings
			if (desc.getVarType() == VariableType.Strings) {
				// Strings are referenced through a joined variable, name_all, which the BashHelper
				// block below builds from the name array with a "," separator.
				cmdValue = "${" + this.getAsBashVarNameOnly() + "_all}";
			}
			// Files && Folder
			if (desc.getVarType() == VariableType.File || desc.getVarType() == VariableType.Folder) {
				cmdValue = PipelineUtils.sanitizeFilePathWithTelda(value);
			}
			// Lists && Radio
			if (desc.getVarType() == VariableType.List || desc.getVarType() == VariableType.Radio) {
				cmdValue = desc.getpValueCmdParamValue(value);
			}
			if (!cmdValue.isEmpty() || desc.getVarType() == VariableType.Checked) {
				cmdParamterValue = "#  " + desc.getCommandParamater() + desc.getCommandParamaterSep()
						+ cmdValue.replaceAll("[\r\n]+", " ") + " \n";

				if (desc.getVarType() == VariableType.Strings) {
					cmdParamterValue += BashHelper.BLOCK_groupArray(this.getAsBashVarNameOnly(), this.getAsBashVarNameOnly() + "_all", ",");
				}

				// Task specific Vars containing cmd params and values
				// {jobID_options[varName,cmdKey]="-param",
				// jobID_options[varName,cmdValue]=varAsBash}
				String varArrayKey = containerJob.getOptionsAsBashVarNameOnly() + "[" + desc.getKey() + ","
						+ "cmdKey]";
				String varArrayValue = containerJob.getOptionsAsBashVarNameOnly() + "[" + desc.getKey() + ","
						+ "cmdValue]";
				// Sub-program parameters go into the options array named for that sub-program
				// instead of the job's own array.
				if (desc.isSubProg()) {
					varArrayKey = containerJob.getOptionsAsBashVarNameOnly(desc.getSubProgName()) + "[" + desc.getKey()
							+ "," + "cmdKey]";
					varArrayValue = containerJob.getOptionsAsBashVarNameOnly(desc.getSubProgName()) + "[" + desc.getKey()
							+ "," + "cmdValue]";
				}

				cmdParamterValue += varArrayKey + "=\"" + desc.getCommandParamater() + desc.getCommandParamaterSep()
						+ "\"\n";

				// If the variable is not mapped then we create var bash name.
				if (!hasMapping()) {
					if (desc.getVarType() == VariableType.Strings) {
						cmdParamterValue += varArrayValue + "=\"" + "${" + this.getAsBashVarNameOnly() + "_all}"
								+ "\"\n";
					} else {
						cmdParamterValue += varArrayValue + "=\"" + this.getAsBashVarName() + "\"\n";
					}

				} else {// This variable is mapped to other variable.
					// use var name of the mapped var.

					if (desc.getVarType() == VariableType.Strings) {
						cmdParamterValue += varArrayValue + "=\"" + "${" + mappedToVar.getAsBashVarNameOnly() + "_all}"
								+ "\"\n";
					} else {
						cmdParamterValue += varArrayValue + "=\"" + mappedToVar.getAsBashVarName() + "\"\n";
					}

				}

				// For mapped non-Checked variables, the emitted bash unsets both entries when the
				// referenced value expands to empty at runtime.
				if (this.hasMapping() && !(desc.getVarType() == VariableType.Checked)) {
					cmdParamterValue += "\n" + "[ -n \"${" + varArrayValue + "}\" ] || {\n" + "unset  " + varArrayValue
							+ "\n" + "unset  " + varArrayKey + "\n}\n";
				}
			}

			// A mapped variable with an empty value replaces all text built above with the
			// comment, the key entry and a reference to the source's bash variable, with no
			// grouping block and no unset guard.
			if (hasMapping() && value.isEmpty()) {
				// Task specific Vars containing cmd params and values
				// {jobID_options[varName,cmdKey]="-param",
				// jobID_options[varName,cmdValue]=varAsBash}
				String varArrayKey = containerJob.getOptionsAsBashVarNameOnly() + "[" + desc.getKey() + "," + "cmdKey]";
				String varArrayValue = containerJob.getOptionsAsBashVarNameOnly() + "[" + desc.getKey() + "," + "cmdValue]";
				if (desc.isSubProg()) {
					varArrayKey = containerJob.getOptionsAsBashVarNameOnly(desc.getSubProgName()) + "[" + desc.getKey()
							+ "," + "cmdKey]";
					varArrayValue = containerJob.getOptionsAsBashVarNameOnly(desc.getSubProgName()) + "[" + desc.getKey()
							+ "," + "cmdValue]";
				}
				cmdParamterValue = "#  " + desc.getCommandParamater() + desc.getCommandParamaterSep()
						+ cmdValue.replaceAll("[\r\n]+", " ") + " \n";
				cmdParamterValue += varArrayKey + "=\"" + desc.getCommandParamater() + desc.getCommandParamaterSep()
						+ "\"\n";
				// The variable is mapped, so use the var bash name of the mapped var.
				cmdParamterValue += varArrayValue + "=\"" + mappedToVar.getAsBashVarName() + "\"\n";
			}

		}

		// An enabled, checked option always ends up with a single-space cmdValue, which replaces
		// anything built above.
		if (isEnabled && desc.getVarType() == VariableType.Checked && (value.equals(TRUE_VALUE))) {
			cmdParamterValue = "# " + desc.getCommandParamater() + " \n";
			// Task specific Vars containing cmd params and values
			// {jobID_options[varName,cmdKey]="-param",
			// jobID_options[varName,cmdValue]=varAsBash}
			cmdParamterValue += containerJob.getOptionsAsBashVarNameOnly() + "[" + desc.getKey() + "," + "cmdKey]"
					+ "=\"" + desc.getCommandParamater() + desc.getCommandParamaterSep() + "\"\n";
			cmdParamterValue += containerJob.getOptionsAsBashVarNameOnly() + "[" + desc.getKey() + "," + "cmdValue]"
					+ "=\" \"\n";
		}
		return cmdParamterValue;
	}

	public String getFileFormat() {
		return "";
	}

	/**
	 * A mapped variable emits only a comment, because its bash name resolves to the source's
	 * variable. The emptiness checks go through getValue, which applies mapping and parent paths,
	 * but the assignments write the raw value field.
	 */
	public String getBashVarDecleration() {

		// special case if the variable is option then its var will not be
		// created unless it has value or cmd paramter.
		// dont create var for files type since thay will be linked to the
		// container file var.
		if (desc.getVarType() == VariableType.Checked) {
			if (this.getValue().isEmpty() || this.getValue().equals(FALSE_VALUE)) {
				return "";
			}
		}

		String str = "\n#     " + desc.getFriendlyName() + "  Value in " + containerJob.getFriendlyName() + " \n";
		if (this.hasMapping()) {
			str += "# (" + this.containerJob.getJobID() + "_" + this.desc.getKey() + ") is mapped to "
					+ this.mappedToVar.desc.getFriendlyName() + " in " + this.mappedToVar.getJob().getFriendlyName()
					+ "\n";
			return str;
		}

		if (getValue().isEmpty() && getCMDParamaterValue().isEmpty()
				&& desc.getVarRole() == VariableRole.Option) {
			return "";
		}
		// Now var belongs to condition or if there is a value ;)
		String varName = getAsBashVarNameOnly();
		if (desc.getVarType() == VariableType.Strings) {
			// Blank lines are skipped and the array index counts only kept lines. For example,
			// "a\n\n b" gives name[0]="a" and name[1]="b".
			String[] lines = value.split("\n");
			// Make sure the lines are not empty.
			int counter = 0;
			str += "# which is an array of Strings \n";
			for (String line : lines) {
				line = line.trim();
				if (line.isEmpty()) {
					continue;
				}
				str += varName + "[" + counter + "]=\"" + escapeForDoubleQuotes(line) + "\" \n";
				counter++;
			}
			str += "# ******* " + desc.getFriendlyName() + " *******\n\n";
		} else if (desc.getVarType() == VariableType.List) {
			// Lists the command values of every choice as comments, then assigns the command value
			// of the current choice.
			str += "## Possible values are :- \n";
			for (String pValue : desc.getpValues()) {
				str += "## " + desc.getpValueCmdParamValue(pValue) + "\n";
			}
			str += varName + "=\"" + escapeForDoubleQuotes(desc.getpValueCmdParamValue(value)) + "\" \n\n";
		} else if (desc.getVarType() == VariableType.String || desc.getVarType() == VariableType.Int
				|| desc.getVarType() == VariableType.Range || desc.getVarType() == VariableType.Double
				|| desc.getVarType() == VariableType.Checked) {
			str += varName + "=\"" + escapeForDoubleQuotes(value) + "\" \n\n";
		} else {
			// Types not handled above, such as file types, get no declaration here.
			return "";
		}

		return str;
	}

	/**
	 * Escapes the four characters that keep a special meaning inside bash double quotes. For
	 * example, a"$b becomes a\"\$b.
	 */
	private static String escapeForDoubleQuotes(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			if (c == '\\' || c == '"' || c == '$' || c == '`') {
				sb.append('\\');
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Mapped variables delegate recursively, so the name resolves to the end of the mapping chain;
	 * otherwise the name is jobID_key.
	 */
	public String getAsBashVarNameOnly() {
		if (this.hasMapping()) {
			// The mapped variable will always have the top level containers job. 
			return this.mappedToVar.getAsBashVarNameOnly();
		}

		return containerJob.getJobID() + "_" + desc.getKey();
	}

	public String getFormatAsBashVarNameOnly() {
		if (this.hasMapping()) {
			// The mapped variable will always have the top level containers job. 
			return this.mappedToVar.getFormatAsBashVarNameOnly();
		}

		return containerJob.getJobID() + "_" + desc.getKey() + "_format";
	}

	/**
	 * The index variants return the same name as an array element, such as jobID_key[i] or
	 * ${jobID_key[i]}.
	 */
	public String getAsBashVarNameOnly(String index) {
		if (this.hasMapping()) {
			// The mapped variable will always have the top level containers
			// job.
			return this.mappedToVar.getAsBashVarNameOnly(index);
		}

		return containerJob.getJobID() + "_" + desc.getKey() + "[" + index + "]";
	}

	public String getAsBashVarName() {
		if (this.hasMapping()) {
			// The mapped variable will always have the top level containers
			// job.
			return this.mappedToVar.getAsBashVarName();
		}

		return "${" + containerJob.getJobID() + "_" + desc.getKey() + "}";
	}

	public String getAsBashVarName(String index) {
		if (this.hasMapping()) {
			// The mapped variable will always have the top level containers
			// job.
			return this.mappedToVar.getAsBashVarName(index);
		}

		return "${" + containerJob.getJobID() + "_" + desc.getKey() + "[" + index + "]}";
	}

	public void setRelativeTo(JobVariable variable) {
		parentVar = variable;
	}

	/**
	 * Counts non-empty lines without trimming them, so a line holding only a space still counts.
	 * For example, "a\n\nb\n" gives 2. The value must be non-null.
	 */
	public static int numberOfLines(String value) {
		String[] lines = value.split("\n");
		// make sure the lines are not empty.
		int counter = 0;
		for (String line : lines) {
			if (line.isEmpty()) {
				continue;
			}
			counter++;
		}
		return counter;
	}

	public VariableDesc.VariableRole getDescVarRole() {
		return desc.getVarRole();
	}

	public String getDescFriendlyName() {
		return desc.getFriendlyName();
	}

	public boolean descHasEnableActions() {
		return desc.hasEnableActions();
	}

	public VariableDesc.VariableType getDescVarType() {
		return desc.getVarType();
	}

	public boolean getDescGUIVisible() {
		return desc.getGUIVisible();
	}

	public String getDescHelpMsg() {
		return desc.getHelpMsg();
	}

	public String[] getDescHelpAvlOptions() {
		return desc.getHelpAvlOptions();
	}

	public Collection<String> getDescpValues() {
		return desc.getpValues();
	}

	public String getpValueCmdParamValue(String value) {
		return desc.getpValueCmdParamValue(value);
	}

	public String getDescpValueCmdParamValue(String value) {
		return desc.getpValueCmdParamValue(value);
	}

	public boolean getDescIsRequired() {
		return desc.isRequired;
	}

	public int getDescpValueIndex(String value) {
		return desc.getpValueIndex(value);
	}

	public String getDescDefaultValue() {
		return desc.getDefaultValue();
	}

	public ArrayList<String> getDescAcceptedFileTypes() {
		return desc.getAcceptedFileTypes();
	}

	public boolean descHasRules() {
		return desc.hasRules();
	}

	public ArrayList<VariablesRule> getDescRules() {
		return desc.getRules();
	}

	public boolean descHasGroup() {
		return desc.hasGroup();
	}

	public String getDescVarGroup() {
		return desc.getVarGroup();
	}

	public boolean descHasActions() {
		return desc.hasActions();
	}

	public String getDescCommandParamater() {
		return desc.getCommandParamater();
	}

	public String getDescCommandParamaterAlt() {
		return desc.getCommandParamaterAlt();
	}

	public void setDescVarName(String varName) {
		desc.setVarName(varName);
	}

	public double getDescMinValue() {
		return desc.getMinValue();
	}

	public double getDescMaxValue() {
		return desc.getMaxValue();
	}

	public boolean getDescIsMaxValueSet() {
		return desc.getIsMaxValueSet();
	}

	public boolean getDescIsMinValueSet() {
		return desc.getIsMinValueSet();
	}

	public void addRule(VariablesRule variablesRule) {
		desc.addRule(variablesRule);

	}

	public void addAction(VariablesRule variablesRule) {
		desc.addAction(variablesRule);
	}

	public boolean getHasSampleResources() {
		return desc.hasResources();
	}

	public ArrayList<String> getSampleResources() {

		return desc.getSampleResources();
	}

	public String getSampleResourcesName(String sample) {

		return desc.getSampleResourcesName(sample);

	}

	public String getPropertiesAsBashVar() {

		return "";
	}

	public String getFullKey() {
		return containerJob.getFullKey() + "." + this.getKey();
	}

	public void setAtts(String atts) {

	}

	public String getAtts() {
		return "";
	}

	public String getIsPairedTitle() {
		return "Pair End Files";
	}

	/**
	 * Both fields are cleared by setValue and reset, and are set through setWarning.
	 */
	private boolean hasWarnning = false;
	private String warning = "";

	public boolean hasWarning() {

		return hasWarnning;
	}

	public String getWarning() {
		return warning;
	}

	/**
	 * An empty warning clears the flag. Every call fires a validation-change notification, and the
	 * warning must be non-null.
	 */
	public void setWarning(String warning) {

		this.warning = warning;
		this.hasWarnning = true;
		if (warning.isEmpty()) {
			hasWarnning = false;
		}
		this.notifyValidationChanged();

	}

	public boolean getDescIsTracked() {
		return desc.getIsTracked();
	}

	/**
	 * True only when this variable is mapped to an Input variable of the same job.
	 */
	public boolean skipOutputCkeck() {
		if (this.hasMapping() && this.mappedToVar.getDescVarRole() == VariableRole.Input
				&& this.mappedToVar.containerJob == this.containerJob) {
			return true;
		}
		return false;
	}

	/**
	 * setDefualt runs the full setValue path, including validation and notifications; the error
	 * and warning state is then cleared regardless of what that validation found.
	 */
	public void reset() {
		setDefualt();
		_isValid = true;
		errorMsg = "";
		warning = "";
		hasWarnning = false;
	}

	/**
	 * Reads the word that follows the first "default" in the lowercased help text, with every "is"
	 * removed. For example, "Threads, default is 4" yields " is 4", then "4". A result of more
	 * than one word gives "".
	 */
	public String getDescBlankDefaultValue() {
		if (getDescHelpMsg() == null) {
			return "";
		}
		String[] tokens = getDescHelpMsg().toLowerCase().split("default");
		if (tokens.length > 1) {
			String def = tokens[1];
			def = def.replace("is", "").trim();
			if (def.split(" ").length > 1) {
				return "";
			} else {
				return def;
			}

		}
		return "";
	}

	public String getDescShortHelpMsg() {		
		return desc.getShortHelpMsg();
	}
}
