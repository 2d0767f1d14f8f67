/*
 * Holds a file-typed job variable's selected format name, its format info and its pairing flags.
 * Every setter applies the change to each linked variable and then fires a change notification.
 * The class also validates paired lists and generates bash text for the value, count and format.
 * When the variable is mapped, the bash methods emit only a comment header, and the name getters
 * resolve through mappedToVar to the source variable.
 */
package com.calvetro.pipelinestools.workflow.variables;

import com.calvetro.pipelinestools.utils.PipelineUtils;
import com.calvetro.pipelinestools.workflow.VariableDesc;
import com.calvetro.pipelinestools.workflow.WorkflowJob;

public class FileVariable extends JobVariable {

    /**
     * Obtained from createCopy on the descriptor's accepted entry; the pairing setters change
     * fields of this object in place.
     */
    VariableDesc.FileFormatInfo currentFileFormat;

    public FileVariable(WorkflowJob containerJob, VariableDesc varDesc) {
        super(containerJob, varDesc);
        // currentFileFormat stays null until this call, and the pairing getters and setters
        // dereference it. Because the call goes through setFileFormat, it also cascades to linked
        // variables and notifies.
        setFileFormat(desc.getDefaultFileFormat());
    }

    String actualFileFormat = "";

    public void setFileFormat(String fileFormat) {
        actualFileFormat = fileFormat;
        // This is protected, so a subclass can change how a format name maps to format info. The
        // result is dereferenced directly.
        VariableDesc.FileFormatInfo selectedFileFormat = getAcceptedFileFormatInfo(actualFileFormat);
        currentFileFormat = selectedFileFormat.createCopy();
        // Each linked variable is cast to FileVariable, so a linked variable of another type
        // throws ClassCastException. Each linked variable also cascades to its own links.
        if (hasMappedVars()) {
            for (JobVariable v : linkedVars) {
                ((FileVariable) v).setFileFormat(fileFormat);
            }
        }
        notifyValueChanged();
    }

    @Override
    public String getFileFormat() {
        return actualFileFormat;
    }

    public VariableDesc.FileFormatInfo getFileFormatInfo() {
        return currentFileFormat;
    }

    protected VariableDesc.FileFormatInfo getAcceptedFileFormatInfo(String fileFormat) {
        return desc.getAcceptedFileFormatInfo(fileFormat);
    }

    /**
     * Notifies the container job with this variable's key and value first, then updates the linked
     * variables, then fires its own change notification.
     */
    public void setIsPairedFiles(boolean b) {
        currentFileFormat.isPaired = b;
        containerJob.notifyVarValueChanged(getKey(), value);
        if (hasMappedVars()) {
            for (JobVariable v : linkedVars) {
                ((FileVariable) v).setIsPairedFiles(b);
            }
        }
        notifyValueChanged();
    }

    public void setShowPairingOptions(boolean b) {
        currentFileFormat.showPairingOptions = b;
        // Hiding the pairing options also clears isPaired. Showing them leaves isPaired as it was.
        if (!b) {
            currentFileFormat.isPaired = b;
        }
        if (hasMappedVars()) {
            for (JobVariable v : linkedVars) {
                ((FileVariable) v).setShowPairingOptions(b);
            }
        }
        notifyValueChanged();
        // A layout notification is sent here because the pairing controls change visibility.
        containerJob.notifyLayoutchanged();
    }

    public boolean getIsPairedFiles() {
        return currentFileFormat.isPaired;
    }

    public boolean getShowPairingOptions() {
        return currentFileFormat.showPairingOptions;
    }

