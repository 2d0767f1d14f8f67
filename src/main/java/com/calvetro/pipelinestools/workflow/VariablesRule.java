/*
 * Links two job variables: when the condition variable's value satisfies a Condition, an Action is
 * applied to the action variable. Each constructor registers the rule with both variables, then
 * asks the condition variable to enforce its rules. isTrue tests the condition and applyRule
 * performs the action. The reverseRule flag adds a mirror rule, and addRequiredRules pairs an
 * Enable rule with a required-state rule.
 */
package com.calvetro.pipelinestools.workflow;

import com.calvetro.pipelinestools.workflow.variables.JobVariable;

public class VariablesRule {		

	public static enum Condition{				
		True,
		False,
		EqualTo,	
		NotEqualTo
	}
	public static enum Action{
		Enable,
		Disable,
		Reset,
		SetValueTo,
		SetToRequired,
		SetToNotRequired,
		ChangeTitle
	}

	private JobVariable conVariable;
	private JobVariable actionVar;
	private Condition con;
	private Action action;
	/**
	 * Stays null unless a constructor or setter supplies it; then EqualTo never holds and
	 * NotEqualTo holds for any non-null value.
	 */
	private String conValue;
	private String actionValue;
	
	/**
	 * Registration comes before enforceRules so the condition variable already sees this rule;
	 * condition and action values are still null here.
	 */
	public VariablesRule(JobVariable conditionVariable, 
			JobVariable actionVariable, 		
			Condition condition,
			Action action){
		this.con=condition;
		this.action=action;	
		conVariable=conditionVariable;
		actionVar=actionVariable;
		conditionVariable.addRule(this);		
		actionVariable.addAction(this);
		conditionVariable.enforceRules();
	}
	
	public VariablesRule(JobVariable conditionVariable, 
			JobVariable actionVariable, 		
			Condition condition,
			Action action,
			boolean reverseRule){
		this(conditionVariable, actionVariable, condition, action);
		// The mirror rule is created before the final enforceRules call below, so it is registered
		// when that call runs.
		if(reverseRule)
			addReverseRule();
		conditionVariable.enforceRules();
	}

	public VariablesRule(JobVariable conditionVariable, 
			JobVariable actionVariable, 		
			Condition condition,
			Action action,
			String conValue,
			String actionValue){
		// The delegated constructor enforced with null values, so enforcement runs again once the
		// values are stored.
		this(conditionVariable,actionVariable,condition,action);
		this.actionValue=actionValue;
		this.conValue=conValue;
		conditionVariable.enforceRules();		
	}
	
	public VariablesRule(JobVariable conditionVariable, 
			JobVariable actionVariable, 		
			Condition condition,
			Action action,
			String conValue,			
			String actionValue,
			boolean reverseRule){
		this(conditionVariable,actionVariable,condition,action, conValue, actionValue);
		if(reverseRule)
			addReverseRule();
		conditionVariable.enforceRules();
	}

	public VariablesRule(JobVariable conditionVariable, 
			JobVariable actionVariable, 
			Condition condition, 
			Action action, 			
			String conValue){
		this(conditionVariable,actionVariable,condition,action);
		this.conValue=conValue;
		conditionVariable.enforceRules();
	}
	
	public VariablesRule(JobVariable conditionVariable, 
			JobVariable actionVariable, 
			Condition condition, 
			Action action, 			
			String conValue,
			boolean reverseRule){
		this(conditionVariable,actionVariable,condition,action, conValue);
		if(reverseRule)
			addReverseRule();
		conditionVariable.enforceRules();
	}

