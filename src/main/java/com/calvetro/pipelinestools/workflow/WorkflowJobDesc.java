/*
 * Collects the variable descriptions of one workflow job and indexes them in several maps: by key,
 * by insertion counter, by role (input and output keys mapped to their types) and by group.
 * addVariable is the only method that fills these maps and the flag for option variables. The
 * other methods only read them. getAllVariables and getHelpMsgAll walk the counter-keyed map, and
 * the group methods expose the group lists and the role recorded for each group.
 */
package com.calvetro.pipelinestools.workflow;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Set;

public class WorkflowJobDesc {
    public String jobId;

    private HashMap<String, VariableDesc.VariableType> inputVariables = new HashMap<String, VariableDesc.VariableType>();
    private HashMap<String, VariableDesc.VariableType> outputVariables = new HashMap<String, VariableDesc.VariableType>();

    private HashMap<String, VariableDesc> variables = new HashMap<String, VariableDesc>();
    private HashMap<String, ArrayList<VariableDesc>> variablesGroup = new HashMap<String, ArrayList<VariableDesc>>();
    private HashMap<String, VariableDesc.VariableRole> groupTypes = new HashMap<String, VariableDesc.VariableRole>();

    private HashMap<Integer, VariableDesc> orderedVariables = new HashMap<Integer, VariableDesc>();

    private int varCount = 0;

    public WorkflowJobDesc(String JobID) {
        this.jobId = JobID;
    }

    public Collection<VariableDesc> getAllVariables() {
        return orderedVariables.values();
    }

    public void addVariable(VariableDesc var) {
        // A variable whose key is already present is dropped silently: the first one wins and the
        // counter does not advance.
        if (variables.containsKey(var.getKey())) {
            return;
        }

        //make  unique key
        String tempKey = var.getKey();
        // Key "auto" is replaced by a key derived from the alternative parameter, else the plain
        // parameter. For example "--min-len" becomes "_min-len", then "_min_len", then
        // "opt_min_len", or "opt_sort_min_len" when the subprogram is "sort". "--" is replaced
        // before "-" so a double dash yields one underscore. Derived keys are not checked against
        // existing ones again.
        if (tempKey.equals("auto")) {
            // Used only when both parameters are empty: with varCount 3 the final key is
            // "opt_Var_3".
            tempKey = "_Var_" + varCount;

            if (!var.getCommandParamaterAlt().isEmpty()) {
                tempKey = var.getCommandParamaterAlt();
                tempKey = tempKey.replace("--", "_");
                tempKey = tempKey.replace("-", "_");
                tempKey = tempKey.replace(".", "_");
                tempKey = tempKey.replace(" ", "_");
            } else if (!var.getCommandParamater().isEmpty()) {
                tempKey = var.getCommandParamater();
                tempKey = tempKey.replace("--", "_");
                tempKey = tempKey.replace("-", "_");
                tempKey = tempKey.replace(".", "_");
                tempKey = tempKey.replace(" ", "_");

            }
            if (var.isSubProg()) {
                tempKey = "_" + var.getSubProgName() + tempKey;
            }
            tempKey = "opt" + tempKey;
            var.setKey(tempKey);
        }

        // The maps are filled only after renaming, so every map uses the final key.
        variables.put(var.getKey(), var);
        // The counter is the insertion index and advances only for accepted variables. A later
        // variable with an equal derived key replaces the earlier one in variables, but both stay
        // here.
        orderedVariables.put(varCount, var);
        varCount++;

        if (var.getVarRole() == VariableDesc.VariableRole.Input) {
            inputVariables.put(var.getKey(), var.getVarType());
        }

        if (var.getVarRole() == VariableDesc.VariableRole.Output) {
            this.outputVariables.put(var.getKey(), var.getVarType());
        }

        if (var.getVarRole() == VariableDesc.VariableRole.Option) {
            this.hasOptionsVar = true;
        }

        // The first variable added to a group fixes that group's role in groupTypes. Later members
        // with another role still join the list.
        if (var.hasGroup()) {
            String groupname = var.getVarGroup();
            ArrayList<VariableDesc> group;
            if (!variablesGroup.containsKey(groupname)) {
                group = new ArrayList<VariableDesc>();
                variablesGroup.put(groupname, group);
                groupTypes.put(groupname, var.getVarRole());
            }

            variablesGroup.get(groupname).add(var);
        }

    }

    String desc = "";

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
    
    public String getHelpMsgAll()
    {
        // Produces the description, a newline, then one tab-indented help text for each input
        // variable without actions. Each variable's own help text supplies any further line
        // breaks.
        String msg = desc+"\n";
        
        for(VariableDesc var : orderedVariables.values())
        {
            if(var.getVarRole() == VariableDesc.VariableRole.Input  && ! var.hasActions())
            {
                msg += "\t"+var.getHelpMsgAll();
            }
        }
        return msg;
    }

    String jobRef = null;

    public void setRef(String ref) {
        this.jobRef = ref;
    }

    public String getRef() {
        return this.jobRef;
    }

    public Set<String> getVarGroups() {
        return this.variablesGroup.keySet();
    }

    /**
     * Returns null for a group name that was never added, as getGroupVars does.
     */
    public VariableDesc.VariableRole groupType(String groupName) {
        return groupTypes.get(groupName);
    }

    public ArrayList<VariableDesc> getGroupVars(String groupName) {
        return variablesGroup.get(groupName);
    }

    public boolean hasVar(String name) {
        if (this.variables.containsKey(name)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Set to true by addVariable for any Option-role variable and never reset.
     */
    Boolean hasOptionsVar = false;

    public boolean hasOptions() {
        return hasOptionsVar;
    }
}