    /**
     * Only the FileList type produces an assignment of the format name to the format variable
     * name. The Files, Folders and other types fall through and return an empty string, which
     * drops the header built above.
     */
    public String getFileFormatAsBashVar() {// This when JobVariable is a File HOLDER of either Files of FilesList
        // so the inner single file should store the FileFormat
        String str = "\n#     " + desc.getFriendlyName() + "  FileFormat in " + containerJob.getFriendlyName() + " \n";
        if (hasMapping()) {
            str += "# (" + containerJob.getJobID() + "_" + desc.getKey() + ") is mapped to " + mappedToVar.desc.getFriendlyName() + " in " + mappedToVar.getJob().getFriendlyName() + "\n";
            return str;
        }
        // if not mapped
        String varName = getAsBashVarNameOnly();
        if (desc.getVarType() == VariableDesc.VariableType.Files || desc.getVarType() == VariableDesc.VariableType.Folders) {
            // not relevant for Folances, but we should cover it

        }
        if (desc.getVarType() == VariableDesc.VariableType.FileList) {
            str += getFormatAsBashVarNameOnly() + "=\"" + getFileFormat() + "\"\n";
            return str;

        }
        if (desc.getVarType() == VariableDesc.VariableType.Strings || desc.getVarType() == VariableDesc.VariableType.Folder || desc.getVarType() == VariableDesc.VariableType.String) {
            // not relevant. should never be called
        }
        return "";
    }

    /**
     * Assigns another variable's format reference instead of a literal, for example
     * X="${J1_in_format}". This makes the format resolve at script run time, following var's
     * mapping. var must be a FileVariable.
     */
    public String getFileFormatAsBashVar(JobVariable var) {// This when JobVariable is a File HOLDER of either Files of FilesList
        // so the inner single file should store the FileFormat
        String str = "\n#     " + desc.getFriendlyName() + "  Properties in " + containerJob.getFriendlyName() + " \n";
        if (hasMapping()) {
            str += "# (" + containerJob.getJobID() + "_" + desc.getKey() + ") is mapped to " + mappedToVar.desc.getFriendlyName() + " in " + mappedToVar.getJob().getFriendlyName() + "\n";
            return str;
        }
        // if not mapped
        if (desc.getVarType() == VariableDesc.VariableType.Files || desc.getVarType() == VariableDesc.VariableType.Folders) {
            // not relevant for Folances, but we should cover it

        }
        if (desc.getVarType() == VariableDesc.VariableType.FileList) {
            str += getFormatAsBashVarNameOnly() + "=\"" + ((FileVariable) var).getFormatAsBashVarName() + "\"\n";
            return str;

        }
        if (desc.getVarType() == VariableDesc.VariableType.Strings || desc.getVarType() == VariableDesc.VariableType.Folder || desc.getVarType() == VariableDesc.VariableType.String) {
            // not relevant. should never be called
        }
        return "";
    }

    /**
     * For a FileList, the count starts as the total number of elements in the associative array.
     * If the [1,0] slot is non-empty, the list counts as paired and the total is halved. Example:
     * three rows of two files give 6 elements, and the count becomes 3. For Files, the count is
     * the array length. Other types get an empty string.
     */
    public String getCountAsBashVar() {
        String str = "\n#     " + desc.getFriendlyName() + "  Count in " + containerJob.getFriendlyName() + " \n";
        if (hasMapping()) {
            str += "# (" + containerJob.getJobID() + "_" + desc.getKey() + ") is mapped to " + mappedToVar.desc.getFriendlyName() + " in " + mappedToVar.getJob().getFriendlyName() + "\n";
            return str;
        }
        // if not mapped

        if (desc.getVarType() == VariableDesc.VariableType.FileList) {
            str += getCountAsBashVarNameOnly() + "=${#" + getAsBashVarNameOnly("@") + "}\n";
            str += "# Comment this line if not paired list of Files \n";
            str += "if [[  -n " + getAsBashVarName("1,0") + "  ]]\n";
            str += "then\n";
            str += "let " + getCountAsBashVarNameOnly() + "=" + getCountAsBashVarName() + "/2\n";
            str += "fi\n";
            return str;
        }
        if (desc.getVarType() == VariableDesc.VariableType.Files) {
            str += getCountAsBashVarNameOnly() + "=${#" + getAsBashVarNameOnly("@") + "}\n";
            return str;
        }
        // not relevant. should never be called
        return "";
    }