	/**
	 * Flips the condition (EqualTo with NotEqualTo, True with False) and swaps Enable/Disable and
	 * SetToRequired/SetToNotRequired. ChangeTitle restores the variable's friendly description
	 * name. Any other action becomes Reset: a SetValueTo rule for value x yields a Reset rule for
	 * any value other than x.
	 */
	private void addReverseRule(){
			Action newAction=Action.SetValueTo;
			Condition newCondition=Condition.EqualTo;
			String newActionValue=actionValue;
			String newConValue=conValue;
			
			if(this.con==Condition.EqualTo)
				newCondition=Condition.NotEqualTo;
			if(this.con==Condition.NotEqualTo)
				newCondition=Condition.EqualTo;
			if(this.con==Condition.True)
				newCondition=Condition.False;
			if(this.con==Condition.False)
				newCondition=Condition.True;
			
			if(this.action== Action.Enable)
				newAction=Action.Disable;
			if(this.action== Action.Disable)
				newAction=Action.Enable;
			if(this.action== Action.ChangeTitle){
				newAction=Action.ChangeTitle;
				newActionValue=this.actionVar.getDescFriendlyName();
			}
			
			if(this.action== Action.SetToNotRequired)
				newAction=Action.SetToRequired;
			if(this.action== Action.SetToRequired)
				newAction=Action.SetToNotRequired;
			
			
			if(newAction== Action.SetValueTo)
				newAction=Action.Reset;
			if(newAction== Action.Reset)
				newAction=Action.Reset;
			
			if(newAction== Action.SetValueTo)
				return;
				
			// The four-argument constructor enforces with null values; the setters fill them in
			// afterwards, and they apply at the calling constructor's next enforceRules.
			VariablesRule newRule=new VariablesRule(this.conVariable,
					this.actionVar,newCondition,newAction);
			
			newRule.setActionValue(newActionValue);
			newRule.setConValue(newConValue);
	}
	public void setConValue(String conValue){
		this.conValue= conValue;
	}
	public void setActionValue(String actionValue){		
		this.actionValue=actionValue;
	}
	public JobVariable getCondtionVariable(){
		return this.conVariable;		
	}
	public JobVariable getActionVariable(){
		return this.actionVar;		
	}
	public Condition getCondition(){
		return this.con;		
	}
	
	public Action getAction(){
		return this.action;		
	}
	
	public String getActionValue(){
		return this.actionValue;
	}
	
	public String getConditionValue(){
		return this.conValue;
	}
	
	/**
	 * Uses the variables passed in, which shadow the fields. Nothing is applied when the condition
	 * fails, and the result is true in every case.
	 */
	public boolean applyRule(JobVariable conVariable,JobVariable actionVar){
		boolean isConTrue=isTrue(conVariable);
		if(isConTrue){
			if(action== Action.Enable){
				// Enable and Disable also reset the action variable after changing its enabled
				// state.
				actionVar.setEnable(isConTrue);
				actionVar.reset();
				return true;
			}
			if(action== Action.Disable){
				actionVar.setEnable(!isConTrue);
				actionVar.reset();
				return true;
			}	
			if(action== Action.SetToRequired){
				actionVar.setRequired(true);
				return true;
			}
			if(action== Action.SetToNotRequired){
				actionVar.setRequired(false);
				return true;
			}
			if(action== Action.SetValueTo){
				actionVar.setValue(this.actionValue);
				return true;
			}
			if(action== Action.Reset){
				actionVar.setDefualt();				
				return true;
			}
			if(action== Action.ChangeTitle){
				actionVar.setDescVarName(this.actionValue);
			}
		}
		return true;
	}
	
	/**
	 * A null value satisfies no condition. With EqualTo "Yes", the value " Yes " holds because it
	 * is trimmed. With True, " true" does not hold, since True and False ignore case but are not
	 * trimmed.
	 */
	public boolean isTrue(JobVariable jobVariable){
		if(con == Condition.EqualTo){
			String varValue= jobVariable.getValue();
			if(varValue!=null && varValue.trim().equals(conValue))
				return true;
		}
		if(con == Condition.NotEqualTo){
			String varValue= jobVariable.getValue();
			if(varValue!=null && !varValue.trim().equals(conValue))
				return true;
		}
		if(con == Condition.True){
			String varValue= jobVariable.getValue();
			if(varValue!=null && varValue.equalsIgnoreCase("true"))
				return true;
		}
		if(con == Condition.False){
			String varValue= jobVariable.getValue();
			if(varValue!=null && varValue.equalsIgnoreCase("false"))
				return true;
		}
		return false;
	}
	
	/**
	 * Only an Enable rule gets a SetToRequired rule with the same condition and value. Its reverse
	 * flag also adds SetToNotRequired under the opposite condition.
	 */
	public static void addRequiredRules(VariablesRule rule){
		if(rule.action== Action.Enable)
			new VariablesRule(rule.conVariable, 
					rule.actionVar, 
					rule.con,
					Action.SetToRequired,
					rule.conValue,

					true);
	}
}
