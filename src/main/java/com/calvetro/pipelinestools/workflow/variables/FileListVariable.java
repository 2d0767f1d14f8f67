/*
 * Serializes the file format and the two pairing flags into a parenthesized Key:value list, and
 * parses that same form back. Parsed values go through the inherited setters, so linked variables
 * and listeners are updated as well.
 */
package com.calvetro.pipelinestools.workflow.variables;

import com.calvetro.pipelinestools.workflow.VariableDesc;
import com.calvetro.pipelinestools.workflow.WorkflowJob;

public class FileListVariable extends FileVariable {
    public FileListVariable(WorkflowJob containerJob, VariableDesc varDesc) {
        super(containerJob, varDesc);
    }

    @Override
    public String getAtts() {
        // Example output: (FileFormat:txt,IsPairedFiles:true,ShowPairingOptions:false).
        String atts = "(";
        atts += "FileFormat:" + getFileFormat() + ",";
        atts += "IsPairedFiles:" + getIsPairedFiles() + ",";
        atts += "ShowPairingOptions:" + getShowPairingOptions();
        return atts + ")";
    }

    @Override
    public void setAtts(String attStr) {
        // strip the surrounding parentheses written by getAtts
        attStr = attStr.substring(1, attStr.length() - 1);
        System.out.println(attStr);
        // Splitting on either ':' or ',' gives a flat key, value, key, value sequence, and each
        // matched key steps i forward to consume its value. Any flag text other than exactly true
        // sets false.
        String atts[] = attStr.split(":|,");
        for (int i = 0; i < atts.length; i++) {
            if (atts[i].equals("FileFormat")) {
                i++;
                setFileFormat(atts[i]);
            }

            if (atts[i].equals("IsPairedFiles")) {
                i++;
                if (atts[i].equals("true")) {
                    setIsPairedFiles(true);
                } else {
                    setIsPairedFiles(false);
                }
            }

            if (atts[i].equals("ShowPairingOptions")) {
                i++;
                if (atts[i].equals("true")) {
                    setShowPairingOptions(true);
                } else {
                    setShowPairingOptions(false);
                }
            }

        }

    }

}