    /**
     * Builds jobID_key_count from the source variable after any mapping, so every mapped variable
     * shares one count variable.
     */
    public String getCountAsBashVarNameOnly() {// Returns the JobVariable ID for that aux attribute (Count)
        if (hasMapping()) {
            return ((FileVariable) mappedToVar).getCountAsBashVarNameOnly();
        }
        return containerJob.getJobID() + "_" + desc.getKey() + "_count";
    }

    public String getCountAsBashVarName() {// Returns the JobVariable Value for that aux attribute  (Count)
        if (hasMapping()) {
            return ((FileVariable) mappedToVar).getCountAsBashVarName();
        }
        // Internal and Output variables compute the count inline from their array. Files uses
        // ${#name[@]}, and FileList calls a shell function named getaArrayCount, which the
        // generated script must define.
        if ((desc.getVarRole() == VariableDesc.VariableRole.Internal) || (desc.getVarRole() == VariableDesc.VariableRole.Output)) {
            if (desc.getVarType() == VariableDesc.VariableType.Files) {
                return "${#" + getAsBashVarNameOnly("@") + "}";
            }
            if (desc.getVarType() == VariableDesc.VariableType.FileList) {
                return "$(getaArrayCount " + getAsBashVarNameOnly() + " )";
            }
        }
        // All other roles and types read the stored count variable, for example ${J1_reads_count}.
        return "${" + containerJob.getJobID() + "_" + desc.getKey() + "_count}";
    }

    /**
     * Follows mappedToVar down to the source variable and returns a reference to its
     * jobID_key_format variable.
     */
    public String getFormatAsBashVarName() {// Returns the JobVariable Value for that aux attribute  (Format)
        if (hasMapping()) {
            return ((FileVariable) mappedToVar).getFormatAsBashVarName();
        }

        return "${" + containerJob.getJobID() + "_" + desc.getKey() + "_format}";
    }

    /**
     * Splits the value into a left and a right column. Each row is read as left,right, blank rows
     * are skipped, and empty parts are dropped. Example: rows a,b then c, then ,d give left
     * "a\nc\n" and right "b\nd\n". In that example ",d" splits to an empty part and d, so only d
     * lands on the right. Rows with more than two parts contribute only their first part.
     */
    public String[] getPairedFileListsAsStrings() {
        String lines[] = new String[2];
        lines[0] = "";
        lines[1] = "";
        String rows[] = getValue().split("\n");
        for (String line : rows) {
            if (!line.isEmpty()) {
                String files[] = line.split(",");
                if (files.length == 2) {
                    if (!files[0].isEmpty()) {
                        lines[0] += files[0] + "\n";
                    }
                    if (!files[1].isEmpty()) {
                        lines[1] += files[1] + "\n";
                    }
                } else if (files.length > 0) {
                    if (line.startsWith(",")) {
                        lines[1] += files[0] + "\n";
                    } else {
                        lines[0] += files[0] + "\n";
                    }
                }
            }
        }
        return lines;
    }

    /**
     * A paired list is invalid when its columns differ in line count. Example: rows a,b and c
     * leave a and c on the left but only b on the right. Base validation runs afterwards either
     * way.
     */
    @Override
    public void onValidate() {
        if (getIsPairedFiles()) {
            String twoList[] = getPairedFileListsAsStrings();
            if (numberOfLines(twoList[0]) != numberOfLines(twoList[1])) { // not equal
                _isValid = false;
                errorMsg = desc.getFriendlyName() + " Number of files does not match.";
            }
        }
        super.onValidate();
    }

