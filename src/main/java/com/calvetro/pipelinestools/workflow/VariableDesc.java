package com.calvetro.pipelinestools.workflow;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Describes one job variable: its key, type and role, how it is shown (name, group, help) and how
 * it reaches the command line (parameter, alternative, separator), its bounds, accepted file
 * formats, list values and the rules it takes part in. Strings it hands out are "" rather than
 * null, except getHelpAvlOptions, which is null when there are none.
 */
public class VariableDesc {

	public static enum VariableType {
		File, Files, FileList, Strings, Double, Int, String, Checked, Radio, Range, List, Folder, Folders
	}

	public static enum VariableRole {
		Input, Output, Internal, Option
	}

	/**
	 * One accepted file format and its pairing flags. A FileVariable edits a copy of it.
	 */
	public static class FileFormatInfo {
		public String format;
		public boolean isPaired;
		public boolean showPairingOptions;

		public FileFormatInfo(String format, boolean isPaired, boolean showPairingOptions) {
			this.format = format;
			this.isPaired = isPaired;
			this.showPairingOptions = showPairingOptions;
		}

		public FileFormatInfo createCopy() {
			return new FileFormatInfo(format, isPaired, showPairingOptions);
		}
	}

	public boolean isRequired = false;
	public boolean isMaxValueSet = false;
	public boolean isMinValueSet = false;

	private String key;
	private VariableType varType = VariableType.String;
	private VariableRole varRole = VariableRole.Internal;
	private String varName = "";
	private String varGroup = "";
	private String subProgName = "";
	private String helpMsg = "";
	private String shortHelpMsg = "";
	private String defaultValue = "";
	private String commandParamater = "";
	private String commandParamaterAlt = "";
	private String commandParamaterSep = " ";
	private double minValue = 0;
	private double maxValue = 0;
	private boolean isFileName = false;
	private boolean guiVisible = true;
	private boolean isTracked = true;
	private LinkedHashMap<String, FileFormatInfo> acceptedFileFormats = new LinkedHashMap<String, FileFormatInfo>();
	/** List values, each with the value it gives on the command line. */
	private LinkedHashMap<String, String> pValues = new LinkedHashMap<String, String>();
	private LinkedHashMap<String, String> sampleResources = new LinkedHashMap<String, String>();
	private ArrayList<VariablesRule> rules = new ArrayList<VariablesRule>();
	private ArrayList<VariablesRule> actions = new ArrayList<VariablesRule>();

	/**
	 * A free variable, as WorkflowJob.setValue makes for an unknown key: an Internal String.
	 */
	public VariableDesc(String key) {
		this.key = key;
	}