    /**
     * Produces the bash declaration of the value. A mapped variable gets a header only. An empty
     * Option with an empty command parameter gets nothing. Other types that match no branch get an
     * empty string.
     */
    @Override
    public String getBashVarDecleration() {
        String str = "\n#     " + desc.getFriendlyName() + "  Value in " + containerJob.getFriendlyName() + " \n";
        // if Mapped
        if (hasMapping()) {
            str += "# (" + containerJob.getJobID() + "_" + desc.getKey() + ") is mapped to " + mappedToVar.desc.getFriendlyName() + " in " + mappedToVar.getJob().getFriendlyName() + "\n";
            return str;
        }
        // Normal Variable with no parent or mapping


        if (getValue().isEmpty() && getCMDParamaterValue().isEmpty() && desc.getVarRole() == VariableDesc.VariableRole.Option) {
            return "";
        }
        // if not mapped
        String varName = getAsBashVarNameOnly();
        if (desc.getVarType() == VariableDesc.VariableType.Files || desc.getVarType() == VariableDesc.VariableType.Folders) {
            String lines[] = this.value.split("\n");
            // counter only increases for non-empty lines, so indices stay contiguous. Example:
            // "a\n\nb" gives [0]=a and [1]=b.
            int counter = 0;
            str += "# which is an array of Files/Folders \n";
            for (String line : lines) {
                if (!line.isEmpty()) {
                    str += varName + "[" + counter + "]=\"" + PipelineUtils.sanitizeFilePathWithTelda(line) + "\" \n";
                    counter++;
                }
            }
            str += getCountAsBashVarNameOnly() + "=${#" + getAsBashVarNameOnly("@") + "}\n";
            str += "# ******* " + desc.getFriendlyName() + " *******\n\n";
            return str;
        }
        if (desc.getVarType() == VariableDesc.VariableType.FileList) {
            String lines[] = this.value.split("\n");
            int counter = 0;
            str += "# which is an array of Files/Folders \n";
            // Keys such as "0,3" need an associative array. In an indexed array, bash evaluates
            // the subscript arithmetically, so 0,3 and 1,3 would both collapse to 3.
            str += "declare -A " + getAsBashVarNameOnly() + " \n";
            for (String line : lines) {
                if (!line.isEmpty()) {
                    String paired[] = line.split(",");
                    if (paired.length > 0) {
                        // Left files go in column 0 and right files in column 1, both keyed by row
                        // counter. A row with a single file leaves [1,n] unset.
                        str += varName + "[0," + counter + "]=\"" + PipelineUtils.sanitizeFilePathWithTelda(paired[0]) + "\" \n";
                    }
                    if (paired.length > 1) {
                        str += varName + "[1," + counter + "]=\"" + PipelineUtils.sanitizeFilePathWithTelda(paired[1]) + "\" \n";
                    }
                    counter++;
                }
            }
            // This counts the elements across both columns. The block below halves the count only
            // when the first row has a right-hand file.
            str += getCountAsBashVarNameOnly() + "=${#" + getAsBashVarNameOnly("@") + "}\n";
            str += getFormatAsBashVarNameOnly() + "=\"" + getFileFormat() + "\"\n";
            str += "# Comment this line if not paired list of Files \n";
            str += "if [[  -n " + getAsBashVarName("1,0") + "  ]]\n";
            str += "then\n";
            str += "let " + getCountAsBashVarNameOnly() + "=" + getCountAsBashVarName() + "/2\n";
            str += "fi\n";

            str += "# ******* " + desc.getFriendlyName() + " *******\n\n";
            return str;
        }
        if (desc.getVarType() == VariableDesc.VariableType.File || desc.getVarType() == VariableDesc.VariableType.Folder) {
            String path = "";
            // A child of a parent variable is placed under the parent's bash reference. Its raw
            // value is appended without sanitizing.
            if (this.parentVar != null) {
                path = this.parentVar.getAsBashVarName() + "/" + value;
            } else {
                if (value.isEmpty()) {
                    path = "";
                } else {
                    path = PipelineUtils.sanitizeFilePathWithTelda(value);
                }
            }
            str += varName + "=\"" + path + "\" \n\n";
            return str;
        }
        return "";
    }
}