	public VariableDesc(String key, VariableType varType, VariableRole varRole) {
		this.key = key;
		this.varType = varType;
		this.varRole = varRole;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public VariableType getVarType() {
		return varType;
	}

	public VariableRole getVarRole() {
		return varRole;
	}

	public void setVarName(String varName) {
		this.varName = varName;
	}

	/**
	 * The name set with setVarName, else the key.
	 */
	public String getFriendlyName() {
		if (varName == null || varName.isEmpty())
			return key;
		return varName;
	}

	public void setVarGroup(String varGroup) {
		this.varGroup = varGroup;
	}

	public String getVarGroup() {
		return varGroup;
	}

	public boolean hasGroup() {
		return !varGroup.isEmpty();
	}

	public boolean isSubProg() {
		return !subProgName.isEmpty();
	}

	public String getSubProgName() {
		return subProgName;
	}

	public void setHelpMsg(String helpMsg) {
		this.helpMsg = helpMsg;
	}

	public String getHelpMsg() {
		return helpMsg;
	}

	public void setShortHelpMsg(String shortHelpMsg) {
		this.shortHelpMsg = shortHelpMsg;
	}

	public String getShortHelpMsg() {
		return shortHelpMsg;
	}

	/**
	 * One help line: "name: help".
	 */
	public String getHelpMsgAll() {
		return getFriendlyName() + ": " + helpMsg + "\n";
	}

	/**
	 * @return the help lines of the available options, or null when there are none
	 */
	public String[] getHelpAvlOptions() {
		return null;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setCommandParamater(String commandParamater) {
		this.commandParamater = commandParamater;
	}

	public String getCommandParamater() {
		return commandParamater;
	}

	public String getCommandParamaterAlt() {
		return commandParamaterAlt;
	}

	/**
	 * What stands between the parameter and its value on the command line: a space.
	 */
	public String getCommandParamaterSep() {
		return commandParamaterSep;
	}

	public void setMaxValue(double maxValue) {
		this.maxValue = maxValue;
		isMaxValueSet = true;
	}

	public double getMaxValue() {
		return maxValue;
	}

	public void setMinValue(double minValue) {
		this.minValue = minValue;
		isMinValueSet = true;
	}

	public double getMinValue() {
		return minValue;
	}

	public boolean getIsMaxValueSet() {
		return isMaxValueSet;
	}

	public boolean getIsMinValueSet() {
		return isMinValueSet;
	}

	public boolean isFileName() {
		return isFileName;
	}

	public boolean getGUIVisible() {
		return guiVisible;
	}

	public boolean getIsTracked() {
		return isTracked;
	}

	//// Accepted file formats

	public void addAcceptedFileFormat(String format) {
		addAcceptedFileFormat(format, false, false);
	}

	public void addAcceptedFileFormat(String format, boolean isPaired, boolean showPairingOptions) {
		acceptedFileFormats.put(format, new FileFormatInfo(format, isPaired, showPairingOptions));
	}

	public ArrayList<String> getAcceptedFileTypes() {
		return new ArrayList<String>(acceptedFileFormats.keySet());
	}

	/**
	 * The first accepted format, or "" when none is declared (Folder variables).
	 */
	public String getDefaultFileFormat() {
		if (acceptedFileFormats.isEmpty())
			return "";
		return acceptedFileFormats.keySet().iterator().next();
	}

	/**
	 * Never null: a format not declared gets unpaired info without pairing options.
	 */
	public FileFormatInfo getAcceptedFileFormatInfo(String fileFormat) {
		FileFormatInfo info = acceptedFileFormats.get(fileFormat);
		if (info == null)
			return new FileFormatInfo(fileFormat, false, false);
		return info;
	}

	//// List values

	public ArrayList<String> getpValues() {
		return new ArrayList<String>(pValues.keySet());
	}

	/**
	 * @return the value's position in the list, or -1
	 */
	public int getpValueIndex(String value) {
		return getpValues().indexOf(value);
	}

	/**
	 * @return the command line value of a list value, or "" for a value not in the list
	 */
	public String getpValueCmdParamValue(String value) {
		String cmdValue = pValues.get(value);
		return cmdValue == null ? "" : cmdValue;
	}

	/**
	 * @return the list value whose command line value is cmdValue, or null
	 */
	public String getpValueByCmdParamValue(String cmdValue) {
		for (String pValue : pValues.keySet()) {
			if (pValues.get(pValue).equals(cmdValue))
				return pValue;
		}
		return null;
	}

	//// Sample resources: file name in the job's resources to display name

	public boolean hasResources() {
		return !sampleResources.isEmpty();
	}

	public ArrayList<String> getSampleResources() {
		return new ArrayList<String>(sampleResources.keySet());
	}

	public String getSampleResourcesName(String sample) {
		return sampleResources.get(sample);
	}

	//// Rules: this variable is their condition. Actions: this variable is their target.

	public void addRule(VariablesRule rule) {
		rules.add(rule);
	}

	public boolean hasRules() {
		return !rules.isEmpty();
	}

	public ArrayList<VariablesRule> getRules() {
		return rules;
	}

	public void addAction(VariablesRule rule) {
		actions.add(rule);
	}

	public boolean hasActions() {
		return !actions.isEmpty();
	}

	public boolean hasEnableActions() {
		for (VariablesRule rule : actions) {
			if (rule.getAction() == VariablesRule.Action.Enable)
				return true;
		}
		return false;
	}
}
